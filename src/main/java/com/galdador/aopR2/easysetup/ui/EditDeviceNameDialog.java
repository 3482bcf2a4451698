/*
 * Builds a non-cancelable dialog with a message line, a text field for a device name and one
 * confirm button that is disabled while the field is empty. Call the setters after construction,
 * then show(); the button only exists after show, so the text watcher does nothing before it.
 * Pressing confirm copies the field text into mEnteredName, calls the optional listener and
 * dismisses the dialog.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.airmonitor.R;

public class EditDeviceNameDialog {
    private AlertDialog.Builder mBuilder = null;
    private AlertDialog mDialog = null;
    private DialogInterface.OnClickListener mOnConfirmClickListener = null;

    private TextView mMessage;
    private EditText mDeviceName;

    private Button mConfirmBtn;

    /**
     * Stays "" until the confirm button is pressed, so getEnteredName before then returns "".
     */
    private String mEnteredName = "";

    private final TextWatcher mTextWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        // Ignores its argument and reads the field directly, which lets setDeviceName and show
        // call it with null.
        public void afterTextChanged(Editable s) {
            if (mConfirmBtn == null) {
                return;
            }

            // An empty field disables the button and greys it with a color resource; any text
            // enables it with a fixed opaque blue.
            if (mDeviceName.getText().length() < 1) {
                mConfirmBtn.setEnabled(false);
                mConfirmBtn.setTextColor(mBuilder.getContext().getResources().getColor(R.color.ezsetup_title_text));
            } else {
                mConfirmBtn.setEnabled(true);
                mConfirmBtn.setTextColor(0xFF2196F3);
            }
        }
    };

    public EditDeviceNameDialog(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.ezsetup_dialog_user_password, null);

        mBuilder = new AlertDialog.Builder(activity);
        mBuilder.setView(dialogView);

        mMessage = (TextView) dialogView.findViewById(R.id.message);
        // The name is typed into the view with id password in this layout.
        mDeviceName = (EditText) dialogView.findViewById(R.id.password);
        mDeviceName.addTextChangedListener(mTextWatcher);
        // Plain text, so the name is shown as typed.
        mDeviceName.setInputType(InputType.TYPE_CLASS_TEXT);

        // mOnBtnClickListener is declared further down, but field initializers run before the
        // constructor body, so it is already set here.
        mBuilder.setPositiveButton(R.string.setup_device_name_done, mOnBtnClickListener);

        mBuilder.setCancelable(false);
    }

    public void setMessage(String message) {
        if (message == null) {
            message = "";
        }
        message += "\n";

        mMessage.setText(message);
    }

    public void setDeviceName(String name) {
        if (!TextUtils.isEmpty(name)) {
            mDeviceName.setText(name);
            // Before show this call returns early because mConfirmBtn is still null; show
            // re-applies the state later.
            mTextWatcher.afterTextChanged(null);
        }
    }

    public void setOnConfirmClickListener(DialogInterface.OnClickListener listener) {
        mOnConfirmClickListener = listener;
    }

    public String getEnteredName() {
        return mEnteredName;
    }

    public void show() {
        mDialog = mBuilder.show();
        // AlertDialog only creates its buttons once shown, so this lookup must follow show.
        mConfirmBtn = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (mConfirmBtn != null) {
            // Sets the initial state from the current field text, so a preset name enables it.
            mTextWatcher.afterTextChanged(null);
        }
    }

    private final DialogInterface.OnClickListener mOnBtnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mEnteredName = mDeviceName.getText().toString();
                if (mOnConfirmClickListener != null) {
                    mOnConfirmClickListener.onClick(dialog, which);
                }
            }

            // Dismisses after any button, whether or not a confirm listener is set.
            mDialog.dismiss();
        }
    };
}
