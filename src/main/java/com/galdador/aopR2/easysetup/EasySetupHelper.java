/*
 * Drives the phone's side of setting up a Wi-Fi module: finding modules, joining a module's
 * soft-AP, opening a session, then reading the networks the module sees and handing it a network
 * profile, a pairing token and firmware update requests. Discovery runs a DiscoveryThread that
 * polls Wi-Fi scans for soft-AP SSIDs and also serves as the NSD listener for modules already on a
 * network. Both connect paths end in openSession, which stores the shared mConnectedDevice and
 * mSessionKey that every later request reads, so the query methods need a successful connect
 * first. Every request goes through open and read, which send JSON over HTTP and parse the JSON
 * reply.
 */
package com.galdador.aopR2.easysetup;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galdador.airmonitor.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi easy setup of an IoT Wi-Fi module. An unconfigured module runs a soft-AP whose SSID starts
 * with IOT_SSID_PREFIX; once it is on the user's network it registers SERVICE_TYPE there. The phone
 * talks to it with small JSON requests over HTTP: at the soft-AP's gateway while it is a hotspot,
 * at its resolved service address afterwards. Blocking calls run on the caller's thread.
 */
public class EasySetupHelper {
    public static final String TAG = EasySetupHelper.class.getSimpleName();
    public static boolean debug = false;

    public static final String IOT_SSID_PREFIX = "abIoTModule";
    public static final String SERVICE_TYPE = "_abiotmodule._tcp.";
    /** System property naming the port of the module's service on its soft-AP (80 when unset). */
    public static final String PORT_SETTING = "easysetup.module.port";
    private static final int DEFAULT_PORT = 80;
    /**
     * Milliseconds between discovery scan rounds; POLL_INTERVAL is the wait between association
     * checks in joinNetwork.
     */
    private static final long SCAN_INTERVAL = 1000;
    private static final long POLL_INTERVAL = 200;

    /** Error codes handed to OnConnectToIotDeviceListener.onError. */
    public static class Error {
        /**
         * TIMEOUT means the soft-AP was not joined before the deadline, NOT_FOUND that the soft-AP
         * was not in the scan results or no module answered at the gateway, and NO_RESPONSE that
         * the session request failed.
         */
        public static final int TIMEOUT = 1;
        public static final int NOT_FOUND = 3;
        public static final int NO_RESPONSE = 4;
    }

    public interface OnDiscoveryListener {
        void onFound(IotDeviceInfo deviceInfo);

        void onLost(IotDeviceInfo deviceInfo);
    }

    public interface OnConnectToIotDeviceListener {
        void onConnected(IotDeviceInfo deviceInfo);

        void onError(IotDeviceInfo deviceInfo, int error);
    }

    public interface OnConnectWifiListener {
        void onConnected();

        void onTimedOut();
    }

    /**
     * The connect methods fill in and mutate the instance they are given (address, port, name,
     * isResolved), so the caller's object and the one in the listener callback are the same one.
     */
    public static class IotDeviceInfo implements Parcelable {
        public String name;
        public String ipv4;
        public String ipv6;
        public int port;
        public int identity;
        public boolean isHotSpot;
        public boolean isResolved;

        public IotDeviceInfo() {
        }

        /**
         * Reads the fields in exactly the order writeToParcel writes them, with booleans carried
         * as ints 1 or 0; a change on one side needs the same change on the other.
         */
        IotDeviceInfo(Parcel in) {
            name = in.readString();
            ipv4 = in.readString();
            ipv6 = in.readString();
            port = in.readInt();
            identity = in.readInt();
            isHotSpot = in.readInt() != 0;
            isResolved = in.readInt() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(ipv4);
            dest.writeString(ipv6);
            dest.writeInt(port);
            dest.writeInt(identity);
            dest.writeInt(isHotSpot ? 1 : 0);
            dest.writeInt(isResolved ? 1 : 0);
        }

        public static final Creator<IotDeviceInfo> CREATOR = new Creator<IotDeviceInfo>() {
            @Override
            public IotDeviceInfo createFromParcel(Parcel in) {
                return new IotDeviceInfo(in);
            }

            @Override
            public IotDeviceInfo[] newArray(int size) {
                return new IotDeviceInfo[size];
            }
        };
    }

