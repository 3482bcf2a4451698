/*
 * Static helpers for the UI layer: toasts and dialogs, handling of sign-in result codes, handing
 * credentials to another package after a signature check, dotted version comparison, tablet
 * detection, sync gating, frame-animated progress images, package-to-type mapping, runtime
 * permission prompts and brand text substitution. isSyncMode chains the network check,
 * isNoSyncMode and the two dialog helpers, so at most one dialog appears per call.
 * postProcessLoginResult uses Utils to pick between a report dialog and a message dialog, and uses
 * the brand helpers for the title. showPermissionAlertDialog requests permissions with
 * REQUEST_GET_PERMISSIONS, so the calling activity's permission result handler must compare
 * against that code.
 */
package com.galdador.aop.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;

import java.lang.reflect.Method;

/**
 * Package-private and all static; the only state is the debug flag array.
 */
class InnerUtil {

    /**
     * Request code handed to ActivityCompat.requestPermissions; the activity's result callback
     * receives this same value.
     */
    final public static int REQUEST_GET_PERMISSIONS = 1;
    /**
     * Index into mDebugModeFlag, read through isDebugMode.
     */
    public static final int DEBUG_MODE_UPGRADE_FORCE_SERVER = 0;
    /**
     * Type values for showPermissionAlertDialog; any value other than NEED_STORAGE_PERMISSION
     * takes the account path, not only this one.
     */
    public static final int NEED_ACCOUNT_PERMISSION = 0;
    public static final int NEED_STORAGE_PERMISSION = 1;

    private final static String TAG = InnerUtil.class.getSimpleName();

    /**
     * One slot per DEBUG_MODE_ constant, and all slots start false; no code here writes to the
     * array.
     */
    private static boolean[] mDebugModeFlag = {
            false
            // mDebugModeFlag[0]: DEBUG_MODE_UPGRADE_FORCE_SERVER
    };

    /**
     * Out-of-range indexes return false instead of throwing, e.g. isDebugMode(5) or
     * isDebugMode(-1) with this one-slot array.
     */
    public static boolean isDebugMode(int index) {
        boolean result = false;
        Log.d(TAG, "check debug " + index);
        if (index >= 0 && mDebugModeFlag.length > index) {
            result = mDebugModeFlag[index];
        }
        return result;
    }

    public static void ToastMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Resolves the resource with getText, so styled text in the string resource keeps its spans.
     */
    public static void ToastMessage(Context context,int resId) {
        Toast.makeText(context, context.getText(resId), Toast.LENGTH_SHORT).show();
    }

    /**
     * Writes the same key that hasCameraRollSwitchKey tests, so a caller can tell a value never
     * set apart from one set to false.
     */
    public static void setCameraRollSwitch(Context context, boolean isAutoSync) {
        GlobalPreferencesManager
                .putBoolean(
                        context,
                        "preference_sync_cameraroll",
                        isAutoSync);
    }
    
    public static boolean hasCameraRollSwitchKey(Context context) {
        return GlobalPreferencesManager.hasKey(context,
                    "preference_sync_cameraroll");
    }

    /**
     * Same handling with no dismiss listener attached to the error dialogs.
     */
    public static void postProcessLoginResult(int resultCode, int from,
            Activity activity, View.OnClickListener listener, String email) {
        postProcessLoginResult(resultCode, from, activity, listener, email, null);
    }

