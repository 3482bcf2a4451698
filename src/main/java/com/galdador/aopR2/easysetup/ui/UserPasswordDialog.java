/*
 * Wraps an AlertDialog that shows a message, an account name and a password field, with OK and
 * Cancel buttons. OK stays disabled until at least one character is typed. A tap on OK copies the
 * text into mEnteredPassword before it calls the confirm listener, so that listener can read
 * getEnteredPassword(). Cancel and a back-press cancel both reach the cancel listener with
 * BUTTON_NEGATIVE. show() must run before the OK button exists, so button state can only be
 * changed after it.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.airmonitor.R;

public class UserPasswordDialog {
    private TextView mMessage;
    private TextView mUser;
    private EditText mPassword;
    private AlertDialog.Builder mBuilder = null;
    private AlertDialog mDialog = null;
    private Button mConfirmBtn;
    private DialogInterface.OnClickListener mOnConfirmClickListener = null;
    private DialogInterface.OnClickListener mOnCancelClickListener = null;
    private String mEnteredPassword = "";

    /**
     * mConfirmBtn stays null until show(), so typing before that changes nothing; afterwards, an
     * empty field disables OK and any text enables it.
     */
    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            if (mConfirmBtn != null) {
                if (mPassword.length() < 1) {
                    mConfirmBtn.setEnabled(false);
                    mConfirmBtn.setTextColor(mBuilder.getContext().getResources().getColor(R.color.ezsetup_title_text));
                } else {
                    mConfirmBtn.setEnabled(true);
                    mConfirmBtn.setTextColor(0xFF2196F3);
                }
            }
        }

    };

    private final DialogInterface.OnClickListener mOnBtnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // The text is captured before the confirm listener runs so the listener can read
                // it through getEnteredPassword().
                mEnteredPassword = mPassword.getText().toString();
                if (mOnConfirmClickListener != null)
                    mOnConfirmClickListener.onClick(dialog, which);
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                if (mOnCancelClickListener != null)
                    mOnCancelClickListener.onClick(dialog, which);
            }

            // Both buttons end by dismissing the dialog after their listener returns.
            mDialog.dismiss();
        }
    };

    private final DialogInterface.OnCancelListener mOnCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            if (mOnCancelClickListener != null) {
                // A back-press cancel is reported as BUTTON_NEGATIVE, so callers handle it the
                // same way as the Cancel button.
                mOnCancelClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
            }
        }
    };

    public UserPasswordDialog(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The layout is inflated with a null parent because the dialog hosts the view.
        View customView = inflater.inflate(R.layout.ezsetup_dialog_user_password, null);
        mBuilder = new AlertDialog.Builder(activity);
        mBuilder.setView( customView );

        mMessage = (TextView) customView.findViewById(R.id.message);
        mUser = (TextView) customView.findViewById(R.id.user);
        mPassword = (EditText) customView.findViewById(R.id.password);
        mPassword.addTextChangedListener(mTextWatcher);
        // Both buttons share one listener, which tells them apart by the which argument.
        mBuilder.setPositiveButton(android.R.string.ok, mOnBtnClickListener);
        mBuilder.setNegativeButton(android.R.string.cancel, mOnBtnClickListener);
        mBuilder.setOnCancelListener(mOnCancelListener);
    }

    public void setMessage(String message) {
        if (message == null)
            message = "";
        // A null message becomes an empty string, and a newline is always added at the end; null
        // therefore shows as "\n".
        message = message + "\n";
        mMessage.setText(message);
    }

    public void setAccountName(String name) {
        if (name == null)
            name = "your account";
        mUser.setText(name);
    }

    public void setOnConfirmClickListener(DialogInterface.OnClickListener l) {
        mOnConfirmClickListener = l;
    }

    public void setOnCancelClickListener(DialogInterface.OnClickListener l) {
        mOnCancelClickListener = l;
    }

    public String getEnteredPassword() {
        return mEnteredPassword;
    }

    /**
     * builder.show() creates a new dialog on each call and replaces mDialog. The OK button is
     * disabled at first because the password field starts empty.
     */
    public void show() {
        mDialog = mBuilder.show();
        mConfirmBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (mConfirmBtn != null)
            mConfirmBtn.setEnabled(false);
    }
}
