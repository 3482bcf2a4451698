/*
 * Runs software update checks and update downloads in the background for a fixed set of packages,
 * and reports results and progress as "com.galdador.ccd.ACTION.SW_UPDATE" broadcasts.
 * onStartCommand posts each start intent to mHandler. The handler first initializes the CcdiClient
 * SDK when the client is not yet bound, then passes the intent's UPDATE_ACTION to performAction:
 * 301 starts a check thread, 102 queues guid/version pairs and starts the download thread, and 101
 * stops downloads. The check thread posts its combined result back to the handler, which
 * broadcasts it as action 401. The download thread drains the shared queue, broadcasting progress
 * and end states and updating a notification. Both threads ask the handler to stop the service,
 * which happens only when no tracked thread is alive; the SDK is deinitialized first.
 */
package com.galdador.aop.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.SoftwareUpdateDefine;
import com.galdador.aop.util.belvolia.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateService extends Service {
    private static final String LOG_TAG = "UpdateService";
    /**
     * Delay in milliseconds applied to every message posted to mHandler in this class.
     */
    private static final long DELAY_TIME = 50;

    /**
     * Return code treated as success for the rv values from CcdiClient calls.
     */
    private static final int CCDI_SUCCESS = 0;
    
    /**
     * Values of Message.what that handleMessage dispatches on; each one matches a case there.
     */
    private static final int MESSAGE_UPDATE_BEGIN_ACTION = 1;
    private static final int MESSAGE_START_CCD_SERVICE = 3;
    private static final int MESSAGE_STOP_SELF = 4;
    private static final int MESSAGE_UPDATE_CHECK_COMPLETED = 12;
    
    /**
     * Bundle keys that carry a check result from SwUpdateCheckThread to the
     * MESSAGE_UPDATE_CHECK_COMPLETED case.
     */
    private static final String BUNDLE_UPDATEBIT = "updateBit";
    private static final String BUNDLE_LATEST_APP_VERSION = "latestAppVersion";
    private static final String BUNDLE_LATEST_CCD_VERSION = "latestCcdVersion";
    private static final String BUNDLE_PACKAGENAME = "packageName";

    /**
     * checkPackage OR-s values into these two flags on the check thread, and the handler reads
     * them when it builds the result broadcast. Nothing here resets them, so once true they stay
     * true for the life of this service instance.
     */
    private boolean mCheckUpdateIsQA = false;
    private boolean mIsInfraDownload = false;
    /**
     * checkPackage clears this flag on entry, so it reflects only the latest call; run copies it
     * before the CCD check overwrites it.
     */
    private boolean mIsCcdUpdateBitCritical = false;
    
    /**
     * Worker threads started by the service. stopService will not stop the service while any of
     * them is alive, and every access takes this list's own lock.
     */
    private final ArrayList<Thread> mThreads = new ArrayList<Thread>();
    /**
     * Built without a Looper argument, so it binds to the looper of the thread that constructs the
     * service; worker threads post results and stop requests here so they are handled on that
     * thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_UPDATE_BEGIN_ACTION:
                    // msg.obj is the original start intent passed through from onStartCommand or
                    // from the initSDK listener.
                    final Intent intent = (Intent) msg.obj;
                    performAction(intent);
                    break;

                case MESSAGE_START_CCD_SERVICE:
                    final Intent dIntent = (Intent) msg.obj;
                    // The client is created once, and later start intents reuse it.
                    if (null == mCcdiClient) {
                        mCcdiClient = new CcdiClient(UpdateService.this);
                    }
                    // Only an unbound client calls initSDK. Its listener reposts the same intent
                    // as MESSAGE_UPDATE_BEGIN_ACTION whatever the result code, so the action runs
                    // only after init reports back. When the client is already bound, this case
                    // does nothing more with the intent.
                    if (!mCcdiClient.isBound()) {
                        try {
                            mCcdiClient.initSDK(new CcdiClient.OnSDKInitListener() {
                                @Override
                                public void onResult(int resultCode) {
                                    L.i(LOG_TAG, "CcdiClient initSDK result is " + resultCode);
                                    final Message message = mHandler.obtainMessage(MESSAGE_UPDATE_BEGIN_ACTION,
                                            dIntent);
                                    mHandler.sendMessageDelayed(message, DELAY_TIME);
                                }
                            }, false);
                        } catch (AcerCloudIllegalArgumentException e) {
                            e.printStackTrace();
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case MESSAGE_STOP_SELF:
                    // Goes through stopService, so it has no effect while a tracked thread is
                    // still alive.
                    stopService();
                    break;
                // Final step of a check: the bundle from SwUpdateCheckThread and the two
                // service-wide flags become extras of an action-401 broadcast.
                case MESSAGE_UPDATE_CHECK_COMPLETED:
                    Bundle bundle = msg.getData();
                    Intent intent1 = new Intent();

                    intent1.setAction("com.galdador.ccd.ACTION.SW_UPDATE");
                    intent1.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 401);
                    intent1.putExtra("com.galdador.ccd.extra.UPDATE_BIT", bundle.getInt(BUNDLE_UPDATEBIT));
                    intent1.putExtra("com.galdador.ccd.extra.UPDATE_LAEST_APP_VERSION",
                            bundle.getString(BUNDLE_LATEST_APP_VERSION));
                    intent1.putExtra("com.galdador.ccd.extra.UPDATE_LAEST_CCD_VERSION",
                            bundle.getString(BUNDLE_LATEST_CCD_VERSION));
                    intent1.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", bundle.getString(BUNDLE_PACKAGENAME));
                    intent1.putExtra("com.galdador.ccd.extra.UPDATE_IS_QA", mCheckUpdateIsQA);
                    intent1.putExtra("com.galdador.ccd.extra.UPDATE_IS_INFRA_DOWNLOAD", mIsInfraDownload);
                    sendBroadcast(intent1);
                    // Tries to stop right after broadcasting; stopService skips this while a
                    // download thread or another check is still alive.
                    stopService();
                    break;

                default:
                    Log.e(LOG_TAG, "Received unknown handle message.");
                    break;
            }
        }
    };
    
    /**
     * Records a started worker so that hasThreadAlive can see it.
     */
    private void addThread(Thread t) {
        synchronized (mThreads) {
            mThreads.add(t);
        }
    }

    /**
     * Interrupts and forgets every tracked thread. For a DownloadThread, interrupt also latches
     * mInterrupted, which its queue loop reads.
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
     * Finished threads stay in the list but fail isAlive, so they never block a stop; the method
     * returns true only if some tracked thread is still running.
     */
    private boolean hasThreadAlive() {
        synchronized (mThreads) {
            for (Thread curr : mThreads) {
                if (curr != null && curr.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Checks the calling package and, when required, the "com.galdador.ccd" package, merges the
     * two codes into one update bit, and posts it to mHandler.
     */
    private class SwUpdateCheckThread extends Thread {
        /**
         * checkPackage overwrites both version fields on every call that gets past its JSON reads,
         * so run copies them between calls.
         */
        private String mLatestVersion;
        private String mLatestCcdVersion;
        private String mFromWhichApp;
        private boolean mUsePortal;
        
        /**
         * fromWhitchApp is the UPDATE_PACKAGENAME extra of the start intent and may be null.
         */
        public SwUpdateCheckThread(String fromWhitchApp){
            mFromWhichApp = fromWhitchApp;
        }
        /**
         * Returns 0 (no update), 1 (critical) or 2 (optional) from the bits of the check's return
         * value, or the error code of an update exception. It stays at 3 when another exception
         * occurs, such as a package that is not installed or a missing JSON key. A JSON failure
         * can come after the two flags were already OR-ed in.
         */
        private int checkPackage(String packageName, String guid) {
            int updateBit = 3;
            mIsCcdUpdateBitCritical = false;

            try {
                PackageInfo pi = mPackageManager.getPackageInfo(packageName, 1);
                long a = System.currentTimeMillis();
                JSONObject output = new JSONObject();
                long ret = mCcdiClient.swUpdateCheckApp(guid, pi.versionName, false, output);
                long b = System.currentTimeMillis();
                Log.i(LOG_TAG, " [PROFILING] CCDI swUpdateCheck '" + packageName + "' run time = " + (b - a) + " ms");
                // OR-ing means a true from any package checked so far keeps the flag true.
                mCheckUpdateIsQA |= output.optBoolean("IsQA", false);
                mIsInfraDownload |= output.optBoolean("IsInfraDownload", false);
                // getString throws JSONException when a key is missing; updateBit then stays 3 and
                // the bit tests below are skipped.
                mLatestVersion = output.getString("LatestAppVersion");
                mLatestCcdVersion = output.getString("LatestCcdVersion");
                // Bit 2: critical app update, bit 1: optional app update
                if (2L == (2L & ret)) {
                    updateBit = 1;
                } else if (1L == (1L & ret)) {
                    Log.i(LOG_TAG, "UPDATE_BITMASK_OPTIONAL_APP_UPDATE");
                    updateBit = 2;
                } else {
                    Log.i(LOG_TAG, "not UPDATE_BITMASK_OPTIONAL_APP_UPDATE and UPDATE_BITMASK_CRITICAL_APP_UPDATE");
                    updateBit = 0;
                }
                
                // Bit 8: critical CCD update
                if (8L == (8L & ret)) {
                    mIsCcdUpdateBitCritical = true;
                }
            } catch (AcerCloudUpdateException e) {
                e.printStackTrace();
                // The error code replaces the update bit, so run can match negative codes such as
                // -20001, -9610, -9611 and -14325.
                updateBit = e.getErrorCode();
            } catch (AcerCloudException e) {
                e.printStackTrace();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Log.i(LOG_TAG, "SwUpdateCheckThread checkPackage updateBit = " + updateBit + ", mCheckUpdateIsQA = "
                    + mCheckUpdateIsQA + ", mIsInfraDownload = " + mIsInfraDownload);
            return updateBit;
        }

        /**
         * Each bit starts at 3, which means no check ran or no result was set; a caller outside
         * the known list keeps apUpdateBit at 3.
         */
        @Override
        public void run() {
            super.run();
            long a = System.currentTimeMillis();
            // Reset so that a caller that matches no branch reports an empty latest app version.
            mLatestVersion = "";
            mUsePortal = Utils.isUsePortal(getApplicationContext());
            long b = System.currentTimeMillis();
            int apUpdateBit = 3;
            int ccdUpdateBit = 3;
            int updateBit = 3;
            boolean isAppCcdUpdateBitCritical = false;
            String latestAppVersion = "";
            String latestCcdVersion = "";
            mIsCcdUpdateBitCritical = false;
            
            String guidString = getString(R.string.aop_app_guid);
            // When the app's own guid resource is set and the caller is "com.galdador.ccd", this
            // package is checked with that guid. Otherwise the caller is matched against the fixed
            // package list.
            if (!TextUtils.isEmpty(guidString) && "com.galdador.ccd".equals(mFromWhichApp)) {
                apUpdateBit = checkPackage(getPackageName(), guidString);
            } else if (mFromWhichApp != null) {
                if (true == mFromWhichApp.equals("com.galdador.c5music")) {
                     apUpdateBit = checkPackage("com.galdador.c5music", "YOUR_C5MUSIC_APP_GUID");
                } else if (true == mFromWhichApp.equals("com.galdador.c5photo")) {
                     apUpdateBit = checkPackage("com.galdador.c5photo", "YOUR_C5PHOTO_APP_GUID");
                } else if (true == mFromWhichApp.equals("com.galdador.c5video")) {
                     apUpdateBit = checkPackage("com.galdador.c5video", "YOUR_C5VIDEO_APP_GUID");
                } else if (true == mFromWhichApp.equals("com.galdador.remotefiles")) {
                     apUpdateBit = checkPackage("com.galdador.remotefiles","YOUR_REMOTEFILES_APP_GUID"); 
                } else if (true == mFromWhichApp.equals("com.docSaveNGo")) {
                     apUpdateBit = checkPackage("com.docSaveNGo","YOUR_DOCSAVENGO_APP_GUID");
                } else if (true == mFromWhichApp.equals("com.galdador.orbemanager")) {
                     apUpdateBit = checkPackage("com.galdador.orbemanager","YOUR_ORBEMANAGER_APP_GUID"); 
                } else if (true == mFromWhichApp.equals("com.galdador.aopdemos")) {
                    apUpdateBit = checkPackage("com.galdador.aopdemos","YOUR_AOPDEMOS_APP_GUID"); 
                } else if (true == mFromWhichApp.equals("com.galdador.aop.ipstorage")) {
                     apUpdateBit = checkPackage("com.galdador.aop.ipstorage","YOUR_IPSTORAGE_APP_GUID");
                } else if (true == mFromWhichApp.equals("com.galdador.aop.tempsensor")) {
                     apUpdateBit = checkPackage("com.galdador.aop.tempsensor","YOUR_TEMPSENSOR_APP_GUID"); 
                }  else if (true == mFromWhichApp.equals("com.galdador.aop.smarttracker")) {
                     apUpdateBit = checkPackage("com.galdador.aop.smarttracker","YOUR_SMARTTRACKER_APP_GUID");
                }  else if (true == mFromWhichApp.equals("com.galdador.ccd")) {
                    apUpdateBit = 0;
               }
            }
            // Captured now because the CCD check below overwrites mLatestVersion,
            // mLatestCcdVersion and mIsCcdUpdateBitCritical. With a null caller they keep their
            // empty defaults.
            if (mFromWhichApp != null) {
                latestAppVersion = mLatestVersion;
                latestCcdVersion = mLatestCcdVersion;
                isAppCcdUpdateBitCritical = mIsCcdUpdateBitCritical;
            } 

            // The CCD check runs when the portal setting is on or the caller is the CCD package;
            // otherwise ccdUpdateBit stays 3.
            if (mUsePortal || "com.galdador.ccd".equals(mFromWhichApp)){
                ccdUpdateBit = checkPackage("com.galdador.ccd", "YOUR_CCD_APP_GUID");
                // The CCD check's latest CCD version replaces the one captured from the app check.
                latestCcdVersion = mLatestCcdVersion;
                
                // A critical CCD update requested by the app upgrades an optional CCD update to critical
                if (isAppCcdUpdateBitCritical && ccdUpdateBit == 2) {
                    ccdUpdateBit = 1;
                }
            }

            // -20001 from either check ends the run with a stop request and no result broadcast.
            if (-20001 == apUpdateBit
                    || -20001 == ccdUpdateBit) {
                Log.w(LOG_TAG, "mIsInit = false");
                mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, DELAY_TIME);
            } else {
                // The code is chosen in priority order: -9610, then -9611, then the no-update
                // cases, then critical (1), then optional (2). For example, ap 2 with ccd 1 gives
                // 1, ap 3 with ccd -14325 gives 0, and ap 0 with ccd 3 matches no branch and stays
                // 3.
                if (-9610 == apUpdateBit
                        || -9610 == ccdUpdateBit) {
                    updateBit = -9610;
                } else if (-9611 == apUpdateBit
                        || -9611 == ccdUpdateBit) {
                    // -9611 becomes 4 when NetworkUtility reports a walled-garden connection;
                    // otherwise -9611 is passed on unchanged.
                    if (new NetworkUtility(UpdateService.this).isWalledGardenConnection()) {
                        Log.i(LOG_TAG, "SwUpdateCheckThread() run receive -9611"
                                + " but with unauthronized network present, map error code to "
                                + "SoftwareUpdateEvent.UPDATE_BIT_IS_LIMITED_NETWORK");
                        updateBit = 4;
                    } else {
                        Log.i(LOG_TAG, "SwUpdateCheckThread() run receive -9611"
                                + " with normal network present, broadcast to application layer!");
                        updateBit = -9611;
                    }
                } else if ((-14325 == apUpdateBit || 0 == apUpdateBit || 3 == apUpdateBit)
                        && -14325 == ccdUpdateBit) {
                    updateBit = 0;
                } else if (0 == apUpdateBit
                        && 0 == ccdUpdateBit) {
                    updateBit = 0;
                } else if (1 == apUpdateBit
                        || 1 == ccdUpdateBit) {
                    updateBit = 1;
                }else if (2 == apUpdateBit
                        || 2 == ccdUpdateBit) {
                    updateBit = 2;
                }
                
                Log.i(LOG_TAG, "SwUpdateCheckThread run apUdateBit = " + apUpdateBit + ", ccdUpdateBit = "
                        + ccdUpdateBit + ", updateBit = " + updateBit + ", latestAppVersion = " + latestAppVersion
                        + ", latestCcdVersion = " + latestCcdVersion);

                // The result goes through mHandler instead of being broadcast here, so the
                // broadcast and the stop attempt run on the handler's thread.
                Bundle bundle = new Bundle();
                bundle.putInt(BUNDLE_UPDATEBIT, updateBit);
                bundle.putString(BUNDLE_LATEST_APP_VERSION, latestAppVersion);
                bundle.putString(BUNDLE_LATEST_CCD_VERSION, latestCcdVersion);
                bundle.putString(BUNDLE_PACKAGENAME, mFromWhichApp);
                Message msg= mHandler.obtainMessage(MESSAGE_UPDATE_CHECK_COMPLETED);
                msg.setData(bundle);
                mHandler.sendMessageDelayed(msg, DELAY_TIME);
            }

            long c = System.currentTimeMillis();
            Log.i(LOG_TAG, " [PROFILING] SwUpdateCheckThread() init time = " + (b - a) + "ms  check time = "
                    + (c - b) + "ms");
        }
        
    }
    
    /**
     * Only SDK version codes below 3900000 send the installed "com.galdador.ccd" version to the
     * client. Returns false if reading the SDK version or the set call throws, or if the set call
     * returns a non-success code. A missing CCD package leaves ret true and mAcerCloudVersion
     * unchanged.
     */
    private boolean setCcdVersion() {
        boolean ret = true;
        boolean usePortal = false;
        int rv = 0;
        
        // usePortal only appears in the final log line.
        usePortal = Utils.isUsePortal(getApplicationContext());
        try {
            // SDK versions below 3900000 need the installed CCD version set explicitly
            if (mCcdiClient.getSdkVersionCode() < 3900000) {
                try {
                    PackageInfo packageInfo = mPackageManager.getPackageInfo("com.galdador.ccd", 1);
                    mAcerCloudVersion = packageInfo.versionName;
                    try {
                        rv = mCcdiClient.swUpdateSetCcdVersion(
                                "YOUR_CCD_APP_GUID", mAcerCloudVersion);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                        return false;
                    }
                    if (CCDI_SUCCESS != rv) {
                        ret = false;
                        Log.e(LOG_TAG, "CCDI FAIL: SWUpdateSetCcdVersion rv = " + rv);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

            }
        } catch (AcerCloudException e) {
            L.w(LOG_TAG, e.getMessage());
            return false;
        }
        L.i(LOG_TAG, "mAcerCloudVersion: " + mAcerCloudVersion + ", mUsePortal: " + usePortal);
        return ret;
    }

    /**
     * Drains mDownloadQueue one guid/version pair at a time on its own thread, polling each
     * download until it completes, fails or is interrupted.
     */
    private class DownloadThread extends Thread {

        /**
         * Set by cancelDownloads from the receiver or by a failed poll in run. On the next poll
         * pass it triggers a single swUpdateCancelDownload call and is then cleared.
         */
        private boolean mCanceled = false;
        /**
         * Latched by interrupt and never reset. isInterrupted reports it, so a stop stays visible
         * even after sleep clears the thread's own interrupt status.
         */
        private boolean mInterrupted = false;
        @SuppressWarnings("unused")
        private boolean mUsePortal = false;

        /**
         * Marks the current download for cancellation and, through interrupt, ends the queue loop
         * after it.
         */
        private void cancelDownloads() {
            mCanceled = true;
            interrupt();
        }

        public void interrupt() {
            mInterrupted = true;
            super.interrupt();
        }

        /**
         * Overrides Thread.isInterrupted to return the latched flag instead of the thread's
         * interrupt status.
         */
        public boolean isInterrupted() {
            return mInterrupted;
        }

        /**
         * For each pair it shows a progress notification and begins a download. It broadcasts
         * action 206 after the first progress poll, then 205 on each later pass, polling every 500
         * ms. When the state reaches 4 it ends the download into an apk file and broadcasts 202 or
         * 207. After the queue loop it sends 203, 201 or 204 depending on the last download's
         * state.
         */
        @Override
        public void run() {
            super.run();
            // -1 means no download was started; only a positive handle is treated as valid.
            long handle = -1;
            int rv = CCDI_SUCCESS;
            JSONObject output;
            CharSequence tickerText = getString(R.string.update_notification_alert_msg);
            Intent intent = new Intent();
            String fileLocation = SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH;
            Notification notification;
            RemoteViews contentView;
            PendingIntent contentIntent = null;
            String contentTitle = null;
            String sdkVersion = "";
            int totalTransferSize = 0;
            int bytesTransferredCnt = 0;
            // Download states: 8 none, 4 completed, 5 interrupted, 2 failed
            int downloadState = 8;
            long a, b;

            // Runs on this worker thread before the first download begins; its return value is not
            // checked.
            setCcdVersion();

            // With the portal setting on, the SDK version comes from the client; otherwise a fixed
            // version string is sent with each download request.
            if (Utils.isUsePortal(getApplicationContext())) {
                try {
                    sdkVersion = mCcdiClient.getSdkVersionName();
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
            } else {
                sdkVersion = "3.10.4.2001";
            }

            // This one intent object is reused for every broadcast in the run, so extras set
            // earlier, such as guid, handle and sizes, stay on later broadcasts unless they are
            // overwritten or removed.
            intent.setAction("com.galdador.ccd.ACTION.SW_UPDATE");
            // The queue holds flat pairs: each guid is immediately followed by its version, so
            // exactly two entries are polled per pass. The add and clear paths take the same lock,
            // so a pair is polled, added or dropped whole.
            while (!Thread.currentThread().isInterrupted() && mDownloadQueue.size() > 0) {
                // Thread.currentThread() in the loop test is this DownloadThread, so isInterrupted
                // is the override that reads mInterrupted.
                String guid, version;
                synchronized (mDownloadQueue) {
                    guid = mDownloadQueue.poll();
                    version = mDownloadQueue.poll();
                }
                intent.putExtra("com.galdador.ccd.extra.UPDATE_GUID", guid);

                // Show notification to inform progress
                contentTitle = getString(R.string.update_title_1);
                // Every notification in this class uses ID 1009, so each new download replaces the
                // previous progress notice, and the final cancel or completion notice replaces it
                // in turn.
                notification = new Notification(R.drawable.aop_stat_notify_available_offline, tickerText,
                        System.currentTimeMillis());
                contentView = new RemoteViews(getPackageName(), R.layout.aop_pin_notification);
                contentView.setTextViewText(R.id.notification_msg, contentTitle);
                contentView.setTextViewText(R.id.notification_percent, String.valueOf(0) + "%");
                contentView.setProgressBar(R.id.notification_progress, 100, 0, false);
                // Tapping the notification opens SoftwareSetupActivity in this app;
                // FLAG_ACTIVITY_SINGLE_TOP reuses an instance already at the top.
                contentIntent = PendingIntent.getActivity(
                        UpdateService.this,
                        0,
                        new Intent().setClassName(getApplicationContext().getPackageName(),
                                "com.galdador.aop.ui.SoftwareSetupActivity").addFlags(
                                Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                notification.contentIntent = contentIntent;
                notification.contentView = contentView;
                // The user cannot swipe it away, and later updates to the same ID make no sound or
                // ticker.
                notification.flags = Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_NO_CLEAR;
                mNotificationManager.notify(1009, notification);

                Log.e(LOG_TAG, "swUpdateBeginDownload Begin!! guid = [" + guid + "], version = [" + version + "]");
                a = System.currentTimeMillis();
                // Reset before the call, so a throw from swUpdateBeginDownload leaves no valid
                // handle and takes the failure branch below.
                handle = -1;
                try {
                    handle = mCcdiClient.swUpdateBeginDownload(guid, version, sdkVersion);
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
                b = System.currentTimeMillis();
                Log.i(LOG_TAG, "swUpdateBeginDownload time = " + (b - a) + " ms");
                Log.e(LOG_TAG, "SCSCSC swUpdateBeginDownload handle = " + handle);

                // A non-positive handle sets state 2 and leaves the queue loop, so the remaining
                // pairs are not downloaded in this run.
                if (0 < handle) {
                    downloadState = 8;
                    output = new JSONObject();
                    a = System.currentTimeMillis();
                    try {
                        rv = mCcdiClient.swUpdateGetDownloadProgress(handle, output);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                    }
                    b = System.currentTimeMillis();
                    Log.i(LOG_TAG, "swUpdateGetDownloadProgress time = " + (b - a) + " ms");
                    if (rv == CCDI_SUCCESS) {
                        try {
                            totalTransferSize = output.getInt("TotalTransferSize");
                            bytesTransferredCnt = output.getInt("BytesTransferredCnt");
                            intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 206);
                            intent.putExtra("com.galdador.ccd.extra.UPDATE_HANDLE", handle);
                            intent.putExtra("com.galdador.ccd.extra.UPDATE_TOTAL_SIZE", totalTransferSize);
                            intent.putExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE", bytesTransferredCnt);
                            downloadState = output.getInt("DownloadState");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendBroadcast(intent);

                        // Update notification info
                        int percent = (int) (((float) bytesTransferredCnt / (float) totalTransferSize) * 100);
                        contentView.setTextViewText(R.id.notification_percent, String.valueOf(percent) + "%");
                        contentView.setProgressBar(R.id.notification_progress, 100, percent, false);
                        mNotificationManager.notify(1009, notification);
                    }

                    // Polls until state 4 (completed); state 5 (interrupted) or 2 (failed) leaves
                    // early. Each pass reports the output of the previous poll, polls again, then
                    // sleeps 500 ms.
                    while (4 != downloadState) {
                        if (5 == downloadState) {
                            Log.e(LOG_TAG, "Download Interrupted!");
                            break;
                        } else if (2 == downloadState) {
                            Log.e(LOG_TAG, "Download Failed!");
                            break;
                        } else {
                            // rv is the previous poll's code. A failing poll sets state 2 and
                            // marks the download canceled, so the cancel call below still runs
                            // before the next pass breaks out on state 2.
                            if (rv == CCDI_SUCCESS) {
                                try {
                                    bytesTransferredCnt = output.getInt("BytesTransferredCnt");
                                    intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 205);
                                    intent.putExtra("com.galdador.ccd.extra.UPDATE_GUID", guid);
                                    intent.putExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE",
                                            output.getInt("BytesTransferredCnt"));
                                    downloadState = output.getInt("DownloadState");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                sendBroadcast(intent);

                                // Update notification info
                                int percent = (int) (((float) bytesTransferredCnt / (float) totalTransferSize) * 100);
                                contentView.setTextViewText(R.id.notification_percent, String.valueOf(percent) + "%");
                                contentView.setProgressBar(R.id.notification_progress, 100, percent, false);
                                mNotificationManager.notify(1009, notification);
                            } else {
                                downloadState = 2;
                                mCanceled = true;
                            }
                            a = System.currentTimeMillis();
                            try {
                                rv = mCcdiClient.swUpdateGetDownloadProgress(handle, output);
                            } catch (AcerCloudException e) {
                                e.printStackTrace();
                            }
                            b = System.currentTimeMillis();
                            Log.i(LOG_TAG, "swUpdateGetDownloadProgress time = " + (b - a) + " ms");

                            // The swallowed InterruptedException clears the thread's interrupt
                            // status, but mInterrupted stays set, so the queue loop still stops
                            // after this download.
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The cancel is sent once and the flag is cleared. A negative result,
                            // or a throw that leaves result at -1, sets state 2 and exits. After a
                            // successful cancel, polling continues until the client reports 2, 4
                            // or 5.
                            if (mCanceled) {
                                mCanceled = false;
                                int result = -1;
                                try {
                                    result = mCcdiClient.swUpdateCancelDownload(handle);
                                } catch (AcerCloudException e) {
                                    e.printStackTrace();
                                }
                                Log.i(LOG_TAG, "swUpdateCancelDownload return code = " + result);
                                if (result < 0) {
                                    downloadState = 2;
                                    break;
                                }
                            }
                        }
                    }
                    // The file name is the guid, an underscore and the version with its dots
                    // removed, added to fileLocation. For example, guid "abc" with version "1.2.3"
                    // gives fileLocation + "abc_123.apk".
                    if (4 == downloadState) {
                        // To check the path is exists
                        File file = new File(SoftwareUpdateDefine.ACERCLOUD_UPDATE_PATH);

                        if (!file.exists()) {
                            file.mkdirs();
                        }
                        a = System.currentTimeMillis();
                        String apkPath = fileLocation + guid + "_" + version.replace(".", "") + ".apk";
                        try {
                            // The canonical path must fall inside the update folder. A guid or
                            // version that resolves elsewhere, for example through "..", ends the
                            // download with an empty path and reports action 207.
                            if (isInsideFolder(file, apkPath)) {
                                rv = mCcdiClient.swUpdateEndDownload(handle, apkPath);
                            } else {
                                Log.e(LOG_TAG, "swUpdateEndDownload target outside update folder: " + apkPath);
                                rv = -1;
                                mCcdiClient.swUpdateEndDownload(handle, "");
                            }
                        } catch (AcerCloudException e) {
                            e.printStackTrace();
                        }
                        b = System.currentTimeMillis();
                        Log.i(LOG_TAG, "swUpdateEndDownload time = " + (b - a) + " ms");
                        Log.e(LOG_TAG, "swUpdateEndDownload rv = " + rv);

                        intent.putExtra("com.galdador.ccd.extra.UPDATE_GUID", guid);

                        // On success the UPDATE_FILE extra holds the folder location, not the full
                        // apk path.
                        if (rv == CCDI_SUCCESS) {
                            intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 202);
                            intent.putExtra("com.galdador.ccd.extra.UPDATE_FILE", fileLocation);
                        } else {
                            intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 207);
                        }
                        sendBroadcast(intent);
                    }

                    // Stop the download thread when the download was interrupted
                    if (5 == downloadState)
                        break;
                } else {
                    downloadState = 2;
                    break;
                }
            }
            
            // downloadState here belongs to the last download the loop handled, because a positive
            // handle resets it to 8. A failure in an earlier pair followed by a success therefore
            // reaches the final else branch.
            if (2 == downloadState) {
                // remove ongoing notification
                mNotificationManager.cancel(1009);
                try {
                    // handle may still be -1 here when swUpdateBeginDownload failed.
                    mCcdiClient.swUpdateEndDownload(handle, "");
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
                intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 203);
                sendBroadcast(intent);
            } else if (5 == downloadState) {
                // remove ongoing notification
                mNotificationManager.cancel(1009);
                try {
                    mCcdiClient.swUpdateEndDownload(handle, "");
                } catch (AcerCloudException e) {
                    e.printStackTrace();
                }
                intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 201);
                sendBroadcast(intent);
            } else {            
                // The completion broadcast and notice are sent only when no pairs remain; if the
                // loop ended with entries still queued, nothing final is broadcast.
                if (mDownloadQueue.size() <= 0) {
                    // Clear transferred size and total size
                    intent.removeExtra("com.galdador.ccd.extra.UPDATE_TRANSFERRED_SIZE");
                    intent.removeExtra("com.galdador.ccd.extra.UPDATE_TOTAL_SIZE");
                    intent.putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 204);
                    sendBroadcast(intent);

                    // Sent only when a download was started. It replaces the progress notice under
                    // ID 1009 and clears itself when tapped.
                    if (0 < handle) {
                        String contentText = getString(R.string.update_notification_msg);
                        Notification notif = new NotificationCompat.Builder(UpdateService.this)
                                .setContentTitle(contentTitle).setContentText(contentText).setTicker(contentText)
                                .setContentIntent(contentIntent)
                                .setSmallIcon(R.drawable.aop_stat_notify_available_offline)
                                .setWhen(System.currentTimeMillis()).setAutoCancel(true).build();
                        mNotificationManager.notify(1009, notif);
                    }

                }
            }

            // Posted last. The handler's stop is skipped if any tracked thread is still alive when
            // it runs.
            mHandler.sendEmptyMessageDelayed(MESSAGE_STOP_SELF, DELAY_TIME);
        }
    }

    /**
     * Created in onCreate. It holds flat guid, version, guid, version entries and serves as the
     * lock for every add, clear and poll.
     */
    private Queue<String> mDownloadQueue = null;
    private DownloadThread mDownloadThread = null;
    private SwUpdateCheckThread mSwUpdateCheckThread = null;
    private NotificationManager mNotificationManager = null;
    private PackageManager mPackageManager = null;
    private CcdiClient mCcdiClient = null;
    private String mAcerCloudVersion =  null;

    /**
     * Cancels the running download and empties the queue on the stop-download broadcast. It is
     * registered in onCreate and unregistered in onDestroy, so the queue already exists when it
     * runs.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galdador.ccd.action.ACTION_STOP_DOWNLOAD")) {
                if (mDownloadThread != null && mDownloadThread.isAlive()) {
                    mDownloadThread.cancelDownloads();
                }
                synchronized (mDownloadQueue) {
                    mDownloadQueue.clear();
                }
            }
        }
    };

    /**
     * Does nothing while a tracked thread is alive. Otherwise it deinitializes the SDK and calls
     * stopSelf, and a deinit failure is only printed.
     */
    protected void stopService() {
        if (!hasThreadAlive()) {
            if (null != mCcdiClient) {
                try {
                    mCcdiClient.deInitSDK();
                } catch (AcerCloudIllegalStateException e) {
                    e.printStackTrace();
                }
            }

            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * A null intent leads to a stop attempt and a START_NOT_STICKY return. On the first intent the
     * client does not exist yet, so it goes through SDK init; once the client has been created,
     * later intents skip MESSAGE_START_CCD_SERVICE and go straight to performAction.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = Service.START_STICKY;

        if (null == intent) {
            stopService();
            ret = Service.START_NOT_STICKY;
        } else {
            if (null == mCcdiClient) {
                final Message message = mHandler.obtainMessage(MESSAGE_START_CCD_SERVICE, intent);
                mHandler.sendMessageDelayed(message, DELAY_TIME);
            } else {
                final Message message = mHandler.obtainMessage(MESSAGE_UPDATE_BEGIN_ACTION, intent);
                mHandler.sendMessageDelayed(message, DELAY_TIME);
            }
        }

        return ret;
    }

    /**
     * contains scans every entry, versions included, so a guid equal to a queued version string
     * also counts as queued. It is called under the queue lock.
     */
    private boolean isQueued(String guid) {
        return mDownloadQueue.contains(guid);
    }

    /**
     * Canonical paths resolve ".." and symbolic links. The trailing separator stops a sibling such
     * as "/data/upd2/x.apk" from matching the base "/data/upd/". Any IOException returns false.
     */
    private static boolean isInsideFolder(File folder, String path) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A new thread starts only when none is running; a 102 action during a download just extends
     * the queue that the running thread drains.
     */
    private synchronized void startDownloadThread() {
        if (null == mDownloadThread || !mDownloadThread.isAlive()) {
            mDownloadThread = new DownloadThread();
            mDownloadThread.start();
            addThread(mDownloadThread);
        }
    }

    /**
     * A request made while a check is still running is dropped, together with its package name.
     */
    private synchronized void startSwUpdateCheckThread(String fromWhichApp) {
        if (null == mSwUpdateCheckThread || !mSwUpdateCheckThread.isAlive()) {
            mSwUpdateCheckThread = new SwUpdateCheckThread(fromWhichApp);
            mSwUpdateCheckThread.start();
            addThread(mSwUpdateCheckThread);
        }
    }

    /**
     * Returns a fixed ID for each listed package, and the first ID for any other package or for
     * null.
     */
    private String getTitleIdByPackage(String packageName) {
        String titleId = "0000000602000001";
        
        if ("com.galdador.c5photo".equals(packageName)) {
            titleId = "0000000602000002";
        } else if ("com.galdador.c5music".equals(packageName)) {
            titleId = "0000000602000004";
        } else if ("com.galdador.c5video".equals(packageName)) {
            titleId = "0000000602000003";
        } else if ("com.docSaveNGo".equals(packageName)) {
            titleId = "0000000602000005";
        } else if ("com.galdador.remotefiles".equals(packageName)) {
            titleId = "0000000602000008";
        } else if ("com.galdador.orbemanager".equals(packageName)) {
            titleId = "0000000602000009";
        }
        return titleId;
    }

    /**
     * Runs on the handler's thread and is synchronized on the service. A missing UPDATE_ACTION
     * extra yields -1 and only logs.
     */
    private synchronized void performAction(Intent intent) {
        int action = -1;

        if (null != intent) {
            action = intent.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", -1);
            switch (action) {
                case 301:
                    Log.i(LOG_TAG, "performAction: UPDATE_ACTION_START_BG_CHECK");
                    String packageName = intent
                            .getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
                    startSwUpdateCheckThread(packageName);
                    break;
                // interrupt sets mInterrupted but not mCanceled, so the current download keeps
                // polling until it ends, and only then does the queue loop stop. If no download
                // thread was ever created, the service stops instead.
                case 101:
                    Log.i(LOG_TAG, "performAction: DOWNLOAD_ACTION_STOP");

                    if (null != mDownloadThread)
                        mDownloadThread.interrupt();
                    else
                        stopService();

                    synchronized (mDownloadQueue) {
                        mDownloadQueue.clear();
                    }
                    break;

                // Pairs are matched by index up to the shorter list; with 3 guids and 2 versions
                // only the first two pairs are considered, and a guid already queued is skipped.
                case 102:
                    Log.i(LOG_TAG, "performAction: DOWNLOAD_ACTION_ADD_START");
                    ArrayList<String> aguid = intent
                            .getStringArrayListExtra("com.galdador.ccd.extra.UPDATE_GUID");
                    ArrayList<String> aversion = intent
                            .getStringArrayListExtra("com.galdador.ccd.extra.UPDATE_VERSION");
                    int sizeG = aguid.size();
                    int sizeV = aversion.size();
                    int min = (sizeG < sizeV) ? (sizeG) : (sizeV);
                    synchronized (mDownloadQueue) {
                        for (int idx = 0; idx < min; idx++) {
                            if (!isQueued(aguid.get(idx))) {
                                mDownloadQueue.add(aguid.get(idx));
                                mDownloadQueue.add(aversion.get(idx));
                            }
                        }
                    }
                    startDownloadThread();
                    break;

                default:
                    Log.e(LOG_TAG, "Received unknown action.");
                    break;
            }
        }

    }

    /**
     * The queue must exist before the receiver is registered and before any action runs, because
     * both synchronize on it.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        mDownloadQueue = new LinkedList<String>();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mPackageManager = getPackageManager();        
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction("com.galdador.ccd.action.ACTION_STOP_DOWNLOAD");
        registerReceiver(mIntentReceiver, commandFilter);        
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mIntentReceiver);
    }

}
