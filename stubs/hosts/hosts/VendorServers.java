/*
 * Runs one HTTPS listener on the loopback port 443, whose path contexts hand requests to this
 * class or to the infra, push, cloud-API, file-share and video-recorder handlers, and gives no
 * answer until start has bound the port. The root handler merges the query and the form body into
 * one parameter map, then picks a reply by Host header and path while holding the object's lock,
 * the same lock that record, publishFirmware and token take. A byte array is sent as PNG or octet
 * stream, a String as HTML, any other object as JSON, and null or a JSONException as 404 with no
 * body. Devices, readings, tokens and images live only in memory, while vendor.json is read once
 * when the object is built.
 */
package hosts;

import static com.galdador.android_services.CcdLocalHttp.query;

import com.beltaria.services.BeltariaService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor's HTTPS servers, for the tests and the start: the REST service under
 * BeltariaService.BASE_URL (devices, their readings and history, the knowledge centre with its
 * thumbnails, push tokens), the firmware metadata that HomeActivity, IotEnsureWifiFrag and
 * DevicePreferenceFragment fetch, and the help-desk FAQ. One server on 127.0.0.1:443 answers for
 * all their host names, which vendor.hosts maps there; its key is in the keystore that the build
 * makes and the JVM trusts (javax.net.ssl.trustStore). Devices are kept as device.php is sent them
 * and readings as the sensors' Wi-Fi modules upload them (record); the knowledge centre, firmware
 * releases and FAQ come from vendor.json.
 */
public class VendorServers {
    private static final String DATA = "stubs/hosts/hosts/vendor.json";
    private static final String REST = "/iotService/deviceR2/";
    private static final String THUMBNAILS = BeltariaService.BASE_URL + "knowledgeCenter/thumbnail/";

    private final JSONObject data;
    /** Devices by Wi-Fi MAC (lower case): the owner's user id and the fields sent for it. */
    private final Map<String, Long> owners = new HashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** Readings by Wi-Fi MAC (lower case) and tick (seconds). */
    private final Map<String, TreeMap<Long, JSONObject>> readings = new HashMap<>();
    /** Push tokens and what they were registered with. */
    private final Map<String, JSONObject> tokens = new HashMap<>();
    /** Published firmware images by model: version and bytes. */
    private final Map<String, Object[]> images = new HashMap<>();
    private HttpsServer server;
    /** The cloud's infra host: log uploads and software downloads. */
    public final CloudInfra infra = new CloudInfra();
    /** The push-notification host (with the notification hub's) and the cloud's API host. */
    public final PushHost push = new PushHost();
    public final CloudApiHost cloudApi = new CloudApiHost();

