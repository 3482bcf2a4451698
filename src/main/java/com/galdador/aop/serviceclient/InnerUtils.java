/*
 * Holds stateless helpers for the service client: picking an external mount, detecting a
 * tablet-sized screen, asking a background task to update settings, querying installed packages,
 * reading the infra domain from a partner config file, building the photo upload directory list,
 * and comparing version names. getPhotoboxUploadDirs is the main flow: it creates two fixed
 * folders, merges camera and screenshot folders from every storage root, and passes them to
 * ensureExtPicStreamUploadPathValid. That method filters and caps the list, saves folders it could
 * not create in a shared preference, and broadcasts whether a content observer should start or
 * stop.
 */
package com.galdador.aop.serviceclient;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.aop.util.belvolia.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

class InnerUtils {
    private static final String LOG_TAG = "InnerUtils";

    /**
     * Caps only the external camera and screenshot paths accepted by
     * ensureExtPicStreamUploadPathValid; the two fixed folders are added outside this cap, so the
     * returned list can hold up to eight entries.
     */
    public final static int MAXIMUM_UPLOAD_PATH = 6;

    public static String getExternalStorageDirectory(Context context) {
        // Returns whichever mount the HashSet iterator yields first, and null when the set is null
        // or empty.
        HashSet<String> mounts = CcdSdkDefines.getExternalMounts(context);
        if (mounts != null && mounts.size() > 0) {
            return mounts.iterator().next();
        }
        else {
            return null;
        }
    }

    /**
     * Threshold in dp, compared against the smaller screen side on the older-platform branch
     * below.
     */
    private static final double TABLET_MIN_WIDTH_DB = 600;

