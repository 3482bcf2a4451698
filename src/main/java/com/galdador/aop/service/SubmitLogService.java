/*
 * Runs an Android background service that turns each start intent into a queued log-upload task
 * and sends the logs to a server over HTTPS. Each intent first passes through initSDK, which binds
 * a CcdiClient if needed, and then comes back to the main thread through the Handler as
 * MSG_SEND_FEEDBACK_START. There processSendFeedback builds the log folders and queues a task in
 * the synchronized mUploadTask list. One UploadThread drains that list: for each task it gets the
 * user id and server domain, gathers either a placeholder file or log files, zips them and posts
 * the zip while a progress notification is shown. Results come back to the main thread as toast
 * messages, and an empty queue ends with MSG_STOP_SERVICE, after which onDestroy releases the SDK.
 */
package com.galdador.aop.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.Compressor;
import com.galdador.aop.util.ProgressMultipartEntity;
import com.galdador.aop.util.belvolia.Utils;
import com.galdador.aop.util.internal.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;

////////////////////////////////////////////////////////////////////
// This service collects logs and uploads them to the server.
////////////////////////////////////////////////////////////////////
public class SubmitLogService extends Service {

    // Service setting
    private static final String TAG = SubmitLogService.class.getSimpleName();
    /**
     * Time window in milliseconds during which getLogcat keeps reading the logcat dump; with 1500,
     * reading stops about 1.5 s after it started.
     */
    public static final long RETRIEVE_LOGCAT_TIME = 1500l;

    /**
     * Handler message codes: START messages carry the start Intent in obj, FINISH messages carry a
     * Long result code, and STOP carries nothing.
     */
    public static final int MSG_STOP_SERVICE = 400;
    public static final int MSG_SEND_FEEDBACK_START = 402;
    public static final int MSG_SEND_FEEDBACK_FINISH = 403;

    // logcat setting
    private static final String GET_LOG_COMM_LOGCAT = "logcat -v time -d";
    private static final String GET_LOG_COMM_TRACES = "cat /data/anr/traces.txt";

    // parameters of CCD
    private static final String HTTP_PARAM_USER_ID = "userId";
    /**
     * Multipart part name under which every uploaded file is added.
     */
    private static final String HTTP_PARAM_UPLOAD = "upload";

    // File information
    private static final String AOP_CCD_SPECIAL_LOG_DIRECTORY = "/special_logs";
    private static final String AOP_CCD_LOG_DIRECTORY = "/logs";
    private static final String AOP_APP_LOG_DIRECTORY = "/app_logcat";
    private static final String AOP_LOG_ROOT_DIRECTORY = "/AOP";
    private static final String APP_LOGCAT_FILE_NAME = "logcat_%s_%s.log";
    private static final String APP_TRACES_FILE_NAME = "traces_%s_%s.log";
    private static final String NO_SYSTEM_LOG_FILE_NAME = "no_system_log.txt";
    private static final String ALL_LOGS_ZIP_FILE_NAME = "AcerCloud_compressedLogs.zip";
    private static final String FILE_FORMAT_ZIP = "application/x-gzip";
    public static final SimpleDateFormat LOG_FILE_FORMAT = new SimpleDateFormat(
            "yyyy-MM-dd-HH-mm-ssZ");
    public static final SimpleDateFormat CCD_LOG_FILE_FORMAT = new SimpleDateFormat(
            "yyyyMMdd");

    /**
     * Root of external storage, read once when the class loads; every log folder below is built
     * from it.
     */
    private static final String SDCARD_PATH = Environment
            .getExternalStorageDirectory().getAbsolutePath();
    // AOP path (accord with CCD)/AOP/(brand name)/logs/(app name)
    private static final String AOP_CCD_COMPLETE_LOG_DIRS = SDCARD_PATH
            + AOP_LOG_ROOT_DIRECTORY + "/%s" + AOP_CCD_LOG_DIRECTORY
            + "/%s";
    /**
     * Formatted with brand name then app name: the CCD pattern gives
     * <sdcard>/AOP/<brand>/logs/<app>, and this one adds /app_logcat, so the app folder lies
     * inside the CCD folder of the same app name.
     */
    private static final String AOP_APP_COMPLETE_LOG_DIRS = AOP_CCD_COMPLETE_LOG_DIRS
            + AOP_APP_LOG_DIRECTORY;

    // Notification
    private static final int MAX_PROGRESS_VALUE = 100;
    /**
     * Set in onCreate; used to post the upload progress and to cancel it when an upload ends.
     */
    private NotificationManager mNotificationManager;
    /**
     * Percent text for the notification; a value of 25 renders as 25%.
     */
    private static final String NOTIFY_MSG_FORMAT = "%d%%";

