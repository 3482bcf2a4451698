package com.galdador.android_services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.util.AopErrorCodes;
import com.galdador.aop.util.internal.InternalDefines;
import com.galdador.aop.util.internal.Version;

import belvolia.gvm.pb.CcdiRpc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the vendor's cloud behind the native cloud-client daemon ({@link Ccd}): accounts
 * (with a password, or made by a Google or Facebook sign-in; activated by a mailed link when asked), sign-in sessions, the devices of
 * each account, pairing tokens, the data stores (/das/cloud/v1/stores), peer messages
 * (/peer/v1/messages) and the software catalogue. An IoT Wi-Fi module that joins with a pairing
 * token is played here too: the cloud hands the RemoteControl frames sent to it to its
 * {@link CcdModule}. One cloud per application.
 */
public final class CcdCloud {
    /** The daemon's own entry in the software catalogue (LocalServiceClient names this guid). */
    static final String CCD_GUID = "c97b8ba1-3639-4353-8804-a0d94d29bdf7";
    public static final String MODULE_CLASS = "IotModule";
    /** The storage protocol that the devices of this cloud speak (getMediaServers reads it). */
    static final String PROTOCOL_VERSION = "2";

    private static final Map<Context, CcdCloud> sClouds = new WeakHashMap<>();

    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<Long, Device> mDevices = new HashMap<>();
    private final Map<String, Long> mPairingTokens = new HashMap<>();
    private final Map<String, String> mStores = new HashMap<>();
    private final Map<String, Release> mReleases = new HashMap<>();
    private final Map<Long, LinkedBlockingQueue<String>> mInboxes = new ConcurrentHashMap<>();
    private final List<Ccd> mDaemons = new CopyOnWriteArrayList<>();
    final CcdPeerHttp peerHttp = new CcdPeerHttp(this);
    private final Map<String, Session> mSessions = new HashMap<>();
    /** The account, device, data access and billing services ({@link CcdAccountServices}, {@link CcdDataAccess}, {@link CcdPremium}). */
    public final CcdAccountServices accounts = new CcdAccountServices(this);
    public final CcdDataAccess dataAccess = new CcdDataAccess();
    public final CcdPremium premium = new CcdPremium();
    private String mModuleFirmware;
    private long mNextId = 1000001;
    /** The accounts' datasets and storage. */
    final CcdDatasets datasets = new CcdDatasets(this);
    /** The accounts' PicStreams and shared photos, and their media servers. */
    final CcdPhotos photos = new CcdPhotos();
    public final CcdMediaServers media = new CcdMediaServers(this);

    public static synchronized CcdCloud of(Context context) {
        Context app = context.getApplicationContext();
        CcdCloud cloud = sClouds.get(app);
        if (cloud == null) {
            cloud = new CcdCloud();
            sClouds.put(app, cloud);
        }
        return cloud;
    }

    /** Lets another device of the tests (a context of its own) reach the cloud of app. */
    public static synchronized void share(Context device, Context app) {
        sClouds.put(device, of(app));
    }

    private CcdCloud() {
        mReleases.put(CCD_GUID, new Release(Version.AOP_SDK_VERSION_NAME, false, null, 0));
    }

    /** Refusal of a request, with the daemon's error code. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static final class Account {
        final long id;
        CcdiRpc.CreateUserAndAccountInput info;
        /** The provider id (InternalDefines) of the external identity that signs in to it; null with a password. */
        final String providerId;
        /** Activation links mailed and not yet followed. */
        int pendingMails;

