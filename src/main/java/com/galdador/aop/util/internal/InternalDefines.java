/*
 * Gathers the fixed values shared across the library: shared-preference keys and file names,
 * intent action and extra strings, activity request codes, app-type and flag values, input length
 * limits and an email pattern. It has no methods and no instance state. Each field is static, and
 * all but the two provider-ID strings are final. Other code matches against these literal values,
 * so changing one breaks agreement with stored data or with code that still expects the old value.
 */
package com.galdador.aop.util.internal;

public class InternalDefines {

    /**
     * Computed as 60 * 60 = 3600; the unit comes from the code that schedules with it.
     */
    public static final long SYNC_PERIOD_TIME = 60 * 60;

    /**
     * Computed as 15 * 60 = 900, a quarter of SYNC_PERIOD_TIME in the same unit.
     */
    public static final long BACKGROUND_KEEPALIVE_PERIOD_TIME = 15 * 60;

    /**
     * Holds the same value as Android's Context.MODE_MULTI_PROCESS flag (4).
     */
    public static final int  SHAREPREFERENCES_MODE_MULTI_PROCESS = 0x00000004;

    public static final int CAMERASYNC_DOWNLOAD_MAXFILES = 1000;
    public static final int CAMERASYNC_DOWNLOAD_MAXSIZE = 0;

    /**
     * Shared-preference keys must stay stable. Renaming one makes values saved under the old key
     * unreachable, even though the keys here mix short names with fully qualified ones.
     */
    public static final String PREFERENCE_REMEMBERED_ACCOUNT = "preference_remembered_account";
    public static final String PREFERENCE_IS_REMEMBER_ACCOUNT = "preference_remember";
    public static final String PREFERENCE_LOGGEDIN_ID = "preference_loggedin_id";
    public static final String PREFERENCE_SYNC_CAMERAROLL = "preference_sync_cameraroll";
    public static final String PREFERENCE_EXTERNAL_STORAGE_IS_PREPARING = "com.galdador.acermvplib.pref.PREFERENCE_EXTERNAL_STORAGE_IS_PREPARING";
    public static final String PREFERENCE_EXTERNAL_STORAGE_TOKEN = "com.galdador.acermvplib.pref.PREFERENCE_EXTERNAL_STORAGE_TOKEN";
    public static final String PREFERENCE_DOWNLOAD_PATH = "com.galdador.acermvplib.pref.PREFERENCE_DOWNLOAD_PATH";
    public static final String PREFERENCE_SYSTEM_IS_SHUTTINGDOWN = "com.galdador.acermvplib.pref.PREFERENCE_SYSTEM_IS_SHUTTINGDOWN";
    public static final String PREFERENCE_POWER_MODE = "power_mode_state";

    /**
     * These relative directory names end in a slash, so a file name can be appended directly.
     */
    public static final String DEFAULT_PIN_DIR = "pin_temp/";
    public static final String DEFAULT_CAMERAROLL_PATH = "CameraRoll/";
    public static final String PREFERENCE_PICSTREAM_CR_DOWN_PATH = "com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH";
    public static final String PREFERENCE_QUEUED_EXTERNAL_CAMERA_PATH =  "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH";;

    public static final String PREFERENCE_SOCIAL_ID_DATA = "preference_social_id_data";

    public static final String PREFERENCE_CLOUD_PC_DEVICE_ID = "cloud_pc_device_id";
    public static final String PREFERENCE_CLOUD_PC_USER_ID = "cloud_user_id";

    // Login Account Information
    public static final String PREFERENCE_LOGIN_ACCOUNT_NAME = "preference_login_account_name";
    public static final String PREFERENCE_LOGIN_ACCOUNT_EMAIL = "preference_login_account_email";
    public static final String PREFERENCE_LOGIN_ACCOUNT_TYPE = "preference_login_account_type";
    public static final String PREFERENCE_LOGIN_ACCOUNT_LOCALE = "preference_login_account_locale";

    /**
     * Each suffix starts with a slash, so it joins a base that has no trailing slash with a single
     * separator.
     */
    public static final String INFRA_DNS_FORGOT_PW_POST_FIX = "/ops/forgotpassword";
    public static final String INFRA_DNS_SIGNUP_GUIDE_POST_FIX = "/ops/what";




    public static final String EXTRA_BUNDLE_APP_TYPE = "com.galdador.ccd.extra.EXTRA_BUNDLE_APP_TYPE";
    /**
     * The unknown type is -1, and the real types run from 0 to 5, so any value below zero means no
     * valid type was given.
     */
    public static final int APP_TYPE_UNKNOWN = -1;
    public static final int APP_TYPE_MUSIC = 0;
    public static final int APP_TYPE_VIDEO = 1;
    public static final int APP_TYPE_PHOTO = 2;
    public static final int APP_TYPE_REMOTE_FILES = 3;
    public static final int APP_TYPE_DOCS = 4;
    public static final int APP_TYPE_PORTAL = 5;

