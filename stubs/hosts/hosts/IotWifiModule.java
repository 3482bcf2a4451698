package hosts;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.galdador.android_services.CcdCloud;
import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the sensor's IoT Wi-Fi module (and the Wi-Fi networks around it), for the tests and
 * the start. Its soft-AP and the networks it sees are the scan results of Robolectric's WifiManager
 * shadow; when the phone enables one of them with the right key it becomes the phone's connection,
 * with the gateway 127.0.0.1 on the soft-AP. Its local service is an HTTP server on 127.0.0.1 whose
 * port goes to EasySetupHelper.PORT_SETTING. Given a Wi-Fi profile it leaves hotspot mode and
 * answers service discovery through the NsdManager shadow; given a pairing token it joins the
 * token's account in CcdCloud (a sensor's module with the sensor's serial console, SensorUart, on
 * its UART), and goes offline there when it stops. Paired and on a network, it writes its soft-AP's
 * SSID to its cloud store iotStorage-&lt;id&gt; and keeps the soft-AP up, so that its owner can
 * join it and give it a new Wi-Fi profile (with the session key), on which it moves to that network. A sensor's module is named from the sensor's Wi-Fi MAC as the app
 * derives it; once paired and on the network, it uploads the sensor's readings to VendorServers.
 * Several modules share the air: each sees the networks and soft-APs of all that run.
 */
public class IotWifiModule {
    private static final int LOOPBACK = 0x0100007f;
    private static final String FIRMWARE = "1.01.2016.2003";
    private static final long UPLOAD_MILLIS = 60_000;
    private static final List<IotWifiModule> running = new CopyOnWriteArrayList<>();

    private final Context context;
    private final String name;
    private final String hardwareId;
    private final Map<String, String[]> networks = new LinkedHashMap<>();
    private final Set<Object> answered = Collections.newSetFromMap(new IdentityHashMap<>());
    private final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private Thread radio;
    private volatile boolean on;

    private String sessionKey;
    private String joined;
    private long joinAt;
    private String owner;
    /** Its device id in the cloud, once paired. */
    private long deviceId;
    private int updateType;
    private long updateSeconds;
    private Pair<Integer, Boolean> handled;
    private BleSensor sensor;
    private VendorServers servers;
    private long nextUpload;
    /** The network on which it last wrote its cloud store. */
    private String stored;

    /** name is the SSID of its soft-AP. */
    public IotWifiModule(Context context, String name, String hardwareId) {
        this.context = context;
        this.name = name;
        this.hardwareId = hardwareId;
    }

    /** The Wi-Fi module of this sensor, uploading to these servers (none when null). */
    public IotWifiModule(Context context, BleSensor sensor, VendorServers servers) {
        this(context, EasySetupHelper.IOT_SSID_PREFIX + "_" + ssidSuffix(sensor.gatt.wifiMac), "HW-" + sensor.gatt.wifiMac.replace(":", ""));
        this.sensor = sensor;
        this.servers = servers;
    }

    /** The fifth octet of the MAC and the sixth plus one, in lower-case hex. */
    private static String ssidSuffix(String mac) {
        String[] octets = mac.split(":");
        return String.format("%02x%02x", Integer.parseInt(octets[4], 16), (Integer.parseInt(octets[5], 16) + 1) & 0xff);
    }

    /** A network in range of the module and the phone; key is null for an open one. */
    public IotWifiModule network(String ssid, String capabilities, int rssi, String key) {
        networks.put(ssid, new String[] {capabilities, String.valueOf(rssi), key});
        return this;
    }

    /** A newer firmware that the module offers: type 1 optional, 2 installed without asking. */
    public IotWifiModule firmware(int type, long installSeconds) {
        updateType = type;
        updateSeconds = installSeconds;
        return this;
    }

    /** The network that it is on, or null. */
    public synchronized String network() {
        return joined;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        running.add(this);
        publishScan();
        on = true;
        radio = new Thread(this::air, "IotWifiModule radio");
        radio.setDaemon(true);
        radio.start();
    }

    public void stop() {
        on = false;
        running.remove(this);
        radio.interrupt();
        server.stop(0);
        if (deviceId > 0) {
            CcdCloud.of(context).moduleOnline(deviceId, false);
        }
    }

    // ---- the air: association and service discovery ----

