/*
 * Holds the string and int constants that the account screens and broadcasts use as intent
 * actions, extra keys, account type names and option values. The account API reads them when it
 * fills intents for the welcome and account screens and for the credential sync broadcast. The
 * nested classes only group related constants and hold no state.
 */
package com.galdador.aop.accounts;

public class AccountConfig {
	
	public static final String ACTION_ACERCLOUD_TUTORIAL_PAGE = "com.galdador.ccd.TUTORIALPAGE";

	public static final String ACTION_ACERCLOUD_SIGNIN_PAGE = "com.galdador.aop.SIGNIN";
	
	public static class DeviceClass {
		public static final String DEVICE_CLASS_PHONE = "Phone";
		public static final String DEVICE_CLASS_TABLET = "Tablet";
	}

	/**
	 * The account API returns the first of these for a fixed list of title ids; other ids give
	 * null.
	 */
	public static class AccountType {
		public static final String ACCOUNT_TYPE_ACER_CLOUD = "com.galdador.accounts.ACERCLOUD";
		public static final String ACCOUNT_TYPE_AOPDEMOS = "com.galdador.accounts.AOPDEMOS";
	}
	
	public static class SharedAccountInfomation {
		public static final String KEY_USER_ID = "USER_ID";
		public static final String KEY_DEVICE_ID = "DEVICE_ID";
		public static final String KEY_DISPLAY_NAME = "DISPLAY_NAME";
	}
	
	/**
	 * The relogin call puts the user id string under EXTRA_USER_ID, and the credential sync
	 * broadcast puts long user and device ids under the two CCD keys.
	 */
	public static class AccountExtraInfo {
		public static final String EXTRA_ACCOUNT_TYPE = "com.galdador.ccd.extra.EXTRA_ACCOUNT_TYPE";
		public static final String EXTRA_USER_ID = "com.galdador.ccd.extra.EXTRA_USER_ID";
		public static final String EXTRA_CCD_USER_ID = "com.galdador.ccd.extra.EXTRA_CCD_USER_ID";
		public static final String EXTRA_CCD_DEVICE_ID = "com.galdador.ccd.extra.EXTRA_CCD_DEVICE_ID";
		public static final String EXTRA_USER_PASSWORD = "com.galdador.ccd.extra.EXTRA_USER_PASSWORD";
		public static final String EXTRA_ACCOUNT_SHARED = "com.galdador.ccd.extra.ACCOUNT_SHARED";
	}

	/**
	 * The login and create-account calls put 0 under this key, the same value as
	 * EXTRA_VALUE_END_BEFORE_TUTORIAL.
	 */
	public static final String EXTRA_KEY_REQUEST_FROM_OOBE = "com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE";

	public static class OobePagerType {
		public static final int EXTRA_VALUE_END_BEFORE_TUTORIAL = 0;
		public static final int EXTRA_VALUE_END_BEFORE_MAINPAGE = 1;
		public static final int EXTRA_VALUE_END_NO_LIMIT = 2;
		public static final int EXTRA_VALUE_END_REMOTE_SIGNIN = 3;
		public static final int EXTRA_VALUE_END_OOBE = 4;
	}


	public static final String EXTRA_KEY_REQUEST_LOGIN_WITH_SOCIAL_PROVIDER = "com.galdador.ccd.extra.EXTRA_KEY_REQUEST_LOGIN_WITH_SOCIAL_PROVIDER";
	public static final String EXTRA_KEY_REQUEST_LOGIN_REASON = "com.galdador.ccd.extra.EXTRA_KEY_REQUEST_LOGIN_REASON";

	/**
	 * Welcome-screen extras: a boolean, a username string added only when non-null, and the banner
	 * items as a BannerItem array.
	 */
	public static final String EXTRA_KEY_HAS_LATER_BUTTON = "com.galdador.ccd.extra.EXTRA_KEY_HAS_LATER_BUTTON";
	public static final String EXTRA_KEY_DEFAULT_USERNAME = "com.galdador.ccd.extra.EXTRA_KEY_DEFAULT_USERNAME";
	public static final String EXTRA_KEY_BANNER_ITEMS = "com.galdador.ccd.extra.EXTRA_KEY_BANNER_ITEMS";
	
	/**
	 * Each holds an int resource id and is left out when the caller passes -1; only one of the two
	 * background keys is set per intent, chosen by the fixed-background flag.
	 */
	public static final String EXTRA_KEY_CUSTOMIZE_MAIN_ID_BUTTON = "com.galdador.ccd.extra.EXTRA_KEY_CUSTOMIZE_MAIN_ID_BUTTON";
	public static final String EXTRA_KEY_CUSTOMIZE_FIXED_BACKGROUND = "com.galdador.ccd.extra.EXTRA_KEY_CUSTOMIZE_FIXED_BACKGROUND";
	public static final String EXTRA_KEY_CUSTOMIZE_ROTATE_BACKGROUND = "com.galdador.ccd.extra.EXTRA_KEY_CUSTOMIZE_ROTATE_BACKGROUND";
}
