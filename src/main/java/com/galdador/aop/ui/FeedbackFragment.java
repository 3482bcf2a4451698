/*
 * Collects a feedback description, an optional email and a log-upload choice, and hands them to
 * SubmitLogService. Edits to the description and checkbox toggles both go through setSubmitButton,
 * which enables sending only when there is text. CcdiClient starts up asynchronously; when the
 * result is 0, its listener fills the email field with the user name and stores the
 * DataAccessService in mDas. The submit path reports an event only if mDas was set. When
 * InnerUtil.isSyncMode is true, submit checks the email, then starts the service and finishes the
 * activity if the log upload is checked or the description is not empty.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.service.SubmitLogService;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;

/**
 * Fragment that sends user feedback and optionally uploads the CCD log to server.
 */
public class FeedbackFragment extends Fragment {

    private static final String LOG_TAG = "FeedbackFragment";
    private CcdiClient mCcdiClient;
    private EditText mEmailAddr;
    private EditText mDescription;
    private Button mSubmitButton;
    private RelativeLayout mBackButton;
    private ImageView mUploadCheckView;
    private ImageView mEmailCheckView;
    /**
     * Both options start out checked, and setupUI draws their icons from these flags.
     */
    private boolean mCheckedUploadLog = true;
    private boolean mCheckedEmail = true;
    /**
     * Sent as the setAppType extra on every submission.
     */
    private int mAppType = 5;
    /**
     * Only written to the debug log.
     */
    private String mAppPackage = "com.galdador.ccd.service";
    private DataAccessService mDas;
    private Activity mAttachedActivity;

