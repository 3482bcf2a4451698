package hosts;

import com.galdador.android_services.CcdAccountServices;
import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdDatasets;
import com.sun.net.httpserver.HttpExchange;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the cloud's API host of the accounts' cluster, api-c1.cloud.vendor.example (the
 * cluster that the user info names, under the infra domain): POST /cloud/v1/users/&lt;uid&gt; (the
 * user attributes) and POST /cloud/v5/eventReports (the background task's event reports), each
 * with the ACP credential in X-aop-credential. It hands them to the running app's cloud
 * ({@link CcdAccountServices}). VendorServers serves it.
 */
public class CloudApiHost {
    public static final String HOST = "api-c" + CcdDatasets.CLUSTER + ".cloud.vendor.example";

    void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String credential = exchange.getRequestHeaders().getFirst("X-aop-credential");
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        CcdAccountServices accounts = CcdCloud.of(RuntimeEnvironment.getApplication()).accounts;
        String[] reply = {"{}"};
        int status = 404;
        boolean post = host.equals(HOST) && exchange.getRequestMethod().equals("POST");
        if (post && path.startsWith("/cloud/v1/users/") && path.substring(16).matches("\\d+")) {
            status = accounts.updateUser(credential, Long.parseLong(path.substring(16)), body, reply);
        } else if (post && path.equals("/cloud/v5/eventReports")) {
            status = accounts.eventReport(credential, exchange.getRequestHeaders().getFirst("X-aop-partnerId"),
                    exchange.getRequestHeaders().getFirst("X-aop-partnerPassword"), body);
        }
        byte[] answer = reply[0].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
