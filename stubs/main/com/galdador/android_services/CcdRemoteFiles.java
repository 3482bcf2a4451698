/*
 * Dispatches each /rf request by its second path segment. Async requests go to the upload threads.
 * Every other request first resolves the dataset id to a device folder and then the decoded path
 * to a file inside that folder, refusing any path that climbs out of it. Attribute bits are kept
 * in a map keyed by absolute path, which deletes, moves and copies carry along with the tree.
 * Searches are run whole at begin and kept by id for paging. All of this runs under the instance
 * lock, which the upload threads also take to finish or cancel.
 */
package com.galdador.android_services;

import static com.galdador.android_services.CcdLocalHttp.body;
import static com.galdador.android_services.CcdLocalHttp.decode;
import static com.galdador.android_services.CcdLocalHttp.error;
import static com.galdador.android_services.CcdLocalHttp.query;
import static com.galdador.android_services.CcdLocalHttp.reply;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the daemon's remote file service ("/rf" on its local HTTP server, "/media_rf"
 * alike) and for the user's drives in the cloud behind it. Each storage node of the user with
 * remote file access ({@link CcdDatasets}: this phone, a PC that links with
 * {@link CcdDatasets#addStorage}) shares one drive, its "Device Storage" dataset there, which is a
 * folder under the app's files (drives/&lt;device id&gt;, {@link #folder}). It serves over HTTP the
 * directories (/dir), files (/file), their metadata and attributes (/filemetadata), searches
 * (/search) and async uploads of this device's files (/async), from those folders and what it keeps
 * of them (attributes, searches, uploads).
 */
public final class CcdRemoteFiles {
    private static final String[] FLAGS = {"isReadOnly", "isHidden", "isSystem", "isArchive"};

    private final CcdCloud mCloud;
    private final File mRoot;
    /** The attributes set on files and folders, a bit for each of FLAGS. */
    private final Map<Path, Integer> mFlags = new HashMap<>();
    private final Map<String, Search> mSearches = new HashMap<>();
    private final Map<String, Upload> mUploads = new ConcurrentHashMap<>();
    private long mNextId = 1;

    CcdRemoteFiles(CcdCloud cloud, Context context) {
        mCloud = cloud;
        mRoot = root(context);
    }

    private static File root(Context context) {
        return new File(context.getApplicationContext().getFilesDir(), "drives");
    }

    /** The folder that holds the files of a device's drive. */
    public static File folder(Context context, long deviceId) {
        File drive = new File(root(context), String.valueOf(deviceId));
        drive.mkdirs();
        return drive;
    }

    /** The folder of the user's drive with this dataset id, or null. */
    private File drive(CcdCloud.Session session, String datasetId) {
        long device = datasetId.matches("\\d{1,18}") ? mCloud.datasets.driveDevice(session, Long.parseLong(datasetId)) : 0;
        if (device == 0) {
            return null;
        }
        File drive = new File(mRoot, String.valueOf(device));
        drive.mkdirs();
        return drive;
    }

    /** The file at a path of the drive (a leading slash or none), or null when the path leaves the drive. */
    private static File file(File drive, String path) {
        Path root = drive.toPath().toAbsolutePath().normalize();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        return file.startsWith(root) ? file.toFile() : null;
    }

    /** /rf/&lt;operation&gt;/&lt;dataset id&gt;/&lt;path, URL-encoded&gt;, and /rf/async[/&lt;id&gt;]. */
    synchronized void serve(HttpExchange x, CcdCloud.Session session) throws IOException, JSONException {
        String[] part = x.getRequestURI().getRawPath().split("/", 5);
        String operation = part.length > 2 ? part[2] : "";
        if (operation.equals("async")) {
            async(x, session, part.length > 3 ? part[3] : null);
            return;
        }
        File drive = part.length > 3 ? drive(session, part[3]) : null;
        String path = part.length > 4 ? decode(part[4]) : "";
        File file = drive == null ? null : file(drive, path);
        if (operation.equals("search")) {
            search(x, session, drive, path);
        } else if (file == null) {
            reply(x, 404, error("no such dataset"));
        } else if (operation.equals("dir")) {
            directory(x, drive, file);
        } else if (operation.equals("file")) {
            file(x, drive, file);
        } else if (operation.equals("filemetadata")) {
            metadata(x, file);
        } else {
            reply(x, 404, error("no such operation"));
        }
    }

    private void directory(HttpExchange x, File drive, File dir) throws IOException, JSONException {
        switch (x.getRequestMethod()) {
            case "GET":
                if (!dir.isDirectory()) {
                    reply(x, 404, error("no such directory"));
                    return;
                }
                Map<String, String> query = query(x);
                List<File> files = new ArrayList<>(Arrays.asList(dir.listFiles()));
                files.sort("time".equals(query.get("sortBy")) ? Comparator.comparing(File::lastModified)
                        : "size".equals(query.get("sortBy")) ? Comparator.comparing(File::length) : Comparator.comparing(File::getName));
                int index = Integer.parseInt(query.getOrDefault("index", "0"));
                int max = Integer.parseInt(query.getOrDefault("max", String.valueOf(files.size())));
                JSONArray list = new JSONArray();
                for (File file : files.subList(Math.min(index, files.size()), Math.min(index + max, files.size()))) {
                    list.put(info(file));
                }
                reply(x, 200, new JSONObject().put("fileList", list).toString());
                break;
            case "PUT":
                if (dir.exists()) {
                    reply(x, 409, error("the path exists"));
                } else if (!dir.getParentFile().isDirectory()) {
                    reply(x, 404, error("no parent directory"));
                } else {
                    reply(x, dir.mkdir() ? 200 : 500, "{}");
                }
                break;
            case "DELETE":
                if (!dir.isDirectory()) {
                    reply(x, 404, error("no such directory"));
                    return;
                }
                try (Stream<Path> tree = Files.walk(dir.toPath())) {
                    tree.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
                moveFlags(dir.toPath(), null, false);
                reply(x, 200, "{}");
                break;
            default:
                transfer(x, drive, dir, true);
        }
    }

    private void file(HttpExchange x, File drive, File file) throws IOException {
        switch (x.getRequestMethod()) {
            case "GET":
                if (!file.isFile()) {
                    reply(x, 404, error("no such file"));
                    return;
                }
                String range = x.getRequestHeaders().getFirst("Range");
                long from = range == null ? 0 : Math.min(file.length(), Long.parseLong(range.replaceAll("^bytes=(\\d+)-.*$", "$1")));
                x.getResponseHeaders().set("Content-Type", "application/octet-stream");
                if (from > 0) {
                    x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length() - 1) + "/" + file.length());
                }
                x.sendResponseHeaders(from > 0 ? 206 : 200, file.length() == from ? -1 : file.length() - from);
                try (InputStream in = new FileInputStream(file)) {
                    in.skip(from);
                    in.transferTo(x.getResponseBody());
                }
                break;
            case "DELETE":
                if (!file.isFile()) {
                    reply(x, 404, error("no such file"));
                    return;
                }
                file.delete();
                moveFlags(file.toPath(), null, false);
                reply(x, 200, "{}");
                break;
            default:
                transfer(x, drive, file, false);
        }
    }

    /** POST to the new path with copyFrom or moveFrom naming the file or directory that it comes from. */
    private void transfer(HttpExchange x, File drive, File target, boolean directory) throws IOException {
        Map<String, String> query = query(x);
        boolean move = query.containsKey("moveFrom");
        String from = move ? query.get("moveFrom") : query.get("copyFrom");
        File source = from == null ? null : file(drive, from);
        if (!"POST".equals(x.getRequestMethod()) || source == null || (directory ? !source.isDirectory() : !source.isFile())) {
            reply(x, 404, error("no such " + (directory ? "directory" : "file")));
        } else if (target.exists()) {
            reply(x, 409, error("the new path exists"));
        } else if (!target.getParentFile().isDirectory()) {
            reply(x, 404, error("no parent directory"));
        } else if (move) {
            Files.move(source.toPath(), target.toPath());
            moveFlags(source.toPath(), target.toPath(), false);
            reply(x, 200, "{}");
        } else {
            try (Stream<Path> tree = Files.walk(source.toPath())) {
                for (Path path : (Iterable<Path>) tree::iterator) {
                    Files.copy(path, target.toPath().resolve(source.toPath().relativize(path)));
                }
            }
            moveFlags(source.toPath(), target.toPath(), true);
            reply(x, 200, "{}");
        }
    }

    /** Carries the attributes of a tree to its new place (none: forgets them), keeping or dropping the old ones. */
    private void moveFlags(Path from, Path to, boolean keep) {
        for (Path path : new ArrayList<>(mFlags.keySet())) {
            if (path.startsWith(from)) {
                int flags = keep ? mFlags.get(path) : mFlags.remove(path);
                if (to != null) {
                    mFlags.put(to.resolve(from.relativize(path)), flags);
                }
            }
        }
    }

    private void metadata(HttpExchange x, File file) throws IOException, JSONException {
        if (!file.exists()) {
            reply(x, 404, error("no such path"));
        } else if ("PUT".equals(x.getRequestMethod())) {
            JSONObject in = body(x);
            int flags = 0;
            for (int i = 0; i < FLAGS.length; i++) {
                flags |= in.optBoolean(FLAGS[i]) ? 1 << i : 0;
            }
            mFlags.put(file.toPath(), flags);
            reply(x, 200, "{}");
        } else {
            reply(x, 200, info(file).toString());
        }
    }

    private JSONObject info(File file) throws JSONException {
        JSONObject info = new JSONObject().put("name", file.getName()).put("type", file.isDirectory() ? "dir" : "file")
                .put("lastChanged", file.lastModified() / 1000).put("size", file.isFile() ? file.length() : 0)
                .put("isAllowed", true);
        int flags = mFlags.getOrDefault(file.toPath(), 0);
        for (int i = 0; i < FLAGS.length; i++) {
            info.put(FLAGS[i], (flags & 1 << i) != 0);
        }
        return info;
    }

    /** A search's results, with the start of the last page asked for and how many were handed out. */
    private static final class Search {
        final long userId;
        final List<JSONObject> results = new ArrayList<>();
        int lastStart;
        int returned;

        Search(long userId) {
            this.userId = userId;
        }
    }

    /** search/&lt;dataset&gt;/begin (the search runs at once), get (a page of results) and end; errors as {"err": code}. */
    private void search(HttpExchange x, CcdCloud.Session session, File drive, String command) throws IOException, JSONException {
        Map<String, String> query = query(x);
        Search search = mSearches.get(query.get("searchQueueId"));
        if (drive == null) {
            reply(x, 400, "{\"err\":\"-14532\"}");
        } else if (command.equals("begin")) {
            JSONObject in = body(x);
            File dir = file(drive, in.optString("path"));
            if (dir == null || !dir.isDirectory()) {
                reply(x, 400, "{\"err\":\"-14533\"}");
                return;
            }
            StringBuilder regex = new StringBuilder();
            for (char c : in.optString("searchString").toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            boolean wildcards = in.optString("searchString").matches(".*[*?].*");
            Pattern pattern = Pattern.compile(wildcards ? regex.toString() : ".*" + regex + ".*", Pattern.CASE_INSENSITIVE);
            search = new Search(session.user.id);
            try (Stream<Path> tree = Files.walk(dir.toPath(), in.optBoolean("recursive") ? Integer.MAX_VALUE : 1)) {
                for (Path path : (Iterable<Path>) tree.sorted()::iterator) {
                    if (!path.equals(dir.toPath()) && pattern.matcher(path.getFileName().toString()).matches()) {
                        search.results.add(info(path.toFile()).put("path", drive.toPath().toAbsolutePath().normalize().relativize(path).toString()));
                    }
                }
            }
            String id = String.valueOf(mNextId++);
            mSearches.put(id, search);
            reply(x, 200, new JSONObject().put("searchQueueId", Long.parseLong(id)).toString());
        } else if (search == null || search.userId != session.user.id) {
            reply(x, 400, "{\"err\":\"-14537\"}");
        } else if (command.equals("end")) {
            mSearches.remove(query.get("searchQueueId"));
            reply(x, 200, "{}");
        } else {
            int start = Integer.parseInt(query.getOrDefault("startIndex", "0"));
            int end = Math.min(search.results.size(), start + Integer.parseInt(query.getOrDefault("maxPageSize", "0")));
            if (start < search.lastStart || start > search.returned) {
                reply(x, 400, start < search.lastStart ? "{\"err\":\"-14538\"}" : "{\"err\":\"-14539\"}");
                return;
            }
            search.lastStart = start;
            search.returned = Math.max(search.returned, end);
            JSONArray page = new JSONArray(search.results.subList(Math.min(start, end), end));
            // the SDK reads backslashes as spaces: the paths' slashes go unescaped
            reply(x, 200, new JSONObject().put("numberReturned", page.length()).put("searchInProgress", false)
                    .put("searchResults", page).toString().replace("\\/", "/"));
        }
    }

    /** async: POST an upload, GET the list; async/&lt;id&gt;: GET its status, DELETE cancels it. */
    private void async(HttpExchange x, CcdCloud.Session session, String id) throws IOException, JSONException {
        Upload upload = id == null ? null : mUploads.get(id);
        if (id == null && "POST".equals(x.getRequestMethod())) {
            JSONObject in = body(x);
            File drive = drive(session, in.optString("datasetId"));
            File target = drive == null ? null : file(drive, in.optString("path"));
            File source = new File(in.optString("filepath"));
            if (!"upload".equals(in.optString("op"))) {
                reply(x, 501, error("only uploads are served"));
            } else if (target == null || !source.isFile() || !target.getParentFile().isDirectory()) {
                reply(x, 404, error("no such dataset, path or file"));
            } else {
                upload = new Upload(mNextId++, session.user.id, in.optString("path"), source, target, this, null);
                mUploads.put(String.valueOf(upload.id), upload);
                upload.start();
                x.getResponseHeaders().set("Content-Type", "text/plain");
                reply(x, 200, String.valueOf(upload.id));
            }
        } else if (id == null) {
            reply(x, 200, new JSONObject().put("requestList", Upload.list(mUploads, session.user.id)).toString());
        } else if (upload == null || upload.userId != session.user.id) {
            reply(x, 404, error("no such request"));
        } else if ("DELETE".equals(x.getRequestMethod())) {
            mUploads.remove(id);
            upload.interrupt();
            reply(x, 200, "{}");
        } else {
            reply(x, 200, upload.status().toString());
        }
    }

    /**
     * An async upload of a file of this device: copied to its target on a thread of its own, then done is
     * run; its end (done, or the target deleted) and a cancel are taken under lock.
     */
    static final class Upload extends Thread {
        final long id;
        final long userId;
        final String path;
        private final File mSource;
        private final File mTarget;
        private final Object mLock;
        private final Runnable mDone;
        private volatile String mStatus = "wait";
        private volatile long mTotal;
        private volatile long mCopied;

        Upload(long id, long userId, String path, File source, File target, Object lock, Runnable done) {
            super("CcdUpload");
            this.id = id;
            this.userId = userId;
            this.path = path;
            mSource = source;
            mTarget = target;
            mLock = lock;
            mDone = done;
        }

        @Override
        public void run() {
            if (!turn("wait", "active")) {
                return;
            }
            mTotal = mSource.length();
            File part = new File(mTarget.getPath() + ".part"); // the target stays as it is until the copy is done
            try (InputStream in = new FileInputStream(mSource); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0 && !isInterrupted(); mCopied += n) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                turn("active", "error");
            }
            synchronized (mLock) {
                if (isInterrupted() || !mStatus.equals("active") || !part.renameTo(mTarget)) {
                    part.delete();
                    mStatus = mStatus.equals("active") ? "error" : mStatus;
                    return;
                }
                if (mDone != null) {
                    mDone.run();
                }
                mStatus = "done";
            }
        }

        /** Stops the upload if it is waiting or under way: true, and its status says "cancel". */
        boolean cancel() {
            boolean pending = turn("wait", "cancel") || turn("active", "cancel");
            if (pending) {
                interrupt();
            }
            return pending;
        }

        /** Moves the status from one state to the next under lock; false, and no move, from any other state. */
        private boolean turn(String from, String to) {
            synchronized (mLock) {
                if (!mStatus.equals(from)) {
                    return false;
                }
                mStatus = to;
                return true;
            }
        }

        JSONObject status() throws JSONException {
            return new JSONObject().put("id", String.valueOf(id)).put("status", mStatus).put("totalSize", mTotal)
                    .put("xferedSize", mCopied);
        }

        /** The requests of the user, each with its id, operation and path. */
        static JSONArray list(Map<String, Upload> uploads, long userId) throws JSONException {
            JSONArray list = new JSONArray();
            for (Upload upload : uploads.values()) {
                if (upload.userId == userId) {
                    list.put(new JSONObject().put("id", String.valueOf(upload.id)).put("op", "upload").put("path", upload.path));
                }
            }
            return list;
        }
    }
}
