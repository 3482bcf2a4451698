/*
 * Connects this app to a remote service through Android service binding and forwards calls to it
 * over an AIDL interface. startCcdiService chooses the target (this app's own package, or a portal
 * package reached by action) and starts it. A bindService variant then records the app id and
 * type, and bindServiceBase starts and binds with those values. onServiceConnected stores the
 * binder and registers the saved event listener again, and a disconnect restarts and rebinds.
 * Almost every forwarding method checks mBoundService and returns a fixed code when it is null,
 * while getCcdiRpcClient sends protobuf requests through RemoteCcdiProtoChannel, which puts large
 * replies back together from chunks.
 */
package com.galdador.aop.serviceclient;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.cache.RcsManager;
import com.galdador.aop.cache.data.RcsInfo;
import com.galdador.aop.debug.L;
import com.galdador.aop.util.belvolia.Utils;
import com.belvolia.android_services.ICcdiAidlRpc;
import com.belvolia.android_services.IInternalCallback;

import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.AbstractByteArrayProtoChannel;
import belvolia.protobuf.ProtoRpcException;
import belvolia.protobuf.RpcLayerException;
import belvolia.protobuf.pb.Rpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Extends AbstractCcdiClient, which supplies waitUntilReady, since that method is called here but
 * not defined in this class. Fields shared by the connection callbacks and the forwarding methods
 * have no synchronization.
 */
class CcdiClientRemoteBinder extends AbstractCcdiClient {
    private static final String LOG_TAG = "CcdiClientRemoteBinder";
    private static final String ACTION_CCD_SERVICE = "com.galdador.aop.CcdiService";
    private static final String CLASS_CCD_SERVICE = "com.galdador.android_services.CcdiService";
    /**
     * Largest byte count asked for in one getNext call when a reply is fetched in chunks: 500 *
     * 1024 = 512000 bytes.
     */
    private static final int CHUNK_SIZE = 500 * 1024;
    /**
     * Action used instead of ACTION_CCD_SERVICE when the installed portal package reports a
     * versionCode below 3000000.
     */
    private static final String ACTION_CCD_SERVICE_2_4_3 = "com.belvolia.android_services.CcdiService";
    private final Context mContext;
    /**
     * Fixed at construction and sent with every protoRpc, getLength and getNext call, so each
     * chunk read names the same process as the request it follows.
     */
    private final int mProcessId;
    /**
     * Null until onServiceConnected runs, and cleared again on disconnect or a successful unbind;
     * the forwarding methods check it before each remote call.
     */
    private ICcdiAidlRpc mBoundService;
    private boolean mIsBound;
    private String mTitleId = null;
    /**
     * While null, bindServiceBase skips the startService call that carries the app id, type and
     * foreground extras, and only binds.
     */
    private String mAppId = null;
    private String mRcsPackageName = null;
    private int mAppType = 0;
    private boolean mReportForeground = false;
    private boolean mUsePortal = false;
    private RcsManager mRcsManager = null;
    /**
     * Listener kept so that onServiceConnected can register it again on a new binder; cleared by
     * destroyEventQueue and unbindService.
     */
    private CcdiClient.OnEventCallbackListener mCallback = null;
    /**
     * When true, isReady reports ready whatever the binder state, so callers that wait on
     * readiness can return. Set on a failed bind and on unbind, and cleared at the start of every
     * bindServiceBase.
     */
    boolean forceReady = false;
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ICcdiAidlRpc.Stub.asInterface(service);
            mIsBound = true;

