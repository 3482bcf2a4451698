/*
 * Exposes a remote cloud drive through Android's Storage Access Framework, serving the root, drive
 * listings, directory listings and file contents as documents. Each document id carries all of a
 * document's metadata in seven colon-separated fields (device name, drive id, drive class, file
 * flag, size, last-changed time, path), and MetaInfo parses them back so queryDocument needs no
 * remote call. The SDK clients are initialized in onCreate when an account already exists, or
 * after a login broadcast arrives; until the init listener sets mIsInit, every entry point returns
 * null. Reads download into a per-document cache file under the app's external files directory and
 * stream it to the caller through a pipe, while writes open that cache file directly and pass it
 * to the subclass's onWriteFileClose once the caller closes it. Download, read and upload work is
 * queued and run one task at a time by DeQueueThread, which starts each task and waits for that
 * task to signal that it is done.
 */
package com.galdador.aop.provider;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.os.ParcelFileDescriptor.OnCloseListener;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.httpclient.RemoteFileAccess;
import com.galdador.aop.httpclient.RemoteFileAccess.FileInfo;
import com.galdador.aop.httpclient.RemoteFileAccess.FileMetadata;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.belvolia.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Abstract base: subclasses decide whether the root allows creation, supply the authority used for
 * change notifications, and handle the written cache file in onWriteFileClose.
 */
public abstract class RemoteDocumentProvider extends DocumentsProvider {
    private static final String TAG = "RemoteDocumentProvider";

    /**
     * Root id and display name of the single root; ROOT_ID is the document id of the top level,
     * whose children are the drives rather than files.
     */
    public static final String ROOT = "root";
    public static final String ROOT_ID = "/";
    /**
     * Extra cursor column that resolveDocumentProjection adds to every document projection;
     * convertFileInfoToRow fills it with the file's driveType, or its name when driveType is
     * empty.
     */
    public static final String COLUMN_TOKEN = "token";

    /**
     * Separates the seven fields of a document id; MetaInfo only decodes ids that split into
     * exactly seven parts on this character.
     */
    private static final String SPLITTER = ":";
    private static final String TOKEN_FILE = "file";
    private static final String TOKEN_SHORTCUT = "shortcut";

    /**
     * Newline-separated MIME patterns, the form Root.COLUMN_MIME_TYPES expects, covering the five
     * top-level types.
     */
    private final String ROOT_MIMETYPE = "application/*\n" +
            "text/*\n" +
            "audio/*\n" +
            "image/*\n" +
            "video/*";

    /**
     * Used only when queryRoots is called with a null projection.
     */
    private static final String[] DEFAULT_ROOT_PROJECTION = {
            Root.COLUMN_ROOT_ID,
            Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_MIME_TYPES,
            Root.COLUMN_FLAGS,
            Root.COLUMN_ICON,
            Root.COLUMN_TITLE};

    /**
     * Used when a document query passes a null projection; includes COLUMN_TOKEN so the token is
     * present in that case too.
     */
    private static final String[] DEFAULT_DOCUMENT_PROJECTION = {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE,
            Document.COLUMN_ICON,
            COLUMN_TOKEN};

    /**
     * Registered only when no account exists at creation, and removed after the first LOGIN_FINISH
     * broadcast.
     */
    private LoginFinishReceiver mLoginFinishReceiver;

    private MimeTypeMap mMimeTypeMap = MimeTypeMap.getSingleton();
    /**
     * FIFO of tasks not yet started; every access is guarded by this queue's own monitor, both in
     * addThread and in DeQueueThread.
     */
    private Queue<Thread> mThreadPool = new LinkedList<Thread>();
    /**
     * The thread currently draining mThreadPool; DeQueueThread sets it to null when the queue runs
     * empty, and addThread replaces it when it is null or no longer alive.
     */
    private DeQueueThread mDeQueueThread = null;

    protected RemoteFileAccess mRemoteFileAccess = null;
    /**
     * Set to true by mOnSDKInitListener whatever error code it reports; gates every provider entry
     * point and the start of DownloadFileTask.
     */
    private boolean mIsInit = false;
    private NetworkUtility mNetworkUtility = null;
    private CcdiClient mCcdiClient = null;

