package com.galdador.android_services;

import static com.galdador.android_services.CcdLocalHttp.error;

import com.belvolia.android_services.IHttpServiceCallback;

import belvolia.gvm.pb.CcdiRpc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the cloud's relay of device-to-device HTTP (HttpService, HttpServiceIOStream),
 * reached through the daemon's HTTP carrier ({@link Ccd}). A device registers the local service
 * that answers its commands with POST /self/v1/commands ({"ipAddr", "port"}; the answer holds its
 * commandId) and drops it with DELETE /self/v1/commands/&lt;commandId&gt;. Another device of the
 * account reaches the latest one registered through /peer/v1/devices/&lt;id&gt;/commands/&lt;path&gt;
 * (the request, with its method and body, goes on to http://ipAddr:port/&lt;path&gt; and the
 * answer comes back) or /peer/v1/devices/&lt;id&gt;/iostreams/&lt;path&gt; (a GET whose answer is
 * streamed, its status line and headers first). A device that is not linked, or has no service, is
 * not found (404); one that is offline is unavailable (503); a service that can't be reached is a
 * bad gateway (502).
 */
final class CcdPeerHttp {
    private static final String COMMANDS = "/self/v1/commands";

    private final CcdCloud mCloud;
    /** The services that each device has registered, by device id, then command id. */
    private final Map<Long, Map<String, String>> mServices = new LinkedHashMap<>();
    private long mNextId = 1;

    CcdPeerHttp(CcdCloud cloud) {
        mCloud = cloud;
    }

    static boolean serves(String uri) {
        return uri.matches("/self/v1/commands(/[^/?]+)?|/peer/v1/devices/\\d+/(commands|iostreams)(/.*)?");
    }

    /** One request; returns its status and puts the answer in response[0]. */
    int http(CcdCloud.Session session, String method, String uri, byte[] body, String[] response) {
        try {
            if (uri.startsWith(COMMANDS)) {
                return command(session, method, uri, body, response);
            }
            HttpURLConnection connection = open(session, method, uri);
            if (body != null && body.length > 0 && !"GET".equals(method)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                if (in != null) {
                    in.transferTo(answer);
                }
            }
            response[0] = answer.toString(StandardCharsets.UTF_8);
            return status;
        } catch (CcdCloud.Refused e) {
            response[0] = error(e.getMessage());
            return e.status;
        } catch (IOException e) {
            response[0] = error("the device's service can't be reached: " + e.getMessage());
            return 502;
        } catch (JSONException | NumberFormatException e) {
            response[0] = error(e.getMessage());
            return 400;
        }
    }

    /** A GET whose answer goes to the callback a chunk at a time (an IO stream's status and headers first), until cancelled. */
    int stream(CcdCloud.Session session, String uri, IHttpServiceCallback callback, AtomicBoolean cancelled)
            throws android.os.RemoteException {
        try {
            HttpURLConnection connection = open(session, "GET", uri);
            int status = connection.getResponseCode();
            if (uri.split("/")[5].equals("iostreams")) {
                StringBuilder header = new StringBuilder("HTTP/1.1 " + status + " " + connection.getResponseMessage() + "\r\n");
                for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                    for (String value : field.getKey() == null ? List.<String>of() : field.getValue()) {
                        header.append(field.getKey()).append(": ").append(value).append("\r\n");
                    }
                }
                callback.cbFunc(header.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int n; in != null && !cancelled.get() && (n = in.read(buffer)) > 0; ) {
                    callback.cbFunc(Arrays.copyOf(buffer, n));
                }
            }
            return status;
        } catch (CcdCloud.Refused e) {
            return e.status;
        } catch (IOException e) {
            return 502;
        }
    }

    /** Registers (POST) or unregisters (DELETE .../id) a service of the session's device. */
    private synchronized int command(CcdCloud.Session session, String method, String uri, byte[] body, String[] response)
            throws JSONException {
        Map<String, String> services = mServices.computeIfAbsent(session.device.id, id -> new LinkedHashMap<>());
        if ("POST".equals(method) && uri.equals(COMMANDS)) {
            JSONObject request = new JSONObject(new String(body == null ? new byte[0] : body, StandardCharsets.UTF_8));
            String id = String.valueOf(mNextId++);
            services.put(id, request.optString("ipAddr", InetAddress.getLoopbackAddress().getHostAddress())
                    + ":" + request.getInt("port"));
            response[0] = new JSONObject().put("commandId", id).toString();
            return 200;
        }
        if ("DELETE".equals(method) && services.remove(uri.substring(COMMANDS.length() + 1)) != null) {
            response[0] = "{}";
            return 200;
        }
        response[0] = error("no such command service");
        return 404;
    }

    /** The connection to the service that the request names; refused with the HTTP status. */
    private HttpURLConnection open(CcdCloud.Session session, String method, String uri) throws IOException, CcdCloud.Refused {
        String[] parts = uri.split("/", 7);
        long deviceId = Long.parseLong(parts[4]);
        CcdiRpc.LinkedDeviceInfo device = mCloud.media.linked(session, deviceId);
        String address;
        synchronized (this) {
            Map<String, String> services = mServices.get(deviceId);
            address = services == null || services.isEmpty() ? null : services.values().toArray(new String[0])[services.size() - 1];
        }
        if (device == null || address == null) {
            throw new CcdCloud.Refused(404, device == null ? "no such device" : "the device has no command service");
        }
        if (device.getConnectionStatus().getState() != CcdiRpc.DeviceConnectionState_t.DEVICE_CONNECTION_ONLINE) {
            throw new CcdCloud.Refused(503, "the device is offline");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + address + "/" + (parts.length > 6 ? parts[6] : ""))
                .openConnection();
        connection.setRequestMethod(method);
        return connection;
    }
}
