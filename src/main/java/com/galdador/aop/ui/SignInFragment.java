/*
 * A sign-in screen that collects an email and password, keeps the sign-in button enabled only
 * while both are filled, and hands a Bundle of the entered data to the hosting
 * AccountManageActivity when the network is up. onCreate works out the device flags first.
 * onCreateView and onConfigurationChanged then inflate one of two layouts, with the social-login
 * variant chosen by setSupportSocialProvider, and both run findView before setEvents because
 * setEvents uses the widget fields that findView assigns. setCustomizeParameters,
 * setSupportSocialProvider and setDefaultUsername only affect layouts built after they are called.
 * A background thread posts reset-password results to a main-thread Handler, which shows a dialog
 * and then drops the thread reference.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.ProductUtils;

public class SignInFragment extends Fragment {
    private static final String TAG = "SignInFragment";
    
    private static final int DIALOG_SHOW_PROGRESS = 0;
    
    /**
     * Message codes for mResultHandler; only RESET_REQUEST_RESULT_OK is posted by code in this
     * class.
     */
    private final static int RESET_REQUEST_RESULT_OK = 36;
    private final static int RESET_REQUEST_RESULT_NO_ACCOUNT = 37;
    
    /**
     * When true, a sign-in attempt without a network connection opens the Wi-Fi screen instead of
     * the no-connection dialog.
     */
    private boolean mFromOobe = false; 
    
    private boolean 	mIsAcerDevice = false;
    private boolean 	mIsDeviceRegistered = false;
    /**
     * Starts equal to mIsAcerDevice and is flipped by the register checkbox; it goes into the
     * sign-in Bundle only while the device is unregistered.
     */
    private boolean 	mNeedRegisterProduct = true;
    private boolean     mLoginWithSocialProvider = false;
    private String 		mDefaultUsername = "";
    /**
     * Values 1 and 2 pick a reason message in setupLocalBrowseLoginLayouts; any other value leaves
     * the reason text blank.
     */
    private int			mLoginReason = 0;

	private EditText 	mEditEmail;
	private EditText 	mEditPassword;
	private Button 		mButtonSignIn;
	private RelativeLayout 	mButtonBack;
	private TextView    mBtnSignupIntro;
	private TextView    mLabelSignup;
	private TextView 	mTextForgotPassword;

    /**
     * Set only by setCustomizeParameters; when true, setEvents applies the two values below to the
     * inflated layout.
     */
    private boolean 	mCustomize = false;
	private int 		mBackgroundResourceId;
	private int 		mTextColor;
    
    private Activity 	mActivity = null;
    /**
     * Assigned only in onConfigurationChanged, so it starts at 0 and the first change that reports
     * a defined orientation always triggers a rebuild.
     */
    private int 		mPreOrientation;
    /**
     * Non-null from the dialog submit until mResultHandler handles the result and calls
     * destroyThread.
     */
    private SendResetPasswordRequestThread mSendResetPasswordRequestThread;        
    private CustomScrollView mScrollView;
    
    public void setCustomizeParameters(int bgid, int textColor) {
    	mBackgroundResourceId = bgid;
    	mTextColor = textColor;
    	mCustomize = true;
    }    
    
    public void setFromOobe(boolean fromOobe) {
        mFromOobe = fromOobe;
    }
    
    //check if this fragment support login with social provider such as Facebook/Google+
    public void setSupportSocialProvider(boolean supported, int reason) {
        mLoginWithSocialProvider = supported;
        mLoginReason = reason;
    }
    
    public void setDefaultUsername(String name) {
        mDefaultUsername = name;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	mActivity = getActivity();
    	L.i(TAG, "SignInFragment onCreate " + mActivity);

    	// Both the SDK device check and an exact match of the partner id string are required;
    	// mNeedRegisterProduct copies the result so the register option starts selected only on
    	// such devices.
    	mIsAcerDevice =  CcdSdkDefines.isAcerDevice() && 
    					 PartnerAuthenticator.getPartnerId(mActivity).equals("acer");
    	mNeedRegisterProduct = mIsAcerDevice;
    	// A registration found by either utility check counts, which hides the register option and
    	// keeps REGISTER_PRODUCT out of the sign-in Bundle.
    	mIsDeviceRegistered = ProductUtils.isDeviceRegistered(mActivity) || ProductUtils.isAcerRegistrationExist(mActivity);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	L.i(TAG, "SignInFragment onCreateView");

    	View view;    	
    	// The layout is chosen from the flag at inflate time, and only the social layout gets
    	// setupLocalBrowseLoginLayouts, which looks up the reason text and provider buttons.
    	if (mLoginWithSocialProvider) {
        	view = inflater.inflate(R.layout.aop_local_sign_in_activity, container, false);
        	setupLocalBrowseLoginLayouts(view);
    	} else
        	view = inflater.inflate(R.layout.aop_sign_in_activity, container, false);

    	// findView must come before setEvents, which attaches listeners to the fields findView
    	// assigns; isEnableNextButton then sets the starting state, for example disabled and gray
    	// when no default or saved email fills the field.
    	findView(view);
    	setEvents(view);
        isEnableNextButton();
                
        return view;
    }
    
    @Override
    public void onStart() {
    	super.onStart();
    	L.i(TAG, "SignInFragment onStart");
    }
    
	@Override
	public void onResume() {
		// Set before super.onResume so the soft keyboard stays hidden when the screen appears.
		mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		super.onResume();
    	L.i(TAG, "SignInFragment onResume");
	}
    
    @Override
    public void onPause() {
    	super.onPause();
    	L.i(TAG, "SignInFragment onPause");
    }    

    @Override
    public void onStop() {
    	super.onStop();
    	L.i(TAG, "SignInFragment onStop");
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	L.i(TAG, "SignInFragment onDestroy");
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // Only a change of orientation rebuilds the views; other configuration changes leave the
        // current layout in place.
        if (this.mPreOrientation != newConfig.orientation) {
        	// Focus and typed text are captured first, because the old widgets are removed and
        	// findView points the fields at new ones.
        	boolean isEmailFocused = mEditEmail.isFocused();
        	boolean isPwdFocused = mEditPassword.isFocused();
        	
        	mPreOrientation = newConfig.orientation;

        	String editingEmail = this.mEditEmail.getText().toString();
        	String editingPassword = this.mEditPassword.getText().toString();
        	

        	LayoutInflater inflater = LayoutInflater.from(getActivity());

            // The fragment's own root view is kept and only its children are replaced, so the new
            // layout is inflated without a parent and added by hand.
            View view = null;
        	((ViewGroup)getView()).removeAllViewsInLayout();        	
        	
        	if (mLoginWithSocialProvider) {
                view = inflater.inflate(R.layout.aop_local_sign_in_activity, null);
                ((ViewGroup)getView()).addView(view);
                setupLocalBrowseLoginLayouts(view);        		
        	} else {
        		view = inflater.inflate(R.layout.aop_sign_in_activity, null);
        		((ViewGroup)getView()).addView(view);
        	}
        	
        	// findView refills the email field with the default or saved name, so the typed values
        	// are put back afterwards; those setText calls reach the text watcher added by
        	// setEvents, which updates the button state.
        	findView(view);
        	setEvents(view);

        	mEditEmail.setText(editingEmail);
        	mEditPassword.setText(editingPassword);
        	
        	if (isEmailFocused)
        		mEditEmail.requestFocus();
        	else if (isPwdFocused)
        		mEditPassword.requestFocus();
        }
    }
    
    private void setEvents(View view) {
    	mTextForgotPassword.setOnClickListener(mForgotPasswordClickListener);
        mButtonSignIn.setOnClickListener(mSignInClickListener);
    	mButtonBack.setOnClickListener(mBackClickListener);
        mEditEmail.addTextChangedListener(mTextWatcher);
        mBtnSignupIntro.setOnClickListener(mSignUpClickListener);
        mEditPassword.addTextChangedListener(mTextWatcher);
        
        // The register option may be absent from a layout. When present, it stays visible and gets
        // a click listener only when mIsAcerDevice is true and the device is unregistered; in
        // every other case it is hidden.
        View checkRegisterProduct = view.findViewById(R.id.sign_in_register_product);
        
        if (checkRegisterProduct != null) {
        	checkRegisterProduct.setSelected(mNeedRegisterProduct);
            checkRegisterProduct.setVisibility(View.VISIBLE);
            
            if (mIsAcerDevice) {
                if (!mIsDeviceRegistered) {
                    checkRegisterProduct.setVisibility(View.VISIBLE); //acer device not registered yet, show register product in account
                } else
                    checkRegisterProduct.setVisibility(View.GONE);
                
                checkRegisterProduct.setOnClickListener(mCheckBoxClickListener);
            } else
                checkRegisterProduct.setVisibility(View.GONE); //not acer device, hide register product in account
        }
        
        // Every id looked up below is cast and used directly, so each must exist in whichever
        // layout was inflated.
        if (mCustomize) {
        	RelativeLayout title = (RelativeLayout)view.findViewById(R.id.title_bar);
        	title.setBackgroundResource(android.R.color.transparent);

        	RelativeLayout rootLayout = (RelativeLayout)view.findViewById(R.id.rootLayout);
        	rootLayout.setBackgroundResource(mBackgroundResourceId);

        	TextView ftp = (TextView)view.findViewById(R.id.text_link_forgot_password);
        	ftp.setTextColor(mTextColor);
        	
        	TextView title_textview = (TextView)view.findViewById(R.id.custom_app_signin_title);
        	title_textview.setTextColor(mTextColor);
        	
        	TextView signup = (TextView)view.findViewById(R.id.text_link_sign_up);
        	signup.setTextColor(mTextColor);
        	
        	TextView signupDescript = (TextView)view.findViewById(R.id.text_link_sign_up_descript);
        	signupDescript.setTextColor(mTextColor);
        	
        	TextView emailedit = (TextView)view.findViewById(R.id.signin_edit_username);
        	emailedit.setTextColor(mTextColor);
        	
        	TextView pwdedit = (TextView)view.findViewById(R.id.signin_edit_password);
        	pwdedit.setTextColor(mTextColor);
        	
        	TextView  registerproduct = (TextView)view.findViewById(R.id.text_also_register_device);
        	registerproduct.setTextColor(mTextColor);
        }                
    }
    
    private void findView(View view) {
    	mScrollView = (CustomScrollView) view.findViewById(R.id.scrollview);
    	
        mEditEmail = (EditText)view.findViewById(R.id.signin_edit_username);
        // Email input is capped at 320 characters.
        mEditEmail.setFilters(new InputFilter[] {new InputFilter.LengthFilter(320)});
        if (InnerUtil.isCustomizeBrand(mActivity))
        	mEditEmail.setHint(InnerUtil.getStringWithCustomizeBrand(mActivity, R.string.signup_hint_email_address));

        String account_type = GlobalPreferencesManager.getString(mActivity, "preference_login_account_type", "");
        String saved_email = GlobalPreferencesManager.getString(mActivity, "preference_login_account_email", "");
        
        // A name from setDefaultUsername wins; otherwise the saved email is reused only when the
        // saved account type equals the literal checked here and the email is non-empty.
        if (!TextUtils.isEmpty(mDefaultUsername)){
            mEditEmail.setText(mDefaultUsername);
        } else if (account_type.equals("acer") && (saved_email.length() > 0)) {
            mEditEmail.setText(saved_email);
        }
        
        mEditPassword = (EditText)view.findViewById(R.id.signin_edit_password);
        // Typeface and masking are set in code, so they apply to either layout.
        mEditPassword.setTypeface(Typeface.DEFAULT);
        mEditPassword.setTransformationMethod(new PasswordTransformationMethod());

        mTextForgotPassword = (TextView) view.findViewById(R.id.text_link_forgot_password);
        // The whole label, from index 0 to its length, is underlined so it reads as a link; the
        // sign-up label below gets the same treatment.
        SpannableString forgetPasswordContent = new SpannableString(mTextForgotPassword.getText().toString());
        forgetPasswordContent.setSpan(new UnderlineSpan(), 0,mTextForgotPassword.getText().toString().length(), 0);
        mTextForgotPassword.setText(forgetPasswordContent);

        mButtonSignIn = (Button)view.findViewById(R.id.button_sign_in);
        mButtonBack = (RelativeLayout) view.findViewById(R.id.back_action);

        mBtnSignupIntro = (TextView)view.findViewById(R.id.text_link_sign_up);
        SpannableString singnUpContent = new SpannableString(mBtnSignupIntro.getText().toString());
        singnUpContent.setSpan(new UnderlineSpan(), 0,mBtnSignupIntro.getText().toString().length(), 0);
        mBtnSignupIntro.setText(singnUpContent);
    	// mLabelSignup is looked up and rewritten only when InnerUtil reports a customized brand.
    	if (InnerUtil.isCustomizeBrand(mActivity)) {
    		mLabelSignup = (TextView) view.findViewById(R.id.text_link_sign_up_descript);
    		mLabelSignup.setText(InnerUtil.getStringWithCustomizeBrand(mActivity, R.string.signup_title));
    	}
    }
    
	/**
	 * Interrupting the thread ends its sleep early and it still posts its result; the reference is
	 * cleared so the next submit starts a new thread.
	 */
	private void destroyThread() {
		if (mSendResetPasswordRequestThread != null) {
			mSendResetPasswordRequestThread.interrupt();
			mSendResetPasswordRequestThread = null;
		}
	}
    
    /**
     * Shared by both edit fields; only onTextChanged acts, rechecking the button state on every
     * edit.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            isEnableNextButton();
        }
    };
    
    /**
     * The email counts as empty when it is blank after trimming, and the password only when it has
     * no characters at all. For example, an email of two spaces with a password of "x" disables
     * the button and grays its text. A null field is skipped rather than blocking the button.
     */
    private void isEnableNextButton() {
        boolean toEnable = true;
        if (null != mEditEmail) {
            String email = mEditEmail.getText().toString();
            if (email.trim().equals("")) {
                toEnable = false;
            }
        }
        
        if (null != mEditPassword) {
        	String pwd = mEditPassword.getText().toString();
        	if (pwd.equals(""))
        		toEnable = false;
        }
        
        mButtonSignIn.setEnabled(toEnable);
        if (toEnable) {
            mButtonSignIn.setTextColor(Color.WHITE);
        } else {
            mButtonSignIn.setTextColor(Color.GRAY);
        }
        
    }
    
    private final View.OnClickListener mForgotPasswordClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The domain comes from the host activity; when it is null or empty, a short toast is
            // shown and no browser is opened.
            String inner = ((AccountManageActivity)mActivity).getInfraDomainName();
            if (null == inner || inner.length() == 0) {
                Toast toast = new Toast(mActivity.getApplicationContext());
                Toast.makeText(mActivity.getApplicationContext(),
                        "invalid application Title ID", Toast.LENGTH_SHORT).show();
                return;
            }            
            
            String partnerId = PartnerAuthenticator.getPartnerId(getActivity().getApplicationContext());
            Intent i = null;
            // The default URL appends a fixed path to the domain; for any partner id other than
            // the literal checked, the host activity builds the URL from the typed email instead.
            String url = inner + "/ops/forgotpassword";
            
            if (!"acer".equals(partnerId))
            	url = ((AccountManageActivity)mActivity).getResetPasswordUrl(mEditEmail.getText().toString());
				
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(i);
        }
    };
    
    /**
     * Casts the dialog to ResetAccountDialog, reads the email it holds, and starts a new request
     * thread that replaces any earlier reference.
     */
    DialogInterface.OnClickListener mDialogSubmitClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int whichButton) {
           
            mSendResetPasswordRequestThread = new SendResetPasswordRequestThread(((ResetAccountDialog)dialog).getEditEmail().getText().toString());
            mSendResetPasswordRequestThread.start();
            
        }
    };
    
    /**
     * Waits 2000 ms off the main thread, then posts RESET_REQUEST_RESULT_OK with the email so that
     * mResultHandler shows the dialog on the main thread.
     */
    private class SendResetPasswordRequestThread extends Thread {
               
        private String mEmail;
        
        public SendResetPasswordRequestThread(String email) {
            mEmail = email;
        }
        
		@Override
        public void run() {
            super.run();
            try {
                sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mResultHandler.obtainMessage(RESET_REQUEST_RESULT_OK, mEmail).sendToTarget();
        }
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment; each message shows the dialog for its code and then calls destroyThread.
     */
    private final Handler mResultHandler = new Handler() {
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
            case RESET_REQUEST_RESULT_OK:
                String email = (String)msg.obj;
                // The email fills the format placeholder in the reset message string.
                String content = String.format(getText(R.string.signin_dialog_content_reset_account).toString(), email);                
                new MessageDialog(mActivity).setDialogTitle(R.string.signin_dialog_title_reset_account).
                setDialogMessage(content).show();
                break;
            case RESET_REQUEST_RESULT_NO_ACCOUNT:
                new MessageDialog(mActivity).setDialogTitle(R.string.signin_dialog_title_reset_account).
                                             setDialogMessage(R.string.signin_dialog_content_no_account).show();
                break;
            default:
                break;
            }
            destroyThread();
        }
    };
    
    
    private final View.OnClickListener mSignUpClickListener = new View.OnClickListener() { 
		@Override
		public void onClick(View v) {
			((AccountManageActivity)mActivity).navigateToSignUpFragment(true);
		}
	};
    
    private final View.OnClickListener mSignInClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
        	
            L.i(TAG, "SignIn button on click");
            //check pic for OOBE
            NetworkUtility network = new NetworkUtility(mActivity);
            // Without a connection nothing is sent: an OOBE caller gets the Wi-Fi screen, and any
            // other caller gets the no-connection dialog.
            if(!network.isNetworkConnected()){
                if(mFromOobe){ 
                    NetworkUtility.launchPicWifiActivity(mActivity);
                }else{
            	    InnerUtil.showNoConnectionDialog(mActivity);
                }
            } else {
            	((AccountManageActivity)mActivity).startSignIn(prepareUserInfo());
            }
        }
    };
    
    /**
     * Flips mNeedRegisterProduct and mirrors it in the view's selected state; clicks from any
     * other view id are ignored.
     */
    private View.OnClickListener mCheckBoxClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id ==R.id.sign_in_register_product){
                mNeedRegisterProduct = !mNeedRegisterProduct;
				v.setSelected(mNeedRegisterProduct);
			}			
		}
	};
        
    private final View.OnClickListener mBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mActivity.onBackPressed();
        }
    };
  
    
    /**
     * Packs the raw email and password, always marks the EULA as not agreed, and adds
     * REGISTER_PRODUCT only for unregistered devices; a registered device therefore sends three
     * entries.
     */
    private Bundle prepareUserInfo() {
        Bundle mBundle = new Bundle();
        
        mBundle.putString("account_bundle_email", mEditEmail.getText().toString());
        mBundle.putString("account_bundle_password", mEditPassword.getText().toString());
        mBundle.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
        if (!mIsDeviceRegistered)
        	mBundle.putBoolean("com.galdador.ccd.extra.REGISTER_PRODUCT", mNeedRegisterProduct);               
        return mBundle;
    }
    
    /**
     * The reason text is cleared first, so an unknown reason shows nothing after a rebuild; reason
     * 2 inserts the app name into its message.
     */
    private void setupLocalBrowseLoginLayouts(View parent) {
    	TextView text = (TextView) parent.findViewById(R.id.text_login_reason);
    	text.setText("");
    	
    	switch(mLoginReason) {
    	case 1:
    		text.setText(R.string.signin_reason_setup_storage);
    		break;
    	case 2:
    		text.setText(getString(R.string.signin_reason_subscribe_premium, 
    				getString(R.string.app_name)));
    		break;
    	default:
    		break;
    	}
    	
    	Button mSigninButtonFacebook = (Button) parent.findViewById(R.id.signin_button_facebook);
    	// Each provider button passes its own fixed provider key to the host's startExternalLogin.
    	mSigninButtonFacebook.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			((AccountManageActivity)mActivity).startExternalLogin("facebook");
    		}	
    	});
    	
    	Button mSigninButtonGoogle = (Button) parent.findViewById(R.id.signin_button_googleplus);
    	mSigninButtonGoogle.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			((AccountManageActivity)mActivity).startExternalLogin("google");
    		}    		
    	});
    }
}
