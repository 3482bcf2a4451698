package com.galdador.android_services;

import static com.galdador.android_services.CcdLocalHttp.body;
import static com.galdador.android_services.CcdLocalHttp.decode;
import static com.galdador.android_services.CcdLocalHttp.error;
import static com.galdador.android_services.CcdLocalHttp.query;
import static com.galdador.android_services.CcdLocalHttp.reply;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the daemon's cloud documents service ("/clouddoc" on its local HTTP server) and the
 * user's documents in the cloud: each a file under the app's files (clouddocs/&lt;user id&gt;/&lt;name&gt;),
 * with the component id, revision and last change that it keeps of it. It lists them (/dir), gives
 * a document's metadata (/filemetadata/&lt;name&gt;), moves and deletes them (/file/&lt;name&gt;), and
 * takes uploads of this device's files as async requests (/async) whose status it reports, and
 * cancels them (POST /async/&lt;id&gt;). Uploads wait while the device doesn't sync (its power mode).
 */
final class CcdCloudDocs {
    private static final class Doc {
        final long compId;
        long revision;
        long lastChanged;

        Doc(long compId) {
            this.compId = compId;
        }
    }

    private final File mRoot;
    /** Each user's documents by name. */
    private final Map<Long, TreeMap<String, Doc>> mDocs = new HashMap<>();
    private final Map<String, CcdRemoteFiles.Upload> mUploads = new ConcurrentHashMap<>();
    private long mNextId = 1;
    private boolean mSyncing = true;

    CcdCloudDocs(Context context) {
        mRoot = new File(context.getApplicationContext().getFilesDir(), "clouddocs");
    }

    /** Whether the device syncs: while it doesn't, new uploads wait; when it does again, they start. */
    synchronized void sync(boolean sync) {
        mSyncing = sync;
        for (CcdRemoteFiles.Upload upload : mUploads.values()) {
            if (sync && upload.getState() == Thread.State.NEW) {
                upload.start();
            }
        }
    }

    /** The file of a user's document, or null for a name that is no plain file name. */
    private File file(long userId, String name) {
        File dir = new File(mRoot, String.valueOf(userId));
        dir.mkdirs();
        return name == null || name.isEmpty() || name.contains("/") || name.startsWith(".") ? null : new File(dir, name);
    }

    /** The named document when the query's compId (and revision, if given) are its own. */
    private static Doc find(Map<String, Doc> docs, String name, Map<String, String> query) {
        Doc doc = name == null ? null : docs.get(name);
        boolean matches = doc != null && String.valueOf(doc.compId).equals(query.get("compId"))
                && (!query.containsKey("revision") || String.valueOf(doc.revision).equals(query.get("revision")));
        return matches ? doc : null;
    }

    private JSONObject revision(long userId, String name, Doc doc) throws JSONException {
        return new JSONObject().put("revision", doc.revision).put("lastChanged", doc.lastChanged)
                .put("size", file(userId, name).length());
    }

