package hosts;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the push-notification host (push-prod.example) that the SDK registers a device's
 * push token with and sends messages through: /notifications/v1/registrations (POST a handle, PUT
 * its platform and tags, DELETE it) and /notifications/v1/messages (POST a message to tags); and
 * for the notification hub host (hub.example), from which the service side deletes the same
 * registrations (DELETE /api/register/&lt;id&gt;). A DELETE is authorised by the Base64 of
 * "partnerId:titleId" of a partner and title that PartnerAuthenticator knows, and removes only that
 * partner's registration. A message reaches every registration of the same partner and app that
 * carries one of its tags, and is kept under that registration's handle, the device's push token.
 * VendorServers serves it.
 */
public class PushHost {
    private static final String REGISTRATIONS = "/notifications/v1/registrations";
    /** The notification hub's path of a registration. */
    static final String HUB = "/api/register/";

    /** Registrations by id: partner, app name, handle and tags. */
    private final Map<String, JSONObject> registrations = new LinkedHashMap<>();
    /** The messages that reached each handle. */
    private final Map<String, List<String>> delivered = new HashMap<>();

    /** The messages delivered to the device with this push token, oldest first. */
    public synchronized List<String> messages(String handle) {
        return new ArrayList<>(delivered.getOrDefault(handle, new ArrayList<>()));
    }

    /** The registrations held for a push token. */
    public synchronized int registrations(String handle) throws JSONException {
        int count = 0;
        for (JSONObject registration : registrations.values()) {
            count += registration.getString("Handle").equals(handle) ? 1 : 0;
        }
        return count;
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String partner = String.valueOf(exchange.getRequestHeaders().getFirst("PartnerId"));
        String app = String.valueOf(exchange.getRequestHeaders().getFirst("AppName"));
        String method = exchange.getRequestMethod();
        JSONObject answer = new JSONObject();
        int status;
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (method.equals("DELETE") && (path.startsWith(REGISTRATIONS + "/") || path.startsWith(HUB))) {
                    status = delete(path.substring(path.lastIndexOf('/') + 1), exchange.getRequestHeaders().getFirst("Authorization"));
                } else if (!PartnerAuthenticator.checkPartnerIdValid(partner)) {
                    status = 401;
                } else if (method.equals("POST") && path.equals(REGISTRATIONS)) {
                    String id = UUID.randomUUID().toString();
                    registrations.put(id, new JSONObject().put("partner", partner).put("app", app)
                            .put("Handle", new JSONObject(body).getString("Handle")).put("Tags", new JSONArray()));
                    answer.put("RegistrationId", id);
                    status = 201;
                } else if (method.equals("PUT") && path.startsWith(REGISTRATIONS + "/")) {
                    JSONObject registration = registrations.get(path.substring(REGISTRATIONS.length() + 1));
                    JSONObject update = new JSONObject(body);
                    status = registration == null || !registration.getString("partner").equals(partner) ? 404 : 200;
                    if (status == 200) {
                        registration.put("Platform", update.getString("Platform")).put("Handle", update.getString("Handle"))
                                .put("Tags", update.getJSONArray("Tags"));
                        answer = registration;
                    }
                } else if (method.equals("POST") && path.equals("/notifications/v1/messages")) {
                    JSONObject message = new JSONObject(body);
                    int count = deliver(partner, app, message.getString("Message"), message.getJSONArray("Tags"));
                    answer.put("Delivered", count);
                    status = count > 0 ? 202 : 404;
                } else {
                    status = 404;
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            status = 400;
        }
        byte[] reply = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** Removes a registration of the partner whose known title the Authorization names. */
    private int delete(String id, String authorization) throws JSONException {
        String[] pair = new String(Base64.getDecoder().decode(String.valueOf(authorization)), StandardCharsets.UTF_8).split(":", 2);
        if (pair.length != 2 || !PartnerAuthenticator.checkPartnerIdValid(pair[0]) || !PartnerAuthenticator.checkTitleIdValid(pair[0], pair[1])) {
            return 401;
        }
        JSONObject registration = registrations.get(id);
        if (registration == null || !registration.getString("partner").equals(pair[0])) {
            return 404;
        }
        registrations.remove(id);
        return 200;
    }

    private int deliver(String partner, String app, String message, JSONArray tags) throws JSONException {
        int count = 0;
        for (JSONObject registration : registrations.values()) {
            JSONArray held = registration.getJSONArray("Tags");
            boolean tagged = false;
            for (int i = 0; i < tags.length(); i++) {
                for (int j = 0; j < held.length(); j++) {
                    tagged |= held.getString(j).equals(tags.getString(i));
                }
            }
            if (tagged && registration.getString("partner").equals(partner) && registration.getString("app").equals(app)) {
                delivered.computeIfAbsent(registration.getString("Handle"), h -> new ArrayList<>()).add(message);
                count++;
            }
        }
        return count;
    }
}