    public static Fragment getFragment() {
        return new FeedbackFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before setupUI, because setCheckBoxes for the email box reads
        // mAttachedActivity to get the InputMethodManager.
        mAttachedActivity = (Activity) getActivity();
        View v = inflater.inflate(R.layout.aop_feedback_fragment, container, false);
        // Null presets mean neither field is prefilled.
        setupUI(v, null, null);

        Log.d(LOG_TAG, "app package " + mAppPackage);

        mCcdiClient = new CcdiClient(getActivity());
        try {
            // If init throws, the error is only printed; mDas then stays null and no events are
            // reported.
            mCcdiClient.initSDK(mOnSdkInitListener, false);
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
        dumpSdkAndAppVersion();
        return v;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard when the fragment stops, using the fragment view's window token.
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null != imm) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    private void setupUI(View ContainerView, String preDescription, String preEmail) {

        mEmailAddr = (EditText) ContainerView.findViewById(R.id.feedback_email);
        mDescription = (EditText) ContainerView.findViewById(R.id.feedback_description);
        mDescription.addTextChangedListener(mTextWatcher);
        mSubmitButton = (Button) ContainerView.findViewById(R.id.send_feedback_button);
        mSubmitButton.setOnClickListener(mControlClickListener);
        // mDescription and mSubmitButton must be assigned before the setCheckBoxes calls below,
        // since each call ends in setSubmitButton, which reads both.
        mSubmitButton.setEnabled(false);

        mUploadCheckView = (ImageView) ContainerView.findViewById(R.id.feedback_log_upload_check);
        mUploadCheckView.setOnClickListener(mControlClickListener);
        setCheckBoxes(mUploadCheckView, mCheckedUploadLog);
        mEmailCheckView = (ImageView) ContainerView.findViewById(R.id.feedback_email_check);
        mEmailCheckView.setOnClickListener(mControlClickListener);
        setCheckBoxes(mEmailCheckView, mCheckedEmail);

        // The option rows share the listener, so tapping a row acts the same as tapping its icon.
        View v = ContainerView.findViewById(R.id.feedback_upload_option);
        v.setOnClickListener(mControlClickListener);

        v = ContainerView.findViewById(R.id.feedback_email_option);
        v.setOnClickListener(mControlClickListener);

        if (null != preDescription) {
            mDescription.setText(preDescription);
        }
        if (null != preEmail) {
            mEmailAddr.setText(preEmail);
        }

    }

    private View.OnClickListener mControlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean toggled = true;
            int ViewId = v.getId();
            if (ViewId == R.id.feedback_log_upload_check || ViewId == R.id.feedback_upload_option) {
                // Toggle CheckBox status.
                mCheckedUploadLog = mCheckedUploadLog ? false : toggled;

                setCheckBoxes(mUploadCheckView, mCheckedUploadLog);
            } else if (ViewId == R.id.feedback_email_check || ViewId == R.id.feedback_email_option) {
                mCheckedEmail = mCheckedEmail ? false : toggled;
                setCheckBoxes(mEmailCheckView, mCheckedEmail);
            } else if (ViewId == R.id.send_feedback_button) {
                // When isSyncMode returns false, the submit tap does nothing.
                if (InnerUtil.isSyncMode(mAttachedActivity)) {
                    // Becomes true only for a log upload or a non-empty description; otherwise the
                    // service is not started.
                    boolean launch = false;
                    final Intent intent = new Intent(mAttachedActivity, SubmitLogService.class);
                    intent.putExtra("setAppType", mAppType);
                    if (true == mCheckedUploadLog) {
                        intent.putExtra("command", "uploadCcdLog");
                        launch = true;
                    }
                    if (true == mCheckedEmail) {
                        // Runs only when the email option is checked. An empty or malformed
                        // address shows an alert and returns before any event is reported or
                        // service started, e.g. "a@" fails the pattern.
                        String email = mEmailAddr.getText().toString().trim();

                        // if mcheckedEmail is true, check value of email address
                        if (email.length() == 0) {
                            L.i(LOG_TAG, "User email was empty");
                            new MessageDialog(mAttachedActivity)
                                    .setDialogTitle(android.R.string.dialog_alert_title)
                                    .setDialogMessage(R.string.message_email_empty)
                                    .show();
                            return;
                        }

                        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                            L.i(LOG_TAG, "User email was not valid");
                            new MessageDialog(mAttachedActivity)
                                    .setDialogTitle(android.R.string.dialog_alert_title)
                                    .setDialogMessage(R.string.message_email_invalid)
                                    .show();
                            return;
                        }

                        // With the email option unchecked, the intent has no email extra at all.
                        intent.putExtra("email", email);
                    }
                    String description = mDescription.getText().toString().trim();
                    if (description.length() > 0) {
                        intent.putExtra("description", description);
                        launch = true;
                    }

                    // Report event with value "feedback_send"
                    if (mDas != null) {
                        mDas.reportEvent("appEventTracking", "feedback_send", null);
                    }

                    if (true == launch) {
                        mAttachedActivity.startService(intent);
                        // The activity closes right after the service is started, so the form is
                        // not shown again.
                        mAttachedActivity.finish();
                    }
                }
            }
        }
    };

    /**
     * @param checkbox    Checkbox view
     * @param checked     Checke flag. True for checked, false for unchecked.
     */
    private void setCheckBoxes(ImageView checkbox, boolean checked) {
        // For the email box it also shows or hides the address field; INVISIBLE keeps its layout
        // space. It also hides the keyboard. Every call then re-evaluates the submit button.
        checkbox.setImageResource(checked ? R.drawable.aop_btn_check_on
                : R.drawable.aop_btn_check_off);

        int checkViewId = checkbox.getId();
        if (checkViewId == R.id.feedback_email_check) {
            if (null != mEmailAddr) {
                mEmailAddr.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
            }

            InputMethodManager imm = (InputMethodManager) mAttachedActivity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(checkbox.getWindowToken(), 0);
        }

        setSubmitButton();
    }

    private void setSubmitButton() {
        boolean enabled = false;
        // Enabled only when the trimmed description has text: "  " gives length 0 and disables the
        // button.
        enabled = mDescription.getText().toString().trim().length() > 0 ? true : false;

        // Opaque white when enabled, opaque grey when disabled.
        mSubmitButton.setTextColor(enabled ? 0xFFFFFFFF : 0xFF888888);
        mSubmitButton.setEnabled(enabled);
        Log.d(LOG_TAG, "setSubmitbutton enabled:" + enabled);
    }

    private TextWatcher mTextWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            // Only afterTextChanged is used; the other two callbacks are empty.
            setSubmitButton();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

    };

    private CcdiClient.OnSDKInitListener mOnSdkInitListener = new CcdiClient.OnSDKInitListener() {

        @Override
        public void onResult(int result) {
            Log.i(LOG_TAG, "onResult() result = " + result);
            // Any result other than 0 leaves the email field and mDas untouched.
            if (result == 0) {
                String name = null;
                try {
                    name = mCcdiClient.getUserName();
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
                if (null != name) {
                    // Display user account
                    mEmailAddr.setText(name);
                }

                // Report event with value "feedback"
                try {
                    // Saved so the submit path can report feedback_send later.
                    mDas = mCcdiClient.getDataAccessService();
                    if (mDas != null) {
                        mDas.reportEvent("appEventTracking", "feedback", null);
                    }
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private void dumpSdkAndAppVersion() {
        try {
            // Reads the host package's versionName and logs it next to a fixed SDK version string.
            PackageInfo pi = mAttachedActivity.getPackageManager().getPackageInfo(
                    mAttachedActivity.getPackageName(),
                    0);
            L.i(LOG_TAG, "Portal Version: " + pi.versionName
                    + ", SDK version: " + "3.10.4.2001");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