    @Override
    public boolean onCreate()
    {
        Log.i(TAG, "onCreate");
        Context context = getContext();

        mNetworkUtility = new NetworkUtility(context);
        // A missing connection here is only logged, because each query checks the network again
        // before touching the remote side.
        if (!mNetworkUtility.isNetworkConnected()) {
            Log.e(TAG, "not network connection");
        }

        // An empty title id stops creation before either SDK initialization or receiver
        // registration takes place.
        String applicationID = PartnerAuthenticator.getTitleId(context);
        if (TextUtils.isEmpty(applicationID)) {
            Log.e(TAG, "ID error");
            return false;
        }

        // With an existing account the SDK starts now; otherwise initialization waits for the
        // LOGIN_FINISH broadcast handled by LoginFinishReceiver.
        if(Utils.acerIdExists(context, "com.galdador.accounts.ACERCLOUD")){
            initSDK(context);
        } else {
            registerLoginFinishReceiver();
        }

        return false;
    }

    /**
     * RemoteFileAccess is initialized with a null listener, while CcdiClient reports completion to
     * mOnSDKInitListener, the only place mIsInit becomes true. An exception is only logged, and if
     * it is thrown before mCcdiClient.initSDK is reached, mIsInit stays false and every entry
     * point keeps returning null.
     */
    private void initSDK(Context context) {
        Log.i(TAG, "start init sdk");
        try {
            // RemoteFileAccess
            mRemoteFileAccess = new RemoteFileAccess(context);
            mRemoteFileAccess.initSDK(null);

            // CCDClient
            mCcdiClient = new CcdiClient(context);
            mCcdiClient.initSDK(mOnSDKInitListener, false);
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
            Log.e(TAG, "AcerCloudIllegalStateException : " + e.getMessage());
        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "AcerCloudIllegalArgumentException : " + e.getMessage());
        }
    }

    private void registerLoginFinishReceiver() {
        // The null check keeps the receiver registered at most once however often this is called.
        if (mLoginFinishReceiver == null) {
            mLoginFinishReceiver = new LoginFinishReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.ccd.action.LOGIN_FINISH");
            getContext().registerReceiver(mLoginFinishReceiver, intentFilter);
        }
    }

    private void unregisterLoginFinishReceiver() {
        if (mLoginFinishReceiver != null) {
            getContext().unregisterReceiver(mLoginFinishReceiver);
            // Clearing the field lets a later registerLoginFinishReceiver call create and register
            // a fresh receiver.
            mLoginFinishReceiver = null;
        }
    }

    /**
     * Waits for the login broadcast, initializes the SDK if that has not happened yet, then
     * unregisters itself.
     */
    private class LoginFinishReceiver extends BroadcastReceiver {
        private static final String TAG = "LoginFinishReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                Log.i(TAG, action);
                if (action.equals("com.galdador.ccd.action.LOGIN_FINISH")) {
                    // The mIsInit check avoids a second initialization when the SDK has already
                    // reported; the receiver is unregistered either way after the first matching
                    // broadcast.
                    if (!mIsInit) {
                        initSDK(context);
                    }
                    unregisterLoginFinishReceiver();
                }
            }
        }
    }

    /**
     * Marks the provider initialized and notifies the roots URI, so Storage Access Framework
     * clients query the roots again, since queryRoots returned null before this point.
     */
    CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int errorCode) {
            Log.i(TAG, "init result : " + errorCode);
            mIsInit = true;
            String authorities = getAuthorities();
            if (!TextUtils.isEmpty(authorities)) {
                getContext().getContentResolver().notifyChange(DocumentsContract.buildRootsUri(authorities), null);
            }
        }
    };

    /**
     * Returns null before initialization, an empty cursor when the user is not logged in, the
     * login check fails or there is no network, and otherwise exactly one root row.
     */
    @Override
    public Cursor queryRoots(String[] projection) throws FileNotFoundException {
        Log.i(TAG, "queryRoots");
        if (!mIsInit)
            return null;

        final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));

        try {
            boolean isLogin = mCcdiClient.isLoggedIn();
            if (!isLogin) {
                Log.e(TAG, "not login");
                return result;
            }
        } catch (AcerCloudException e) {
            Log.e(TAG, "check is login error: " + e.getMessage());
            return result;
        }

        if (!mNetworkUtility.isNetworkConnected()) {
            Log.e(TAG, "no network connection");
            return result;
        }

        final MatrixCursor.RowBuilder row = result.newRow();
        row.add(Root.COLUMN_ROOT_ID, ROOT);
        row.add(Root.COLUMN_DOCUMENT_ID, ROOT_ID);
        row.add(Root.COLUMN_MIME_TYPES, ROOT_MIMETYPE);

        // When the subclass does not allow creation, no flags value is added to the row, so that
        // column stays empty.
        if (isSupportCreate()) {
            row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
        }

        // The icon and title of the root are taken from the hosting application's own icon and
        // label.
        ApplicationInfo applicationInfo = getContext().getApplicationInfo();
        if (applicationInfo != null) {
            int icon = applicationInfo.icon;
            row.add(Root.COLUMN_ICON, icon);

            String title = getContext().getString(applicationInfo.labelRes);
            row.add(Root.COLUMN_TITLE, title);
        }

        return result;
    }


    /**
     * The top-level id lists drives through getDrives; any other id is decoded with MetaInfo and
     * its directory is read from the remote drive. Login and network failures return an empty
     * cursor, just as queryDocument does.
     */
    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        Log.i(TAG, "queryChildDocuments, id = " + parentDocumentId);
        if (!mIsInit)
            return null;

        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));

        try {
            boolean isLogin = mCcdiClient.isLoggedIn();
            if (!isLogin) {
                Log.e(TAG, "not login");
                return result;
            }
        } catch (AcerCloudException e) {
            Log.e(TAG, "check is login error: " + e.getMessage());
            return result;
        }

        if (!mNetworkUtility.isNetworkConnected()) {
            Log.e(TAG, "no network connection");
            return result;
        }

        try {
            if (parentDocumentId.equals(ROOT_ID)) {
                List<RemoteFileAccess.DriveInfo> driveList = mRemoteFileAccess.getDrives();
                convertDriveInfoToRow(result, driveList);
            }
            else {
                MetaInfo parent = new MetaInfo(parentDocumentId);
                List<FileInfo> fileList = mRemoteFileAccess.readDirectory(parent.driveId, parent.path, 0, 0, null);
                convertFileInfoToRow(result, fileList, parent);
            }
        } catch (AcerCloudException e) {
            e.printStackTrace();
            Log.e(TAG, "AcerCloudException : " + e.getMessage());
        }

        return result;
    }

    /**
     * Builds the row only from the fields decoded from the id, so size, time and type reflect the
     * values captured when the id was generated and no remote call is made.
     */
    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        Log.i(TAG, "queryDocument, documentId = " + documentId);
        if (!mIsInit)
            return null;

        final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));

        try {
            boolean isLogin = mCcdiClient.isLoggedIn();
            if (!isLogin) {
                Log.e(TAG, "not login");
                return result;
            }
        } catch (AcerCloudException e) {
            Log.e(TAG, "check is login error: " + e.getMessage());
            return result;
        }

        if (!mNetworkUtility.isNetworkConnected()) {
            Log.e(TAG, "no network connection");
            return result;
        }

        // The top-level id is not in the seven-field format, so its row is built by hand as a
        // directory named after ROOT.
        if (documentId.equals(ROOT_ID)) {
            final MatrixCursor.RowBuilder row = result.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, documentId);
            row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
            row.add(Document.COLUMN_DISPLAY_NAME, ROOT);
            return result;
        }

        MetaInfo metaInfo = new MetaInfo(documentId);
        final MatrixCursor.RowBuilder row = result.newRow();
        String mimeType = null;
        String name = null;

        // lastIndexOf returns 0 for any path whose only slash is the leading one, including a
        // drive's root "/"; such ids are shown as a directory named by the deviceName field, which
        // convertDriveInfoToRow fills with the drive name.
        int index = metaInfo.path.lastIndexOf("/");
        if (index == 0) {
            name = metaInfo.deviceName;
            mimeType = Document.MIME_TYPE_DIR;
        }
        else {
            // For "/photos/a.jpg" the name is "a.jpg", and for a file its type is looked up from
            // the extension "jpg".
            name = metaInfo.path.substring(index + 1);

            if (metaInfo.isFile) {
                String type = getFileExtension(name);
                mimeType = mMimeTypeMap.getMimeTypeFromExtension(type);
            }
            else {
                mimeType = Document.MIME_TYPE_DIR;
            }
        }

        row.add(Document.COLUMN_DOCUMENT_ID, documentId);
        row.add(Document.COLUMN_MIME_TYPE, mimeType);
        row.add(Document.COLUMN_DISPLAY_NAME, name);
        row.add(Document.COLUMN_SIZE, metaInfo.size);

        // Files are advertised as writable, and directories as accepting new children.
        if (metaInfo.isFile) {
            row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE);
        } else {
            row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
        }
        row.add(Document.COLUMN_LAST_MODIFIED, metaInfo.lastChanged);

        return result;
    }

    /**
     * Runs the same init, login and network checks as the queries but returns null rather than an
     * empty cursor when they fail.
     */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        Log.i(TAG, "openDocument document: " + documentId + ", mode: " + mode + ", context: " + this.getContext());
        if (!mIsInit)
            return null;

        try {
            boolean isLogin = mCcdiClient.isLoggedIn();
            if (!isLogin) {
                Log.e(TAG, "not login");
                return null;
            }
        } catch (AcerCloudException e) {
            Log.e(TAG, "check is login error: " + e.getMessage());
            return null;
        }

        if (!mNetworkUtility.isNetworkConnected()) {
            Log.e(TAG, "no network connection");
            return null;
        }

        // Any mode containing 'w' ("w", "wt", "wa", "rw") goes to startWrite; all other modes
        // download and stream the file through startRead.
        boolean isWrite = (mode.indexOf('w') != -1);
        MetaInfo metaInfo = new MetaInfo(documentId);

        try {
            return isWrite ? startWrite(metaInfo, mode) : startRead(metaInfo, signal);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the child id by appending "/" and the display name to the parent id, so the name
     * lands at the end of the path field. For example, parent "Docs:12:cls:0:0:0:/photos" and name
     * "new" give path "/photos/new".
     */
    @Override
    public String createDocument(String docId, String mimeType, String displayName) throws FileNotFoundException {
        Log.i(TAG, "createDocument id: " + docId + ", mimeType: " + mimeType + ", name: " + displayName);
        if (!mIsInit)
            return null;

        MetaInfo parent = new MetaInfo(docId + '/' + displayName);
        // Files keep this local creation time; folders replace it with the remote last-changed
        // time.
        long lastChanged = System.currentTimeMillis();
        boolean isFile = true;

        // Folders are created on the remote drive at once; after a 500 ms pause their metadata is
        // read back to get the last-changed time.
        if (Document.MIME_TYPE_DIR.equals(mimeType)) {
            Log.i(TAG, "create folder");
            isFile = false;
            try {
                mRemoteFileAccess.makeDirectory(parent.driveId, parent.path);
                Thread.sleep(500);
                FileMetadata m = mRemoteFileAccess.readFileMetadata(parent.driveId, parent.path);
                lastChanged = m.lastChanged;
            } catch (AcerCloudException e) {
                e.printStackTrace();
                return null;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return null;
            }
        }
        else {
            // A new file exists only as an empty local cache file; nothing reaches the remote
            // drive until the caller writes it and closes the descriptor from startWrite, which
            // queues onWriteFileClose.
            Log.i(TAG, "create file");
            String cacheDirPath = parent.getDownloadDirPath();
            if (cacheDirPath == null)
                return null;

            try {
                File cacheDir = new File(cacheDirPath);
                if (!cacheDir.exists())
                    cacheDir.mkdirs();

                File cacheFile = new File(parent.getDownloadFilePath());
                Log.e(TAG, "create cache path : " + cacheFile.getAbsolutePath());

                if (!cacheFile.exists())
                    cacheFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // The returned id always has size 0, and isFile comes from the requested MIME type, not
        // from the parent id.
        return generateDocumentId(parent.deviceName, parent.driveId, parent.driveClass, isFile, 0, lastChanged, parent.path);
    }

    /**
     * Decoded form of a document id, with fields in the same order generateDocumentId writes them.
     */
    protected class MetaInfo {
        // docid: deviceName:driverId:driveClass:isFile:size:lastChanged:docPath
        public String deviceName = null;
        public long driveId = 0;
        public String driveClass = null;
        public boolean isFile = false;
        public long size = 0;
        public long lastChanged = 0;
        public String path = null;

        public MetaInfo(String docId) {
            if (docId != null) {
                String[] elements = docId.split(SPLITTER);
                // Only an id that splits into exactly seven parts fills the fields; ROOT_ID, or a
                // path that itself contains ':', leaves every field at its default. A non-numeric
                // numeric field throws NumberFormatException from Long.parseLong.
                if (elements != null && elements.length == 7) {
                    deviceName = elements[0];
                    driveId = Long.parseLong(elements[1]);
                    driveClass = elements[2];
                    isFile = elements[3].equals("1");
                    size = Long.parseLong(elements[4]);
                    lastChanged = Long.parseLong(elements[5]);
                    path = elements[6];
                }
            }
        }

        /**
         * Hashes the string formed by concatenating driveId, size and path; for example driveId
         * 12, size 300 and path "/a.txt" hash the string "12300/a.txt". The result names the cache
         * directory, so the same path with a different size gets a different directory.
         */
        @Override
        public int hashCode() {
            return (int)(driveId + size + path).hashCode();
        }

        /**
         * Text after the last slash; "/a/b.txt" gives "b.txt", and a path without a slash is
         * returned whole.
         */
        public String getName() {
            int index = path.lastIndexOf("/");
            return path.substring(index + 1);
        }

        /**
         * Cache directory for this document: the app's external files directory followed by
         * "/SAF/" and hashCode().
         */
        public String getDownloadDirPath() {
            String cachePath = getContext().getExternalFilesDir(null).getAbsolutePath();
            if (!TextUtils.isEmpty(cachePath)) {
                return cachePath + "/SAF/" + hashCode();
            }
            return null;
        }

        /**
         * Full cache file path, the cache directory joined with getName(); startWrite,
         * ReadFileTask and DownloadFileTask all use this same file.
         */
        public String getDownloadFilePath() {
            String cachePath = getDownloadDirPath();
            if (!TextUtils.isEmpty(cachePath)) {
                return cachePath + "/" + getName();
            }
            return null;
        }
    }

    protected String[] resolveRootProjection(String[] projection) {
        return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
    }

    /**
     * Returns the caller's projection with COLUMN_TOKEN appended when it is missing, in a new
     * array, so the token column is always exposed. For example, {"_display_name"} becomes
     * {"_display_name", "token"}.
     */
    protected String[] resolveDocumentProjection(String[] projection) {

        if (projection == null)
            return DEFAULT_DOCUMENT_PROJECTION;


        boolean contain = false;
        for (String string : projection) {
            if (string.equals(COLUMN_TOKEN)) {
                contain = true;
                break;
            }
        }

        if (!contain) {
            int length = projection.length;
            String[] temp = new String[length + 1];
            for(int i = 0; i < length; i ++) {
                temp[i] = projection[i];
            }
            temp[length] = COLUMN_TOKEN;
            return temp;
        }

        return projection;
    }

    /**
     * Returns "" when driveId is 0, docPath is null or size is negative, and otherwise joins the
     * seven fields with ':'; directories always store size 0. For example, ("Docs", 12, "cls",
     * true, 300, 5000, "/a.txt") gives "Docs:12:cls:1:300:5000:/a.txt".
     */
    protected String generateDocumentId(String deviceName, long driveId, String driveClass, boolean isFile, long size, long lastChanged, String docPath) {
        String docId = "";
        if (driveId != 0 && docPath != null && size >= 0) {
            if (!isFile)
                size = 0;
            docId = deviceName + ":" + driveId + ":" + driveClass + ":" + (isFile ? "1" : "0") + ":" + size + ":" + lastChanged + ":" + docPath;
        }
        return docId;
    }

    /**
     * Decides whether the root advertises Root.FLAG_SUPPORTS_CREATE.
     */
    protected abstract boolean isSupportCreate();

    /**
     * Authority used to build the roots URI notified once the SDK has initialized; an empty value
     * skips that notification.
     */
    protected abstract String getAuthorities();

    /**
     * Runs on a queued worker thread after a write descriptor closes, with the cache file at
     * meta.getDownloadFilePath() holding the written content; the queue does not start its next
     * task until this returns.
     */
    protected abstract void onWriteFileClose(MetaInfo meta);

    /**
     * Plain files, and shortcuts whose target is a file, get a type from the extension of the
     * display name or the target path; everything else is reported as a directory. Extensions
     * unknown to MimeTypeMap fall back to the small table below, then to "application/" plus the
     * extension, so "abc" becomes "application/abc".
     */
    private String getMimeType(FileInfo file) {
        String mimeType = Document.MIME_TYPE_DIR;
        if(file.type.equals("file") || (file.targetType!=null && file.targetType.equals("file"))){
            String type = null;
            if(file.type.equals("file"))
                type = getFileExtension(file.displayName);
            else
                type = getFileExtension(file.targetPath);

            mimeType = (type == null) ? mimeType : mMimeTypeMap.getMimeTypeFromExtension(type);
            if (mimeType == null || TextUtils.isEmpty(mimeType)) {
                if (type.equals("xla"))
                    mimeType = "application/vnd.ms-excel";
                else if (type.equals("ppa"))
                    mimeType = "application/vnd.ms-powerpoint";
                else if (type.equals("log"))
                    mimeType = "text/plain";
                else if (type.equals("7z"))
                    mimeType = "application/x-7z-compressed";
                else if (type.equals("exe"))
                    mimeType = "application/octet-stream";
                else
                    mimeType = "application/" + type;
            }
        }
        return mimeType;
    }

    /**
     * Lists only drives whose status is 2. Each drive becomes a directory id with the drive name
     * in the deviceName field and path "/", so querying its children reads the drive's root.
     */
    private void convertDriveInfoToRow(MatrixCursor result, List<RemoteFileAccess.DriveInfo> driveList) {
        for (RemoteFileAccess.DriveInfo drive : driveList) {
            if (drive.status == 2) {
                final MatrixCursor.RowBuilder row = result.newRow();
                row.add(Document.COLUMN_DOCUMENT_ID, generateDocumentId(drive.name, drive.id, drive.className, false, 0, 0, "/"));
                row.add(Document.COLUMN_MIME_TYPE, Document.MIME_TYPE_DIR);
                row.add(Document.COLUMN_DISPLAY_NAME, drive.name);
                row.add(Document.COLUMN_LAST_MODIFIED, null);
                row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
            }
        }
    }

    /**
     * Each child id inherits the parent's device name, drive id and drive class, and takes its own
     * file flag, size, time and path from the listing entry.
     */
    private void convertFileInfoToRow(MatrixCursor result, List<FileInfo> fileList, MetaInfo parent) {
        for (RemoteFileAccess.FileInfo file : fileList) {
            final MatrixCursor.RowBuilder row = result.newRow();
            boolean isFile = false;
            if (file.type.equals("file") || (file.targetType!=null && file.targetType.equals("file")))
                isFile = true;
            row.add(Document.COLUMN_DOCUMENT_ID, generateDocumentId(parent.deviceName, parent.driveId, parent.driveClass, isFile, file.size, file.lastChanged, getFilePath(file, parent.path)));
            row.add(Document.COLUMN_MIME_TYPE, getMimeType(file));
            row.add(Document.COLUMN_DISPLAY_NAME, file.displayName);

            if (isFile) {
                row.add(Document.COLUMN_LAST_MODIFIED, file.lastChanged);
                row.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE);
            }
            else {
                // Read-only directories get no flags value, so clients cannot create documents in
                // them.
                if (!file.isReadOnly)
                    row.add(Document.COLUMN_FLAGS, Document.FLAG_DIR_SUPPORTS_CREATE);
            }

            row.add(Document.COLUMN_SIZE, file.size);

            if (!TextUtils.isEmpty(file.driveType))
                row.add(COLUMN_TOKEN, file.driveType);
            else
                row.add(COLUMN_TOKEN, file.name);
        }
    }

    /**
     * Shortcuts resolve to their target path unchanged. At the top, "/" plus "a" gives "/a"
     * without a doubled slash; elsewhere "/photos" becomes "/photos/a". Null input yields ROOT_ID.
     */
    private String getFilePath(FileInfo file, String folderPath) {
        if (file != null && folderPath != null) {
            if (file.type.equals("shortcut"))
                return file.targetPath;
            else {
                if(folderPath.equals(ROOT_ID)) //root
                    return folderPath + file.displayName;
                else
                    return folderPath + "/" + file.displayName;
            }
        }
        return ROOT_ID;
    }

    /**
     * The caller receives the read end of a reliable pipe at once, while a queued DownloadFileTask
     * fills the write end later; the reliable pipe lets closeWithError pass a failure through to
     * the reader.
     */
    private ParcelFileDescriptor startRead(final MetaInfo meta, CancellationSignal signal) throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();
        ParcelFileDescriptor readFD = pipe[0];
        ParcelFileDescriptor writeFD = pipe[1];

        DownloadFileTask downloadFileTask = new DownloadFileTask(meta, writeFD, signal);
        addThread(downloadFileTask);

        return readFD;
    }

    private ParcelFileDescriptor startWrite(final MetaInfo meta, String mode) throws IOException {
        File cacheFile = new File(meta.getDownloadFilePath());
        final int accessMode = ParcelFileDescriptor.parseMode(mode);
        // An overwrite (write-only and not appending, or truncating) needs no copy read earlier,
        // and keeps nothing of one: it starts from an empty cache file.
        final boolean overwrite = (accessMode & ParcelFileDescriptor.MODE_TRUNCATE) != 0
                || (accessMode & (ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_APPEND))
                == ParcelFileDescriptor.MODE_WRITE_ONLY;
        // Modes that keep existing content, such as "rw" or "wa", need a cache file left by an
        // earlier read or by createDocument; without one this method returns null.
        if (!cacheFile.exists() && overwrite) {
            cacheFile.getParentFile().mkdirs();
            cacheFile.createNewFile();
        }
        if (cacheFile != null && cacheFile.exists()) {
            ParcelFileDescriptor writeFD = null;
            try {
                Handler handler = new Handler(getContext().getMainLooper());
                // Overwrite modes also get MODE_TRUNCATE. The close listener runs on the main
                // looper and queues the upload task whatever error the close reports.
                writeFD = ParcelFileDescriptor.open(cacheFile,
                        overwrite ? accessMode | ParcelFileDescriptor.MODE_TRUNCATE : accessMode, handler, new OnCloseListener() {
                    @Override
                    public void onClose(IOException e) {
                        Log.i(TAG, "File has been closed!  Start to upload");
                        OnWriteFileCloseTask task = new OnWriteFileCloseTask(meta);
                        addThread(task);
                    }
                });
                return writeFD;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Hands the closed cache file to the subclass, then releases the queue so the next task can
     * start.
     */
    class OnWriteFileCloseTask extends Thread {
        MetaInfo mMeta = null;
        public OnWriteFileCloseTask(MetaInfo meta) {
            mMeta = meta;
        }

        @Override
        public void run() {
            super.run();

            onWriteFileClose(mMeta);
            resumeDeQueueThread();
        }
    }

    /**
     * Copies the cache file into the pipe's write end in 4096-byte chunks, checking for
     * cancellation before each chunk; cancellation, I/O errors or a missing cache file close the
     * pipe with an error, and every path signals the queue.
     */
    class ReadFileTask extends Thread {
        MetaInfo mMeta = null;
        ParcelFileDescriptor mWriteFD = null;
        CancellationSignal mCancelSignal = null;

        public ReadFileTask(MetaInfo meta, ParcelFileDescriptor writeFD, CancellationSignal signal) {
            mMeta = meta;
            mWriteFD = writeFD;
            mCancelSignal = signal;
        }

        private boolean isCancel() {
            return mCancelSignal != null ? mCancelSignal.isCanceled() : false;
        }

        private void closeFDWithError() {
            Log.e(TAG, "close write descriptor with error");
            if (mWriteFD != null) {
                try {
                    mWriteFD.closeWithError("read file error");
                    mWriteFD = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resumeDeQueueThread();
        }

        @Override
        public void run() {
            super.run();

            File cacheFile = new File(mMeta.getDownloadFilePath());
            if (cacheFile != null && cacheFile.exists()) {
                FileInputStream inputStream = null;
                FileOutputStream outputStream = null;
                try {
                    inputStream = new FileInputStream(cacheFile);
                    outputStream = new FileOutputStream(mWriteFD.getFileDescriptor());

                    byte[] buf = new byte[4096];
                    int size = 0;

                    Log.i(TAG, "start to read file");
                    while ((size = inputStream.read(buf)) > 0) {
                        if (isCancel())
                        {
                            closeFDWithError();
                            break;
                        }

                        outputStream.write(buf, 0, size);
                    }

                    // Closing the write end is what lets the reader see end of file; it is skipped
                    // when closeFDWithError has already cleared mWriteFD.
                    if (mWriteFD != null)
                        mWriteFD.close();

                    Log.i(TAG, "read finish");
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    closeFDWithError();
                } catch (IOException e) {
                    e.printStackTrace();
                    closeFDWithError();
                } finally {
                    try {
                        if (inputStream != null)
                            inputStream.close();
                        if (outputStream != null)
                            outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                resumeDeQueueThread();
            }
            else {
                // No cache file to stream, so the reader receives an error instead of data.
                closeFDWithError();
            }
        }
    }

    /**
     * Serves a cached copy whose length matches the size in the id, and otherwise deletes the
     * stale copy and starts an asynchronous download. The queue stays blocked until the transfer
     * listener hands off to ReadFileTask or fails the pipe.
     */
    class DownloadFileTask extends Thread {
        MetaInfo mMeta = null;
        ParcelFileDescriptor mWriteFD = null;
        CancellationSignal mCancelSignal = null;
        String mDownloadFileId = null;

        public DownloadFileTask(MetaInfo meta, ParcelFileDescriptor writeFD, CancellationSignal signal) {
            mMeta = meta;
            mWriteFD = writeFD;
            mCancelSignal = signal;
        }

        private boolean isCancel() {
            return mCancelSignal != null ? mCancelSignal.isCanceled() : false;
        }

        private void closeFDWithError() {
            Log.e(TAG, "close write descriptor with error");
            if (mWriteFD != null) {
                try {
                    mWriteFD.closeWithError("download file error");
                    mWriteFD = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            resumeDeQueueThread();
        }

        @Override
        public void run() {
            super.run();

            if (!mIsInit)
                return;

            String cacheDir = mMeta.getDownloadDirPath();
            if (cacheDir == null) {
                closeFDWithError();
                return;
            }

            File cacheFile = new File(mMeta.getDownloadFilePath());
            if (cacheFile != null && cacheFile.exists()) {
                // For example, with size 300 in the id, a 300-byte cache file is streamed without
                // downloading, while a 120-byte one is deleted and fetched again.
                if (cacheFile.length() == mMeta.size) {
                    Log.i(TAG, "cache file exists");
                    // Started directly rather than queued, because this task still holds the
                    // queue's slot and the read task is the one that signals completion.
                    ReadFileTask readFileTask = new ReadFileTask(mMeta, mWriteFD, mCancelSignal);
                    readFileTask.start();
                    return;
                }
                else {
                    cacheFile.delete();
                }
            }

            if (isCancel()) {
                closeFDWithError();
                return;
            }

            try {
                File cacheTmp = new File(cacheDir);
                if (cacheTmp != null && !cacheTmp.exists())
                    cacheTmp.mkdirs();

                Log.i(TAG, "start to download file : " + mMeta.getName());
                // The download writes to the same file getDownloadFilePath names; the returned
                // request id is what onProgress uses to cancel the transfer.
                mDownloadFileId = mRemoteFileAccess.downloadAsync(mMeta.driveId, cacheDir + "/" + mMeta.getName(), mMeta.path, 0, mOnTransferProgressListener);
            } catch (AcerCloudException e) {
                e.printStackTrace();
                Log.e(TAG, "AcerCloudException : " + e.getMessage());
                closeFDWithError();
            }
        }

        RemoteFileAccess.OnTransferProgressListener mOnTransferProgressListener = new RemoteFileAccess.OnTransferProgressListener() {

            @Override
            public void onStart(String requestId, long progressMax) {
            }

            @Override
            public void onProgress(String requestId, long progress) {
                // Cancellation is only noticed when a progress callback arrives; the remote
                // transfer is then cancelled and the reader gets an error.
                if(isCancel() && mIsInit){
                    try {
                        mRemoteFileAccess.cancelAsyncTransferRequest(mDownloadFileId);
                    } catch (AcerCloudException e) {
                        e.printStackTrace();
                        Log.e(TAG, "AcerCloudException : " + e.getMessage());
                    }
                    closeFDWithError();
                }
            }

            @Override
            public void onFinish(String requestId, int status) {
                // 4: transfer finished
                if (status == 4) {
                    Log.i(TAG, "download finish");
                    new ReadFileTask(mMeta, mWriteFD, mCancelSignal).start();
                }
                else
                {
                    // Any status other than 4 fails the pipe and releases the queue.
                    closeFDWithError();
                }
            }
        };
    }

    /**
     * Enqueues under the queue lock, and starts a new drainer when none is alive. Because
     * DeQueueThread clears mDeQueueThread under this same lock when the queue empties, a task
     * added after that point always sees null and starts a fresh drainer.
     */
    private void addThread(Thread downloadFileTask) {
        synchronized (mThreadPool) {
            mThreadPool.add(downloadFileTask);

            if(mDeQueueThread == null || !mDeQueueThread.isAlive()){
                mDeQueueThread = new DeQueueThread();
                mDeQueueThread.start();
            }
        }
    }

    private void resumeDeQueueThread() {
        // Reads the field once so the alive check and the signal act on the same thread; when no
        // drainer is alive the signal is dropped.
        DeQueueThread deQueueThread = mDeQueueThread;
        if (deQueueThread != null && deQueueThread.isAlive())
            deQueueThread.signal();
    }

    /**
     * Takes one task at a time from mThreadPool, starts it, and waits until that task calls
     * signal(), then exits and clears mDeQueueThread once the queue is empty.
     */
    class DeQueueThread extends Thread {
        private final Object lock = new Object();
        /**
         * Records a signal that arrives before wait() is reached, so a task finishing quickly does
         * not leave the drainer waiting forever; it is reset before each task starts.
         */
        private boolean mSignaled = false;

        @Override
        public void run() {
            super.run();
            while (true) {
                Thread task = null;
                synchronized (mThreadPool) {
                    if (mThreadPool.size() == 0) {
                        mDeQueueThread = null;
                        break;
                    }
                    Log.i(TAG, "Start DeQueue, size : " + mThreadPool.size());
                    task = mThreadPool.poll();
                }

                synchronized (lock) {
                    mSignaled = false;
                }
                task.start();

                synchronized (lock) {
                    try {
                        while (!mSignaled)
                            lock.wait();
                        mSignaled = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.i(TAG, "End DeQueue");
        }

        public void signal() {
            synchronized (lock) {
                mSignaled = true;
                lock.notify();
            }
        }
    }

    /**
     * Tries MimeTypeMap.getFileExtensionFromUrl first, which yields "" for names with characters
     * it rejects, then falls back to the text after the last dot; the result is lowercased. For
     * example, "my file.TXT" fails the first step because of the space and falls back to "txt".
     */
    private String getFileExtension(String path){
        String type = null;
        if(path != null) {
            type = MimeTypeMap.getFileExtensionFromUrl(path);
            if (TextUtils.isEmpty(type)) {
                int i = path.lastIndexOf('.');
                if (i >= 0) {
                    type = path.substring(i + 1);
                }
                type = type.toLowerCase();
            }
        }

        return type.toLowerCase();
    }
}