            // rebuild event notification queue if it was created before
            if(mCallback != null) {
                try {
                    L.e(LOG_TAG, "recreate event queue");
                    // A reconnect gives a new binder, so the listener saved by createEventQueue is
                    // registered on it again; a RemoteException here is only printed and not
                    // retried.
                    mBoundService.createEventQueue(mCallback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    L.e(LOG_TAG, "recreate event queue failed");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            L.e(LOG_TAG, "onServiceDisconnected");
            mBoundService = null;
            mIsBound = false;
            // Restarting first also reads mRcsPackageName and mUsePortal again, so the rebind
            // intents built by bindServiceBase use the current target.
            startCcdiService();
            bindServiceBase();
        }
    };

    public CcdiClientRemoteBinder(Context context) {
        mContext = context;
        // Title id is read once here and later used by pinMyRcsInfo and the broadcast helpers.
        mTitleId = PartnerAuthenticator.getTitleId(context);
        mProcessId = android.os.Process.myPid();
    }

    @Override
    public CcdiRpcClient.CCDIServiceClient getCcdiRpcClient() throws ProtoRpcException {
        // waiting for CCD service register is completed
        waitUntilReady();

        // The RPC client is only built after the wait, and every request it sends goes through a
        // new RemoteCcdiProtoChannel that reads mBoundService at call time.
        return new CcdiRpcClient.CCDIServiceClient(new RemoteCcdiProtoChannel(), true);
    }

    @Override
    public boolean isReady() throws ProtoRpcException {
        // Checks in order: forceReady wins so that de-inited or failed-bind clients report ready;
        // then a missing binder means not ready; only then is the remote isReady asked, with a
        // RemoteException turned into an IO_ERROR RpcLayerException.
        boolean isReady = false;
        if(forceReady) {
            L.w(LOG_TAG, "CcdiClient is de-inited, return true for exiting.");
            isReady = true;
        } else if(mBoundService == null) {
            L.w(LOG_TAG, "mBoundService is null, still wait for service is bound.");
            isReady = false;
        } else {
            try {
                isReady = mBoundService.isReady();
            } catch (RemoteException e) {
                throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
            }
        }

        return isReady;
    }

    public boolean isBound() {
        return mIsBound;
    }

    public boolean isUsePortal() {
        return mUsePortal;
    }

    public int createEventQueue(CcdiClient.OnEventCallbackListener callback) throws RpcLayerException {
        try {
            // mBoundService can still be null after the wait, for example after a failed bind set
            // forceReady, which is why the -10003 check follows.
            waitUntilReady();

            if (mBoundService == null) {
                return -10003;
            }

            // Saved before the remote call, so even when that call throws, a later reconnect
            // registers this listener again.
            mCallback = callback;
            return mBoundService.createEventQueue(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        } catch (ProtoRpcException e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        }
    }

    public int destroyEventQueue(CcdiClient.OnEventCallbackListener callback) throws RpcLayerException {
        // Unlike createEventQueue this does not wait; it returns -10003 at once when unbound.
        // mCallback is cleared before the remote call, so a reconnect won't register the listener
        // again even if this call fails.
        if (mBoundService == null) {
            return -10003;
        }

        try {
            mCallback = null;
            return  mBoundService.destroyEventQueue(callback);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        }
    }

    public int getSdkVersionCode() throws RpcLayerException {
        try {
            waitUntilReady();

            // Returns 0 when no binder is held after the wait; getSdkVersionName returns null in
            // the same case.
            return (mBoundService == null) ? 0 : mBoundService.getSdkVersionCode();
        } catch (ProtoRpcException e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        }
    }

    public String getSdkVersionName() throws RpcLayerException {
        try {
            waitUntilReady();

            return (mBoundService == null) ? null : mBoundService.getSdkVersionName();
        } catch (ProtoRpcException e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RpcLayerException(Rpc.RpcStatus.Status.IO_ERROR, e);
        }
    }

    public void bindService(String titleId, boolean reportForeground) {
        // The app id becomes "<titleId>:<versionName>", and the type comes from the title id; for
        // "0000000602000001" the type is 5 only if mUsePortal was already true, so
        // startCcdiService should run first.
        mAppId = getAppId(titleId);
        mAppType = getAppType(titleId);
        mReportForeground = reportForeground;

        bindServiceBase();
    }

    @Deprecated
    public void bindService(String appId, int appType) {
        mAppId = appId;
        mAppType = appType;

        bindServiceBase();
    }

    @Deprecated
    public void bindService() {
        // Deprecated path that derives both values from this app's package name instead of a title
        // id.
        mAppId = getAppId();
        mAppType = getAppType();

        bindServiceBase();
    }

    /**
     * Starts the service with the app extras when mAppId is known, then binds with a second intent
     * that carries no extras. A false bindService result sets forceReady so that waiters stop,
     * while a later onServiceConnected still fills mBoundService.
     */
    private void bindServiceBase() {
        forceReady = false;
        if(mAppId != null) {
            Intent intent = getCcdiServiceIntent();
            intent.putExtra("com.galdador.ccd.extra.EXTRA_STRING_APP_ID", mAppId);
            intent.putExtra("com.galdador.ccd.extra.EXTRA_BUNDLE_APP_TYPE", mAppType);
            intent.putExtra("com.galdador.ccd.extra.EXTRA_BOOLEAN_REPORT_FOREGROUND", mReportForeground);

            mContext.startService(intent);
        }

        Intent bindServiceIntent = getCcdiServiceIntent();
        boolean result = mContext.bindService(
                bindServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        if (!result) {
            L.e(LOG_TAG, "Bind failed.  Perhaps the cloud client service app is not installed?");
            forceReady = true;
        }
    }

    private Intent getCcdiServiceIntent() {
        Intent intent = new Intent();
        // In portal mode the target is the package com.galdador.ccd, reached by action. Otherwise the
        // target is an explicit class inside mRcsPackageName.
        if(mUsePortal) {
            // Example: an installed portal with versionCode 2999999 gets ACTION_CCD_SERVICE_2_4_3,
            // and one with 3000000 keeps ACTION_CCD_SERVICE. If the package is missing, the
            // default action stays.
            intent.setPackage("com.galdador.ccd");
            String ccd_action = ACTION_CCD_SERVICE;
            try {
                PackageInfo packinfo = mContext.getPackageManager().getPackageInfo(
                        "com.galdador.ccd", 0);
                if (packinfo.versionCode < 3000000) {
                    ccd_action = ACTION_CCD_SERVICE_2_4_3;
                }
            } catch (PackageManager.NameNotFoundException e) {
                L.d(LOG_TAG, "com.galdador.ccd is not installed");
            }
            intent.setAction(ccd_action);
        } else {
            intent.setClassName(mRcsPackageName, CLASS_CCD_SERVICE);
        }
        return intent;
    }

    /**
     * Android throws IllegalArgumentException when the connection isn't registered; in that case
     * mIsBound and mBoundService keep their values. forceReady and mCallback are reset either way.
     */
    public void unbindService() {
        try {
            mContext.unbindService(mConnection);
            mIsBound = false;
            mBoundService = null;
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }
        forceReady = true;
        mCallback = null;
    }

    public void startCcdiService() {
        // pick best rcs first before starting service
        mRcsPackageName = getBestRcsApp();
        // Read here and nowhere else in this class; getCcdiServiceIntent and both getAppType
        // methods depend on the value it has at that moment.
        mUsePortal = Utils.isUsePortal(mContext);
        Intent intent = getCcdiServiceIntent();
        // A null ComponentName means startService found no matching service.
        ComponentName name = mContext.startService(intent);
        if(name == null) {
            L.e(LOG_TAG, "Failed to start service.  Perhaps the cloud client service app is not installed?");
        }
    }

    public void stopCcdiService() {
        Intent intent = getCcdiServiceIntent();
        // Uses the same intent builder, so it stops whichever target the latest startCcdiService
        // chose; a false result is only warned about.
        boolean result = mContext.stopService(intent);
        if(!result) {
            L.w(LOG_TAG, "Failed to stop service.");
        }
    }

    /**
     * Returns false both when unbound and when the remote call throws, because every exception is
     * swallowed without trace; rotatePicStream behaves the same way.
     */
    public boolean deletePicStream(String ftype) {
        boolean result = false;
        if (mBoundService != null) {
            try {
                result = mBoundService.deletePicStream(ftype);
            } catch (RemoteException e) {
            } catch (Exception e) {
            }
        }

        return result;
    }

    public boolean rotatePicStream(String first, String second) {
        boolean result = false;
        if (mBoundService != null) {
            try {
                result = mBoundService.rotatePicStream(first, second);
            } catch (RemoteException e) {
            } catch (Exception e) {
            }
        }

        return result;
    }

    /**
     * Gives -1 when unbound or when any exception is thrown, so the caller can't tell a missing
     * binder from a failed call; the HTTP wrappers below all share this pattern.
     */
    public long httpServiceCreate() {
        long result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServiceCreate();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int httpServiceDestroy(long handle) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServiceDestroy(handle);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int httpServiceCancelRequest(long handle) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServiceCancelRequest(handle);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Arguments, including the response array, are passed unchanged to the remote call; the result
     * is -1 when unbound or on an exception.
     */
    public int httpServiceGet(long handle, String uri, String headers[],
                              byte[] request,String response[]) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServiceGet(handle, uri, headers, request, response);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Streaming variant that hands the callback to the remote side instead of a response array; it
     * has the same -1 fallbacks.
     */
    public int httpServiceGetStream(long handle, String uri, String headers[],
                              byte[] request, CcdiClient.OnHttpServiceOperationCallback cb) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServiceGetStream(handle, uri, headers, request, cb);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }


    /**
     * Same shape as httpServiceGet but calls the remote method that also returns header data; -1
     * when unbound or on an exception.
     */
    public int httpServiceGetWithHttpHeaderResponse(long handle, String uri, String headers[],
                              byte[] request, String response[]) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServiceGetWithHttpHeaderResponse(handle, uri, headers, request, response);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int httpServiceGetStreamWithHttpHeaderResponse(long handle, String uri, String headers[],
                              byte[] request, CcdiClient.OnHttpServiceOperationCallback cb) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServiceGetStreamWithHttpHeaderResponse(handle, uri, headers, request, cb);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int httpServicePut(long handle, String uri, String headers[],
                              byte[] body, String[] response) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServicePut(handle, uri, headers, body, response);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Request body is supplied through the callback rather than a byte array;
     * httpServicePostStream follows the same pattern.
     */
    public int httpServicePutStream(long handle, String uri, String headers[],
                              CcdiClient.OnHttpServiceOperationCallback cb, String[] response) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServicePutStream(handle, uri, headers, cb, response);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int httpServicePost(long handle, String uri, String headers[],
                               byte[] body, String response[]) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServicePost(handle, uri, headers, body, response);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int httpServicePostStream(long handle, String uri, String headers[],
                               CcdiClient.OnHttpServiceOperationCallback cb, String[] response) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServicePostStream(handle, uri, headers, cb, response);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    public int httpServiceDelete(long handle, String uri, String headers[],
                                 byte[] body, String response[]) {
        int result = -1;
        if (mBoundService != null) {
            try {
                result = mBoundService.httpServiceDelete(handle, uri, headers, body, response);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Falls back to 0, not -1, when unbound or on an exception.
     */
    public int checkLifecycleControl() {
        int result = 0;
        if (mBoundService != null) {
            try {
                result = mBoundService.checkLifeCycleControl();
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Does nothing when unbound, and the callback is not kept, so unlike mCallback it is not
     * registered again after a reconnect.
     */
    public void registerInternalCallback(IInternalCallback callback) {
        if (mBoundService != null) {
            try {
                mBoundService.registerInternallCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public void unregisterInternalCallback(IInternalCallback callback) {
        if (mBoundService != null) {
            try {
                mBoundService.unregisterInternallCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    // returns "<titleId>:<versionName>"
    private String getAppId(String titleId) {

        // Stays "" if the package lookup fails, giving "<titleId>:". Example: titleId "T" with
        // versionName "1.2" gives "T:1.2".
        String ver = "";
        try {
            PackageInfo packinfo = mContext.getPackageManager().getPackageInfo(
                                    mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            ver = packinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return titleId + ":" + ver;
    }

    @Deprecated
    private String getAppId() {
        String appName = mContext.getPackageName();
        String appId = null;

        String ver = "";
        try {
            PackageInfo packinfo = mContext.getPackageManager().getPackageInfo(
                                    appName, PackageManager.GET_ACTIVITIES);
            ver = packinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Package names map to fixed title ids; the installed version is appended after the
        // branch.
        if("com.galdador.ccd".equals(appName)) {
            appId = "0000000602000001";
        } else if("com.galdador.c5photo".equals(appName)) {
            appId = "0000000602000002";
        } else if("com.galdador.c5music".equals(appName)) {
            appId = "0000000602000004";
        } else if("com.galdador.c5video".equals(appName)) {
            appId = "0000000602000003";
        } else if("com.docSaveNGo".equals(appName)) {
            appId = "0000000602000005";
        } else if("com.galdador.remotefiles".equals(appName)) {
            appId = "0000000602000008";
        }

        appId += ":" + ver;
        L.i(LOG_TAG, "getAppId() appId = " + appId);

        return appId;
    }

    @Deprecated
    private int getAppType() {
        String appName = mContext.getPackageName();
        int appType = 0;

        if("com.galdador.ccd".equals(appName)) {
            // com.galdador.ccd gets type 5 only in portal mode, and 0 otherwise. mUsePortal keeps
            // whatever value it had at the time of the call.
            if(mUsePortal) {
                appType = 5;
            }
        } else if("com.galdador.c5photo".equals(appName)) {
            appType = 1;
        } else if("com.galdador.c5music".equals(appName)) {
            appType = 2;
        } else if("com.galdador.c5video".equals(appName)) {
            appType = 3;
        }

        L.i(LOG_TAG, "getAppType() appType = " + appType);
        return appType;
    }

    /**
     * Maps title ids to types: 0000000602000002 gives 1, 0000000602000004 gives 2,
     * 0000000602000003 gives 3, and 0000000602000001 gives 5 in portal mode; anything else,
     * including null, gives 0.
     */
    private int getAppType(String titleId) {
        int appType = 0;

        if("0000000602000001".equals(titleId)) {
            if(mUsePortal) {
                appType = 5;
            }
        } else if("0000000602000002".equals(titleId)) {
            appType = 1;
        } else if("0000000602000004".equals(titleId)) {
            appType = 2;
        } else if("0000000602000003".equals(titleId)) {
            appType = 3;
        }

        L.i(LOG_TAG, "getAppType() appType = " + appType);
        return appType;
    }

    private String getBestRcsApp() {
        String packageName = mContext.getPackageName();
        return packageName;
    }

    /**
     * Inserts a row for this package when no row matches the title id. Otherwise it carries over
     * the first match's status so it is kept, and updates only when the stored version differs
     * from "31042001".
     */
    private void pinMyRcsInfo() {
        if(mRcsManager == null) {
            mRcsManager = new RcsManager(mContext);
        }

        RcsInfo info = new RcsInfo();
        info.setPackageName(mContext.getPackageName());
        info.setTitleId(this.mTitleId);
        info.setVersion("31042001");
        List<RcsInfo> items = mRcsManager.queryRcsItems("title_id = '" + this.mTitleId + "'");
        if(items == null || items.size() <= 0) {
            mRcsManager.insertRcsItem(info);
        } else {
            if(items.get(0) != null) {
                info.setRcsStatus(items.get(0).getRcsStatus());
                if(!items.get(0).getVersion().equals("31042001")) {
                    mRcsManager.updateRcsItem(info);
                }
            }
        }
    }

    /**
     * Sets status 0 on every other package and 1 on the given one; with a null argument both
     * updates are skipped and both counts stay 0.
     */
    private void pinBestRcsFlag(String bestRcsPackname) {
        int resetCount = 0;
        int setCount = 0;

        if(mRcsManager == null) {
            L.e(LOG_TAG, "RcsManager instance is null unexpectedly, allocate a new one");
            mRcsManager = new RcsManager(mContext);
        }

        if(bestRcsPackname != null) {
            resetCount = mRcsManager.updateRcsStatus(0, "package_name <> '" + bestRcsPackname + "'");
            setCount = mRcsManager.updateRcsStatus(1, "package_name = '" + bestRcsPackname + "'");
        }

        L.i(LOG_TAG, "best rcs = " + bestRcsPackname + ", resetCount = " + resetCount + ", setCount = " + setCount);
    }

    /**
     * Ranking for Collections.sort: higher rcs status comes first, and on equal status the package
     * named in mPackageName comes first; other ties give 0, so the stable sort keeps their query
     * order.
     */
    private class BestRcsComparator implements Comparator<RcsInfo> {
        private String mPackageName;
        public BestRcsComparator(String priorityPackageName) {
            mPackageName = priorityPackageName;
        }

        @Override
        public int compare(RcsInfo lhs, RcsInfo rhs) {
            if(lhs == rhs) {
                ;
            } else if(lhs == null) {
                return 1;
            } else if(rhs == null) {
                return -1;
            }

            int comp = 0;
            // Example: lhs status 1 and rhs status 0 give 0 - 1 = -1, so lhs sorts first.
            if(lhs.getRcsStatus() != rhs.getRcsStatus()) {
                //select the flag = 1 instead
                comp = rhs.getRcsStatus() - lhs.getRcsStatus();
            } else if (mPackageName.equals(lhs.getPackageName())) {
                //select the current version rcs
                comp = -1;
            } else if (mPackageName.equals(rhs.getPackageName())) {
                //select the current version rcs instead
                comp = 1;
            }

            return comp;
        }
    }

    /**
     * The version of the first row from the unfiltered query is taken as the one to rank, and only
     * rows with that version are sorted into the list. The result is null when either query
     * returns no rows.
     */
    private List<String> getBestRcsCandidateList() {
        List<String> candidate = null;
        if(mRcsManager == null) {
            mRcsManager = new RcsManager(mContext);
        }

        List<RcsInfo> items = mRcsManager.queryRcsItems(null);
        if(items != null && items.size() > 0) {
            List<RcsInfo> newestItems = mRcsManager.queryRcsItems(
                    "version = '" + items.get(0).getVersion() + "'");
            if(newestItems != null && newestItems.size() > 0) {
                Collections.sort(newestItems, new BestRcsComparator(mContext.getPackageName()));
                candidate = new ArrayList<String>();
                for(RcsInfo item : newestItems) {
                    candidate.add(item.getPackageName());
                }
                L.i(LOG_TAG, "total rcs count: " + items.size() + "; newest rcs count: "
                        + (candidate == null ? 0 : candidate.size()) + " with ver: " + items.get(0).getVersion());
            } else {
                L.e(LOG_TAG, "no rcs records from db");
            }
        } else {
            L.e(LOG_TAG, "no rcs records from db");
        }

        return candidate;
    }

    private List<String> getRunningRcsApps(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<String> running = new ArrayList<String>();

        // Scans every running service and keeps the package of each one whose class name matches
        // CLASS_CCD_SERVICE, ignoring case.
        for (ActivityManager.RunningServiceInfo service : am
                .getRunningServices(Integer.MAX_VALUE)) {
            if (CLASS_CCD_SERVICE.equalsIgnoreCase(service.service.getClassName())) {
                running.add(service.service.getPackageName());
            }
        }

        return running;
    }

    /**
     * Sends only when the permission resource is non-empty, and only receivers holding that
     * permission get it. mRcsPackageName must already be set by startCcdiService, because equals
     * is called on it; status 1 means this app is the chosen package.
     */
    private void sendIoRcsInfoBroadcast() {
        String permission = mContext.getString(R.string.aop_data_sync_permission);
        if(!TextUtils.isEmpty(permission)) {
            Intent intent = new Intent("com.galdador.aop.action.ACTION_IO_RCS_INFO");
            intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_IO_TYPE", 7);
            intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME",
                    (mContext != null) ? mContext.getApplicationInfo().packageName : "");
            intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_TITLE_ID", mTitleId);
            intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_VERSION", "31042001");
            intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_STATUS",
                    mRcsPackageName.equals(mContext.getPackageName()) ? 1 : 0);
            intent.putExtra("com.galdador.aop.extra.EXTRA_BEST_RCS_PACKAGE_NAME", mRcsPackageName);
            mContext.sendBroadcast(intent, permission);
        }
    }

    /**
     * Guarded by the same permission resource; it names the package in the best-package extra.
     */
    private void sendKillRcsBroadcast(String rcsPackageName) {
        String permission = mContext.getString(R.string.aop_data_sync_permission);
        if(!TextUtils.isEmpty(permission)) {
            Intent intent = new Intent("com.galdador.aop.action.ACTION_KILL_RCS_PROCESS");
            intent.putExtra("com.galdador.aop.extra.EXTRA_BEST_RCS_PACKAGE_NAME", rcsPackageName);
            mContext.sendBroadcast(intent, permission);
        }
    }

    /**
     * Guarded by the same permission resource; it names the package in the package-name extra.
     */
    private void sendRequestCredentialBroadcast(String rcsPackageName) {
        String permission = mContext.getString(R.string.aop_data_sync_permission);
        if(!TextUtils.isEmpty(permission)) {
            Intent intent = new Intent("com.galdador.aop.action.REQUEST_CREDENTIAL");
            intent.putExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME", rcsPackageName);
            mContext.sendBroadcast(intent, permission);
        }
    }

    /**
     * Sends each serialized request to the service under this process id. A non-null reply is
     * returned as is, and a null reply is read back in pieces.
     */
    private class RemoteCcdiProtoChannel extends AbstractByteArrayProtoChannel {
        @Override
        protected byte[] perform(byte[] req_buf) throws RemoteException {
            try {
                byte[] result = null;
                // Returning null here also covers a binder that was lost between getCcdiRpcClient
                // and the request.
                if (mBoundService == null) {
                    return result;
                }

                result = mBoundService.protoRpc(mProcessId, req_buf);

                byte[] tmpChunkBuff = null;
                // a null reply means the response has to be fetched in chunks
                if(result == null) {
                    int offset = 0;
                    int grab_chunk_size = CHUNK_SIZE;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Example: a total of 1200000 bytes is read as chunks of 512000, 512000 and
                    // 176000 at offsets 0, 512000 and 1024000, with the remainder dropping to
                    // 688000, 176000 and 0. Since the loop is do-while, a total of 0 still makes
                    // one getNext call with size 0.
                    int total_len = mBoundService.getLength(mProcessId);
                    do {
                        // Limits the last chunk to the bytes that remain, so offset plus size
                        // never goes past the total.
                        if(grab_chunk_size > total_len) {
                            grab_chunk_size = total_len;
                        }
                        tmpChunkBuff = mBoundService.getNext(mProcessId, offset, grab_chunk_size);
                        L.i(LOG_TAG, " [PROFILING_CCD_RB] tmpChunkBuff.length = " + tmpChunkBuff.length);
                        try {
                            bos.write(tmpChunkBuff);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        offset += grab_chunk_size;
                        total_len -= grab_chunk_size;
                    } while(total_len > 0);
                    tmpChunkBuff = null;
                    result = bos.toByteArray();
                }

                return result;
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