        Account(long id, CcdiRpc.CreateUserAndAccountInput info, String providerId) {
            this.id = id;
            this.info = info;
            this.providerId = providerId;
        }
    }

    static final class Device {
        final long id;
        long userId;
        boolean linked;
        boolean online;
        /** Asleep until a RemoteWakeup or keepAwake wakes it ({@link CcdMediaServers}). */
        boolean standby;
        String name = "";
        String deviceClass = "";
        String osVersion = "";
        CcdModule module;

        Device(long id) {
            this.id = id;
        }
    }

    static final class Session {
        final Account user;
        final Device device;
        final String credential = UUID.randomUUID().toString();

        Session(Account user, Device device) {
            this.user = user;
            this.device = device;
        }
    }

    static final class Release {
        final String version;
        final boolean critical;
        /** Where the release is downloaded from, and its size. */
        final String url;
        final long size;

        Release(String version, boolean critical, String url, long size) {
            this.version = version;
            this.critical = critical;
            this.url = url;
            this.size = size;
        }
    }

    void attach(Ccd daemon) {
        mDaemons.add(daemon);
    }

    void detach(Ccd daemon) {
        mDaemons.remove(daemon);
    }

    synchronized void createAccount(CcdiRpc.CreateUserAndAccountInput in) throws Refused {
        if (TextUtils.isEmpty(in.getUsername()) || TextUtils.isEmpty(in.getPassword())) {
            throw new Refused(AopErrorCodes.AOP_ERROR_INVALID_PARAMETER, "username and password are required");
        }
        if (mAccounts.containsKey(in.getUsername())) {
            throw new Refused(AopErrorCodes.Account.IAS_ERROR_USERNAME_EXIST, "username already exists");
        }
        Account user = new Account(mNextId++, in, null);
        user.pendingMails = Boolean.getBoolean("cloud.activationByMail") ? 1 : 0;
        mAccounts.put(in.getUsername(), user);
    }

    /** Mails the activation link again; 0, or the refusal when no account awaits activation. */
    synchronized int resendActivation(String username) {
        Account user = mAccounts.get(username);
        if (user == null || user.pendingMails == 0) {
            return AopErrorCodes.AOP_ERROR_NOT_FOUND;
        }
        user.pendingMails++;
        return 0;
    }

    /**
     * Follows an activation link mailed to the account (with -Dcloud.activationByMail=true new
     * accounts wait for it, else they are active at once); returns the number of links mailed.
     */
    public synchronized int activate(String username) {
        Account user = mAccounts.get(username);
        int mails = user == null ? 0 : user.pendingMails;
        if (user != null) user.pendingMails = 0;
        return mails;
    }

    /** Signs a device in with a password or a pairing token; a device unknown so far is registered. */
    synchronized Session login(CcdiRpc.LoginInput in, long deviceId) throws Refused {
        Account user = mAccounts.get(in.getUserName());
        if (user != null && in.hasPassword() && user.providerId != null) {
            throw new Refused(AopErrorCodes.Account.IAS_ERROR_PASSWORD_MISMATCH, "the account signs in with provider " + user.providerId);
        }
        boolean accepted = user != null && (in.hasPassword()
                ? in.getPassword().equals(user.info.getPassword())
                : Long.valueOf(user.id).equals(mPairingTokens.remove(in.getPairingToken())));
        if (!accepted) {
            throw new Refused(AopErrorCodes.Account.IAS_ERROR_PASSWORD_MISMATCH, "invalid username or password");
        }
        if (user.pendingMails > 0) {
            throw new Refused(AopErrorCodes.Account.CCD_ERROR_USER_PENDING_VALIDATION, "the account awaits activation");
        }
        Device device = mDevices.get(deviceId);
        if (device == null) {
            device = new Device(mNextId++);
            mDevices.put(device.id, device);
        }
        if (device.userId != user.id) {
            device.userId = user.id;
            device.linked = false;
        }
        setOnline(device, true);
        Session session = new Session(user, device);
        mSessions.put(session.credential, session);
        return session;
    }

    synchronized void logout(Session session) {
        mSessions.remove(session.credential);
        setOnline(session.device, false);
    }

    /** The signed-in session whose credential this is, or null. */
    synchronized Session session(String credential) {
        return credential == null ? null : mSessions.get(credential);
    }

    /** The user of the signed-in session whose credential (the user info's ACP credential) this is, or 0. */
    public synchronized long userOf(String credential) {
        Session session = session(credential);
        return session == null ? 0 : session.user.id;
    }

    /** RemoteSwUpdateMessage: a linked module of the user installs the newest module firmware. */
    synchronized void remoteSwUpdate(Session session, long deviceId) throws Refused {
        CcdModule module = linkedDevice(session, deviceId).module;
        if (module != null) {
            module.install(mModuleFirmware);
        }
    }

    synchronized void link(Session session, CcdiRpc.LinkDeviceInput in) {
        Device device = session.device;
        device.name = in.getDeviceName();
        device.deviceClass = in.getDeviceClass();
        device.osVersion = in.getOsVersion();
        device.linked = true;
        datasets.linked(device);
        event(device, 1, null);
    }

    synchronized void unlink(Session session, long deviceId) throws Refused {
        Device device = linkedDevice(session, deviceId);
        device.linked = false;
        event(device, 2, null);
    }

    synchronized void rename(Session session, String name) {
        session.device.name = name;
        event(session.device, 3, null);
    }

    /** Renames a linked device of the session's user (PUT /cloud/v1/deviceinfo/<id>). */
    synchronized void renameDevice(Session session, long deviceId, String name) throws Refused {
        Device device = linkedDevice(session, deviceId);
        device.name = name;
        event(device, 3, null);
    }

    synchronized List<CcdiRpc.LinkedDeviceInfo> devices(Session session) {
        List<CcdiRpc.LinkedDeviceInfo> list = new ArrayList<>();
        for (Device d : mDevices.values()) {
            if (d.linked && d.userId == session.user.id) {
                list.add(CcdiRpc.LinkedDeviceInfo.newBuilder().setDeviceId(d.id).setDeviceName(d.name)
                        .setDeviceClass(d.deviceClass).setOsVersion(d.osVersion).setIsStorageNode(datasets.isStorage(d.id))
                        .setProtocolVersion(PROTOCOL_VERSION)
                        .setConnectionStatus(CcdiRpc.DeviceConnectionStatus.newBuilder().setState(state(d)))
                        .build());
            }
        }
        return list;
    }

    synchronized String pairingToken(Account user) {
        String token = UUID.randomUUID().toString();
        mPairingTokens.put(token, user.id);
        return token;
    }

    /**
     * A sign-in with a Google or Facebook identity answers the account's user name and a pairing
     * token to log in with. This stand-in cannot ask the provider to verify the access token: it
     * takes the token as the identity that it stands for, the user's e-mail address there. An
     * identity with no account is refused as not linked until the request names a country, which
     * creates the account for it; an e-mail address whose account signs in otherwise is refused.
     */
    synchronized void externalLogin(CcdiRpc.ExternalLoginInput in, CcdiRpc.ExternalLoginOutput.Builder out) throws Refused {
        String providerId = "google".equals(in.getProviderName()) ? InternalDefines.GOOGLE_PROVIDER_ID
                : "facebook".equals(in.getProviderName()) ? InternalDefines.FACEBOOK_PROVIDER_ID : null;
        String identity = "";
        for (CcdiRpc.ExternalCredentialAttribute attribute : in.getCredentialAttributesList()) {
            identity = "accessToken".equals(attribute.getKey()) ? attribute.getValue() : identity;
        }
        if (providerId == null || identity.isEmpty()) {
            throw new Refused(AopErrorCodes.AOP_ERROR_INVALID_PARAMETER, "unknown provider or no access token");
        }
        Account user = mAccounts.get(identity);
        if (user != null && !providerId.equals(user.providerId)) {
            throw new Refused(AopErrorCodes.Account.IAS_ERROR_USERNAME_EXIST, user.providerId == null
                    ? "an account with this e-mail address exists" : "the account signs in with provider " + user.providerId);
        }
        if (user == null) {
            if (TextUtils.isEmpty(in.getCountry())) {
                throw new Refused(AopErrorCodes.Account.IAS_ERROR_EXTERNAL_ACCOUNT_NOT_LINKED, "the external account is not linked");
            }
            user = new Account(mNextId++, CcdiRpc.CreateUserAndAccountInput.newBuilder().setUsername(identity)
                    .setPrimaryEmailAddress(identity).setCountryCode(in.getCountry()).build(), providerId);
            mAccounts.put(identity, user);
        }
        out.setUserName(identity).setPairingToken(pairingToken(user));
    }

    /**
     * An IoT Wi-Fi module signs in with the pairing token that the app handed it and joins the
     * token's account as a linked, online device. Returns its device id, or a negative error.
     */
    public synchronized long joinModule(String pairingToken, String name, String firmwareVersion) {
        return joinModule(pairingToken, name, firmwareVersion, null);
    }

    /** As above, with the device on the module's UART (null for none). */
    public synchronized long joinModule(String pairingToken, String name, String firmwareVersion, CcdModule.Uart uart) {
        Long userId = mPairingTokens.remove(pairingToken);
        if (userId == null) {
            return AopErrorCodes.Account.IAS_ERROR_PASSWORD_MISMATCH;
        }
        Device device = new Device(mNextId++);
        device.userId = userId;
        device.name = name;
        device.deviceClass = MODULE_CLASS;
        device.linked = true;
        device.module = new CcdModule(this, device.id, firmwareVersion, uart);
        mDevices.put(device.id, device);
        event(device, 1, null);
        setOnline(device, true);
        return device.id;
    }

    /** The firmware that the modules find when they check for an update. */
    public synchronized void publishModuleFirmware(String version) {
        mModuleFirmware = version;
    }

    /** Puts a release of an app (or of the daemon itself) into the software catalogue, downloaded from url. */
    public synchronized void publish(String guid, String version, boolean critical, String url, long size) {
        mReleases.put(guid, new Release(version, critical, url, size));
    }

    synchronized CcdiRpc.SWUpdateCheckOutput check(CcdiRpc.SWUpdateCheckInput in) throws Refused {
        if (!PartnerAuthenticator.checkPartnerIdValid(in.getPartnerId())) {
            throw new Refused(AopErrorCodes.SoftwareUpdate.SWU_ERR_INVALID_PARTNER, "unknown partner");
        }
        if (TextUtils.isEmpty(in.getPartnerPassword())) {
            throw new Refused(AopErrorCodes.SoftwareUpdate.SWU_ERR_NO_PROPER_CRED, "no partner password");
        }
        Release app = release(in.getAppGuid(), null);
        Release ccd = mReleases.get(CCD_GUID);
        long mask = InnerServiceUtils.compareVersionName(app.version, in.getAppVersion()) > 0 ? (app.critical ? 2 : 1) : 0;
        if (InnerServiceUtils.compareVersionName(ccd.version, in.getSDKVersion()) > 0) {
            mask |= ccd.critical ? 8 : 4;
        }
        return CcdiRpc.SWUpdateCheckOutput.newBuilder().setUpdateMask(mask).setLatestAppVersion(app.version)
                .setLatestCcdVersion(ccd.version).setAppSize(app.size).setChangeLog("")
                .setIsQa(false).setIsInfraDownload(false).build();
    }

    /** The release of guid; with a version, only that version. */
    synchronized Release release(String guid, String version) throws Refused {
        Release release = mReleases.get(guid);
        if (release == null || version != null && !version.equals(release.version)) {
            throw new Refused(AopErrorCodes.SoftwareUpdate.SWU_ERR_NOT_FOUND, "no such release");
        }
        return release;
    }

    synchronized String profile(Session session) throws JSONException {
        CcdiRpc.CreateUserAndAccountInput info = session.user.info;
        return new JSONObject().put("firstName", info.getFirstName()).put("lastName", info.getLastName())
                .put("countryCode", info.getCountryCode()).put("language", info.getLanguagelocale())
                .put("userEmail", info.getPrimaryEmailAddress()).toString();
    }

    synchronized String store(long userId, String storeId) {
        return mStores.get(userId + "/" + storeId);
    }

    synchronized void putStore(long userId, String storeId, String contents) {
        mStores.put(userId + "/" + storeId, contents);
    }

    /** A linked device (a module) writes a data store of its user, as it does through the cloud's DAS. */
    public synchronized void putDeviceStore(long deviceId, String storeId, String contents) {
        putStore(mDevices.get(deviceId).userId, storeId, contents);
    }

    /** Posts a peer message; what it carries to a module is added to sent, which the carrier runs once the request has returned. */
    synchronized int send(Session session, long deviceId, String data, List<Runnable> sent) throws Refused, JSONException {
        Device device = linkedDevice(session, deviceId);
        if (device.module == null) {
            inbox(deviceId).add(message(session.device.id, data));
        } else if (device.online) {
            byte[] frame = Base64.decode(data, Base64.NO_WRAP);
            String latest = mModuleFirmware;
            sent.add(() -> device.module.receive(session.device.id, frame, latest));
        }
        return 200;
    }

    /** A frame that a module sends to a device, as a peer message. */
    void deliver(long srcDeviceId, long dstDeviceId, byte[] frame) {
        try {
            inbox(dstDeviceId).add(message(srcDeviceId, Base64.encodeToString(frame, Base64.NO_WRAP)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A module's link to the cloud comes up or goes down; offline, it ends its UART sessions. */
    public synchronized void moduleOnline(long deviceId, boolean online) {
        Device device = mDevices.get(deviceId);
        setOnline(device, online);
        if (!online) {
            device.module.close();
        }
    }

    String receive(Session session, long timeoutMillis) throws InterruptedException {
        return inbox(session.device.id).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private LinkedBlockingQueue<String> inbox(long deviceId) {
        return mInboxes.computeIfAbsent(deviceId, id -> new LinkedBlockingQueue<>());
    }

    private static String message(long srcDeviceId, String data) throws JSONException {
        return new JSONObject().put("srcDeviceId", String.valueOf(srcDeviceId)).put("data", data).toString();
    }

    synchronized Account account(String username) {
        return mAccounts.get(username);
    }

    private Device linkedDevice(Session session, long deviceId) throws Refused {
        Device device = mDevices.get(deviceId);
        if (device == null || device.userId != session.user.id || !device.linked) {
            throw new Refused(AopErrorCodes.AOP_ERROR_NOT_FOUND, "no such device");
        }
        return device;
    }

    /** A device of the cloud goes to sleep, or wakes. */
    synchronized void standby(long deviceId, boolean standby) {
        Device device = mDevices.get(deviceId);
        device.standby = standby;
        event(device, 0, state(device));
    }

    private void setOnline(Device device, boolean online) {
        device.online = online;
        event(device, 0, state(device));
    }

    private static CcdiRpc.DeviceConnectionState_t state(Device device) {
        return !device.online ? CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_OFFLINE
                : device.standby ? CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_STANDBY : CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE;
    }

    private void event(Device device, int statusChange, CcdiRpc.DeviceConnectionState_t connection) {
        CcdiRpc.CcdiEvent.Builder event = CcdiRpc.CcdiEvent.newBuilder().setDeviceId(device.id);
        if (statusChange != 0) {
            event.setDeviceStatusChange(statusChange);
        }
        if (connection != null) {
            event.setDeviceConnectionChange(connection);
        }
        for (Ccd daemon : mDaemons) {
            daemon.post(device.userId, event.build());
        }
    }
}