    private void air() {
        while (on) {
            synchronized (this) {
                if (joinAt != 0 && System.currentTimeMillis() >= joinAt) {
                    joinAt = 0;
                    if (isPhoneOn(name)) {
                        associate(-1, null, 0);
                    }
                    publishScan();
                }
                Pair<Integer, Boolean> enabled = wifi().getLastEnabledNetwork();
                if (enabled != null && enabled != handled) {
                    handled = enabled;
                    enable(enabled.first, wifi().getWifiConfiguration(enabled.first));
                }
                if (joined != null) {
                    answerDiscovery();
                }
                if (isPhoneOn(name) && saved(name) == null) {
                    leaveSoftAp();
                }
                if (owner != null && joined != null && !joined.equals(stored)) {
                    stored = joined;
                    CcdCloud.of(context).putDeviceStore(deviceId, "iotStorage-" + deviceId, "{\"SSID\":" + JSONObject.quote(name) + "}");
                }
                if (servers != null && owner != null && joined != null && System.currentTimeMillis() >= nextUpload) {
                    nextUpload = System.currentTimeMillis() + UPLOAD_MILLIS;
                    upload();
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void enable(int netId, WifiConfiguration config) {
        String ssid = config == null ? null : config.SSID.substring(1, config.SSID.length() - 1);
        if (name.equals(ssid) && softAp()) {
            System.setProperty(EasySetupHelper.PORT_SETTING, String.valueOf(server.getAddress().getPort()));
            associate(netId, ssid, LOOPBACK);
            return;
        }
        for (IotWifiModule other : running) {
            if (other != this && other.name.equals(ssid)) {
                return;
            }
        }
        String[] network = ssid == null ? null : networks.get(ssid);
        if (network != null && keyOf(config).equals(network[2] == null ? "" : network[2])) {
            associate(netId, ssid, 0);
        } else {
            associate(-1, null, 0);
        }
    }

    private static String keyOf(WifiConfiguration config) {
        String key = config.preSharedKey != null ? config.preSharedKey : config.wepKeys[0];
        return key == null ? "" : key.substring(1, key.length() - 1);
    }

    private void associate(int netId, String ssid, int gateway) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setNetworkId(netId);
        if (ssid != null) {
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setRssi(-45);
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        }
        wifi().setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        wifi().setDhcpInfo(dhcp);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED
                : NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, ssid != null);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(ConnectivityManager.TYPE_WIFI), wifiInfo);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
    }

    private WifiConfiguration saved(String ssid) {
        for (WifiConfiguration config : wifiManager().getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(config.SSID)) {
                return config;
            }
        }
        return null;
    }

    /** The phone forgot the soft-AP it is on: as Android does, it drops it and rejoins a saved network in range. */
    private void leaveSoftAp() {
        for (Map.Entry<String, String[]> network : networks.entrySet()) {
            WifiConfiguration config = saved(network.getKey());
            if (config != null && keyOf(config).equals(network.getValue()[2] == null ? "" : network.getValue()[2])) {
                associate(config.networkId, network.getKey(), 0);
                return;
            }
        }
        associate(-1, null, 0);
    }

    /** Its soft-AP is up before it joins a network, and again once it is paired. */
    private boolean softAp() {
        return joined == null || owner != null;
    }

    private boolean isPhoneOn(String ssid) {
        return ("\"" + ssid + "\"").equals(wifiManager().getConnectionInfo().getSSID());
    }

    private void publishScan() {
        Map<String, ScanResult> results = new LinkedHashMap<>();
        for (IotWifiModule module : running) {
            if (module.softAp()) {
                results.put(module.name, ShadowScanResult.newInstance(module.name, "02:00:00:00:00:" + (10 + results.size()), "[ESS]", -40, 2437));
            }
            for (Map.Entry<String, String[]> network : module.networks.entrySet()) {
                results.putIfAbsent(network.getKey(), ShadowScanResult.newInstance(network.getKey(), "02:00:00:00:01:" + (10 + results.size()),
                        network.getValue()[0], Integer.parseInt(network.getValue()[1]), 2412));
            }
        }
        wifi().setScanResults(new ArrayList<>(results.values()));
    }

