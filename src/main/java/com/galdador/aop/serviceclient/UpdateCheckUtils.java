/*
 * Turns the result code of a server update check into UI: it either clears the stored update
 * record or posts one of several dialogs to the UI thread. All dialogs share the single mDialog
 * field, so a new one is built only when no tracked dialog is still showing, and each button
 * listener clears that field. The optional-update prompt is suppressed while SharedPreferences
 * holds an opt-out that matches the installed version codes and the server's latest version
 * strings. setUpdatePref writes that record and cleanUpdatePref removes it. A worker thread can
 * also check login and personal cloud state, then choose between the force-update and
 * not-supported dialogs.
 */
package com.galdador.aop.serviceclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.ui.CheckBoxDialog;
import com.galdador.aop.ui.MessageDialog;
import com.galdador.aop.ui.QuestionDialog;
import com.galdador.aop.ui.SoftwareUpdateActivity;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Utils;

/**
 * Helpers to show update dialog depend on server response. 
 */
class UpdateCheckUtils {
    private static final String LOG_TAG = "UpdateCheckUtils";
    private static final String PREFERENCE_CRITICAL_UPDATE = "com.galdador.acermvplib.PREFERENCE_CRITICAL_UPDATE";
    private static final String PREFERENCE_OPTIONAL_UPDATE = "com.galdador.acermvplib.PREFERENCE_OPTIONAL_UPDATE";
    /**
     * Version codes of this app and of the com.galdador.ccd package at the time a flag was saved;
     * checkPrefVersion compares them with the codes installed now.
     */
    private static final String PREFERENCE_UPDATE_AP_VERSION = "com.galdador.acermvplib.PREFERENCE_UPDATE_AP_VERSION";
    private static final String PREFERENCE_UPDATE_CCD_VERSION = "com.galdador.acermvplib.PREFERENCE_UPDATE_CCD_VERSION";
    /**
     * Latest version strings from the server, saved only with the optional-update flag and
     * compared by checkPrefServerVersion.
     */
    private static final String PREFERENCE_LATEST_AP_VERSION = "com.galdador.acermvplib.PREFERENCE_LATEST_AP_VERSION";
    private static final String PREFERENCE_LATEST_CCD_VERSION = "com.galdador.acermvplib.PREFERENCE_LATEST_CCD_VERSION";
    
    private final Activity mActivity;
    private CcdiClientCore mCcdiClient;
    private String mTitleId = null;
    private boolean mForceInfraDownload = false;
    /**
     * The dialog currently tracked; each show method skips building a new one while this one is
     * showing, and listeners reset it to null.
     */
    private Dialog mDialog = null;
    /**
     * Number of getPackageInfo attempts made by getVersionCode before it returns 0.
     */
    private static final int RETRY_COUNT = 5;
    private SharedPreferences mSharedPreferences = null;
    /**
     * Set by handleUpdateResult and read later by setUpdatePref when a listener saves an
     * optional-update opt-out.
     */
    private String mLatestAppVersion = null;
    private String mLatestCcdVersion = null;
    /**
     * When false, a ccd version code of 0 does not block saving in setUpdatePref or comparing in
     * checkPrefVersion.
     */
    private boolean mIsUsePortal = false;
   
    public UpdateCheckUtils(Activity activity, CcdiClientCore ccdiClient, String titleId, boolean forceInfraDownload) {
        mActivity = activity;
        mCcdiClient = ccdiClient;
        mTitleId = titleId;
        mForceInfraDownload = forceInfraDownload;
        // The activity's default preferences; the static helpers take this same instance as a
        // parameter.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    /**
     * Handle the response of update checking
     * 
     * @param updateBit
     *            update check result: 0 - up to date, 1 - critical update, 2 - optional update,
     *            5 - invalid version, -9611 - SSL error
     * @param isQA
     *            This app is a QA package
     * @param isInfraDownload
     *            CSDK in AP need to downloading.
     */
    public void handleUpdateResult(int updateBit, boolean isQA, boolean isInfraDownload, String latestAppVersion, String latestCcdVersion) {
        // Returns before the server versions or portal flag are stored, so a finishing activity
        // keeps the values from the previous call.
        if (mActivity.isFinishing()) {
            L.e(LOG_TAG, "activity is finishing, skipping...");
            return;
        }
        // Stored before the switch because setUpdatePref, called later from a button listener,
        // saves these strings as the opted-out versions.
        mLatestAppVersion = latestAppVersion;
        mLatestCcdVersion = latestCcdVersion;
        mIsUsePortal = Utils.isUsePortal(mActivity);
        L.i(LOG_TAG, "updateBit: " + updateBit + ", isQA: " + isQA + ", isInfraDownload: " + isInfraDownload);
        switch (updateBit) {
        
        case 0:
            // Up to date: the whole stored record is removed, so a later optional update prompts
            // again.
            cleanUpdatePref(mActivity, mSharedPreferences);
            break;
            
        case 1:
            // The dialog is built inside a Runnable passed to runOnUiThread, which runs it at once
            // on the UI thread or queues it there from any other thread.
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    showForceUpdateDialog();
                }
            });
            break;

