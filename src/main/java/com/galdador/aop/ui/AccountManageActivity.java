/*
 * Runs the sign-in, sign-up, activation, relogin and Facebook or Google login flows in one
 * activity, swapping fragments into main_container and running most client calls on an AsyncTask
 * or worker thread. onCreate reads the launch intent into flags, then starts CcdiClient.initSDK;
 * the first screen or external login is chosen only inside the init callback, so the flags must be
 * set before initSDK is called. Fragments and dialogs call back into the public start and navigate
 * methods, and the start methods do nothing while the client is unbound. Outcomes pass through
 * DoSignInAsync, DoSignInWithTokenAsync or redirectUserLogin, which save the login in
 * GlobalPreferencesManager, report an event when a DataAccessService was obtained, and often
 * finish the activity.
 */
package com.galdador.aop.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.ProductUtils;
import com.galdador.aop.util.belvolia.Utils;
import com.galdador.aop.util.internal.InternalDefines;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Also receives the SetupWizardNavBar callbacks, but only when setupOobeNavigationBar added that
 * bar; otherwise mBar stays null and the navigation callbacks never fire.
 */
public class AccountManageActivity extends FragmentActivity implements
		SetupWizardNavBar.NavigationBarListener {

	private final String TAG = "AccountManageActivity";
	/**
	 * Request code for the GET_ACCOUNTS runtime request made from showPermissionDeniedDialog,
	 * which finishes the activity right after asking.
	 */
	private final int REQUEST_GET_PERMISSIONS = 1;

	private SetupWizardNavBar mBar;
	private ImageView mProgressing;
	private Context mContext;
	private ContextThemeWrapper mDialogContext;
	protected CcdiClient mCcdiClient;
	/**
	 * Becomes true only in the initSDK callback; sessionStatusChanged and GetGPlusTokenAsync skip
	 * the external login call while it is false.
	 */
	private boolean mSdkInit = false;
	private CallbackManager mFacebookCBMgr;
	private FragmentManager fragmentManager = null;
	private String mTitleId = "";
	private String mDefaultUsername = "";
	/**
	 * True only when the sign-in-progress extra equals 4; it changes the fragments' setup and
	 * makes checkConnectivity open the Wi-Fi picker instead of a dialog.
	 */
	private boolean mFromOobe = false;
	private boolean mIsRelogin = false;
	/**
	 * Set only together with mFromOobe on API 21 or later; it selects the hand-inflated layout
	 * that carries the setup navigation bar.
	 */
	private boolean mLollipopOobe = false;
	/**
	 * mFacebookLogin and mGoogleLogin come from operation types 15 and 16; besides starting the
	 * external login, they make a declined redirect dialog finish the activity.
	 */
	private boolean mFacebookLogin = false;
	private boolean mGoogleLogin = false;
	/**
	 * Passed to SignInFragment; when true, cancelling the multi-account Google picker leaves the
	 * activity open instead of going back.
	 */
	private boolean mLoginWithSocialProvider = false;
	private int mLoginReason = 0;
	/**
	 * Set if either customisation extra is present; both values are then passed on, so a missing
	 * one stays 0.
	 */
	private boolean mCustomize = false;
	private int mBackgroundResourceId;
	private int mTextColor;
	/**
	 * mLoginAccountType and mLoginAccountData are filled by the Facebook or Google flow;
	 * DoSignInWithTokenAsync saves them only when both are non-empty and uses the type to choose
	 * the event name.
	 */
	private String mLoginAccountType = "";
	private String mLoginAccountData = "";
	/**
	 * Empty on the first external login; SocialGetStartedFragment fills it before the retry, and
	 * it is passed to externalLogin each time.
	 */
	private String mUserCountry = "";
	private boolean mUserContactAgree = false;

	/**
	 * Both PARAM_USER_EMAIL and PARAM_USER_INFO index the single varargs argument handed to
	 * execute.
	 */
	private static final int PARAM_USER_EMAIL = 0;
	private static final int GOOGLE_AUTH_REQUEST = 1;
	/**
	 * Same value as Activity.RESULT_OK, so onActivityResult treats an approved Google consent
	 * screen as success.
	 */
	private static final int GOOGLE_AUTH_RESULT_OK = -1;
	private static final String DUMMY_STRING = "nNOi2n3Dd3gNmA71KD.N2qdN-sDB1";
	private static final int PARAM_USER_INFO = 0;
	private static final String CCD_UNKNOWN_METHOD = "UNKNOWN_METHOD";
	/**
	 * Returned by GetGPlusTokenAsync when the SDK is not yet initialised; onPostExecute then falls
	 * through to its generic error message.
	 */
	private static final int ERROR_RETRIVE_GPLUS_TOKEN = 208;

	/**
	 * Display names inserted into the redirect dialog strings for the matching provider.
	 */
	private static final String PROVIDER_NAME_GOOGLE = "Google+";
	private static final String PROVIDER_NAME_FACEBOOK = "Facebook";

	/**
	 * Written by the Facebook onSuccess callback, read by sessionStatusChanged and cleared by
	 * clearFacebookSession; the retry from the get-started page reuses the same token, so it must
	 * survive that first attempt.
	 */
	private LoginResult latestLoginResult;
	/**
	 * Non-null while a token task runs; startGetGPlusTokenAsync refuses to start a second one
	 * until onPostExecute resets it.
	 */
	private GetGPlusTokenAsync mGetGPlusTokenAsync;
	private FragmentManager mFragManager;
	private Handler mHandler;
	/**
	 * Once assigned, back presses clear the Facebook session and finish instead of popping the
	 * back stack.
	 */
	private GetStartedFragment mGetStartedFragment = null;
	private List<String> mPermission = Arrays.asList("public_profile", "email");
	/**
	 * Reset to true at the start of each Facebook attempt; only the get-started branch sets it
	 * false so the session and token are kept for the retry.
	 */
	private boolean mNeedClearSession = true;
	/**
	 * Name of the chosen Google account, reused by onActivityResult after consent and by the retry
	 * from the get-started page.
	 */
	private String mSelectedAccount = "";
	private DataAccessService mDas;
	/**
	 * Rebuilt with one remark entry before every reportEvent call.
	 */
	private HashMap<String, String> mEventInfo;
	private ProgressingDialog mDialog;
	private String mUserfacebookId;
	private String mUserfacebookEmail;

	// for event report
	private static final String EVENT_VALUE_FAIL = "Fail";
	private static final String EVENT_VALUE_COMPLETE = "Complete";
	private static final String EVENT_KEY_REMARK = "remark";
	private static final String EVENT_VALUE_CLICK = "Button Click";

	/**
	 * Used as the OK listener of error MessageDialogs and also called directly with a null view to
	 * close the activity.
	 */
	View.OnClickListener mMessageDialogCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	/**
	 * Closes the activity when any ReportDialog is dismissed, whatever way it was dismissed.
	 */
	DialogInterface.OnDismissListener mReportDialogCancelListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Pans the window instead of resizing it, so the focused field stays visible above the
		// keyboard.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		mContext = this;
		mDialogContext = new ContextThemeWrapper(mContext,
				android.R.style.Theme_DeviceDefault_Light_Dialog);
		mFragManager = getSupportFragmentManager();
		// Worker threads and AsyncTasks post dialogs and navigation through this main-looper
		// handler.
		mHandler = new Handler(getMainLooper());
		// Initialised here because startExternalLogin may use LoginManager as soon as the client
		// init callback fires.
		FacebookSdk.sdkInitialize(getApplicationContext());

		Intent intent = getIntent();
		// Example: an extra value of 4 on API 21 sets both mFromOobe and mLollipopOobe; any other
		// value leaves both false.
		if (intent.hasExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE")) {
			mFromOobe = (intent.getExtras().getInt("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE") == 4);
			if (mFromOobe && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mLollipopOobe = true;
			}
		}

		// Read here for the signed-in check in onResume; navigateToRelogInDialog reads it again.
		mTitleId = PartnerAuthenticator.getTitleId(mContext);

		if (intent.hasExtra("com.galdador.aop.iot_customize_background")) {
			mBackgroundResourceId = intent.getIntExtra(
					"com.galdador.aop.iot_customize_background", 0);
			mCustomize = true;
		}

		if (intent.hasExtra("com.galdador.aop.iot_customize_text_color")) {
			mTextColor = intent.getIntExtra(
					"com.galdador.aop.iot_customize_text_color", 0);
			mCustomize = true;
		}

		if (intent.hasExtra("com.galdador.ccd.extra.EXTRA_KEY_REQUEST_LOGIN_WITH_SOCIAL_PROVIDER")) {
			mLoginWithSocialProvider = intent.getBooleanExtra(
					"com.galdador.ccd.extra.EXTRA_KEY_REQUEST_LOGIN_WITH_SOCIAL_PROVIDER", false);
		}

		if (intent.hasExtra("com.galdador.ccd.extra.EXTRA_KEY_REQUEST_LOGIN_REASON")) {
			mLoginReason = intent.getIntExtra("com.galdador.ccd.extra.EXTRA_KEY_REQUEST_LOGIN_REASON", 0);
		}

		if (intent.hasExtra("com.galdador.ccd.extra.EXTRA_KEY_DEFAULT_USERNAME")) {
			mDefaultUsername = intent.getExtras().getString(
					"com.galdador.ccd.extra.EXTRA_KEY_DEFAULT_USERNAME");
		}

		// Read once into the three mode flags: 12 relogin, 15 Facebook, 16 Google; 10 and 11 are
		// handled in the init callback, and -1 is the value when the extra is absent.
		int operation = getIntent().getIntExtra(
				"com.galdador.ccd.extra.accounr_operation_type", -1);
		mIsRelogin = (operation == 12);
		mFacebookLogin = (operation == 15);
		mGoogleLogin = (operation == 16);

		// The OOBE layout is inflated by hand so the navigation-bar fragment can be added before
		// the view is set.
		if (mLollipopOobe) {
			setContentView(setupOobeNavigationBar());
		} else {
			setContentView(R.layout.aop_account_manage_activity);
		}

		// Relogin and social modes show only a dialog or the provider's own screen, so the
		// activity background is made transparent.
		if (mIsRelogin || mFacebookLogin || mGoogleLogin) {
			RelativeLayout backgroundLayout = (RelativeLayout) findViewById(R.id.activity_background);
			backgroundLayout.setBackgroundResource(android.R.color.transparent);
		}

		// Relogin hides the container background and the progress ring, because the relogin dialog
		// is the only visible UI.
		if (mIsRelogin) {
			findViewById(R.id.main_container).setBackgroundColor(
					getResources().getColor(android.R.color.transparent));
			findViewById(R.id.progressRing).setVisibility(View.INVISIBLE);
		}

		mProgressing = (ImageView) findViewById(R.id.progressRing);
		// Shows the ring for every mode except relogin; for the social modes it stays up, since
		// only the switch branch below hides it.
		InnerUtil.showProgressbar(mProgressing, (mIsRelogin ? false : true));

		fragmentManager = this.getSupportFragmentManager();
		mCcdiClient = new CcdiClient(AccountManageActivity.this);
		// initSDK returns before binding completes; everything that needs the bound client runs in
		// onResult, and either argument or state error from initSDK closes the activity.
		try {
			mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {

				@Override
				public void onResult(int result) {

					// mDas stays null if this throws, which is why every reportEvent below is
					// guarded.
					try {
						mDas = mCcdiClient.getDataAccessService();
					} catch (AcerCloudIllegalStateException e) {
						e.printStackTrace();
					}

					L.i(TAG, "CcdiClient init complete");
					mSdkInit = true;
					// The Facebook and Google flags take precedence over the operation switch, so
					// operation types 15 and 16 never reach it.
					if (mFacebookLogin) {
						startExternalLogin("facebook");
						mEventInfo = new HashMap<String, String>();
						mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_CLICK);
						if (mDas != null)
							mDas.reportEvent("appEventTracking", "log in_facebook", mEventInfo);
					}
					else if (mGoogleLogin) {
						startExternalLogin("google");
						mEventInfo = new HashMap<String, String>();
						mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_CLICK);
						if (mDas != null)
							mDas.reportEvent("appEventTracking", "log in_google", mEventInfo);
					}
					else {
						// Reads the same extra as onCreate: 10 opens sign-in with the default
						// username, 11 opens sign-up without a back-stack entry, 12 opens the
						// relogin dialog.
						switch (getIntent().getIntExtra(
								"com.galdador.ccd.extra.accounr_operation_type", -1)) {
							case 10:
								navigateToSignInFragment(mDefaultUsername);
								mEventInfo = new HashMap<String, String>();
								mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_CLICK);
								if (mDas != null)
									mDas.reportEvent("appEventTracking", "log in_Acer ID", mEventInfo);

								break;
							case 11:
								navigateToSignUpFragment(false);
								mEventInfo = new HashMap<String, String>();
								mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_CLICK);
								if (mDas != null)
									mDas.reportEvent("appEventTracking", "log in_create Acer ID",
											mEventInfo);

								break;
							case 12:
								navigateToRelogInDialog();
								break;
							default:
								throw new NullPointerException();
						}
						mProgressing.setVisibility(View.INVISIBLE);
					}
				}
			}, false);
		} catch (AcerCloudIllegalArgumentException e) {
			e.printStackTrace();
			finish();
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		L.i(TAG, "AccountManageActivity onResume " + this);
		L.i(TAG, "isBound = " + mCcdiClient.isBound());

		// Runs on every resume, including the return from a provider or add-account screen, so the
		// activity closes as soon as an account of the group type exists, unless this is a
		// relogin.
		if (TextUtils.isEmpty(mTitleId)) {
			L.w(TAG, "title id is empty, it might not be defined in config.");
		} else {
			String accountType = AccountApi.getAccountMgrAccountType(mTitleId);
			if (!"com.galdador.accounts.ACERCLOUD".equals(accountType)) {
				L.i(TAG, "application is not in acer group. accountType: " + accountType);
			} else {
				boolean isLogin = acerIdExists(accountType);
				if (isLogin) {
					if (!mIsRelogin) {
						L.i(TAG, "acer account has already logged in");
						finish();
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Logs out of Facebook before releasing the client, so no cached session outlives the
		// activity.
		clearFacebookSession();
		try {
			mCcdiClient.deInitSDK();
			L.i(TAG, "CcdiClient deinit");
		} catch (AcerCloudIllegalStateException e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		super.onActivityResult(aRequestCode, aResultCode, aData);
		// GetGPlusTokenAsync starts the consent intent with request code 1, the same value as
		// GOOGLE_AUTH_REQUEST; approval retries the token fetch for mSelectedAccount, and
		// cancelling closes the activity.
		if (aRequestCode == GOOGLE_AUTH_REQUEST) {
			if (aResultCode == GOOGLE_AUTH_RESULT_OK) {
				startGetGPlusTokenAsync(mSelectedAccount);
			}
		}

		if (aRequestCode == GOOGLE_AUTH_REQUEST) {
			if (aResultCode == Activity.RESULT_CANCELED) {
				finish();
			}
		}

		// for facebook callback
		if (mFacebookCBMgr != null)
			mFacebookCBMgr.onActivityResult(aRequestCode, aResultCode, aData);
	}

	@Override
	public void onBackPressed() {
		// mGetStartedFragment is set only by the social get-started page, so back there abandons
		// the whole flow.
		if (mGetStartedFragment != null) {
			clearFacebookSession();
			finish();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Passes null, so no default username is set on the fragment.
	 */
	private void navigateToSignInFragment() {
		navigateToSignInFragment(null);
	}

	/**
	 * Every fragment switch uses commitAllowingStateLoss, which lets it run from dialog and init
	 * callbacks after onSaveInstanceState, at the cost of losing the switch if the activity is
	 * restored.
	 */
	private void navigateToSignInFragment(String defaultUser) {
		L.i(TAG, "Navigate to signin page");
		SignInFragment fragment = new SignInFragment();
		fragment.setFromOobe(mFromOobe);
		fragment.setSupportSocialProvider(mLoginWithSocialProvider, mLoginReason);
		if (mCustomize)
			fragment.setCustomizeParameters(mBackgroundResourceId, mTextColor);
		if (defaultUser != null)
			fragment.setDefaultUsername(defaultUser);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.main_container, fragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * aAddBackStack false replaces the current page outright; true lets back return to the
	 * previous page.
	 */
	public void navigateToSignUpFragment(boolean aAddBackStack) {
		L.i(TAG, "Navigate to signup page");
		SignUpFragment fragment = new SignUpFragment();
		fragment.setFromOobe(mFromOobe);
		if (mCustomize)
			fragment.setCustomizeParameters(mBackgroundResourceId, mTextColor);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		if (aAddBackStack)
			transaction.addToBackStack(null);

		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.main_container, fragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Expects the bundle to carry the email and password keys; the activation page gets the same
	 * client instance to resend or confirm.
	 */
	public void navigateToActivationFragment(Bundle userInfo) {
		L.i(TAG, "Navigate to activation page");
		String email = userInfo.getString("account_bundle_email");
		String password = userInfo.getString("account_bundle_password");

		ActivationFragment fragment = new ActivationFragment();
		fragment.setCcdiClient(mCcdiClient);
		fragment.setFromOobe(mFromOobe);
		fragment.setUserInfo(email, password);
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.main_container, fragment);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * The email comes from the EXTRA_USER_ID launch extra; tapping outside cancels and finishes,
	 * while signing in goes through startSignIn like the normal page.
	 */
	public void navigateToRelogInDialog() {
		L.i(TAG, "Navigate to relogin dialog");
		String email = getIntent().getExtras().getString("com.galdador.ccd.extra.EXTRA_USER_ID");
		mTitleId = PartnerAuthenticator.getTitleId(getApplicationContext());
		ReloginDialog dialog = new ReloginDialog(AccountManageActivity.this);
		dialog.setEmail(email);
		dialog.setTitle(mTitleId);
		dialog.setParentActivity(AccountManageActivity.this);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				L.i(TAG, "User cancel relogin from tap out side");
				finish();
			}
		});
		dialog.setOnSigninListener(new ReloginDialog.OnSigninCallback() {
			@Override
			public void onSigninClickListener(Bundle userInfo) {
				startSignIn(userInfo);
			}
		});
		dialog.show();
	}

	/**
	 * Added to the back stack so OnSelectCompleted can remove it with popBackStack; the nav-bar
	 * change is posted because this can be called from the Facebook worker thread.
	 */
	private void navigateToGetStartFragment(final String provider) {
		mGetStartedFragment = new SocialGetStartedFragment(this, provider);

		FragmentTransaction transaction = mFragManager.beginTransaction();
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		transaction.replace(R.id.main_container, mGetStartedFragment);
		transaction.addToBackStack(null);
		transaction.commitAllowingStateLoss();
		hideProgeressingDialog();

		if (mBar != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mBar.getNextButton().setVisibility(View.INVISIBLE);
					mBar.getBackButton().setVisibility(View.VISIBLE);
				}
			});
		}
	}

	/**
	 * The get-started page of a social sign-in, given the activity and the provider: a
	 * FragmentTransaction takes only a public static Fragment class.
	 */
	public static class SocialGetStartedFragment extends GetStartedFragment {
		/**
		 * The provider is saved in instance state because a re-created fragment is built through
		 * the no-argument constructor, which sets nothing.
		 */
		private static final String KEY_PROVIDER = "social_provider";
		private AccountManageActivity mActivity;
		private String provider;

		public SocialGetStartedFragment() {
		}

		/**
		 * Constructor used by the activity; the system uses the empty one when restoring, and
		 * onAttach then supplies mActivity.
		 */
		public SocialGetStartedFragment(AccountManageActivity activity, String provider) {
			mActivity = activity;
			this.provider = provider;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Re-reads the host here so a restored fragment, whose constructor set nothing, still
			// reaches the activity.
			mActivity = (AccountManageActivity) activity;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null && savedInstanceState.containsKey(KEY_PROVIDER)) {
				provider = savedInstanceState.getString(KEY_PROVIDER);
			}
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			outState.putString(KEY_PROVIDER, provider);
		}

		@Override
		public void OnSelectCompleted(String countryCode, Boolean contactAgree) {
			L.i(mActivity.TAG, "countryCode = " + countryCode);
			L.i(mActivity.TAG, "agreeContact = " + contactAgree);
			mActivity.mUserCountry = countryCode;
			mActivity.mUserContactAgree = contactAgree;
			if (mActivity.checkConnectivity()) {
				if (provider.equalsIgnoreCase("facebook")) {
					mActivity.showProgressingDialog(10);
					mActivity.sessionStatusChanged();
				}
				else {
					mActivity.showProgressingDialog(10);
					mActivity.startGetGPlusTokenAsync(mActivity.mSelectedAccount);
				}
				mActivity.mFragManager.popBackStack();
			}
		}

		@Override
		public void OnSelectCanceled() {
			// Declining on the get-started page drops the Facebook session and leaves the
			// activity.
			mActivity.clearFacebookSession();
			mActivity.finish();
		}
	}

	/**
	 * Silently does nothing while the client is unbound; otherwise the progress dialog stays up
	 * until DoSignInAsync finishes.
	 */
	public void startSignIn(Bundle userInfo) {
		L.i(TAG, "start sign in from " + this);
		if (mCcdiClient.isBound()) {
			showProgressingDialog(153);
			new DoSignInAsync().execute(userInfo);
		}
	}

	/**
	 * Same bound-check pattern as startSignIn; the progress dialog is replaced or dismissed by
	 * DoSignUpAsync's routing.
	 */
	public void startSignUp(Bundle userInfo) {
		if (mCcdiClient.isBound()) {
			showProgressingDialog(160);
			new DoSignUpAsync().execute(userInfo);
		}
	}

	/**
	 * Same bound check; DoReSendAsync always dismisses the dialog and shows a message.
	 */
	public void startResend(String email) {
		if (mCcdiClient.isBound()) {
			showProgressingDialog(152);
			new DoReSendAsync().execute(email);
		}
	}

	/**
	 * Facebook needs its application id in the manifest meta-data and Google needs GET_ACCOUNTS;
	 * either failure ends the attempt with a finish or a permission dialog.
	 */
	public void startExternalLogin(String provider) {
		L.i(TAG, "start external login with " + provider);
		if (!mCcdiClient.isBound()) {
			L.e(TAG, "Ccdiclient was not bound!");
		} else {
			if ("facebook".equals(provider)) {
				if (!isFacebookAppIdExist()) {
					L.e(TAG, "facebook application id not setup correctly");
					finish();
				} else {
					showProgressingDialog(153);
					// A fresh CallbackManager per attempt is what onActivityResult forwards to,
					// and clearing latestLoginResult keeps an older token from being reused.
					mFacebookCBMgr = CallbackManager.Factory.create();
					latestLoginResult = null;
					// The login result arrives later through onActivityResult, so registering the
					// callback just after starting the login still receives it; success hands off
					// to sessionStatusChanged, while cancel and error close the activity.
					LoginManager.getInstance().logInWithReadPermissions(this, mPermission);
					LoginManager
							.getInstance()
							.registerCallback(mFacebookCBMgr, new FacebookCallback<LoginResult>() {
								@Override
								public void onSuccess(LoginResult loginResult) {
									L.i(TAG, "FacebookCallback onSuccess");
									latestLoginResult = loginResult;
									sessionStatusChanged();
								}

								@Override
								public void onCancel() {
									L.i(TAG, "FacebookCallback onCancel");
									finish();
								}

								@Override
								public void onError(FacebookException error) {
									L.i(TAG, "FacebookCallback onError " + error.toString());
									finish();
								}
							});
				}
			} else if ("google".equals(provider)) {
				int result = ContextCompat.checkSelfPermission(mContext,
						Manifest.permission.GET_ACCOUNTS);
				if (result != PackageManager.PERMISSION_GRANTED) {
					showPermissionDeniedDialog();
				} else {
					selectGoogleAccount();
				}
			}
		}
	}

	/**
	 * Every button and cancel path ends with finish, so the user starts the login again after
	 * granting the permission.
	 */
	private void showPermissionDeniedDialog() {
		Context themeContext = new ContextThemeWrapper(this,
				android.R.style.Theme_DeviceDefault_Dialog);
		AlertDialog dialog = new AlertDialog.Builder(themeContext).create();
		dialog.setMessage(getString(R.string.need_permission_account, getString(R.string.app_name)));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// shouldShowRequestPermissionRationale is true only after an earlier plain
						// denial; otherwise, including a first-time ask, the app's system settings
						// page is opened.
						if (ActivityCompat.shouldShowRequestPermissionRationale(
								AccountManageActivity.this, Manifest.permission.GET_ACCOUNTS)) {
							ActivityCompat.requestPermissions(AccountManageActivity.this,
									new String[] {Manifest.permission.GET_ACCOUNTS},
									REQUEST_GET_PERMISSIONS);
						} else {
							Intent intent = new Intent(
									Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.setData(Uri.parse("package:" + getPackageName()));
							startActivity(intent);
						}
						finish();
					}
				});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	@Override
	public void onNavigationBarCreated(SetupWizardNavBar bar) {
		// No step follows this page, so the next button stays hidden; navigateToGetStartFragment
		// only changes the buttons when this has set mBar.
		mBar = bar;
		mBar.getNextButton().setVisibility(View.INVISIBLE);
	}

	@Override
	public void onNavigateBack() {
		// The bar's back button behaves exactly like the system back key.
		onBackPressed();
	}

	@Override
	public void onNavigateNext() {

	}

	/**
	 * Example: a normal-size phone in landscape gets no bar, so mBar stays null; large screens and
	 * any portrait orientation get one. The bar is a framework Fragment, hence the framework
	 * FragmentManager here.
	 */
	@SuppressLint("NewApi")
	private View setupOobeNavigationBar() {
		Configuration config = getResources().getConfiguration();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.aop_account_manage_activity, null);

		if (((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
				|| config.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			RelativeLayout naviBar = (RelativeLayout) view.findViewById(R.id.hello_navigation_bar);
			Fragment bar = new SetupWizardNavBar();

			android.app.FragmentManager fm = getFragmentManager();
			android.app.FragmentTransaction ft = fm.beginTransaction();
			ft.add(naviBar.getId(), bar);
			ft.commitAllowingStateLoss();
		}

		return view;
	}

	private void showProgressingDialog(int progressType) {
		// Dismisses any earlier dialog first, so mDialog holds at most one progress dialog at a
		// time.
		hideProgeressingDialog();
		mDialog = new ProgressingDialog(AccountManageActivity.this);
		mDialog.setProgressType(progressType);
		mDialog.show();
	}

	private void hideProgeressingDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
	}

	/**
	 * Maps the account-creation response to one integer in the background, then onPostExecute
	 * routes that code to sign-in, redirect, activation or an error dialog.
	 */
	private class DoSignUpAsync extends AsyncTask<Bundle, Void, Integer> {
		private String firstname;
		private String lastname;
		private String email;
		private String password;
		private String region;
		private String language;
		Bundle userInfo = null;
		private boolean registerDevice = false;
		private boolean contactAgreement = false;

		@Override
		protected Integer doInBackground(Bundle... params) {
			Integer returnValue = 0;
			if (params != null) {
				userInfo = params[PARAM_USER_INFO];
				firstname = userInfo.getString("account_bundle_firstname");
				lastname = userInfo.getString("account_bundle_lastname");
				email = userInfo.getString("account_bundle_email");
				password = userInfo.getString("account_bundle_password");
				region = userInfo.getString("account_bundle_region");
				language = userInfo.getString("account_bundle_language");
				registerDevice = userInfo.getBoolean(
						"com.galdador.ccd.extra.REGISTER_PRODUCT", false);
				contactAgreement = userInfo.getBoolean("com.galdador.ccd.extra.CONTACT_AGREEMENT");
			}

			// errCode stays -1 only on the path where resp is null, which returns 40000 instead.
			int errCode = -1;
			CcdiClient.HttpBaseResponse resp = null;
			try {
				L.i(TAG, "doSignUpAsync with " + email);
				resp = mCcdiClient.createAccount(firstname, lastname, email, password, region,
						language);
			} catch (AcerCloudException e1) {
				e1.printStackTrace();
			}

			//
			// Determine the latest POST status
			//
			// (0) Post-request failed
			//
			if (resp == null) {
				Log.e(TAG,
						"doSignUp() null HttpBaseResponse returned from createAccountAutoActivation()! Set result to -1");

				returnValue = 40000;
			}
			//
			// (1) Post-request success, check case by case below after
			// assigning result
			//
			else {
				Log.i(TAG, "doSignUpAsync() after createAccountAutoActivation: errCode = "
						+ resp.errCode + ", httpResponseCode = " + resp.httpResponseCode);

				// The client's errCode is the result unless the JSON body below overrides it.
				errCode = resp.errCode;

				//
				// [DEFAULT] Return whatever error code passed back from CCM
				//
				returnValue = errCode;

				//
				// Parsing
				//
				if (resp.errCode >= 0 && resp.httpResponse != null
						&& resp.httpResponse.trim().length() > 0) {
					try {
						Log.i(TAG, "doSignUpAsync() httpResponse = " + resp.httpResponse);
						// Parse the response
						resp.httpResponse = resp.httpResponse.substring(resp.httpResponse
								.indexOf('{'));
						resp.httpResponse = resp.httpResponse.substring(0,
								resp.httpResponse.lastIndexOf('}') + 1);

						JSONObject obj = new JSONObject(resp.httpResponse);

						//
						// Parsing result without Exception
						//
						if (obj != null && obj.has("statusCode")) {
							//
							// [1] (Case 1) Account Creation (NO matter
							// Registration success or email auto-activation
							// failed)
							//
							int statusCode = obj.optInt("statusCode");
							// statusCode replaces errCode; statusCode 0 with emailStatus 1 becomes
							// -10001, which opens the activation page instead of signing in.
							returnValue = statusCode;
							// [1-1] (Case 1-1) Success
							if (statusCode == 0) {
								//
								// Acer-email auto-validation result
								//
								if (obj.has("emailStatus")) {
									int stateOfAutoEmailValidation = obj
											.optInt("emailStatus");
									// [1-1-1] (Case 1-1-1) Failed: the given
									// email is not auto-validated
									if (stateOfAutoEmailValidation == 1) {
										Log.i(TAG,
												"doSignUpAsync() email could not be successfully auto-validated");

										returnValue = -10001;
									}
									//
									// [NOTE] Only register device when signup is
									// success, regardless of email auto-activation
									// success or failure
									//
									L.i(TAG, "mContactAgreement: " + contactAgreement
											+ ", mRegisterDevice: " + registerDevice);
									// Device registration here runs for every statusCode 0
									// response that includes emailStatus, whether or not
									// auto-activation worked.
									ProductUtils.registerDevice(
											AccountManageActivity.this.getApplicationContext(),
											email, password, firstname, lastname, region, language,
											registerDevice, contactAgreement, true);
								}
							}
							//
							// [1-2] (Case 1-2) Acer ID has been registered or
							// other two tries failed
							//
							else if (statusCode == 914) // [1-2]
														// statusCode==914
							{
								// The actionMessages text decides the redirect: a Google provider
								// id returns -40142, a Facebook one -40143, anything else 914;
								// these early returns skip the final log.
								String errorMsg = obj.optString("actionMessages");
								if (errorMsg.contains(InternalDefines.GOOGLE_PROVIDER_ID))
									return -40142;
								else if (errorMsg.contains(InternalDefines.FACEBOOK_PROVIDER_ID))
									return -40143;
								else
									return 914;
							}
						}
					} catch (Exception e) {
						Log.e(TAG,
								"doSignUp() Error when parsing http JSON response, assign back http error code back to application. msg = "
										+ e.getMessage());
						// A body with no brace makes substring throw; the result then becomes
						// -10000 minus the HTTP code, so HTTP 500 gives -10500.
						returnValue = -10000 - resp.httpResponseCode; // calculate
																		// error
																		// code
																		// based
																		// on
																		// HTTP
																		// formula
					}
				}

				Log.i(TAG, "doSignUpAsync() finish! errCode = " + resp.errCode + ", result = "
						+ returnValue);
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Success keeps the progress dialog and signs in straight away with the same bundle.
			if (result.intValue() == 0) {
				mEventInfo = new HashMap<String, String>();
				mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_COMPLETE);
				if (mDas != null)
					mDas.reportEvent("appEventTracking", "log in_create Acer ID", mEventInfo);

				// PRODUCT_REGISTER false stops DoSignInAsync from registering the device a second
				// time after doInBackground already did.
				userInfo.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", true);
				userInfo.putBoolean("com.galdador.ccd.extra.PRODUCT_REGISTER", false);
				Log.i(TAG,
						"doSignUp() auto-validation pass, continue to signin in background with forcing eula-agreement!");
				new DoSignInAsync().execute(userInfo);
			} else if (result.intValue() == 440) {
				redirectUserLogin(email, "acer");
			} else if (result.intValue() == 914) {
				redirectUserLogin(email, "acer");
			} else if (result.intValue() == -40142) {
				redirectUserLogin(email, "google");
			} else if (result.intValue() == -40143) {
				redirectUserLogin(email, "facebook");
			} else {
				hideProgeressingDialog();
				if (result.intValue() == -10001) {
					navigateToActivationFragment(userInfo);
				} else {
					mEventInfo = new HashMap<String, String>();
					mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_FAIL + result.intValue());
					if (mDas != null)
						mDas.reportEvent("appEventTracking", "log in_create Acer ID", mEventInfo);

					// Any other code is reported as a failure and handed to postProcessLoginResult
					// with mode 4 and no EULA retry listener.
					InnerUtil.postProcessLoginResult(result.intValue(),
							4, AccountManageActivity.this,
							null, email);
				}
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Signs in with the email and password from the bundle; the flags default to no EULA consent,
	 * no relogin and product registration allowed when the bundle omits them.
	 */
	private class DoSignInAsync extends AsyncTask<Bundle, Void, Integer> {
		private String email;
		private String password;
		Bundle userInfo = null;
		boolean eulaAgree = false;
		boolean registerDevice = false;
		boolean relogin = false;
		boolean forceEulaAgree = false;
		boolean productRegister = true;

		@Override
		protected Integer doInBackground(Bundle... params) {
			L.i(TAG, "doSignInAsync doInBackground start" + AccountManageActivity.this);

			if (params != null) {
				userInfo = params[PARAM_USER_INFO];
				email = userInfo.getString("account_bundle_email");
				password = userInfo.getString("account_bundle_password");
				eulaAgree = userInfo.getBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", false);
				registerDevice = userInfo.getBoolean("com.galdador.ccd.extra.REGISTER_PRODUCT",
						false);
				relogin = userInfo.getBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN", false);
				productRegister = userInfo.getBoolean(
						"com.galdador.ccd.extra.PRODUCT_REGISTER", true);
			}

			int result;
			try {
				L.i(TAG, "doSignInAsync with " + email);
				result = mCcdiClient.login(email, password, (forceEulaAgree ? true : eulaAgree),
						relogin);
			} catch (AcerCloudException e) {
				e.printStackTrace();
				// Any client exception becomes -2, which then goes through the normal failure
				// reporting below.
				result = -2;
			}

			// Registration needs all three: the bundle allowing it, a result of 0 and the
			// REGISTER_PRODUCT flag.
			if (productRegister) {
				if (result == 0 && registerDevice) {
					ProductUtils.registerDevice(getApplicationContext(), email, password, null,
							null, null, null, registerDevice, false, false);
				}
			}

			Log.i(TAG, "doSignInAsync result = " + result);
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Returns before the dismiss below, so the progress dialog stays shown for this code.
			if (result.intValue() == -10002) {
				return;
			}

			hideProgeressingDialog();
			if (result.intValue() == -30918) {
				navigateToActivationFragment(userInfo);
			} else if (result.intValue() == -40142) {
				redirectUserLogin(email, "google");
			} else if (result.intValue() == -40143) {
				redirectUserLogin(email, "facebook");
			} else {
				// On success the account type and email are saved, and the profile is cached on a
				// separate thread.
				if (result.intValue() == 0) {
					GlobalPreferencesManager.putString(AccountManageActivity.this,
							"preference_login_account_type",
							"acer");
					GlobalPreferencesManager.putString(AccountManageActivity.this,
							"preference_login_account_email", email);
					cacheUserProfile();
					mEventInfo = new HashMap<String, String>();
					mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_COMPLETE);
					if (mDas != null)
						mDas.reportEvent("appEventTracking", "log in_Acer ID", mEventInfo);
				}

				if (result.intValue() != 0) {
					// if sign-in fails, report the fail event
					mEventInfo = new HashMap<String, String>();
					mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_FAIL + result.intValue());
					if (mDas != null)
						mDas.reportEvent("appEventTracking", "log in_Acer ID", mEventInfo);
				}

				// The listener lets postProcessLoginResult retry the sign-in with EULA consent set
				// in the same bundle.
				InnerUtil.postProcessLoginResult(result.intValue(),
						1, AccountManageActivity.this,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Log.d(TAG, "Eula agree!!");
								eulaAgree = true;
								userInfo.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", true);
								startSignIn(userInfo);
							}
						}, email);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Resends the activation mail for one email and shows either a success dialog or the message
	 * Utils derives from the error code.
	 */
	private class DoReSendAsync extends AsyncTask<String, Void, Integer> {
		String email = "";

		@Override
		protected Integer doInBackground(String... params) {
			int result;
			if (params != null) {
				email = params[PARAM_USER_EMAIL];
			}
			try {
				// If execute was given no argument, email stays empty and is still sent.
				result = mCcdiClient.resendActivationMail(email);
			} catch (AcerCloudException e) {
				e.printStackTrace();
				result = -2;
			}

			Log.i(TAG, "doResendAsync result = " + result);
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideProgeressingDialog();
			if (result.intValue() == 0) {
				new MessageDialog(AccountManageActivity.this)
						.setDialogTitle(R.string.sign_up_resend_email)
						.setDialogMessage(R.string.resend_dialog_title_success).show();
			} else {
				new MessageDialog(AccountManageActivity.this)
						.setDialogTitle(R.string.signin_dialog_title_incorrect)
						.setDialogMessage(Utils.errorCodeToMessage(result, AccountManageActivity.this))
						.show();
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs the client call on the caller's thread and returns null when it throws.
	 */
	public String getInfraDomainName() {
		String domain_name = null;
		try {
			domain_name = mCcdiClient.getInfraDomainName(false);
		} catch (AcerCloudException e) {
			L.e(TAG, "get infra DomainName failed");
			e.printStackTrace();
		}
		return domain_name;
	}

	/**
	 * Example: locale zh with country TW sends zh-tw, zh with CN sends zh-cn, and zh with any
	 * other country stays zh; returns null when the client throws.
	 */
	public String getResetPasswordUrl(String email) {

		String resetPasswordUrl = null;
		String country = Locale.getDefault().getCountry();
		String language = Locale.getDefault().getLanguage();

		if (language.equalsIgnoreCase("zh")) {
			if (country.equalsIgnoreCase("TW"))
				language = "zh-tw";
			else if (country.equalsIgnoreCase("CN"))
				language = "zh-cn";
		}

		try {
			resetPasswordUrl = mCcdiClient.getResetPasswordUrl(language, email);
		} catch (AcerCloudException e) {
			e.printStackTrace();
		}
		return resetPasswordUrl;
	}

	/**
	 * Checks if there's account with accounType existing.
	 * 
	 * @param accountType
	 *            account type
	 * @return true if account with accountType exists and false otherwise.
	 */
	private boolean acerIdExists(String accountType) {
		boolean result = false;
		if (accountType == null) {
			L.w(TAG, "accountType is null.");
		} else {
			AccountManager accountManager = AccountManager.get(AccountManageActivity.this);
			Account[] accounts = accountManager.getAccountsByType(accountType);
			// A null array from AccountManager counts as no account.
			result = accounts != null && accounts.length > 0;

			L.i(TAG, "result: " + result);
		}

		return result;
	}

	/**
	 * Does nothing unless a Facebook login result exists and the SDK is initialised. The worker
	 * thread fetches the Graph profile synchronously first, so the Facebook id and email are set
	 * before externalLogin and before any dialog that shows them.
	 */
	private void sessionStatusChanged() {
		if (latestLoginResult != null) {
			final AccessToken fbToken = latestLoginResult.getAccessToken();
			Log.i(TAG, "Logged in with facebook...");
			L.i(TAG, "facebok permission " + fbToken.getPermissions().toString());
			// Reset to true at the start of every attempt, so only this attempt's get-started
			// branch can keep the session.
			mNeedClearSession = true;
			if (mSdkInit) {
				new Thread(new Runnable() {
					public void run() {
						try {
							GraphRequest request = GraphRequest.newMeRequest(fbToken,
									new GraphRequest.GraphJSONObjectCallback() {
										@Override
										public void onCompleted(JSONObject user,
												GraphResponse response) {
											mUserfacebookId = user.optString("id");
											if (user.has("email")) {
												mUserfacebookEmail = user
														.optString("email");
											}
											mLoginAccountType = "facebook";
											mLoginAccountData = mUserfacebookId;
										}
									});
							Bundle parameters = new Bundle();
							// The email field is present in the response only when the user
							// granted that permission, hence the has check in the callback.
							parameters.putString("fields", "id,name,email");
							request.setParameters(parameters);
							request.executeAndWait();
							final CcdiClient.ExternalLoginResponse result = mCcdiClient.externalLogin(
									fbToken.getToken(), AccountManageActivity.this.mUserCountry,
									"facebook",
									null,
									PartnerAuthenticator.getPartnerId(getApplicationContext()));
							L.i(TAG, "external login result is " + result.errCode);
							// 0 signs in with the returned username and pairing token, -30452
							// opens the get-started page, -30914 redirects to native sign-in with
							// the Facebook email; other codes are reported and shown in a dialog
							// that finishes on dismiss.
							if (result.errCode == 0) {
								Bundle userInfo = new Bundle();
								userInfo.putString("account_bundle_email",
										result.username);
								// The pairing token travels in the password key because
								// DoSignInWithTokenAsync reads it from there.
								userInfo.putString("account_bundle_password",
										result.pairingToken);
								new DoSignInWithTokenAsync().execute(userInfo);
							} else if (result.errCode == -30452) {
								hideProgeressingDialog();
								navigateToGetStartFragment("facebook");
								mNeedClearSession = false;
							} else if(result.errCode == -30914) {
								redirectUserLogin(mUserfacebookEmail, "acer");
							} else {
								mEventInfo = new HashMap<String, String>();
								mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_FAIL + result.errCode);
								if (mDas != null)
									mDas.reportEvent("appEventTracking", "log in_facebook",
											mEventInfo);
								
								mHandler.post(new Runnable() {
									@Override
									public void run() {
										InnerUtil.postProcessLoginResult(result.errCode,
												1,
												AccountManageActivity.this, null,
												mUserfacebookId,
												new OnDismissListener() {
													@Override
													public void onDismiss(DialogInterface dialog) {
														finish();
													}
												});
									}
								});
							}
						} catch (final AcerCloudIOException e) {
							// Network errors pass their error code to postProcessLoginResult,
							// whose dialog closes the activity on dismiss.
							e.printStackTrace();
							L.e(TAG, "externalLogin error with AcerCloudIOException "
									+ e.getErrorCode());
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									InnerUtil.postProcessLoginResult(e.getErrorCode(),
											1,
											AccountManageActivity.this, null, mUserfacebookId,
											new OnDismissListener() {
												@Override
												public void onDismiss(DialogInterface dialog) {
													finish();
												}
											});
								}
							});
						} catch (final AcerCloudException e) {
							e.printStackTrace();
							L.e(TAG,
									"externalLogin error with AcerCloudException " + e.getMessage());

							mHandler.post(new Runnable() {
								@Override
								public void run() {
									// A message containing UNKNOWN_METHOD triggers an app update
									// check and then closes; any other client error shows a
									// ReportDialog that closes the activity on dismiss.
									if (e.getMessage() != null
											&& e.getMessage().contains(CCD_UNKNOWN_METHOD)) {
										try {
											mCcdiClient.checkAppUpdate(AccountManageActivity.this,
													false);
										} catch (AcerCloudException e1) {
											L.e(TAG, e1.getMessage());
										}
										mMessageDialogCancelListener.onClick(null);
									} else {
										ReportDialog report = new ReportDialog(mContext,
												PartnerAuthenticator.getTitleId(mContext));
										report.setEmail(mUserfacebookEmail);
										report.setErrorDescription(-40001);
										report.setOnDismissListener(mReportDialogCancelListener);
										report.show();
									}
								}
							});
						}

						// Runs after every branch, including the error ones, so the Facebook
						// session is dropped except when the get-started page needs it.
						if (mNeedClearSession) {
							clearFacebookSession();
						}
					}
				}).start();
			}
		}
	}

	/**
	 * Logs out through LoginManager and forgets the token, so the next Facebook attempt must log
	 * in again.
	 */
	private void clearFacebookSession() {
		LoginManager.getInstance().logOut();
		latestLoginResult = null;
	}

	/**
	 * Offline handling depends on the mode: OOBE opens the Wi-Fi picker, other launches show the
	 * no-connection dialog; either way false is returned.
	 */
	private boolean checkConnectivity() {
		NetworkUtility network = new NetworkUtility(mContext);
		if (!network.isNetworkConnected()) {
			if (mFromOobe)
				NetworkUtility.launchPicWifiActivity(mContext);
			else
				InnerUtil.showNoConnectionDialog(mContext);

			return false;
		} else {
			return true;
		}
	}

	/**
	 * Example: no Google accounts opens the add-account flow, one is used directly, and two or
	 * more open a picker where row i selects accounts[i].
	 */
	private void selectGoogleAccount() {
		mSelectedAccount = "";
		final Account[] accounts = AccountManager.get(getApplicationContext()).getAccountsByType(
				"com.google");
		if (accounts.length == 0) {
			L.i(TAG, "no google account found, launch add account page");
			startAddGoogleAccount();
		} else if (accounts.length == 1) {
			mSelectedAccount = accounts[0].name;
			L.i(TAG, "select account " + mSelectedAccount);
			startGetGPlusTokenAsync(mSelectedAccount);
		} else if (accounts.length > 0) {
			Log.i(TAG, "found " + accounts.length + " google accounts");
			ArrayList<String> accountArray = new ArrayList<String>();
			for (int i = 0; i < accounts.length; i++) {
				accountArray.add(accounts[i].name);
				L.i(TAG, "found account " + i + ") " + accounts[i].name);
			}

			ContextThemeWrapper ctw = new ContextThemeWrapper(AccountManageActivity.this,
					android.R.style.Theme_DeviceDefault_Light_Dialog);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
			builder.setTitle("Select account")
					.setItems(
							accountArray.toArray(new CharSequence[accountArray.size()]),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									mSelectedAccount = accounts[which].name;
									L.i(TAG, "select account " + which + ")" + mSelectedAccount);
									startGetGPlusTokenAsync(mSelectedAccount);
								}
							});
			// Cancelling the picker goes back only when social login was not requested, so a
			// social-provider launch leaves its current screen open.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					L.i(TAG, "select google account cancel");
					if (!mLoginWithSocialProvider)
						onBackPressed();
				}
			});
			builder.create().show();
		}
	}

	/**
	 * Once the add-account flow ends, the first Google account on the device is used; if there is
	 * still none, the activity closes.
	 */
	private void startAddGoogleAccount() {
		AccountManager am = AccountManager.get(getApplicationContext());
		am.addAccount("com.google", "ah", null, new Bundle(), this,
				new AccountManagerCallback<Bundle>() {
					@Override
					public void run(AccountManagerFuture<Bundle> aFuture) {
						Account[] accounts = AccountManager.get(getApplicationContext())
								.getAccountsByType("com.google");
						if (accounts.length > 0) {
							mSelectedAccount = accounts[0].name;
							startGetGPlusTokenAsync(mSelectedAccount);
						} else {
							finish();
						}
					}
				}, null);
	}

	/**
	 * Single-flight: a call made while a token task is pending is dropped, not queued.
	 */
	public void startGetGPlusTokenAsync(String aUsername) {
		if (mGetGPlusTokenAsync == null) {
			mGetGPlusTokenAsync = new GetGPlusTokenAsync();
			mGetGPlusTokenAsync.execute(aUsername);
			showProgressingDialog(153);
		} else {
			L.i(TAG, "another asyncTask is running, skip it");
		}
	}

	/**
	 * Gets a Google OAuth token for the account, trades it through externalLogin, and returns a
	 * code that onPostExecute turns into sign-in, the get-started page, a redirect or an error
	 * dialog.
	 */
	public class GetGPlusTokenAsync extends AsyncTask<String, String, Integer> {
		private int REQUEST_AUTHORIZATION = 1;
		private int REQUEST_CANCEL = -1;
		private int PARAMETER_USERNAME = 0;
		private int RESULT_DO_LOGIN = 160;
		private int RESULT_GET_START = 161;
		private int RESULT_ACCOUNT_EXIST = 162;

		private Bundle mUserInfo = new Bundle();
		private String mUsername = "";

		@Override
		protected Integer doInBackground(String... aParams) {
			try {
				mUsername = aParams[PARAMETER_USERNAME];
				L.i(TAG, "getToken with " + mUsername);

				// Requests the profile and email scopes in the oauth2 scope-string form
				// GoogleAuthUtil.getToken accepts.
				String scopes = "oauth2:profile email";
				String gplusToken = GoogleAuthUtil.getToken(AccountManageActivity.this, mUsername,
						scopes);

				Log.i(TAG, "GoogleAuthUtil.getToken success");
				mLoginAccountType = "google";
				mLoginAccountData = mUsername;
				// Without an initialised SDK no external login is tried and
				// ERROR_RETRIVE_GPLUS_TOKEN is returned.
				if (mSdkInit) {
					final CcdiClient.ExternalLoginResponse result = mCcdiClient.externalLogin(gplusToken,
							AccountManageActivity.this.mUserCountry, "google", null,
							PartnerAuthenticator.getPartnerId(getApplicationContext()));

					L.i(TAG, "external login result is " + result.errCode);
					// The server codes are mapped to this task's own codes 160, 161 and 162; the
					// username and pairing token are kept in mUserInfo for the sign-in step.
					if (result.errCode == 0) {
						mUserInfo.putString("account_bundle_email", result.username);
						mUserInfo.putString("account_bundle_password",
								result.pairingToken);
						return RESULT_DO_LOGIN; // 160
					}
					else if (result.errCode == -30452) {
						return RESULT_GET_START; // 161
					}
					else if(result.errCode == -30914) {
						return RESULT_ACCOUNT_EXIST; // 162
					}
					else {
						mEventInfo = new HashMap<String, String>();
						mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_FAIL + result.errCode);
						if (mDas != null)
							mDas.reportEvent("appEventTracking", "log in_google", mEventInfo);
						
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new MessageDialog(mContext)
										.setDialogTitle(android.R.string.dialog_alert_title)
										.setDialogMessage(
												"Signin with Facebook fail CODE:" + result.errCode)
										.setOkClickListener(mMessageDialogCancelListener).show();
							}
						});
						// For other server codes the failure is reported and a dialog that closes
						// the activity is posted before the raw code is returned.
						return result.errCode;
					}
				} else {
					return ERROR_RETRIVE_GPLUS_TOKEN;
				}

			} catch (final GooglePlayServicesAvailabilityException e) {
				Log.e(TAG, "GooglePlayServicesAvailabilityException");
				e.printStackTrace();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Play Services shows its own error dialog for the status code; cancelling
						// it closes the activity.
						Dialog dialog = GooglePlayServicesUtil.getErrorDialog(
								e.getConnectionStatusCode(), (AccountManageActivity) mContext, 0);
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								finish();
							}
						});
						dialog.show();
					}
				});
			} catch (UserRecoverableAuthException e) {
				Log.e(TAG, "UserRecoverableAuthException " + e.getMessage());
				// The consent screen uses request code 1, which onActivityResult treats as
				// GOOGLE_AUTH_REQUEST and answers by retrying the token fetch.
				AccountManageActivity.this.startActivityForResult(e.getIntent(),
						REQUEST_AUTHORIZATION);
				e.printStackTrace();
			} catch (GoogleAuthException e) {
				Log.e(TAG, "GoogleAuthException, error : " + e.getMessage());
				e.printStackTrace();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new MessageDialog(mContext)
										.setDialogTitle(android.R.string.dialog_alert_title)
										.setDialogMessage(
												"The Google Plus authentication was failed, please try again later.")
										.setOkClickListener(mMessageDialogCancelListener).show();
							}
						});
					}
				});
			} catch (final AcerCloudIOException e) {
				e.printStackTrace();
				L.e(TAG, "externalLogin error with AcerCloudIOException " + e.getErrorCode());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						InnerUtil.postProcessLoginResult(e.getErrorCode(),
								1, AccountManageActivity.this,
								null, mUsername, new OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});
					}
				});
			} catch (final AcerCloudException e) {
				e.printStackTrace();
				L.e(TAG, "externalLogin error with AcerCloudException " + e.getMessage());
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// A message containing UNKNOWN_METHOD closes the activity and checks for
						// an app update; other client errors show a ReportDialog that closes it on
						// dismiss.
						if (e.getMessage() != null && e.getMessage().contains(CCD_UNKNOWN_METHOD)) {
							mMessageDialogCancelListener.onClick(null);
							try {
								mCcdiClient.checkAppUpdate(AccountManageActivity.this, false);
							} catch (AcerCloudException e1) {
								L.e(TAG, e1.getMessage());
							}
						} else {
							ReportDialog report = new ReportDialog(mContext,
									PartnerAuthenticator.getTitleId(mContext));
							report.setEmail(mUsername);
							report.setErrorDescription(-40001);
							report.setOnDismissListener(mReportDialogCancelListener);
							report.show();
						}
					}
				});
			} catch (Exception e) {
				L.e(TAG, "Exception " + e.getMessage());
				e.printStackTrace();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						ReportDialog report = new ReportDialog(mContext,
								PartnerAuthenticator.getTitleId(mContext));
						report.setEmail(mUsername);
						report.setErrorDescription(-40002);
						report.setOnDismissListener(mReportDialogCancelListener);
						report.show();
					}
				});
			}
			// Every exception path ends here with null, so onPostExecute only hides the progress
			// dialog and leaves any posted dialog in charge.
			return null;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.e("TAG", "GoogleAuthUtil.getToken complete, result " + result);
			// Cleared first so a new token task can start from any branch below, including the
			// get-started retry.
			mGetGPlusTokenAsync = null;
			if (result == null) {
				hideProgeressingDialog();
			} else if (result == RESULT_DO_LOGIN) {
				new DoSignInWithTokenAsync().execute(mUserInfo);
			} else if (result == RESULT_GET_START) {
				hideProgeressingDialog();
				navigateToGetStartFragment("google");
			} else if(result == RESULT_ACCOUNT_EXIST) {
				redirectUserLogin(mUsername, "acer");
			} else if (result == 0) {
				setResult(Activity.RESULT_OK);
				finish();
			} else if (result == REQUEST_CANCEL) {
				L.i(TAG, "REQUEST_CANCEL");
			} else {
				new MessageDialog(mContext)
						.setDialogTitle(android.R.string.dialog_alert_title)
						.setDialogMessage("Google Plus Auth Fail, CODE:" + result)
						.setOkClickListener(mMessageDialogCancelListener).show();
			}
		}
	}

	/**
	 * Signs in with the pairing token from an external login, always with EULA consent set and
	 * never as a relogin.
	 */
	private class DoSignInWithTokenAsync extends AsyncTask<Bundle, Void, Integer> {
		private static final int PARAM_USER_INFO = 0;
		private String email;
		private String pToken;
		Bundle userInfo = null;
		boolean eulaAgree = false;
		boolean registerDevice = false;
		boolean relogin = false;
		boolean forceEulaAgree = false;
		boolean productRegister = true;

		@Override
		protected Integer doInBackground(Bundle... params) {
			int result;

			if (params != null) {
				userInfo = params[PARAM_USER_INFO];
				email = userInfo.getString("account_bundle_email");
				pToken = userInfo.getString("account_bundle_password");
				eulaAgree = true;
				// The device is registered only when CcdSdkDefines reports a matching device and
				// neither ProductUtils check finds an existing registration.
				registerDevice = CcdSdkDefines.isAcerDevice();
				relogin = false;
				productRegister = !(ProductUtils.isDeviceRegistered(mContext)
						|| ProductUtils.isAcerRegistrationExist(mContext));
				L.i(TAG, "acer device " + registerDevice + ", register is " + productRegister);
			}

			try {
				L.i(TAG, "doSignInWithTokenAsync with " + email);
				result = mCcdiClient.loginWithToken(email, pToken, eulaAgree, relogin);
			} catch (AcerCloudException e) {
				e.printStackTrace();
				result = -2;
			}

			if (productRegister && result == 0 && registerDevice) {
				L.i(TAG, "Social signin with acer device, force register device");
				// Registration is sent with an empty password because the social sign-in has no
				// user password.
				ProductUtils.registerDevice(getApplicationContext(), email, "", null, null, null,
						null, registerDevice, false, false);
			}

			Log.i(TAG, "doSignInWithTokenAsync result = " + result);
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.i(TAG, "doSignInWithTokenAsync onPostExecute result = " + result);
			// Unlike DoSignInAsync, the progress dialog is dismissed even for -10002 before the
			// early return.
			hideProgeressingDialog();
			if (result.intValue() == -10002) {
				return;
			}

			if (result.intValue() == 0) {
				// The OK result is set before the finish that is posted below, so the launching
				// activity receives it.
				setResult(Activity.RESULT_OK);
				mEventInfo = new HashMap<String, String>();
				mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_COMPLETE);
				if (mLoginAccountType.equals("google") && mDas != null)
					mDas.reportEvent("appEventTracking", "log in_google", mEventInfo);
				else if (mLoginAccountType.equals("facebook") && mDas != null)
					mDas.reportEvent("appEventTracking", "log in_facebook", mEventInfo);

				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Saved only when the social flow recorded both the type and the data; the
						// finish happens either way.
						if (mLoginAccountType.length() > 0 && mLoginAccountData.length() > 0) {
							GlobalPreferencesManager.putString(mContext,
									"preference_login_account_type", mLoginAccountType);
							GlobalPreferencesManager.putString(mContext,
									"preference_social_id_data", mLoginAccountData);
							GlobalPreferencesManager.putString(mContext,
									"preference_login_account_email", email);
							cacheUserProfile();
						}
						Log.i(TAG, "doSignInWithTokenAsync onPostExecute finish CCMWelcome");

						finish();
					}
				});
			} else {
				mEventInfo = new HashMap<String, String>();
				mEventInfo.put(EVENT_KEY_REMARK, EVENT_VALUE_FAIL + result.intValue());
				if (mLoginAccountType.equals("google") && mDas != null)
					mDas.reportEvent("appEventTracking", "log in_google", mEventInfo);
				else if (mLoginAccountType.equals("facebook") && mDas != null)
					mDas.reportEvent("appEventTracking", "log in_facebook", mEventInfo);

				// The EULA listener retries through startSignIn, so that attempt uses
				// DoSignInAsync with the pairing token in the password slot; dismissing the dialog
				// closes the activity.
				InnerUtil.postProcessLoginResult(result.intValue(),
						1, AccountManageActivity.this,
						new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Log.d(TAG, "USER agree the eula");
								eulaAgree = true;
								userInfo.putBoolean("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", true);
								startSignIn(userInfo);
							}
						}, email, new OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								finish();
							}
						});
			}
			super.onPostExecute(result);
		}
	}

	/**
	 * Returns false only when the meta-data is absent or the application id is empty; a failed
	 * package lookup leaves it true.
	 */
	private boolean isFacebookAppIdExist() {
		boolean idExist = true;
		try {
			ApplicationInfo ai = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// metaData is null when the manifest declares no meta-data at all
			String fbApplicationId = bundle != null
					? bundle.getString("com.facebook.sdk.ApplicationId") : null;
			if (TextUtils.isEmpty(fbApplicationId)) {
				idExist = false;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return idExist;
	}

	/**
	 * Fetches the profile on its own thread and stores the name as last name, a space, then first
	 * name, with the country code as the locale.
	 */
	private void cacheUserProfile() {
		new Thread() {
			@Override
			public void run() {
				try {
					CcdiClient.UserProfile userProfile = mCcdiClient.getUserProfile();
					if (userProfile != null) {
						GlobalPreferencesManager.putString(AccountManageActivity.this,
								"preference_login_account_name", userProfile.lastName + " "
										+ userProfile.firstName);
						GlobalPreferencesManager.putString(AccountManageActivity.this,
								"preference_login_account_locale", userProfile.countryCode);
					}
				} catch (AcerCloudException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Everything is posted to the main handler because callers include worker threads; target
	 * strings that match none of the three branches show nothing.
	 */
	private void redirectUserLogin(final String username, final String targetProvider) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (targetProvider.equals("acer")) {
					hideProgeressingDialog();
					// Branded builds route both the title and the message text through InnerUtil's
					// brand substitution.
					boolean customizeBrand = InnerUtil.isCustomizeBrand(mContext);
					AlertDialog.Builder builder = new AlertDialog.Builder(mDialogContext);
					if (customizeBrand) {
						builder.setTitle(InnerUtil.getStringWithCustomizeBrand(mContext, R.string.redirect_login_acer_title));
					} else {
						builder.setTitle(R.string.redirect_login_acer_title);
					}
					String msg = getString(R.string.redirect_login_acer_message1, username);
					if (customizeBrand) {
						msg = InnerUtil.getStringWithCustomizeBrand(mContext, msg);
						msg += "\n\n" + InnerUtil.getStringWithCustomizeBrand(mContext, R.string.redirect_login_acer_message2);
					} else {
						msg = getString(R.string.redirect_login_acer_message1, username);
						msg += "\n\n" + getString(R.string.redirect_login_acer_message2);
					}
					builder.setMessage(msg);
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							L.i(TAG, "user select ok, redirect user to login");
							// Accepting opens the native sign-in page with the conflicting
							// username prefilled.
							navigateToSignInFragment(username);
						}
					});
					builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining closes the activity only in the Facebook or Google launch
							// modes; otherwise the current page stays.
							if (mFacebookLogin || mGoogleLogin) {
								finish();
							}
						}
					});
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mFacebookLogin || mGoogleLogin) {
								finish();
							}
						}
					});
					builder.show();
				} else if (targetProvider.equals("google")) {
					hideProgeressingDialog();
					AlertDialog.Builder builder = new AlertDialog.Builder(mDialogContext);
					builder.setTitle(getString(R.string.redirect_login_social_title,
							PROVIDER_NAME_GOOGLE));
					String msg = getString(R.string.redirect_login_social_message1,
							PROVIDER_NAME_GOOGLE, username);
					msg += "\n\n"
							+ getString(R.string.redirect_login_social_message2,
									PROVIDER_NAME_GOOGLE);
					builder.setMessage(msg);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									L.i(TAG, "user select ok, redirect user to login");
									// Accepting restarts the Google login from the account
									// selection; declining only closes the dialog.
									startExternalLogin("google");
								}
							});
					builder.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					builder.show();
				} else if (targetProvider.equals("facebook")) {
					hideProgeressingDialog();
					AlertDialog.Builder builder = new AlertDialog.Builder(mDialogContext);
					builder.setTitle(getString(R.string.redirect_login_social_title,
							PROVIDER_NAME_FACEBOOK));
					String msg = getString(R.string.redirect_login_social_message1,
							PROVIDER_NAME_FACEBOOK, username);
					msg += "\n\n"
							+ getString(R.string.redirect_login_social_message2,
									PROVIDER_NAME_FACEBOOK);
					builder.setMessage(msg);
					builder.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									L.i(TAG, "user select ok, redirect user to login");
									// Accepting starts a fresh Facebook login with a new callback
									// manager; declining only closes the dialog.
									startExternalLogin("facebook");
								}
							});
					builder.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
					builder.show();
				}
			}
		});
	}
}
