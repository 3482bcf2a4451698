// Stand-in for the Facebook SDK's FacebookSdk: the rest of the SDK may be used once it is initialized.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static boolean initialized;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