    public static class WifiInfo {
        public static final int ENCRYPT_OPEN = 1;
        public static final int ENCRYPT_WEP = 2;
        public static final int ENCRYPT_WPA = 3;

        public String SSID;
        public boolean needPassword;
        /** Signal strength in dBm. */
        public int strength;
        /**
         * Stays ENCRYPT_OPEN until setCapabilities runs, so a WifiInfo built by hand describes an
         * open network.
         */
        private int encryptType = ENCRYPT_OPEN;

        public int getEncryptType() {
            return encryptType;
        }

        public String getDescription(Context context) {
            switch (encryptType) {
                case ENCRYPT_WEP:
                    return context.getString(R.string.wifi_security_wep);
                case ENCRYPT_WPA:
                    return context.getString(R.string.wifi_security_wpa);
                default:
                    return context.getString(R.string.open_wifi_label);
            }
        }

        /** Reads the encryption from capabilities as a scan reports them, e.g. "[WPA2-PSK-CCMP][ESS]". */
        void setCapabilities(String capabilities) {
            // WEP is checked first, then WPA, PSK or SAE; for example "[WPA3-SAE][ESS]" gives
            // ENCRYPT_WPA, while "[ESS]" or null gives ENCRYPT_OPEN with needPassword false.
            String caps = capabilities == null ? "" : capabilities;
            if (caps.contains("WEP")) {
                encryptType = ENCRYPT_WEP;
            } else if (caps.contains("WPA") || caps.contains("PSK") || caps.contains("SAE")) {
                encryptType = ENCRYPT_WPA;
            } else {
                encryptType = ENCRYPT_OPEN;
            }
            needPassword = encryptType != ENCRYPT_OPEN;
        }
    }

    public static class HardwareInfo {
        public String id;
    }

    public static class FirmwareUpdateInfo {
        /** 0 no update, 1 optional, 2 installed without asking. */
        public int type;
        /** 1 still checking, 2 ready. */
        public int downloadStatus;
        public long waitSeconds;
    }

    /**
     * The one shared helper; getInstance creates it and replaces it when the application context
     * changes.
     */
    private static EasySetupHelper sInstance = null;

    private final Context mContext;
    private final WifiManager mWifiManager;
    private final NsdManager mNsdManager;

    /**
     * Volatile because connect threads write these while the discovery thread and callers read
     * them; openSession sets both together, forgetConnectedDevice clears both.
     */
    private volatile IotDeviceInfo mConnectedDevice = null;
    private volatile String mSessionKey = null;

    /**
     * Only read and replaced inside the synchronized start and stop methods.
     */
    private DiscoveryThread mDiscoveryThread = null;

    public static synchronized EasySetupHelper getInstance(Activity activity) {
        // The contexts are compared by reference; a different application context gets a fresh
        // helper with no connected device and no session key.
        if (sInstance == null || sInstance.mContext != activity.getApplicationContext()) {
            sInstance = new EasySetupHelper(activity.getApplicationContext());
        }
        return sInstance;
    }

    private EasySetupHelper(Context context) {
        mContext = context;
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    }

    // ---- discovery ----

