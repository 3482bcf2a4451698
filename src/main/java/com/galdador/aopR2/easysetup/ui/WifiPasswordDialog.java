/*
 * Asks for a Wi-Fi password in an AlertDialog whose custom view is inflated and wired once in the
 * constructor. setSsid decides from the encryption type whether a password is needed, which hides
 * or shows the field and sets the Connect button's starting state. The text watcher then keeps
 * that button in step with the field, and show() builds the live dialog. A Connect tap stores the
 * typed text, closes the dialog and only then calls the caller's listener, which reads the result
 * through getEnteredPassword.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.airmonitor.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;

/**
 * Wraps an AlertDialog that asks for the password of a Wi-Fi network. Connect stays disabled while
 * a network that needs a password has none entered.
 */
public class WifiPasswordDialog {
    private final TextView mSsid;
    private final EditText mPassword;
    private final TextView mConnectBtn;
    private final AlertDialog.Builder mBuilder;
    private AlertDialog mDialog = null;
    private View.OnClickListener mOnConnectClickListener = null;
    /**
     * Keeps its initial value until Connect is tapped, so it holds only what was in the field at
     * that moment, not later edits.
     */
    private String mEnteredPassword = "";
    /**
     * Starts true, so before setSsid is called an empty field keeps Connect disabled.
     */
    private boolean mNeedPassword = true;

    private final TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit: for a secured network, clearing the field disables Connect
            // and typing one character enables it; for an open network the button stays enabled
            // whatever the field holds.
            mConnectBtn.setEnabled(!mNeedPassword || s.length() > 0);
        }
    };

    public WifiPasswordDialog(EasySetupActivity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View customView = inflater.inflate(R.layout.ezsetup_dialog_wifi_password, null);
        mSsid = (TextView) customView.findViewById(R.id.wifi_ssid);
        mPassword = (EditText) customView.findViewById(R.id.wifi_password);
        mPassword.addTextChangedListener(mTextWatcher);
        mConnectBtn = (TextView) customView.findViewById(R.id.connect_btn);
        mConnectBtn.setEnabled(false);
        mConnectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before dismissing and before the listener runs, so the listener
                // can call getEnteredPassword and get this value.
                mEnteredPassword = mPassword.getText().toString();
                // mDialog is set only by show(), and this button lives inside that dialog's view,
                // so a tap can only come after show().
                mDialog.dismiss();
                if (mOnConnectClickListener != null) {
                    mOnConnectClickListener.onClick(v);
                }
            }
        });
        mBuilder = new AlertDialog.Builder(activity);
        mBuilder.setView(customView);
        mBuilder.setNegativeButton(android.R.string.cancel, null);
    }

    /** An open network needs no password, so its field is hidden. */
    public void setSsid(String ssid, int encryptType) {
        mSsid.setText(ssid);
        mNeedPassword = encryptType != EasySetupHelper.WifiInfo.ENCRYPT_OPEN;
        mPassword.setVisibility(mNeedPassword ? View.VISIBLE : View.GONE);
        // Sets the starting state for this network: an open one can connect at once, a secured one
        // waits for the watcher to see input.
        mConnectBtn.setEnabled(!mNeedPassword);
    }

    public void setOnConnectClickListener(View.OnClickListener l) {
        mOnConnectClickListener = l;
    }

    public String getEnteredPassword() {
        return mEnteredPassword;
    }

    public void show() {
        // The shown dialog is kept so the Connect handler can dismiss it.
        mDialog = mBuilder.show();
    }
}
