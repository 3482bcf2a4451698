/*
 * Turns three broadcast actions into background work: keeping a local table of RCS entries (one
 * per app title id), copying credential and cache files between packages, and clearing the
 * sync-done preference flag. onReceive picks a handler from the action string, and each handler
 * either starts a Thread subclass or forwards the request through Utils.launchBackgroundTask. The
 * file-writing threads share DataSyncBaseThread, which builds target paths under the app's files
 * directory and writes byte arrays while counting failed writes. File writes run under
 * mDataSyncLocker and RCS table changes under mRcsDbLocker. Both locks belong to the receiver
 * instance.
 */
package com.galdador.aop.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.text.TextUtils;
import android.util.Log;

import com.galdador.android_services.CcdiService;
import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.cache.RcsManager;
import com.galdador.aop.cache.data.RcsInfo;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class AopReceiver extends BroadcastReceiver {
    private final static String TAG = "AopReceiver";
    /**
     * Held around each query-then-insert-or-update on the RCS table, so two ioRcsInfoTask threads
     * started by this receiver cannot both find no row for a title id and both insert one.
     */
    private Object mRcsDbLocker = new Object();
    /**
     * Makes the check of the sync-done flag, the file writes and the setting of that flag one step
     * for the WriteSyncDataThread runs started by this receiver.
     */
    private Object mDataSyncLocker = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        L.i(TAG, "action: " + action);

        // An intent with no action is logged and dropped, and so is an action that matches none of
        // the three names.
        if (action != null) {
            if (action.equals("com.galdador.aop.action.ACTION_IO_RCS_INFO")) {
                processIoRcsInfo(context, intent);
            } else if (action.equals("com.galdador.aop.action.UPDATE_CREDENTIAL")) {
                processUpdateCredential(context, intent);
            } else if (action.equals("com.galdador.aop.action.ACTION_DATA_SYNC")) {
                processDataSync(context, intent);
            } else {
                Log.e(TAG, "Ignoring unknown action: " + action);
            }
        } else {
            Log.e(TAG, "invalid intent action, ignore this intent");
        }
    }

    private void processIoRcsInfo(Context context, Intent intent) {
        // The request is a bit mask read in ioRcsInfoTask: 1 records this app's own entry, 2
        // stores the sender's entry and 4 disables every package but the best one. A missing extra
        // defaults to 1, so only the own-entry branch runs.
        int req = intent.getIntExtra("com.galdador.aop.extra.EXTRA_RCS_IO_TYPE", 1);
        // The table and file work runs on its own thread so that onReceive, which runs on the main
        // thread, returns at once.
        new ioRcsInfoTask(context, req, intent).start();
    }

    /**
     * Accepts the broadcast but only logs it; no credential thread is started from this action.
     */
    private void processUpdateCredential(Context context, Intent intent) {
        L.i(TAG, "rcs is not enabled, skip this request");
    }

    private void processDataSync(Context context, Intent intent) {
        // The sender's package name decides direction: reads must come from another package and
        // writes only from this one. A missing or empty name ends the request here.
        final String senderPackage = intent
                .getStringExtra("com.galdador.aop.extra.PACKAGE_NAME");

        // check if senderProcess is valid, if it's invalid, just return;
        if (TextUtils.isEmpty(senderPackage)) {
            L.w(TAG, "sender package name is empty.");
            return;
        }

        // Bits of the sync type: 1 reads credentials, 2 writes credentials, 4 reads cache, 8
        // writes cache and 0x10 clears the sync-done flag. A value of 0x18, for example, writes
        // cache and also clears the flag.
        int type = intent.getIntExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 0);
        L.i(TAG, "type: " + type);
        if (type == 0) {
            L.w(TAG, "sync type is not specified.");
            return;
        }

        boolean isReadCache = ((type & 4) == 4);
        boolean isReadCredential = ((type & 1) == 1);

        boolean isWriteCache = ((type & 8) == 8);
        boolean isWriteCredential = ((type & 2) == 2);
        boolean isClearPreference = ((type & 0x10) == 0x10);

        // Reads win over everything else. If bit 1 or 4 is set, the request is forwarded and the
        // method returns, so 0x0C (read and write cache) only forwards and never writes or clears.
        if (isReadCache || isReadCredential) {
            // do not send data to itself.
            if (context.getPackageName().equals(senderPackage)) {
                L.w(TAG, "package name is the same as sender, skip action.");
                return;
            }

            // current process is a destProcess, send back data by inner
            // background service
            L.i(TAG,
                    "cache/cred read, call inner background task to send data.");
            // The forwarded intent carries the sender, the full type and both ids. The value read
            // under the device-id key is stored in titleId and written back under that same key.
            Intent processIntent = new Intent();
            long userId = intent.getLongExtra(
                    "com.galdador.ccd.extra.EXTRA_CCD_USER_ID", 0);
            long titleId = intent.getLongExtra(
                    "com.galdador.ccd.extra.EXTRA_CCD_DEVICE_ID", 0);
            processIntent.putExtra(
                    "bundle_process_type",
                    175);
            processIntent.putExtra("com.galdador.aop.extra.PACKAGE_NAME",
                    senderPackage);
            processIntent.putExtra(
                    "com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", type);
            processIntent.putExtra(
                    "com.galdador.ccd.extra.EXTRA_CCD_USER_ID", userId);
            processIntent.putExtra(
                    "com.galdador.ccd.extra.EXTRA_CCD_DEVICE_ID", titleId);
            // The forwarded intent goes to the background task together with the result of
            // Utils.isUsePortal, which launchBackgroundTask receives as its second argument.
            Utils.launchBackgroundTask(context,
                    Utils.isUsePortal(context),
                    processIntent);
            return;
        }

        // we need to write data to credential files
        if (isWriteCache || isWriteCredential) {
            // check if caller is the same process
            if (!context.getPackageName().equals(senderPackage)) {
                L.w(TAG, "failed to verify sender package name. senderPackageName: " + senderPackage);
                return;
            }

            L.i(TAG, "cache/cred write, ready to write data");
            // do write data
            WriteSyncDataThread thread = new WriteSyncDataThread(context);
            thread.setType(type);

            // set values for this thread
            thread.setUserId(intent.getLongExtra(
                    "com.galdador.ccd.extra.EXTRA_CCD_USER_ID",
                    -32238L));

            // Any of these extras may be absent. writeContentToCredentialFile skips a null or
            // empty array with a warning, which leaves the file already at that path untouched.
            byte[] bytes = intent
                    .getByteArrayExtra("com.galdador.aop.extra.CREDENTIAL_MAIN");
            thread.setCredentialMain(bytes);

            bytes = intent
                    .getByteArrayExtra("com.galdador.aop.extra.CREDENTIAL_USERDATA");
            thread.setCredentialUserdata(bytes);

            bytes = intent
                    .getByteArrayExtra("com.galdador.aop.extra.CREDENTIAL_DEVICE_CLEAR");
            thread.setCredentialDeviceClear(bytes);

            bytes = intent
                    .getByteArrayExtra("com.galdador.aop.extra.CREDENTIAL_DEVICE_SECRET");
            thread.setCredentialDeviceSecret(bytes);

            bytes = intent
                    .getByteArrayExtra("com.galdador.aop.extra.CREDENTIAL_DEVICE_ID");
            thread.setCredentialDeviceId(bytes);

            bytes = intent
                    .getByteArrayExtra("com.galdador.aop.extra.CREDENTIAL_DEVICE_TOKEN");
            thread.setCredentialDeviceToken(bytes);
            
            bytes = intent
                    .getByteArrayExtra("com.galdador.aop.extra.PREFERENCE_DATABASE");
            thread.setPreferenceDatabase(bytes);

            thread.start();
        } 
        
        // This check is independent of the write branch. A type of 0x1A starts a write thread and
        // a clear thread, and nothing orders the two.
        if (isClearPreference) {
             L.i(TAG, "receive clear preference request.");
             // start clear Preference thread
             ClearPreferenceThread thread = new ClearPreferenceThread(context);
             thread.start();
        }
    }

    /**
     * Holds the payloads and their target paths for one sync request. Subclasses set the fields
     * first, then in run call prepareFilePaths and write each payload to its path.
     */
    private class DataSyncBaseThread extends Thread {
        protected Context mContext;
        protected long mUserId;
        protected byte[] mCredentialMain;
        protected byte[] mCredentialUserdata;
        protected byte[] mCredentialDeviceClear;
        protected byte[] mCredentialDeviceSecret;
        protected byte[] mCredentialDeviceId;
        protected byte[] mCredentialDeviceToken;
        protected byte[] mPreferenceDatabase;

        protected String mMainPath;
        protected String mUserDataPath;
        protected String mDeviceClearPath;
        protected String mDeviceSecretPath;
        protected String mDeviceIdPath;
        protected String mDeviceTokenPath;
        protected String mPreferenceDBPath;
        /**
         * Counts write attempts that did not finish. It rises before an attempt and falls only on
         * success, so each early return in writeContentToCredentialFile leaves one failure
         * counted, while a skipped empty payload counts nothing.
         */
        protected int mFailedWrites = 0;

        protected DataSyncBaseThread(Context context) {
            mContext = context;
        }

        public void setUserId(long userId) {
            mUserId = userId;
        }

        public void setCredentialMain(byte[] content) {
            mCredentialMain = content;
        }

        public void setCredentialUserdata(byte[] content) {
            mCredentialUserdata = content;
        }

        public void setCredentialDeviceClear(byte[] content) {
            mCredentialDeviceClear = content;
        }

        public void setCredentialDeviceSecret(byte[] content) {
            mCredentialDeviceSecret = content;
        }

        public void setCredentialDeviceId(byte[] content) {
            mCredentialDeviceId = content;
        }

        public void setCredentialDeviceToken(byte[] content) {
            mCredentialDeviceToken = content;
        }
        
        public void setPreferenceDatabase(byte[] content) {
            mPreferenceDatabase = content;
        }

        /**
         * Every path except the preference database sits under getFilesDir()/cc. That database
         * path comes from getDatabasePath, so it lands in the app's database directory.
         */
        protected void prepareFilePaths() {
            StringBuilder sb = new StringBuilder();
            String path = mContext.getApplicationContext().getFilesDir()
                    .getAbsolutePath();
            sb.append(path).append("/cc/cache/main.bin");
            mMainPath = sb.toString();

            // The user id is zero-padded to 16 hex digits. A user id of 255 gives
            // .../cc/cache/users/00000000000000ff/userdata.bin, so this must run after setUserId.
            mUserDataPath = String.format(
                    "%s/cc/cache/users/%016x/userdata.bin", path, mUserId);

            sb = new StringBuilder();
            sb.append(path).append("/cc/device/dev_cred_clear");
            mDeviceClearPath = sb.toString();

            sb = new StringBuilder();
            sb.append(path).append("/cc/device/dev_cred_secret");
            mDeviceSecretPath = sb.toString();

            sb = new StringBuilder();
            sb.append(path).append("/cc/device/deviceId");
            mDeviceIdPath = sb.toString();

            sb = new StringBuilder();
            sb.append(path).append("/cc/device/renewal_token");
            mDeviceTokenPath = sb.toString();

            mPreferenceDBPath = mContext.getApplicationContext().getDatabasePath("preferences.db").getAbsolutePath();
        }

        /**
         * Writes in order: delete any existing file, make missing parent directories, create the
         * file, then write the bytes. Because of the delete, a failure after it leaves no file at
         * the path.
         */
        protected void writeContentToCredentialFile(byte[] content, String path) {
            if (content != null && content.length > 0) {
                mFailedWrites++;
                File file = new File(path);
                // If the old file cannot be deleted, the method returns and the new content is not
                // written. The increment above stays, so the attempt counts as failed.
                if (file.exists()) {
                    boolean ret = file.delete();
                    if (!ret) {
                        L.w(TAG,
                                "failed to delete existing credential file, path: "
                                        + path);
                        return;
                    }
                }

                try {
                    File parent = file.getParentFile();
                    // The paths built in prepareFilePaths are absolute with several directories,
                    // so each has a parent here.
                    if (!parent.exists()) {
                        boolean ret = parent.mkdirs();
                        if (!ret) {
                            L.w(TAG, "directory can not be made. dir: "
                                    + parent.getAbsolutePath());
                            return;
                        }
                    }

                    file.createNewFile();
                } catch (IOException e) {
                    L.w(TAG, "failed to create credential file, path: " + path);
                    e.printStackTrace();
                    return;
                }

                // The counter drops back only when the byte write succeeds, which ties
                // mFailedWrites to fully written files.
                if (convertByteArrayToFile(content, file)) {
                    mFailedWrites--;
                    L.i(TAG, "File is wroten successfully. path: " + path);
                }
            } else {
                L.w(TAG, "content in extra is empty, path: " + path);
            }
        }

        /**
         * Replaces the whole file content with the array. Any IOException, including one from
         * close, is printed and returned as false.
         */
        protected boolean convertByteArrayToFile(byte[] content, File file) {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                fos.write(content);
                fos.close();
                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return false;
        }
    }
    
    /**
     * Removes the sync-done flag. After that, the next WriteSyncDataThread writes the files again
     * instead of returning early on the flag.
     */
    private class ClearPreferenceThread extends Thread {
        private Context mContext;
        
        public ClearPreferenceThread(Context context) {
            mContext = context;
        }
        
        @Override
        public void run() {
            PreferencesManager.remove(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED");
        }
    }


    /*
     * Deletes or writes the credential files selected by the option bits.
     */
    private class UpdateCredentialThread extends DataSyncBaseThread {
        /**
         * The default 127 (0x7F) sets all seven write bits, so an unset option writes every
         * payload, preference database included.
         */
        private int mOption = 127;

        protected UpdateCredentialThread(Context context) {
            super(context);
        }

        public void setOption(int option) {
            mOption = option;
        }

        @Override
        public void run() {
            L.i(TAG, "mOption: " + mOption);

            prepareFilePaths();

            // Deletion covers the six credential files but not the preference database. It also
            // removes the three saved login account keys.
            if (mOption == 0) {
                L.i(TAG, "ready to delete credential files.");
                deleteFile(mMainPath);
                deleteFile(mUserDataPath);
                deleteFile(mDeviceClearPath);
                deleteFile(mDeviceSecretPath);
                deleteFile(mDeviceIdPath);
                deleteFile(mDeviceTokenPath);

                // remove partner account name, type, email
                final String[] key = { "preference_login_account_name",
                        "preference_login_account_type",
                        "preference_login_account_email" };
                GlobalPreferencesManager.removeAllPreferences(
                        mContext, key);
            } else {
                L.i(TAG, "ready to write credential files.");
                // Bit map for writes: 2 main cache, 1 user data, 4 device clear, 8 device secret,
                // 0x10 device id, 0x20 renewal token and 0x40 preference database. An option of
                // 0x22 writes only the main cache and the token.
                if ((mOption & 2) == 2) {
                    writeContentToCredentialFile(mCredentialMain, mMainPath);
                }

                if ((mOption & 1) == 1) {
                    writeContentToCredentialFile(mCredentialUserdata,
                            mUserDataPath);
                }

                if ((mOption & 4) == 4) {
                    writeContentToCredentialFile(mCredentialDeviceClear,
                            mDeviceClearPath);
                }

                if ((mOption & 8) == 8) {
                    writeContentToCredentialFile(mCredentialDeviceSecret,
                            mDeviceSecretPath);
                }

                if ((mOption & 0x10) == 0x10) {
                    writeContentToCredentialFile(mCredentialDeviceId,
                            mDeviceIdPath);
                }

                if ((mOption & 0x20) == 0x20) {
                    writeContentToCredentialFile(mCredentialDeviceToken,
                            mDeviceTokenPath);
                }
                
                if ((mOption & 0x40) == 0x40) {
                    writeContentToCredentialFile(mPreferenceDatabase,
                            mPreferenceDBPath);
                }
            }
        }

        /**
         * Only logs the outcome, so a file that is missing or cannot be deleted does not stop the
         * remaining deletions.
         */
        private void deleteFile(String deletePath) {
            File file = new File(deletePath);
            // delete cache file
            if (file.exists()) {
                boolean ret = file.delete();
                if (!ret) {
                    L.w(TAG, deletePath + " can not be deleted.");
                } else {
                    L.i(TAG, deletePath + " is deleted.");
                }
            } else {
                L.w(TAG, deletePath + " didn't exist.");
            }
        }
    }

    /**
     * Writes all synced payloads at most once until the sync-done flag is cleared, then starts the
     * service that prepareFilePaths' files feed.
     */
    private class WriteSyncDataThread extends DataSyncBaseThread {
        private int mType = 0;

        protected WriteSyncDataThread(Context context) {
            super(context);
        }

        public void setType(int type) {
            mType = type;
        }

        @Override
        public void run() {
            // Checked before taking the lock. A 0 user id would still format into a user-data
            // path, so it is turned away here instead.
            if (mUserId == 0) {
                L.w(TAG, "user id is invalid");
                return;
            }

            synchronized (mDataSyncLocker) {
                // The flag is set only after a run with no failed writes. Once set, every later
                // request returns here until ClearPreferenceThread removes it.
                boolean isCompleted = PreferencesManager.getBoolean(mContext,
                        "com.galdador.aop.pref.SYNC_DATA_UPDATED",
                        false);
                if (isCompleted) {
                    L.i(TAG, "Data updated ");
                    return;
                }

                // prepare file paths for cache and credentials
                prepareFilePaths();

                // Bit 8 or bit 2 lets the write go ahead, and either one writes all seven
                // payloads. Unlike UpdateCredentialThread, this thread picks no single files.
                boolean isWriteCache = ((mType & 8) == 8);
                boolean isWriteCred = ((mType & 2) == 2);
                L.i(TAG, "writeCache: " + isWriteCache + ", writeCred: "
                        + isWriteCred);
                if (!isWriteCache && !isWriteCred) {
                    L.i(TAG, "skip unsupported type");
                    return;
                }

                // close the GlobalPreferencesManager before the files are
                // overwritten
                GlobalPreferencesManager.close();

                // Each call skips a null or empty payload without counting it, so a request may
                // update only some of the files.
                writeContentToCredentialFile(mCredentialMain, mMainPath);
                writeContentToCredentialFile(mCredentialUserdata,
                        mUserDataPath);
                writeContentToCredentialFile(mCredentialDeviceClear,
                        mDeviceClearPath);
                writeContentToCredentialFile(mCredentialDeviceSecret,
                        mDeviceSecretPath);
                writeContentToCredentialFile(mCredentialDeviceId, mDeviceIdPath);
                writeContentToCredentialFile(mCredentialDeviceToken,
                        mDeviceTokenPath);
                writeContentToCredentialFile(mPreferenceDatabase,
                        mPreferenceDBPath);

                // With any counted failure the flag stays unset, so the next request with a valid
                // user id writes every file again.
                if (mFailedWrites == 0) {
                    PreferencesManager.putBoolean(mContext, "com.galdador.aop.pref.SYNC_DATA_UPDATED",
                            true);
                    L.i(TAG, "credential data is updated.");
                } else {
                    L.w(TAG, "failed to write " + mFailedWrites + " credential file(s).");
                }
                
                // wake up Ccd Service
                Intent intent = new Intent();
                intent.setClassName(mContext.getPackageName(),
                        CcdiService.class.getName());
                intent.putExtra(
                        "bundle_process_type",
                        180);
                mContext.startService(intent);
            }
        }
    }

    /**
     * Carries out the RCS request bits on a worker thread. It reads the sender's details from the
     * stored intent and the own-entry details from PartnerAuthenticator.
     */
    private class ioRcsInfoTask extends Thread {
        private int mReq = 0;
        private Intent mIntent = null;
        private Context mContext;
        private RcsManager mRcsManager = null;

        public ioRcsInfoTask(Context context, int req, Intent intent) {
            mReq = req;
            mIntent = intent;
            mContext = context;
            // Created in the constructor, so the manager is built on the thread that called
            // onReceive, not on this worker.
            mRcsManager = new RcsManager(mContext);
        }

        @Override
        public void run() {
            if (mIntent == null) {
                L.e(TAG, "error, null intent, skip this request");
                return;
            }

            String packageName = mIntent
                    .getStringExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME");
            // Requests this app sent to itself are skipped. When the package extra is missing,
            // equalsIgnoreCase(null) is false, so the request goes on.
            if (mContext.getPackageName().equalsIgnoreCase(packageName)) {
                L.w(TAG, "sender is the same application, skip this request");
                return;
            }

            L.i(TAG, "mReq = " + mReq);
            // Sets status 0 on every row whose package name differs from the best package. When
            // that extra is missing, String.valueOf gives the text "null", which is escaped and
            // compared as 'null'.
            if ((mReq & 4) > 0) {
                String bestPackName;
                if (mIntent != null) {
                    bestPackName = mIntent
                            .getStringExtra("com.galdador.aop.extra.EXTRA_BEST_RCS_PACKAGE_NAME");
                } else {
                    bestPackName = "";
                }
                // Disable the rest of the packages except the best rcs
                if (mRcsManager != null)
                    mRcsManager.updateRcsStatus(
                            0,
                            "package_name"
                                    + " <> " + DatabaseUtils.sqlEscapeString(String.valueOf(bestPackName)));
            }

            // Stores the sender's entry under its title id. With no row it is inserted. Otherwise
            // the first row is updated only when its version or its status differs.
            if ((mReq & 2) > 0) {
                if (mRcsManager != null) {
                    synchronized (mRcsDbLocker) {
                        RcsInfo rcs = new RcsInfo();
                        rcs.setPackageName(mIntent
                                .getStringExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME"));
                        rcs.setTitleId(mIntent
                                .getStringExtra("com.galdador.aop.extra.EXTRA_RCS_TITLE_ID"));
                        rcs.setVersion(mIntent
                                .getStringExtra("com.galdador.aop.extra.EXTRA_RCS_VERSION"));
                        rcs.setRcsStatus(mIntent
                                .getIntExtra(
                                        "com.galdador.aop.extra.EXTRA_RCS_STATUS",
                                        0));
                        // Check the package name
                        List<RcsInfo> rcsList = mRcsManager
                                .queryRcsItems("title_id"
                                        + " = "
                                        + DatabaseUtils.sqlEscapeString(String.valueOf(mIntent
                                                .getStringExtra("com.galdador.aop.extra.EXTRA_RCS_TITLE_ID"))));
                        boolean update = true;
                        if (rcsList == null || rcsList.size() <= 0) {
                            mRcsManager.insertRcsItem(rcs);
                        } else {
                            RcsInfo rcsDb = rcsList.get(0);
                            if (rcsDb == null
                                    || (rcsDb.getVersion().equals(rcs.getVersion())
                                        && rcsDb.getRcsStatus() == rcs
                                                .getRcsStatus()))
                                update = false;
                            if (update)
                                mRcsManager.updateRcsItem(rcs);
                        }
                    }
                }
            }

            // Records this app's own entry. It is keyed by the title id from PartnerAuthenticator
            // and skipped when that id is null or empty.
            if ((mReq & 1) > 0 && mRcsManager != null) {
                String titleId = PartnerAuthenticator.getTitleId(mContext);
                if (titleId == null || titleId.length() <= 0) {
                    L.e(TAG, "invalid titleId:" + titleId);
                } else {
                    RcsInfo rcs = new RcsInfo();
                    String bestPackName;
                    boolean update = true;
                    synchronized (mRcsDbLocker) {
                        if (mIntent != null) {
                            bestPackName = mIntent
                                    .getStringExtra("com.galdador.aop.extra.EXTRA_BEST_RCS_PACKAGE_NAME");
                        } else {
                            bestPackName = "";
                        }
                        rcs.setPackageName(mContext.getPackageName());
                        rcs.setTitleId(titleId);
                        // The own entry always carries this fixed version, so a version mismatch
                        // with the stored row alone triggers an update.
                        rcs.setVersion("31042001");
                        rcs.setRcsStatus(0);
                        // Check the package name
                        List<RcsInfo> rcsList = mRcsManager
                                .queryRcsItems("title_id"
                                        + " = '" + titleId + "'");
                        // A first insert always stores status 0, even when this app is the best
                        // package. Status 1 applies only on the update path: a stored row with the
                        // same version and status 0, seen while this app is best, becomes status 1
                        // and is updated.
                        if (rcsList == null || rcsList.size() <= 0) {
                            mRcsManager.insertRcsItem(rcs);
                        } else {
                            if (mContext.getPackageName().equals(bestPackName))
                                rcs.setRcsStatus(1);
                            RcsInfo rcsDb = rcsList.get(0);
                            if (rcsDb == null
                                    || (rcsDb.getVersion().equals(rcs.getVersion())
                                        && rcsDb.getRcsStatus() == rcs
                                                .getRcsStatus()))
                                update = false;
                            if (update)
                                mRcsManager.updateRcsItem(rcs);
                        }
                    }
                    // Sends the own entry out as an io-type-2 request so that receivers in other
                    // packages holding the permission store it. This app's receiver skips it
                    // because the package matches. An empty permission string sends nothing.
                    String permission = mContext.getString(R.string.aop_data_sync_permission);
                    if (!(TextUtils.isEmpty(permission))) {
                        Intent intent = new Intent("com.galdador.aop.action.ACTION_IO_RCS_INFO");
                        intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_IO_TYPE",
                                2);
                        intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME",
                                rcs.getPackageName());
                        intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_TITLE_ID",
                                rcs.getTitleId());
                        intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_VERSION",
                                rcs.getVersion());
                        intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_STATUS",
                                rcs.getRcsStatus());
                        mContext.sendBroadcast(intent, permission);
                    }
                }
            }
        }
    }

}
