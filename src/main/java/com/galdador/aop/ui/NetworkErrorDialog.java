/*
 * A question dialog for network errors: the left button closes it, and the right button opens the
 * system settings screen and then closes it.
 */
package com.galdador.aop.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

public class NetworkErrorDialog extends QuestionDialog {

    protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {
        public void onClick(View view) {
            dismiss();
        }
    };

    protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {
        public void onClick(View view) {
            if( mContext != null ){
                Intent intent = new Intent(Settings.ACTION_SETTINGS);
                mContext.startActivity(intent);
                // Clearing mContext after starting the activity means a repeated click cannot
                // launch settings again; the dialog is dismissed either way.
                mContext = null;
            }
            dismiss();
        }
    };

    public NetworkErrorDialog(Context context) {
        super(context);
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonRight.setOnClickListener(mThisRightBtnListener);
    }

}
