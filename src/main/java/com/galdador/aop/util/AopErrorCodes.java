package com.galdador.aop.util;

/**
 * Integer codes from several layers share one class, and their numbers overlap. A code's meaning
 * depends on which call returned it. For example, -10000 is both APP_ERROR_CODE_START and
 * SoftwareUpdate.SWU_INITIAL_VALUE, and -30914 is both IAS_ERROR_USERNAME_EXIST and
 * IAS_ERROR_USERNAME_ALREADY_EXISTS.
 */
public class AopErrorCodes {

  public static final int AOP_SUCCESS = 0;

  /**********************************************************************************************
   * 1) Error Code The specific error code.
   * Makes sure check for both "Application level" and "Partner level" when adding new error code
   *********************************************************************************************/

  // APP_Level

  // Start of the AOP error code
  public static final int APP_ERROR_CODE_START = -10000;

  // The SDK is trying to query the main Application Title Id, but
  // it isn't able to access this information from the Manifest file
  // This happens when the Developer didn't added the meta-data\Title_Id in the manifest of the
  // Application
  public static final int AOP_ERROR_INVALID_TITLE_ID = APP_ERROR_CODE_START - 4;
  // The user signup need email validation.
  public static final int APP_ERROR_SIGNUP_NEED_EMAIL_VALIDATION = APP_ERROR_CODE_START - 1;

  // PARTNER ON BOARD ERROR CODE

  // 1. Invalid PartnerId
  public static final int AOP_ERROR_INVALID_PARTNER_ID = -10008;

  // 2. The ILLEGAL input parameter
  public static final int AOP_ERROR_INVALID_PARAMETER = APP_ERROR_CODE_START - 5;

  // 3. The user is not signed in
  public static final int AOP_ERROR_USER_NOT_SIGNED_IN = -10009;


  // The Application didn't holds the required permission to the service
  public static final int AOP_ERROR_API_LEVEL_NOT_GRANTED = APP_ERROR_CODE_START - 2;

  // An internal error has occured
  public static final int AOP_ERROR_INTERNAL_PROBLEM = APP_ERROR_CODE_START - 3;


  // AOP_Level - Software Updater

  public static final int AOP_ERROR_TIME_LIMIT_IS_REACHED = APP_ERROR_CODE_START - 6;
  /**
   * The application codes count down from APP_ERROR_CODE_START. This one is -10000 - 7 = -10007,
   * and invalid title id is -10004.
   */
  public static final int AOP_ERROR_INTERRUPTED_EXCEPTION = APP_ERROR_CODE_START - 7;

  /**
   * -10010 and -10011. The slots -10008 and -10009 are taken by the literal partner-id and
   * not-signed-in codes above.
   */
  public static final int AOP_ERROR_ILLEGAL_INPUT_ERROR = APP_ERROR_CODE_START - 10;
  public static final int AOP_ERROR_NOT_FOUND = APP_ERROR_CODE_START - 11;


  // Network_Level
  public static class Network {
    // network socket error
    public static final int VPL_ERR_SOCKET = -9029;
    // network connection is down
    public static final int VPL_ERR_NETDOWN = -9033;
    // network connection was reset
    public static final int VPL_ERR_NETRESET = -9034;
    // connection reset by peer
    public static final int VPL_ERR_CONNRESET = -9010;
    // connection timeout
    public static final int VPL_ERR_TIMEOUT = -9096;
    // connection refused
    public static final int VPL_ERR_CONNREFUSED = -9039;
    // connection aborted
    public static final int VPL_ERR_CONNABORT = -9031;
    // no permission
    public static final int VPL_ERR_ACCESS = -9091;
    // SSL failure
    public static final int VPL_ERR_SSL = -9610;
    // SSL time is out of bound
    public static final int VPL_ERR_SSL_DATETIME = -9611;
    // hostname resolution failed
    public static final int VPL_ERR_HOSTNAME = -9028;
    // general I/O error
    public static final int VPL_ERR_IO = -9003;
    // No route to host
    public static final int VPL_ERR_UNREACH = -9032;

    /**
     * A sign-in failure reported at the network layer. It is a different number from
     * CCD_ERROR_NOT_SIGNED_IN (-14118) and AOP_ERROR_USER_NOT_SIGNED_IN (-10009).
     */
    public static final int VPL_ERR_NOT_SIGNED_IN = -9048;
  }

  // Result from AccountManager.signIn()
  public static class Account {
    // the user wallet is not activated
    public static final int CCD_ERROR_NOT_ACTIVITED = -30909;