    synchronized void serve(HttpExchange x, CcdCloud.Session session) throws IOException, JSONException {
        String[] part = x.getRequestURI().getRawPath().split("/", 4);
        String request = (part.length > 2 ? part[2] : "") + " " + x.getRequestMethod();
        String name = part.length > 3 ? decode(part[3]) : null;
        long userId = session.user.id;
        TreeMap<String, Doc> docs = mDocs.computeIfAbsent(userId, id -> new TreeMap<>());
        Map<String, String> query = query(x);
        Doc doc = find(docs, name, query);
        switch (request) {
            case "dir GET":
                List<String> names = new ArrayList<>(docs.keySet());
                if ("time".equals(query.get("sortBy"))) {
                    names.sort(Comparator.comparing(n -> docs.get(n).lastChanged));
                }
                int index = Math.min(names.size(), Integer.parseInt(query.getOrDefault("index", "0")));
                int max = Integer.parseInt(query.getOrDefault("max", String.valueOf(names.size())));
                JSONArray list = new JSONArray();
                for (String n : names.subList(index, Math.min(names.size(), index + max))) {
                    list.put(new JSONObject().put("name", n).put("type", "file").put("compId", docs.get(n).compId)
                            .put("latestRevision", revision(userId, n, docs.get(n))));
                }
                reply(x, 200, new JSONObject().put("numOfFiles", names.size()).put("fileList", list).toString());
                break;
            case "filemetadata GET":
                reply(x, doc == null ? 404 : 200, doc == null ? error("no such document") : new JSONObject().put("name", name)
                        .put("compId", doc.compId).put("revisionList", new JSONArray().put(revision(userId, name, doc))).toString());
                break;
            case "file DELETE":
                if (doc != null) {
                    file(userId, name).delete();
                    docs.remove(name);
                }
                reply(x, doc == null ? 404 : 200, doc == null ? error("no such document") : "{}");
                break;
            case "file POST":
                Doc old = find(docs, query.get("moveFrom"), query);
                if (old == null || file(userId, name) == null) {
                    reply(x, 404, error("no such document"));
                } else if (docs.containsKey(name)) {
                    reply(x, 409, error("a document has the new name"));
                } else {
                    file(userId, query.get("moveFrom")).renameTo(file(userId, name));
                    docs.put(name, docs.remove(query.get("moveFrom")));
                    reply(x, 200, new JSONObject().put("name", name).put("compId", old.compId)
                            .put("revisionList", new JSONArray().put(revision(userId, name, old))).toString());
                }
                break;
            case "async POST":
                CcdRemoteFiles.Upload cancelled = name == null ? null : mUploads.get(name);
                if (name == null) {
                    upload(x, userId, docs);
                } else if (cancelled == null || cancelled.userId != userId) {
                    reply(x, 404, error("no such request"));
                } else if (cancelled.cancel()) {
                    reply(x, 200, "{}");
                } else {
                    reply(x, 409, error("the upload has ended"));
                }
                break;
            case "async GET":
                CcdRemoteFiles.Upload upload = name == null ? null : mUploads.get(name);
                if (name == null) {
                    reply(x, 200, new JSONObject().put("requestList", CcdRemoteFiles.Upload.list(mUploads, userId)).toString());
                } else {
                    reply(x, upload == null || upload.userId != userId ? 404 : 200,
                            upload == null || upload.userId != userId ? error("no such request") : upload.status().toString());
                }
                break;
            default:
                reply(x, 404, error("no such operation"));
        }
    }

    /**
     * A new document (no compId; its name is free), or a new revision of one (its compId, and the
     * baseRevision that it was made from, if given, still the latest); 201 with the request's id
     * in Location.
     */
    private void upload(HttpExchange x, long userId, Map<String, Doc> docs) throws IOException, JSONException {
        JSONObject in = body(x);
        String name = in.optString("name");
        File content = new File(in.optString("contentPath"));
        Doc doc = docs.get(name);
        if (file(userId, name) == null || !content.isFile()) {
            reply(x, 400, error("no such content, or not a document name"));
        } else if (in.has("compId") && (doc == null || doc.compId != in.getLong("compId"))) {
            reply(x, 404, error("no such document"));
        } else if (in.has("compId") ? in.has("baseRevision") && in.getLong("baseRevision") != doc.revision : doc != null) {
            reply(x, 409, error("the document has changed"));
        } else {
            long lastChanged = in.getLong("lastChanged");
            CcdRemoteFiles.Upload upload = new CcdRemoteFiles.Upload(mNextId++, userId, name, content, file(userId, name), this, () -> {
                Doc saved = docs.computeIfAbsent(name, n -> new Doc(mNextId++));
                saved.revision++;
                saved.lastChanged = lastChanged;
            });
            mUploads.put(String.valueOf(upload.id), upload);
            if (mSyncing) {
                upload.start();
            }
            x.getResponseHeaders().set("Location", String.valueOf(upload.id));
            reply(x, 201, "{}");
        }
    }
}
