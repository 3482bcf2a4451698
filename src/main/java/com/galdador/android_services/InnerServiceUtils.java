/*
 * Groups static helpers and shared constants for the service: preference keys, broadcast actions,
 * timing periods and limits. The device ID, the mobile-sync flag and the picture-stream download
 * path are read and written through GlobalPreferencesManager, so their values persist outside this
 * class. Storage helpers choose an external mount or cache directory, create folders and a
 * .nomedia marker, total directory sizes and copy files. The remaining helpers read an infraDomain
 * entry from a per-partner config file, look up a package's version name and compare dotted
 * version strings; none needs another to be called first.
 */
package com.galdador.android_services;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.ui.UnlinkDialogLikeActivity;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Constants;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;

public class InnerServiceUtils {
    private static final String TAG = InnerServiceUtils.class.getSimpleName();
    
    /**
     * Read as seconds, these periods come to a day (24*60*60 = 86400) and fifteen minutes (15*60 =
     * 900).
     */
    public static final long CHECK_LIFECYCLE_CONTROL_PERIOD_TIME = 24 * 60 * 60; // 1 day
    public static final long REGISTRATION_RETRY_PERIOD_TIME = 24 * 60 * 60; // 1 day
    public static final long BACKGROUND_KEEPALIVE_PERIOD_TIME = 15 * 60; // 15 minutes

    public static final String PREFERENCE_POWER_MODE = "power_mode_state";

    public static final String PREFERENCE_CLOUD_PC_USER_ID = "cloud_user_id";
    public static final String PREFERENCE_CLOUD_PC_CONNECTION_STATE = "cloud_pc_device_connection_state";
    public static final String PREFERENCE_CLOUD_PC_DEVICE_NAME = "cloud_pc_device_name";
    public static final String PREFERENCE_CLOUD_PC_DEVICE_ID = "cloud_pc_device_id";
    public static final String PREFERENCE_PICSTREAM_DATASET_ID = "pcs_dataset_id";

    public static final String APP_PACKAGE_MUSIC = "com.galdador.c5music";

    public static final String BROADCAST_MESSAGE_CHECK_LIFECYCLE_CONTROL = "com.galdador.ccd.intent.MESSAGE_CHECK_LIFECYCLE_CONTROL";
    public static final String BROADCAST_MESSAGE_REGISTRATION_RETRY = "com.galdador.ccd.intent.BROADCAST_MESSAGE_REGISTRATION_RETRY";
    public static final String BROADCAST_MESSAGE_BACKGROUND_KEEPALIVE = "com.galdador.ccd.intent.BROADCAST_MESSAGE_BACKGROUND_KEEPALIVE";
    public static final String BROADCAST_MESASGE_REMOVE_DEVICE_STATE_DELAYED = "com.galdador.ccd.BROADCAST_MESASGE_REMOVE_DEVICE_STATE_DELAYED";

    public static final String MUSIC_MEDIA_SYNC_INTENT_FILTER = "com.galdador.c5music.CLOUDMEDIASYNCSERVICE";
    public static final String PHOTO_MEDIA_SYNC_INTENT_FILTER = "com.galdador.c5photo.CLOUDMEDIASYNCSERVICE";
    public static final String VIDEO_MEDIA_SYNC_INTENT_FILTER = "com.galdador.c5video.CLOUDMEDIASYNCSERVICE";

    public static final String DEFAULT_CAMERAROLL_PATH = "CameraRoll/";

    public static final String PREFERENCE_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.prefs.PREFERENCE_MOBILE_NETWORK_SYNCING";

    public static final String PREFERENCE_PICSTREAM_CR_DOWN_PATH = "com.galdador.ccd.pref.PICSTREAM_CR_DOWN_PATH";

    public static final String EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING = "com.galdador.ccd.extra.EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING";

    public static final String EXTRA_INT_UPDATE_TYPE = "com.galdador.ccd.extra.EXTRA_INT_UPDATE_TYPE";
    public static final String EXTRA_MEDIA_EJECT = "com.galdador.ccd.extra.EXTRA_MEDIA_EJECT";

    public static final int ACTION_SYNC_CLOUDMEDIA = 0;

    public static final int CAMERASYNC_DOWNLOAD_MAXFILES = 1000;

    public static final int STOP_SERVICE_DELAY = 50;
    public static final String NO_MEDIA_FILE_NAME = ".nomedia";