    /**
     * Invalid login credentials, in the VPL numbering used by the Network group.
     */
    public static final int VPL_ERROR_INVALID_LOGIN = -9607;
    // the username is already existed
    public static final int CCD_ERROR_USERNAME_ALREADY_EXISTS = 914;
    // email addrss is invalid
    public static final int CCD_ERROR_SIGNUP_INVALID_EMAIL = 5006;
    // The email parameter of the signup is invalid.
    public static final int CCD_ERROR_SIGNUP_INVALID_EMAIL_PARAMETER = 5002;
    // Internal error .
    public static final int IAS_ERROR_INTERNAL_ERROR = 999;
    // The username is already exist
    public static final int IAS_ERROR_USERNAME_EXIST = -30914;
    // The passwd input is wrong.
    public static final int IAS_ERROR_PASSWORD_MISMATCH = -30421;
    // The username is already exist
    public static final int IAS_ERROR_USERNAME_ALREADY_EXISTS = -30914;
    // External account not linked.
    public static final int IAS_ERROR_EXTERNAL_ACCOUNT_NOT_LINKED = -30452;

    /**
     * Codes in this group mix signs (914, 5006, 999, 5099 next to -309xx). A check such as "code <
     * 0" does not tell success from failure here.
     */
    public static final int CCD_ERROR_OPS_DEFAULT_ERROR_CODE = 5099;


    // SSO_Level
    public static final int CCD_ERROR_CCDB_DOWN = -436;
    /**
     * The SSO-level codes below are separate from the account-creation codes above and are
     * compared by exact value.
     */
    public static final int CCD_ERROR_TOO_MANY_DEVICES = -32262;
    public static final int CCD_ERROR_NEED_EULA_AGREE = -30440;
    public static final int CCD_ERROR_NEED_PASSWORD = -14149;
    public static final int CCD_ERROR_SIGNED_IN = -14117;
    public static final int CCD_ERROR_NOT_SIGNED_IN = -14118;
    public static final int CCD_ERROR_PASSWORD_CHANGED = -32202;
    public static final int CCD_ERROR_USER_PENDING_VALIDATION = -30918;
    public static final int CCD_ERROR_TOO_MANY_DEVICES_NON_ACER = -32240;
    public static final int CCD_ERROR_DUPLICATE_ACCOUNT_IN_CCDB = 440;
    public static final int CCD_ERROR_FIRST_DEVICE_NON_ACER = -32239;
  }

  /**
   * Software update error codes
   */
  public static class SoftwareUpdate {
    /**
     * Same value as APP_ERROR_CODE_START. As its name says, it is the initial value, not a server
     * result.
     */
    public static final int SWU_INITIAL_VALUE = -10000;
    // Failed to set up CCD
    public static final int SWU_ERR_SET_CCD_FAIL = -20001;
    // No network available
    public static final int SWU_ERR_NO_NETWORK = -20002;
    /**
     * A credentials error, numbered in the -30xxx range like the IAS codes.
     */
    public static final int SWU_ERR_NO_PROPER_CRED = -30013;
    // The requested update was not found
    public static final int SWU_ERR_NOT_FOUND = -14325;
    // invalid partner id
    public static final int SWU_ERR_INVALID_PARTNER = -31399;
  }

  /**
   * Result from AopSdk.init()
   */
  public static class SdkInitResult {
    // SDK requires a critical update
    public static final int SDK_CRITICAL_UPDATE = -3;
    // The specified title id is invalid. Partner should review Android manifest file
    public static final int SDK_INIT_INVALID_TITLE_ID = -2;
    // OK,ready to run
    public static final int SDK_INIT_OK = 0;
    // Connection timed out
    public static final int SDK_INIT_CONNECTION_TIMEOUT = -1;

    /**
     * SdkInitResult values run from 0 down to -8. Only SDK_INIT_OK (0) means the SDK is ready.
     */
    public static final int SDK_OPTIONAL_UPDATE = -4;
    public static final int SDK_INVALID = -5;
    // Partner ID is unauthorized or inactive.
    public static final int SDK_INIT_INVALID_PARTNER_ID = -6;
    //Partner password is unauthorized or inactive.
    public static final int SDK_INIT_INVALID_PARTNER_PASSWORD = -7;

    /**
     * -8 is returned when the host application lacks the permissions the SDK requires.
     */
    public static final int SDK_INIT_INVALID_REQUIRED_PERMISSIONS_NOT_GRANTED = -8;

  }

  /**
   * Result from Sso.login()
   */

