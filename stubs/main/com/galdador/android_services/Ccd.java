/*
 * The constructor files every served RPC name in mCalls through rpc(), which parses the request,
 * runs the handler on a fresh output builder and turns a CcdCloud.Refused into the app status, and
 * call() dispatches on the header's method name, answering IO_ERROR until start() has run and
 * after stop(). The signed-in state is the volatile mSession that login sets and logout clears,
 * and most handlers and the HTTP entry points check it through signedIn or a null test before
 * acting. post() copies each cloud event for the signed-in user into every queue that
 * EventsCreateQueue made, and dequeue drains one of them. Event queues, release downloads and HTTP
 * handles all draw their numbers from the single counter mNextHandle, so a handle from httpCreate
 * must precede http or httpGetStream, and stop() marks every open HTTP handle cancelled.
 */
package com.galdador.android_services;

import static com.galdador.android_services.CcdLocalHttp.error;

import android.content.Context;

import com.belvolia.android_services.IHttpServiceCallback;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.internal.Version;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import belvolia.gvm.pb.CcdiRpc;
import belvolia.protobuf.pb.Rpc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native cloud-client daemon (CCD: libccd and its JNI) that CcdiService runs. It
 * reads each framed RPC (a delimited RpcRequestHeader, then the request) and answers a delimited
 * RpcStatus and response from this device's state; an RPC that it does not serve gets an error
 * status. It also carries the app's HTTP requests to the cloud ({@link CcdCloud}) on the
 * signed-in device's behalf. One daemon per application.
 */
public final class Ccd {
    private static final Map<Context, Ccd> sDaemons = new WeakHashMap<>();

    private final Context mContext;
    private final CcdCloud mCloud;
    private final CcdCloudFiles mFiles;
    private final Map<String, Call> mCalls = new HashMap<>();
    private final Map<Long, LinkedBlockingQueue<CcdiRpc.CcdiEvent>> mQueues = new ConcurrentHashMap<>();
    private final Map<Long, AtomicBoolean> mHttpCancelled = new ConcurrentHashMap<>();
    private final Map<Long, Download> mDownloads = new HashMap<>();
    private final CcdiRpc.UpdateSyncSettingsInput.Builder mSettings = CcdiRpc.UpdateSyncSettingsInput.newBuilder();
    private final CcdiRpc.UpdateSystemStateInput.Builder mSystemState = CcdiRpc.UpdateSystemStateInput.newBuilder();
    /** The state that each app reports (UpdateAppState), by app id. */
    final Map<String, CcdiRpc.UpdateAppStateInput> appStates = new ConcurrentHashMap<>();
    private final CcdLocalHttp mLocalHttp = new CcdLocalHttp(() -> this.mSession);
    private final CcdSync mSync;
    private final CcdLan mLan;
    private final CcdCameraRoll mCameraRoll;
    private final CcdCloudDocs mDocs;
    private final CcdMediaServers.ProxyAgent mProxyAgent;
    private volatile CcdCloud.Session mSession;
    private volatile boolean mRunning;
    private long mDeviceId;
    private long mNextHandle = 1;

    private interface Call {
        int call(InputStream in, MessageLite[] response) throws IOException;
    }

    private interface Handler<I, O> {
        int handle(I request, O response) throws CcdCloud.Refused, IOException, JSONException;
    }

    static synchronized Ccd of(Context context) {
        Context app = context.getApplicationContext();
        Ccd daemon = sDaemons.get(app);
        if (daemon == null) {
            daemon = new Ccd(app);
            sDaemons.put(app, daemon);
        }
        return daemon;
    }