    public static final int CONNECT_TIMEOUT = 40 * 1000;
    public static final int SOCKET_BUFFER_SIZE = 8192;

    public static final int LAUNCH_PHOTO_NOTIFY_ID = 161;

    /**
     * The digit separator makes this the int 2310001.
     */
    public static final int SUPPORT_PICSTREAM_PATH_SETUP_PHOTO_VERSION_CODE = 231_0001;


    /**
     * These three methods share the same literal key; getMyDeviceId returns 0 when nothing is
     * stored, so hasMyDeviceId is how to tell an absent ID from a stored 0.
     */
    public static boolean hasMyDeviceId(Context context) {
        return GlobalPreferencesManager.hasKey(context, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID");
    }

    public static long getMyDeviceId(Context context) {
        return GlobalPreferencesManager.getLong(context, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", 0);
    }

    public static void setMyDeviceId(Context context, long deviceId) {
        GlobalPreferencesManager.putLong(context, "com.galdador.ccd.prefs.PREFERENCE_MY_DEVICE_ID", deviceId);
    }

    public static void showUnlinkDialog(Context context) {
        Intent dialogIntent = new Intent();
        dialogIntent.setClassName(context.getPackageName(), UnlinkDialogLikeActivity.class.getName());
        // FLAG_ACTIVITY_NEW_TASK is added to the existing flags because starting an activity from
        // a context that isn't an Activity requires it; the target is named by class within the
        // caller's own package.
        dialogIntent.setFlags(dialogIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(dialogIntent);
    }

    public static String getExternalStorageDirectory(Context context) {
        String path = null;
        HashSet<String> sets = CcdSdkDefines.getExternalMounts(context);
        if (sets != null && sets.size() > 0) {
            // HashSet iteration order is unspecified, so with several mounts the one returned
            // isn't fixed; a null or empty set leaves the result null.
            path = (String) sets.iterator().next();
        }
        return path;
    }

    /**
     * Returns absolute path to application-specific directory on a
     * shared/external storage device where the application can place cache
     * files it owns. These files are internal to the applications, and not
     * typically visible to the user as media.
     *
     * @return The path of the directory holding application cache files,
     * or null if external cache dir is unavailable.
     * @param context
     */
    public static String getExternalCacheDirs(Context context) {
        String cachePath = null;
        // On KitKat and later only the second entry, the first secondary storage, is used: an
        // array of length 0 or 1, or a null second entry for storage that isn't available, gives
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //The first element of cachePaths [0], means Path | /storage/emulated/xxx/xxx/cache/
            //the second element of cachePaths [1], means Path | /storage/_removable_/xxx/xxx/cache/
            File[] cachePaths = context.getExternalCacheDirs();
            if (cachePaths != null && cachePaths.length > 1) {
                if (cachePaths[1] == null) {
                    L.e(TAG, "external cache dir list is not empty, but cachePaths[1] is null.");
                }
                else {
                    cachePath = cachePaths[1].getAbsolutePath();
                }
            }
        }
        else {
            // Older releases build the path by hand: a mount of /mnt/sdcard and package
            // com.example.app give /mnt/sdcard/Android/data/com.example.app/cache, which is
            // created if absent; null is returned when mkdirs fails.
            cachePath = getExternalStorageDirectory(context);
            if (cachePath != null) {
                if (!cachePath.endsWith("/")) {
                    cachePath += "/";
                }

                cachePath = String.format("%sAndroid/data/%s/cache", cachePath, context
                        .getApplicationInfo().packageName);

                final File cache = new File(cachePath);
                if (!cache.exists()) {
                    if (!cache.mkdirs()) {
                        cachePath = null;
                    }
                }
            }
        }
        return cachePath;
    }

    /**
     * Null stays null; "a/b" becomes "a/b/", and "a/b/" is returned as is.
     */
    public static String includeTrailingPathDelimitor(String path) {
        if (path == null) {
            return null;
        }
        else {
            if (!path.endsWith("/")) {
                path += "/";
            }
            return path;
        }
    }

    public static boolean getMobileNetworkSyncing(Context context) {
        // False until a value has been stored under PREFERENCE_MOBILE_NETWORK_SYNCING.
        return GlobalPreferencesManager.getBoolean(context, PREFERENCE_MOBILE_NETWORK_SYNCING, false);
    }

    public static boolean getBackgroundDataSettings(Context context) {
        boolean isBackgroundDataEnabled = false;

        // From Ice Cream Sandwich on, the result is whether the active network is connected,
        // according to NetworkUtility, rather than the background-data setting read on older
        // releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            NetworkUtility nu = new NetworkUtility(context);
            isBackgroundDataEnabled = nu.isActiveNetworkConnected();
        }
        else {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            isBackgroundDataEnabled = cm.getBackgroundDataSetting();
        }
        return isBackgroundDataEnabled;
    }

    public static void createNomediaFileForCameraRoll(boolean mustExist) throws IOException {
        try {
            // The marker's file name is appended directly to this folder path, which ends in
            // "CameraRoll/".
            final String folderPath = Constants.DEFAULT_FOLDER_PATH + DEFAULT_CAMERAROLL_PATH;

            File sourceFolder = new File(folderPath);
            if (!sourceFolder.exists()) {
                // With mustExist, a missing folder means nothing is created; otherwise the folder
                // is made first. If mkdirs fails, createNewFile then throws an IOException, which
                // the catch below logs rather than passing it to the caller.
                if (mustExist) {
                    return;
                }
                else {
                    sourceFolder.mkdirs();

                }
            }

            final String filePath = folderPath + InnerServiceUtils.NO_MEDIA_FILE_NAME;
            File nomedia = new File(filePath);
            // An existing .nomedia file is left untouched, so calling again changes nothing.
            if (!nomedia.exists()) {
                nomedia.createNewFile();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "createNomediaFileForCameraRoll() IOException. e = " + e);
        }
    }

    public static boolean mkdirs(String path) {
        File outputDiectory = new File(path);
        if (outputDiectory != null) {
            if (!outputDiectory.exists()) {
                outputDiectory.mkdirs();
            }
        }

        // The result is whether anything exists at path afterwards, so an existing regular file
        // there also yields true; a null path makes the File constructor throw
        // NullPointerException.
        return outputDiectory.exists();
    }

    @SuppressWarnings("deprecation")
    public static boolean checkStorageAvailable(String path) {
        boolean bAvailable = false;

        if (path == null) {
            L.w(TAG, "path is null");
        }
        else {
            try {
                // A path is available only when its filesystem reports a positive block count; a
                // null path or an IllegalArgumentException from StatFs gives false.
                StatFs stat = new StatFs(path);
                L.i(TAG, "stat = " + (stat!=null?stat:"null") + ", blockcount = " + (stat!=null?stat.getBlockCount():"unknown"));
                bAvailable = (stat != null && stat.getBlockCount() > 0);
            }
            catch (IllegalArgumentException ex) {
                L.w(TAG, "Stat path occurs error, message: " + ex.getMessage());
            }
        }

        return bAvailable;
    }

    /**
     * Recursively sums the lengths of regular files; a path that is missing or isn't a directory
     * gives 0. When filePaths is non-null, each regular file is appended in listing order.
     * Example: a.txt of 10 bytes plus sub/b.txt of 5 bytes returns 15 and adds both files.
     */
    public static long calcDirSizeAndGetFilePaths(String path, ArrayList<File> filePaths) {
        long dirSize = 0;
        final File dir = new File(path);
        if (dir.exists() && dir.isDirectory()) {
            Log.i(TAG, "file.length() = " + dir.length());
            final File[] files = dir.listFiles();
            // listFiles() returns null when the directory can't be read
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // A subdirectory adds only the total of its contents, never its own
                        // length.
                        dirSize += calcDirSizeAndGetFilePaths(file.getAbsolutePath(), filePaths);
                    }
                    else {
                        dirSize += file.length();
                        if (filePaths != null) {
                            filePaths.add(file);
                        }
                    }
                }
            }
        }
        return dirSize;
    }

    public static void copy(String src, String dst) throws IOException {
        copy(new File(src), new File(dst));
    }

    public static void copy(File src, File dst) throws IOException {
        // A missing source returns quietly, without creating dst or its parent.
        if (!src.exists()) return;

        // Parent folders are created first, since FileOutputStream can't open a file whose
        // directory doesn't exist.
        if (!dst.getParentFile().exists()) {
            dst.getParentFile().mkdirs();
        }

        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        int size = 8192;
        byte[] buf = new byte[size];
        int len;
        // read() returns -1 at end of stream, which ends the loop; each pass writes only the len
        // bytes actually read into the 8192-byte buffer.
        while((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }

        in.close();
        out.close();
    }

    public static void writePicStreamDownloadPath(final Context context, final String picStreamDownloadPath) {
        GlobalPreferencesManager.putString(context, PREFERENCE_PICSTREAM_CR_DOWN_PATH, picStreamDownloadPath);
    }

    public static String readPicStreamDownloadPath(Context context) {
        // Null when no path has been written.
        return GlobalPreferencesManager.getString(context, PREFERENCE_PICSTREAM_CR_DOWN_PATH, null);
    }

    public static String getInfraDomainFromConfig(Context context) {
        // This default is returned when no partner ID is set, when the config file is absent, or
        // when no line mentions infraDomain.
        String infraDomain = "cloud.vendor.example"; //default value if not found
        String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        String partnerId = PartnerAuthenticator.getPartnerId(context);
        if (TextUtils.isEmpty(partnerId)) {
            L.e(TAG, "Partner ID is not specified. Returns default domain.");
            return infraDomain;
        }
        // The config is read from <external storage>/AOP/<partnerId>/conf/ccd.conf.
        String configFilePath = String.format("%s/AOP/%s/conf/ccd.conf", sdcardPath, partnerId);
        File configFile = new File(configFilePath);
        if (configFile.exists()) {
            FileInputStream fis = null;
            DataInputStream in = null;
            BufferedReader br = null;
            try {
                fis = new FileInputStream(configFile);
                in = new DataInputStream(fis);
                br = new BufferedReader(new InputStreamReader(in));
                String strLine;

                //Read File Line By Line
                while ((strLine = br.readLine()) != null)   {
                    // Each line containing infraDomain overwrites the value, so the last such line
                    // wins. The value is the trimmed text after the first '=': "infraDomain =
                    // a.example " gives "a.example". With no '=', indexOf returns -1 and
                    // substring(0) takes the whole line.
                    if (strLine.contains("infraDomain")) {
                        int index = strLine.indexOf('=');
                        String temp = strLine.substring(index + 1);
                        if (temp != null) {
                            infraDomain = temp.trim();
                        }
                    }
                }

                //Close the input stream
                if (fis != null) {
                    fis.close();
                }
                if (in != null) {
                    in.close();
                }
            }
            catch (Exception ex) {
                // An exception while reading keeps the domain found up to that point, or the
                // default.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
            }
        }
        return infraDomain;
    }

    //Return null on errors
    public static String getPackageVersionName(Context context, String packageName) {
        String versionName = null;
        try {
            // Only NameNotFoundException is caught; a package whose versionName is null also
            // yields null.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            // ignore
        }

        return versionName;
    }

    /**
     * Nulls sort before any string, and two nulls are equal. Otherwise the dotted tokens are
     * compared numerically from left to right, with a non-numeric token counting as 0. The result
     * is the difference of the first unequal pair, not just its sign: "1.10" vs "1.9" gives 10 - 9
     * = 1, and "2.0" vs "5.0" gives -3.
     */
    public static int compareVersionName(String lhs, String rhs) {
        int result = 0;

        if (lhs == null && rhs == null) {
            return 0;
        }
        else if (lhs == null) {
            return -1;
        }
        else if (rhs == null) {
            return 1;
        }

        String[] tokens1 = lhs.split("\\.");
        String[] tokens2 = rhs.split("\\.");

        int nLength = tokens1.length > tokens2.length ? tokens1.length : tokens2.length;

        for (int i = 0; i < nLength; i++) {
            // The side that runs out of tokens first is the smaller, even when the other side's
            // extra tokens are zero: "1.2" vs "1.2.0" gives -1.
            if (i >= tokens1.length) {
                result = -1;
                break;
            }
            else if (i >= tokens2.length) {
                result = 1;
                break;
            }

            int int1 = 0;
            int int2 = 0;
            try {
                int1 = Integer.parseInt(tokens1[i]);
            }
            catch (NumberFormatException e) {
                //ignore
            }

            try {
                int2 = Integer.parseInt(tokens2[i]);
            }
            catch (NumberFormatException e) {
                //ignore
            }

            result = int1 - int2;
            if (result != 0) break;
        }
        return result;
    }
}
