/*
 * Answers the daemon's cloud HTTP calls from the shared datasets. http splits the URI into path
 * segments and a query and picks a route by method, segment count and segment names. It fills
 * reply[0] with JSON and returns 200, or returns 404, 400 or 405 with an errCode and errMsg body.
 * stream sends a file's content or a clip's preview to the callback in 4096-byte chunks, after an
 * optional status-line block, and stops with a connection-abort code once cancelled. Lookups of
 * files and clips here take the cloud's monitor.
 */
package com.galdador.android_services;

import android.content.Context;
import android.os.RemoteException;

import com.belvolia.android_services.IHttpServiceCallback;
import com.galdador.aop.util.AopErrorCodes;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the routes that the native daemon's HTTP carrier takes to the cloud for the
 * signed-in device, over the cloud's datasets ({@link CcdDatasets}): the user info with the ACP
 * credential (/self/v1/userinfo), the cloud files of "IoT Files" (/cloud/v2/filechanges,
 * /cloud/v2/files) and the cloud video recorder's playlists (/cloud/v1/dir, preview,
 * downloadUrls, files), whose videos the cloud's host serves under /cvr/.
 */
final class CcdCloudFiles {
    private static final int CHUNK = 4096;

    private final Context mContext;
    /** The cloud, whose monitor guards its datasets. */
    private final CcdCloud mCloud;
    private final CcdDatasets mDatasets;

    CcdCloudFiles(Context context, CcdCloud cloud) {
        mContext = context;
        mCloud = cloud;
        mDatasets = cloud.datasets;
    }

    static boolean serves(String uri) {
        return uri.matches("/(self/v1/userinfo|cloud/v2/(filechanges|files)/.*|cloud/v1/(dir|preview|downloadUrls|files)/.*)");
    }

    /** One request; reply[0] takes the answer. Returns the HTTP status. */
    int http(CcdCloud.Session session, String method, String uri, byte[] body, String[] reply) throws JSONException {
        String[] pathAndQuery = uri.split("\\?", 2);
        String[] path = pathAndQuery[0].split("/");
        Map<String, String> query = CcdLocalHttp.query(pathAndQuery.length > 1 ? pathAndQuery[1] : null);
        try {
            if ("GET".equals(method) && uri.equals("/self/v1/userinfo")) {
                reply[0] = new JSONObject().put("acpCredentialHeader", session.credential)
                        .put("clusterId", String.valueOf(CcdDatasets.CLUSTER)).put("userId", session.user.id).toString();
                return 200;
            }
            CcdDatasets.Dataset dataset = mDatasets.dataset(session, Long.parseLong(path[4]));
            if ("GET".equals(method) && path.length == 5 && path[3].equals("filechanges")) {
                reply[0] = changes(dataset, Long.parseLong(query.getOrDefault("changeSince", "0")),
                        Integer.parseInt(query.getOrDefault("max", "0")));
                return 200;
            } else if ("PUT".equals(method) && path.length == 6 && path[2].equals("v2") && path[3].equals("files")) {
                reply[0] = new JSONObject().put("compId", mDatasets.put(dataset, filePath(path[5]), body == null ? new byte[0] : body).compId)
                        .toString();
                return 200;
            } else if ("GET".equals(method) && path.length == 6 && path[3].equals("dir") && path[5].equals("playlists")) {
                reply[0] = playlists(dataset, Integer.parseInt(query.getOrDefault("index", "0")),
                        Integer.parseInt(query.getOrDefault("max", "0")));
                return 200;
            } else if ("GET".equals(method) && path.length == 7 && path[3].equals("downloadUrls")) {
                String video = path[5].equals("livestreams") ? "live.m3u8" : clip(dataset, path[6]).name + ".mp4";
                reply[0] = new JSONObject().put("downloadUrls", new JSONArray().put(new JSONObject()
                        .put("streamingProtocol", path[5].equals("livestreams") ? "AppleHLS" : "MP4")
                        .put("url", "https://www." + InnerServiceUtils.getInfraDomainFromConfig(mContext) + "/cvr/" + dataset.id + "/" + video)))
                        .toString();
                return 200;
            } else if ("DELETE".equals(method) && path.length == 7 && path[3].equals("files") && path[5].equals("playlists")) {
                synchronized (mCloud) {
                    dataset.clips.remove(clip(dataset, path[6]).name);
                }
                reply[0] = "{}";
                return 200;
            }
            reply[0] = error(AopErrorCodes.AOP_ERROR_INVALID_PARAMETER, "no such operation");
            return 405;
        } catch (CcdCloud.Refused e) {
            reply[0] = error(e.status, e.getMessage());
            return 404;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            reply[0] = error(AopErrorCodes.AOP_ERROR_INVALID_PARAMETER, String.valueOf(e.getMessage()));
            return 400;
        }
    }