    // Task bundle info
    private static final String UPLOAD_TASK_BUNDLE_HAS_LOG = "com.galdador.aop.has_log";
    /**
     * Keys of the per-task Bundle written by addUploadTask and read back by
     * UploadThread.prepareUploadTask; both sides must use the same key for each value.
     */
    private static final String UPLOAD_TASK_BUNDLE_DESCRIPTION = "com.galdador.aop.description";
    private static final String UPLOAD_TASK_BUNDLE_EMAIL = "com.galdador.aop.email";
    private static final String UPLOAD_TASK_BUNDLE_APP_LOG_PATH = "com.galdador.aop.app_log_path";
    private static final String UPLOAD_TASK_BUNDLE_CCD_LOG_PATH = "com.galdador.aop.ccd_log_path";
    private static final String UPLOAD_TASK_IS_ERROR_REPORT = "com.galdador.aop.is_error_report";

    // Upload result
    private static final long ERR_UPLOAD_OK = 500;
    /**
     * Result codes sent with MSG_SEND_FEEDBACK_FINISH; only ERR_UPLOAD_OK shows the success toast,
     * and every other value shows the failure toast.
     */
    private static final long ERR_GET_SERVICE_URL_FAIL = 502;
    private static final long ERR_UPLOAD_FAIL = 503;
    private static final long ERR_CLOUD_FOLDER_NOT_EXIST = 504;
    private static final long ERR_INVALID_DESCRIPTION = 505;

    // Description
    private static final String DESCRIPTION_FIELD_DESCP = "Description:";
    private static final String DESCRIPTION_FIELD_PLATFORM = "Platform:";
    private static final String DESCRIPTION_FIELD_APP = "Application:";
    private static final String DESCRIPTION_FIELD_DEVICE_NAME = "Device:";
    private static final String DESCRIPTION_FIELD_FILE = "File:Single Zipped Log";
    private static final String REPORT_TYPE_FEEDBACK = "Category: Feedback";
    private static final String REPORT_TYPE_ERROR_REPORT = "Category: Error Report";
    /**
     * Already percent-encoded newline, appended outside URLEncoder so each description field is on
     * its own line once the server decodes it.
     */
    private static final String NEWLINE_URLCODE = "%0A";
    /**
     * Filled with the server domain and the encoded description; uploadLogFile appends the userId
     * and email parameters after it.
     */
    private static final String UPLOAD_URL_BASE_FORMAT = "%s/ops/json/logUpload?description=%s";
    private static final String USER_FIELD = "&userId=";
    private static final String EMAIL_FIELD = "&email=";

    // Others
    private Handler mHandler;
    /**
     * Pending upload tasks in arrival order, guarded by the list's own monitor because the main
     * thread adds to it and UploadThread removes from it.
     */
    private ArrayList<Bundle> mUploadTask;
    private String mAppName;
    private String mBrandName;
    /**
     * Current worker; a new one is created only when this is null or has finished.
     */
    private UploadThread mUploadjobThread;
    /**
     * Created on first use in initSDK and released in onDestroy if it is still bound.
     */
    private CcdiClient mCcdiClient;

