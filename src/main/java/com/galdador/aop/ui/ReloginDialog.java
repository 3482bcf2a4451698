/*
 * Shows a dialog that asks the user to type a password again for a known email. The dialog offers
 * three actions: sign in, cancel or sign out. The login button builds a Bundle from the stored
 * email and the typed password and hands it to the registered callback. Cancel and the back key
 * finish the parent activity. The sign-out link may first broadcast a logout-start notice under a
 * permission, then launches a background task and finishes the activity. Call setEmail and
 * setParentActivity before the dialog is shown, because onCreate reads both.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.belvolia.Utils;

public class ReloginDialog extends Dialog {

    private static final String TAG = "ReloginDialog";
    /**
     * Host activity whose finish() ends the cancel, sign-out and back actions; findViews also uses
     * it for brand checks, and only onBackPressed tolerates null.
     */
    private Activity mActivity = null;
    private TextView mTextEmail, mTextSignOut;
    private TextView mEmailTitle;
    private EditText mEditPassword;
    private Button mButtonLogin, mButtonCancel;
    /**
     * Copied into the email view once in onCreate, so a later setEmail changes only the sign-in
     * bundle, not the displayed text.
     */
    private String mEmail;

    public ReloginDialog(Context context) {
        super(context);
    }

    /**
     * Sets the email account name.
     *
     * @param value The email account name.
     */
    public void setEmail(String value) {
        mEmail = value;
    }

    /**
     * Sets the parent activity.
     *
     * @param value The parent activity.
     */
    public void setParentActivity(Activity value) {
        mActivity = value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, so this call has to stay ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.setContentView(R.layout.aop_relogin_activity);

        // Views must be bound first; setEvents attaches listeners to the fields that findViews
        // fills.
        findViews();
        setEvents();
        mTextEmail.setText(mEmail);
    }

    private void findViews() {
        mTextEmail = (TextView) findViewById(R.id.text_email);

        // For a customized brand, the email label and the sign-out text are replaced with
        // brand-specific strings; otherwise the layout's own text stays.
        if (InnerUtil.isCustomizeBrand(mActivity)) {
            mEmailTitle = (TextView) findViewById(R.id.textView1);
            mEmailTitle.setText(
                    InnerUtil.getStringWithCustomizeBrand(mActivity, R.string.signup_hint_email_address));
        }

        mEditPassword = (EditText) findViewById(R.id.edit_password);
        mButtonLogin = (Button) findViewById(R.id.button_login);
        mButtonCancel = (Button) findViewById(R.id.button_cancel);
        mTextSignOut = (TextView) findViewById(R.id.text_signout);

        if (InnerUtil.isCustomizeBrand(mActivity)) {
            mTextSignOut.setText(
                    InnerUtil.getStringWithCustomizeBrand(mActivity, R.string.logout_label_signout_acer_id));
        }
    }

    private void setEvents() {
        mButtonLogin.setOnClickListener(mLoginClick);
        mButtonCancel.setOnClickListener(mCancelClick);
        mTextSignOut.setOnClickListener(mSignOutClickListener);
    }

    /**
     * Reads the password field at click time; with no callback registered, the click does nothing.
     */
    private View.OnClickListener mLoginClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mSigninCallback != null) {
                mSigninCallback.onSigninClickListener(prepareUserInfo());
            }
        }
    };

    private View.OnClickListener mSignOutClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // An empty permission resource skips the broadcast entirely, but the background task
            // and finish still run.
            final String permission = mActivity.getString(
                    R.string.aop_data_sync_permission);

            if (!TextUtils.isEmpty(permission)) {
                // broadcast that a logout is starting
                // intent action
                String action = "com.galdador.aop.action.LOGOUT_START";

                // intent extra
                String reasonCodeExtra = "com.galdador.aop.extra.LOGOUT_REASON_CODE";
                // Reason code and package name travel as extras so receivers can tell which app
                // started the logout.
                int reasonCode = 3;
                String packageNameExtra = "com.galdador.aop.extra.LOGOUT_PACKAGE_NAME";
                String packageNameValue = mActivity.getPackageName();

                Intent logoutStartIntent = new Intent(action);
                logoutStartIntent.putExtra(reasonCodeExtra, reasonCode);
                logoutStartIntent.putExtra(packageNameExtra, packageNameValue);

                // Only receivers holding the permission named by the resource get this broadcast.
                mActivity.sendBroadcast(logoutStartIntent,  permission);
            }

            // launch the background task with the sign out process type
            Intent extraIntent = new Intent();
            extraIntent.putExtra("bundle_process_type", 162);
            // The portal flag is looked up at click time and passed with the fixed process-type
            // extra.
            Utils.launchBackgroundTask(mActivity, Utils.isUsePortal(mActivity), extraIntent);

            mActivity.finish();
        }
    };

    private View.OnClickListener mCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.finish();
        }
    };

    /**
     * Callback interface for user sign in.
     */
    public interface OnSigninCallback {

        /**
         * Acer Account sign in listener.
         *
         * @param userInfo The user info in Bundle, with the email under the key
         *            "account_bundle_email" and the password under the key
         *            "account_bundle_password".
         */
        void onSigninClickListener(Bundle userInfo);
    }

    /**
     * Checked on every login click, so it may be set or replaced any time before the user taps
     * login.
     */
    private OnSigninCallback mSigninCallback;

    /**
     * Sets the Acer Account user sign in callback listener.
     *
     * @param listener the callback when sign in is clicked.
     */
    public void setOnSigninListener(OnSigninCallback listener) {
        mSigninCallback = listener;
    }

    /**
     * Keys match those documented on OnSigninCallback; the EULA flag is always false here.
     */
    private Bundle prepareUserInfo() {
        Bundle bundle = new Bundle();
        bundle.putString("account_bundle_email", mEmail);
        bundle.putString("account_bundle_password", mEditPassword.getText().toString());
        bundle.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
        return bundle;
    }

    @Override
    public void onBackPressed() {
        L.i(TAG, "onBackPressed");

        // Without a parent activity the back key is swallowed and the dialog stays open, because
        // super.onBackPressed is never called.
        if (mActivity == null) {
            return;
        }

        mActivity.finish();
    }

}
