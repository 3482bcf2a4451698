/*
 * Shown after sign-up to tell the user their ID still needs e-mail verification, and offers finish
 * (or skip), sign-in and resend-mail actions. setCcdiClient must be called before onCreate, which
 * takes the data access service from the client, and setUserInfo before the view is built, since
 * the summary shows the e-mail. onCreate also pops a not-activated dialog. Sign-in and resend are
 * delegated to the host AccountManageActivity, while mFromOobe turns finish and back into the
 * skip-setup dialog.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;

public class ActivationFragment extends Fragment {
    private static final String TAG = "ActivationFragment";
    private Activity mActivity = null;
    private String mEmail;
    private String mPassword;

    private TextView mTextSummary;
    private TextView mSignUpActivationTitle;
    private Button mButtonFinish;
    private Button mButtonSignin;
    private TextView mTextResendEmail;

    private boolean mFromOobe = false;
    
    private CcdiClient mCcdiclient = null;
    private DataAccessService mDas = null;
    
    /**
     * Must be called before onCreate, which uses this client.
     */
    public void setCcdiClient (CcdiClient ccdiClient) {
        mCcdiclient = ccdiClient;
    }

    public void setFromOobe(boolean isFromOobe) {
        L.i(TAG, "setFromOobe with isFromOobe = " + isFromOobe);
        mFromOobe = isFromOobe;
    }

    /**
     * The password is kept only to build the sign-in bundle; only the e-mail is logged.
     */
    public void setUserInfo(String email, String password) {
        mEmail = email;
        mPassword = password;
        L.i(TAG, "setUserInfo with email = " + email);
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
         mActivity = getActivity();

         try {
			// On a state exception mDas stays null and is passed as-is to the skip dialog.
			mDas = mCcdiclient.getDataAccessService();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
         
         String title = mActivity.getString(R.string.sign_in_id_not_activated_title);
         // Brand customization replaces the dialog title text.
         if (InnerUtil.isCustomizeBrand(mActivity)) {
        	 title = InnerUtil.getStringWithCustomizeBrand(mActivity,R.string.sign_in_id_not_activated_title);
         }
         new MessageDialog(mActivity)
         .setDialogTitle(title)
         .setDialogMessage(R.string.sign_in_id_not_activated_message).show();
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aop_congratulation_activity, container, false);
        findViewsAndSetEvents(view);
        return view;
    }
    
    private void findViewsAndSetEvents(View view) {
        mTextSummary = (TextView) view.findViewById(R.id.sign_up_summary);
        // Inserts the e-mail given to setUserInfo into the verification message.
        mTextSummary.setText(String.format(getString(R.string.sign_up_verify_id_message), mEmail));
        mButtonFinish = (Button) view.findViewById(R.id.sign_up_button_finish);
        mButtonSignin = (Button) view.findViewById(R.id.sign_up_button_signin);
        mTextResendEmail = (TextView) view.findViewById(R.id.sign_up_resend_mail);

        mButtonFinish.setOnClickListener(mFinishClickListener);
        mButtonSignin.setOnClickListener(mSigninClickListener);
        mTextResendEmail.setOnClickListener(mResendClickListener);

        if (InnerUtil.isCustomizeBrand(mActivity)) {
        	mSignUpActivationTitle = (TextView)view.findViewById(R.id.sign_up_activation_title);
        	mSignUpActivationTitle.setText(InnerUtil.getStringWithCustomizeBrand(mActivity,R.string.sign_up_verify_id));
        }
        
        // In the setup flow the finish button reads "skip" and opens the skip dialog instead of
        // closing the activity.
        if (mFromOobe) {
            mButtonFinish.setText(R.string.skip);
        }
    }
    
    
    private final View.OnClickListener mFinishClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mFromOobe) {
                InnerUtil.showSkipOobeDialog(mActivity,mDas);
            } else {
                mActivity.finish();
            }
        }
    };

    /**
     * The host activity must be an AccountManageActivity, or this cast fails.
     */
    private final View.OnClickListener mSigninClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((AccountManageActivity)mActivity).startSignIn(prepareUserInfo());
        }
    };

    private final View.OnClickListener mResendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((AccountManageActivity)mActivity).startResend(mEmail);
        }
    };

    /**
     * Mirrors the finish button so that back and finish behave alike.
     */
    public void onBackPressed() {
        if (mFromOobe) {
            InnerUtil.showSkipOobeDialog(mActivity,mDas);
        } else {
            mActivity.finish();
        }
    }

    private Bundle prepareUserInfo() {
        Bundle info = new Bundle();
        info.putString("account_bundle_email", mEmail);
        info.putString("account_bundle_password", mPassword);
        // Sign-in from this screen is always sent with EULA agreement set to false.
        info.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
        return info;
    }
}