    /**
     * These are distinct values compared as a whole, with 0 meaning all pages.
     */
    public static final int TIAN_SHAN_MEDIA_FLAG_PAGE_MUSIC = 0x01;
    public static final int TIAN_SHAN_MEDIA_FLAG_PAGE_VIDEO = 0x02;
    public static final int TIAN_SHAN_MEDIA_FLAG_PAGE_PHOTO = 0x03;
    public static final int TIAN_SHAN_TIAN_SHAN_MEDIA_FLAG_PAGE_ALL = 0x00;

    public static final String IOT_CUSTOMIZE_BACKGROUND = "com.galdador.aop.iot_customize_background";
    public static final String IOT_CUSTOMIZE_TEXT_COLOR = "com.galdador.aop.iot_customize_text_color";
    public static final String ACCOUNT_OPERATION_TYPE = "com.galdador.ccd.extra.accounr_operation_type";

    /**
     * The request codes are contiguous (10 to 16) and distinct, so a result handler can tell which
     * request returned.
     */
    public static final int ACTIVITY_REQUEST_SIGNIN = 10;
    public static final int ACTIVITY_REQUEST_SIGNUP = 11;
    public static final int ACTIVITY_REQUEST_RELOGIN = 12;
    public static final int ACTIVITY_REQUEST_RESEND = 13;
    public static final int ACTIVITY_REQUEST_ACTIVATION = 14;
    public static final int ACTIVITY_REQUEST_SOCIALSIGNIN_FACEBOOK = 15;
    public static final int ACTIVITY_REQUEST_SOCIALSIGNIN_GOOGLEPLUS = 16;

    public static final String ACCOUNT_BUNDLE_REGISTER_PRODUCT = "com.galdador.ccd.extra.REGISTER_PRODUCT";
    public static final String ACCOUNT_BUNDLE_IS_RELOGIN = "com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_RELOGIN";
    public static final String ACCOUNT_BUNDLE_CONTACT_AGREEMENT = "com.galdador.ccd.extra.CONTACT_AGREEMENT";
    public static final String ACCOUNT_BUNDLE_PRODUCT_REGISTER = "com.galdador.ccd.extra.PRODUCT_REGISTER";

    public static final String ACCOUNT_BUNDLE_FIRSTNAME =   "account_bundle_firstname";
    public static final String ACCOUNT_BUNDLE_LASTNAME =    "account_bundle_lastname";
    public static final String ACCOUNT_BUNDLE_EMAIL =       "account_bundle_email";
    public static final String ACCOUNT_BUNDLE_PASSWORD =    "account_bundle_password";
    public static final String ACCOUNT_BUNDLE_REGION =      "account_bundle_region";
    public static final String ACCOUNT_BUNDLE_LANGUAGE =    "account_bundle_language";

    public static final String ACCOUNT_PROVIDER_ACER =      "acer";
    public static final String ACCOUNT_PROVIDER_FACEBOOK =  "facebook";
    public static final String ACCOUNT_PROVIDER_GOOGLE =   "google";

    public static final String ACCOUNT_BUNDLE_NEED_SETTINS = "com.galdador.ccd.extra.ACCOUNT_BUNDLE_NEED_SETTINS";
    public static final String ACCOUNT_USERDATA_FIRSTNAME = "account_userdata_firstname";
    public static final String ACCOUNT_USERDATA_LASTNAME = "account_userdata_lastname";
    public static final String ACCOUNT_USERDATA_COUNTRY = "account_userdata_country";


    /**
     * Unlike the other fields these are not final, so any code can reassign them, and readers see
     * whatever value was set last.
     */
    public static String GOOGLE_PROVIDER_ID = "142";
    public static String FACEBOOK_PROVIDER_ID = "143";

    public static final String ACCOUNT_BUNDLE_IS_EULA_AGREE = "com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE";

    public static final String PREFERENCE_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING";
    public static final String PREFERENCE_CURRENT_APP_VERSION = "com.galdador.ccd.PREFERENCE_LATEST_APP_VERSION";
    public static final String PREFERENCE_CHECKED_UPDATE_FROM_2_1_TO_2_2 = "com.galdador.ccd.PREFERENCE_CHECKED_UPDATE_FROM_2_1_TO_2_2";

    /**
     * These are preference file names rather than keys, and renaming one starts a fresh, empty
     * store.
     */
    public static final String GLOBAL_SHAREDPREFERENCES_PATH = "com.galdador.ccd_preferences";
    public static final String UPDATE_SHAREDPREFERENCES_PATH = "update_preferences";
    public static final String GLOBAL_PICSTREAM_SHAREDPREFERENCES_PATH = "com.galdador.ccd_picstream_preferences";
    public static final String EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.extra.EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING";
    public static final String EXTRA_BOOLEAN_REPORT_FOREGROUND = "com.galdador.ccd.extra.EXTRA_BOOLEAN_REPORT_FOREGROUND";
    public static final String BROADCAST_MESASGE_REMOVE_DEVICE_STATE_DELAYED = "com.galdador.ccd.BROADCAST_MESASGE_REMOVE_DEVICE_STATE_DELAYED";

    // Return to error code 40XXX
    public static final int INTERNAL_ERROR_CREATE_ACCOUNT_PROTO_RPC_EXCEPTION = 40000;