    /**
     * Reports modules in hotspot mode (their soft-AP in the scan results) and on the user's network
     * (their resolved service). A null listener only keeps the connected device's address current.
     */
    public synchronized void startDiscoverIotDevices(OnDiscoveryListener listener) {
        // Stopping first keeps at most one scan thread and one NSD registration alive; the same
        // DiscoveryThread object is the NSD listener, which stopServiceDiscovery later needs to
        // unregister.
        stopDiscoverIotDevices();
        mDiscoveryThread = new DiscoveryThread(listener);
        mNsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, mDiscoveryThread);
        mDiscoveryThread.start();
    }

    public synchronized void stopDiscoverIotDevices() {
        if (mDiscoveryThread != null) {
            mDiscoveryThread.finish();
            mDiscoveryThread = null;
        }
    }

    private class DiscoveryThread extends Thread implements NsdManager.DiscoveryListener {
        private final OnDiscoveryListener mListener;
        /**
         * Soft-AP SSIDs already reported through onFound and not yet through onLost; it is touched
         * only on the discovery thread, so it needs no lock.
         */
        private final Map<String, IotDeviceInfo> mHotSpots = new HashMap<String, IotDeviceInfo>();
        private volatile boolean mRunning = true;

        DiscoveryThread(OnDiscoveryListener listener) {
            mListener = listener;
        }

        @Override
        public void run() {
            while (mRunning) {
                // startScan only requests a new scan while getScanResults returns the latest
                // finished one, so a soft-AP that has just appeared may be reported a round later.
                mWifiManager.startScan();
                List<String> seen = new ArrayList<String>();
                List<ScanResult> results = mWifiManager.getScanResults();
                if (results != null) {
                    for (ScanResult result : results) {
                        if (result.SSID != null && result.SSID.startsWith(IOT_SSID_PREFIX)) {
                            seen.add(result.SSID);
                            // Each SSID is reported once while it stays in the scans:
                            // abIoTModule_01 seen in round one gives onFound, seen again in round
                            // two gives nothing, missing in round three gives onLost.
                            if (!mHotSpots.containsKey(result.SSID)) {
                                IotDeviceInfo info = new IotDeviceInfo();
                                info.name = result.SSID;
                                info.isHotSpot = true;
                                mHotSpots.put(info.name, info);
                                found(info);
                            }
                        }
                    }
                }
                // Iterates over a copy of the keys because entries are removed inside the loop.
                for (String name : new ArrayList<String>(mHotSpots.keySet())) {
                    if (!seen.contains(name)) {
                        lost(mHotSpots.remove(name));
                    }
                }
                // An interrupt from finish cuts the sleep short, and the cleared mRunning then
                // ends the loop.
                pause(SCAN_INTERVAL);
            }
        }

        /**
         * The flag is cleared first so that scan results and NSD callbacks arriving afterwards are
         * dropped by found and lost; stopServiceDiscovery throws IllegalArgumentException when
         * this listener is not registered, for example on a second finish.
         */
        void finish() {
            mRunning = false;
            interrupt();
            try {
                mNsdManager.stopServiceDiscovery(this);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "discovery was not running");
            }
        }

        private void found(IotDeviceInfo info) {
            IotDeviceInfo connected = mConnectedDevice;
            // A resolved service whose name matches a connected non-hotspot device refreshes that
            // device's address and port, so later requests follow a module whose address changed;
            // this runs even with a null listener.
            if (!info.isHotSpot && connected != null && !connected.isHotSpot && info.name.equals(connected.name)) {
                connected.ipv4 = info.ipv4;
                connected.port = info.port;
            }
            // Also guards NSD results, which arrive on a system thread and can come after finish.
            if (mRunning && mListener != null) {
                mListener.onFound(info);
            }
        }

        private void lost(IotDeviceInfo info) {
            if (mRunning && mListener != null) {
                mListener.onLost(info);
            }
        }

        @Override
        public void onServiceFound(NsdServiceInfo serviceInfo) {
            // Each found service is resolved to get its host and port; a failed resolve is only
            // logged, so that service is not reported.
            mNsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onServiceResolved(NsdServiceInfo resolved) {
                    IotDeviceInfo info = new IotDeviceInfo();
                    info.name = resolved.getServiceName();
                    info.ipv4 = resolved.getHost().getHostAddress();
                    info.port = resolved.getPort();
                    info.isResolved = true;
                    found(info);
                }

                @Override
                public void onResolveFailed(NsdServiceInfo failed, int errorCode) {
                    Log.w(TAG, "resolve " + failed.getServiceName() + " failed: " + errorCode);
                }
            });
        }

        @Override
        public void onServiceLost(NsdServiceInfo serviceInfo) {
            // A lost service is not resolved, so the reported info carries only the service name.
            IotDeviceInfo info = new IotDeviceInfo();
            info.name = serviceInfo.getServiceName();
            lost(info);
        }

        @Override
        public void onDiscoveryStarted(String serviceType) {
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.w(TAG, "service discovery failed: " + errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
        }
    }

    // ---- Wi-Fi networks of the phone ----

    public WifiInfo getCurrentConnectedWifi() {
        // A network id of -1 means the phone is not associated with any network.
        android.net.wifi.WifiInfo connection = mWifiManager.getConnectionInfo();
        if (connection == null || connection.getNetworkId() == -1) {
            return null;
        }
        // The platform reports the SSID in quotes for UTF-8 names and as "<unknown ssid>" when it
        // withholds the name, which counts as no connection here.
        String ssid = unquote(connection.getSSID());
        if (ssid == null || ssid.length() == 0 || "<unknown ssid>".equals(ssid)) {
            return null;
        }
        WifiInfo wifi = new WifiInfo();
        wifi.SSID = ssid;
        wifi.strength = connection.getRssi();
        // Starts as open; each scan result with the same SSID overwrites the encryption, so with
        // no match the network is described as open.
        wifi.setCapabilities(null);
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    wifi.setCapabilities(result.capabilities);
                }
            }
        }
        return wifi;
    }

    /**
     * Joins the network, reusing its saved configuration when no password is given, and reports
     * onConnected once the phone is associated or onTimedOut when the time runs out.
     */
    public void connectToWifiNetwork(final WifiInfo wifi, final String password, final OnConnectWifiListener listener, final long timeoutMs) {
        // Works on a new thread, so the listener is called on that thread rather than the
        // caller's.
        new Thread() {
            @Override
            public void run() {
                boolean connected = joinNetwork(wifi.SSID, wifi.getEncryptType(), password, System.currentTimeMillis() + timeoutMs);
                if (listener != null) {
                    if (connected) {
                        listener.onConnected();
                    } else {
                        listener.onTimedOut();
                    }
                }
            }
        }.start();
    }

    private boolean joinNetwork(String ssid, int encryptType, String password, long deadline) {
        // Saved configurations and getSSID use the quoted form, so Home is compared as "Home" with
        // its quotes.
        String quoted = "\"" + ssid + "\"";
        // When the phone is already on this network nothing is configured and the first poll
        // returns true.
        if (!quoted.equals(mWifiManager.getConnectionInfo().getSSID())) {
            int netId = configuredNetworkId(quoted);
            // A configuration is written when the network is not saved yet or a password is given;
            // a saved network with no password is reused as it is.
            if (netId == -1 || password != null) {
                WifiConfiguration config = new WifiConfiguration();
                config.SSID = quoted;
                if (encryptType == WifiInfo.ENCRYPT_WPA) {
                    // The key is quoted, which marks it as an ASCII passphrase; a null password
                    // becomes an empty one.
                    config.preSharedKey = "\"" + (password == null ? "" : password) + "\"";
                } else {
                    // Open and WEP networks use no key management, with a WEP key placed in slot
                    // 0.
                    config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                    if (encryptType == WifiInfo.ENCRYPT_WEP) {
                        config.wepKeys[0] = "\"" + (password == null ? "" : password) + "\"";
                        config.wepTxKeyIndex = 0;
                    }
                }
                // If addNetwork returns -1, enableNetwork is given -1 and the poll below runs
                // until the deadline.
                if (netId == -1) {
                    netId = mWifiManager.addNetwork(config);
                } else {
                    config.networkId = netId;
                    mWifiManager.updateNetwork(config);
                }
            }
            // Passing true disables the other networks so the phone moves to this one.
            mWifiManager.enableNetwork(netId, true);
        }
        // Checks every POLL_INTERVAL until the connected SSID matches or the deadline passes; a
        // 10000 ms timeout gives about 50 checks.
        while (System.currentTimeMillis() < deadline) {
            if (quoted.equals(mWifiManager.getConnectionInfo().getSSID())) {
                return true;
            }
            pause(POLL_INTERVAL);
        }
        return false;
    }

    /**
     * Returns the id of the first saved network with this quoted SSID, or -1 when there is none.
     */
    private int configuredNetworkId(String quotedSsid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                if (quotedSsid.equals(config.SSID)) {
                    return config.networkId;
                }
            }
        }
        return -1;
    }

    /** Drops the connected device, and the phone's saved soft-AP network of a hotspot device. */
    public void forgetConnectedDevice() {
        IotDeviceInfo device = mConnectedDevice;
        // Only a hotspot device's soft-AP is removed from the saved networks; a device on the
        // user's network leaves the phone's networks alone.
        if (device != null && device.isHotSpot) {
            forgetConnectedDevice(device.name);
        }
        mConnectedDevice = null;
        mSessionKey = null;
    }

    /** Removes saved networks of the phone with this SSID until one cannot be removed. */
    public void forgetConnectedDevice(String ssid) {
        int netId;
        // Several saved configurations can share one SSID, so it repeats until none is left;
        // stopping when removeNetwork refuses keeps the same id from being found again forever.
        while ((netId = configuredNetworkId("\"" + ssid + "\"")) != -1) {
            if (!mWifiManager.removeNetwork(netId)) {
                break;
            }
        }
    }

    // ---- the connected device ----

    /**
     * Joins a hotspot device's soft-AP first, then opens a session with the device; the session key
     * authorizes the *ByKey requests.
     */
    public void connectToIotDevice(final IotDeviceInfo device, final OnConnectToIotDeviceListener listener, final long timeoutMs) {
        new Thread() {
            @Override
            public void run() {
                // One deadline covers both joining the soft-AP and the session request, so the
                // session gets only the time that is left.
                long deadline = System.currentTimeMillis() + timeoutMs;
                if (device.isHotSpot) {
                    // The listener is called without a null check, so it must not be null;
                    // isInRange looks only at the latest scan results.
                    if (!isInRange(device.name)) {
                        listener.onError(device, Error.NOT_FOUND);
                        return;
                    }
                    // The soft-AP is joined as an open network without a password.
                    if (!joinNetwork(device.name, WifiInfo.ENCRYPT_OPEN, null, deadline)) {
                        listener.onError(device, Error.TIMEOUT);
                        return;
                    }
                    // On the soft-AP the module is the phone's gateway; the port comes from the
                    // system property, 80 when it is unset.
                    device.ipv4 = gatewayAddress();
                    device.port = Integer.getInteger(PORT_SETTING, DEFAULT_PORT);
                }
                if (openSession(device, deadline)) {
                    listener.onConnected(device);
                } else {
                    listener.onError(device, Error.NO_RESPONSE);
                }
            }
        }.start();
    }

    /**
     * With the phone already on a module's soft-AP, looks for the module at the network's gateway
     * and fills in the device; with retry it keeps looking until the time runs out.
     */
    public void scanGatewayUnderIoTDeviceNetwork(final OnConnectToIotDeviceListener listener, final IotDeviceInfo device, final long timeoutMs, final boolean retry) {
        new Thread() {
            @Override
            public void run() {
                long deadline = System.currentTimeMillis() + timeoutMs;
                // Tries at least once; with retry it waits 500 ms between tries until the
                // deadline, and an interrupt during the wait ends the loop.
                do {
                    String gateway = gatewayAddress();
                    if (gateway != null) {
                        device.ipv4 = gateway;
                        device.port = Integer.getInteger(PORT_SETTING, DEFAULT_PORT);
                        // Marking the device as a hotspot makes forgetConnectedDevice remove its
                        // soft-AP network later.
                        device.isHotSpot = true;
                        if (openSession(device, deadline)) {
                            listener.onConnected(device);
                            return;
                        }
                    }
                } while (retry && pause(500) && System.currentTimeMillis() < deadline);
                // Reached both when no gateway was found and when the session failed, so both give
                // NOT_FOUND here.
                listener.onError(device, Error.NOT_FOUND);
            }
        }.start();
    }

    private boolean openSession(IotDeviceInfo device, long deadline) {
        try {
            // The session is a POST of an empty JSON object; the timeout is the remaining time, at
            // least 1 ms because 0 would mean no timeout for HttpURLConnection.
            JSONObject session = request(device, "/session", new JSONObject(), (int) Math.max(deadline - System.currentTimeMillis(), 1));
            // A device found through the gateway has no name yet and takes the one from the reply.
            if (device.name == null) {
                device.name = session.getString("name");
            }
            device.isResolved = true;
            // The key and device are stored only after the reply parsed, so a failed attempt
            // leaves an earlier session in place.
            mSessionKey = session.getString("key");
            mConnectedDevice = device;
            return true;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "no session with " + device.name + " at " + device.ipv4 + ":" + device.port + ": " + e);
            return false;
        }
    }

    public IotDeviceInfo getConnectedIotDevice() {
        return mConnectedDevice;
    }

    /** A hotspot device counts as connected only while the phone is on its soft-AP. */
    public boolean isConnectToDevice() {
        IotDeviceInfo device = mConnectedDevice;
        // A session needs both the device and its key.
        if (device == null || mSessionKey == null) {
            return false;
        }
        // The quoted device name is compared with the phone's current SSID, the same form getSSID
        // reports.
        return !device.isHotSpot || ("\"" + device.name + "\"").equals(mWifiManager.getConnectionInfo().getSSID());
    }

    public List<WifiInfo> queryWifiListFromIotDevice(int timeoutMs) {
        try {
            // A GET without a body; with no connected device request throws IOException, and any
            // network missing ssid, rssi or capabilities makes the whole result null.
            JSONArray networks = request(mConnectedDevice, "/wifi/list", null, timeoutMs).getJSONArray("networks");
            List<WifiInfo> list = new ArrayList<WifiInfo>();
            for (int i = 0; i < networks.length(); i++) {
                JSONObject network = networks.getJSONObject(i);
                WifiInfo wifi = new WifiInfo();
                wifi.SSID = network.getString("ssid");
                wifi.strength = network.getInt("rssi");
                wifi.setCapabilities(network.getString("capabilities"));
                list.add(wifi);
            }
            return list;
        } catch (IOException | JSONException e) {
            Log.w(TAG, "queryWifiList: " + e);
            return null;
        }
    }

    /** True when the device can use 2.4 and 5 GHz networks; null when it did not answer. */
    public Boolean getWifiCapabilitiesOfIotDevice(int timeoutMs) {
        try {
            // A missing or non-boolean field gives null rather than false, so callers can tell no
            // answer from a single-band device.
            return request(mConnectedDevice, "/wifi/capabilities", null, timeoutMs).getBoolean("dualMode");
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public int setWifiProfileOfIotDevice(WifiInfo wifi, String password, int timeoutMs) {
        // Sends the profile without a session key; the ByKey variant adds mSessionKey to the body.
        return setWifiProfile(wifi, password, null, timeoutMs);
    }

    public int setWifiProfileOfIotDeviceByKey(WifiInfo wifi, String password, int timeoutMs) {
        return setWifiProfile(wifi, password, mSessionKey, timeoutMs);
    }

    /**
     * Returns the device's result: 200 accepted, 100 network not seen, 101 wrong password, 402/403
     * already set up or key refused; -1 when the device cannot be reached, -2 when it went away
     * before answering (it may be joining the network).
     */
    private int setWifiProfile(WifiInfo wifi, String password, String key, int timeoutMs) {
        IotDeviceInfo device = mConnectedDevice;
        if (device == null) {
            return -1;
        }
        // Sending and reading are split so the point of failure picks the code: open only writes
        // the POST body, and a module that leaves right after receiving it fails in read and gives
        // -2.
        HttpURLConnection connection;
        try {
            JSONObject profile = new JSONObject();
            profile.put("ssid", wifi.SSID);
            profile.put("password", password == null ? "" : password);
            if (key != null) {
                profile.put("key", key);
            }
            connection = open(device, "/wifi/profile", profile, timeoutMs);
        } catch (IOException | JSONException e) {
            Log.w(TAG, "setWifiProfile: " + e);
            return -1;
        }
        try {
            return read(connection).getInt("result");
        } catch (IOException | JSONException e) {
            Log.w(TAG, "setWifiProfile: " + e);
            return -2;
        }
    }

    public Boolean getInternetAvailableOfIotDevice(int timeoutMs) {
        try {
            return request(mConnectedDevice, "/internet", null, timeoutMs).getBoolean("available");
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public HardwareInfo getHardwareInfoOfIotDevice(long timeoutMs) {
        try {
            HardwareInfo info = new HardwareInfo();
            // The long timeout is cast to int for the connection.
            info.id = request(mConnectedDevice, "/hardware", null, (int) timeoutMs).getString("id");
            return info;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Hands the cloud pairing token and the device's new name to the device. */
    public boolean setPairingTokeOfIotDevice(String partnerId, String userId, String pairingToken, String deviceName, int timeoutMs) {
        try {
            JSONObject pairing = new JSONObject();
            pairing.put("partnerId", partnerId);
            pairing.put("userId", userId);
            pairing.put("token", pairingToken);
            pairing.put("name", deviceName);
            // Only a result of 200 counts as success; any other value or a failed request gives
            // false.
            return request(mConnectedDevice, "/pairing", pairing, timeoutMs).getInt("result") == 200;
        } catch (IOException | JSONException e) {
            return false;
        }
    }

    public FirmwareUpdateInfo checkIfNewUpdateOfIotDeviceByKey(int timeoutMs) {
        try {
            JSONObject result = request(mConnectedDevice, "/firmware/check", keyed(), timeoutMs);
            FirmwareUpdateInfo info = new FirmwareUpdateInfo();
            info.type = result.getInt("type");
            info.downloadStatus = result.getInt("downloadStatus");
            info.waitSeconds = result.getLong("waitSeconds");
            return info;
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** Returns the seconds the device needs to install the update. */
    public Long installUpdateOfIotDeviceByKey(int timeoutMs) {
        try {
            return request(mConnectedDevice, "/firmware/install", keyed(), timeoutMs).getLong("waitSeconds");
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /**
     * With no session the key is null, and org.json then leaves the key out, so the body is an
     * empty object.
     */
    private JSONObject keyed() throws JSONException {
        return new JSONObject().put("key", mSessionKey);
    }

    // ---- plumbing ----

    private JSONObject request(IotDeviceInfo device, String path, JSONObject body, int timeoutMs) throws IOException, JSONException {
        // A missing device becomes an IOException so each caller's single catch also covers not
        // being connected.
        if (device == null) {
            throw new IOException("no device connected");
        }
        return read(open(device, path, body, timeoutMs));
    }

    /** Sends a GET, or a POST of the body; HTTP errors come back as IOException. */
    private HttpURLConnection open(IotDeviceInfo device, String path, JSONObject body, int timeoutMs) throws IOException {
        URL url = new URL("http", device.ipv4, device.port, path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        // A body makes the request a JSON POST in UTF-8; without one it stays a GET and connects
        // at once.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        } else {
            connection.connect();
        }
        return connection;
    }

    private JSONObject read(HttpURLConnection connection) throws IOException, JSONException {
        try {
            // Any status other than 200 becomes an IOException, so callers see HTTP errors and
            // network errors the same way.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new JSONObject(bytes.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private boolean isInRange(String ssid) {
        // Requests a scan but checks the latest finished results, which may not include it yet.
        mWifiManager.startScan();
        List<ScanResult> results = mWifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                if (ssid.equals(result.SSID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The gateway of the network the phone is on, which is the module itself on its soft-AP. */
    private String gatewayAddress() {
        DhcpInfo dhcp = mWifiManager.getDhcpInfo();
        if (dhcp == null || dhcp.gateway == 0) {
            return null;
        }
        int a = dhcp.gateway;
        return (a & 0xff) + "." + ((a >> 8) & 0xff) + "." + ((a >> 16) & 0xff) + "." + ((a >> 24) & 0xff);
    }

    private static String unquote(String ssid) {
        // Strips one pair of quotes only when both ends have one; "\"Home\"" becomes Home, and a
        // lone quote character is left alone.
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Returns false when interrupted so loops can stop; catching the exception clears the thread's
     * interrupt flag.
     */
    private static boolean pause(long ms) {
        try {
            Thread.sleep(ms);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }
}