    /**
     * Dispatches on resultCode: 0 finishes the activity with RESULT_OK, -30918 does nothing,
     * -30440 shows the EULA dialog wired to listener, and any other code shows an error dialog.
     * The dismiss listener is attached only to the two error dialogs, never to the EULA dialog.
     */
    public static void postProcessLoginResult(int resultCode, int from,
            Activity activity, View.OnClickListener listener, String email, DialogInterface.OnDismissListener onDismissListener) {

        // With no activity there is nothing to finish or attach a dialog to, so the method logs
        // and returns.
        if (activity == null) {
            Log.e(TAG, "postProcessLogin() error, activity is null");
            return;
        }

        Log.i(TAG, "postProcessLogin() resultCode = " + resultCode + ", from = " + from);

        if (resultCode == 0) {
            // Starts at 1 and is replaced only when from is 1, 2 or 4 and the launching intent
            // carries the extra.
            int endsBefore = 1;
            if ((from == 2) ||
                (from == 1) ||
                (from == 4)) {
                Intent inIntent = activity.getIntent();
                if (inIntent.hasExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE")) {
                    // getExtras cannot be null here because hasExtra just returned true.
                    Bundle extras = activity.getIntent().getExtras();
                    endsBefore = extras.getInt("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE");
                    Log.i(TAG, "postProcessLogin() endsBefore = " + endsBefore);
                }
            }
            // The result is set before finish so the caller's onActivityResult receives RESULT_OK.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
        else if (resultCode == -30918) {
            // user is already signed in, nothing to do
        }
        else if ((resultCode == -30440)) {
            // the user has to accept the EULA first
            SignInEulaDialog dialog = new SignInEulaDialog(activity);
            dialog.setOkClickListener(listener);
            dialog.show();
        }
        else {
            String errorMsg = Utils.errorCodeToMessage(resultCode, activity);
            // If the mapped message equals the default message for this code, a ReportDialog with
            // the email and code is shown; otherwise a MessageDialog with the mapped title and
            // message.
            if(errorMsg.equals(Utils.defaulatErrorMsg(resultCode,activity))) {
                ReportDialog dialog = new ReportDialog(
                        activity, PartnerAuthenticator.getTitleId(activity));
                dialog.setEmail(email);
                dialog.setErrorDescription(resultCode);
                if (onDismissListener != null) {
                    dialog.setOnDismissListener(onDismissListener);
                }
                dialog.show();
            } else {
                MessageDialog dialog = new MessageDialog(activity);
                String dialogTitle;
                // When a brand id is configured, the title goes through
                // getStringWithCustomizeBrand so the brand word is replaced.
                if (isCustomizeBrand(activity)) {
                    dialogTitle  = getStringWithCustomizeBrand(activity, Utils.errorCodeToTitleStringId(resultCode));
                } else {
                    dialogTitle  = activity.getString(Utils.errorCodeToTitleStringId(resultCode));
                }
                dialog.setDialogTitle(dialogTitle);
                dialog.setDialogMessage(errorMsg);
                if (onDismissListener != null) {
                    dialog.setOnDismissListener(onDismissListener);
                }
                dialog.show();
            }
        }
    }

    /**
     * Puts the user name, password and login status as extras and starts a fixed activity in the
     * manager package, but only after the signature check passes.
     */
    public static void sendUserInfoToOrbeManager(Context context,String user,String password,boolean isLoginSuccess) {

        if (context == null) {
            Log.e(TAG, "sendUserInfoToOrbeManager() error, context is null");
            return;
        }

        Log.d(TAG, "sendUserInfoToOrbeManager() loginStatus " + isLoginSuccess);

        // The password goes only to the manager signed with this app's own certificate.
        if (context.getPackageManager().checkSignatures(context.getPackageName(),
                "com.galdador.orbemanager") != PackageManager.SIGNATURE_MATCH) {
            // checkSignatures also returns a non-match code when the manager package is not
            // installed, so that case stops here too.
            Log.e(TAG, "sendUserInfoToOrbeManager() error, the manager is not signed as this app");
            return;
        }

        try {
              Intent intent = new Intent();
              intent.setClassName("com.galdador.orbemanager",
                      "com.galdador.orbemanager.ui.DiscoveredOrbePage");
              intent.putExtra("com.galdador.ccd.extra.EXTRA_USER_ID", user);
              intent.putExtra("com.galdador.ccd.extra.EXTRA_USER_PASSWORD", password);
              intent.putExtra("com.galdador.ccd.extra.EXTRA_LOGIN_STATUS", isLoginSuccess);
              // NEW_TASK allows starting from a non-Activity context; CLEAR_TASK clears the target
              // task so the page starts as its root.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
              context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
              // A missing target activity is only printed; the caller gets no signal.
              e.printStackTrace();
        }
    }

    /**
     * Returns false for a null context or name, or when getPackageInfo throws
     * NameNotFoundException, and true otherwise.
     */
    public static boolean checkPackageExisted(Context context, String packageName) {

        boolean isExisted = true;

        if (context == null || packageName == null) {
            Log.e(TAG, "checkPackageExisted() error, invalid parameter");
            isExisted = false;
            return isExisted;
        }
        try {
            context.getPackageManager().getPackageInfo(
                    packageName,
                    PackageManager.GET_ACTIVITIES);

        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, packageName + " is not installed");
            Log.i(TAG, "checkPackageExisted() package is installed, packageName = " + packageName);
            isExisted = false;
        }

        return isExisted;
    }