    /**
     * A cloud file's content or a playlist's preview, in chunks until the request is cancelled;
     * with header, the first chunk is the response's status line and headers.
     */
    int stream(CcdCloud.Session session, String uri, boolean header, AtomicBoolean cancelled, IHttpServiceCallback callback)
            throws RemoteException {
        String[] path = uri.split("\\?")[0].split("/");
        int status = 200;
        byte[] body;
        try {
            CcdCloud.Refused missing = new CcdCloud.Refused(AopErrorCodes.AOP_ERROR_NOT_FOUND, "no such file");
            CcdDatasets.Dataset dataset = mDatasets.dataset(session, Long.parseLong(path[4]));
            if (path.length == 6 && path[2].equals("v2") && path[3].equals("files")) {
                CcdDatasets.CloudFile file;
                synchronized (mCloud) {
                    file = dataset.files.get(filePath(path[5]));
                }
                if (file == null) {
                    throw missing;
                }
                body = file.content;
            } else if (path.length == 7 && path[3].equals("preview") && path[5].equals("playlists")) {
                body = clip(dataset, path[6]).preview;
            } else {
                throw missing;
            }
        } catch (CcdCloud.Refused e) {
            status = 404;
            body = error(e.status, e.getMessage()).getBytes(StandardCharsets.UTF_8);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            status = 400;
            body = error(AopErrorCodes.AOP_ERROR_INVALID_PARAMETER, String.valueOf(e.getMessage())).getBytes(StandardCharsets.UTF_8);
        }
        if (header) {
            callback.cbFunc(header(status, body.length).getBytes(StandardCharsets.US_ASCII));
        }
        for (int sent = 0; sent < body.length; sent += CHUNK) {
            if (cancelled.get()) {
                return AopErrorCodes.Network.VPL_ERR_CONNABORT;
            }
            callback.cbFunc(Arrays.copyOfRange(body, sent, Math.min(body.length, sent + CHUNK)));
        }
        return status;
    }

    private String changes(CcdDatasets.Dataset dataset, long since, int max) throws JSONException {
        JSONArray list = new JSONArray();
        long next;
        long current;
        synchronized (mCloud) {
            List<CcdDatasets.CloudFile> changed = mDatasets.changes(dataset, since, max);
            for (CcdDatasets.CloudFile file : changed) {
                list.put(new JSONObject().put("compId", file.compId).put("path", URLEncoder.encode(file.path, StandardCharsets.UTF_8)));
            }
            current = dataset.version;
            next = max > 0 && changed.size() == max ? changed.get(changed.size() - 1).version : current;
        }
        return new JSONObject().put("changeList", list).put("currentVersion", current).put("nextVersion", next).toString();
    }

    private String playlists(CcdDatasets.Dataset dataset, int index, int max) throws JSONException {
        JSONArray list = new JSONArray();
        synchronized (mCloud) {
            int i = 0;
            for (CcdDatasets.Clip clip : dataset.clips.values()) {
                if (i++ >= index && (max <= 0 || list.length() < max)) {
                    list.put(new JSONObject().put("name", clip.name).put("size", clip.video.length));
                }
            }
        }
        return new JSONObject().put("fileList", list).toString();
    }

    private CcdDatasets.Clip clip(CcdDatasets.Dataset dataset, String name) throws CcdCloud.Refused {
        synchronized (mCloud) {
            CcdDatasets.Clip clip = dataset.clips.get(name);
            if (clip == null) {
                throw new CcdCloud.Refused(AopErrorCodes.AOP_ERROR_NOT_FOUND, "no such playlist");
            }
            return clip;
        }
    }

    /** A file's path in its dataset, from its URL-encoded segment, without leading slashes. */
    /** The status line and headers of a response with a body of that many bytes, up to the blank line. */
    static String header(int status, int length) {
        return "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Length: " + length + "\r\n\r\n";
    }

    private static String filePath(String segment) {
        return URLDecoder.decode(segment, StandardCharsets.UTF_8).replaceFirst("^/+", "");
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("errCode", code).put("errMsg", message).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
