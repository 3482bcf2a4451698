package hosts;

import android.content.Context;

import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdLocalHttp;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the cloud's infra host (www.cloud.vendor.example, the OPS domain that the daemon
 * names): the log upload that SubmitLogService posts as a multipart form to /ops/json/logUpload,
 * whose zipped parts it unpacks and keeps with the query (description, userId, email), and the
 * software downloads that the daemon's catalogue points at (publishApp). VendorServers serves it.
 */
public class CloudInfra {
    public static final String HOST = "www.cloud.vendor.example";

    /** One received upload: its query and the files unpacked from its zips, by name. */
    public static final class Upload {
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
    }

    private final Map<String, byte[]> downloads = new ConcurrentHashMap<>();
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();

    /** Offers an app's release for download here and puts it into the daemon's cloud catalogue. */
    public void publishApp(Context context, String guid, String version, byte[] apk) {
        String path = "/sw/" + guid + "/" + version + ".apk";
        downloads.put(path, apk);
        CcdCloud.of(context).publish(guid, version, false, "https://" + HOST + path, apk.length);
    }

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        byte[] answer = downloads.get(path);
        int status = answer == null ? 404 : 200;
        if (path.equals("/ops/json/logUpload") && exchange.getRequestMethod().equals("POST")) {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Upload upload = unpack(body, type.replaceFirst(".*boundary=", ""));
            upload.query.putAll(CcdLocalHttp.query(exchange.getRequestURI().getRawQuery()));
            status = upload.files.isEmpty() ? 400 : 200;
            answer = ("{\"status\":\"" + (status == 200 ? "success" : "no file") + "\"}").getBytes(StandardCharsets.UTF_8);
            if (status == 200) {
                uploads.add(upload);
            }
        }
        exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer != null) {
                out.write(answer);
            }
        }
    }

    /** Splits a multipart/form-data body at its boundary and unpacks each zipped part. */
    private static Upload unpack(byte[] body, String boundary) throws IOException {
        Upload upload = new Upload();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headers = part.indexOf("\r\n\r\n");
            if (headers < 0 || !part.substring(0, headers).contains("filename=")) {
                continue;
            }
            byte[] content = part.substring(headers + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
                for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                    upload.files.put(entry.getName(), zip.readAllBytes());
                }
            }
        }
        return upload;
    }
}
