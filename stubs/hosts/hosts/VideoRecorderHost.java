package hosts;

import com.galdador.android_services.CcdDatasets;
import com.sun.net.httpserver.HttpExchange;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stand-in for the cloud's media host of the cloud video recorder, under /cvr/ on the cloud's
 * host: the MP4 video of each clip that a recorder dataset of the cloud ({@link CcdDatasets})
 * holds, /cvr/&lt;dataset&gt;/&lt;clip&gt;.mp4, and its live stream, an HLS playlist of the
 * recorder's clips (/cvr/&lt;dataset&gt;/live.m3u8; none before its first clip). VendorServers
 * serves it.
 */
public class VideoRecorderHost {
    void serve(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String[] path = exchange.getRequestURI().getPath().split("/");
        CcdDatasets datasets = CcdDatasets.of(RuntimeEnvironment.getApplication());
        byte[] body = null;
        if (path.length == 4 && path[2].matches("\\d+") && path[3].equals("live.m3u8")) {
            List<String> clips = datasets.clips(Long.parseLong(path[2]));
            StringBuilder playlist = new StringBuilder("#EXTM3U\n");
            for (String clip : clips == null ? List.<String>of() : clips) {
                playlist.append("#EXTINF:-1,").append(clip).append('\n').append(clip).append(".mp4\n");
            }
            body = clips == null || clips.isEmpty() ? null : playlist.toString().getBytes(StandardCharsets.UTF_8);
        } else if (path.length == 4 && path[2].matches("\\d+") && path[3].endsWith(".mp4")) {
            body = datasets.video(Long.parseLong(path[2]), path[3].substring(0, path[3].length() - 4));
        }
        exchange.getResponseHeaders().set("Content-Type", path[path.length - 1].endsWith(".mp4") ? "video/mp4"
                : "application/vnd.apple.mpegurl");
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) {
                out.write(body);
            }
        }
    }
}