    /**
     * ACTION_MAIN with CATEGORY_HOME brings the launcher to the front; NEW_TASK is required when
     * context is not an Activity.
     */
    public static void launchHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        context.startActivity(intent);
    }

    public static void showSkipOobeDialog(Activity activity, DataAccessService mService) {
        SkipOobeDialog dialog = new SkipOobeDialog(activity, mService);
        dialog.show();
    }

    /**
     * Returns the shown dialog so the caller can keep it and dismiss it later.
     */
    public static Dialog showNoConnectionDialog(Context context) {
        NetworkErrorDialog dialog = new NetworkErrorDialog(context);
        dialog.setDialogTitle(R.string.connection_error_title);
        dialog.setDialogMessage(R.string.connection_error_message);
        dialog.setDialogLeftBtnText(R.string.button_cancel);
        dialog.setDialogRightBtnText(R.string.button_settings);
        dialog.show();
        return dialog;
    }

    /**
     * Returns true only when server is newer than local. Segments are compared left to right as
     * integers, with missing segments read as 0. Example: "1.2" vs "1.2.1" compares 1=1, 2=2, then
     * 0<1, giving true; "1.10" vs "1.9" stops at 10>9, giving false; equal versions give false. A
     * segment that is not a number, including an empty one, makes Integer.valueOf throw
     * NumberFormatException.
     */
    public static boolean calcVersion(String local, String server) {
        boolean ret = false;

        String[] array_local = local.split("\\.");
        String[] array_server = server.split("\\.");

        // split drops trailing empty strings, so a local string made only of dots, such as ".",
        // yields an empty array and takes the else branch.
        if (array_local != null && array_local.length > 0) {

            // Looping to the longer length pads the shorter version with zeros, so "2" and "2.0"
            // count as equal.
            int len = Math.max(array_local.length, array_server.length);

            for (int i = 0; i < len; i++) {

                int local_num = i < array_local.length ? Integer.valueOf(array_local[i]) : 0;
                int server_num = i < array_server.length ? Integer.valueOf(array_server[i]) : 0;

                if (local_num > server_num) {
                    break;

                }

                else if (local_num < server_num) {

                    ret = true;

                    break;

                }

            }

            Log.i(TAG, "calcVersion() hasNewVersion = " + ret);

        }

        else {

            Log.e(TAG, "calcVersion() incorrect local app version, treat as no update");

        }
        return ret;
    }

    /**
     * Smallest-width threshold in dp; 600 is the usual tablet boundary on Android.
     */
    private static final double TABLET_MIN_WIDTH_DB = 600;
    /**
     * Always false below API 11. From API 13 it reads smallestScreenWidthDp from the
     * configuration; on API 11 and 12 it computes the value from the display's pixel size and
     * density.
     */
    public static boolean isTablet(Context context) {

        boolean result = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Display display = ((WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            double smallestWidthDp;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                // For device API level 13 or later
                smallestWidthDp = context.getResources()
                        .getConfiguration().smallestScreenWidthDp;
            } else {
                // For device from API level 11 to 12
                int widthPx;
                int heightPx;
                Class[] clsParams = new Class[1];
                Point size = new Point();
                clsParams[0] = Point.class;
                try {
                    // Display.getSize is looked up by reflection; if the lookup or call fails, the
                    // deprecated getWidth and getHeight give the size.
                    Method method = Display.class.getMethod("getSize", clsParams);
                    display.getMetrics(metrics);
                    Object[] argObjs = new Object[1];
                    argObjs[0] = size;
                    method.invoke(display, argObjs);
                    widthPx = size.x;
                    heightPx = size.y;
                } catch (Exception e) {
                    L.w(TAG, "local method getSize() not found");
                    e.printStackTrace();
                    widthPx = display.getWidth();
                    heightPx = display.getHeight();
                }
                // Pixels become dp rounded to the nearest integer, e.g. 1280x800 at density 1.5
                // gives 853 and 533, so the smallest width is 533 and the device is not a tablet.
                double widthDp = (int) (widthPx / metrics.density + 0.5);
                double heightDp = (int) (heightPx / metrics.density + 0.5);
                // Taking the smaller axis makes the result the same in portrait and landscape.
                smallestWidthDp = Math.min(widthDp, heightDp);
            }
            result = (smallestWidthDp >= TABLET_MIN_WIDTH_DB);
        }
        return result;
    }

    /**
     * True only when the network is connected and the power mode allows sync. Otherwise it shows
     * the matching dialog and returns false. The network is checked first, so without a connection
     * the power-mode dialog never appears.
     */
    public static boolean isSyncMode(Context context) {

        boolean ret = false;
        NetworkUtility network = new NetworkUtility(context);

        if (!network.isNetworkConnected()) {
            InnerUtil.showNoConnectionDialog(context);
            Log.e(TAG, "network connection error");
        } else if (isNoSyncMode(context)) {
            InnerUtil.showPowerModeNoSyncDialog(context);
            Log.e(TAG, "current power mode is no-sync");
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * When no power mode state is stored yet, it broadcasts a request for it and returns false, so
     * sync is allowed until a state exists. A stored value of 1 means no-sync; the default 2 is
     * never read, because the key is known to exist.
     */
    public static boolean isNoSyncMode(Context context)
    {
        boolean ret = false;

        if (!GlobalPreferencesManager.hasKey(context, "power_mode_state"))
        {
            // ask for the power mode state to be stored
            Intent intent = new Intent("com.galdador.ccd.action.ACTION_UPDATE_POWER_MODE");
            context.sendBroadcast(intent);
        }
        else
        {
            ret = GlobalPreferencesManager.getInt(context,
                    "power_mode_state",
                    2)
                    == 1;
        }

        return ret;
    }

    /**
     * Built like showNoConnectionDialog and also returned so the caller can dismiss it.
     */
    public static Dialog showPowerModeNoSyncDialog(Context context) {

        PowerModeNoSyncDialog dialog = new PowerModeNoSyncDialog(context);
        dialog.setDialogTitle(R.string.powermode_nosync_title);
        dialog.setDialogMessage(R.string.powermode_nosync_message);
        dialog.setDialogLeftBtnText(R.string.button_cancel);
        dialog.setDialogRightBtnText(R.string.powermode_nosync_btn_wifi);
        dialog.show();

        return dialog;

    }

    /**
     * Null-safe. The animation start is posted so it runs on the view's message queue after the
     * view is set visible; the drawable must be an AnimationDrawable or the cast throws.
     */
    public static void showProgressbar(final ImageView progressBar, boolean isShow) {

        if(progressBar != null) {
            if(isShow) {
                progressBar.setVisibility(View.VISIBLE);

                progressBar.post(new Runnable() {
                    public void run() {
                        AnimationDrawable frameAnimation =
                                (AnimationDrawable) progressBar.getDrawable();
                        // Calling stop before start rewinds a stopped animation to its first
                        // frame.
                        if (!frameAnimation.isRunning()) {
                            frameAnimation.stop();
                            frameAnimation.start();
                        }
                    }
                });

            } else {

                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Has no null check. It starts the animation only for VISIBLE on API 13 or lower; on newer
     * versions it only sets the visibility.
     */
    public static void showProgressbar(final ImageView progressBar, int visibility) {
        progressBar.setVisibility(visibility);
        if (visibility == View.VISIBLE && Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB_MR2) {
            progressBar.post(new Runnable() {
                public void run() {
                    AnimationDrawable frameAnimation =
                            (AnimationDrawable) progressBar.getDrawable();
                    if (!frameAnimation.isRunning()) {
                        frameAnimation.start();
                    }
                }
            });
        }

    }

    /**
     * Classifies an installed app by the package name in its ApplicationInfo.
     */
    public static int getAcerCloudAppType(ApplicationInfo info) {
        String packagename = info.packageName;
        return getAppType(packagename);
    }

    /**
     * Matches by substring, so any package containing a prefix gets its type, e.g.
     * "com.galdador.ccd.tools" gives 5. The first matching branch wins, in the order written.
     */
    public static int getAppType(String packagename) {
        // -1 means the package is not a known app
        int type = -1;

        if (packagename.contains("com.galdador.c5music")) {
            type = 0;
        } else if (packagename.contains("com.galdador.c5video")) {
            type = 1;
        } else if (packagename.contains("com.galdador.c5photo")) {
            type = 2;
        } else if (packagename.contains("com.galdador.remotefiles")) {
            type = 3;
        } else if (packagename.contains("com.docSaveNGo")) {
            type = 4;
        } else if (packagename.contains("com.galdador.ccd")) {
            type = 5;
        }
        return type;
    }

    @SuppressWarnings("deprecation")
    public static void showPermissionAlertDialog(final Activity activity, final int type) {
        // A finishing activity can no longer show a dialog, so the method returns without one.
        if (activity  == null || activity.isFinishing()) {
            return;
        }
        String msg = "";
        if (type == NEED_STORAGE_PERMISSION) {
            msg = activity.getString(R.string.need_permission_storage,
                    activity.getString(R.string.app_name));
        } else {
            msg = activity
                    .getString(R.string.need_permission_account, activity.getString(R.string.app_name));
        }

        // Wrapping the activity applies the device default dialog theme regardless of the
        // activity's own theme.
        Context themeContext = new ContextThemeWrapper(activity,
                android.R.style.Theme_DeviceDefault_Dialog);
        AlertDialog dialog = new AlertDialog.Builder(themeContext).create();
        dialog.setMessage(msg);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE,
                activity.getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String requestPermission = "";
                        if (type == NEED_STORAGE_PERMISSION) {
                            requestPermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                        } else {
                            requestPermission = Manifest.permission.GET_ACCOUNTS;
                        }
                        // shouldShowRequestPermissionRationale returns false both before the first
                        // request and after a permanent denial, so both cases open the app's
                        // settings page instead of the system prompt.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                                requestPermission)) {
                            ActivityCompat.requestPermissions(activity,
                                    new String[] {
                                           requestPermission
                                    },
                                    REQUEST_GET_PERMISSIONS);
                        } else {
                            Intent intent = new Intent(
                                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    }
                });
        // The empty listener still adds a Cancel button, which dismisses the dialog by default.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE,
                activity.getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.show();
    }

    /**
     * Loads the string and replaces each occurrence of the fixed brand word with aop_brand_id; if
     * aop_brand_id is empty, the string comes back unchanged.
     */
    public static String getStringWithCustomizeBrand(Context context, int resId) {
        String brand = context.getString(resId);
        String customizeBrand = context.getString(R.string.aop_brand_id);
        if (customizeBrand.length() > 0) {
            brand = brand.replace("Acer", customizeBrand);
        }
        return brand;
    }

    /**
     * Same substitution applied to text the caller already has.
     */
    public static String getStringWithCustomizeBrand(Context context, String brand) {
        String customizeBrand = context.getString(R.string.aop_brand_id);
        if (customizeBrand.length() > 0) {
            brand = brand.replace("Acer", customizeBrand);
        }
        return brand;
    }

    /**
     * True when aop_brand_id is non-empty; this is the same test the two substitution helpers
     * make.
     */
    public static boolean isCustomizeBrand(Context context) {
        String customizeBrand = context.getString(R.string.aop_brand_id);
        if (customizeBrand.length() > 0)
            return true;
        else
            return false;
    }
}