    public static final String ACTION_START_CONTENT_OBSERVER = "com.galdador.ccd.action.START_CONTENT_OBSERVER";
    public static final String ACTION_STOP_CONTENT_OBSERVER = "com.galdador.ccd.action.STOP_CONTENT_OBSERVER";
    public static final String ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_CCD = "com.galdador.ccd.action.ACTION_UPDATE_VERSION_FROM_2_1_TO_2_2_CCD";

    public static final String EXTRA_INT_UPDATE_TYPE =  "com.galdador.ccd.extra.EXTRA_INT_UPDATE_TYPE";
    public static final String EXTRA_FAQ_URL =  "com.galdador.ccd.extra.EXTRA_FAQ_URL";
    public static final String  EXTRA_MEDIA_EJECT =  "com.galdador.ccd.extra.EXTRA_MEDIA_EJECT";
    public static final String EXTRA_UNLINK_DIALOG_TYPE = "com.galdador.ccd.extra.UNLINK_DIALOG_TYPE";
    public static final String  EXTRA_STRING_APP_ID =  "com.galdador.ccd.extra.EXTRA_STRING_APP_ID";

    /**
     * These are single-bit flags and can be combined with OR. For example, READ | WRITE = 0x03,
     * and a check like (flags & FLAG_RCS_INFO_UPDATE_BEST_RCS) != 0 tests the third bit.
     */
    public static final int FLAG_RCS_INFO_READ = 0x01;
    public static final int FLAG_RCS_INFO_WRITE = 0x02;
    public static final int FLAG_RCS_INFO_UPDATE_BEST_RCS = 0x04;

    /**
     * On the 0 to 255 alpha scale, 125 is about 49% opaque and 255 is fully opaque.
     */
    public static final int IMAGE_ALPHA_HALF_TRANSPARENT = 125;
    public static final int IMAGE_ALPHA_SOLID = 255;
    public static final String ACTIVITY_ORBE_MANAGER_WELCOME_PAGE = "com.galdador.orbemanager.ui.DiscoveredOrbePage";

    public static final String KEYWORD_COMMAND = "command";
    public static final String KEYWORD_COMMAND_DESCRIPTION = "description";
    public static final String KEYWORD_COMMAND_EMAIL = "email";
    public static final String KEYWORD_COMMAND_UPLOAD_CCD_LOG = "uploadCcdLog";
    public static final String KEYWORD_IS_ERROR_REPORT = "isErrorReport";
    public static final String KEYWORD_COMMAND_SETAPP_TYPE = "setAppType";

    public static final String REGULAR_EXPRESSION_EMAIL = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    public static final int MINIMUM_NAME_LENGTH = 50;
    public static final int MAXIMUM_EMAIL_LENGTH = 320;
    /**
     * This is paired with MAXIMUM_PASSWORD_LENGTH to bound password length between 8 and 40.
     * Whether the ends are inclusive depends on the comparing code.
     */
    public static final int MINIMUM_PASSWORD_LENGTH = 8;
    public static final int MAXIMUM_PASSWORD_LENGTH = 40;

    /**
     * On Android, a file with this name in a directory tells the media scanner to skip that
     * directory.
     */
    public static final String NO_MEDIA_FILE_NAME = ".nomedia";

    /* Processing type */
    public final static int PROCESSING_TYPE_INVALID = 0;
    /**
     * Any nonzero value marks an operation in progress, and PROCESSING_TYPE_INVALID (0) means
     * none.
     */
    public final static int PROCESSING_TYPE_RESEND_EMAIL = 152;
    public final static int PROCESSING_TYPE_SIGNIN = 153; // The processing is in sign in.
    public final static int PROCESSING_TYPE_SIGNUP = 160; // The processing is in sign up.

    public final static int THREAD_RETRY_COUNT = 5;
    public final static int STOP_SERVICE_DELAY = 50;

    public static final long READY_WAIT_TIME = 3000;

    /**
     * These codes are negative, which keeps them apart from the positive internal code 40000
     * declared above.
     */
    public static class AppAccountErrorCodes {
        public static final int APP_ERROR_SIGNUP_NEED_EMAIL_VALIDATION = -10001;
        public static final int APP_ERROR_SIGNIN_PROGRESS_CANCEL = -10002;
    }

    /**
     * These values from 1 to 4 record which screen a completed login came from, so later handling
     * can branch on its origin.
     */
    public final static int POSTPROCESS_LOGIN_FROM_SIGNIN_ACTIVITY = 1;
    public final static int POSTPROCESS_LOGIN_FROM_ACTIVATION_ACTIVITY = 2;
    public final static int POSTPROCESS_LOGIN_FROM_RELOGIN_ACTIVITY = 3;
    public final static int POSTPROCESS_LOGIN_FROM_SIGNUP_ACTIVITY = 4;

    /**
     * These record why an account is being removed, separating an unlink from a password change.
     */
    public final static int REMOVE_ACCOUNT_FROM_UNLINK = 1;
    public final static int REMOVE_ACCOUNT_FROM_CHANGE_PW = 2;
}
