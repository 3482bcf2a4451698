// Stand-in for the Facebook SDK's FacebookCallback: hears how a Facebook screen ended.
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