    private Ccd(Context context) {
        mContext = context;
        mCloud = CcdCloud.of(context);
        mSync = new CcdSync(context);
        mLan = new CcdLan(context);
        rpc("GetSystemInfo", CcdiRpc.GetSystemInfoInput.parser(), CcdiRpc.GetSystemInfoOutput::newBuilder, this::getSystemInfo);
        rpc("GetSystemState", CcdiRpc.GetSystemStateInput.parser(), CcdiRpc.GetSystemStateOutput::newBuilder, this::getSystemState);
        rpc("UpdateSystemState", CcdiRpc.UpdateSystemStateInput.parser(), CcdiRpc.UpdateSystemStateOutput::newBuilder, this::updateSystemState);
        rpc("CreateUserAndAccount", CcdiRpc.CreateUserAndAccountInput.parser(), CcdiRpc.CreateUserAndAccountOutput::newBuilder, this::createUserAndAccount);
        rpc("Login", CcdiRpc.LoginInput.parser(), CcdiRpc.LoginOutput::newBuilder, this::login);
        rpc("ExternalLogin", CcdiRpc.ExternalLoginInput.parser(), CcdiRpc.ExternalLoginOutput::newBuilder, this::externalLogin);
        rpc("Logout", CcdiRpc.LogoutInput.parser(), CcdiRpc.NoParamResponse::newBuilder, this::logout);
        rpc("LinkDevice", CcdiRpc.LinkDeviceInput.parser(), CcdiRpc.NoParamResponse::newBuilder, this::linkDevice);
        rpc("UnlinkDevice", CcdiRpc.UnlinkDeviceInput.parser(), CcdiRpc.NoParamResponse::newBuilder, this::unlinkDevice);
        rpc("ListLinkedDevices", CcdiRpc.ListLinkedDevicesInput.parser(), CcdiRpc.ListLinkedDevicesOutput::newBuilder, this::listLinkedDevices);
        rpc("CreateAcceptedPairingToken", CcdiRpc.CreateAcceptedPairingTokenInput.parser(), CcdiRpc.CreateAcceptedPairingTokenOutput::newBuilder, this::createPairingToken);
        rpc("GetSyncState", CcdiRpc.GetSyncStateInput.parser(), CcdiRpc.GetSyncStateOutput::newBuilder, this::getSyncState);
        rpc("UpdateSyncSettings", CcdiRpc.UpdateSyncSettingsInput.parser(), CcdiRpc.UpdateSyncSettingsOutput::newBuilder, this::updateSyncSettings);
        rpc("GetLocalHttpInfo", CcdiRpc.GetLocalHttpInfoInput.parser(), CcdiRpc.GetLocalHttpInfoOutput::newBuilder, this::getLocalHttpInfo);
        rpc("GetInfraHttpInfo", CcdiRpc.GetInfraHttpInfoInput.parser(), CcdiRpc.GetInfraHttpInfoOutput::newBuilder, this::getInfraHttpInfo);
        rpc("InfraHttpRequest", CcdiRpc.InfraHttpRequestInput.parser(), CcdiRpc.InfraHttpRequestOutput::newBuilder, this::infraHttpRequest);
        rpc("EventsCreateQueue", CcdiRpc.EventsCreateQueueInput.parser(), CcdiRpc.EventsCreateQueueOutput::newBuilder, this::createQueue);
        rpc("EventsDequeue", CcdiRpc.EventsDequeueInput.parser(), CcdiRpc.EventsDequeueOutput::newBuilder, this::dequeue);
        rpc("EventsDestroyQueue", CcdiRpc.EventsDestroyQueueInput.parser(), CcdiRpc.NoParamResponse::newBuilder, this::destroyQueue);
        rpc("SWUpdateSetCcdVersion", CcdiRpc.SWUpdateSetCcdVersionInput.parser(), CcdiRpc.NoParamResponse::newBuilder, this::setCcdVersion);
        rpc("SWUpdateCheck", CcdiRpc.SWUpdateCheckInput.parser(), CcdiRpc.SWUpdateCheckOutput::newBuilder, this::swUpdateCheck);
        rpc("SWUpdateBeginDownload", CcdiRpc.SWUpdateBeginDownloadInput.parser(), CcdiRpc.SWUpdateBeginDownloadOutput::newBuilder, this::beginDownload);
        rpc("SWUpdateGetDownloadProgress", CcdiRpc.SWUpdateGetDownloadProgressInput.parser(), CcdiRpc.SWUpdateGetDownloadProgressOutput::newBuilder, this::downloadProgress);
        rpc("SWUpdateEndDownload", CcdiRpc.SWUpdateEndDownloadInput.parser(), CcdiRpc.NoParamResponse::newBuilder, this::endDownload);
        rpc("SWUpdateCancelDownload", CcdiRpc.SWUpdateCancelDownloadInput.parser(), CcdiRpc.NoParamResponse::newBuilder, this::cancelDownload);
        mFiles = new CcdCloudFiles(context, mCloud);
        rpc("ListOwnedDatasets", CcdiRpc.ListOwnedDatasetsInput.parser(), CcdiRpc.ListOwnedDatasetsOutput::newBuilder, (in, out) -> mCloud.datasets.listOwned(signedIn(in.getUserId()), out));
        rpc("AddDataset", CcdiRpc.AddDatasetInput.parser(), CcdiRpc.AddDatasetOutput::newBuilder, (in, out) -> mCloud.datasets.addDataset(signedIn(in.getUserId()), in, out));
        rpc("DeleteDataset", CcdiRpc.DeleteDatasetInput.parser(), CcdiRpc.NoParamResponse::newBuilder, (in, out) -> mCloud.datasets.deleteDataset(signedIn(in.getUserId()), in));
        rpc("ListUserStorage", CcdiRpc.ListUserStorageInput.parser(), CcdiRpc.ListUserStorageOutput::newBuilder, (in, out) -> mCloud.datasets.listStorage(signedIn(in.getUserId()), out));
        rpc("GetPersonalCloudState", CcdiRpc.GetPersonalCloudStateInput.parser(), CcdiRpc.GetPersonalCloudStateOutput::newBuilder, (in, out) -> mCloud.datasets.cloudState(signedIn(in.getUserId()), in, out));
        rpc("UpdateAppState", CcdiRpc.UpdateAppStateInput.parser(), CcdiRpc.UpdateAppStateOutput::newBuilder, (in, out) -> { appStates.put(in.getAppId(), in); return 0; });
        rpc("RemoteSwUpdateMessage", CcdiRpc.RemoteSwUpdateMessageInput.parser(), CcdiRpc.NoParamResponse::newBuilder,
                (in, out) -> { mCloud.remoteSwUpdate(signedIn(in.getUserId()), in.getTargetDeviceId()); return 0; });
        rpc("GetApplicationUpgradeStatus", CcdiRpc.GetApplicationUpgradeStatusInput.parser(), CcdiRpc.GetApplicationUpgradeStatusOutput::newBuilder,
                (in, out) -> mCloud.premium.upgradeStatus(signedIn(in.getUserId()), in, out));
        CcdRemoteFiles files = new CcdRemoteFiles(mCloud, context);
        mLocalHttp.route("/rf", files::serve);
        mLocalHttp.route("/media_rf", files::serve);
        mDocs = new CcdCloudDocs(context);
        mLocalHttp.route("/clouddoc", mDocs::serve);
        mCameraRoll = new CcdCameraRoll(mCloud, () -> this.mSession);
        rpc("QueryPicStreamObjects", CcdiRpc.CCDIQueryPicStreamObjectsInput.parser(), CcdiRpc.CCDIQueryPicStreamObjectsOutput::newBuilder,
                (in, out) -> mCameraRoll.queryPicStream(signedIn(0), in, out));
        rpc("SharedFilesStoreFile", CcdiRpc.SharedFilesStoreFileInput.parser(), CcdiRpc.SharedFilesStoreFileOutput::newBuilder,
                (in, out) -> mCameraRoll.store(signedIn(in.getUserId()), in, out));
        rpc("SharedFilesShareFile", CcdiRpc.SharedFilesShareFileInput.parser(), CcdiRpc.NoParamResponse::newBuilder,
                (in, out) -> mCameraRoll.share(signedIn(in.getUserId()), in));
        rpc("SharedFilesUnshareFile", CcdiRpc.SharedFilesUnshareFileInput.parser(), CcdiRpc.NoParamResponse::newBuilder,
                (in, out) -> mCameraRoll.unshare(signedIn(in.getUserId()), in));
        rpc("SharedFilesDeleteSharedFile", CcdiRpc.SharedFilesDeleteSharedFileInput.parser(), CcdiRpc.NoParamResponse::newBuilder,
                (in, out) -> mCameraRoll.deleteShared(signedIn(in.getUserId()), in));
        rpc("SharedFilesQuery", CcdiRpc.SharedFilesQueryInput.parser(), CcdiRpc.SharedFilesQueryOutput::newBuilder,
                (in, out) -> mCameraRoll.queryShared(signedIn(in.getUserId()), in, out));
        mLocalHttp.route("/picstream", mCameraRoll::serve);
        mLocalHttp.route("/share", mCameraRoll::serveShare);
        rpc("MCAQueryMetadataObjects", CcdiRpc.MCAQueryMetadataObjectsInput.parser(), CcdiRpc.MCAQueryMetadataObjectsOutput::newBuilder,
                (in, out) -> mCloud.media.query(signedIn(0), in, out, mLocalHttp.urlPrefix() + "/media_rf"));
        rpc("RemoteWakeup", CcdiRpc.RemoteWakeupInput.parser(), CcdiRpc.NoParamResponse::newBuilder,
                (in, out) -> mCloud.media.wake(signedIn(in.getUserId()), in.getDeviceToWake()));
        mLocalHttp.route("/rexe", mCloud.media::execute);
        mProxyAgent = mCloud.media.agent(() -> this.mSession);
    }

