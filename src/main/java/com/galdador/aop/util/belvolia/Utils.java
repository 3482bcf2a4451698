/*
 * Static helpers for an Android app. They keep sign-in flags in the default shared preferences,
 * delete file trees or rename cache folders aside, turn numeric error codes into string resources,
 * and decide whether background work goes to a separate portal package or to this app's own
 * service. Each method stands alone and takes a Context when it needs preferences, resources, the
 * package manager or the content resolver. isUsePortal chains PartnerAuthenticator, AccountApi,
 * isAppInSystemPrivApp, acerIdExists and getUsePortal, and launchBackgroundTask takes a boolean of
 * the same name that picks between those two targets. errorCodeToMessage falls back to
 * defaulatErrorMsg and sends some texts through the brand helpers at the end of the class.
 */
package com.galdador.aop.util.belvolia;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android_services.CcdiService;
import com.galdador.android_services.InnerServiceUtils;
import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * All members are static and no field is per instance, so the class is used without creating an
 * instance.
 */
public class Utils {

    private static final String LOG_TAG = "Utils";
    /**
     * Compared against the installed portal package's versionCode in isUsePortal. A versionCode at
     * or above this value makes the decision depend on the stored preference read by getUsePortal
     * instead of defaulting to true.
     */
    private static long PORTAL_Q2_2014_VERSION = 3000000;
    
    /**
     * Get the cached user name from shared preference
     * 
     * @param context The context running this method
     */
    public static String getCachedUserName(Context context) {
        // Reads the same key that cacheUserName writes, and returns an empty string, not null,
        // when nothing has been cached yet.
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        return settings.getString("setting_userName", "");
    }

    public static void cacheUserName(String userName, Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("setting_userName", userName);
        // commit writes the preference file synchronously on the calling thread; its boolean
        // success result is ignored here.
        editor.commit();
    }

    /**
     * Check if the current user is the first time to use this app.
     * @param context The context running this method
     */
    public static boolean isFirstTimeUser(Context context) {
        // A missing key yields true, so a fresh install counts as a first-time user until
        // cacheFirstTimeUser(false, ...) stores otherwise.
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);

