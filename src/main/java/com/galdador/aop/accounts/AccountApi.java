package com.galdador.aop.accounts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.ui.AccountManageActivity;
import com.galdador.aop.ui.CCMWelcomeActivity;
import com.galdador.aop.util.belvolia.Utils;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * In this class, it provides several account-related API for handling Acer
 * Account.
 */
public class AccountApi {
	private static final String TAG = "AccountApi";

	/**
	 * Both values are in milliseconds; together they give 30 counted polls before the timeout.
	 */
	private static final int SSO_LOGIN_MAX_WAITING_TIME = 15 * 1000;
	private static final int SSO_LOGIN_POLLING_INTERVAL = 500;

	public static final String EXTRA_IS_RELOGIN = "com.galdador.ccd.extra.EXTRA_IS_RELOGIN";

	public interface OnLogInListener
    {
        public void onResult(int result);
    };

	private final Context mContext;
	
	// Start time of the Single-Sign-On login, then its measured duration.
	private long mTimeMillisDuration = 0;

	public AccountApi(Context context) {
		mContext = context;
	}

	/**
	 * Define the activity result code for {@link CCMWelcomeActivity}.
	 */
	public static final int ACTIVITY_RESULT_CODE_FINISH = 193;
	public static final int ACTIVITY_RESULT_CODE_ALREADY_LOGIN = 194;
	public static final int ACTIVITY_RESULT_CODE_LOGIN_LATER = 195;
	public static final int ACTIVITY_RESULT_CODE_USER_CANCEL = 196;

	public static final int LOCAL_BROWSE_LOGIN_NORMAL = 0;
	public static final int LOCAL_BROWSE_LOGIN_SETUP_CLOUD_PC = 1;
	public static final int LOCAL_BROWSE_LOGIN_SUBSCRIBE_PREMIUM = 2;

	/**
	 * This travels inside an Intent extra as a serialized array, so changing its fields changes
	 * what the receiving activity can deserialize.
	 */
	public static class BannerItem implements Serializable {
		static public final int ITEM_TYPE_ICON = 0;
		static public final int ITEM_TYPE_STRING = 1;

		/**
		 * -1 for itemType and icon_id marks an item as unset, since real types are 0 or 1.
		 */
		public BannerItem() {
			itemType = -1;
			icon_id = -1;
			title_string_id = 0;
			description_string_id = 0;
		}

		public int itemType;
		public int icon_id;
		public int title_string_id;
		public int description_string_id;
	}

	/**
	 * show account welcome.
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @param hasLater
	 *            UI will show "later" button if hasLater is true, otherwise,
	 *            will not show it.
	 * @param bannerItems
	 *            UI will show icon items and sentences when phone is
	 *            horizontal/vertical mode.
	 * @return function result
	 */
	public int showWelcome(int requestCode, boolean hasLater,
			ArrayList<BannerItem> bannerItems) {
		return showWelcome(requestCode, hasLater, bannerItems, "");
	}

	/**
	 * show account welcome. this function is more flexible than
	 * showWelcome(int requestCode, boolean hasLater, ArrayList<BannerItem>
	 * bannerItems).
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @param hasLater
	 *            UI will show "later" button if hasLater is true, otherwise,
	 *            will not show it.
	 * @param bannerItems
	 *            UI will show icon items and sentences when phone is
	 *            horizontal/vertical mode.
	 * @param defaultUsername
	 *            if defaultUsername is not null or "", CCD welcome UI will
	 *            display it as default account in account login/creation page.
	 * @return function result
	 */
	public int showWelcome(int requestCode, boolean hasLater,
			ArrayList<BannerItem> bannerItems, String defaultUsername) {
		return showWelcome(requestCode, hasLater, bannerItems, defaultUsername,
				-1, false, -1);
	}

