package com.galdador.aop.util;

/**
 * This file is used to hide some actions and extras for internal use in AOP SDK.
 * Third party should not use these actions or extras.
 *
 */
public class AopIntent {
  /**
   * To notify Application which need to logout.
   */
  public static final String ACTION_LOGOUT_START = "com.galdador.aop.action.LOGOUT_START";

  /**
   * Response to ACTION_LOGOUT_START.
   */
  public static final String ACTION_LOGOUT_FINISH = "com.galdador.aop.action.LOGOUT_FINISH";

  /**
   * Indicate the user is log out.
   */
  public static final String ACTION_LOGOUT_INVALID_SESSION =
      "com.galdador.aop.action.LOGOUT_INVALID_SESSION";

  /**
   * Integer value. Indicate the reason of invalid session.
   */
  public static final String EXTRA_LOGOUT_REASON_CODE = "com.galdador.aop.extra.LOGOUT_REASON_CODE";

  /**
   * String. Indicate for which package.
   */
  public static final String EXTRA_LOGOUT_PACKAGE_NAME = "com.galdador.aop.extra.LOGOUT_PACKAGE_NAME";
  /**
   * Listen for CCD login to notify cloud service is ready.
   */
  public static final String ACTION_LOGIN_FINISH = "com.galdador.ccd.action.LOGIN_FINISH";
  
  /**
   * Reason to start log out.
   *
   */
  public static class LogoutReasonCodes {
    // User click "log out" in setting.
    public static final int  LOGOUT_REASON_USER_TRIGGERED = 1;
    // Device is unlinked from user by user or SS.
    public static final int LOGOUT_REASON_DEVICE_UNLNKED = 2;
    // Other reason to invalid the session.
    public static final int LOGOUT_REASON_INVALID_SESSION = 3;
  }
}