    /** Sends the sensor's current readings, stamped with the phone's clock, as the module does on the network. */
    private void upload() {
        try {
            servers.record(sensor.gatt.wifiMac, new JSONObject().put("tick", ShadowSystem.currentTimeMillis() / 1000)
                    .put("pm25", sensor.pm25).put("pm100", sensor.pm10).put("co2", sensor.co2).put("voc", sensor.tvoc)
                    .put("lux", sensor.lux).put("temperature", sensor.temperature - sensor.temperatureOffset / 10f)
                    .put("humidity", sensor.humidity).put("iaq", sensor.iaq())
                    .put("battery", new JSONObject().put("batteryLevel", sensor.battery).put("isCharging", sensor.charging)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void answerDiscovery() {
        ShadowNsdManager nsd = shadowOf((NsdManager) context.getSystemService(Context.NSD_SERVICE));
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(EasySetupHelper.SERVICE_TYPE);
        List<NsdManager.DiscoveryListener> discoveries = nsd.getDiscoveryListeners(EasySetupHelper.SERVICE_TYPE);
        for (NsdManager.DiscoveryListener listener : discoveries == null ? List.<NsdManager.DiscoveryListener>of() : discoveries) {
            if (answered.add(listener)) {
                listener.onServiceFound(service);
            }
        }
        List<NsdManager.ResolveListener> resolves = nsd.getResolveListeners(service);
        for (NsdManager.ResolveListener listener : resolves == null ? List.<NsdManager.ResolveListener>of() : resolves) {
            if (answered.add(listener)) {
                service.setHost(InetAddress.getLoopbackAddress());
                service.setPort(server.getAddress().getPort());
                listener.onServiceResolved(service);
            }
        }
    }

    // ---- the local service ----

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            JSONObject body = "POST".equals(exchange.getRequestMethod()) ? new JSONObject(text(exchange.getRequestBody())) : null;
            synchronized (this) {
                reply = answer(exchange.getRequestURI().getPath(), body);
            }
            if (reply == null) {
                status = 403;
                reply = new JSONObject();
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The reply to a request, or null when its session key is refused. */
    private JSONObject answer(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/session":
                sessionKey = Long.toHexString(random.nextLong());
                return new JSONObject().put("name", name).put("key", sessionKey);
            case "/wifi/list": {
                JSONArray list = new JSONArray();
                for (Map.Entry<String, String[]> network : networks.entrySet()) {
                    list.put(new JSONObject().put("ssid", network.getKey()).put("capabilities", network.getValue()[0])
                            .put("rssi", Integer.parseInt(network.getValue()[1])));
                }
                return new JSONObject().put("networks", list);
            }
            case "/wifi/capabilities":
                return new JSONObject().put("dualMode", false);
            case "/wifi/profile":
                return new JSONObject().put("result", profile(body));
            case "/internet":
                return new JSONObject().put("available", joined != null);
            case "/hardware":
                return new JSONObject().put("id", hardwareId);
            case "/pairing": {
                String user = body.getString("userId");
                long device = owner == null || owner.equals(user) ? CcdCloud.of(context).joinModule(body.getString("token"),
                        body.getString("name"), sensor == null ? FIRMWARE : sensor.gatt.wifiVersion,
                        sensor == null ? null : new SensorUart(sensor)) : -1;
                boolean accepted = device >= 0;
                if (accepted) {
                    owner = user;
                    deviceId = device;
                    publishScan();
                }
                return new JSONObject().put("result", accepted ? 200 : 403);
            }
            case "/firmware/check":
                return keyAccepted(body) ? new JSONObject().put("type", updateType).put("downloadStatus", 2)
                        .put("waitSeconds", updateSeconds) : null;
            case "/firmware/install": {
                if (!keyAccepted(body)) {
                    return null;
                }
                long seconds = updateType == 0 ? 0 : updateSeconds;
                updateType = 0;
                return new JSONObject().put("waitSeconds", seconds);
            }
            default:
                return new JSONObject();
        }
    }

    private int profile(JSONObject body) throws JSONException {
        if (body.has("key") ? !keyAccepted(body) : owner != null) {
            return body.has("key") ? 403 : 402;
        }
        String[] network = networks.get(body.getString("ssid"));
        if (network == null) {
            return 100;
        }
        if (network[2] != null && !network[2].equals(body.getString("password"))) {
            return 101;
        }
        joined = body.getString("ssid");
        joinAt = System.currentTimeMillis() + 300;
        return 200;
    }

    private boolean keyAccepted(JSONObject body) {
        return sessionKey != null && sessionKey.equals(body.optString("key"));
    }

    private ShadowWifiManager wifi() {
        return shadowOf(wifiManager());
    }

    private WifiManager wifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private static String text(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