	/**
	 * show account welcome. this function is more flexible than
	 * showWelcome(int requestCode, boolean hasLater, ArrayList<BannerItem>
	 * bannerItems, String defaultUsername).
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @param hasLater
	 *            UI will show "later" button if hasLater is true, otherwise,
	 *            will not show it.
	 * @param bannerItems
	 *            UI will show icon items and sentences when phone is
	 *            horizontal/vertical mode.
	 * @param resourceIdForDisplayBackground
	 *            UI will show the resource for background image
	 * @param displayFixedBackground
	 *            if it's true, UI will show a fixed background image. If it's
	 *            false, UI will rotate all images in
	 *            resourceIdForDisplayBackground.
	 * @param resourceIdForDisplayMainButton
	 *            UI will show the resource for main button, this button is same
	 *            to "Connect with ID".
	 * @return function result
	 * */
	public int showWelcome(int requestCode, boolean hasLater,
			ArrayList<BannerItem> bannerItems, int resourceIdForDisplayBackground, boolean displayFixedBackground,
			int resourceIdForDisplayMainButton) {
		return showWelcome(requestCode, hasLater, bannerItems, "",
				resourceIdForDisplayBackground, displayFixedBackground, resourceIdForDisplayMainButton);
	}

	/**
	 * show account welcome. this function is more flexible than
	 * showWelcome(int requestCode, boolean hasLater, ArrayList<BannerItem>
	 * bannerItems, String defaultUsername).
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @param hasLater
	 *            UI will show "later" button if hasLater is true, otherwise,
	 *            will not show it.
	 * @param bannerItems
	 *            UI will show icon items and sentences when phone is
	 *            horizontal/vertical mode.
	 * @param defaultUsername
	 *            if defaultUsername is not null or "", CCD welcome UI will
	 *            display it as default account in account login/creation page.
	 * @param resourceIdForDisplayBackground
	 *            UI will show the resource for background image
	 * @param displayFixedBackground
	 *            if it's true, UI will show a fixed background image. If it's
	 *            false, UI will rotate all images in
	 *            resourceIdForDisplayBackground.
	 * @param resourceIdForDisplayMainButton
	 *            UI will show the resource for main button, this button is same
	 *            to "Connect with ID".
	 * @return function result
	 */
	public int showWelcome(int requestCode, boolean hasLater,
			ArrayList<BannerItem> bannerItems, String defaultUsername,
			int resourceIdForDisplayBackground, boolean displayFixedBackground,
			int resourceIdForDisplayMainButton) {
		// The result is 0 on launch, -10005 for a null context and -10003 when no matching
		// activity exists.
		int ret = 0;

		if (mContext == null) {
			L.e(TAG, "error, context is null");
			ret = -10005;
		} else {

			Intent i = new Intent(mContext, CCMWelcomeActivity.class);

			i.putExtra(AccountConfig.EXTRA_KEY_HAS_LATER_BUTTON, hasLater);

			// A null name sends no extra, while the empty string from the shorter overloads is
			// sent as an empty extra.
			if (defaultUsername != null)
				i.putExtra(AccountConfig.EXTRA_KEY_DEFAULT_USERNAME,
						defaultUsername);

			// The list is sent as a BannerItem array, so the receiver must read that key as an
			// array rather than a list.
			if (bannerItems != null) {
				i.putExtra(
						AccountConfig.EXTRA_KEY_BANNER_ITEMS,
						(Serializable) bannerItems
								.toArray(new BannerItem[bannerItems.size()]));
			}
			
			// -1 means "not set" for both resource ids; any other value, including 0, is forwarded
			// to the welcome UI.
			if (resourceIdForDisplayMainButton != -1)
			{
				i.putExtra(AccountConfig.EXTRA_KEY_CUSTOMIZE_MAIN_ID_BUTTON, resourceIdForDisplayMainButton);
			}
			
			if (resourceIdForDisplayBackground != -1)
			{
				// Exactly one background extra is sent: the fixed key when displayFixedBackground
				// is true, the rotating key otherwise.
				if (displayFixedBackground == true)
					i.putExtra(AccountConfig.EXTRA_KEY_CUSTOMIZE_FIXED_BACKGROUND, resourceIdForDisplayBackground);
				else
					i.putExtra(AccountConfig.EXTRA_KEY_CUSTOMIZE_ROTATE_BACKGROUND, resourceIdForDisplayBackground);
			}

			try {
				// Only an Activity context can receive the result with requestCode; services and
				// application contexts fall back to a plain start.
				if (mContext instanceof Activity) {
					L.i(TAG, "createAccount mContext is instance of Activity");
					((Activity) mContext).startActivityForResult(i, requestCode);
				} else {
					L.i(TAG,
							"createAccount mContext is instance of service or others");
					// Starting an activity from a non-Activity context requires
					// FLAG_ACTIVITY_NEW_TASK; in that case no result is delivered and requestCode
					// is ignored.
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | i.getFlags());
					mContext.startActivity(i);
				}
				ret = 0;
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "activity is not found" + ex.getMessage());
				ret = -10003;
			}
		}

		return ret;
	}

	/**
	 * Create account.
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @return function result
	 */
	public int createAccount(int requestCode) {
		int ret = 0;

		if (mContext == null) {
			L.e(TAG, "error, context is null");
			ret = -10005;
		} else {
			Intent i = new Intent(mContext, AccountManageActivity.class);
			i.putExtra(
					"com.galdador.ccd.extra.accounr_operation_type",
					11);
			i.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE, 0);
			try {
				if (mContext instanceof Activity) {
					L.i(TAG, "createAccount mContext is instance of Activity");
					((Activity) mContext).startActivityForResult(i, requestCode);
				} else {
					L.i(TAG,
							"createAccount mContext is instance of service or others");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | i.getFlags());
					mContext.startActivity(i);
				}
				ret = 0;
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "activity is not found" + ex.getMessage());
				ret = -10003;
			}
		}

		return ret;
	}

	/**
	 * Create account.
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @param resourceIdForDisplayBackground
	 *            UI will show this background resource.
	 * @param displayTextColorId
	 *            UI will show this text view color.
	 * 
	 * @return function result
	 */
	public int createAccount(int requestCode,
			int resourceIdForDisplayBackground, int displayTextColorId) {
		int ret = 0;

		if (mContext == null) {
			L.e(TAG, "error, context is null");
			// This overload reports a null context as -13901, unlike createAccount(int), which
			// uses -10005.
			ret = -13901;
		} else {
			Intent i = new Intent(mContext, AccountManageActivity.class);
			i.putExtra(
					"com.galdador.ccd.extra.accounr_operation_type",
					11);

			i.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE, 0);
			i.putExtra(
					"com.galdador.aop.iot_customize_background",
					resourceIdForDisplayBackground);
			i.putExtra(
					"com.galdador.aop.iot_customize_text_color",
					displayTextColorId);

			try {
				if (mContext instanceof Activity) {
					L.i(TAG, "createAccount mContext is instance of Activity");
					((Activity) mContext).startActivityForResult(i, requestCode);
				} else {
					L.i(TAG,
							"createAccount mContext is instance of service or others");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | i.getFlags());
					mContext.startActivity(i);
				}
				ret = 0;
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "activity is not found" + ex.getMessage());
				ret = -10003;
			}
		}

		return ret;
	}	
	
	/**
	 * Create account.
	 * @deprecated Use {@link #createAccount(int requestCode)} instead.
	 */
	@Deprecated
	public int createAccount() {
		// The deprecated form reuses operation type 11 as its request code.
		return createAccount(11);
	}
	
	/**
	 * Log in Acer Account.
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @return function result
	 */
	public int login(int requestCode) {
		int ret = 0;

		if (mContext == null) {
			L.e(TAG, "error, context is null");
			ret = -13901;
		} else {
			Intent i = new Intent(mContext, AccountManageActivity.class);
			i.putExtra(
					"com.galdador.ccd.extra.accounr_operation_type",
					10);

			i.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE, 0);

			try {
				if (mContext instanceof Activity) {
					L.i(TAG, "login mContext is instance of Activity");
					((Activity) mContext).startActivityForResult(i, requestCode);
				} else {
					L.i(TAG,
							"login mContext is instance of service or others");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | i.getFlags());
					mContext.startActivity(i);
				}
				ret = 0;
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "activity is not found" + ex.getMessage());
				ret = -10003;
			}
		}

		return ret;
	}
	
	/**
	 * Log in Acer Account with social provider directly.
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @param loginReason Current reason for login. 
	 * @return CCD operation result.
	 */
	public int loginWithSocialProvider(int requestCode, int loginReason) {
		int ret = 0;

		if (mContext == null) {
			L.e(TAG, "error, context is null");
			ret = -13901;
		} else {
			Intent i = new Intent(mContext, AccountManageActivity.class);
			i.putExtra(
					"com.galdador.ccd.extra.accounr_operation_type",
					10);

			i.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE, 0);
			i.putExtra(AccountConfig.EXTRA_KEY_REQUEST_LOGIN_WITH_SOCIAL_PROVIDER, true);
			i.putExtra(AccountConfig.EXTRA_KEY_REQUEST_LOGIN_REASON, loginReason);

			try {
				if (mContext instanceof Activity) {
					L.i(TAG, "login mContext is instance of Activity");
					((Activity) mContext).startActivityForResult(i, requestCode);
				} else {
					L.i(TAG,
							"login mContext is instance of service or others");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | i.getFlags());
					mContext.startActivity(i);
				}
				ret = 0;
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "activity is not found" + ex.getMessage());
				ret = -10003;
			}
		}

		return ret;
	}

	/**
	 * Log in CCD account.
	 * 
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @param resourceIdForDisplayBackground UI will show the resource for background image
	 * @param displayTextColorId UI will show this text view color.
	 * @return function result
	 */
	public int login(int requestCode, int resourceIdForDisplayBackground, int displayTextColorId) {
		int ret = 0;

		if (mContext == null) {
			L.e(TAG, "error, context is null");
			ret = -13901;
		} else {
			Intent i = new Intent(mContext, AccountManageActivity.class);
			i.putExtra(
					"com.galdador.ccd.extra.accounr_operation_type",
					10);

			i.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE, 0);
			i.putExtra(
					"com.galdador.aop.iot_customize_background",
					resourceIdForDisplayBackground);
			i.putExtra(
					"com.galdador.aop.iot_customize_text_color",
					displayTextColorId);

			try {
				if (mContext instanceof Activity) {
					L.i(TAG, "login mContext is instance of Activity");
					((Activity) mContext).startActivityForResult(i, requestCode);
				} else {
					L.i(TAG,
							"login mContext is instance of service or others");
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | i.getFlags());
					mContext.startActivity(i);
				}
				ret = 0;
			} catch (ActivityNotFoundException ex) {
				Log.e(TAG, "activity is not found" + ex.getMessage());
				ret = -10003;
			}
		}

		return ret;
	}

	/**
	 * Log in Acer Account.
	 * @deprecated use {@link #login(int requestCode)} instead.
	 * 
	 */
	@Deprecated
	public int login() {
		// The deprecated form reuses operation type 10 as its request code.
		return login(10);
	}

	/**
	 * Log in Acer Account.
	 * 
	 * @param userId
	 *            partner user id
	 * @param deviceID
	 *            partner device id
	 * @return 0; the result of the login is reported to the listener
	 */
	public int login(long userId, long deviceID, OnLogInListener listener) throws AcerCloudIllegalArgumentException {
		if (listener == null) {
			throw new AcerCloudIllegalArgumentException("invalid parameter");
		}
    	
    	// This stores the start time; SsoLoginThread later replaces it with the elapsed duration.
    	mTimeMillisDuration = System.currentTimeMillis();
    	
    	// Sync user ID and Device ID to CCD
    	sendCredentialSyncBroadcast(userId, deviceID);
    	
    	// The listener is called from this background thread, never from the caller's thread, so
    	// UI work in onResult must be posted back by the application.
    	SsoLoginThread ssoLoginThread = new SsoLoginThread(userId, deviceID, listener);
    	ssoLoginThread.start();
    	
		// The return value is always 0 once the listener is non-null; the real outcome arrives
		// only through the listener.
		return 0;
	}
	
	/**
	 * Re-login a specific Acer Account.
	 * 
	 * @param userId
	 *            user id
	 * @param requestCode
	 *            CCD apk will send back this requestCode when UI closing
	 *            finished.
	 * @return account api error code
	 */
	public int relogin(String userId, int requestCode){
		// A null or empty userId gives -13901 without starting anything.
		int ret = -13901;
		
		if (mContext == null) {
			L.e(TAG, "error, context is null");
			ret = -13901;
		} else {
			if ((userId != null)&&(userId.length()>0)) {
				Intent i = new Intent(mContext, AccountManageActivity.class);
				i.putExtra("com.galdador.ccd.extra.accounr_operation_type",
						12);
				i.putExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN", true);
				// This pins the target component to the calling application's own package,
				// replacing the component set by the constructor.
				i.setClassName(mContext.getApplicationInfo().packageName,
						AccountManageActivity.class.getName());
				i.putExtra(AccountConfig.AccountExtraInfo.EXTRA_USER_ID, userId);
				try {
					if (mContext instanceof Activity) {
						L.i(TAG, "login mContext is instance of Activity");
						((Activity) mContext).startActivityForResult(i, requestCode);
					} else {
						L.i(TAG,
								"login mContext is instance of service or others");
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | i.getFlags());
						mContext.startActivity(i);
					}
					ret = 0;
				} catch (ActivityNotFoundException ex) {
					Log.e(TAG, "activity is not found" + ex.getMessage());
					ret = -10003;
				}
			} else {
				L.e(TAG, "error, invalid user id");
				ret = -13901;
			}
		}
		
		return ret;
	}

	/**
	 * Re-login a specific Acer Account.
	 * 
	 * @param userId
	 *            user id
	 * @return account api error code
	 */
	@Deprecated
	public int relogin(String userId) {
		// The deprecated form reuses operation type 12 as its request code.
		return relogin(userId, 12);
	}

	/**
	 * Log out Acer Account.
	 * 
	 * @return 0 on success, or an error code if no account is logged in
	 */
	public int logout() {
		String callerTitleId = PartnerAuthenticator.getTitleId(mContext);
		L.i(TAG, "caller: " + callerTitleId);
		int ret = 0;
		AccountApi accountApi = new AccountApi(mContext);
		// A fresh AccountApi on the same context reads the same preference as this.isLoggedIn().
		if (accountApi.isLoggedIn()) {
			boolean needDoLogout = true;
			// When the portal is in use, only the package "com.galdador.ccd" performs the logout;
			// other callers return 0 without doing anything.
			boolean needSync = Utils.isUsePortal(mContext);
			if (needSync)
				needDoLogout = "com.galdador.ccd".equals(mContext.getPackageName());
			
			if (needDoLogout) {
				String backupPermission = mContext.getString(R.string.aop_data_sync_permission);
			
				// The start broadcast is sent only if the permission string resource is non-empty,
				// limiting receivers to holders of that permission; the background task runs
				// either way.
				if(!TextUtils.isEmpty(backupPermission)) {
					Intent broadcastIntent = new Intent("com.galdador.aop.action.LOGOUT_START");
					broadcastIntent.putExtra(
							"com.galdador.aop.extra.LOGOUT_REASON_CODE", 
							1);
					broadcastIntent.putExtra(
							"com.galdador.aop.extra.LOGOUT_PACKAGE_NAME", 
							mContext.getPackageName());
					mContext.sendBroadcast(broadcastIntent, backupPermission);
				}
				Intent backgroundIntent = new Intent();
				backgroundIntent
						.putExtra(
								"bundle_process_type",
								162);
				Utils.launchBackgroundTask(mContext, needSync, backgroundIntent);
			} else {
				L.i(TAG,
						"Application doesn't need to perform logout in UsePortal.");
			}
		} else {
			L.w(TAG, "No account exists, skip to logout");
			// -10009 is returned when no account is logged in; the background logout task is not
			// started.
			ret = -10009;
		}
		return ret;
	}

	/**
	 * Get Accounts Manager account type according to title id
	 * 
	 * @param titleId
	 *            request title id, this is unique ID for every APK
	 * @return account type
	 */
	public static String getAccountMgrAccountType(String titleId) {
		String ret = null;
		// A null or empty titleId returns null and logs an error.
		if ((titleId != null) && (titleId.length() > 0)) {
			if(titleId.equalsIgnoreCase("0000000602000001")
				|| titleId.equalsIgnoreCase("0000000602000004")
				|| titleId.equalsIgnoreCase("0000000602000002")
				|| titleId.equalsIgnoreCase("0000000602000003")
				|| titleId.equalsIgnoreCase("0000000602000008")
				|| titleId.equalsIgnoreCase("0000000602000005")
				|| titleId.equalsIgnoreCase("000000060200000A")
				|| titleId.equalsIgnoreCase("000000060200000D")
				|| titleId.equalsIgnoreCase("000000060200000C")
				|| titleId.equalsIgnoreCase("0000000000000001")) {
				ret = AccountConfig.AccountType.ACCOUNT_TYPE_ACER_CLOUD;
			} else if (!titleId.equalsIgnoreCase("000000060200000B")) {
				// This title id gets no account type and no log.
				L.i(TAG, "unknown title id, return null");
			}
		} else {
			L.e(TAG, "error, invalid title id");
		}
		
		return ret;
	}
	
	/**
	 * App can query current status of accounts via this API.
	 * @return true if user logged in, false otherwise.
	 */
	public boolean isLoggedIn(){
		// The login state is only this cached preference, which defaults to false when it is
		// absent.
		return PreferencesManager.getBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED", false);
	}
	
	private class SsoLoginThread extends Thread {
		private long mSsoUserId = 0;
		private long mSsoDeviceId = 0;
		private OnLogInListener mSsoLoginListener;

		public SsoLoginThread(long userId, long deviceId, OnLogInListener listener) {
			mSsoUserId = userId;
			mSsoDeviceId = deviceId;
			mSsoLoginListener = listener;
		}
		
		@Override
        public void run() {
			int duration = 0;
		
	    	// The loop keeps polling while the unsuccessful wait is at most 15000 ms, so a login
	    	// that never completes sleeps 31 times of 500 ms, about 15.5 s, before reporting -1.
	    	while (duration <= SSO_LOGIN_MAX_WAITING_TIME) {
	    		try {
	    			sleep(SSO_LOGIN_POLLING_INTERVAL);
	    		} catch (InterruptedException e) {
	    			e.printStackTrace();
	    			if (mSsoLoginListener != null) {
	    				// An interrupted wait reports -2, distinct from the -1 timeout and the 0
	    				// success, and no further polling happens.
	    				mSsoLoginListener.onResult(-2);
	    			}
	    			return;
	    		}
	    		
	    		// The preference that isLoggedIn() reads is the success signal; only polls that
	    		// find it unset count toward the timeout.
	    		if (!PreferencesManager.getBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED", false)) {
	    			duration += SSO_LOGIN_POLLING_INTERVAL;
	    		}
	    		else {
	    			// mTimeMillisDuration held the start time set in login(long, long,
	    			// OnLogInListener); after this line it holds the elapsed time, so a second
	    			// concurrent SSO login would corrupt both values.
	    			mTimeMillisDuration = System.currentTimeMillis() - mTimeMillisDuration;
	    			L.i(TAG, "Single-Sign-On succeeds, callback to application. time duration: " + mTimeMillisDuration + "ms.");
	    			
	    			if (mSsoLoginListener != null) {
	    				mSsoLoginListener.onResult(0);
	    			}
	    			
	    			return;
	    		}
	    	}
	    	
	    	L.e(TAG, "Single-Sign-On fails, userId = " + mSsoUserId + ", deviceId = " + mSsoDeviceId);
			if (mSsoLoginListener != null) {
				mSsoLoginListener.onResult(-1);
			}
	    	
	    	return;
		}
	}
	
	/*
     * Mainly written for Single-Sign-On function. Application takes the 
     * responsibility to sync the login information, such as user ID and device ID
     * to CCD for automatically passing user credentials after login.
     */
    private void sendCredentialSyncBroadcast(long userId, long deviceId) {
		Intent broadcastIntent = null;
								 			
		String backupPermission = mContext.getString(R.string.aop_data_sync_permission);
		
		// With an empty permission resource no credentials are broadcast, yet the SSO thread still
		// polls and times out with -1 unless login completes another way.
		if(!TextUtils.isEmpty(backupPermission)) {
			broadcastIntent = new Intent("com.galdador.aop.action.ACTION_DATA_SYNC");
			broadcastIntent.putExtra(AccountConfig.AccountExtraInfo.EXTRA_CCD_USER_ID, userId);
			broadcastIntent.putExtra(AccountConfig.AccountExtraInfo.EXTRA_CCD_DEVICE_ID, deviceId);
			broadcastIntent.putExtra("com.galdador.aop.extra.PACKAGE_NAME", mContext.getPackageName());
			broadcastIntent.putExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 5);
			mContext.sendBroadcast(broadcastIntent, backupPermission);
		}
    }
}
