package hosts;

import android.util.Base64;

import com.galdador.aop.accounts.PartnerAuthenticator;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the notification hub host (hub.example) that the SDK's service side removes a
 * device's push registration from: DELETE /api/register/&lt;id&gt;, authorised by the Base64 of
 * "partnerId:titleId" of a partner and title that PartnerAuthenticator knows. It keeps the
 * registrations by id with the partner that made them; a registration is made with
 * {@link #register}, as the push host's registration does. VendorServers serves it.
 */
public class NotificationHub {
    public static final String HOST = "hub.example";

    /** A device's registration: the partner that made it, its push handle and tags. */
    public static final class Registration {
        public final String partnerId, handle;
        public final List<String> tags;

        Registration(String partnerId, String handle, List<String> tags) {
            this.partnerId = partnerId;
            this.handle = handle;
            this.tags = tags;
        }
    }

    public final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    /** Registers a device's push handle for a partner; returns the registration id. */
    public String register(String partnerId, String handle, List<String> tags) {
        String id = UUID.randomUUID().toString();
        registrations.put(id, new Registration(partnerId, handle, tags));
        return id;
    }

    void serve(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String id = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring("/api/register/".length()), StandardCharsets.UTF_8);
        String partnerId = partner(exchange.getRequestHeaders().getFirst("Authorization"));
        Registration registration = registrations.get(id);
        int status;
        if (!HOST.equals(exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", ""))
                || !"DELETE".equals(exchange.getRequestMethod())) {
            status = 404;
        } else if (partnerId == null) {
            status = 401;
        } else if (registration == null || !registration.partnerId.equals(partnerId)) {
            status = 404;
        } else {
            registrations.remove(id);
            status = 200;
        }
        byte[] body = ("{\"status\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The partner of a valid "partnerId:titleId" authorisation, or null. */
    private static String partner(String authorization) {
        if (authorization == null) {
            return null;
        }
        String[] pair;
        try {
            pair = new String(Base64.decode(authorization, Base64.NO_WRAP), StandardCharsets.UTF_8).split(":", 2);
        } catch (IllegalArgumentException e) {
            return null;
        }
        return pair.length == 2 && PartnerAuthenticator.checkPartnerIdValid(pair[0])
                && PartnerAuthenticator.checkTitleIdValid(pair[0], pair[1]) ? pair[0] : null;
    }
}