    public static boolean isTablet(Context context) {
        boolean isTablet = false;
        // Below Honeycomb the method returns false without measuring anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

            WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

            Display display = wm.getDefaultDisplay();
            DisplayMetrics dm = new DisplayMetrics();
            display.getMetrics(dm);

            int widthPx = 0;
            int heightPx = 0;

            double widthDp;
            double heightDp;

            Class aClass1[] = new Class[1];
            aClass1[0] = android.graphics.Point.class;

            Point point = new Point();
            // This value was introoduced in 3.2 ("Honeycomb MR1")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                float smallestScreenWidthDp;
                smallestScreenWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

                // smallestScreenWidthDp is the smaller side in dp, so 600 counts as a tablet and
                // 599 does not, whatever the orientation.
                boolean sw600dp = (smallestScreenWidthDp >= 600);

                isTablet = sw600dp;
            }
            else {
                try {
                    // Display.getSize() is looked up by reflection
                    Method method = Display.class.getMethod("getSize", aClass1);
                    wm.getDefaultDisplay().getMetrics(dm);

                    Object[] args = {
                            point
                    };
                    method.invoke(display, args);
                    widthPx = point.x;
                    heightPx = point.y;
                }
                catch (Exception e) {
                    L.w(LOG_TAG, "local method getSize() not found");
                    e.printStackTrace();
                    widthPx = display.getWidth();
                    heightPx = display.getHeight();
                }

                // calculate widthDp and heightDp
                widthDp = (int)(0.5 + widthPx / dm.density);
                heightDp = (int)(0.5 + heightPx / dm.density);

                // Using the smaller side makes the result the same in portrait and landscape; in
                // the example above 533 is below 600, so that screen is not a tablet.
                double minWidthDp = Math.min(widthDp, heightDp);

                if (minWidthDp >= TABLET_MIN_WIDTH_DB)
                    isTablet = true;
            }
        }

        return isTablet;
    }

    private static final String EXTRA_INT_UPDATE_TYPE = "com.galdador.ccd.extra.EXTRA_INT_UPDATE_TYPE";

    public static void updateNetworkAndSyncSettings(Context context, boolean useLocalBroadcast, int type) {
        Intent intent = new Intent();
        // Both extras go into an otherwise empty intent; the process-type code is passed through
        // as it stands.
        intent.putExtra("bundle_process_type", 168);
        intent.putExtra(EXTRA_INT_UPDATE_TYPE, type);

        // The flag chooses how Utils.launchBackgroundTask dispatches the intent; this method only
        // builds it.
        Utils.launchBackgroundTask(context, useLocalBroadcast, intent);
    }

    /**
     * To get specific package version name of the package name
     *
     * @param ctx
     *            Context get context
     * @param packageName
     *            String package name
     * @return String null if package not found
     */
    public static String getPackageVersionName(Context ctx, String packageName) {
        String packageVersionName = null;
        PackageInfo pi;
        try {
            pi = ctx.getPackageManager().getPackageInfo(packageName, 0);
            // Stays null when the package is not installed, because NameNotFoundException is
            // caught and ignored.
            packageVersionName = pi.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        return packageVersionName;
    }

    // Checks whether the given package is installed
    public static boolean checkPackageExisted(Context context, String packageName) {
        // Starts as true and becomes false only when the lookup throws NameNotFoundException,
        // which is the sole signal that the package is absent.
        boolean bRet = true;
        if (context == null || packageName == null) {
            Log.e(LOG_TAG, "checkPackageExisted() error, invalid parameter");
            return false;
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.d(LOG_TAG, packageName + " is not installed");
            bRet = false;
            Log.i(LOG_TAG, "checkPackageExisted() package is installed, packageName = "
                    + packageName);
        }
        return bRet;
    }

    /**
     * read infraDomain from unified partner configuration: ccd.conf
     * @param context: Get and check Partner ID
     * @return domain
     */
    public static String getInfraDomainFromConfig(Context context) {

        // Returned when the partner ID is empty, when the file is missing, or when no line
        // mentions infraDomain.
        String defaultDomain = "cloud.vendor.example"; // default domain
        String domain = defaultDomain;
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String partnerId = PartnerAuthenticator.getPartnerId(context);

        // An empty partner ID returns the default at once, since the config path cannot be built
        // without it.
        if (TextUtils.isEmpty(partnerId)) {
            L.e(LOG_TAG, "Partner ID is not specified. Returns default domain.");
            return domain;
        }

        // For partner ID "p1" this yields "<external storage>/AOP/p1/conf/ccd.conf".
        String confPath = String.format("%s/AOP/%s/conf/ccd.conf", sdcardPath, partnerId);
        File confFile = new File(confPath);

        if (confFile.exists()) {
            try {
                FileInputStream fstream = new FileInputStream(confFile);
                DataInputStream in = new DataInputStream(fstream);
                BufferedReader br = new BufferedReader(new InputStreamReader(in));

                String strLine;

                while ((strLine = br.readLine()) != null) {
                    // Each matching line overwrites domain, so the last match in the file wins.
                    if (strLine.contains("infraDomain")) {
                        int index = strLine.indexOf('=');
                        // Takes the text after the first '=', so "infraDomain = a.example" becomes
                        // "a.example" after trim; a matching line with no '=' gives index -1, and
                        // the whole line is used.
                        String resultMsg = strLine.substring(index + 1);
                        if (resultMsg != null) {
                            domain = resultMsg.trim();
                        }
                    }
                }
                in.close();
                fstream.close();
            }
            catch (Exception e) {
                // The stack trace goes into a StringWriter and is dropped; domain keeps whatever
                // value was set before the failure.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
            }
        }
        return domain;
    }

    public static ArrayList<String> getPhotoboxUploadDirs(Context context) {

        ArrayList<String> dirs = new ArrayList<String>();

        String sceenshotPath = Constants.SCREENSHOT_FOLDER_PATH;
        String sendtoPicStream = CcdSdkDefines.ACER_DOWNLOAD_PATH + "SendPicStream/";
        ArrayList<String> extCameraPath = CcdSdkDefines.getCameraFolder(context);
        ArrayList<String> extCameraZenPhonePath = getZenPhoneCameraFolder(context);

        // Creates the two fixed folders if missing; the returned flag is not checked, so both are
        // added below even if creation failed.
        ensurePicStreamUploadPathValid(sceenshotPath);
        ensurePicStreamUploadPathValid(sendtoPicStream);

        // These two fixed folders are always the first two entries of the result.
        dirs.add(sceenshotPath);
        dirs.add(sendtoPicStream);

        // Camera folders come before the Screenshots folders, so when the six-path cap is reached
        // the camera folders are kept first.
        ArrayList<String> extPaths = new ArrayList<String>(extCameraPath);
        extPaths.addAll(extCameraZenPhonePath);
        dirs.addAll(ensureExtPicStreamUploadPathValid(extPaths, context));

        // Log all picstream directories
        Iterator<String> it = dirs.iterator();
        String path = "";
        while (it.hasNext()) {
            path = it.next();
            L.d(LOG_TAG, "Add UploadDir path = " + path);
        }

        return dirs;
    }

    public static ArrayList<String> getZenPhoneCameraFolder(Context context) {
        ArrayList<String> _return = new ArrayList<String>();
        HashSet<String> storageroots = CcdSdkDefines.getMountStorageRootPath();
        Iterator<String> it = storageroots.iterator();
        String path = null;
        while (it.hasNext()) {
            // Each storage root gets a Screenshots child, for example "/storage/sdcard1" becomes
            // "/storage/sdcard1/Screenshots".
            path = it.next() + "/" + "Screenshots";
            _return.add(path);
        }
        return _return;
    }

    private static boolean ensurePicStreamUploadPathValid(String path) {
        boolean bRet = false;
        if (path == null) {
            Log.e(LOG_TAG, "ensurePicStreamUploadPathValid() error, invalid input path");
            return bRet;
        }
        File file = new File(path);
        // The result of mkdirs is not checked, so any non-null path returns true.
        if (!file.exists()) {
            file.mkdirs();
        }

        bRet = true;
        return bRet;
    }

    private static List<String> ensureExtPicStreamUploadPathValid(List<String> extCameraPath,
            Context context) {
        // Clear the previously added queue.
        GlobalPreferencesManager.remove(context,
                "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH");

        // result holds only folders that exist or were just created; notNeedForceCreate collects
        // those mkdirs could not create, for the observer queue.
        List<String> result = new ArrayList<String>(); // The successfully added
                                                       // picstream direcotries.
        List<String> notNeedForceCreate = new ArrayList<String>(); // The un-created
                                                                   // direcotries. We
                                                                   // put them to the
                                                                   // observer
                                                                   // queue.

        for (String path : extCameraPath) {
            // Picstream direcotries only allow max 6 addition.
            if (result.size() >= MAXIMUM_UPLOAD_PATH) {
                L.w(LOG_TAG, "Maximum picstream directories of " + result.size()
                        + " reached, could not add " + path);
                // Once the cap is reached, the remaining paths are still visited but only logged,
                // never queued.
                continue;
            }

            // Null paths and media_rw paths are skipped.
            if (path == null || path.contains("media_rw")) {
                // Paths containing "media_rw" are skipped entirely, neither added nor queued.
                continue;
            }

            File file = new File(path);
            if (file.exists()) {
                result.add(path);
            }
            else {
                // A missing folder is accepted when mkdirs succeeds; otherwise it moves to the
                // queue.
                if (file.mkdirs()) {
                    result.add(path);
                }
                else {
                    L.i(LOG_TAG,
                            "The PicStream upload path doesn't exist and is not created, put to monitor queue. path: "
                                    + path);
                    notNeedForceCreate.add(path);
                }
            }
        }

        // Put the un-created picstream upload path to a shared preference for the content observer to
        // "monitor" automatically.
        if (notNeedForceCreate.size() > 0) {
            // The queue is stored as one colon-joined string: ["/x/DCIM", "/y/DCIM"] becomes
            // "/x/DCIM:/y/DCIM".
            StringBuilder sb = new StringBuilder("");

            Iterator<String> it = notNeedForceCreate.iterator();
            while (it.hasNext()) {
                String path = it.next();
                sb.append(path).append(":");
            }
            // Drops the trailing colon; the list is non-empty here, so at least one character
            // exists.
            sb.deleteCharAt(sb.length() - 1);

            GlobalPreferencesManager.putString(context,
                    "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH", sb.toString());

            // Broadcast the new queue to content observer.
            Intent intent = new Intent("com.galdador.ccd.action.START_CONTENT_OBSERVER");
            // Tells the content observer to start watching the queued paths just written.
            context.sendBroadcast(intent);
        }
        else {
            // Clear the queue.
            GlobalPreferencesManager.remove(context,
                    "com.galdador.ccd.pref.QUEUED_EXTERNAL_CAMERA_PATH");

            // Broadcast to content observer to stop itself.
            Intent intent = new Intent("com.galdador.ccd.action.STOP_CONTENT_OBSERVER");
            // With nothing queued, the preference is cleared again and the observer is told to
            // stop.
            context.sendBroadcast(intent);
        }

        return result;
    }

    /**
     * Compare 2 dot-separated version names component by component.
     *
     * @param version1 version name
     * @param version2 version name
     * @return the difference of the first differing numeric component, or -1/1 when one
     *         version has fewer components, or 0 if equal. Ex. 1.0.2.01 < 1.0.3.00
     */
    public static int compareVersionName(String version1, String version2) {
        // Null sorts below any non-null version, and two nulls are equal.
        if (version1 == null && version2 == null) {
            return 0;
        }
        if (version1 == null) {
            return -1;
        }
        if (version2 == null) {
            return 1;
        }

        String[] arr1 = version1.split("\\.");
        String[] arr2 = version2.split("\\.");

        int i = 0;
        // The loop runs to the end of the longer version, and the shorter one compares lower even
        // when its missing parts would be zero: "1.0" against "1.0.0" returns -1.
        while (i < arr1.length || i < arr2.length) {
            if (i >= arr1.length) {
                return -1;
            }
            if (i >= arr2.length) {
                return 1;
            }

            // try to parse both versions to integer and return the difference
            // (version1 - version2). if unparsable value is encountered, it's
            // assumed to be 0.
            int num1;
            try {
                num1 = Integer.parseInt(arr1[i]);
            }
            catch (NumberFormatException e) {
                // A non-numeric component counts as 0, so "1.beta" compares equal to "1.0".
                num1 = 0;
            }
            int num2;
            try {
                num2 = Integer.parseInt(arr2[i]);
            }
            catch (NumberFormatException e) {
                num2 = 0;
            }

            // return difference if one of the version numbers is greater than another
            if ((num1 - num2) != 0) {
                return num1 - num2;
            }
            i++;
        }
        // identical versions
        return 0;
    }
}