  public static class SsoResult {
    // OK
    public static final int SSO_OK = 0;
    // No Such CCD userID (either unregistered or no device associated)
    public static final int SSO_ERROR_INVALID_USER_ID = -1;
    // Other exceptions
    public static final int SSO_ERROR_EXCEPTION = -2;
  }

  /**
   * Plain English strings, not string resources, so they are not localized.
   */
  public static class ErrorMsg {
    public static final String AOP_ERROR_MSG_CHECK_FOR_UPDATE = "check udpate error";

    // The Application didn't holds the required permission to the service
    public static final String AOP_ERROR_MSG_OPERATION_DENY = "operation is denied";

    // The specific error code. partner has to inspect them
    public static final String AOP_ERROR_MSG_INVALID_TITLE_ID = "invalid application Title ID";
    public static final String AOP_ERROR_MSG_INVALID_PARTNER_ID = "invalid application Partner ID";

    // The error code indicate the partner password is invalid
    public static final String AOP_ERROR_MSG_INVALID_PARTNER_PASSWORD =
        "invalid application Partner password";

    // The specify parameter is invalid
    public static final String AOP_ERROR_MSG_INVALID_PARAMETER = "invalid parameter";

    // SDK is over the time limit
    public static final String AOP_ERROR_MSG_TIME_LIMIT_IS_REACHED = "time limit is reached";

    // SDK is requesting a critical update
    public static final String AOP_ERROR_MSG_CRITICAL_UPDATE = "invalid sdk version";

    // unknown exception during waiting for response
    public static final String AOP_ERROR_MSG_INTERRUPTED_EXCEPTION = "interrupted exception";

    // Sdk not initialized or initialize failed
    public static final String AOP_ERROR_MSG_NOT_INITIALIZED = "sdk not initialized";

    // Sdk initiation is not completed
    public static final String AOP_ERROR_MSG_INIT_NOT_COMPLETED =
        "sdk initiation is incompleted, make sure OnSDKInitListener.onResult() is returned";
    // The API is deprecated, do not use it!
    public static final String AOP_ERROR_MSG_API_DEPRECATED = "API is deprecated";

  }

  /**
   * Web-service check results are small positive numbers (99 to 102) and do not overlap the
   * negative codes.
   */
  public static class WebServiceCheckResult {
    public static final int ERR_INVALID_PARTNER_ID = 100;
    public static final int ERR_INVALID_TITLE_ID = 101;
    public static final int ERR_INACTIVE_PARTNER_AND_TITLE_ID = 102;
    public static final int ERR_UNKNOWN = 99;
  }

  /**
   * The social sign-in codes sit in the -40xxx range, apart from the account codes.
   */
  public static class SocialSignInResult {
    public static final int ERR_SOCIALSIGNIN_ACERCLOUD_EXCEPTION = -40001;
    public static final int ERR_SOCIALSIGNIN_EXCEPTION = -40002;
    public static final int ERR_ACCOUNT_ALREADY_LINKED_GOOGLEPLUS = -40142;
    public static final int ERR_ACCOUNT_ALREADY_LINKED_FACEBOOK = -40143;
  }

  // Returns true for every code except AOP_SUCCESS
  public static boolean isError(final int errorCode) {
    boolean isError = false;
    if (errorCode != AOP_SUCCESS)
      isError = true;
    return isError;
  }

  /**
   * Dataset, device and CCD codes kept at the top level, outside any nested group. They are
   * compared by exact value.
   */
  public static final int ERROR_DATASET_ALREADY_SUBSCRIBED = -32228;
  public static final int ERROR_DATASET_NOT_SUBSCRIBED = -32254;
  public static final int ERROR_INVALID_DATASET_ID = -32236;
  public static final int ERROR_USER_DEVICE_LINKED = -32233;
  public static final int ERROR_USER_DEVICE_UNLINKED = -32234;
  public static final int ERROR_INVALID_DEVICE = -32235;
  public static final int ERROR_INVALID_USER_ID = -32238;
  public static final int CCDI_ERROR_NO_PASSWORD = -14048;
  public static final int CCD_ERROR_ALREADY_INIT = -14142;
  public static final int CCD_ERROR_NO_QUEUE = -14162;
  public static final int CCD_ERROR_NOT_RUNNING = -14163;
  public static final int CCD_ERROR_DATASET_NOT_FOUND = -14157;
  public static final int CCD_ERROR_PARAMETER = -13901;
  public static final int VPL_ERR_FAIL = -9099;
}
