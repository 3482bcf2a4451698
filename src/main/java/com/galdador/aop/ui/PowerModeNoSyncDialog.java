/*
 * A question dialog whose left button closes it and whose right button opens the Wi-Fi settings
 * screen and then closes it. The constructor also looks up a middle button and its gap view in the
 * layout.
 */
package com.galdador.aop.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import com.galdador.aop.R;

public class PowerModeNoSyncDialog extends QuestionDialog {

    private Button mButtonMiddle;
    private View mButtonMiddleGap;

    protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {
        public void onClick(View view) {
            dismiss();
        }
    };


    protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {
        public void onClick(View view) {
            if( mContext != null ){
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                mContext.startActivity(intent);
                // Dropping mContext means Wi-Fi settings are launched at most once; later clicks
                // only dismiss.
                mContext = null;
            }
            dismiss();
        }
    };

    public PowerModeNoSyncDialog(Context context) {
        super(context);
        mButtonMiddle = (Button) findViewById(R.id.dialog_button_middle);
        mButtonMiddleGap = findViewById(R.id.button_middle_gap);
        // setOnClickListener replaces any listener the parent constructor set on these inherited
        // buttons.
        mButtonLeft.setOnClickListener(mThisLeftBtnListener);
        mButtonRight.setOnClickListener(mThisRightBtnListener);
    }

}
