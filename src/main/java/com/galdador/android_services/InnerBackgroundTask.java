/*
 * Turns each start intent of a long-running service into background work. onStartCommand reads the
 * integer "bundle_process_type" extra and either acts inline (retry alarm, playlist XML save or
 * delete, report-event queueing) or starts a worker thread for playlist sync, logout, cache
 * cleanup, network and sync-setting updates, account user data, storage relocation, credential
 * hand-off or event upload. Most workers are recorded in mThreads, guarded by that list's own
 * monitor, so the has*Alive checks can refuse duplicates and destroy() can interrupt them all.
 * Workers and some inline paths finish by calling stopService(), which posts a delayed message to
 * the owner's Handler; the owner can then call hasThreadAlive(). Report events are first stored
 * through ReportEventManager under a source number (0 or 1), then sent one by one over HTTPS by a
 * sender thread.
 */
package com.galdador.android_services;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.cache.DBManager;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.cache.ReportEventManager;
import com.galdador.aop.cache.data.PlayList;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.ProductUtils;
import com.galdador.aop.util.belvolia.Constants;
import com.galdador.aop.util.belvolia.Utils;
import com.galdador.aop.util.internal.TLSSocketFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one owning service, which supplies its Context, the LocalServiceClient used
 * for login state, ids and setting updates, and the Handler that receives the stop message; every
 * inner thread class reads these outer fields directly.
 */
class InnerBackgroundTask  {

    private static final String TAG = "InnerBackgroundTask@CcdiService";

    /**
     * Held for the instance's lifetime and used by every worker for broadcasts, system services,
     * preferences and file paths.
     */
    private Context mContext;
    private Handler mHandler;
    private LocalServiceClient mClient;
    /**
     * Created lazily by ensureDataManagerInitialized(), so it stays null until a playlist sync or
     * playlist save first needs it.
     */
    private DBManager mDBManager;

    /**
     * Non-null only while this instance has a registration-retry alarm scheduled; the start and
     * stop methods use it as their "already scheduled" flag and as the key for cancelling.
     */
    private PendingIntent mRegistrationRetryIntent = null;


    /**
     * Monitor that lets only one ReadSyncDataThread at a time gather the credential files and send
     * them.
     */
    private Object mDataSyncLocker = new Object();

    /**
     * One connectivity helper shared by onStartCommand, the event builder and the sender threads'
     * gate checks.
     */
    private NetworkUtility mNetworkUtility = null;

    /**
     * Refers to the running playlist sync thread, or to none; startPlaylistSyncHandler checks it
     * before starting another, and the thread clears it in its own finally block.
     */
    private InnerBackgroundTask.PlaylistSyncThread mPlaylistSyncThread = null;
    /**
     * Threads started on behalf of start intents; every access synchronizes on this list, because
     * onStartCommand adds entries while worker threads remove themselves from it.
     */
    private final ArrayList<Thread> mThreads;

    /**
     * App id to the time of that app's last "launch_ap" action, in epoch seconds; lives only in
     * memory, so it starts empty for each new instance.
     */
    private HashMap<String, Long> mLastLaunchTime = null;
    /**
     * App id to the time of that app's most recent tracking event of any action, in epoch seconds;
     * used to compute offsetToPreviousAction.
     */
    private HashMap<String, Long> mLastEventTime = null;

    /**
     * Sets up the empty thread list and time maps, saves the collaborators and creates the
     * connectivity helper before any start intent can arrive.
     */
    public InnerBackgroundTask(Context context, LocalServiceClient client, Handler handler) {
        super();

        mThreads = new ArrayList<Thread>();
        mLastLaunchTime = new HashMap<String, Long>();
        mLastEventTime = new HashMap<String, Long>();
        mContext = context;
        mHandler = handler;
        mClient = client;

        mNetworkUtility = new NetworkUtility(mContext);

        try {
            // HttpsURLConnection defaults are static, so this host-name verifier applies to every
            // HTTPS connection the process opens after this point, including the report-event
            // posts below.
            HttpsURLConnection.setDefaultHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            // use a TLS based socket factory for HTTPS connections
            TLSSocketFactory tlsSocketFactory = new TLSSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(tlsSocketFactory);
        } catch (Exception e) {
            // Any failure while building the TLS factory is only printed; the platform defaults
            // stay in effect and construction goes on.
            e.printStackTrace();
        }
    }

    /**
     * Interrupts every tracked thread and empties the list; it does not wait for the threads to
     * end.
     */
    public void destroy() {
        destroyThread();
    }

