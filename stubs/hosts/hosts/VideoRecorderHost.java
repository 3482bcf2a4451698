package hosts;

import com.galdador.android_services.CcdDatasets;
import com.sun.net.httpserver.HttpExchange;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the cloud's media host of the cloud video recorder, under /cvr/ on the cloud's
 * host: the MP4 video of each clip that a recorder dataset of the cloud ({@link CcdDatasets})
 * holds, /cvr/&lt;dataset&gt;/&lt;clip&gt;.mp4. VendorServers serves it.
 */
public class VideoRecorderHost {
    void serve(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        CcdDatasets datasets = CcdDatasets.of(RuntimeEnvironment.getApplication());
        byte[] body = null;
        if (path.length == 4 && path[2].matches("\\d+") && path[3].endsWith(".mp4")) {
            body = datasets.video(Long.parseLong(path[2]), path[3].substring(0, path[3].length() - 4));
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp4");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
