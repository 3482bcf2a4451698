/*
 * Bridges client processes to the in-process daemon object mCcd: binder calls arrive at
 * CcdiAidlRpcImpl, which forwards serialized RPC requests and HTTP calls to mCcd and returns the
 * replies, parking any reply above CHUNK_SIZE per caller pid for chunked reads. onCreate builds
 * the pieces in dependency order (mCcd started, the binder wrapping it, the local client talking
 * through the binder, then the background task and the service's own event pump using that
 * client), and onDestroy stops mCcd last. EventPump threads drain daemon event queues, one per
 * client callback binder plus one unlink watcher with no callback. Lifecycle check results are
 * broadcast to registered internal callbacks only when they change.
 */
package com.galdador.android_services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.belvolia.android_services.ICcdiAidlRpc;
import com.belvolia.android_services.ICcdiServiceCallback;
import com.belvolia.android_services.IHttpServiceCallback;
import com.belvolia.android_services.IInternalCallback;
import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudUpdateException;
import com.galdador.aop.util.internal.InternalDefines;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.internal.Version;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.gvm.pb.CcdiRpcClient;
import belvolia.protobuf.AbstractByteArrayProtoChannel;
import belvolia.protobuf.pb.Rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Hosts the cloud-client daemon (CCD) for the apps of this package: CcdiClientRemoteBinder binds
 * it, LocalServiceClient reaches the daemon through it in-process, and InnerBackgroundTask runs
 * the jobs that Utils.launchBackgroundTask starts.
 */
public class CcdiService extends Service {
    private static final String TAG = "CcdiService";
    /** Replies longer than this are fetched with getLength/getNext, as CcdiClientRemoteBinder reads them. */
    private static final int CHUNK_SIZE = 500 * 1024;
    /**
     * Passed unchanged as the third argument of swUpdateCheckApp in checkLifeCycle.
     */
    private static final String CCD_GUID = "c97b8ba1-3639-4353-8804-a0d94d29bdf7";

    private Ccd mCcd;
    private CcdiAidlRpcImpl mBinder;
    private LocalServiceClient mLocalServiceClient;
    private InnerBackgroundTask mBackgroundTask;
    /**
     * RemoteCallbackList drops a callback once its process dies, so checkLifeCycleControl can
     * broadcast without tracking client deaths itself.
     */
    private final RemoteCallbackList<IInternalCallback> mInternalCallbacks = new RemoteCallbackList<IInternalCallback>();
    /**
     * Last result of checkLifeCycle; it starts at 0, the "no update" value, so a first check that
     * also returns 0 broadcasts nothing.
     */
    private int mLifeCycleResult = 0;
    /** The service's own queue: it tells the user when the cloud unlinks this device. */
    private EventPump mUnlinkWatch;