    private <I extends MessageLite, O extends MessageLite.Builder> void rpc(String name, Parser<I> parser,
            Supplier<O> output, Handler<I, O> handler) {
        mCalls.put(name, (in, response) -> {
            I request = parser.parseDelimitedFrom(in);
            O out = output.get();
            int status;
            try {
                status = handler.handle(request, out);
            } catch (CcdCloud.Refused e) {
                status = e.status;
            } catch (JSONException e) {
                throw new IOException(e);
            }
            response[0] = out.build();
            return status;
        });
    }

    void start() {
        mRunning = true;
        mDeviceId = mSession == null ? mSync.deviceId(mDeviceId) : mDeviceId;
        mCloud.attach(this);
        mLocalHttp.start();
        mLan.start();
        mProxyAgent.start();
    }

    void stop() {
        mRunning = false;
        mCloud.detach(this);
        mLocalHttp.stop();
        mLan.stop();
        mProxyAgent.stop();
        for (AtomicBoolean cancelled : mHttpCancelled.values()) {
            cancelled.set(true);
        }
    }

    boolean isReady() {
        return mRunning;
    }

    /** Answers one framed request with the framed status and response. */
    byte[] call(byte[] request) {
        Rpc.RpcStatus.Builder status = Rpc.RpcStatus.newBuilder().setStatus(Rpc.RpcStatus.Status.OK);
        MessageLite[] response = new MessageLite[1];
        try {
            InputStream in = new ByteArrayInputStream(request);
            String name = Rpc.RpcRequestHeader.parseDelimitedFrom(in).getMethodName();
            Call call = mCalls.get(name);
            if (!mRunning) {
                status.setStatus(Rpc.RpcStatus.Status.IO_ERROR).setErrorDetail("the daemon is not running");
            } else if (call == null) {
                status.setStatus(Rpc.RpcStatus.Status.BAD_REQUEST).setErrorDetail("unsupported RPC " + name);
            } else {
                status.setAppStatus(call.call(in, response));
            }
        } catch (InvalidProtocolBufferException e) {
            status.setStatus(Rpc.RpcStatus.Status.BAD_REQUEST).setErrorDetail(e.getMessage());
        } catch (IOException | RuntimeException e) {
            status.setStatus(Rpc.RpcStatus.Status.INTERNAL_ERROR).setErrorDetail(String.valueOf(e));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            status.build().writeDelimitedTo(out);
            if (status.getStatus() == Rpc.RpcStatus.Status.OK) {
                response[0].writeDelimitedTo(out);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** Hands a cloud event about a device of userId to this daemon's event queues. */
    void post(long userId, CcdiRpc.CcdiEvent event) {
        CcdCloud.Session session = mSession;
        if (session != null && session.user.id == userId) {
            for (LinkedBlockingQueue<CcdiRpc.CcdiEvent> queue : mQueues.values()) {
                queue.add(event);
            }
        }
    }

    private CcdCloud.Session signedIn(long userId) throws CcdCloud.Refused {
        CcdCloud.Session session = mSession;
        if (session == null || userId != 0 && userId != session.user.id) {
            throw new CcdCloud.Refused(AopErrorCodes.Account.CCD_ERROR_NOT_SIGNED_IN, "not signed in");
        }
        return session;
    }

    private int getSystemInfo(CcdiRpc.GetSystemInfoInput in, CcdiRpc.GetSystemInfoOutput.Builder out) {
        if (in.getGetCcdVersion()) {
            out.setCcdVersion(Version.AOP_SDK_VERSION_NAME);
        }
        return 0;
    }

    private synchronized int getSystemState(CcdiRpc.GetSystemStateInput in, CcdiRpc.GetSystemStateOutput.Builder out) {
        CcdCloud.Session session = mSession;
        if (in.getGetPlayers()) {
            CcdiRpc.PlayerList.Builder players = out.getPlayersBuilder();
            if (session != null) {
                players.addPlayers(CcdiRpc.PlayerInfo.newBuilder().setUserId(session.user.id)
                        .setUsername(session.user.info.getUsername()).setAccountId(String.valueOf(session.user.id)));
            }
        }
        if (in.getGetDeviceId()) {
            out.setDeviceId(mDeviceId);
        }
        if (in.getGetPowerMode()) {
            out.getPowerModeStatusBuilder().setPowerMode(
                    syncing() ? CcdiRpc.PowerMode_t.POWER_MODE_NORMAL : CcdiRpc.PowerMode_t.POWER_MODE_NO_SYNC);
        }
        if (in.getGetStreamPowerMode()) {
            out.setStreamPowerMode(mSystemState.getStreamPowerMode());
        }
        if (in.getGetNetworkInfo()) {
            out.getNetworkInfoBuilder().setProxyAgentPort(mProxyAgent.port());
        }
        return 0;
    }

    private synchronized int updateSystemState(CcdiRpc.UpdateSystemStateInput in, CcdiRpc.UpdateSystemStateOutput.Builder out) {
        mSystemState.mergeFrom(in);
        mDocs.sync(syncing());
        return 0;
    }

    /** Whether the device syncs (power mode normal): background data allowed, and a network that it may use. */
    private boolean syncing() {
        return (!mSettings.hasBackgroundData() || mSettings.getBackgroundData())
                && !(mSystemState.getOnlyMobileNetworkAvailable() && !mSettings.getMobileNetworkData());
    }

    private int createUserAndAccount(CcdiRpc.CreateUserAndAccountInput in, CcdiRpc.CreateUserAndAccountOutput.Builder out) {
        try {
            mCloud.createAccount(in);
            return 0;
        } catch (CcdCloud.Refused e) {
            out.setErrorMessage(e.getMessage());
            return e.status;
        }
    }

    private synchronized int login(CcdiRpc.LoginInput in, CcdiRpc.LoginOutput.Builder out) {
        try {
            if (mSession != null) {
                throw new CcdCloud.Refused(AopErrorCodes.Account.CCD_ERROR_SIGNED_IN, "already signed in");
            }
            mSession = mCloud.login(in, mDeviceId);
            mDeviceId = mSession.device.id;
            mSync.saveDeviceId(mDeviceId);
            return 0;
        } catch (CcdCloud.Refused e) {
            out.setErrorMessage(e.getMessage());
            return e.status;
        }
    }

    private int externalLogin(CcdiRpc.ExternalLoginInput in, CcdiRpc.ExternalLoginOutput.Builder out) {
        try {
            mCloud.externalLogin(in, out);
            return 0;
        } catch (CcdCloud.Refused e) {
            out.setErrorMessage(e.getMessage());
            return e.status;
        }
    }

    private synchronized int logout(CcdiRpc.LogoutInput in, CcdiRpc.NoParamResponse.Builder out) throws CcdCloud.Refused {
        mCloud.logout(signedIn(0));
        mSession = null;
        return 0;
    }

    private int linkDevice(CcdiRpc.LinkDeviceInput in, CcdiRpc.NoParamResponse.Builder out) throws CcdCloud.Refused {
        mCloud.link(signedIn(in.getUserId()), in);
        return 0;
    }

    private int unlinkDevice(CcdiRpc.UnlinkDeviceInput in, CcdiRpc.NoParamResponse.Builder out) throws CcdCloud.Refused {
        CcdCloud.Session session = signedIn(in.getUserId());
        mCloud.unlink(session, in.hasDeviceId() ? in.getDeviceId() : session.device.id);
        return 0;
    }

    private int listLinkedDevices(CcdiRpc.ListLinkedDevicesInput in, CcdiRpc.ListLinkedDevicesOutput.Builder out) throws CcdCloud.Refused {
        for (CcdiRpc.LinkedDeviceInfo device : mCloud.devices(signedIn(in.getUserId()))) {
            if (!in.getStorageNodesOnly() || device.getIsStorageNode()) {
                out.addDevices(device.toBuilder().setLanConnectionStatus(mLan.status(device.getDeviceName())));
            }
        }
        return 0;
    }

    private int createPairingToken(CcdiRpc.CreateAcceptedPairingTokenInput in,
            CcdiRpc.CreateAcceptedPairingTokenOutput.Builder out) throws CcdCloud.Refused {
        out.setPairingToken(mCloud.pairingToken(signedIn(in.getUserId()).user));
        return 0;
    }

    private synchronized int getSyncState(CcdiRpc.GetSyncStateInput in, CcdiRpc.GetSyncStateOutput.Builder out) {
        CcdCloud.Session session = mSession;
        out.setIsDeviceLinked(session != null && session.device.linked);
        if (in.getGetDeviceName()) {
            out.setMyDeviceName(session != null ? session.device.name : "");
        }
        if (in.getGetMobileNetworkData()) {
            out.setMobileNetworkData(mSettings.getMobileNetworkData());
        }
        if (in.getGetIsCameraRollUploadEnabled()) {
            out.setIsCameraRollUploadEnabled(mSettings.getEnableCameraRoll());
        }
        if (in.getGetIsPicstreamIndexSyncdownEnabled()) {
            out.setIsPicstreamIndexSyncdownEnabled(mSettings.getEnableIndexSyncdown());
        }
        if (in.getGetMmThumbSyncEnabled()) {
            out.setMmThumbSyncEnabled(mSettings.getEnableMmThumbSync());
        }
        mSync.get(in, out);
        mCameraRoll.state(in, out);
        return 0;
    }

    private synchronized int updateSyncSettings(CcdiRpc.UpdateSyncSettingsInput in, CcdiRpc.UpdateSyncSettingsOutput.Builder out) {
        if (in.hasSetMyDeviceName()) {
            try {
                mCloud.rename(signedIn(in.getUserId()), in.getSetMyDeviceName());
                out.setSetMyDeviceNameErr(0);
            } catch (CcdCloud.Refused e) {
                out.setSetMyDeviceNameErr(e.status);
            }
        }
        if (in.getEnableCloudFiles() && mSession != null) {
            mCloud.datasets.enableCloudFiles(mSession);
        }
        mCameraRoll.update(mSession, in, out);
        mSettings.mergeFrom(in);
        mSync.update(in, out);
        mDocs.sync(syncing());
        return 0;
    }

    private int getLocalHttpInfo(CcdiRpc.GetLocalHttpInfoInput in, CcdiRpc.GetLocalHttpInfoOutput.Builder out) throws CcdCloud.Refused {
        CcdCloud.Session session = signedIn(in.getUserId());
        if (in.getGetAopCredential()) {
            out.setAopCredential(session.credential);
        }
        mLocalHttp.info(session, out);
        return 0;
    }

    private int getInfraHttpInfo(CcdiRpc.GetInfraHttpInfoInput in, CcdiRpc.GetInfraHttpInfoOutput.Builder out) {
        out.setUrlPrefix((in.getSecure() ? "https://www." : "http://www.")
                + InnerServiceUtils.getInfraDomainFromConfig(mContext));
        return 0;
    }

    private int infraHttpRequest(CcdiRpc.InfraHttpRequestInput in, CcdiRpc.InfraHttpRequestOutput.Builder out)
            throws CcdCloud.Refused, JSONException {
        if (in.getUrlSuffix().startsWith("json/resendconfirmemail?")) {
            int status = mCloud.resendActivation(CcdLocalHttp.query(in.getPostData()).get("userEmail"));
            out.setResponseCode(200).setHttpResponse(new JSONObject().put("statusCode", status).toString());
            return 0;
        }
        CcdCloud.Session session = signedIn(in.getUserId());
        if ("json/getuserprofile".equals(in.getUrlSuffix())) {
            out.setResponseCode(200).setHttpResponse(mCloud.profile(session));
        } else if (CcdPremium.serves(in.getUrlSuffix())) {
            mCloud.premium.ops(session, in, out);
        } else {
            out.setResponseCode(404).setHttpResponse(error("no such operation"));
        }
        return 0;
    }

    private synchronized int createQueue(CcdiRpc.EventsCreateQueueInput in, CcdiRpc.EventsCreateQueueOutput.Builder out) {
        long handle = mNextHandle++;
        mQueues.put(handle, new LinkedBlockingQueue<>());
        out.setQueueHandle(handle);
        return 0;
    }

    /** Waits up to the timeout (ms) for the first event, then takes what else is queued. */
    private int dequeue(CcdiRpc.EventsDequeueInput in, CcdiRpc.EventsDequeueOutput.Builder out) throws CcdCloud.Refused {
        LinkedBlockingQueue<CcdiRpc.CcdiEvent> queue = queue(in.getQueueHandle());
        try {
            CcdiRpc.CcdiEvent event = queue.poll(in.getTimeout(), TimeUnit.MILLISECONDS);
            while (event != null) {
                out.addEvents(event);
                event = out.getEventsCount() < in.getMaxCount() ? queue.poll() : null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }

    private int destroyQueue(CcdiRpc.EventsDestroyQueueInput in, CcdiRpc.NoParamResponse.Builder out) throws CcdCloud.Refused {
        queue(in.getQueueHandle());
        mQueues.remove(in.getQueueHandle());
        return 0;
    }

    private LinkedBlockingQueue<CcdiRpc.CcdiEvent> queue(long handle) throws CcdCloud.Refused {
        LinkedBlockingQueue<CcdiRpc.CcdiEvent> queue = mQueues.get(handle);
        if (queue == null) {
            throw new CcdCloud.Refused(AopErrorCodes.AOP_ERROR_NOT_FOUND, "no such queue");
        }
        return queue;
    }

    private int swUpdateCheck(CcdiRpc.SWUpdateCheckInput in, CcdiRpc.SWUpdateCheckOutput.Builder out) throws CcdCloud.Refused {
        out.mergeFrom(mCloud.check(in));
        return 0;
    }

    /** Takes the version of the cloud-client package that an app registers; nothing here reads it back. */
    private int setCcdVersion(CcdiRpc.SWUpdateSetCcdVersionInput in, CcdiRpc.NoParamResponse.Builder out) {
        return 0;
    }

    /** Fetches the release from where the cloud's catalogue keeps it, on a thread of its own. */
    private synchronized int beginDownload(CcdiRpc.SWUpdateBeginDownloadInput in, CcdiRpc.SWUpdateBeginDownloadOutput.Builder out)
            throws CcdCloud.Refused {
        Download download = new Download(mCloud.release(in.getAppGuid(), in.getAppVersion()));
        long handle = mNextHandle++;
        mDownloads.put(handle, download);
        download.start();
        out.setHandle(handle);
        return 0;
    }

    private synchronized int downloadProgress(CcdiRpc.SWUpdateGetDownloadProgressInput in,
            CcdiRpc.SWUpdateGetDownloadProgressOutput.Builder out) throws CcdCloud.Refused {
        Download download = download(in.getHandle(), false);
        out.setTotalTransferSize(download.release.size).setBytesTransferredCnt(download.bytes.size()).setState(download.state);
        return 0;
    }

    /** Ends a download, writing the release to the file location if one is given. */
    private synchronized int endDownload(CcdiRpc.SWUpdateEndDownloadInput in, CcdiRpc.NoParamResponse.Builder out)
            throws CcdCloud.Refused, IOException {
        Download download = download(in.getHandle(), true);
        download.interrupt();
        if (in.getFileLocation().isEmpty()) {
            return 0;
        }
        if (download.state != CcdiRpc.SWUpdateDownloadState_t.SWU_DLSTATE_DONE) {
            throw new CcdCloud.Refused(AopErrorCodes.SoftwareUpdate.SWU_ERR_NOT_FOUND, "the download is not done");
        }
        try (FileOutputStream file = new FileOutputStream(in.getFileLocation())) {
            download.bytes.writeTo(file);
        }
        return 0;
    }

    private synchronized int cancelDownload(CcdiRpc.SWUpdateCancelDownloadInput in, CcdiRpc.NoParamResponse.Builder out)
            throws CcdCloud.Refused {
        download(in.getHandle(), true).interrupt();
        return 0;
    }

    private Download download(long handle, boolean end) throws CcdCloud.Refused {
        Download download = end ? mDownloads.remove(handle) : mDownloads.get(handle);
        if (download == null) {
            throw new CcdCloud.Refused(AopErrorCodes.AOP_ERROR_NOT_FOUND, "no such download");
        }
        return download;
    }

    /** One release coming over HTTPS from its URL, through HttpManager2; the state moves from in progress to done, failed or interrupted. */
    private static final class Download extends Thread {
        final CcdCloud.Release release;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final CcdHttp http = new CcdHttp(bytes);
        volatile CcdiRpc.SWUpdateDownloadState_t state = CcdiRpc.SWUpdateDownloadState_t.SWU_DLSTATE_IN_PROGRESS;

        Download(CcdCloud.Release release) {
            super("CcdDownload");
            this.release = release;
        }

        @Override
        public void interrupt() {
            http.cancel();
            super.interrupt();
        }

        @Override
        public void run() {
            int status = http.get(release.url, 60_000);
            state = isInterrupted() ? CcdiRpc.SWUpdateDownloadState_t.SWU_DLSTATE_INTERRUPTED
                    : status == 200 && bytes.size() == release.size ? CcdiRpc.SWUpdateDownloadState_t.SWU_DLSTATE_DONE
                    : CcdiRpc.SWUpdateDownloadState_t.SWU_DLSTATE_FAILED;
        }
    }

    synchronized long httpCreate() {
        long handle = mNextHandle++;
        mHttpCancelled.put(handle, new AtomicBoolean());
        return handle;
    }

    int httpDestroy(long handle) {
        AtomicBoolean cancelled = mHttpCancelled.remove(handle);
        return cancelled == null ? -1 : httpCancelled(cancelled);
    }

    int httpCancel(long handle) {
        AtomicBoolean cancelled = mHttpCancelled.get(handle);
        return cancelled == null ? -1 : httpCancelled(cancelled);
    }

    private static int httpCancelled(AtomicBoolean cancelled) {
        cancelled.set(true);
        return 0;
    }

    /** One request to the cloud for the signed-in device; returns the HTTP status, -1 for a bad handle. */
    int http(long handle, String method, String uri, byte[] body, String[] response) {
        if (!mHttpCancelled.containsKey(handle)) {
            return -1;
        }
        CcdCloud.Session session = mSession;
        String[] path = uri.split("\\?")[0].split("/");
        List<Runnable> sent = new ArrayList<>();
        int status = 404;
        String reply = error("not found");
        try {
            if (session == null) {
                status = 401;
                reply = error("not signed in");
            } else if (CcdAccountServices.serves(uri)) {
                String[] answer = new String[1];
                status = mCloud.accounts.http(session, method, uri, body, answer);
                reply = answer[0];
            } else if ("POST".equals(method) && uri.equals("/self/v1/activate")) {
                status = 200;
                reply = "{}";
            } else if ("POST".equals(method) && path.length == 5 && uri.startsWith("/peer/v1/messages/")) {
                String data = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("data");
                status = mCloud.send(session, Long.parseLong(path[4]), data, sent);
                reply = "{}";
            } else if (CcdPeerHttp.serves(uri)) {
                String[] answer = new String[1];
                status = mCloud.peerHttp.http(session, method, uri, body, answer);
                reply = answer[0];
            } else if (path.length == 7 && uri.startsWith("/das/cloud/v1/stores/")) {
                long userId = Long.parseLong(path[5]);
                String contents = mCloud.store(userId, path[6]);
                if (userId != session.user.id) {
                    status = 401;
                    reply = error("not this user's store");
                } else if ("PUT".equals(method)) {
                    mCloud.putStore(userId, path[6], new String(body, StandardCharsets.UTF_8));
                    status = 200;
                    reply = "{}";
                } else if ("GET".equals(method) && contents != null) {
                    status = 200;
                    reply = contents;
                }
            } else if (CcdCloudFiles.serves(uri)) {
                String[] answer = new String[1];
                status = mFiles.http(session, method, uri, body, answer);
                reply = answer[0];
            }
        } catch (CcdCloud.Refused e) {
            reply = error(e.getMessage());
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            reply = error(e.getMessage());
        }
        if (response != null && response.length > 0) {
            response[0] = reply;
        }
        // a module takes the frames that the request carried once it is answered, not while it is sent
        sent.forEach(Runnable::run);
        return status;
    }

    /** The push stream of peer messages to this device, until the request is cancelled. */
    int httpGetStream(long handle, String uri, IHttpServiceCallback callback) throws android.os.RemoteException {
        AtomicBoolean cancelled = mHttpCancelled.get(handle);
        CcdCloud.Session session = mSession;
        if (cancelled == null) {
            return -1;
        } else if (session == null) {
            return 401;
        } else if (CcdCloudFiles.serves(uri)) {
            return mFiles.stream(session, uri, false, cancelled, callback);
        } else if (CcdPeerHttp.serves(uri)) {
            return mCloud.peerHttp.stream(session, uri, callback, cancelled);
        } else if (!uri.equals("/peer/v1/messages")) {
            return 404;
        }
        try {
            while (!cancelled.get() && mSession == session) {
                String message = mCloud.receive(session, 200);
                if (message != null) {
                    callback.cbFunc(message.getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 200;
    }

    /** As httpGetStream, the first callback carrying the response's status line and headers (the cloud's files only). */
    int httpGetStreamWithHeader(long handle, String uri, IHttpServiceCallback callback) throws android.os.RemoteException {
        AtomicBoolean cancelled = mHttpCancelled.get(handle);
        CcdCloud.Session session = mSession;
        return cancelled == null || session == null || !CcdCloudFiles.serves(uri) ? httpGetStream(handle, uri, callback)
                : mFiles.stream(session, uri, true, cancelled, callback);
    }
}
