/*
 * Shows one alert at a time through a static field that holds the current dialog and is replaced
 * on each call. The positive button appears only for a positive string id; the negative button is
 * always present and falls back to the system cancel text. Cancelling with back reports to the
 * negative listener with which 0, so it can be told apart from the button's own code.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.galdador.airmonitor.R;

public class ErrorMessage {
    /**
     * Static and shared by every caller, so a new call closes the alert left by any earlier one.
     */
    private static Dialog mDialog = null;

    public static Dialog show(Context context, String message, int positiveID, final DialogInterface.OnClickListener positiveListener,
            int negativeID, final DialogInterface.OnClickListener negativeListener) {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialog.setMessage(message);
        if (positiveID > 0) {
            dialog.setPositiveButton(positiveID, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mDialog.dismiss();
                    // Cleared before the listener runs, so the listener can open a new alert
                    // without it being dismissed here.
                    mDialog = null;
                    if (positiveListener != null) {
                        positiveListener.onClick(dialog, which);
                    }
                }
            });
        }

        if (negativeID <= 0) {
            // A zero or negative id, such as 0, falls back to the system cancel string.
            negativeID = android.R.string.cancel;
        }
        dialog.setNegativeButton(negativeID, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (negativeListener != null) {
                    negativeListener.onClick(dialog, which);
                }
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (negativeListener != null) {
                    // BUTTON_NEGATIVE is -2, so which 0 tells the listener the dialog was
                    // cancelled rather than the button pressed.
                    negativeListener.onClick(dialog, 0);
                }
            }
        });

        mDialog = dialog.show();

        return mDialog;
    }
}