    /**
     * The framework instantiates services on the main thread, so this Handler is tied to that
     * thread's looper. Every message below, including those sent from UploadThread, is therefore
     * handled where toasts and stopSelf can run.
     */
    public SubmitLogService() {
        mAppName = "";
        mBrandName = "";
        mUploadTask = new ArrayList<Bundle>();
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_STOP_SERVICE: {
                    stopSelf();
                    break;
                }
                case MSG_SEND_FEEDBACK_START: {
                    // The Intent that initSDK attached when it posted this message.
                    Intent intent = (Intent) msg.obj;
                    processSendFeedback(intent);
                    break;
                }
                case MSG_SEND_FEEDBACK_FINISH: {
                    // Unboxes the Long passed by the upload code, so obj must be a Long for this
                    // message.
                    long errCode = (Long) msg.obj;
                    Toast toast = Toast.makeText(
                            SubmitLogService.this,
                            errCode == ERR_UPLOAD_OK ? R.string.submit_dialog_complete
                                    : R.string.submit_dialog_fail,
                            Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                }
                }
            }
        };
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // We do not support binding service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get notification manager
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Set up default hostname verifier and TLS socket factory
        trustAllHosts();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the SDK only when a client was created and is still bound; a service that never
        // received an intent has no client.
        if (mCcdiClient != null) {
            if (mCcdiClient.isBound()) {
                try {
                    mCcdiClient.deInitSDK();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each non-null start intent goes through initSDK, so each one becomes at most one feedback
     * request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = 0;
        // A null intent carries no feedback request, so nothing is queued and only the default
        // start result is returned.
        if (intent == null) {
            Log.e(TAG, "onStartCommand() Intent is null onStartCommand");
            ret = super.onStartCommand(intent, flags, startId);
            return ret;
        }

        initSDK(intent);
        ret = super.onStartCommand(intent, flags, startId);
        return ret;
    }

    /**
     * Binds the SDK client when needed and, in either branch, posts MSG_SEND_FEEDBACK_START with
     * the intent, so processSendFeedback runs on the main thread after initialisation.
     */
    private void initSDK(final Intent intent) {
        // mCcdiClient must not be null;
        if(mCcdiClient == null){
            mCcdiClient = new CcdiClient(this);
        }

        if (!mCcdiClient.isBound()) {
            try {
                // The listener posts the start message whatever result value it receives; if
                // initSDK throws instead, no message is posted and this intent is dropped.
                mCcdiClient.initSDK(
                        new CcdiClient.OnSDKInitListener() {
                            @Override
                            public void onResult(final int result) {
                                L.i(TAG, "CcdiClient init"
                                + "SDK result is " + result);
                                if (mHandler != null) {
                                    mHandler.sendMessage(
                                            mHandler.obtainMessage(MSG_SEND_FEEDBACK_START, intent));
                                }
                            }
                        },
                        false);
            } catch (AcerCloudIllegalArgumentException e) {
                e.printStackTrace();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        } else { //if already bound then SDK is initialized.
            if (mHandler != null) {
                mHandler.sendMessage(
                        mHandler.obtainMessage(MSG_SEND_FEEDBACK_START, intent));
            }
        }
    }

    /**
     * Resolves the app and CCD log folders, reads the description, email and isErrorReport extras,
     * and either queues one task or reports an invalid description at once.
     */
    private void processSendFeedback(final Intent intent) {
        if (intent == null) {
            return;
        }

        // Preparing application folder
        String ccdAppName = null;
        final PackageManager pm = getPackageManager();
        try {
            // The lookup shows whether the companion package is installed; when it is missing, the
            // exception leaves ccdAppName null.
            ccdAppName = pm.getApplicationInfo(
                    "com.galdador.ccd",
                    PackageManager.GET_ACTIVITIES).packageName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mAppName = getApplicationInfo().packageName;
        mBrandName = PartnerAuthenticator.getPartnerId(this);
        // CCD logs come from the companion package's folder only when portal mode is on and that
        // package exists; otherwise the app's own package name is used for both folders.
        ccdAppName = Utils.isUsePortal(this)
                && ccdAppName != null ? ccdAppName : mAppName;

        // Example: brand b1 and package p1 give <sdcard>/AOP/b1/logs/p1/app_logcat, and mkdirs
        // also creates any missing parent folders.
        String appLogDirs = String.format(AOP_APP_COMPLETE_LOG_DIRS,
                mBrandName, mAppName);
        File appDirs = new File(appLogDirs);
        if (!appDirs.exists()) {
            appDirs.mkdirs();
        }
        String ccdLogDirs = String.format(AOP_CCD_COMPLETE_LOG_DIRS,
                mBrandName, ccdAppName);
        File ccdDirs = new File(ccdLogDirs);
        if (!ccdDirs.exists()) {
            ccdDirs.mkdirs();
        }

        String description = null;
        if (intent.hasExtra("description")) {
            description = intent
                    .getStringExtra("description");
        }

        String email = null;
        if (intent.hasExtra("email")) {
            email = intent.getStringExtra("email");
        }
        L.i(TAG, "user feedback: desc = " + description + ", email = "
                + email + ", mAppName = " + mAppName + ", ccdAppName = "
                + ccdAppName + ", mBrandName = " + mBrandName
                + ", ccdLogDirs = " + ccdLogDirs + ", appLogDirs = "
                + appLogDirs);
        boolean isErrorReport = false;
        if (intent.hasExtra("isErrorReport")) {
            isErrorReport = intent.getBooleanExtra(
                    "isErrorReport", false);
        }

        // A command extra takes priority over the description: uploadCcdLog queues a full log
        // collection with noLogs false, and any other command value queues nothing and sends no
        // result.
        if (intent.hasExtra("command")) {
            if (intent.getStringExtra("command").equals("uploadCcdLog")) {
                uploadLogFiles(false, description, email, appLogDirs,
                        ccdLogDirs, isErrorReport);
            }
        } else if (description != null) {
            // Plain feedback with a description queues a task with noLogs true, so only the
            // placeholder text file is zipped and sent along with the description.
            uploadLogFiles(true, description, email, appLogDirs,
                    ccdLogDirs, isErrorReport);
        } else {
            // reject uploading logs.
            mHandler.sendMessage(mHandler.obtainMessage(
                    MSG_SEND_FEEDBACK_FINISH, ERR_INVALID_DESCRIPTION));
        }
    }

    // Uploading task mechanism
    private void addUploadTask(final boolean noLogs,
            final String description, final String email, final String appLogPath,
            final String ccdLogPath, final boolean isErrorReport) {
        // Packs the arguments into a Bundle that the worker reads later; the noLogs flag is stored
        // under UPLOAD_TASK_BUNDLE_HAS_LOG.
        Bundle task = new Bundle();
        task.putBoolean(UPLOAD_TASK_BUNDLE_HAS_LOG, noLogs);
        task.putString(UPLOAD_TASK_BUNDLE_DESCRIPTION, description);
        task.putString(UPLOAD_TASK_BUNDLE_EMAIL, email);
        task.putString(UPLOAD_TASK_BUNDLE_APP_LOG_PATH, appLogPath);
        task.putString(UPLOAD_TASK_BUNDLE_CCD_LOG_PATH, ccdLogPath);
        task.putBoolean(UPLOAD_TASK_IS_ERROR_REPORT, isErrorReport);
        synchronized (mUploadTask) {
            mUploadTask.add(task);
        }
    }

    /**
     * Removes and returns the oldest task; get(0) throws on an empty list, so callers must check
     * the size first.
     */
    private Bundle popUploadTask() {
        synchronized (mUploadTask) {
            Bundle task = mUploadTask.get(0);
            mUploadTask.remove(0);
            return task;
        }
    }

    /**
     * Queues the task, then either leaves it to a running worker, which picks it up in its while
     * loop, or starts a new one; the sending toast is shown in both cases.
     */
    private void uploadLogFiles(final boolean noLogs,
            final String description, final String email,
            final String appLogPath, final String ccdLogPath,
            final boolean isErrorReport) {
        addUploadTask(noLogs, description, email, appLogPath, ccdLogPath,
                isErrorReport);
        // Start upload thread, again once an earlier one has ended
        if (mUploadjobThread == null || !mUploadjobThread.isAlive()) {
            mUploadjobThread = new UploadThread();
            mUploadjobThread.start();
        }
        // pop up toast
        Toast toast = Toast.makeText(SubmitLogService.this,
                R.string.submit_dialog_sending, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Adds the placeholder no_system_log.txt from the app log folder to the list, writing its one
     * line only when the file is absent. Returns false, leaving the list unchanged, for a null or
     * empty path or a failed write.
     */
    private boolean getEmptyLog(final ArrayList<File> logFileList,
            final String appLogPath) {
        boolean result = false;
        if (appLogPath != null && appLogPath.length() > 0) {
            File emptyFile = new File(appLogPath + "/" + NO_SYSTEM_LOG_FILE_NAME);
            if (!emptyFile.exists()) {
                try {
                    FileWriter fw = new FileWriter(emptyFile);
                    String emptycontent = "system log sharing is rejected by user.";
                    fw.write(emptycontent);
                    fw.flush();
                    fw.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    return result;
                }
            }
            logFileList.add(emptyFile);
            L.i(TAG, "succeed to attach empty log file");
            result = true;
        } else {
            L.e(TAG, "invalid app log path to create empty file");
        }
        return result;
    }

    /**
     * This function is to get the CCD logs
     *
     * @param logFileList
     *            [OUT] the list item to add ccd info
     * @param ccdLogPath
     *            [IN] the log path of ccd.
     * @return true is success, else not
     */
    private boolean getCcdLog(final ArrayList<File> logFileList,
            final String ccdLogPath) {
        boolean result = false;
        if (ccdLogPath != null && ccdLogPath.length() > 0) {
            // Gathers files from the CCD log folder itself and from its special_logs subfolder;
            // the result is true when either one added at least one file.
            boolean uploadCcd = getLogInFolder(logFileList, ccdLogPath + "/");
            boolean uploadSpecial = getLogInFolder(logFileList, ccdLogPath
                    + AOP_CCD_SPECIAL_LOG_DIRECTORY + "/");
            L.i(TAG, "uploadCcd = " + uploadCcd + ", uploadSpecial = "
                    + uploadSpecial);
            result = uploadCcd || uploadSpecial;
        } else {
            L.e(TAG, "invalid ccd log path");
        }
        return result;
    }

    /**
     * Adds each regular file directly inside path, without going into subfolders; returns false
     * when the folder is missing, is not a directory, cannot be listed or holds no regular file.
     */
    private boolean getLogInFolder(final ArrayList<File> logFileList, final String path) {
        boolean result = false;

        File folder = new File(path);

        if (!folder.exists()) {
            L.e(TAG, "selected path is invalid. path = " + path);
            return result;
        }
        if (!folder.isDirectory()) {
            L.e(TAG, "selected path is not a directory. path = " + path);
            return result;
        }

        File[] logs = folder.listFiles();
        if (logs == null) {
            L.e(TAG, "no file available under path = " + path);
            return result;
        }
        for (File f : logs) {
            if (f != null && f.exists() && f.isFile()) {
                logFileList.add(f);
                result = true;
            }
        }

        return result;
    }

    /**
     * get logcat log to app log folder
     *
     * @param logFileList
     *            [OUT] the list item to add logcat info
     * @param appLogPath
     *            [IN] the log path of the app.
     * @return true is success, else not
     */
    private boolean getLogcat(final ArrayList<File> logFileList, final String appLogPath, final long userID) {
        boolean result = false;

        // Example: user id 42 gives <appLogPath>/logcat_42_<yyyyMMdd>.log with the current date,
        // so runs on the same day reuse the same name.
        String logcatFilePath = String.format(
                appLogPath + "/" + APP_LOGCAT_FILE_NAME,
                String.valueOf(userID), CCD_LOG_FILE_FORMAT.format(new Date()));
        File logcatFile = new File(logcatFilePath);
        boolean succeed = true;
        try {
            Process process = Runtime.getRuntime()
                    .exec(GET_LOG_COMM_LOGCAT);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            // Removes any file with the same name first, so the append-mode writer below starts
            // from an empty file.
            while (logcatFile.exists()) {
                logcatFile.delete();
            }

            FileWriter writer = new FileWriter(logcatFile, true);

            // Read logcat for RETRIEVE_LOGCAT_TIME ms
            long startTime = System.currentTimeMillis();
            // The time check ends this loop, not the end of the stream. Once the dump is read,
            // readLine returns null and the loop keeps polling until RETRIEVE_LOGCAT_TIME has
            // passed, and lines still unread at that moment are left out.
            while (System.currentTimeMillis() - startTime < RETRIEVE_LOGCAT_TIME) {
                String line = bufferedReader.readLine();
                if (line != null) {
                    line = line + "\r\n";
                    writer.write(line);
                }
            }

            bufferedReader.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            succeed = false;
        }
        // A logcat only counts as fetched when it was written without IOException and the file is
        // not empty.
        if (succeed && logcatFile.exists() && logcatFile.length() > 0) {
            Log.i(TAG, "successfully fetch logcat logs @ " + logcatFilePath);
            logFileList.add(logcatFile);
            result = true;
        } else {
            Log.i(TAG, "fail to fetch logcat logs @ " + logcatFilePath);
        }
        return result;
    }

    /**
     * Copies the whole output of the traces command, line by line with CRLF endings, into a dated
     * per-user file in the app log folder; unlike getLogcat it reads to the end of the stream with
     * no time limit.
     */
    private boolean getTraces(final ArrayList<File> logFileList,
            final String appLogPath, final long userID) {
        String tracesFilePath = String.format(
                appLogPath + "/" + APP_TRACES_FILE_NAME,
                String.valueOf(userID), CCD_LOG_FILE_FORMAT.format(new Date()));
        File tracesFile = new File(tracesFilePath);
        try {
            Process process = Runtime
                    .getRuntime().exec(GET_LOG_COMM_TRACES);
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            while (tracesFile.exists()) {
                tracesFile.delete();
            }

            FileWriter writer = new FileWriter(tracesFile, true);
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                line = line + "\r\n";
                writer.write(line);
            }

            bufferedReader.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        boolean result = false;
        // Success needs only the file to exist, so an empty file, created by the writer when the
        // command printed nothing, is still attached.
        if (tracesFile != null && tracesFile.exists()) {
            Log.i(TAG, "successfully fetch traces logs @ " + tracesFilePath);
            logFileList.add(tracesFile);
            result = true;
        } else {
            Log.i(TAG, "fail to fetch traces logs @ " + tracesFilePath);
        }
        return result;
    }

    /**
     * This function is to upload single log file
     *
     * @param fileList
     *            file list that need to be uploaded.
     * @param serverURL
     *            the server domain to upload to.
     * @param userId
     *            user's id,to resolve this id if necessary.
     */
    private boolean uploadLogFile(final ArrayList<File> fileList, final String serverURL,
            final long userId, final String description,
            final String emailAddr, final Boolean isErrorReport) {
        boolean result = false;
        // The millisecond time cast to int serves as this upload's notification id; the same id
        // goes to the progress entity and is cancelled in finally.
        int notifyId = (int) System.currentTimeMillis();
        HttpsURLConnection connection = null;
        try {
            // An empty list ends the upload as a failure before any request is made, and finally
            // still cancels the notification.
            if (fileList.isEmpty()) {
                Log.e(TAG, "Can't find the log file");
                return result;
            }

            // Uses the package name when the label cannot be read and an empty version string when
            // the package lookup fails, as the helpers return in those cases.
            String appInfo = getAppNameInLocaleUS() + " "
                    + getVersionName(getApplicationContext());
            String deviceName = String.format("%s %s", Build.MANUFACTURER,
                    Build.MODEL);
            String platformInfo = "Android " + Build.VERSION.RELEASE;

            // Description
            String paramDescription = "";
            // Each field is URL-encoded on its own and followed by an encoded newline; the
            // feedback category becomes Category%3A+Feedback%0A, because URLEncoder turns spaces
            // into + and colons into %3A.
            paramDescription += URLEncoder.encode(
                    isErrorReport ? REPORT_TYPE_ERROR_REPORT
                    : REPORT_TYPE_FEEDBACK, "UTF-8")
                    + NEWLINE_URLCODE;
            paramDescription += URLEncoder.encode(DESCRIPTION_FIELD_FILE,
                    "UTF-8") + NEWLINE_URLCODE;
            paramDescription += URLEncoder.encode(DESCRIPTION_FIELD_APP + " "
                    + appInfo, "UTF-8") + NEWLINE_URLCODE;
            paramDescription += URLEncoder.encode(DESCRIPTION_FIELD_DEVICE_NAME + " "
                    + deviceName, "UTF-8") + NEWLINE_URLCODE;
            paramDescription += URLEncoder.encode(DESCRIPTION_FIELD_PLATFORM + " "
                    + platformInfo, "UTF-8") + NEWLINE_URLCODE;
            // No space follows Description:, so the user text abc yields Description%3Aabc; a null
            // description sends only the label.
            paramDescription += URLEncoder.encode(DESCRIPTION_FIELD_DESCP
                    + (description == null ? "" : description), "UTF-8");

            String uploadURL = String.format(UPLOAD_URL_BASE_FORMAT,
                    serverURL, paramDescription);

            // userId
            if (0 <= userId) {
                // The query carries userId whenever it is zero or more, while the header below is
                // set only for a positive id; UploadThread clamps negative ids to zero, so its
                // uploads always carry the query value.
                uploadURL += USER_FIELD + userId;
            }

            // email
            if (emailAddr != null) {
                // The email is encoded on its own, so characters such as @ and + reach the server
                // intact.
                uploadURL += EMAIL_FIELD + URLEncoder.encode(emailAddr, "UTF-8");
            }

            // While writeTo runs, the entity reports the bytes written to mProgressListener along
            // with notifyId, and that drives the progress notification.
            MultipartEntity multipartEntity = new ProgressMultipartEntity(
                    mProgressListener, notifyId);

            for (File file : fileList) {
                Log.i(TAG, "file length = " + file.length() + "@ "
                        + file.hashCode());
                multipartEntity.addPart(HTTP_PARAM_UPLOAD, new FileBody(file, FILE_FORMAT_ZIP));
            }

            // The cast needs an https server URL; any other scheme makes it throw, and the catch
            // turns that into a false result.
            connection = (HttpsURLConnection) new URL(uploadURL)
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Connection", "Keep-Alive");
            // The entity's own Content-Type, whose boundary matches the parts it writes, is set
            // next and replaces this value, because setRequestProperty overwrites an existing key.
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary="
                            + System.currentTimeMillis());
            connection.setRequestProperty(multipartEntity.getContentType()
                    .getName(), multipartEntity.getContentType().getValue());
            if (0 < userId) {
                connection.setRequestProperty(HTTP_PARAM_USER_ID,
                        String.valueOf(userId));
            }

            Log.d(TAG, "+ do post:" + uploadURL);

            // Writing the body here is what fires the progress callbacks; the stream is closed
            // before the response is read.
            OutputStream os = connection.getOutputStream();
            multipartEntity.writeTo(os);
            os.close();

            final int statusCode = connection.getResponseCode();
            Log.i(TAG, String.format("Response Code:%d", statusCode));

            // The body is read only for the log; the result depends on the status code alone.
            final String responseString = Utils.getResponseString(connection);
            Log.i(TAG, String.format("Response Content:%s",
                    responseString));

            // Only HTTP 200 counts as success; any other code or any exception gives false.
            result = statusCode == HttpURLConnection.HTTP_OK;

        } catch (Exception e) {
            Log.e(TAG, "uploadFile()", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Always removes the progress notification, including after failures and after the
            // empty-list return.
            mNotificationManager.cancel(notifyId);
        }
        return result;
    }

    /**
     * Returns the installed versionName, or an empty string if the package lookup fails.
     */
    private String getVersionName(final Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
        } catch (PackageManager.NameNotFoundException exception) {
            Log.w(TAG, "cant get version name");
        }
        return versionName;
    }

    /**
     * Turns byte progress into a whole percentage: 512 of 2048 bytes gives 25, and a zero total or
     * no bytes yet gives 0.
     */
    private ProgressMultipartEntity.ProgressListener mProgressListener = new ProgressMultipartEntity.ProgressListener() {
        @Override
        public void transferred(final long num, final long totalSize, final int notifyId) {
            int percent = 0;

            if (totalSize != 0 && 0 < num) {
                percent = (int) ((float) num / (float) totalSize * MAX_PROGRESS_VALUE);
            }
            showNotification(notifyId, percent);
        }
    };

    /**
     * Posts or replaces the progress notification under notifyId. ONLY_ALERT_ONCE stops later
     * updates to the same id from alerting again, and NO_CLEAR keeps users from dismissing it, so
     * it stays until uploadLogFile cancels it.
     */
    private void showNotification(final int notifyId, final int percent) {
        int notificationIconRes = R.drawable.aop_stat_notify_submit_upload;
        Notification notif = new Notification();
        // The empty Intent gives the notification a content intent without naming any target.
        notif.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
        notif.tickerText = getText(R.string.submit_dialog_sending);
        notif.icon = notificationIconRes;
        RemoteViews contentView = new RemoteViews(getPackageName(),
                R.layout.aop_pin_notification);
        contentView.setImageViewResource(R.id.notification_img, notificationIconRes);
        contentView.setTextViewText(R.id.notification_msg, getText(R.string.submit_dialog_sending));
        contentView.setTextViewText(R.id.notification_percent,
                String.format(NOTIFY_MSG_FORMAT, percent));
        contentView.setProgressBar(R.id.notification_progress, MAX_PROGRESS_VALUE, percent, false);
        notif.contentView = contentView;
        notif.flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
        mNotificationManager.notify(notifyId, notif);
    }

    /**
     * Returns en_US application name.
     *
     * @return Application name in en_US, or the package name on failure.
     */
    private String getAppNameInLocaleUS() {
        // Starts from the package name, which is returned when the label lookup throws, for
        // example when labelRes is 0 because the label is not a string resource.
        String appName = mAppName;
        try {
            int stringId = getApplicationInfo().labelRes;

            // The label is read in English through Resources of their own for en_US, so the
            // app's shared Resources keep their locale.
            Configuration config = new Configuration(getResources().getConfiguration());
            config.setLocale(Locale.US);
            Resources standardResources = createConfigurationContext(config).getResources();
            appName = standardResources.getString(stringId);
        } catch (Exception e) {
            L.w(TAG, "fetch app labal fail, use package name instead.");
        }

        L.i(TAG, "Feedback from app: " + appName);
        return appName;
    }

    /**
     * Deletes each regular file directly in the folder, skipping subfolders and names that contain
     * igonreFileName. Returns false only when the folder cannot be listed or a delete throws; a
     * delete that just returns false does not change the result.
     */
    private boolean clearLogs(final String logFolderPath, final String igonreFileName) {
        boolean success = true;
        File logFolder = new File(logFolderPath);
        File[] fileList = logFolder.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                if (!file.exists() || file.isDirectory() || (igonreFileName != null && file.getName().contains(igonreFileName))) {
                    continue;
                }
                try {
                    file.delete();
                } catch (Exception e) {
                    success = false;
                }
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Sets process-wide defaults for every HttpsURLConnection opened afterwards: strict hostname
     * checking and the TLSSocketFactory. If either call throws, the exception is only printed and
     * whatever was set before the throw stays in effect.
     */
    private void trustAllHosts() {
        // Use strict hostname verification and the TLS socket factory by default
        try {
            HttpsURLConnection
                    .setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(new TLSSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Worker that takes tasks from mUploadTask one at a time, holds the current task in the fields
     * below, and asks the service to stop when none are left.
     */
    public class UploadThread extends Thread {

        /**
         * Copies of the current task's Bundle values, overwritten by prepareUploadTask for each
         * task.
         */
        boolean mNoLogs;
        String mDescription;
        String mEmailAddr;
        String mAppLogDirs;
        String mCcdLogDirs;
        Boolean mIsErrorReport;

        public UploadThread() {
            mDescription = null;
            mEmailAddr = null;
            mAppLogDirs = null;
            mCcdLogDirs = null;
            mIsErrorReport = false;
        }

        /**
         * Keys missing from the Bundle read back as false or null.
         */
        private void prepareUploadTask(Bundle task) {
            mNoLogs = task.getBoolean(UPLOAD_TASK_BUNDLE_HAS_LOG);
            mDescription = task.getString(UPLOAD_TASK_BUNDLE_DESCRIPTION);
            mEmailAddr = task.getString(UPLOAD_TASK_BUNDLE_EMAIL);
            mAppLogDirs = task.getString(UPLOAD_TASK_BUNDLE_APP_LOG_PATH);
            mCcdLogDirs = task.getString(UPLOAD_TASK_BUNDLE_CCD_LOG_PATH);
            mIsErrorReport = task
                    .getBoolean(UPLOAD_TASK_IS_ERROR_REPORT);
        }

        @Override
        public void run() {
            String serviceURL = null;
            // Declared outside the loop, so if getUserId throws, the id from the previous task is
            // used, or 0 for the first task.
            long userId = 0;
            // Get task
            while (mUploadTask.size() != 0) {
                // Takes the oldest task; the loop checks the shared list again after each task, so
                // tasks added while this one runs are handled by the same thread.
                prepareUploadTask(popUploadTask());
                if(mCcdiClient != null){
                    try {
                        userId = mCcdiClient.getUserId();
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "step 1: get user_id = " + userId);

                // A negative id is treated as anonymous and sent as 0, and getInfraDomainName then
                // receives false.
                if (0 > userId) { // anonymous
                    userId = 0;
                }

                try {
                    serviceURL = mCcdiClient.getInfraDomainName(0 < userId);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
                Log.i(TAG, "step 2: get service url ="
                        + serviceURL);
                // Without a domain there is nowhere to upload, so the failure is reported and run
                // returns. Remaining queued tasks wait until a later uploadLogFiles call starts a
                // new thread, and MSG_STOP_SERVICE is not sent.
                if (serviceURL == null && mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SEND_FEEDBACK_FINISH,
                            ERR_GET_SERVICE_URL_FAIL));
                    return;
                }

                Log.i(TAG, "step 3: package logs on demand");
                // Removes old files from the app log folder, including an earlier zip or
                // placeholder, before new files are written there.
                if (mAppLogDirs != null && mAppLogDirs.length() > 0) {
                    // Clear up folder here
                    clearLogs(mAppLogDirs, null);
                }

                ArrayList<File> logFileList = new ArrayList<>();
                boolean hasLogFiles = false;
                // Package logs as requirement.
                if (mNoLogs) {
                    // Placeholder-only tasks skip every log collector.
                    hasLogFiles = getEmptyLog(logFileList, mAppLogDirs);
                } else {
                    // The non-short-circuit |= runs all three collectors, so each one still adds
                    // its files after an earlier one has succeeded.
                    hasLogFiles |= getCcdLog(logFileList, mCcdLogDirs);
                    hasLogFiles |= getLogcat(logFileList, mAppLogDirs, userId);
                    hasLogFiles |= getTraces(logFileList, mAppLogDirs, userId);
                }

                // Stays ERR_UPLOAD_FAIL when zipping fails; ERR_CLOUD_FOLDER_NOT_EXIST means no
                // collector added any file.
                long errCode = ERR_UPLOAD_FAIL;
                boolean zipResult = false;
                if (hasLogFiles) {
                    // Pack zip files
                    Compressor zipmaker = new Compressor();
                    // The zip is written into the app log folder next to the collected files and
                    // is sent as the only upload part.
                    String zipFilePath = mAppLogDirs + "/"
                            + ALL_LOGS_ZIP_FILE_NAME;

                    zipResult = zipmaker.zip(
                            logFileList.toArray(new File[logFileList.size()]),
                            zipFilePath);
                    if (zipResult) {
                        ArrayList<File> uploadFiles = new ArrayList<>();
                        uploadFiles.add(new File(zipFilePath));
                        errCode = uploadLogFile(uploadFiles, serviceURL, userId, mDescription,
                                mEmailAddr, mIsErrorReport)
                                ? ERR_UPLOAD_OK : ERR_UPLOAD_FAIL;
                        // Cleared after use, and the zip is deleted whether or not the upload
                        // succeeded.
                        mDescription = "";
                        File zipFile = new File(zipFilePath);
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }
                    }
                } else {
                    errCode = ERR_CLOUD_FOLDER_NOT_EXIST;
                }

                Log.i(TAG, "step 4: upload file, errCode = " + errCode
                        + ", zip result = " + zipResult
                        + ", logFileList.size = " + logFileList.size());
                // The result toast is shown on the main thread through the Handler.
                if (mHandler != null) {
                    mHandler.sendMessage(mHandler.obtainMessage(
                                    MSG_SEND_FEEDBACK_FINISH,
                                    errCode));
                }
                   // Clear up folder here
                if (!mNoLogs) {
                    // Removes the logcat and traces files written for this task; in placeholder
                    // mode the folder is left as it is.
                    boolean ret = clearLogs(mAppLogDirs, null);
                    Log.i(TAG, "step 5: clean up logcat file and traces file, ret = " + ret);
                }
            }
            // Reached once the queue is empty; the main thread then calls stopSelf, after which
            // onDestroy releases the SDK.
            mHandler.sendEmptyMessage(MSG_STOP_SERVICE);
        } // run()
    }
}