        // consider as first time login user by default
        return settings.getBoolean("setting_isFirstTimeUser", true); 
    }

    /**
     * Writes the key read by isFirstTimeUser; storing true makes the app treat the user as new
     * again.
     */
    public static void cacheFirstTimeUser(boolean isFirstTimeLoginUser, Context context) {
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("setting_isFirstTimeUser", isFirstTimeLoginUser);
        editor.commit();
    }

    /**
     * Notify the given path to media scanner.
     * 
     * @param applicationContext
     *            The context will be used to broadcast the intent.
     * @param fullpath
     *            Full path of the item
     */
    public static void broadcastMediaScanIntent(Context applicationContext, String fullpath) {
        File f = new File(fullpath);
        String finalPath;
        // getCanonicalPath resolves '.' and '..' segments and symbolic links, so
        // /sdcard/DCIM/../Pictures/a.jpg becomes /sdcard/Pictures/a.jpg before it is turned into a
        // URI; on IOException the caller's path is used unchanged.
        try {
            finalPath = f.getCanonicalPath();
        } catch (IOException e1) {
            finalPath = fullpath;
        }
        Uri uri = Uri.parse("file://" + finalPath);
        Intent intent;
        Log.i(LOG_TAG, "Broadcasting media scan intent: fullpath=" + fullpath + ", uri=" + uri);

        // ACTION_MEDIA_SCANNER_SCAN_FILE asks the platform media scanner to index the single file
        // named by the data URI.
        intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(uri);
        applicationContext.sendBroadcast(intent);
    }

    /**
     * Checks if a string contains any chars of another string.
     * 
     * @param toSearch
     *            The string to search.
     * @param chars
     *            The chars to search for.
     * @return true if toSearch contains one or more chars in "chars", false
     *         otherwise
     */
    public static boolean containsChars(String toSearch, String chars) {

        String c;

        // Each char of toSearch becomes a one-char String so String.contains can test it against
        // chars. For toSearch "a/b" and chars "/\\" the loop returns true at index 1. An empty
        // toSearch returns false without touching chars. A null toSearch throws
        // NullPointerException, as does a null chars when toSearch is non-empty.
        for (int i = 0; i < toSearch.length(); i++) {
            c = toSearch.charAt(i) + "";
            if (chars.contains(c)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Deletes all paths as well as the path itself if deleteSelf is true, will
     * warn but not error on failure
     * 
     * @param dir
     *            The directory to delete
     * @param deleteSelf
     *            Also delete the directory specified by dir or keep the
     *            directory
     * @return true if successfully deleted, false if failed to delete all files
     */
    public static boolean deletePath(File dir, boolean deleteSelf) {
        // Starts true and only ever turns false, so one failed child anywhere in the tree makes
        // the whole call return false while the rest of the tree is still attempted.
        boolean success = true;
        // listFiles returns null when the directory cannot be read, which counts as a failure to
        // delete its contents.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            success = files != null;
            for (int i = 0; files != null && i < files.length; i++) {
                // Children are always deleted along with their own contents, whatever deleteSelf
                // says; deleteSelf only controls the top-level dir.
                if (!deletePath(files[i], true)) {
                    Log.w(LOG_TAG, "Failed to delete " + files[i].getPath());
                    success = false;
                }
            }
        }

        // Runs after the children are gone, because File.delete on a directory only succeeds when
        // it is empty. For a plain file argument only this step applies, so with deleteSelf false
        // the file is left in place and true is returned.
        if (deleteSelf == true && dir.delete() == false) {
            success = false;
        }

        return success;
    }

    /**
     * Checks if a string is null, empty, or contains only spaces
     * 
     * @param source
     *            The source string
     * @return true if string is null or empty or contains only spaces
     */
    public static boolean isStringEmpty(String source) {
        // trim strips every leading and trailing char up to and including U+0020, so tabs and
        // newlines count as empty too: "\t \n" returns true, " a " returns false.
        return (source == null || source.trim().length() == 0);
    }

    /**
     * Checks if a string is not null, empty, or contains only spaces This is a
     * negation of isStringEmpty
     * 
     * @param source
     *            The source string
     * @return true if string is not null and not empty
     */
    public static boolean isStringNotEmpty(String source) {
        // A null source returns false here.
        return !isStringEmpty(source);
    }

    public static int errorCodeToTitleStringId(int errorCode) {
        // Every branch of the switch overwrites this, and the default branch catches any unlisted
        // code, so the returned id is never 0.
        int titleId = 0;

        // Several codes map to one dialog title resource. Some of them, such as -9611, 5002 and
        // 5006, also have cases in errorCodeToMessage, so the title and the message for one
        // failure come from two separate switches that have to be edited together.
        switch (errorCode) {
        case -32262:
        case -32240:
            titleId = R.string.signin_dialog_title_too_many_device;
            break;
        case -30914:
        case 440:
        case 914:
            titleId = R.string.email_address_in_use;
            break;
        case -30421:
        case -9607:
            titleId = R.string.signin_dialog_title_invalid_login;
            break;
        case -9611:
            titleId = R.string.CCD_ERROR_SSL_TITLE;
            break;
        case 5002:
        case 5006:
            titleId = R.string.signin_dialog_title_IdUnavailable;
            break;
        default:
            titleId = R.string.signin_dialog_title_incorrect;
            break;
        }

        return titleId;
    }

    /** @return True if at least one folder was renamed. */
    public static boolean renameCloudDataRootFolderForCleanUp(Context context) {
        // result
        boolean renamed = false;

        // Appended to the folder name before the numeric stamp, giving names such as
        // cacheTemp_<stamp>/.
        final String PATH_SUFFIX_TEMP = "Temp";
        long requestId = 0;
        String destinationName;
        File destinationFile;

        // PicStream internal
        String source = Constants.DEFAULT_FOLDER_PATH + "CameraRoll" + "/";
        File sourceFile = new File(source);
        // Each of the four blocks follows the same pattern: a plain file at the path is deleted, a
        // directory is moved aside to a fresh Temp name, and a missing path is skipped.
        if (sourceFile.exists()) {
            if (sourceFile.isFile()) {
                Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() PicStream path exists, but it is a file. Will delete it.");
                sourceFile.delete();
            } else {
                Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() PicStream path exists to be rename.");

                // crate new name with time stamp
                requestId = System.currentTimeMillis();
                destinationName = String.format(Constants.DEFAULT_FOLDER_PATH
                        + "CameraRoll" + PATH_SUFFIX_TEMP
                        + "_%d/", requestId);
                destinationFile = new File(destinationName);
                // The stamp starts at the current time in milliseconds. If it reads 1000 and
                // CameraRollTemp_1000/ already exists, the loop tries 1001, 1002 and so on until a
                // free name is found, so an earlier leftover folder is never overwritten.
                while (destinationFile.exists()) {
                    // reset destination
                    destinationName = String.format(Constants.DEFAULT_FOLDER_PATH
                            + "CameraRoll" + PATH_SUFFIX_TEMP
                            + "_%d/", ++requestId);
                    destinationFile = new File(destinationName);
                }

                // rename
                if (sourceFile.renameTo(destinationFile)) {
                    Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() " + sourceFile.getAbsolutePath() + " renamed to "
                            + destinationFile.getAbsolutePath());
                    renamed = true;
                } else {
                    Log.w(LOG_TAG, "renameCloudDataRootFolderForCleanUp() rename PicStream directory failed, the path will not be deleted: "
                            + sourceFile.getAbsolutePath());
                }
            }
        }

        // cache internal
        source = Constants.DEFAULT_FOLDER_PATH + "cache/";
        sourceFile = new File(source);
        if (sourceFile.exists()) {
            if (sourceFile.isFile()) {
                Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() cache path exists, but it is a file. Will delete it.");
                sourceFile.delete();
            } else {
                Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() cache path exists to be rename.");

                // crate new name with time stamp
                requestId = System.currentTimeMillis();
                destinationName = String.format(Constants.DEFAULT_FOLDER_PATH + "cache"
                        + PATH_SUFFIX_TEMP + "_%d/", requestId);
                destinationFile = new File(destinationName);
                while (destinationFile.exists()) {
                    // reset destination
                    destinationName = String.format(Constants.DEFAULT_FOLDER_PATH + "cache"
                            + PATH_SUFFIX_TEMP + "_%d/", ++requestId);
                    destinationFile = new File(destinationName);
                }

                // rename
                if (sourceFile.renameTo(destinationFile)) {
                    Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() " + sourceFile.getAbsolutePath() + " renamed to "
                            + destinationFile.getAbsolutePath());
                    renamed = true;
                } else {
                    Log.w(LOG_TAG, "renameCloudDataRootFolderForCleanUp() rename cache directory failed, the path will not be deleted: "
                            + sourceFile.getAbsolutePath());
                }
            }
        }

        // AcerCloud external
        String externalStorageDirectory = InnerServiceUtils.getExternalStorageDirectory(context);
        // This block runs only when the helper returns a non-null directory.
        if (externalStorageDirectory != null) {
            // A trailing separator is ensured first so folder names can be appended directly.
            externalStorageDirectory = InnerServiceUtils.includeTrailingPathDelimitor(externalStorageDirectory);

            source = externalStorageDirectory + "AcerCloud/cache/";
            sourceFile = new File(source);
            if (sourceFile.exists()) {
                if (sourceFile.isFile()) {
                    Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() AcerCloud path exists, but it is a file. Will delete it.");
                    sourceFile.delete();
                } else {
                    // crate new name with time stamp
                    requestId = System.currentTimeMillis();
                    // The temp folder is placed in the same parent as the source, next to the
                    // cache folder it replaces.
                    destinationName = String.format(externalStorageDirectory + "AcerCloud/"
                            + "cache" + PATH_SUFFIX_TEMP + "_%d/", requestId);
                    destinationFile = new File(destinationName);
                    while (destinationFile.exists()) {
                        // reset destination
                        destinationName = String.format(externalStorageDirectory + "AcerCloud/"
                                + "cache" + PATH_SUFFIX_TEMP + "_%d/", ++requestId);
                        destinationFile = new File(destinationName);
                    }

                    // rename
                    if (sourceFile.renameTo(destinationFile)) {
                        Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() " + sourceFile.getAbsolutePath() + " renamed to "
                                + destinationFile.getAbsolutePath());
                        renamed = true;
                    } else {
                        Log.w(LOG_TAG, "renameCloudDataRootFolderForCleanUp() rename AcerCloud directory failed, the path will not be deleted: "
                                + sourceFile.getAbsolutePath());
                    }
                }
            }
        }

        // cache external
        source = InnerServiceUtils.getExternalCacheDirs(context);
        // Here the whole source path comes from the helper, so the temp name is built from its
        // parent directory. A source of /x/y/cache gives /x/y/cacheTemp_<stamp>/, and the temp
        // folder is named cacheTemp whatever the last segment of the source is called.
        if (source != null) {
            // if applicable
            sourceFile = new File(source);
            if (sourceFile.exists()) {
                if (sourceFile.isFile()) {
                    Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() AcerCloud path exists, but it is a file. Will delete it.");
                    sourceFile.delete();
                } else {
                    // crate new name with time stamp
                    requestId = System.currentTimeMillis();
                    destinationName = String.format(sourceFile.getParentFile().getAbsolutePath() + "/" + "cache"
                            + PATH_SUFFIX_TEMP + "_%d/", requestId);
                    destinationFile = new File(destinationName);
                    while (destinationFile.exists()) {
                        // reset destination
                        destinationName = String.format(sourceFile.getParentFile().getAbsolutePath()
                                + "/" + "cache" + PATH_SUFFIX_TEMP + "_%d/", ++requestId);
                        destinationFile = new File(destinationName);
                    }

                    // rename
                    if (sourceFile.renameTo(destinationFile)) {
                        Log.i(LOG_TAG, "renameCloudDataRootFolderForCleanUp() " + sourceFile.getAbsolutePath() + " renamed to "
                                + destinationFile.getAbsolutePath());
                        renamed = true;
                    } else {
                        Log.w(LOG_TAG, "renameCloudDataRootFolderForCleanUp() rename AcerCloud directory failed, the path will not be deleted: "
                                + sourceFile.getAbsolutePath());
                    }
                }
            }
        }

        return renamed;
    }

    /**
     * Delete target file given by path object.<br>
     * If target is directory, this function will delete include its child.
     */
    public static void deleteTree(File file) {

        // Deletes depth first: children are removed before their parent, so the parent is empty
        // when its own delete runs.
        Log.i(LOG_TAG, "deleteTree : file = " + file.getPath());
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read; then only the final delete
            // is tried, and it fails on a non-empty directory.
            if (files != null) {
                for (File targetFile : files) {
                    deleteTree(targetFile);
                }
            }
        }

        // The boolean from delete is ignored, so a failure is silent apart from the log line
        // above.
        file.delete();
    }
    
    /**
     * Same depth-first walk as deleteTree(File), but any entry whose absolute path contains frag
     * is kept. A child's path contains its parent's path, so everything under a matching folder is
     * kept too. With frag "keep", /d/keep/a.txt survives and /d/other.txt is deleted; /d itself
     * stays, because its delete fails while it is not empty.
     */
    public static void deleteTree(File directory, String frag) {

        Log.i(LOG_TAG, "deleteTree : file = " + directory.getPath());
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File targetFile : directory.listFiles()) {
                    deleteTree(targetFile, frag);
                }
            }
        }
        // Runs after the children, so a non-matching folder is removed only if the walk emptied
        // it.
        if(directory.getAbsolutePath().indexOf(frag) == -1)
            directory.delete();
    }

    /**
     * @param errorCode
     * @return string message hopefully can inform the reason of the CCD error
     *         on the fly
     */
    public static String errorCodeToMessage(int errorCode, Context context) {
        // Each case loads one string resource, and the default builds a generic text that contains
        // the numeric code.
        String message = null;

        switch (errorCode) {
        case -32262:
            message = context.getString(R.string.CCD_ERROR_TOO_MANY_DEVICE);
            break;
        case -32240:
            message = context.getString(R.string.CCD_ERROR_TOO_MANY_NON_ACER_DEVICE);
            break;
        case -32239:
            // When a brand id is configured, these cases go through getStringWithCustomizeBrand,
            // which swaps a fixed brand word in the text; most other cases use the resource
            // unchanged.
            message = isCustomizeBrand(context) ? getStringWithCustomizeBrand(
                    context, R.string.CCD_ERROR_FIRST_NON_ACER) : context
                    .getString(R.string.CCD_ERROR_FIRST_NON_ACER);
            break;
        case -30914:
            message = isCustomizeBrand(context) ? getStringWithCustomizeBrand(
                    context, R.string.sign_up_account_already_exist) : context
                    .getString(R.string.sign_up_account_already_exist);
            break;
        case -30909:
            message = context.getString(R.string.message_account_on_hold);
            break;
        case -30421:
        case -9607:
            message = isCustomizeBrand(context) ? getStringWithCustomizeBrand(
                    context, R.string.signin_dialog_message_invalid_login) : context
                    .getString(R.string.signin_dialog_message_invalid_login);
            break;
        case -14154:
            message = context.getString(R.string.CCD_ERROR_ATTEST_FAILED);
            break;
        case -14153:
            message = context.getString(R.string.CCD_ERROR_TITLE_RUNNING);
            break;
        case -14152:
            message = context.getString(R.string.CCD_ERROR_OUT_OF_BVS_DEVICES);
            break;
        case -14151:
            message = context.getString(R.string.CCD_ERROR_SAVE_LOCATION_NOT_FOUND);
            break;
        case -14150:
            message = context.getString(R.string.CCD_ERROR_PASSWORD_NOT_ALLOWED);
            break;
        case -14149:
            message = context.getString(R.string.CCD_ERROR_NEED_PASSWORD);
            break;
        case -14148:
            message = context.getString(R.string.CCD_ERROR_NEED_PRIVILEGE);
            break;
        case -14147:
            message = context.getString(R.string.CCD_ERROR_VSDS_FAIL);
            break;
        case -14146:
            message = context.getString(R.string.CCD_ERROR_CANNOT_JOIN_LOCAL_USER);
            break;
        case -14145:
            message = context.getString(R.string.CCD_ERROR_REMOTE_NOT_JOINABLE);
            break;
        case -14144:
            message = context.getString(R.string.CCD_ERROR_GSM_ALREADY_SHOWN);
            break;
        case -14143:
            message = context.getString(R.string.CCD_ERROR_BAD_SERVER_RESPONSE);
            break;
        case -14142:
            message = context.getString(R.string.CCD_ERROR_ALREADY_INIT);
            break;
        case -14141:
            message = context.getString(R.string.CCD_ERROR_NOT_INIT);
            break;
        case -14140:
            message = context.getString(R.string.CCD_ERROR_SHM);
            break;
        case -14139:
            message = context.getString(R.string.CCD_ERROR_PARSE_TITLES);
            break;
        case -14138:
            message = context.getString(R.string.CCD_ERROR_CSAN_LOST);
            break;
        case -14137:
            message = context.getString(R.string.CCD_ERROR_CSAN);
            break;
        case -14136:
            message = context.getString(R.string.CCD_ERROR_FCLOSE);
            break;
        case -14135:
            message = context.getString(R.string.CCD_ERROR_DISK_SERIALIZE);
            break;
        case -14134:
            message = context.getString(R.string.CCD_ERROR_NO_TICKET);
            break;
        case -14133:
            message = context.getString(R.string.CCD_ERROR_STATVFS);
            break;
        case -14132:
            message = context.getString(R.string.CCD_ERROR_TITLE_EXISTS);
            break;
        case -14131:
            message = context.getString(R.string.CCD_ERROR_INTERNAL);
            break;
        case -14130:
            message = context.getString(R.string.CCD_ERROR_SOCKET_RECV);
            break;
        case -14129:
            message = context.getString(R.string.CCD_ERROR_LOCK_FAILED);
            break;
        case -14128:
            message = context.getString(R.string.CCD_ERROR_WRONG_STATE);
            break;
        case -14127:
            message = context.getString(R.string.CCD_ERROR_CS_FAIL);
            break;
        case -14126:
            message = context.getString(R.string.CCD_ERROR_NOMEM);
            break;
        case -14125:
            message = context.getString(R.string.CCD_ERROR_ECDK_FAIL);
            break;
        case -14124:
            message = context.getString(R.string.CCD_ERROR_ES_FAIL);
            break;
        case -14123:
            message = context.getString(R.string.CCD_ERROR_NO_CACHED_USERS);
            break;
        case -14122:
            message = context.getString(R.string.CCD_ERROR_TITLE_NOT_FOUND);
            break;
        case -14121:
            message = context.getString(R.string.CCD_ERROR_WRONG_USER_ID);
            break;
        case -14119:
            message = context.getString(R.string.CCD_ERROR_OFFLINE_MODE);
            break;
        case -14118:
            message = context.getString(R.string.CCD_ERROR_NOT_SIGNED_IN);
            break;
        case -14117:
            message = context.getString(R.string.CCD_ERROR_SIGNED_IN);
            break;
        case -14116:
            message = context.getString(R.string.CCD_ERROR_MKSTEMP);
            break;
        case -14115:
            message = context.getString(R.string.CCD_ERROR_RENAME);
            break;
        case -14113:
            message = context.getString(R.string.CCD_ERROR_NOT_IMPLEMENTED);
            break;
        case -14112:
            message = context.getString(R.string.CCD_ERROR_SIGNATURE_INVALID);
            break;
        case -14111:
            message = context.getString(R.string.CCD_ERROR_PARSE_CONTENT);
            break;
        case -14109:
            message = context.getString(R.string.CCD_ERROR_OPENDIR);
            break;
        case -14108:
            message = context.getString(R.string.CCD_ERROR_MKDIR);
            break;
        case -14107:
            message = context.getString(R.string.CCD_ERROR_FOPEN);
            break;
        case -14106:
            message = context.getString(R.string.CCD_ERROR_USER_NOT_FOUND);
            break;
        case -14105:
            message = context.getString(R.string.CCD_ERROR_HTTP_STATUS);
            break;
        case -14101:
            message = context.getString(R.string.CCD_ERROR_PARAMETER);
            break;
        case -14090: // Generic RPC Failure (not expected
                     // generally)
            message = context.getString(R.string.CCDI_ERROR_RPC_FAILURE);
            break;
        case -14052:
            message = context.getString(R.string.CCDI_ERROR_SORT_CRITERIA);
            break;
        case -14051:
            message = context.getString(R.string.CCDI_ERROR_ACHIEVE_INDEX);
            break;
        case -14050:
            message = context.getString(R.string.CCDI_ERROR_ADD_NOTIFICATION);
            break;
        case -14049:
            message = context.getString(R.string.CCDI_ERROR_NO_EVENTS);
            break;
        case -14048:
            message = context.getString(R.string.CCDI_ERROR_NO_PASSWORD);
            break;
        case -14047:
            message = context.getString(R.string.CCDI_ERROR_FAKE_USER);
            break;
        case -14033:
            message = context.getString(R.string.CCDI_ERROR_REMOVE_USER_TITLE);
            break;
        case -14031:
            message = context.getString(R.string.CCDI_ERROR_GET_SESSION_DATA);
            break;
        case -14030:
            message = context.getString(R.string.CCDI_ERROR_BAD_RESPONSE);
            break;
        case -14029:
            message = context.getString(R.string.CCDI_ERROR_COMMIT_SAVE_DATA);
            break;
        case -14028:
            message = context.getString(R.string.CCDI_ERROR_NOT_GAME);
            break;
        case -14026:
            message = context.getString(R.string.CCDI_ERROR_OUT_OF_MEM);
            break;
        case -14025:
            message = context.getString(R.string.CCDI_ERROR_LOGGED_IN);
            break;
        case -14024:
            message = context.getString(R.string.CCDI_ERROR_NO_CACHED_USERS);
            break;
        case -14023:
            message = context.getString(R.string.CCDI_ERROR_GET_EVENTS);
            break;
        case -14022:
            message = context.getString(R.string.CCDI_ERROR_ADD_EVENT);
            break;
        case -14021:
            message = context.getString(R.string.CCDI_ERROR_AGAIN);
            break;
        case -14020:
            message = context.getString(R.string.CCDI_ERROR_FAIL);
            break;
        case -14019:
            message = context.getString(R.string.CCDI_ERROR_SHUTDOWN_TITLE);
            break;
        case -14018:
            message = context.getString(R.string.CCDI_ERROR_REMOVE_CACHE_USER);
            break;
        case -14017:
            message = context.getString(R.string.CCDI_ERROR_ADD_CACHE_USER);
            break;
        case -14016:
            message = context.getString(R.string.CCDI_ERROR_INVALID_SIZE);
            break;
        case -14012:
            message = context.getString(R.string.CCDI_ERROR_QUERY_TYPE);
            break;
        case -14001: // Invalid parameter
            message = context.getString(R.string.CCDI_ERROR_PARAMETER);
            break;
        case -9611:
            message = context.getString(R.string.CCD_ERROR_SSL);
            break;
        case -9610:
            message = context.getString(R.string.CCD_ERROR_SSL_CONNECTION);
            break;
        // Several codes can share one message, as these three do; a new code that should show the
        // same text only needs another case label in the matching group.
        case -9601:
        case -9039:
        case -9032:
            message = context.getString(R.string.VPL_ERR_UNREACH);
            break;
        case -9096:
        case -436:
        case 999:
        case 5099:
            message = context.getString(R.string.CCD_ERROR_CANNOT_REACH_SERVER);
            break;
        case -9003:
            message = context.getString(R.string.CCDI_ERROR_NETWORK_FAILURE);
            break;
        case 5002:
        case 5006:
            message = context.getString(R.string.CCD_ERROR_INVALID_EMAIL_SMTP);
            break;
        default:
            // Any code without a case lands here, including every positive code except 999, 5002,
            // 5006 and 5099.
            message = defaulatErrorMsg(errorCode, context);
            break;
        }
        return message;
    }

    /**
     * 
     * @param errorCode
     * @return return an error message with given errorCode
     */
    public static String defaulatErrorMsg(int errorCode, Context context) {
        // The code is passed as both the first and the second format argument; String.format
        // ignores arguments the format string does not reference.
        return String.format(context
                .getString(R.string.Msg_ErrorCode), errorCode, errorCode);
    }

    /**
     * The caller's Intent is changed in place: its action and package, or its explicit component,
     * are set here before startService.
     */
    public static void launchBackgroundTask(Context context,boolean isUsePortal, Intent intent) {
        if (context != null && intent != null) {
            // The portal path targets the background service action inside the com.galdador.ccd
            // package; otherwise the service class inside this app is started explicitly.
            if (isUsePortal) {
                // Setting the package makes the action resolve only inside that one package, which
                // Android requires for service intents from API level 21 on.
                intent.setAction("com.galdador.ccd.backgroundservice");
                intent.setPackage("com.galdador.ccd");
            } else {
                // The explicit component is this app's own package and CcdiService; setClassName
                // leaves any action already on the intent in place, so it still reaches the
                // service.
                intent.setClassName(context.getPackageName(), CcdiService.class.getName());
            }
            context.startService(intent);
        } else {
            // A null context or intent is only logged; nothing is thrown and no service is
            // started.
            L.e(LOG_TAG, "invalid argument.");
        }
    }

    public static boolean isAppInSystemPrivApp(Context context, String targetPackage) {
        try {
            // Only FLAG_SYSTEM is tested, so any app installed on the system image returns true. A
            // package that is not installed raises NameNotFoundException, which is caught, and
            // false is returned.
            ApplicationInfo targetAppInfo = context.getPackageManager().getApplicationInfo(targetPackage, 0);
            if ((targetAppInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public static boolean acerIdExists(Context context, String accountType) {
        boolean result = false;
        if (accountType == null) {
            L.w(LOG_TAG, "accountType is null.");
        } else {
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType(accountType);
            // True only when at least one account of the given type is registered on the device.
            result = (accounts != null && accounts.length > 0);
            L.i(LOG_TAG, "result: " + result);
        }
        return result;
    }

    /**
     * Trace of the decision: an empty title id returns false, and so does an account type other
     * than the group type. A missing portal package returns false, and a portal that is a system
     * app returns true. If an account of the type exists and the portal versionCode is below
     * PORTAL_Q2_2014_VERSION, the result is true; at or above it, the stored USE_PORTAL preference
     * decides.
     */
    public static boolean isUsePortal(Context context) {
        boolean result = false;
        String titleId = PartnerAuthenticator.getTitleId(context);
        if (TextUtils.isEmpty(titleId)) {
            L.w(LOG_TAG, "title id is empty, it might not be defined in config.");
        } else {
            String accountType = AccountApi.getAccountMgrAccountType(titleId);
            if (!"com.galdador.accounts.ACERCLOUD".equals(accountType)) {
                L.i(LOG_TAG, "application is not in acer group. accountType: " + accountType);
            } else {
                boolean portalInstalled = false;
                boolean portalInSystemPrivApp = false;
                boolean portalVersion3 = false;
                PackageInfo acercloudPackageInfo = null;
                try {
                    // Flags 0 is enough because only versionCode is read. NameNotFoundException
                    // leaves portalInstalled false and the info null, and the block below is
                    // skipped, so the null is never dereferenced.
                    acercloudPackageInfo = context.getPackageManager().getPackageInfo("com.galdador.ccd", 0);
                    portalInstalled = true;
                } catch (PackageManager.NameNotFoundException e) {
                }
                if (portalInstalled) {
                    portalInSystemPrivApp = isAppInSystemPrivApp(context, "com.galdador.ccd");
                    // A versionCode of 2999999 counts as older, while 3000000 itself already
                    // counts as new.
                    portalVersion3 = acercloudPackageInfo.versionCode >= PORTAL_Q2_2014_VERSION;
                    boolean isLogin = acerIdExists(context, accountType);
                    L.i(LOG_TAG, "AcerId logged in: " + isLogin);
                    if (portalInSystemPrivApp) {
                        result = true;
                    } else if (isLogin) {
                        if (!portalVersion3) {
                            result = true;
                        } else {
                            result = getUsePortal(context);
                        }
                    } else {
                        getUsePortal(context);
                    }
                }
                L.i(LOG_TAG, "result: " + result + ", portalInstalled: " + portalInstalled
                        + ", portalInSystemPrivApp: " + portalInSystemPrivApp + ", portalVersion3: " + portalVersion3);
            }
        }
        return result;
    }

    /**
     * Reads one row from the content provider at GlobalPreferencesManager.URI, filtered by key in
     * the selection string. Only the text "1" yields true, so a missing row, a null cursor, "0",
     * "true" or a null value all yield false.
     */
    private static boolean getUsePortal(Context context) {
        boolean result = false;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(GlobalPreferencesManager.URI, new String[] { "value" },
                "key='com.galdador.aop.prefs.USE_PORTAL'", null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    result = "1".equals(value);
                }
            } finally {
                // finally closes the cursor even when reading throws, so it is released on every
                // path.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Reads the whole response body as text. A null connection or an IOException gives null. A
     * status of 400 or more reads the error stream, since getInputStream throws for such statuses,
     * and a missing stream gives an empty string.
     */
    public static String getResponseString(HttpURLConnection con) {
        String result = null;
        if (con != null) {
            try {
                InputStream in;
                if (con.getResponseCode() >= 400) {
                    in = con.getErrorStream();
                } else {
                    in = con.getInputStream();
                }
                if (in == null) {
                    return "";
                }
                // InputStreamReader without a charset uses the platform default, which is UTF-8 on
                // Android.
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                String responseLine;
                StringBuilder sb = new StringBuilder();
                int count = 0;
                // readLine drops each terminator and the lines are rejoined with a single \n and
                // no trailing newline, so a body "a\r\nb\n" becomes "a\nb".
                while ((responseLine = br.readLine()) != null) {
                    if (count > 0) {
                        sb.append("\n");
                    }
                    sb.append(responseLine);
                    count++;
                }
                // Closing the reader also closes the stream it wraps.
                br.close();
                result = sb.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Delegates to the platform default verifier and only adds a log line with the outcome; the
     * returned value is whatever that verifier decides.
     */
    public static class NullHostNameVerifier implements HostnameVerifier {
        /**
         * Captured once when the class loads, so a later
         * HttpsURLConnection.setDefaultHostnameVerifier call does not change what this verifier
         * delegates to.
         */
        private static final HostnameVerifier PLATFORM_VERIFIER =
                HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            boolean verified = PLATFORM_VERIFIER.verify(hostname, session);
            // Logged under its own tag rather than LOG_TAG.
            Log.i("RestUtilImpl", "Verifying certificate for " + hostname + ": " + verified);
            return verified;
        }
    }
    
    /**
     * A non-empty aop_brand_id resource turns brand substitution on. This reads the same resource
     * as getStringWithCustomizeBrand, so the two checks always agree.
     */
    private static boolean isCustomizeBrand(Context context) {
        String brand = context.getString(R.string.aop_brand_id);
        return brand.length() > 0;
    }

    private static String getStringWithCustomizeBrand(Context context, int resId) {
        String str = context.getString(resId);
        String brand = context.getString(R.string.aop_brand_id);
        if (brand.length() > 0) {
            // String.replace swaps every case-sensitive occurrence of the fixed brand word for the
            // configured brand; text without that word comes back unchanged.
            str = str.replace("Acer", brand);
        }
        return str;
    }
}