    /** The SDK has signed in and linked this device: remember its id and the user's (PlayList finds the user's folder by it). */
    private final BroadcastReceiver mSignInReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mLocalServiceClient is assigned in onCreate before this receiver is registered, so
            // it is set whenever a broadcast arrives.
            InnerServiceUtils.setMyDeviceId(context, mLocalServiceClient.getDeviceId());
            GlobalPreferencesManager.putLong(context, InnerServiceUtils.PREFERENCE_CLOUD_PC_USER_ID, mLocalServiceClient.getUserId());
        }
    };

    /**
     * InnerBackgroundTask receives this handler in onCreate and posts to it; any message other
     * than 13 is ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 13: a background job has finished; the service stops once no job is left
            if (msg.what == 13 && !mBackgroundTask.hasThreadAlive()) {
                // stopSelf() without a start id stops the service even with start commands
                // outstanding; bound clients still keep it alive until they unbind.
                stopSelf();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // The daemon is started first because every later step, including createEventQueue below,
        // reaches it.
        mCcd = Ccd.of(this);
        mCcd.start();
        mBinder = new CcdiAidlRpcImpl();
        // The local client is given the binder, so in-process calls run through the same
        // CcdiAidlRpcImpl methods as remote ones.
        mLocalServiceClient = new LocalServiceClient(this, mBinder);
        mBackgroundTask = new InnerBackgroundTask(this, mLocalServiceClient, mHandler);
        registerReceiver(mSignInReceiver, new IntentFilter("com.galdador.ccd.action.ACTION_POST_PROCESS_ADD_ACCOUNT"));
        // A null callback sends this pump's events to the unlink-dialog branch of EventPump.run
        // instead of to a client.
        mUnlinkWatch = new EventPump(mLocalServiceClient.createEventQueue(), null);
        mUnlinkWatch.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The two extras are checked independently, so one intent can both start a job and report
        // an app state.
        if (intent != null && intent.hasExtra("bundle_process_type")) {
            mBackgroundTask.onStartCommand(intent);
        }
        if (intent != null && intent.hasExtra(InternalDefines.EXTRA_STRING_APP_ID)) {
            reportAppState(intent);
        }
        // With START_STICKY the system may recreate the service and call this with a null intent,
        // which is why both checks above test for null.
        return START_STICKY;
    }

    /**
     * An SDK app starts the service with its app id ("<titleId>:<version>") and reports whether it
     * runs in the foreground; its binder's app type is 1 photo, 2 music, 3 video, 5 the portal.
     */
    private void reportAppState(Intent intent) {
        // Indexed by the app type extra: 0 and 4 map to the default, so type 2 gives CCD_APP_MUSIC
        // while 4, -1 or 7 fall back to CCD_APP_DEFAULT through the bounds check below.
        CcdiRpc.CcdApp_t[] types = {CcdiRpc.CcdApp_t.CCD_APP_DEFAULT, CcdiRpc.CcdApp_t.CCD_APP_PHOTO, CcdiRpc.CcdApp_t.CCD_APP_MUSIC,
                CcdiRpc.CcdApp_t.CCD_APP_VIDEO, CcdiRpc.CcdApp_t.CCD_APP_DEFAULT, CcdiRpc.CcdApp_t.CCD_APP_ALL_MEDIA};
        int type = intent.getIntExtra(InternalDefines.EXTRA_BUNDLE_APP_TYPE, 0);
        mLocalServiceClient.updateAppState(intent.getStringExtra(InternalDefines.EXTRA_STRING_APP_ID),
                type >= 0 && type < types.length ? types[type] : CcdiRpc.CcdApp_t.CCD_APP_DEFAULT,
                intent.getBooleanExtra(InternalDefines.EXTRA_BOOLEAN_REPORT_FOREGROUND, false));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets this same instance, so all clients share its pending-reply and
        // event-pump maps.
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Jobs and event pumps are stopped before mCcd.stop(), since EventPump.finish destroys its
        // queue through mLocalServiceClient.
        mBackgroundTask.destroy();
        mBinder.destroyEventQueues();
        mUnlinkWatch.finish();
        unregisterReceiver(mSignInReceiver);
        mInternalCallbacks.kill();
        mCcd.stop();
        super.onDestroy();
    }

    /**
     * The SDK may run only for a partner and title that PartnerAuthenticator knows, with a daemon
     * that the cloud's software catalogue still supports. Returns the update bit (0 none, 1
     * critical, 2 optional) or the refusal of the check, as UpdateService reads them.
     */
    private int checkLifeCycle() {
        // Each early return below is a fixed negative code, kept apart from the 0, 1 and 2 update
        // values.
        String partnerId = PartnerAuthenticator.getPartnerId(this);
        if (!PartnerAuthenticator.checkPartnerIdValid(partnerId)) {
            return -31399;
        }
        if (!PartnerAuthenticator.checkTitleIdValid(partnerId, PartnerAuthenticator.getTitleId(this))) {
            return -14325;
        }
        try {
            // A negative mask is an error code from the check and is returned as is.
            long mask = mLocalServiceClient.swUpdateCheckApp(partnerId, getString(R.string.aop_partner_password),
                    CCD_GUID, mLocalServiceClient.getCcdVersion(), false, new JSONObject());
            if (mask < 0) {
                return (int) mask;
            }
            // The bits map crosswise: mask 3 has bit 2 set and gives 1, so critical wins over
            // optional; mask 1 gives 2; mask 0 gives 0.
            return (mask & 2) != 0 ? 1 : (mask & 1) != 0 ? 2 : 0;
        } catch (AcerCloudUpdateException e) {
            // The exception's code is returned in the same slot as a negative mask, so callers see
            // a single int either way.
            return e.getErrorCode();
        }
    }

    /**
     * Binder face of the service: each method forwards to mCcd or to the local client, and the two
     * maps below are each guarded by locking on the map itself.
     */
    public class CcdiAidlRpcImpl extends ICcdiAidlRpc.Stub {
        /**
         * Keyed by caller pid, so each process holds at most one pending large reply; a second
         * oversized reply from the same pid replaces the first.
         */
        private final Map<Integer, byte[]> mPendingReplies = new HashMap<Integer, byte[]>();
        /**
         * Keyed by the callback's binder, so a client creating a queue again with the same
         * callback replaces its old pump.
         */
        private final Map<IBinder, EventPump> mEventPumps = new HashMap<IBinder, EventPump>();

        /** The RPC client that the service's own code uses, on an in-process channel to the daemon. */
        public CcdiRpcClient.CCDIServiceClient getLocalServiceClient() {
            // This channel calls mCcd.call directly, so in-process replies of any size come back
            // whole, without the chunking of protoRpc.
            return new CcdiRpcClient.CCDIServiceClient(new AbstractByteArrayProtoChannel() {
                @Override
                protected byte[] perform(byte[] request) {
                    return mCcd.call(request);
                }
            }, true);
        }

        @Override
        public byte[] protoRpc(int pid, byte[] request) throws RemoteException {
            // Runs before the daemon sees the request, so the stored device id is already cleared
            // when the unlink event reaches the unlink watcher.
            forgetIfUnlinkingItself(request);
            byte[] reply = mCcd.call(request);
            // Example: a 600,000-byte reply exceeds 512,000, so it is parked under the pid and
            // null is returned; the client then reads its length with getLength and the bytes with
            // getNext.
            if (reply.length <= CHUNK_SIZE) {
                return reply;
            }
            synchronized (mPendingReplies) {
                mPendingReplies.put(pid, reply);
            }
            return null;
        }

        /** A client unlinking this device itself (a sign-out) is no news: forget the id first, as the SDK's logout does. */
        private void forgetIfUnlinkingItself(byte[] request) {
            try {
                InputStream in = new ByteArrayInputStream(request);
                // The header and the input are read one after the other from the same stream, so
                // the input must follow the length-delimited header directly.
                if ("UnlinkDevice".equals(Rpc.RpcRequestHeader.parseDelimitedFrom(in).getMethodName())) {
                    CcdiRpc.UnlinkDeviceInput unlink = CcdiRpc.UnlinkDeviceInput.parseDelimitedFrom(in);
                    // An unlink with no device id is taken as unlinking this device.
                    if (!unlink.hasDeviceId() || unlink.getDeviceId() == InnerServiceUtils.getMyDeviceId(CcdiService.this)) {
                        InnerServiceUtils.setMyDeviceId(CcdiService.this, 0);
                    }
                }
            } catch (IOException e) {
                // An unreadable request is only logged; protoRpc still passes it to the daemon.
                L.w(TAG, "unreadable request");
            }
        }

        @Override
        public int getLength(int pid) throws RemoteException {
            synchronized (mPendingReplies) {
                byte[] reply = mPendingReplies.get(pid);
                // 0 tells the client that no reply is pending for its pid.
                return reply == null ? 0 : reply.length;
            }
        }

        @Override
        public byte[] getNext(int pid, int offset, int size) throws RemoteException {
            synchronized (mPendingReplies) {
                byte[] reply = mPendingReplies.get(pid);
                if (reply == null) {
                    return new byte[0];
                }
                // The entry is dropped once the requested range reaches the end: with a
                // 600,000-byte reply, offset 512,000 and size 512,000, it is removed and bytes
                // 512,000 to 600,000 are returned, the Math.min calls clamping the range.
                if (offset + size >= reply.length) {
                    mPendingReplies.remove(pid);
                }
                return Arrays.copyOfRange(reply, Math.min(offset, reply.length), Math.min(offset + size, reply.length));
            }
        }

        @Override
        public boolean isReady() throws RemoteException {
            return mCcd.isReady();
        }

        @Override
        public int getSdkVersionCode() throws RemoteException {
            return Integer.parseInt(Version.AOP_SDK_VERSION_CODE);
        }

        @Override
        public String getSdkVersionName() throws RemoteException {
            return Version.AOP_SDK_VERSION_NAME;
        }

        @Override
        public int checkLifeCycleControl() throws RemoteException {
            // Callbacks hear only of changes; every caller still gets the current result back.
            int result = checkLifeCycle();
            if (result != mLifeCycleResult) {
                mLifeCycleResult = result;
                // beginBroadcast must be paired with finishBroadcast; catching RemoteException per
                // item lets one dead client not stop delivery to the rest.
                int count = mInternalCallbacks.beginBroadcast();
                for (int i = 0; i < count; i++) {
                    try {
                        mInternalCallbacks.getBroadcastItem(i).onLifeCycleControlResult(result);
                    } catch (RemoteException e) {
                        L.w(TAG, "lifecycle callback is gone");
                    }
                }
                mInternalCallbacks.finishBroadcast();
            }
            return result;
        }

        @Override
        public void registerInternallCallback(IInternalCallback callback) throws RemoteException {
            mInternalCallbacks.register(callback);
        }

        @Override
        public void unregisterInternallCallback(IInternalCallback callback) throws RemoteException {
            mInternalCallbacks.unregister(callback);
        }

        @Override
        public int createEventQueue(ICcdiServiceCallback callback) throws RemoteException {
            // A negative handle is the daemon's error, returned to the client without creating a
            // pump.
            long handle = mLocalServiceClient.createEventQueue();
            if (handle < 0) {
                return (int) handle;
            }
            EventPump pump = new EventPump(handle, callback);
            EventPump old;
            synchronized (mEventPumps) {
                // put returns any pump already mapped to this callback; it is finished outside the
                // lock so the map is not held during the daemon call.
                old = mEventPumps.put(callback.asBinder(), pump);
            }
            if (old != null) {
                old.finish();
            }
            // The pump starts only after it is in the map, so destroyEventQueue from the client
            // can always find it.
            pump.start();
            return 0;
        }

        @Override
        public int destroyEventQueue(ICcdiServiceCallback callback) throws RemoteException {
            EventPump pump;
            synchronized (mEventPumps) {
                pump = mEventPumps.remove(callback.asBinder());
            }
            // -1 means no queue is registered for this callback; otherwise the daemon's destroy
            // result is passed back.
            return pump == null ? -1 : pump.finish();
        }

        void destroyEventQueues() {
            List<EventPump> pumps;
            synchronized (mEventPumps) {
                // The pumps are copied and the map cleared under the lock, then finished outside
                // it, so no daemon call runs while the map is locked.
                pumps = new ArrayList<EventPump>(mEventPumps.values());
                mEventPumps.clear();
            }
            for (EventPump pump : pumps) {
                pump.finish();
            }
        }

        @Override
        public boolean deletePicStream(String filePath) throws RemoteException {
            // the daemon keeps no PicStream
            return false;
        }

        @Override
        public boolean rotatePicStream(String filePath, String orientation) throws RemoteException {
            return false;
        }

        @Override
        public long httpServiceCreate() throws RemoteException {
            return mCcd.httpCreate();
        }

        @Override
        public int httpServiceDestroy(long handle) throws RemoteException {
            return mCcd.httpDestroy(handle);
        }

        @Override
        public int httpServiceCancelRequest(long handle) throws RemoteException {
            return mCcd.httpCancel(handle);
        }

        @Override
        public int httpServiceGet(long handle, String uri, String[] headers, byte[] request, String[] response) throws RemoteException {
            return mCcd.http(handle, "GET", uri, request, response);
        }

        @Override
        public int httpServiceGetWithHttpHeaderResponse(long handle, String uri, String[] headers, byte[] request, String[] response) throws RemoteException {
            // The body comes back in response[0]; status and header are prepended only when a
            // status above 0 and a body are both present.
            int status = mCcd.http(handle, "GET", uri, request, response);
            // the status line and headers come before the body, as in the header stream's first chunk
            if (status > 0 && response != null && response.length > 0 && response[0] != null) {
                // The header is built from the status and the body's length in UTF-8 bytes, not
                // its char count.
                response[0] = CcdCloudFiles.header(status, response[0].getBytes(StandardCharsets.UTF_8).length) + response[0];
            }
            return status;
        }

        @Override
        public int httpServiceGetStream(long handle, String uri, String[] headers, byte[] request, IHttpServiceCallback callback) throws RemoteException {
            return mCcd.httpGetStream(handle, uri, callback);
        }

        @Override
        public int httpServiceGetStreamWithHttpHeaderResponse(long handle, String uri, String[] headers, byte[] request, IHttpServiceCallback callback) throws RemoteException {
            return mCcd.httpGetStreamWithHeader(handle, uri, callback);
        }

        @Override
        public int httpServicePut(long handle, String uri, String[] headers, byte[] body, String[] response) throws RemoteException {
            return mCcd.http(handle, "PUT", uri, body, response);
        }

        @Override
        public int httpServicePutStream(long handle, String uri, String[] headers, IHttpServiceCallback callback, String[] response) throws RemoteException {
            // The whole streamed body is read into memory before the request is sent.
            return mCcd.http(handle, "PUT", uri, readBody(callback), response);
        }

        @Override
        public int httpServicePost(long handle, String uri, String[] headers, byte[] body, String[] response) throws RemoteException {
            return mCcd.http(handle, "POST", uri, body, response);
        }

        @Override
        public int httpServicePostStream(long handle, String uri, String[] headers, IHttpServiceCallback callback, String[] response) throws RemoteException {
            return mCcd.http(handle, "POST", uri, readBody(callback), response);
        }

        @Override
        public int httpServiceDelete(long handle, String uri, String[] headers, byte[] body, String[] response) throws RemoteException {
            return mCcd.http(handle, "DELETE", uri, body, response);
        }

        /** The callback fills each buffer it is given and returns the count, 0 at the end of the body. */
        private byte[] readBody(IHttpServiceCallback callback) throws RemoteException {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends on the first return of 0 or less, and only the n bytes reported are
            // copied from the reused buffer.
            for (int n = callback.cbFunc(buffer); n > 0; n = callback.cbFunc(buffer)) {
                body.write(buffer, 0, n);
            }
            return body.toByteArray();
        }
    }

    /** Takes the daemon's events off one queue and hands them to the client's callback (none: the service's own). */
    private class EventPump extends Thread {
        private final long mQueueHandle;
        private final ICcdiServiceCallback mCallback;
        /**
         * volatile because finish() is called from binder or service threads while run() reads the
         * flag on the pump's thread.
         */
        private volatile boolean mFinished = false;

        EventPump(long queueHandle, ICcdiServiceCallback callback) {
            mQueueHandle = queueHandle;
            mCallback = callback;
        }

        int finish() {
            mFinished = true;
            // Sets the flag before destroying the queue, so run() stops looping on its next check.
            return mLocalServiceClient.destroyEventQueue(mQueueHandle);
        }

        @Override
        public void run() {
            List<CcdiRpc.CcdiEvent> events = new ArrayList<CcdiRpc.CcdiEvent>();
            try {
                // The loop runs until finish() sets the flag or the dump returns a negative
                // result; events is filled by each dump and cleared below so each pass handles
                // only new events.
                while (!mFinished && mLocalServiceClient.dumpEventQueue(mQueueHandle, 16, 500, events) >= 0) {
                    for (CcdiRpc.CcdiEvent event : events) {
                        // The service's own watcher reacts only to this device being unlinked and
                        // skips everything else.
                        if (mCallback == null) {
                            // 2: unlinked
                            if (event.getDeviceStatusChange() == 2 && event.getDeviceId() == InnerServiceUtils.getMyDeviceId(CcdiService.this)) {
                                InnerServiceUtils.showUnlinkDialog(CcdiService.this);
                            }
                            continue;
                        }
                        // An event can carry both a status change and a connection change, and
                        // each is reported separately.
                        if (event.hasDeviceStatusChange()) {
                            mCallback.onDeviceStatusChange(event.getDeviceId(), event.getDeviceStatusChange());
                        }
                        if (event.hasDeviceConnectionChange()) {
                            // The connection change is an enum, passed over the binder as its
                            // number.
                            mCallback.onDeviceConnectionChange(event.getDeviceId(), event.getDeviceConnectionChange().getNumber());
                        }
                    }
                    events.clear();
                }
            } catch (RemoteException e) {
                L.w(TAG, "event callback is gone");
                // A dead client ends this pump and destroys its daemon queue.
                finish();
            }
        }
    }
}
