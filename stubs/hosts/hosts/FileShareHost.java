package hosts;

import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdLocalHttp;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the SDK's file-share host (the one FileShare picks outside the production domain):
 * entries made under /api/storefile for a partner's user, listed per user, read, deleted and
 * downloaded. A file comes in blocks to the upload URL that /upload_info gives the entry's user,
 * signed in to the cloud (the ACP credential of the daemon's user info), and is what its /commit
 * names in order. An entry is made only for a partner that PartnerAuthenticator knows, and is gone
 * once it expires (expirationtime_unix). VendorServers serves it with the other vendor hosts.
 */
public class FileShareHost {
    public static final String HOST = "fileshare-c200.pc-test.belvolia.net";
    private static final String PREFIX = "/api/storefile";
    /** How long an entry stays shared, in seconds. */
    private static final long LIFETIME = 7 * 24 * 3600;

    private static final class Entry {
        final JSONObject info;
        /** The signature of the entry's upload URL, and the blocks that came to it. */
        final String signature = UUID.randomUUID().toString();
        final Map<String, byte[]> blocks = new HashMap<>();
        byte[] content;

        Entry(JSONObject info) {
            this.info = info;
        }
    }

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private int nextId = 1;

    void serve(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        Map<String, String> query = CcdLocalHttp.query(exchange.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        int status;
        Object answer;
        try {
            synchronized (this) {
                entries.values().removeIf(FileShareHost::expired);
                Entry entry = path.length > 1 ? entries.get(path[1]) : null;
                if (path.length == 4 && path[1].equals("user") && method.equals("GET")) {
                    JSONArray list = new JSONArray();
                    for (Entry each : entries.values()) {
                        if (each.info.getString("partnerid").equals(path[2]) && each.info.getString("userid").equals(path[3])) {
                            list.put(each.info);
                        }
                    }
                    answer = list;
                } else if (path.length == 1 && method.equals("POST")) {
                    answer = create(new JSONObject(new String(body, StandardCharsets.UTF_8)));
                } else if (entry == null) {
                    answer = error(404, "no such file");
                } else if (path.length == 2 && method.equals("DELETE")) {
                    entries.remove(path[1]);
                    answer = new JSONObject();
                } else if (path.length == 2 && method.equals("GET")) {
                    answer = entry.content == null ? error(404, "the file is not uploaded") : entry.content;
                } else if (path.length == 3 && path[2].equals("metadata") && method.equals("GET")) {
                    answer = entry.info;
                } else if (path.length == 3 && path[2].equals("upload_info") && method.equals("GET")) {
                    answer = uploadInfo(entry, exchange.getRequestHeaders().getFirst("X-acp-credential"),
                            exchange.getRequestHeaders().getFirst("X-acp-userid"));
                } else if (path.length == 3 && path[2].equals("block") && method.equals("PUT")) {
                    if (!entry.signature.equals(query.get("sig")) || !query.containsKey("blockid")) {
                        answer = error(403, "the upload URL is not signed for this file");
                    } else {
                        entry.blocks.put(query.get("blockid"), body);
                        answer = reply(201, "");
                    }
                } else if (path.length == 3 && path[2].equals("commit") && method.equals("PUT")) {
                    answer = commit(entry, new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("blockidlist"));
                } else {
                    answer = error(405, "no such operation");
                }
            }
            status = answer instanceof Object[] ? (Integer) ((Object[]) answer)[0] : 200;
            answer = answer instanceof Object[] ? ((Object[]) answer)[1] : answer;
        } catch (JSONException e) {
            status = 400;
            answer = CcdLocalHttp.error(e.getMessage());
        }
        byte[] reply = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json");
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Object create(JSONObject request) throws JSONException {
        String name = request.optString("filename");
        if (name.isEmpty() || request.optLong("userid") <= 0) {
            return error(400, "userid and filename are required");
        }
        if (!PartnerAuthenticator.checkPartnerIdValid(request.optString("partnerid"))) {
            return error(401, "unknown partner");
        }
        String fileId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis() / 1000;
        JSONObject info = new JSONObject().put("id", nextId++).put("fileid", fileId).put("filename", name).put("filesize", 0)
                .put("userid", String.valueOf(request.getLong("userid"))).put("partnerid", request.getString("partnerid"))
                .put("createtime_unix", String.valueOf(now)).put("expirationtime_unix", String.valueOf(now + LIFETIME))
                .put("url", "https://" + HOST + PREFIX + "/" + fileId);
        entries.put(fileId, new Entry(info));
        return info;
    }

    private static boolean expired(Entry entry) {
        return Long.parseLong(entry.info.optString("expirationtime_unix")) <= System.currentTimeMillis() / 1000;
    }

    /** The signed upload URL, for the entry's own user signed in to the cloud. */
    private Object uploadInfo(Entry entry, String credential, String userId) throws JSONException {
        long user = CcdCloud.of(RuntimeEnvironment.getApplication()).userOf(credential);
        if (user == 0 || !String.valueOf(user).equals(userId) || !entry.info.getString("userid").equals(userId)) {
            return error(401, "not signed in as the file's user");
        }
        return new JSONObject().put("url", "https://" + HOST + PREFIX + "/" + entry.info.getString("fileid")
                + "/block?sig=" + entry.signature + "&blockid=");
    }

    /** The file becomes its blocks in the listed order. */
    private Object commit(Entry entry, JSONArray blockIds) throws JSONException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (int i = 0; i < blockIds.length(); i++) {
            byte[] block = entry.blocks.get(blockIds.getString(i));
            if (block == null) {
                return error(400, "no block " + blockIds.getString(i));
            }
            content.write(block, 0, block.length);
        }
        entry.content = content.toByteArray();
        entry.blocks.clear();
        entry.info.put("filesize", entry.content.length);
        return entry.info;
    }

    private static Object[] reply(int status, Object body) {
        return new Object[] {status, body};
    }

    private static Object[] error(int status, String message) {
        return reply(status, CcdLocalHttp.error(message));
    }
}