        case 2:
            // Example: the user ticked the checkbox when app code 10, ccd code 20 and server
            // "1.2"/"3.4" were in effect; a later call with the same codes and strings finds both
            // checks true and the flag set, so no dialog appears. If the server reports "1.3", the
            // dialog shows again.
            boolean isAllVersionSame = (checkPrefVersion(mActivity, mSharedPreferences) &&
                    checkPrefServerVersion(mSharedPreferences, latestCcdVersion, latestAppVersion));
            // This flag is only written, as true, by setUpdatePref(false), which runs when the
            // optional dialog's checkbox is ticked.
            boolean isUpdatePop = mSharedPreferences.getBoolean(PREFERENCE_OPTIONAL_UPDATE, false);
            if (!isAllVersionSame || !isUpdatePop){
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showOptUpdateDialog();
                    }
                });
            }
            break;

        case -9611:
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    showSSLErrorDialog();
                }
            });
            break;

        // Invalid version: the dialog cannot be cancelled, and its only exits, the button and the
        // back key, both finish the activity.
        case 5:
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    showInvalidDialog();
                }
            });
            break;

        // Any other code does nothing and leaves the stored record as it is.
        default:
            break;
        }

    }

    private View.OnClickListener mSSLErrorDialogClickListener = new View.OnClickListener() {
        // Finishes the activity without dismissing the dialog itself; mDialog is then cleared.
        public void onClick(View v) {
            mActivity.finish();
            mDialog = null;
        }
    };

    private View.OnClickListener mInstallListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Install is shared by the force-update and optional dialogs; only the CheckBoxDialog
            // path can record an opt-out, so ticking the box and installing also silences later
            // optional prompts for these versions.
            if (mDialog instanceof CheckBoxDialog && ((CheckBoxDialog) mDialog).isCheckBoxChecked()){
                setUpdatePref(mActivity, mSharedPreferences, false);
            }
            // Starts SoftwareUpdateActivity with this app's package name and the force-infra flag
            // given to the constructor.
            Intent intent = new Intent(mActivity, SoftwareUpdateActivity.class);
            intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mActivity.getPackageName());
            intent.putExtra("com.galdador.aop.extra.FORCE_INFRA_DOWNLOAD", mForceInfraDownload);
            mActivity.startActivity(intent);
            mDialog = null;
        }
    };

    /**
     * Exit for the force-update and invalid-version dialogs: it finishes the activity.
     */
    private View.OnClickListener mExitListener = new View.OnClickListener() {
        public void onClick(View v) {
            mActivity.finish();
            mDialog = null;
        }
    };

    /**
     * Attached only to the optional dialog's skip button, so it relies on mDialog holding the
     * CheckBoxDialog built by showOptUpdateDialog.
     */
    public View.OnClickListener mSkipListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (mDialog != null) {
                if (((CheckBoxDialog) mDialog).isCheckBoxChecked()){
                    setUpdatePref(mActivity, mSharedPreferences, false);
                 }
                mDialog.dismiss();
            }
            mDialog = null;
        }
    };

    private void showSSLErrorDialog() {
        // Repeated SSL error results while this dialog is visible do not stack a second dialog.
        boolean showSSLErrorDialog = (mDialog == null || !mDialog.isShowing());
        if (showSSLErrorDialog) {
            MessageDialog updateDlg = new MessageDialog(mActivity);
            updateDlg.setDialogTitle(R.string.CCD_ERROR_SSL_TITLE);
            updateDlg.setDialogMessage(R.string.CCD_ERROR_SSL);
            updateDlg.setOkClickListener(mSSLErrorDialogClickListener);
            updateDlg.show();
            mDialog = updateDlg;
        }
    }
    
    /**
     * Force Update dialog
     * Cannot close the dialog.
     */
    private void showForceUpdateDialog() {
        // The critical flag and the current version codes are written before the guard, so they
        // are saved even when a dialog is already showing.
        setUpdatePref(mActivity, mSharedPreferences, true);
        boolean isShowForceUpdateDialog = (mDialog == null || !mDialog.isShowing());
        if (isShowForceUpdateDialog) {
            QuestionDialog questionDialog = new QuestionDialog(mActivity);
            questionDialog.setDialogTitle(R.string.update_dialog_title);
            questionDialog.setDialogMessage(R.string.update_dialog_subtitle_1);
            questionDialog.setDialogLeftBtnText(R.string.update_button_install);
            questionDialog.setDialogRightBtnText(R.string.update_dialog_button_2);
            questionDialog.setLeftBtnClickListener(mInstallListener);
            questionDialog.setRightBtnClickListener(mExitListener);
            questionDialog.setOnKeyListener(mKeyListener);
            // The dialog cannot be cancelled, so the back key reaches mKeyListener, which finishes
            // the activity; the only other ways out are installing and exiting.
            questionDialog.setCancelable(false);
            questionDialog.show();
            mDialog = questionDialog;
        }
    }

    /**
     * Optional Update dialog
     * Can close the dialog.
     */
    private void showOptUpdateDialog() {
        boolean isShowOptUpdateDialog = (mDialog == null || !mDialog.isShowing());
        if (isShowOptUpdateDialog) {
            // The checkbox state is read by mInstallListener and mSkipListener when deciding
            // whether to record the opt-out.
            CheckBoxDialog checkboxUpdateDlg = new CheckBoxDialog(mActivity);
            checkboxUpdateDlg.setDialogTitle(R.string.update_dialog_title);
            checkboxUpdateDlg.setDialogMessage(R.string.update_dialog_subtitle_2);
            checkboxUpdateDlg.setDialogLeftBtnText(R.string.update_button_install);
            checkboxUpdateDlg.setLeftBtnClickListener(mInstallListener);
            checkboxUpdateDlg.setDialogRightBtnText(R.string.skip);
            checkboxUpdateDlg.setRightBtnClickListener(mSkipListener);
            checkboxUpdateDlg.setCheckBoxTextRes(R.string.update_dialog_checkbox_text);
            checkboxUpdateDlg.show();
            mDialog = checkboxUpdateDlg;
        }
    }

    private void showNotSupportDialog() {
        boolean showNotSupportDialog = (mDialog == null || !mDialog.isShowing());
        if (showNotSupportDialog) {
            // No buttons or listeners are set on this dialog; it is posted only by
            // checkPersonalCloudStateThread.
            QuestionDialog questionDialog = new QuestionDialog(mActivity, true);
            questionDialog.setDialogTitle(android.R.string.dialog_alert_title);
            questionDialog.setDialogMessage(R.string.update_dialog_no_support);
            questionDialog.show();
            mDialog = questionDialog;
        }
    }

    private void showInvalidDialog() {
        boolean showInvalidDialog = (mDialog == null || !mDialog.isShowing());
        if (showInvalidDialog) {
            QuestionDialog questionDialog = new QuestionDialog(mActivity, true);
            questionDialog.setDialogTitle(android.R.string.dialog_alert_title);
            // The message is a literal string rather than a string resource.
            questionDialog.setDialogMessage("Version Invalid");
            questionDialog.setDialogLeftBtnText(R.string.update_dialog_button_2);
            questionDialog.setLeftBtnClickListener(mExitListener);
            questionDialog.setOnKeyListener(mKeyListener);
            questionDialog.setCancelable(false);
            questionDialog.show();
            mDialog = questionDialog;
        }
    }
    
    /**
     * On back it dismisses the dialog, finishes the activity and clears mDialog; it returns false
     * for every key, so the event is never reported as consumed.
     */
    private DialogInterface.OnKeyListener mKeyListener = new DialogInterface.OnKeyListener() {
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (KeyEvent.KEYCODE_BACK == keyCode) {
                dialog.dismiss();
                mActivity.finish();
                mDialog = null;
            }
            return false;
        }
    };
    
    /**
     * Runs off the UI thread and posts any dialog back to it: first it checks login, then the
     * device id, then the personal cloud state.
     */
    private class checkPersonalCloudStateThread extends Thread {
        public void run() {
            Log.i(LOG_TAG, "start checkPersonalCloudStateThread");

            if (null == mCcdiClient || null == mActivity) {
                Log.i(LOG_TAG, "end getPersonalCloudStateThread for ccdiClient or mHandleris null");
                return;
            }

            try {
                // Without a login, installing is the only choice offered; if the login check
                // itself throws AcerCloudException, the thread ends with no dialog.
                if (!mCcdiClient.isLoggedIn()) {
                    // if not login, can only install
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            showForceUpdateDialog();
                        }
                    });
                    Log.i(LOG_TAG, "end checkPersonalCloudStateThread for not log in");
                    return;
                }
            } catch (AcerCloudException ex) {
                Log.i(LOG_TAG, "end checkPersonalCloudStateThread for check login error");
                ex.printStackTrace();
                return;
            }

            // The device id is cached in the global preferences; a freshly fetched id is stored
            // only when positive, and any id of 0 or less ends the thread with no dialog.
            long deviceId = 0;
            if (!GlobalPreferencesManager.hasKey(mActivity, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID")) {
                L.w(LOG_TAG, "The devices id is not exist in SharedPreferences, do getDeviceId()");
                deviceId = mCcdiClient.getDeviceId();
                if (deviceId > 0) {
                    GlobalPreferencesManager.putLong(mActivity, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", deviceId);
                }
            } else {
                deviceId = GlobalPreferencesManager.getLong(mActivity, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", 0L);
            }

            if (deviceId <= 0) {
                Log.i(LOG_TAG, "end checkPersonalCloudStateThread for get device error.");
                return;
            }

            int state = mCcdiClient.getPersonalCloudState(deviceId);
            // States 2 and 3 lead to the force-update dialog; every other state value leads to the
            // not-supported dialog.
            if (state == 2 || state == 3) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showForceUpdateDialog();
                    }
                });
            } else {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        showNotSupportDialog();
                    }
                });
            }

            Log.i(LOG_TAG, "end checkPersonalCloudStateThread");
        }
    }

    /**
     * Check the Preference version is same as current AP and CCD version
     * 
     * @param c
     *            Context
     * @param pref
     *            SharedPreference
     * @return True if Preference version is same as current AP and CCD version, otherwise false
     */
    private boolean checkPrefVersion(Context c, SharedPreferences pref) {
        boolean isAPVersionSame = false;
        int prefApVersion = pref.getInt(PREFERENCE_UPDATE_AP_VERSION, 0);
        int prefCcdVersion = pref.getInt(PREFERENCE_UPDATE_CCD_VERSION, 0);
        // Returns false when no app version code was stored, or when no ccd code was stored while
        // the portal is used. Example: stored app 10, ccd 0, portal off, with ccd not installed,
        // so getVersionCode returns 0; the result is true when the app code is still 10.
        if (prefApVersion == 0 || (prefCcdVersion == 0 && mIsUsePortal)) {
            return isAPVersionSame;
        }
        int currentApVersion = getVersionCode(c, c.getPackageName());
        int currentCcdVersion = getVersionCode(c, "com.galdador.ccd");
        isAPVersionSame = (prefApVersion == currentApVersion && prefCcdVersion == currentCcdVersion);
        return isAPVersionSame;
    }
    
    /**
     * Returns false if either server string is null or nothing was stored. The check is exact
     * string equality, so "1.10" and "1.9" count only as different, not as newer or older.
     */
    public static boolean checkPrefServerVersion(SharedPreferences pref, String serverCcdVersionString, String serverApVersionString ) {
        boolean isServerVersionSame = false;

        if (serverCcdVersionString == null || serverApVersionString == null) {
            return isServerVersionSame;
        }     

        String prefApVersion = pref.getString(PREFERENCE_LATEST_AP_VERSION, null);
        String prefCcdVersion = pref.getString(PREFERENCE_LATEST_CCD_VERSION, null);
        
        if (prefApVersion == null || prefCcdVersion == null) {
            return isServerVersionSame;
        }

        Log.i(LOG_TAG, "checkPrefServerVersion prefAp = " + prefApVersion + " serverAp = " + serverApVersionString);
        Log.i(LOG_TAG, "checkPrefServerVersion prefCcd = " + prefCcdVersion + " serverCcd = " + serverCcdVersionString);
        
        isServerVersionSame  = (prefApVersion.equals(serverApVersionString) && prefCcdVersion.equals(serverCcdVersionString));

        return isServerVersionSame;
    }
    
    /**
     * Get <packageName> package version code
     * 
     * @param c
     *            Context
     * @param packageName
     *            packageName
     * @return package version code
     */
    private int getVersionCode(Context c, String packageName) {
        int versionCode = 0;
        // in case system busy, try to get some times
        for (int i = 0; i < RETRY_COUNT; i++) {
            try {
                versionCode = c.getPackageManager().getPackageInfo(packageName, 0).versionCode;
                Log.i(LOG_TAG, "The current version code of " + packageName + " is " + versionCode);
                break;
            } catch (PackageManager.NameNotFoundException e) {
                Log.i(LOG_TAG, "can not get version code, retry count = " + i);
            }
        }
        return versionCode;
    }

    /**
     * Save the flag of update Info to SharedPreference
     * 
     * @param c
     *            Context
     * @param pref
     *            SharedPreference
     * @param isCriticalUpdate
     *            true for a critical update, false for an optional update
     * @return true if the preferences were saved
     */
    private boolean setUpdatePref(Context c, SharedPreferences pref, boolean isCriticalUpdate) {
        int currentApVersion = getVersionCode(c, c.getPackageName());
        int currentCcdVersion = getVersionCode(c, "com.galdador.ccd");
        boolean needSave = true;
        // Nothing is saved, and false is returned, when the app code is unknown, or when the ccd
        // code is unknown while the portal is used.
        if (currentApVersion == 0 || (currentCcdVersion == 0 && mIsUsePortal)) {
            needSave = false;
        }

        if (needSave) {
            SharedPreferences.Editor editor = pref.edit();

            // A critical save writes only its flag. An optional save also writes the server
            // strings, but a null string leaves any earlier stored value in place.
            if (isCriticalUpdate) {
                editor.putBoolean(PREFERENCE_CRITICAL_UPDATE, true);
            } else {
                editor.putBoolean(PREFERENCE_OPTIONAL_UPDATE, true);

                // Keep latest available version in server check state as local preference
                if (null != mLatestCcdVersion) {
                    editor.putString(PREFERENCE_LATEST_CCD_VERSION, mLatestCcdVersion);
                }

                if (null != mLatestAppVersion) {
                    editor.putString(PREFERENCE_LATEST_AP_VERSION, mLatestAppVersion);
                }
            }

            // The version codes are written in both cases, so a critical save also replaces the
            // codes that checkPrefVersion compares against.
            editor.putInt(PREFERENCE_UPDATE_AP_VERSION, currentApVersion);
            editor.putInt(PREFERENCE_UPDATE_CCD_VERSION, currentCcdVersion);
            // commit writes synchronously and returns whether it succeeded; no caller here uses
            // the result.
            return editor.commit();
        }

        return false;
    }
    
    /**
     * Removes all six update keys in a single commit; the Context parameter is not read.
     */
    public static void cleanUpdatePref(Context c, SharedPreferences pref){
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PREFERENCE_CRITICAL_UPDATE);
        editor.remove(PREFERENCE_OPTIONAL_UPDATE);
        editor.remove(PREFERENCE_UPDATE_AP_VERSION);
        editor.remove(PREFERENCE_UPDATE_CCD_VERSION);
        editor.remove(PREFERENCE_LATEST_AP_VERSION);
        editor.remove(PREFERENCE_LATEST_CCD_VERSION);
        editor.commit();
    }

}
