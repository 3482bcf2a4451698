package com.galdador.android_services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import belvolia.gvm.pb.CcdiRpc;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native daemon's local HTTP server on 127.0.0.1, whose address GetLocalHttpInfo
 * gives (urlPrefix) with the session handle and service ticket of the signed-in session. A request
 * is served only when its x-ac-userId, x-ac-sessionHandle and x-ac-serviceTicket headers are the
 * current session's, else it is refused with 401; then the route registered for its path prefix
 * answers it. The server starts and stops with the daemon.
 */
public final class CcdLocalHttp {
    /** Answers the requests under one path prefix, for the signed-in session that sent them. */
    interface Route {
        void serve(HttpExchange exchange, CcdCloud.Session session) throws IOException, JSONException;
    }

    private final Supplier<CcdCloud.Session> mSession;
    private final Map<String, Route> mRoutes = new ConcurrentHashMap<>();
    /** Each session's handle and service ticket. */
    private final Map<CcdCloud.Session, String[]> mTickets = new WeakHashMap<>();
    private long mNextHandle = 1;
    private HttpServer mServer;

    CcdLocalHttp(Supplier<CcdCloud.Session> session) {
        mSession = session;
    }

    /** Serves the paths that are prefix or start with prefix and a slash. */
    void route(String prefix, Route route) {
        mRoutes.put(prefix, route);
    }

    synchronized void start() {
        if (mServer == null) {
            mServer = listen(this::handle, Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "CcdLocalHttp");
                thread.setDaemon(true);
                return thread;
            }));
        }
    }

    /** A started server on 127.0.0.1 at a free port, the handler answering every path on the executor (null: the server's own thread). */
    static HttpServer listen(HttpHandler handler, Executor executor) {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", handler);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    /** GetLocalHttpInfo's answer for the session: where the server listens, the session's handle and ticket. */
    synchronized void info(CcdCloud.Session session, CcdiRpc.GetLocalHttpInfoOutput.Builder out) {
        if (mServer != null) {
            out.setUrlPrefix(urlPrefix());
        }
        String[] ticket = tickets(session);
        out.setSessionHandle(ticket[0]).setServiceTicket(ticket[1]);
    }

    /** Where the server listens (while it runs), which starts the URLs of its paths. */
    synchronized String urlPrefix() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    private synchronized String[] tickets(CcdCloud.Session session) {
        return mTickets.computeIfAbsent(session, s -> new String[] {String.valueOf(mNextHandle++), UUID.randomUUID().toString()});
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            CcdCloud.Session session = mSession.get();
            String[] ticket = session == null ? null : tickets(session);
            String path = x.getRequestURI().getRawPath();
            Route route = null;
            for (Map.Entry<String, Route> entry : mRoutes.entrySet()) {
                if (path.equals(entry.getKey()) || path.startsWith(entry.getKey() + "/")) {
                    route = entry.getValue();
                }
            }
            if (ticket == null || !String.valueOf(session.user.id).equals(x.getRequestHeaders().getFirst("x-ac-userId"))
                    || !ticket[0].equals(x.getRequestHeaders().getFirst("x-ac-sessionHandle"))
                    || !ticket[1].equals(x.getRequestHeaders().getFirst("x-ac-serviceTicket"))) {
                reply(x, 401, error("not this session's credentials"));
            } else if (route == null) {
                reply(x, 404, error("no such service"));
            } else {
                route.serve(x, session);
            }
        } catch (JSONException e) {
            reply(x, 400, error(e.getMessage()));
        } catch (RuntimeException e) {
            reply(x, 500, error(String.valueOf(e)));
        } finally {
            x.close();
        }
    }

    /** Sends the status and a body (JSON unless the route set another type). */
    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static String error(String message) {
        try {
            return new JSONObject().put("errMsg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The request's query parameters, decoded. */
    static Map<String, String> query(HttpExchange exchange) {
        return query(exchange.getRequestURI().getRawQuery());
    }

    /** The parameters of a query string or form body (null for none), decoded; a bare name has "". */
    public static Map<String, String> query(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
        }
        return query;
    }

    /** A path segment or query value as the SDK's URLEncoder wrote it. */
    static String decode(String raw) {
        return URLDecoder.decode(raw, StandardCharsets.UTF_8);
    }

    static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }
}