    private VendorServers() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(DATA).toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Starts the servers. Port 443 is taken by one run at a time on a machine; while another run
     * holds it, this waits up to two minutes.
     */
    public static VendorServers start() throws Exception {
        VendorServers servers = new VendorServers();
        String store = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), 443);
        for (long until = System.currentTimeMillis() + 120_000; servers.server == null; ) {
            try {
                servers.server = HttpsServer.create(address, 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > until) {
                    throw new BindException("127.0.0.1:443 is taken, or binding it needs root (or CAP_NET_BIND_SERVICE)");
                }
                Thread.sleep(500);
            }
        }
        servers.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        servers.server.createContext("/", servers::serve);
        servers.server.createContext("/ops/json/logUpload", servers.infra::serve);
        servers.server.createContext("/sw/", servers.infra::serve);
        servers.server.createContext("/api/storefile", new FileShareHost()::serve);
        servers.server.createContext("/cvr/", new VideoRecorderHost()::serve);
        servers.server.createContext("/notifications/v1/", servers.push::serve);
        servers.server.createContext("/cloud/v1/users/", servers.cloudApi::serve);
        servers.server.createContext("/cloud/v5/eventReports", servers.cloudApi::serve);
        servers.server.createContext(PushHost.HUB, servers.push::serve);
        servers.server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "VendorServers");
            thread.setDaemon(true);
            return thread;
        }));
        servers.server.start();
        return servers;
    }

    public void stop() {
        server.stop(0);
    }

    /** A reading uploaded by the Wi-Fi module with this MAC: tick, pm25, pm100, co2, voc, lux, temperature, humidity, and optionally iaq and battery. */
    public synchronized void record(String wifiMac, JSONObject reading) throws JSONException {
        readings.computeIfAbsent(wifiMac.toLowerCase(Locale.US), k -> new TreeMap<>()).put(reading.getLong("tick"), reading);
    }

    /** A firmware image for a model, offered with its download path and CRC from then on. */
    public synchronized void publishFirmware(String model, String version, byte[] image) {
        images.put(model, new Object[] {version, image});
    }

    /** The push-notification registration of a token, or null. */
    public synchronized JSONObject token(String token) {
        return tokens.get(token);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            params.putAll(query(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        }
        Object answer;
        try {
            synchronized (this) {
                answer = answer(exchange, host, path, params);
            }
        } catch (JSONException e) {
            answer = null;
        }
        byte[] body = answer instanceof byte[] ? (byte[]) answer
                : answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        String type = answer instanceof String ? "text/html; charset=utf-8" : !(answer instanceof byte[]) ? "application/json; charset=utf-8"
                : path.endsWith(".png") ? "image/png" : "application/octet-stream";
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(HttpExchange exchange, String host, String path, Map<String, String> params) throws JSONException, IOException {
        if (host.equals("www.iot-vendor.example") && path.startsWith(REST)) {
            return rest(path.substring(REST.length()), params);
        }
        if (path.endsWith("/firmware/version.php")) {
            return firmware();
        }
        if (host.equals("api.service.example") && path.equals("/cloud/v1/softwareUpdateMetadata")) {
            String partner = exchange.getRequestHeaders().getFirst("X-aop-partnerId");
            return partner == null || partner.isEmpty() ? null : new JSONObject().put("appVersion", data.getString("wifiFirmware"));
        }
        if (host.equals("firmware.example") && path.startsWith("/iotService/firmware/")) {
            Object[] image = images.get(path.substring("/iotService/firmware/".length()).replaceFirst("-[^-]*\\.bin$", ""));
            return image == null ? null : image[1];
        }
        if (host.equals("help-desk.example")) {
            return helpDesk(path, params);
        }
        if (host.equals("faq.vendor.example") && path.equals("/api/onlinefaq/deptfaq")) {
            return sdkFaq(params);
        }
        return null;
    }

    private Object rest(String endpoint, Map<String, String> params) throws JSONException, IOException {
        if (endpoint.startsWith("knowledgeCenter/thumbnail/")) {
            String colour = data.getJSONObject("thumbnails").optString(endpoint.replaceFirst(".*/(.*)\\.png$", "$1"), null);
            return colour == null ? null : png(Integer.parseInt(colour, 16));
        }
        JSONObject reply = new JSONObject().put("ret", BeltariaService.ServerRet.OK);
        JSONObject invalid = new JSONObject().put("ret", BeltariaService.ServerRet.INVALID_PARAM);
        String mac = params.containsKey("mac") ? params.get("mac").toLowerCase(Locale.US) : null;
        long user = params.containsKey("user_id") ? Long.parseLong(params.get("user_id")) : -1;
        switch (endpoint) {
            case BeltariaService.END_POINT_SAVE_DEVICE: {
                if (user <= 0 || mac == null || mac.isEmpty()) {
                    return invalid;
                }
                JSONObject device = devices.get(mac);
                if (device == null || owners.get(mac) != user) {
                    device = new JSONObject().put("historyFrom", System.currentTimeMillis() / 1000);
                    devices.put(mac, device);
                    owners.put(mac, user);
                }
                for (Map.Entry<String, String> param : params.entrySet()) {
                    if (!param.getKey().equals("user_id")) {
                        device.put(param.getKey(), param.getKey().equals("eddystone") ? new JSONObject(param.getValue()) : param.getValue());
                    }
                }
                for (Iterator<String> keys = device.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    reply.put(key, device.get(key));
                }
                return reply;
            }
            case BeltariaService.END_POINT_QUERY_DEVICE: {
                if (user <= 0) {
                    return invalid;
                }
                JSONArray list = new JSONArray();
                for (Map.Entry<String, JSONObject> device : devices.entrySet()) {
                    if (owners.get(device.getKey()) == user && (mac == null || mac.equals(device.getKey()))) {
                        list.put(withLatest(device.getKey(), new JSONObject(device.getValue().toString())));
                    }
                }
                return reply.put("data", list);
            }
            case BeltariaService.END_POINT_QUERY_DEVICE_HISTORY: {
                if (mac == null || !devices.containsKey(mac) || owners.get(mac) != user) {
                    return invalid;
                }
                long start = params.containsKey("start") ? Long.parseLong(params.get("start")) : Long.MIN_VALUE;
                long end = params.containsKey("end") ? Long.parseLong(params.get("end")) : Long.MAX_VALUE;
                JSONArray history = new JSONArray();
                TreeMap<Long, JSONObject> held = readings.getOrDefault(mac, new TreeMap<>());
                for (JSONObject reading : held.subMap(start, false, end, true).values()) {
                    JSONObject row = new JSONObject();
                    for (String key : new String[] {"tick", "pm100", "pm25", "co2", "voc", "lux", "temperature", "humidity"}) {
                        row.put(key, reading.get(key));
                    }
                    history.put(row);
                }
                return reply.put("history", history);
            }
            case BeltariaService.END_POINT_GET_KNOWLEDGE_CENTER: {
                String language = params.get("language_code");
                JSONObject knowledge = data.getJSONObject("knowledge");
                JSONArray all = language == null ? null : knowledge.optJSONArray(language.replaceFirst("-.*", ""));
                if (all == null) {
                    return invalid;
                }
                String since = params.containsKey("updatedDatetime") ? params.get("updatedDatetime") : "";
                JSONArray categories = new JSONArray();
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("updatedDatetime").compareTo(since) > 0) {
                        categories.put(knowledgeItem(new JSONObject(all.getJSONObject(i).toString())));
                    }
                }
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return reply.put("datetime", format.format(new Date()))
                        .put("data", new JSONObject().put("id", -1).put("category", categories));
            }
            case BeltariaService.END_POINT_SET_NOTIFICATION_TOKEN:
                if (user <= 0 || !params.containsKey("notification_token")) {
                    return invalid;
                }
                tokens.put(params.get("notification_token"), new JSONObject(params));
                return reply;
            case BeltariaService.END_POINT_CLEAR_NOTIFICATION_TOKEN:
                if (!params.containsKey("notification_token")) {
                    return invalid;
                }
                tokens.remove(params.get("notification_token"));
                return reply;
            default:
                return null;
        }
    }

    /** Adds the newest reading of the device, in query.php's form, as "sensors" and "battery". */
    private JSONObject withLatest(String mac, JSONObject device) throws JSONException {
        TreeMap<Long, JSONObject> held = readings.get(mac);
        if (held != null && !held.isEmpty()) {
            JSONObject latest = held.lastEntry().getValue();
            JSONObject sensors = new JSONObject().put("tick", latest.getLong("tick")).put("co2", latest.get("co2"))
                    .put("pm25", latest.get("pm25")).put("pm100", latest.get("pm100")).put("tvoc", latest.get("voc"))
                    .put("temp", latest.get("temperature")).put("hum", latest.get("humidity")).put("lux", latest.get("lux"));
            if (latest.has("iaq")) {
                sensors.put("iaq", latest.get("iaq"));
            }
            device.put("sensors", sensors);
            if (latest.has("battery")) {
                device.put("battery", latest.getJSONObject("battery"));
            }
        }
        return device;
    }

    /** A category, document or event of vendor.json, with its nested items, as the server sends it. */
    private static JSONObject knowledgeItem(JSONObject item) throws JSONException {
        for (String nested : new String[] {"category", "document", "event"}) {
            JSONArray array = item.optJSONArray(nested);
            for (int i = 0; array != null && i < array.length(); i++) {
                knowledgeItem(array.getJSONObject(i));
            }
        }
        if (item.has("thumbnail")) {
            JSONObject binary = new JSONObject().put("thumbnail", new JSONObject().put("n",
                    new JSONObject().put("path", THUMBNAILS + item.remove("thumbnail") + ".png")));
            if (item.has("video")) {
                binary.put("data", new JSONObject().put("path", item.remove("video")));
            }
            item.put("binaryData", binary);
        }
        return item;
    }

    /** The firmware metadata: per model its version, and the download path and CRC of a published image. */
    private JSONObject firmware() throws JSONException {
        JSONObject models = new JSONObject(data.getJSONObject("firmware").toString());
        for (Iterator<String> keys = models.keys(); keys.hasNext(); ) {
            String model = keys.next();
            models.put(model, new JSONObject().put("version", models.getString(model)));
        }
        for (Map.Entry<String, Object[]> image : images.entrySet()) {
            CRC32 crc = new CRC32();
            crc.update((byte[]) image.getValue()[1]);
            String version = (String) image.getValue()[0];
            models.put(image.getKey(), new JSONObject().put("version", version)
                    .put("downloadPath", "https://firmware.example/iotService/firmware/" + image.getKey() + "-" + version + ".bin")
                    .put("crc32", String.format("0x%08x", crc.getValue())));
        }
        return new JSONObject().put("firmware", models);
    }

    private Object helpDesk(String path, Map<String, String> params) throws JSONException {
        JSONObject faq = data.getJSONObject("faq").optJSONObject(String.valueOf(params.get("langcode")));
        if (path.equals("/api/onlinefaq/deptfaq")) {
            JSONArray entries = faq == null ? null : faq.optJSONArray(String.valueOf(params.get("deptid")));
            JSONArray list = new JSONArray();
            for (int i = 0; entries != null && i < entries.length(); i++) {
                list.put(new JSONObject().put("Title", entries.getJSONObject(i).getString("Title")).put("LinkURL",
                        "https://help-desk.example/faq/" + params.get("langcode") + "/" + params.get("deptid") + "/" + i + ".html"));
            }
            return new JSONObject().put("Data", list);
        }
        String[] parts = path.split("/");
        if (parts.length == 5 && parts[1].equals("faq") && data.getJSONObject("faq").has(parts[2])) {
            JSONArray entries = data.getJSONObject("faq").getJSONObject(parts[2]).optJSONArray(parts[3]);
            int index = Integer.parseInt(parts[4].replace(".html", ""));
            if (entries != null && index < entries.length()) {
                JSONObject entry = entries.getJSONObject(index);
                return "<html><body><h3>" + entry.getString("Title") + "</h3><p>" + entry.getString("Answer") + "</p></body></html>";
            }
        }
        return null;
    }

    /** The SDK's FAQ list (FaqHttpClient): the help desk's, with its status, count and item ids. */
    private JSONObject sdkFaq(Map<String, String> params) throws JSONException {
        JSONObject answer = (JSONObject) helpDesk("/api/onlinefaq/deptfaq", params);
        JSONArray list = answer.getJSONArray("Data");
        for (int i = 0; i < list.length(); i++) {
            list.getJSONObject(i).put("FaqID", String.valueOf(i + 1));
        }
        return answer.put("Status", list.length() > 0 ? "Success" : "Failure").put("Total", list.length());
    }

    /** A 96x96 PNG of one colour. */
    private static byte[] png(int rgb) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int[] pixels = new int[96 * 96];
        Arrays.fill(pixels, rgb);
        image.setRGB(0, 0, 96, 96, pixels, 0, 96);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
