/*
 * Runs two clients signed in to the same account, this phone and a PeerPhone, plus an in-process
 * HttpServer acting as an app on the other phone. Once the other client registers that server as a
 * service, this phone's HttpService and HttpServiceIOStream reach it by device id and path, or
 * through raw routes under /peer/v1/devices/{id}/commands. Each call takes a handle from create()
 * and returns the HTTP status. Responses land in a one-slot String array or, for streams, in
 * callbacks that receive buffers. setUp builds all of this before each test, and tearDown stops
 * the server and the peer.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.PeerPhone;

/** HTTP through the daemon: raw requests, and commands to a service that the other phone of the account registers. */
@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    private PeerPhone otherPhone;
    private CcdiClient phone;
    private CcdiClient other;
    /**
     * The other phone's device id, the target of every device-addressed request.
     */
    private long them;
    /** The other phone's app: a service that keeps notes by path (PUT or POST, GET, DELETE). */
    private HttpServer notes;
    /**
     * Shared between the server's handler thread and the test thread, hence a concurrent map keyed
     * by request path.
     */
    private final Map<String, byte[]> kept = new ConcurrentHashMap<>();

    @Before
    public void setUp() throws Exception {
        phone = TestSupport.signedIn();
        otherPhone = new PeerPhone(RuntimeEnvironment.getApplication());
        other = TestSupport.signedIn(otherPhone, "ann@example.com");
        them = other.getDeviceId();
        // Port 0 lets the system pick a free loopback port, which register() reads back.
        notes = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        notes.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // GET returns the stored value and DELETE removes and returns it; any other method
            // answers with its own body.
            byte[] answer = "GET".equals(exchange.getRequestMethod()) ? kept.get(path)
                    : "DELETE".equals(exchange.getRequestMethod()) ? kept.remove(path) : body;
            // Reference equality marks the PUT/POST branch, since only there is answer the same
            // array as body; that body then becomes the note for the path.
            if (answer == body) {
                kept.put(path, body);
            }
            // A missing note gives 404 with length -1, which for this server means no response
            // body; otherwise the exact length is declared.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer == null ? new byte[0] : answer);
            }
        });
        notes.start();
    }

    @After
    public void tearDown() {
        notes.stop(0);
        otherPhone.stop();
    }

    private String register() throws Exception {
        // The other client registers its loopback address and port, and the command id it gets
        // back is what unregisterService later takes.
        String commandId = other.getHttpService().registerService("127.0.0.1", notes.getAddress().getPort());
        assertNotNull(commandId);
        return commandId;
    }

    /** A stream's chunks, as its callback gets them. */
    private static final class Chunks extends CcdiClient.OnHttpServiceOperationCallback {
        final List<String> chunks = new CopyOnWriteArrayList<>();

        @Override
        public int cbFunc(byte[] buf) {
            chunks.add(new String(buf, StandardCharsets.UTF_8));
            // Reports the whole buffer as taken.
            return buf.length;
        }
    }

    /** A request body handed over a buffer at a time. */
    private static CcdiClient.OnHttpServiceOperationCallback body(String text) {
        ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        return new CcdiClient.OnHttpServiceOperationCallback() {
            @Override
            public int cbFunc(byte[] buf) {
                // InputStream.read gives -1 at the end of the text, and max turns that into 0, so
                // the callback returns 0 rather than -1 once the body is used up.
                return Math.max(0, in.read(buf, 0, buf.length));
            }
        };
    }

    @Test
    public void commandsReachTheServiceThatTheOtherPhoneRegistered() throws Exception {
        String commandId = register();
        HttpService http = phone.getHttpService();
        long handle = http.create();
        String[] response = new String[1];
        // put sends a whole byte array while putStream pulls its body through a callback; both
        // store a note on the other phone's server.
        assertEquals(200, http.put(handle, them, "notes/dinner", null, "at eight".getBytes(StandardCharsets.UTF_8), response));
        assertEquals(200, http.putStream(handle, them, "notes/lunch", null, body("at noon"), response));
        assertEquals(200, http.get(handle, them, "notes/dinner", null, null, response));
        assertEquals("at eight", response[0]);
        Chunks chunks = new Chunks();
        assertEquals(200, http.getStream(handle, them, "notes/lunch", null, null, chunks));
        // The short body arrives as a single chunk.
        assertEquals(List.of("at noon"), chunks.chunks);

        assertTrue(other.getHttpService().unregisterService(commandId));
        // A second unregister of the same id returns false.
        assertFalse(other.getHttpService().unregisterService(commandId));
        // The note is still kept on the server, and the server would answer 200, so this 404 comes
        // from the service no longer being registered.
        assertEquals(404, http.get(handle, them, "notes/dinner", null, null, response));
        assertEquals(0, http.destroy(handle));
    }

    @Test
    public void anIoStreamGivesTheStatusAndHeadersFirst() throws Exception {
        register();
        kept.put("/clips/1", "0123456789".getBytes(StandardCharsets.UTF_8));
        HttpServiceIOStream streams = phone.getHttpServiceIOStream();
        long handle = streams.create();
        Chunks chunks = new Chunks();
        assertEquals(200, streams.getStream(handle, them, "clips/1", null, null, chunks));
        // Unlike the getStream of HttpService, this variant delivers the raw status line and
        // headers as its first chunk; Content-Length 10 matches the stored text.
        assertTrue(chunks.chunks.get(0), chunks.chunks.get(0).startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(chunks.chunks.get(0), chunks.chunks.get(0).toLowerCase().contains("content-length: 10\r\n"));
        // The body chunks that follow are joined, because how the body is split is not fixed.
        assertEquals("0123456789", String.join("", chunks.chunks.subList(1, chunks.chunks.size())));
        assertEquals(404, streams.getStream(handle, them, "clips/2", null, null, new Chunks()));
        assertEquals(0, streams.destroy(handle));
    }

    @Test
    public void rawRequestsGoToTheRoutesThatTheyName() throws Exception {
        HttpService http = phone.getHttpService();
        long handle = http.create();
        // A per-user store route; getStoreContents("notes") reads the same store back.
        String store = "/das/cloud/v1/stores/" + phone.getUserId() + "/notes";
        String[] response = new String[1];
        assertEquals(200, http.put(handle, store, null, "{\"n\":1}".getBytes(StandardCharsets.UTF_8), response));
        assertEquals(200, http.get(handle, store, null, null, response));
        assertEquals("{\"n\":1}", response[0]);
        assertEquals(200, http.putStream(handle, store, null, body("{\"n\":2}"), response));
        // The streamed PUT replaced the earlier value rather than appending to it.
        assertEquals("{\"n\":2}", phone.getDataAccessService().getStoreContents("notes"));

        register();
        // The path after "commands/" becomes the server's path with a leading slash, so this
        // stores a note at /notes/tea.
        assertEquals(200, http.post(handle, "/peer/v1/devices/" + them + "/commands/notes/tea", null,
                "at four".getBytes(StandardCharsets.UTF_8), response));
        Chunks chunks = new Chunks();
        assertEquals(200, http.getStream(handle, "/peer/v1/devices/" + them + "/commands/notes/tea", null, null, chunks));
        assertEquals(List.of("at four"), chunks.chunks);
    }

    @Test
    public void aDeviceThatIsUnknownOfflineOrWithoutServiceIsRefused() throws Exception {
        HttpService http = phone.getHttpService();
        long handle = http.create();
        String[] response = new String[1];
        // Before register() the other phone has no service and gets 404, and an id that names no
        // device also gets 404.
        assertEquals(404, http.get(handle, them, "notes/dinner", null, null, response));
        assertEquals(404, http.get(handle, 424242, "notes/dinner", null, null, response));
        register();
        assertEquals(0, other.logout());
        // With the service registered but its phone logged out, the answer is 503 rather than 404.
        assertEquals(503, http.get(handle, them, "notes/dinner", null, null, response));
        assertEquals(503, phone.getHttpServiceIOStream().getStream(handle, them, "notes/dinner", null, null, new Chunks()));
        try {
            // An empty path throws instead of returning a status.
            http.get(handle, them, "", null, null, response);
            fail("a command without a path was sent");
        } catch (AcerCloudIllegalStateException expected) {
        }
    }
}