    /**
     * Returns false for a null intent, for an unknown process type, and for the two report-event
     * types when no sender thread is started; every other handled type returns true, even when the
     * work is only refused or logged.
     */
    public boolean onStartCommand(Intent intent)
    {
        boolean result = false;
        if (intent != null) {
            result = true;
            // A missing extra reads as 0, which has no case, so such an intent goes to the default
            // branch and returns false.
            int processType = intent.getIntExtra("bundle_process_type", 0);
            L.i(TAG, "processType: " + processType);
            switch (processType) {
                // Only one playlist sync can run at a time; startPlaylistSyncHandler silently
                // ignores the request while one is alive.
                case 2:
                    if (!mClient.isLoggedIn()) {
                        stopService();
                    } else {
                        startPlaylistSyncHandler();
                    }
                    break;

                // 25 saves a database playlist to XML and 32 deletes a playlist's XML; both run
                // synchronously on the caller's thread, and the type is passed on to choose
                // between them.
                case 25:
                case 32:
                    if (!mClient.isLoggedIn()){
                        stopService();
                    } else {
                        startSavePlaylisToXml(intent, processType);
                    }
                    break;

                case 179:
                {
                    boolean needToReport = false;
                    if (!mClient.isLoggedIn()){
                        stopService();
                    } else {
                        // The report thread runs only when the sender asks for it, while the
                        // network-state update below runs on every type-179 intent from a
                        // logged-in client.
                        needToReport = intent.getBooleanExtra("com.galdador.aop.extra.EXTRA_NEED_TO_REPORT_DIFFERENT_NETWORK", false);
                        if (needToReport) {
                            Thread reportDifferentNetworkThread = new ReportDifferentNetworkThread();
                            reportDifferentNetworkThread.start();
                            addThread(reportDifferentNetworkThread);
                        }

                        Thread updateNetworkStatesThread = new updateNetworkStatesThread();
                        updateNetworkStatesThread.start();
                        addThread(updateNetworkStatesThread);

                        // The delayed device-state broadcast goes out only on Wi-Fi; on mobile
                        // data or with no network only the state threads above run.
                        if (mNetworkUtility.isWifiConnected()) {
                            Intent sendBroadcast = new Intent("com.galdador.ccd.BROADCAST_MESASGE_SEND_DEVICE_STATE_DELAYED");
                            mContext.sendBroadcast(sendBroadcast);
                        }
                    }
                }
                break;

                case 161:
                {
                    if (!mClient.isLoggedIn()){
                        stopService();
                    } else {
                        Thread updateNetworkStatesThread = new updateNetworkStatesThread();
                        updateNetworkStatesThread.start();
                        addThread(updateNetworkStatesThread);
                    }
                }
                break;
                case 162:
                {
                    // Logout runs with or without a login because LogoutThread checks the login
                    // itself; the only guard is that a second logout is not started while one is
                    // alive.
                    if (!hasLogoutThreadAlive()) {
                        Thread logoutThread = new LogoutThread();
                        logoutThread.start();
                        addThread(logoutThread);
                    }
                }
                break;
                case 178:
                    // Cleanup also needs no login, and startDeleteCloudDataThread refuses a second
                    // concurrent run.
                    startDeleteCloudDataThread();
                    break;
                case 166:
                {
                    if (!mClient.isLoggedIn()){
                        stopService();
                    } else {
                        Thread ensureDatasetRobustThread = new EnsureDatasetRobustThread();
                        ensureDatasetRobustThread.start();
                        addThread(ensureDatasetRobustThread);
                    }
                }
                break;
                case 171: {
                    if (!mClient.isLoggedIn()){
                        stopService();
                    } else {
                        // Eject defaults to false and the mount point may be null; both go to the
                        // thread, which skips the external path only when ejecting and the mount
                        // point equals that path.
                        boolean eject = intent.getBooleanExtra("com.galdador.ccd.extra.EXTRA_MEDIA_EJECT", false);
                        String mountPoint = intent.getStringExtra("com.galdador.ccd.extra.EXTRA_MEDIA_MOUNT_POINT");
                        // A relocation already in progress wins; the newer request is dropped, not
                        // queued.
                        if (!hasChangeMmSyncLocationThreadAlive()) {
                            Thread changeMmSyncLocationThread = new ChangeMmSyncLocationThread(eject, mountPoint);
                            changeMmSyncLocationThread.start();
                            addThread(changeMmSyncLocationThread);
                        } else {
                            L.i(TAG, "ChangeMmSyncLocationThread is alive, skip migration");
                        }
                    }
                }

                break;
                case 167:
                {
                    boolean syncValue = false;
                    // Type 167 carries an explicit mobile-sync value and updates only bit 4
                    // (mobile network); the value is taken from the intent, not from the stored
                    // setting.
                    syncValue = intent.getBooleanExtra("com.galdador.ccd.extra.EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING", false);

                    Thread updateNetworkAndSyncSettingsThread = new UpdateNetworkAndSyncSettingsThread(4, syncValue);
                    updateNetworkAndSyncSettingsThread.start();
                    addThread(updateNetworkAndSyncSettingsThread);
                } break;
                case 168: {
                    // Without the extra the type is 7, which sets all three bits and takes the
                    // thread's full-update path.
                    int updateType = intent.getIntExtra("com.galdador.ccd.extra.EXTRA_INT_UPDATE_TYPE", 7);
                    Thread updateNetworkAndSyncSettingsThread = new UpdateNetworkAndSyncSettingsThread(updateType);
                    updateNetworkAndSyncSettingsThread.start();
                    addThread(updateNetworkAndSyncSettingsThread);
                } break;

                case 163: {
                    // true schedules the daily retry alarm and false cancels it; both calls do
                    // nothing when the alarm is already in the requested state for this instance.
                    boolean startRetry = intent.getBooleanExtra("com.galdador.aop.extra.EXTRA_START_REGISTRATION_RETRY", false);
                    if (startRetry) {
                        startRegistrationRetryAlarm(mContext);
                    } else {
                        stopRegistrationRetryAlarm(mContext);
                    }
                } break;

                case 175: {
                    if (!mClient.isLoggedIn()){
                        L.w(TAG, "Not login, skip data sync");
                        // Returns true here so the caller sees the intent as handled even though
                        // no sync data is produced.
                        return true;
                    }

                    int type = intent.getIntExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 0);
                    long userId = intent.getLongExtra("com.galdador.ccd.extra.EXTRA_CCD_USER_ID", 0);
                    long deviceId = intent.getLongExtra("com.galdador.ccd.extra.EXTRA_CCD_DEVICE_ID", 0);
                    String senderPackageName = intent.getStringExtra("com.galdador.aop.extra.PACKAGE_NAME");
                    // The ids in the extras default to 0, which ReadSyncDataThread rejects; this
                    // thread is not added to mThreads, so destroy() does not interrupt it and
                    // hasThreadAlive() does not count it.
                    ReadSyncDataThread readSyncDataThread = new ReadSyncDataThread(type, userId, deviceId, senderPackageName);
                    readSyncDataThread.start();
                } break;

                case 180:{
                    // stop the native service, then kill this process so the service stops too
                    L.i(TAG, "stop  native Service");
                    // The native service is stopped first; killProcess then ends this process, so
                    // the break after it is not reached.
                    ServiceSingleton.getInstance(mContext).stopService();
                    android.os.Process.killProcess(android.os.Process.myPid());
                } break;
                case 176: {
                    if (!hasEnsureAccountUserDataThread()) {
                        // An empty or null title id means no account type can be looked up, so the
                        // request is logged and no thread starts.
                        String titleId = PartnerAuthenticator.getTitleId(mContext);
                        if (TextUtils.isEmpty(titleId)) {
                            L.e(TAG, "title id is not specified.");
                        } else {
                            Thread readSyncDataThread = new EnsureAccountUserDataThread(titleId);
                            readSyncDataThread.start();
                            addThread(readSyncDataThread);
                        }
                    } else {
                        L.i(TAG, "EnsureAccountUserDataThread is already running");
                    }
                } break;
                case 164: {
                    {
                        // The event is stored under source 0 before any checks, so it is kept even
                        // when it cannot be sent now; a later sender pass will pick it up.
                        JSONObject jsonObject = collectReportEventInfo(intent);
                        if (jsonObject != null) {
                            ReportEventManager reportEventManager = new ReportEventManager(mContext);
                            reportEventManager.insertReportEvent(jsonObject.toString(), 0);
                        }
                        // Sending needs a login, a non-zero device id, Wi-Fi and no sender of the
                        // same kind already running; if any check fails, false is returned and the
                        // event waits in storage.
                        if (!mClient.isLoggedIn() || mClient.getDeviceId() == 0 || !mNetworkUtility.isWifiConnected()
                                || hasSendAcerReportEventThreadAlive()) {
                            return false;
                        } else {
                            Thread thread = new SendAcerReportEventThread();
                            thread.start();
                            addThread(thread);
                        }
                    }
                    break;
                }
                case 165:
                    // The extra is read as a plain String-to-String map; a missing extra leaves
                    // jsonObject null, so nothing is stored for this intent.
                    HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_INFO");
                    JSONObject jsonObject = null;
                    if (data != null) {
                        jsonObject = new JSONObject();
                        try {
                            for (Map.Entry<String, String> entry : data.entrySet()) {
                                // putOpt skips entries whose key or value is null instead of
                                // throwing, so such pairs are simply left out.
                                jsonObject.putOpt(entry.getKey(), entry.getValue());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    if (jsonObject != null) {
                        ReportEventManager reportEventManager = new ReportEventManager(mContext);
                        // Stored under source 1, the queue drained by the source-1 sender, which
                        // needs any network connection rather than Wi-Fi and a login.
                        reportEventManager.insertReportEvent(jsonObject.toString(), 1);
                    }
                    // With no network, or with a source-1 sender already draining the queue, no
                    // thread starts; the running sender re-queries storage after each pass, so it
                    // also picks up the event just stored.
                    if (!mNetworkUtility.isNetworkConnected() || hasSendIotReportEventThreadAlive()) {
                        return false;
                    } else {
                        Thread thread = new SendIotReportEventThread();
                        thread.start();
                        addThread(thread);
                    }
                    break;
                // These types are accepted and return true without doing any work.
                case 170:
                case 172:
                case 173:
                case 174:
                    break;
                default:
                    return false;
            }
        }
        return result;
    }

    /**
     * Returns null when the intent has no event type, so case 164 then stores nothing; otherwise
     * the result holds the tracking fields (only for "appEventTracking") followed by the caller's
     * extra map.
     */
    private JSONObject collectReportEventInfo(Intent intent) {
        JSONObject jsonObject = null;
        String eventType = intent.getStringExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_TYPE");
        if (eventType == null) {
            jsonObject = null;
        } else {
            jsonObject = new JSONObject();
            // Any other event type skips the generated fields and carries only the caller's map.
            if (eventType.equals("appEventTracking")) {
                collectTrackingEventInfo(jsonObject, intent);
            }

            // The caller's map is merged after the generated fields, and put replaces existing
            // keys, so a caller key such as "action" overrides the value set by
            // collectTrackingEventInfo.
            HashMap<String, String> data = (HashMap<String, String>) intent.getSerializableExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_INFO");
            if (data != null) {
                try {
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        jsonObject.putOpt(entry.getKey(), entry.getValue());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /**
     * Fills jsonObject with action, ids, local time parts, timing offsets, device, network and
     * locale fields, then records this event's time in the per-app maps; every value is written as
     * a string.
     */
    private void collectTrackingEventInfo(JSONObject jsonObject, Intent intent) {
        // prepare necessary data
        String action = intent.getStringExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACTION");
        if (action == null) {
            // Missing action and app id become empty strings, so events without an app id all
            // share the "" entry in the time maps.
            action = "";
        }
        String appId = intent.getStringExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_ID");
        if (appId == null) {
            appId = "";
        }

        // A "launch_ap" action starts a new session: both offsets come out 0 and the launch time
        // for this app is reset below.
        boolean isFirstLaunch = action.equals("launch_ap");
        // Times are kept in whole seconds; the same value is used for eventTime, the offsets and
        // the map updates, so they agree.
        final long now = System.currentTimeMillis() / 1000;
        long lastLaunchTime = now;
        long lastEventTime = now;
        // Example: launch at 1000, an action at 1030 gives offsets 30 and 30, then an action at
        // 1045 gives offsetToLastLaunch 45 and offsetToPreviousAction 15; an app never seen before
        // gets 0 and 0 because both default to now.
        if(!isFirstLaunch) {
            if(mLastLaunchTime.containsKey(appId)) {
                lastLaunchTime = mLastLaunchTime.get(appId);
            }
            if(mLastEventTime.containsKey(appId)) {
                lastEventTime = mLastEventTime.get(appId);
            } else {
                // With a recorded launch but no recorded event, the previous action counts as the
                // launch itself.
                lastEventTime = lastLaunchTime;
            }
        }

        // put json element
        try {
            jsonObject.putOpt("action", action);
            jsonObject.putOpt("userId", String.valueOf(mClient.getUserId()));
            jsonObject.putOpt("deviceId", String.valueOf(mClient.getDeviceId()));
            jsonObject.putOpt("eventTime", String.valueOf(now));

            Calendar cal = Calendar.getInstance();
            // Converted back to milliseconds for the Calendar, which uses the device's default
            // time zone, so these fields give local wall-clock time.
            cal.setTimeInMillis(now*1000);
            jsonObject.putOpt("localTimeYear", String.valueOf(cal.get(Calendar.YEAR)));
            // Calendar.MONTH is zero-based, so one is added to give January as 1.
            jsonObject.putOpt("localTimeMonth", String.valueOf(cal.get(Calendar.MONTH)+1));
            jsonObject.putOpt("localTimeDate", String.valueOf(cal.get(Calendar.DATE)));
            // Calendar numbers Sunday as 1, so subtracting one gives Sunday 0 through Saturday 6.
            jsonObject.putOpt("localTimeDayOfWeek", String.valueOf(cal.get(Calendar.DAY_OF_WEEK)-1));
            jsonObject.putOpt("localTimeHour", String.valueOf(cal.get(Calendar.HOUR_OF_DAY)));
            jsonObject.putOpt("localTimeMinute", String.valueOf(cal.get(Calendar.MINUTE)));
            jsonObject.putOpt("localTimeSecond", String.valueOf(cal.get(Calendar.SECOND)));


            jsonObject.putOpt("offsetToLastLaunch", String.valueOf(now-lastLaunchTime));
            jsonObject.putOpt("offsetToPreviousAction", String.valueOf(now-lastEventTime));


            String partnerId = intent.getStringExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_PARTNER_ID");
            if (partnerId == null) {
                partnerId = "";
            }
            jsonObject.putOpt("partnerId", partnerId);
            jsonObject.putOpt("eventType", "appEventTracking");

            jsonObject.putOpt("serialNum", android.os.Build.SERIAL);
            jsonObject.putOpt("modelNum", android.os.Build.MODEL);
            jsonObject.putOpt("deviceBrand", android.os.Build.BRAND);
            jsonObject.putOpt("appId", appId);

            // Wi-Fi is checked before mobile data, so a device reporting both is labelled Wi-Fi;
            // neither gives an empty string.
            if (mNetworkUtility.isWifiConnected()) {
                jsonObject.putOpt("connectivity", "Wi-Fi");
            } else if (mNetworkUtility.is3GConnected()) {
                jsonObject.putOpt("connectivity", "Mobile Network");
            } else {
                jsonObject.putOpt("connectivity", "");
            }

            jsonObject.putOpt("osVersion", "Android " + Build.VERSION.RELEASE);
            jsonObject.putOpt("platform", "Android");
            String deviceClass = intent.getStringExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_DEVICE_CLASS");
            if (deviceClass == null) {
                deviceClass = "";
            }
            jsonObject.putOpt("deviceClass", deviceClass);

            String appVersion = intent.getStringExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_VERSION");
            if(appVersion == null) {
                appVersion = "";
            }
            jsonObject.putOpt("appVersion", appVersion);

            String accountType = intent.getStringExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACCOUNT_TYPE");
            if (accountType == null) {
                accountType = "";
            }
            jsonObject.putOpt("accountType", accountType);

            // Country and language come from the current resource configuration, so they follow
            // the device's locale setting when the event is built.
            Locale locale = mContext.getResources().getConfiguration().locale;
            jsonObject.putOpt("country", locale.getCountry());
            jsonObject.putOpt("language", locale.getLanguage());

            boolean isPreload = intent.getBooleanExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_PRELOAD", false);
            // Stored as the string "true" or "false", like every other field in this object.
            jsonObject.putOpt("preload", String.valueOf(isPreload));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Updated even when building the JSON fails, so the next event's offsets still count from
        // this one.
        mLastEventTime.put(appId, now);
        if(isFirstLaunch){
            mLastLaunchTime.put(appId, now);
        }
    }

    /**
     * Schedules a repeating broadcast whose first firing is due right away and then roughly once a
     * day; ELAPSED_REALTIME does not wake the device, so a firing due during sleep waits until the
     * device next wakes.
     */
    private void startRegistrationRetryAlarm(Context context) {
        do {
            // A stored PendingIntent means this instance already scheduled the alarm, so a second
            // start does not add another.
            if (mRegistrationRetryIntent != null) {
                // no need to start the alarm again
                break;
            }
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr == null) {
                break;
            }
            Intent intent = new Intent("com.galdador.ccd.intent.BROADCAST_MESSAGE_REGISTRATION_RETRY");
            // The PendingIntent is kept so stopRegistrationRetryAlarm can pass the same object to
            // AlarmManager.cancel.
            mRegistrationRetryIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
            alarmMgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                                         SystemClock.elapsedRealtime(),
                                         AlarmManager.INTERVAL_DAY,
                                         mRegistrationRetryIntent);
        } while (false);
    }

    /**
     * Cancels only the alarm this instance recorded; when nothing is recorded, or AlarmManager is
     * unavailable, it returns leaving the field unchanged.
     */
    private void stopRegistrationRetryAlarm(Context context) {
        do {
            if (mRegistrationRetryIntent == null) {
                // there is no alarm
                break;
            }
            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr == null) {
                break;
            }
            alarmMgr.cancel(mRegistrationRetryIntent);
            // Cleared only after a successful cancel, so a later start can schedule again.
            mRegistrationRetryIntent = null;
        } while (false);
    }

    /**
     * Shared by case 178 and LogoutThread so that only one cleanup thread runs at a time.
     */
    private void startDeleteCloudDataThread(){
        if(!hasDeleteCloudDataThreadAlive()) {
            Thread deleteCloudDataThread = new DeleteCloudDataThread();
            deleteCloudDataThread.start();
            addThread(deleteCloudDataThread);
        }
    }

    private void startPlaylistSyncHandler() {
        // A finished thread is replaced; a live one makes this a no-op, so repeated sync requests
        // collapse into the running one.
        if (mPlaylistSyncThread == null || !mPlaylistSyncThread.isAlive()) {

            // Must run before the thread starts because the sync reads mDBManager without checking
            // it for null.
            ensureDataManagerInitialized();

            mPlaylistSyncThread = new PlaylistSyncThread();
            mPlaylistSyncThread.start();
            addThread(mPlaylistSyncThread);
        }
    }

    private void ensureDataManagerInitialized() {
        if (mDBManager == null) {
            mDBManager = new DBManager(mContext);
        }
    }

    /**
     * Tells other components which playlist database row was added or removed so they can update
     * their cached copies.
     */
    private void sendBroadcastWithIdToAP(String action, long dbId){
        Intent intent = new Intent(action);
        intent.putExtra("com.galdador.ccd.extra.PLAYLIST_DBID", dbId);
        mContext.sendBroadcast(intent);
    }

    /**
     * Sends two broadcasts: an open one inside the app, and, when the permission resource is
     * non-empty, one that only receivers holding that permission get, which also names this
     * package.
     */
    private void broadcastLogoutStatus(boolean logoutsuccess, boolean unlinksuccess) {

        // broadcast message for inside this app.
        final Intent i = new Intent("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT");
        i.putExtra("com.galdador.ccd.extra.EXTRA_LOGOUT_STATUS", logoutsuccess);
        i.putExtra("com.galdador.ccd.extra.EXTRA_UNLINK_STATUS", unlinksuccess);
        mContext.sendBroadcast(i);

        // broadcast message for other partner.
        String permission = mContext.getString(R.string.aop_data_sync_permission);
        // An empty permission string turns the partner broadcast off entirely rather than sending
        // it unprotected.
        if (!TextUtils.isEmpty(permission)) {
            Intent iPartner = new Intent("com.galdador.aop.action.LOGOUT_FINISH");
            iPartner.putExtra("com.galdador.ccd.extra.EXTRA_LOGOUT_STATUS", logoutsuccess);
            iPartner.putExtra("com.galdador.ccd.extra.EXTRA_UNLINK_STATUS", unlinksuccess);
            iPartner.putExtra("com.galdador.aop.extra.LOGOUT_PACKAGE_NAME", mContext.getPackageName());
            mContext.sendBroadcast(iPartner, permission);
        }
    }

    /**
     * Uses sync type 16 on the data-sync action to ask permission-holding partners to clear their
     * copies; like the logout broadcast it is skipped when the permission resource is empty.
     */
    private void broadcastClearPreference() {
        String permission = mContext.getString(R.string.aop_data_sync_permission);
        if (!TextUtils.isEmpty(permission)) {
            Intent intent = new Intent("com.galdador.aop.action.ACTION_DATA_SYNC");
            intent.putExtra("com.galdador.aop.extra.PACKAGE_NAME", mContext.getPackageName());
            intent.putExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 16);
            mContext.sendBroadcast(intent, permission);
        }
    }

    /**
     * Performs the XML save or delete on the calling thread, then always broadcasts a completion
     * intent, even when the work failed or no playlist was found.
     */
    private void startSavePlaylisToXml(Intent intent, int action){
        boolean ret = false;
        // The handle message and return string are only echoed back in the completion broadcast so
        // the requester can match the reply to its request; -1 and null are passed through
        // unchanged.
        int handleMsg = intent.getIntExtra("com.galdador.ccd.extra.HANDLE_MSG", -1);
        String returnString = intent.getStringExtra("com.galdador.ccd.extra.RETURN_STRING");
        if (action == 25) {
            ensureDataManagerInitialized();
            // A missing id reads as -1; a null playlist from the lookup is logged and reported as
            // failure.
            long dbid = intent.getLongExtra("com.galdador.ccd.extra.PLAYLIST_DBID", -1);
            PlayList playlist = mDBManager.getPlaylist(dbid);
            if (playlist == null){
                android.util.Log.e(TAG, "playlist is null");
            } else {
                ret = playlist.SaveToXML();
            }
        } else if (action == 32) {
            // Without a playlist id nothing is deleted and the broadcast reports false.
            String playlistFileName = intent.getStringExtra("com.galdador.ccd.extra.PLAYLIST_ID");
            if (playlistFileName != null){
                PlayList playlist = new PlayList(mContext, playlistFileName);
                ret = playlist.DeleteFromXML();
            }
        }

        Intent broadcastintent = new Intent("com.galdador.ccd.action.SAVE_PLAYLIST_COMPLETE");
        broadcastintent.putExtra("com.galdador.ccd.extra.SAVE_PLAYLIST_COMPLETE", ret);
        broadcastintent.putExtra("com.galdador.ccd.extra.HANDLE_MSG", handleMsg);
        broadcastintent.putExtra("com.galdador.ccd.extra.RETURN_STRING", returnString);
        mContext.sendBroadcast(broadcastintent);

        // Posted after the broadcast, so listeners get the result before the stop message is
        // handled.
        stopService();
    }

    /**
     * True only for a tracked cleanup thread that is still running; finished entries in the list
     * are ignored.
     */
    private boolean hasDeleteCloudDataThreadAlive() {
        boolean ret = false;
        synchronized (mThreads) {
            for (int i = 0; i < mThreads.size(); i++) {
                Thread t = mThreads.get(i);
                if (t != null && t instanceof DeleteCloudDataThread && t.isAlive()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Same scan as the other has* methods, restricted to logout threads.
     */
    private boolean hasLogoutThreadAlive() {
        boolean ret = false;
        synchronized (mThreads) {
            for (int i = 0; i < mThreads.size(); i++) {
                Thread t = mThreads.get(i);
                if (t != null && t instanceof LogoutThread && t.isAlive()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Used to drop a storage-relocation request while another is still running.
     */
    private boolean hasChangeMmSyncLocationThreadAlive() {
        boolean ret = false;
        synchronized (mThreads) {
            for (int i = 0; i < mThreads.size(); i++) {
                Thread t = mThreads.get(i);
                if (t != null && t instanceof ChangeMmSyncLocationThread && t.isAlive()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Guards the source-0 sender so two threads never drain that queue at once.
     */
    private boolean hasSendAcerReportEventThreadAlive() {
        boolean ret = false;
        synchronized (mThreads) {
            for (int i = 0; i < mThreads.size(); i++) {
                Thread t = mThreads.get(i);
                if (t != null && t instanceof SendAcerReportEventThread && t.isAlive()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Guards the source-1 sender in the same way.
     */
    private boolean hasSendIotReportEventThreadAlive() {
        boolean ret = false;
        synchronized (mThreads) {
            for (int i = 0; i < mThreads.size(); i++) {
                Thread t = mThreads.get(i);
                if (t != null && t instanceof SendIotReportEventThread && t.isAlive()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Removes the first source-1 sender entry whether or not it is alive; called from that
     * thread's finally while it is still running, so hasThreadAlive stops counting it.
     */
    private void removeSendIotReportEventThread() {
        synchronized (mThreads) {
            int index = -1;
            for (int i = 0; i < mThreads.size(); i++) {
                Thread t = mThreads.get(i);
                if (t != null && t instanceof SendIotReportEventThread) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                mThreads.remove(index);
            }
        }
    }

    /**
     * Same removal for the source-0 sender.
     */
    private void removeSendAcerReportEventThread() {
        synchronized (mThreads) {
            int index = -1;
            for (int i = 0; i < mThreads.size(); i++) {
                Thread t = mThreads.get(i);
                if (t != null && t instanceof SendAcerReportEventThread) {
                    index = i;
                    break;
                }
            }

            if (index >= 0) {
                mThreads.remove(index);
            }
        }
    }

    /**
     * Every tracked start goes through here so the list is changed only under its lock.
     */
    private void addThread(Thread thread) {
        synchronized (mThreads) {
            mThreads.add(thread);
        }
    }

    private boolean hasEnsureAccountUserDataThread() {
        boolean ret = false;
        synchronized (mThreads) {
            for (int i = 0; i < mThreads.size(); i++) {
                Thread t = mThreads.get(i);
                if (t != null && t instanceof EnsureAccountUserDataThread && t.isAlive()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Interruption is a request only: PlaylistSyncThread polls a flag set by interrupt(), while
     * the other workers run until their current calls return.
     */
    private void destroyThread() {
        synchronized (mThreads) {
            for (Thread curr : mThreads) {
                curr.interrupt();
            }
            mThreads.clear();
        }
    }

    /**
     * Reports whether any tracked thread is still running; null and finished entries are skipped,
     * and untracked threads such as ReadSyncDataThread are not seen.
     */
    public boolean hasThreadAlive() {
        boolean ret = false;
        synchronized (mThreads) {
            for (Thread curr : mThreads) {
                if (curr != null && curr.isAlive()) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Orders files newest first by lastModified, with nulls after every real file; equal times
     * compare as 0.
     */
    private class FileDateTimeComparator implements Comparator<File>
    {
        @Override
        public int compare(File f1, File f2) {
            // newest first, null entries last
            int c = 0;
            // Example: (null, file) gives 1 so the null sorts later, (file, null) gives -1, and a
            // file modified at 2000 against one at 1000 gives -1.
            if(f1 == null && f2 != null) {
                c = 1;
            } else if(f2 == null && f1 != null) {
                c = -1;
            } else if(f1 == null && f2 == null) {
                c = 0;
            } else {
                if(f1.lastModified() > f2.lastModified()) {
                    c = -1;
                } else if(f1.lastModified() < f2.lastModified()){
                    c = 1;
                }
            }
            return c;
        }
    }

    /**
     * Message 13 is delayed by 50 ms, so work queued on the Handler just before it is handled
     * first; several workers may each post one.
     */
    private void stopService() {
        mHandler.sendEmptyMessageDelayed(13, 50);
    }

    /**
     * Reconciles the playlist database with the .xml files in the cloud playlist folder: files
     * newer or older than their row are re-imported, new files are added, and rows without a file
     * are deleted, with an add or remove broadcast for each change.
     */
    private class PlaylistSyncThread extends Thread {

        /**
         * Set by the overridden interrupt() so the loops below can stop between files or rows; the
         * sync checks this flag rather than Thread.interrupted().
         */
        private boolean mInterrupted = false;

        @Override
        public void interrupt() {
            super.interrupt();
            mInterrupted = true;
        }

        @Override
        public void run() {
            playlistSyncHandler();
        }

        /**
         * The do/while(false) lets an early break reach the finally block, which always clears
         * mPlaylistSyncThread and posts the stop message, even on an early return.
         */
        private void playlistSyncHandler() {
            do {
                try {
                    String playListSyncPath = PlayList.getCloudFolderPath(mContext);
                    // A null folder path ends the sync without a completion broadcast.
                    if (playListSyncPath == null) {
                        Log.d(TAG, "mPlayListSyncPath = null , skip playlist sync process");
                        break;
                    } else {
                        Log.d(TAG, "mPlayListSyncPath = " + playListSyncPath);
                    }

                    if (mInterrupted) {
                        break;
                    }

                    File playListFolder_file = new File(playListSyncPath);
                    if (!playListFolder_file.isDirectory()){
                        Log.d(TAG, "Create CCD playlist folder.");
                        // The folder is created if missing; listFiles then returns an empty array,
                        // so a new folder leads to deleting every database playlist as having no
                        // file.
                        playListFolder_file.mkdirs();
                    }
                    String fileName = "";
                    File[] files = playListFolder_file.listFiles();
                    HashMap<String, Long> currentPlayList_XML = new HashMap<String, Long>();
                    HashMap<String, PlayList> currentPlayList_DB = new HashMap<String, PlayList>();
                    // A null listing means the folder could not be read, and the sync stops before
                    // touching the database.
                    if (files == null){
                        Log.d(TAG, "CCD folder is not exist.");
                        break;
                    } else {
                        for(int i = 0, n = files.length; i < n; i++) {
                            File file = files[i];
                            if (mInterrupted) {
                                return;
                            }
                            fileName = file.getName();
                            // Only .xml names are kept, mapped to their lastModified time in
                            // milliseconds; the key includes the extension.
                            if(fileName.endsWith(".xml")){
                                currentPlayList_XML.put(fileName, file.lastModified());
                            }
                        }
                    }
                    Log.d(TAG, "currentPlayList_XML size = " + currentPlayList_XML.size());
                    PlayList playlist_db = null;
                    // Every database playlist is loaded up front so rows can be matched to files
                    // by name.
                    ArrayList<Long> dbPlayListIDs = mDBManager.getPlaylists();
                    for(long playListId: dbPlayListIDs){
                        if (mInterrupted) {
                            return;
                        }
                        playlist_db = mDBManager.getPlaylist(playListId);
                        if(playlist_db != null) {
                            // A row with no saved file name is keyed by its database id as a
                            // string, so it matches only a file with that exact name.
                            if (playlist_db.SavedXMLFileName == null || playlist_db.SavedXMLFileName.length() == 0) {
                                playlist_db.SavedXMLFileName = String.valueOf(playListId);
                            }
                            currentPlayList_DB.put(playlist_db.SavedXMLFileName, playlist_db);
                        } else {
                            Log.d(TAG, "Get playlist from database is null , id = " + playListId);
                        }
                    }
                    Log.d(TAG, "currentPlayList_DB size = " + currentPlayList_DB.size());
                    // First pass over files: update changed playlists and import new ones; every
                    // matched row is removed from currentPlayList_DB so only rows without a file
                    // remain for the second pass.
                    Iterator<String> itr2 = currentPlayList_XML.keySet().iterator();
                    while (itr2.hasNext()) {
                        fileName = itr2.next();
                        if (mInterrupted) {
                            return;
                        }
                        if (currentPlayList_DB.containsKey(fileName)) {
                            playlist_db = (PlayList) currentPlayList_DB.get(fileName);
                            // Example: file time 1,000,000 and stored 996,000 differ by 4000, over
                            // the 3000 tolerance, so the row is replaced; a difference of 2000
                            // counts as unchanged.
                            if(Math.abs(currentPlayList_XML.get(fileName) - playlist_db.LastModify) > 3000){ // playlist changed!
                                Log.d(TAG, "Playlist changed! Delete old playlist from db : " + playlist_db.Name + " ,db timestamp:" + playlist_db.LastModify + ", xml timestamp:" + currentPlayList_XML.get(fileName));
                                // The old row is removed from the cache and the database before
                                // the file is parsed, so a parse failure leaves no row for this
                                // playlist.
                                sendBroadcastWithIdToAP("com.galdador.ccd.action.REMOVE_PLAYLIST_FROM_CACHE", playlist_db.SavedDBId);
                                playlist_db.DeleteFromDB();
                                Log.d(TAG, "Update playlist from xml to db : " + fileName);
                                PlayList playlist = new PlayList(mContext, "INVALID_UID");
                                if (playlist.ParseFromXML(new File(playListSyncPath + fileName))) {
                                    playlist.SaveToDB();
                                    sendBroadcastWithIdToAP("com.galdador.ccd.action.ADD_PLAYLIST_TO_CACHE", playlist.SavedDBId);
                                    Log.d(TAG, "newPlayList.SaveToDB() SavedDBId = " +playlist.SavedDBId);
                                } else {
                                    Log.d(TAG, "Parse from xml fail.");
                                }
                            } else {
                                Log.d(TAG, "Playlist nochanged : " + playlist_db.Name + " ,db timestamp:" + playlist_db.LastModify + ", xml timestamp:" + currentPlayList_XML.get(fileName));
                            }
                            // Removed whether or not it changed, so the second pass does not
                            // delete a playlist that still has its file.
                            currentPlayList_DB.remove(fileName);
                        } else {
                            Log.d(TAG, "Add new playlist from xml to db : " + fileName);
                            PlayList playlist = new PlayList(mContext, "INVALID_UID");
                            if (playlist.ParseFromXML(new File(playListSyncPath + fileName))) {
                                playlist.SaveToDB();
                                sendBroadcastWithIdToAP("com.galdador.ccd.action.ADD_PLAYLIST_TO_CACHE", playlist.SavedDBId);
                                Log.d(TAG, "newPlayList.SaveToDB() SavedDBId = " +playlist.SavedDBId);
                            } else {
                                Log.d(TAG, "Parse from xml fail.");
                            }
                        }
                    }
                    // Second pass: every row left had no matching XML file and is deleted, with a
                    // removal broadcast first.
                    Iterator<String> itr3 = currentPlayList_DB.keySet().iterator();
                    while (itr3.hasNext()) {
                        fileName = itr3.next();
                        if (mInterrupted) {
                            return;
                        }
                        playlist_db = (PlayList) currentPlayList_DB.get(fileName);
                        Log.d(TAG, "Delete the playlist not in the xml files : " + playlist_db.Name);
                        sendBroadcastWithIdToAP("com.galdador.ccd.action.REMOVE_PLAYLIST_FROM_CACHE", playlist_db.SavedDBId);
                        playlist_db.DeleteFromDB();
                    }
                    // Sent only when both passes finish; an interrupt returns before this point,
                    // so no completion is announced.
                    Intent intent = new Intent("com.galdador.ccd.action.PLAYLIST_SYNC_COMPLETE");
                    mContext.sendBroadcast(intent);
                } finally {
                    // Runs on every exit, so a later sync request can start a new thread.
                    mPlaylistSyncThread = null;
                    stopService();
                }
            } while (false);

        } // end playlistSyncHandler

    }

    /**
     * Makes sure the first account of the one supported account type carries USER_ID and DEVICE_ID
     * in its shared user data, writing them from the client when either is missing.
     */
    private class EnsureAccountUserDataThread extends Thread {
        private String mTitleId = null;

        public EnsureAccountUserDataThread(String titleId) {
            mTitleId = titleId;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            // Each early break leaves the account untouched; with no login, another account type
            // or no account, nothing is written.
            do {
                if (!mClient.isLoggedIn()) {
                    L.w(TAG, "isLoggedIn() is false. skip to update user data");
                    break;
                }
                String accountType = AccountApi.getAccountMgrAccountType(mTitleId);
                if ("com.galdador.accounts.ACERCLOUD".equals(accountType)) {
                    Account acerAccount = null;
                    AccountManager accountManager = AccountManager.get(mContext);
                    Account[] accounts = accountManager.getAccountsByType("com.galdador.accounts.ACERCLOUD");
                    if (accounts != null && accounts.length > 0) {
                        // Only the first account of the type is used when several exist.
                        acerAccount = accounts[0];
                    }
                    if (acerAccount == null) {
                        L.w(TAG, "Acer account not found.");
                        break;
                    }

                    // Data is rewritten when the user data is missing, unparsable, or lacks either
                    // key; if both keys are present their values are not compared with the
                    // client's.
                    boolean needUpdateData = true;
                    String userDataStr = accountManager.getUserData(acerAccount, "com.galdador.ccd.extra.ACCOUNT_SHARED");
                    if (userDataStr != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(userDataStr);
                            if (jsonObject.has("USER_ID") && jsonObject.has("DEVICE_ID")) {
                                needUpdateData = false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    if (needUpdateData) {
                        long userId = mClient.getUserId();
                        long deviceId = mClient.getDeviceId();
                        // A zero user or device id means the client could not supply it, so
                        // nothing is written rather than storing a zero.
                        if (userId != 0 && deviceId != 0) {
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.putOpt("USER_ID", userId);
                                jsonObject.putOpt("DEVICE_ID", deviceId);
                                accountManager.setUserData(acerAccount, "com.galdador.ccd.extra.ACCOUNT_SHARED", jsonObject.toString());
                                L.i(TAG, "User data has been updated to account.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                                L.w(TAG, "Failed to update user data. error: " + e.getMessage());
                            }
                        } else {
                            L.w(TAG, "cannot retrieve the necessory information from CCD.");
                        }
                    } else {
                        L.i(TAG, "There is user data in Account, skip to update.");
                    }
                } else {
                    L.w(TAG, "unsupported account type: " + accountType);
                }

            } while (false);
        }
    }

    /**
     * Picks a storage path for the client's sync data from the external storage directory,
     * avoiding a mount point being ejected, and passes the result to changeMmSyncLocation, where
     * null means no external location.
     */
    private class ChangeMmSyncLocationThread extends Thread {

        private boolean mEject = false;
        private String mMountedPoint;

        public ChangeMmSyncLocationThread(boolean eject, String mountedPoint) {
            mEject = eject;
            mMountedPoint = mountedPoint;
        }

        @Override
        public void run() {
            try {
                String path = InnerServiceUtils.getExternalStorageDirectory(mContext.getApplicationContext());
                Log.i(TAG, "ChangeMmSyncLocationThread Thread: run() start, externalPath: " + path + ", mEject: " + mEject + ", mMountedPoint: " + mMountedPoint);
                // do not use the external storage that is being ejected
                if (path != null && mEject) {
                    if (path.equalsIgnoreCase(mMountedPoint)) {
                        path = null;
                    }
                }

                if (path != null) {
                    // From KitKat on, a second app external cache directory is taken to be on
                    // removable storage and is preferred; with only one entry the external storage
                    // root found above is kept as is.
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT) {
                        File[] fs = mContext.getApplicationContext().getExternalCacheDirs();
                        if (fs != null && fs.length > 1) {
                            // The platform may return null for an unavailable volume in this
                            // array, which leaves no usable external path.
                            if(fs[1] != null){
                                path = fs[1].getAbsolutePath();
                            } else {
                                L.e(TAG, "external cache dir list is not empty, but cachePaths[1] is null.");
                                path = null;
                            }

                        }
                    } else {
                        // Before KitKat the app cache path is built by hand. Example:
                        // "/mnt/sdcard" becomes "/mnt/sdcard/Android/data/<package>/cache".
                        if (!path.endsWith("/")) {
                            path = path.concat("/");
                        }
                        String appCachePath = String.format("%sAndroid/data/%s/cache", path, mContext.getApplicationInfo().packageName);
                        path = appCachePath;
                    }
                    if (path != null) {
                        // Either way "/users" is appended, so the client gets a users subfolder of
                        // the chosen directory.
                        path = path + "/users";
                    }
                }

                // Called even when path is null, so the client is told to drop any external
                // location.
                mClient.changeMmSyncLocation(path, true);
            } finally {
                Log.i(TAG, "ChangeMmSyncLocationThread Thread: run() end");
                stopService();
            }
        }
    }

    /**
     * Signs out step by step: drops the registration token and saved login preferences, unlinks
     * the device and logs out when still logged in, broadcasts the result, clears shared sync
     * state, cancels alarms and retries, starts cache cleanup and clears notifications.
     */
    private class LogoutThread extends Thread {

        @Override
        public void run() {
            Log.i(TAG, "LogoutThread : run() start.");
            boolean logoutsuccess = true;
            boolean unlinksuccess = true;
            try {

                // Done before the login check, so the token is removed even for a client that is
                // already logged out.
                mClient.deleteRegisterToken();

                GlobalPreferencesManager.removeAllPreferences(mContext, new String[]{"preference_login_account_name",
                        "preference_login_account_type", "preference_login_account_email"});
                // Unlink is tried before logout, and a failed unlink does not stop the logout;
                // each negative result only flips its own status flag.
                if (mClient.isLoggedIn()) {
                    int result = mClient.unlinkDevice();
                    if (result < 0) {
                        Log.e(TAG, "unLinkDevice() resuleCode = " + result);
                        unlinksuccess = false;
                    }
                    result = mClient.logout();
                    if (result < 0) {
                        logoutsuccess = false;
                        Log.e(TAG, "doLogout() resuleCode = " + result);
                    }
                } else {
                    Log.w(TAG, "AcerID has log out, skip doLogout()");
                }

                // Both flags start true, so a client that was already logged out is reported as a
                // full success.
                broadcastLogoutStatus(logoutsuccess, unlinksuccess);

                PreferencesManager.remove(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED");

                // broadcast the clear preference for other partner.
                broadcastClearPreference();

                // cancel the background keep-alive alarm
                AlarmManager alarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                if (alarmMgr == null) {
                    Log.e(TAG, "get a null AlarmManager, skip canceling background ALARM");
                } else {
                    // The cancel matches an alarm set with an intent that has the same action and
                    // request code 0, so this PendingIntent cancels that keep-alive alarm without
                    // holding the original object.
                    Intent intent = new Intent();
                    intent.setAction("com.galdador.ccd.intent.BROADCAST_MESSAGE_BACKGROUND_KEEPALIVE");
                    PendingIntent sender = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                    alarmMgr.cancel(sender);
                }

                // The retry flag is cleared before the alarm is cancelled, and the cancel only
                // works if this instance scheduled the alarm.
                ProductUtils.setDeviceRegisterRetry(mContext, false);
                stopRegistrationRetryAlarm(mContext);

                // once the cloud data root folder is renamed, delete it in the background
                if (Utils.renameCloudDataRootFolderForCleanUp(mContext.getApplicationContext())) {
                    startDeleteCloudDataThread();
                }

                final NotificationManager notificationManager = (NotificationManager) mContext.
                        getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();

            } finally {
                // Posted even when a step above throws, so the owner still gets the stop message.
                stopService();
            }
            Log.i(TAG, "LogoutThread : run() end.");
        }
    }

    /**
     * Removes cached media from three places, the folder named by Constants.DEFAULT_FOLDER_PATH,
     * the external cloud folder and the app's external package folder: first their MediaStore
     * image rows, then marker-named subfolders on disk.
     */
    private class DeleteCloudDataThread extends Thread {

        @Override
        public void run() {
            Log.i(TAG, "DeleteCloudDataThread Thread: run() begin");
            // Without write access to external storage the thread only logs and ends; the stop
            // message is posted only from the granted branch's finally.
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                L.i(TAG, "no required permission to clear data");
            } else {
                try {
                    // The LIKE pattern has % on both sides, so it matches any image path that
                    // contains the default folder followed by "cache/".
                    String selection = "_data LIKE '%" + Constants.DEFAULT_FOLDER_PATH + "cache/%'";
                    mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        selection, null);

                    File acerCloudFile = new File(Constants.DEFAULT_FOLDER_PATH);
                    if (acerCloudFile.exists()) {
                        // Only subfolders whose path contains "CameraRollTemp_" or "cacheTemp_"
                        // are deleted; plain files and other folders stay.
                        for (File childFile : acerCloudFile.listFiles()) {
                            // only remove Camera roll and cache dir under AcerCloud/
                            if (!childFile.isDirectory()) {
                                continue;
                            }
                            if (childFile.getAbsolutePath().indexOf("CameraRollTemp_") < 0 &&
                                    childFile.getAbsolutePath().indexOf("cacheTemp_") < 0) {
                                continue;
                            }
                            Log.i(TAG, "remove all files and folders under: " + childFile.getAbsolutePath());
                            Utils.deleteTree(childFile);
                        }
                    } else {
                        Log.i(TAG, "Internal AcerCloud path doesn't exist. Not need to delete CameraRoll and cache dir.");
                    }

                    // remove cache under the external AcerCloud folder
                    String extPath = InnerServiceUtils.getExternalStorageDirectory(mContext.getApplicationContext());
                    if(extPath != null){
                        // The helper's name says it makes sure the path ends with a separator
                        // before the folder name is appended.
                        String externalAcerCloudPath = InnerServiceUtils.includeTrailingPathDelimitor(extPath) + "AcerCloud";
                        selection = "_data LIKE '%" + externalAcerCloudPath + "/cache/%'";
                        mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            selection, null);

                        File externalAcerCloudFile = new File(externalAcerCloudPath);
                        if (externalAcerCloudFile.exists()) {
                            for (File childFile : externalAcerCloudFile.listFiles()) {
                                // only remove cache dirs under AcerCloud/
                                if (!childFile.isDirectory()) {
                                    continue;
                                }
                                // On external storage only "cacheTemp_" folders are removed;
                                // camera-roll folders are left.
                                if (childFile.getAbsolutePath().indexOf("cacheTemp_") < 0) {
                                    continue;
                                }
                                Log.i(TAG, "remove all files and folders under: " + childFile.getAbsolutePath());
                                Utils.deleteTree(childFile);
                            }
                        } else {
                            Log.i(TAG, "External AcerCloud cache path doesn't exist. Not need to delete cache dir.");
                        }
                    }
                    // remove other cache path under /sdCardPath/Android/packageName/
                    String cachePath = InnerServiceUtils.getExternalCacheDirs(mContext.getApplicationContext());
                    if(cachePath != null){
                        File cacheFile = new File(cachePath);
                        File packageFile = cacheFile.getParentFile();
                        String packageCachePath = packageFile.getAbsolutePath();
                        selection = "_data LIKE '%" + packageCachePath + "/cache/%'";
                        mContext.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                selection, null);
                        if (packageFile.exists()) {
                            for (File childFile : packageFile.listFiles()) {
                                // only remove cache dirs under the package dir
                                if (!childFile.isDirectory()) {
                                    continue;
                                }
                                if (childFile.getAbsolutePath().indexOf("cacheTemp_") < 0) {
                                    continue;
                                }
                                Log.i(TAG, "remove all files and folders under: " + childFile.getAbsolutePath());
                                Utils.deleteTree(childFile);
                            }
                        } else {
                            Log.i(TAG, "External AcerCloud cache path doesn't exist. Not need to delete cache dir.");
                        }
                    }

                } finally {
                    Log.i(TAG, "DeleteCloudDataThread Thread: run() end");
                    stopService();
                }
            }

        }
    }



    /**
     * Sends the current mobile-data state to the client and, from Ice Cream Sandwich on, whether
     * an active network is connected, as the background-data setting.
     */
    private class updateNetworkStatesThread extends Thread {

        @Override
        public void run() {
            Log.i(TAG, "updateNetworkStatesThread: start.");

            try {
                // With no client there is nothing to update; the return still runs the finally, so
                // the stop message is posted.
                if (mClient == null) {
                    Log.e(TAG, "CcdiClient encountered some error, mClient is null");
                    return;
                }

                mClient.updateMobileNetworkState(mNetworkUtility.is3GConnected(), true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    mClient.updateBackgroundDataSyncSettings(mNetworkUtility.isActiveNetworkConnected());
                }

            } finally {
                stopService();
            }
            Log.i(TAG, "updateNetworkStatesThread : run() end.");
        }
    }

    /**
     * When camera-roll upload is on, rebuilds its setup from scratch: turns upload off, removes
     * every registered folder, registers the folders again, turns upload back on and recreates the
     * camera-roll marker file.
     */
    private class EnsureDatasetRobustThread extends Thread {

        @Override
        public void run() {
            try {
                Log.i(TAG, "EnsureDatasetRobustThread Thread: run() start");
                // When upload is off nothing is changed, and only the stop message is posted.
                if (mClient.isCameraRollUploadEnabled()) {
                    List<String> cameraRollUploadDirs = mClient.getCameraRollUploadDirs();
                    mClient.setCameraRollUpload(false);
                    if (cameraRollUploadDirs != null && cameraRollUploadDirs.size() > 0) {
                        mClient.removeCameraRollUploadDirs(cameraRollUploadDirs);
                    }

                    mClient.addCameraRollUploadDirs();
                    mClient.setCameraRollUpload(true);
                    try {
                        // A failure to create the marker file is only printed; the upload settings
                        // already changed stay as set.
                        InnerServiceUtils.createNomediaFileForCameraRoll(false);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                Log.i(TAG, "EnsureDatasetRobustThread Thread: run() end");
            } finally {
                stopService();
            }
        }
    }

    /**
     * Pushes sync-related settings to the client; mType is a bit mask in which 7 means every
     * setting.
     */
    private class UpdateNetworkAndSyncSettingsThread extends Thread {

        /**
         * 7 is the default because it selects the full update; the one-argument constructor keeps
         * mSyncValue false, which the partial path uses only when bit 4 is set.
         */
        int mType = 7;
        boolean mSyncValue = false;

        public UpdateNetworkAndSyncSettingsThread(int type) {
            mType = type;
        }

        public UpdateNetworkAndSyncSettingsThread(int type, boolean syncValue) {
            mType = type;
            mSyncValue = syncValue;
        }

        @Override
        public void run() {
            try {
                Log.i(TAG, "UpdateNetworkAndSyncSettingsThread Thread: run() start, mType = " + mType);
                // The full update reads the mobile-network value from stored settings and ignores
                // mSyncValue.
                if (mType == 7) {

                    boolean syncValue = InnerServiceUtils.getMobileNetworkSyncing(mContext);
                    boolean backgroundDataEnable = InnerServiceUtils.getBackgroundDataSettings(mContext);
                    boolean autoSyncEnable = ContentResolver.getMasterSyncAutomatically();

                    mClient.updateAllSyncSettings(backgroundDataEnable, autoSyncEnable, syncValue);
                } else {
                    // bit 1: background data, bit 2: auto sync, bit 4: mobile network
                    if ((mType & 1) == 1) {
                        boolean backgroundDataEnable = InnerServiceUtils.getBackgroundDataSettings(mContext);
                        mClient.updateBackgroundDataSyncSettings(backgroundDataEnable);
                    }
                    if ((mType & 2) == 2) {
                        boolean autoSyncEnable = ContentResolver.getMasterSyncAutomatically();
                        mClient.updateAutoSyncSettings(autoSyncEnable);
                    }
                    if ((mType & 4) == 4) {
                        mClient.updateMobileNetworkSyncSettings(mSyncValue);
                    }
                }

                Log.i(TAG, "UpdateNetworkAndSyncSettingsThread Thread: run() end");
            } finally {
                stopService();
            }
        }
    }

    /**
     * Makes one reportDifferentNetwork call to the client; the result is only logged, and the stop
     * message is posted on every exit.
     */
    private class ReportDifferentNetworkThread extends Thread {

        @Override
        public void run() {
            try {
                Log.i(TAG, "ReportDifferentNetworkThread Thread: run() start");
                int result = mClient.reportDifferentNetwork();
                Log.i(TAG, "reportDifferentNetwork() result: " + result);
            } finally {
                Log.i(TAG, "ReportDifferentNetworkThread Thread: run() end");
                stopService();
            }
        }
    }

    /**
     * Hands the client's credential files and preference database to the requesting package as
     * byte-array extras on a permission-protected broadcast, once the ids in the request match the
     * current user and device.
     */
    private class ReadSyncDataThread extends Thread {

        private int mType = 0;
        private long mUserId = 0;
        private long mDeviceId = 0;
        private String mSenderPackageName = null;

        public ReadSyncDataThread(int type, long userId, long deviceId, String senderPackageName) {
            mType = type;
            mUserId = userId;
            mDeviceId = deviceId;
            mSenderPackageName = senderPackageName;
        }

        @Override
        public void run() {
            do {
                // A request without a sender package, or with a zero user or device id, is dropped
                // before the client is asked anything.
                if (TextUtils.isEmpty(mSenderPackageName)) {
                    L.w(TAG, "sender package name is empty.");
                    break;
                }

                if (mUserId == 0) {
                    L.w(TAG, "user id is invalid");
                    break;
                }

                if (mDeviceId == 0) {
                    L.w(TAG, "device id is invalid");
                    break;
                }

                // Both ids must equal the client's current values, so a request made for another
                // user or device gets no reply.
                long currUserId = mClient.getUserId();
               if (currUserId != mUserId) {
                   L.w(TAG, "user id doesn't match.");
                   break;
               }
               long currDeviceId = mClient.getDeviceId();
               if (currDeviceId != mDeviceId) {
                   L.w(TAG, "device id doesn't match");
                   break;
               }

                // Only one thread at a time may gather and send these files; the break below
                // leaves the do block and also releases this lock.
                synchronized (mDataSyncLocker) {
                    boolean needToUpdatePreferenceDb = false;
                    // Bit 4 asks for the preference database and bit 1 for credentials, but the
                    // bits only decide whether to go on: when either is set every file below is
                    // attached.
                    if ((mType & 4) == 4) {
                        needToUpdatePreferenceDb = true;
                    }

                    boolean needToUpdateCredential = false;
                    if ((mType & 1) == 1) {
                        needToUpdateCredential = true;
                    }

                    if (!needToUpdatePreferenceDb && !needToUpdateCredential) {
                        // no required data to sync
                        break;
                    }

                    String appRootPath = mContext.getFilesDir().getAbsolutePath();
                    File preferenceDb = mContext.getDatabasePath("preferences.db");
                    File mainBinFile = new File(appRootPath.concat("/cc/cache/main.bin"));
                    // The user id is written as 16 zero-padded lowercase hex digits, for example
                    // user 255 gives "00000000000000ff/userdata.bin".
                    File userDataFile = new File(String.format("%s/cc/cache/users/%016x/userdata.bin", appRootPath, mUserId));
                    File deviceClearFile = new File(appRootPath.concat("/cc/device/dev_cred_clear"));
                    File deviceSecretFile = new File(appRootPath.concat("/cc/device/dev_cred_secret"));
                    File deviceIdFile = new File(appRootPath.concat("/cc/device/deviceId"));
                    File renewalTokenFile = new File(appRootPath.concat("/cc/device/renewal_token"));

                    // With an empty permission resource no reply is sent at all; the lock is still
                    // taken and the files are not read.
                    String permission = mContext.getString(R.string.aop_data_sync_permission);
                    if (!TextUtils.isEmpty(permission)) {
                        Intent intent = new Intent("com.galdador.aop.action.ACTION_DATA_SYNC");
                        intent.putExtra("com.galdador.ccd.extra.EXTRA_CCD_USER_ID", currUserId);
                        intent.putExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 10);
                        intent.putExtra("com.galdador.aop.extra.PACKAGE_NAME", mSenderPackageName);
                        // Missing files are skipped with a warning, so the receiver must cope with
                        // any extra being absent.
                        attachToIntent(intent, "com.galdador.aop.extra.CREDENTIAL_MAIN", mainBinFile);
                        attachToIntent(intent, "com.galdador.aop.extra.CREDENTIAL_USERDATA", userDataFile);
                        attachToIntent(intent, "com.galdador.aop.extra.CREDENTIAL_DEVICE_CLEAR", deviceClearFile);
                        attachToIntent(intent, "com.galdador.aop.extra.CREDENTIAL_DEVICE_SECRET", deviceSecretFile);
                        attachToIntent(intent, "com.galdador.aop.extra.CREDENTIAL_DEVICE_ID", deviceIdFile);
                        attachToIntent(intent, "com.galdador.aop.extra.CREDENTIAL_DEVICE_TOKEN", renewalTokenFile);
                        attachToIntent(intent, "com.galdador.aop.extra.PREFERENCE_DATABASE", preferenceDb);
                        mContext.sendBroadcast(intent, permission);
                        L.i(TAG, "Sync data is ready, to be sent back to sender: " + mSenderPackageName);
                    }
                }
            } while (false);
        }

        /**
         * Reads the whole file into memory only when it exists.
         */
        private void attachToIntent(Intent intent, String extra, File file) {
            if (file.exists()) {
                intent.putExtra(extra, convertFileToByteArray(file));
            } else {
                L.w(TAG, file.getAbsolutePath() + " doesn't exist.");
            }
        }

        /**
         * The array is sized from File.length() and filled by one read call; when opening or
         * reading throws, the array is returned as allocated, with its unfilled bytes zero.
         */
        protected byte[] convertFileToByteArray(File f) {
            L.e(TAG, "convert to byte: " + f.getAbsolutePath());
            byte[] byteArray = new byte[(int) f.length()];
            L.e(TAG, "byte length: " + byteArray.length);
            try {
                FileInputStream fis = new FileInputStream(f);
                fis.read(byteArray);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return byteArray;
        }
    }

    /**
     * Drains one stored event queue, chosen by source, by posting each event to the event-report
     * endpoint until the queue is empty or the subclass's isAvailable() gate closes.
     */
    private abstract class SendReportEventThread extends Thread {

        /**
         * Selects the stored queue: 0 for Wi-Fi and login-gated events, 1 for events that need any
         * network; subclass constructors set it.
         */
        int source = 0;

        /**
         * Checked before each event and after each pass; returning false stops sending and keeps
         * unsent events stored.
         */
        abstract boolean isAvailable();

        /**
         * Must drop this thread from mThreads; it runs first in the finally block, before the stop
         * message is posted.
         */
        abstract void removeSelfThread();

        @Override
        public void run() {
            L.i(TAG, "Start send report event.");
            Cursor cursor = null;
            int retryCount = 0;
            ReportEventManager reportEventManager = new ReportEventManager(mContext);

            try {
                cursor = reportEventManager.getAllEvents(source);
                // After each pass the queue is queried again, so events stored during sending are
                // also sent; the loop ends when the query comes back empty or the gate is closed.
                while (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        do {
                            if (!isAvailable()) {
                                break;
                            }

                            String event = cursor.getString(ReportEventManager.REPORT_EVENTS_TABLE_COLUMN.EVENT_INDEX.ordinal());
                            int id = cursor.getInt(ReportEventManager.REPORT_EVENTS_TABLE_COLUMN.ID_INDEX.ordinal());
                            boolean reportEventSuccess = false;
                            // Each event gets at most three attempts, counted from zero again for
                            // every event.
                            retryCount = 0;
                            do {
                                int responseCode = reportEvent(event);
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    reportEventSuccess = true;
                                } else if (responseCode / 100 == 4) { // 4XX
                                    // client side error, don't retry
                                    retryCount += 3;
                                }

                                // Example: three 500 responses raise the count to 1, 2 and 3, so
                                // the loop ends after the third attempt.
                                retryCount += 1;

                            } while (!reportEventSuccess && retryCount < 3);

                            // An event is deleted when sent, and also when every attempt failed
                            // while the gate is still open; only a closed gate keeps it stored and
                            // ends the pass.
                            if (reportEventSuccess || isAvailable()) {
                                // delete from db
                                reportEventManager.deleteEvent(id, source);

                            } else {
                                break;
                            }
                        } while (cursor.moveToNext());
                    }

                    // When the gate closes mid-pass the stored cursor is left for the finally
                    // block to close.
                    if (!isAvailable()) {
                        L.i(TAG, "Interrupt SendReportEventThread since no network or not logged in.");
                        break;
                    }

                    // The old cursor is closed before the fresh query replaces it.
                    cursor.close();
                    cursor = reportEventManager.getAllEvents(source);
                }
            } finally {
                // Removal comes before the stop message so hasThreadAlive no longer counts this
                // thread while it finishes.
                removeSelfThread();
                if (cursor != null) {
                    cursor.close();
                }
                stopService();
            }
            L.i(TAG, "Send report event finish.");
        }

        /**
         * Posts one JSON event body and returns the HTTP status code, or -1 when no status was
         * received; the response body is read only for logging.
         */
        private int reportEvent(String body) {
            int responseCode = -1;
            String responseString = "";
            String partnerId = PartnerAuthenticator.getPartnerId(mContext);
            String headerValue = "";
            String clusterId = "";
            // The client's credential is a JSON string with the header value and cluster id; when
            // it is null or either field is missing, the header and cluster id stay empty strings
            // and the request is still sent.
            String acpCredential = mClient.getAcpCredential();
            try {
                JSONObject jsonObject = new JSONObject(acpCredential != null ? acpCredential : "");
                headerValue = jsonObject.getString("acpCredentialHeader");
                clusterId = jsonObject.getString("clusterId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            HttpURLConnection urlConnection = null;
            try {
                // The host is "api-c" followed by the cluster id and the configured infrastructure
                // domain; for example cluster id "3" gives host "api-c3." plus that domain.
                String urlString = String.format(
                    "https://api-c%s.%s/cloud/v5/eventReports",
                    clusterId,
                    InnerServiceUtils.getInfraDomainFromConfig(mContext));
                L.i(TAG, "url: " + urlString + ", body: " + body);
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("POST");
                // Connect and read timeouts of 40 seconds each bound one attempt, so one event
                // with three attempts may take several minutes.
                urlConnection.setConnectTimeout(40 * 1000);
                urlConnection.setReadTimeout(40 * 1000);
                urlConnection.setRequestProperty("X-aop-credential", headerValue);
                urlConnection.setRequestProperty("X-aop-partnerId", partnerId);
                urlConnection.setRequestProperty("X-aop-partnerPassword", mContext.getString(R.string.aop_partner_password));
                urlConnection.setDoOutput(true);
                urlConnection.setDoInput(true);
                // The body is written with the platform default charset, and the stream is closed
                // even when the write fails, before the status is read.
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                try {
                    out.write(body.getBytes());
                } finally {
                    out.close();
                }

                // getResponseCode returns the status even for error responses; only a failure to
                // connect or send leaves -1.
                responseCode = urlConnection.getResponseCode();
                InputStream in;
                // For error statuses getInputStream throws, so the error stream is read instead,
                // and it may be null.
                try {
                    in = urlConnection.getInputStream();
                } catch (IOException e) {
                    in = urlConnection.getErrorStream();
                }

                StringBuilder httpResult = new StringBuilder();
                // Lines are joined without separators; the text is used only for the log line
                // below.
                if (in != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(in), 8192);
                    String line = bufferedReader.readLine();
                    while (line != null) {
                        httpResult.append(line);
                        line = bufferedReader.readLine();
                    }
                    in.close();
                }
                responseString = httpResult.toString();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            L.i(TAG, "responseCode: " + responseCode + ", responseString: " + responseString);

            // The caller treats only 200 as success; every other code, including other 2xx codes,
            // counts as a failed attempt.
            return responseCode;
        }
    }

    /**
     * Drains queue 1 while any network connection is up; no login is needed.
     */
    private class SendIotReportEventThread extends SendReportEventThread {

        SendIotReportEventThread() {
            super();
            source = 1;
        }

        @Override
        boolean isAvailable() {
            // Any connected network keeps this sender going, unlike the Wi-Fi and login gate of
            // queue 0.
            return mNetworkUtility.isNetworkConnected();
        }

        @Override
        void removeSelfThread() {
            removeSendIotReportEventThread();
        }
    }

    /**
     * Drains queue 0, the events stored by case 164, while both Wi-Fi and a login last.
     */
    private class SendAcerReportEventThread extends SendReportEventThread {
        SendAcerReportEventThread() {
            super();
            source = 0;
        }

        @Override
        boolean isAvailable() {
            // Losing Wi-Fi or the login mid-pass stops sending and leaves the remaining events
            // stored for a later case-164 intent.
            return mNetworkUtility.isWifiConnected() && mClient.isLoggedIn();
        }

        @Override
        void removeSelfThread() {
            removeSendAcerReportEventThread();
        }
    }
}
