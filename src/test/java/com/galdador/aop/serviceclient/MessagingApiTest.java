/*
 * Exercises messaging between two signed-in devices of one account. Each test registers an Inbox
 * callback on one or both MessagingApi instances, sends a message, and polls with
 * TestSupport.await until the expected line appears. setUp signs in this phone and a PeerPhone,
 * checks that the account now lists two devices, and keeps both device ids in me and them, which
 * the expected lines embed. One test traces a message from send to notification, then an
 * asynchronous read, then the read receipt back to the sender. Another cuts connectivity with a
 * broadcast and checks that the peer is told of the message again after reconnecting.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.galdador.airmonitor.TestSupport;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.PeerPhone;

/** Messages between this phone and another phone of the same account, through the daemons and their cloud. */
@RunWith(RobolectricTestRunner.class)
public class MessagingApiTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PeerPhone otherPhone;
    private CcdiClient phone;
    private CcdiClient other;
    private long me;
    private long them;

    /** What a device's messaging service was told, one line per message: source, type, last read time, data. */
    private static final class Inbox implements MessagingApi.MessageCallback {
        /**
         * CopyOnWriteArrayList lets callbacks append while the test thread reads the list through
         * has, with no extra locking.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onReceive(long srcDeviceId, MessagingApi.MessageType type, String lastReadTime, byte[] data) {
            // Fields are joined with single spaces, and a null lastReadTime or data prints as the
            // word null. For example, a bare notification from device 7 reads "7 MessageTypeMsg
            // null null".
            heard.add(srcDeviceId + " " + type + " " + lastReadTime + " " + (data == null ? null : new String(data, StandardCharsets.UTF_8)));
        }

        @Override
        public void onError(int errCode, String errMsg) {
            // Errors share the list as "error <code>", so they can never match an expected message
            // line.
            heard.add("error " + errCode);
        }

        /**
         * Matches a whole line exactly, so an expected line must spell out every field, including
         * the nulls.
         */
        boolean has(String line) {
            return heard.contains(line);
        }
    }

    /** What a read delivered: source, send time, data. */
    private static final class Reader implements MessagingApi.MessageContentListener {
        final List<String> read = new CopyOnWriteArrayList<>();

        @Override
        public void onNewMessage(long srcDeviceId, String lastReadTime, String data) {
            // One line per delivered message, in the same space-joined form as Inbox, so a test
            // can compare the whole list at once.
            read.add(srcDeviceId + " " + lastReadTime + " " + data);
        }

        @Override
        public void onError(String msg) {
            read.add("error " + msg);
        }
    }

    @Before
    public void setUp() throws Exception {
        phone = TestSupport.signedIn();
        otherPhone = new PeerPhone(app);
        other = TestSupport.signedIn(otherPhone, "ann@example.com");
        // Two devices confirms that both phones joined the same account. The tests address the
        // peer by the id read on the next lines.
        assertEquals(2, phone.getDevices().size());
        me = phone.getDeviceId();
        them = other.getDeviceId();
    }

    @After
    public void tearDown() {
        // Stops the peer so the next test starts with a fresh one.
        otherPhone.stop();
    }

    @Test
    public void aMessageIsReadOnTheOtherPhoneAndTheReadIsReported() throws Exception {
        Inbox mine = new Inbox();
        Inbox theirs = new Inbox();
        MessagingApi messaging = phone.getMessagingApi();
        MessagingApi peer = other.getMessagingApi();
        // registerService returns 0 once the callback is accepted.
        assertEquals(0, messaging.registerService(mine));
        assertEquals(0, peer.registerService(theirs));

        String[] error = new String[1];
        // A successful send returns an empty list and leaves error[0] unset. Compare
        // refusedMessages, where a null list comes back together with the error text.
        assertEquals(List.of(), messaging.messageSend(them, "Dinner at eight", error));
        assertNull(error[0]);
        // The receiver is only told that a message exists: lastReadTime and data are both null, so
        // the body has to be fetched with messageAsyncRead.
        TestSupport.await(() -> theirs.has(me + " MessageTypeMsg null null"));

        Reader reader = new Reader();
        // The returned index lists the unread messages from me. Its sendTime is the value that
        // comes back as the time in the Reader line and in the read receipt.
        List<MessagingApi.MessageIndex> unread = peer.messageAsyncRead(me, reader);
        assertEquals(1, unread.size());
        assertEquals(me, unread.get(0).srcDeviceId);
        String sent = unread.get(0).sendTime;
        TestSupport.await(() -> !reader.read.isEmpty());
        assertEquals(List.of(me + " " + sent + " Dinner at eight"), reader.read);

        // Reading on the peer sends a MessageTypeRspMsg back to the sender carrying the send time
        // of what was read. The sender's getLastReadTime(them) then equals that time.
        TestSupport.await(() -> mine.has(them + " MessageTypeRspMsg " + sent + " null"));
        assertEquals(sent, messaging.getLastReadTime(them));
    }

    @Test
    public void aOneWayMessageArrivesWithItsData() throws Exception {
        Inbox theirs = new Inbox();
        assertEquals(0, other.getMessagingApi().registerService(theirs));
        AopResponse response = new AopResponse();
        assertEquals(0, phone.getMessagingApi().uniDirMessageSend(them, "ping".getBytes(StandardCharsets.UTF_8), response));
        assertEquals(200, response.statusCode);
        TestSupport.await(() -> theirs.has(me + " MessageTypeUniDirMsg null ping"));
    }

    @Test
    public void refusedMessages() throws Exception {
        MessagingApi messaging = phone.getMessagingApi();
        AopResponse response = new AopResponse();
        assertEquals(-10005, messaging.uniDirMessageSend(them, null, response));
        assertEquals(-10010, messaging.uniDirMessageSend(them, "#MSGv1 forged".getBytes(StandardCharsets.UTF_8), response));
        // An unknown device id is not refused locally: the call returns 0, and the 404 arrives in
        // response.statusCode.
        assertEquals(0, messaging.uniDirMessageSend(424242, "ping".getBytes(StandardCharsets.UTF_8), response));
        assertEquals(404, response.statusCode);
        String[] error = new String[1];
        // messageSend reports a refusal through a null result plus the text in error[0], not
        // through a code.
        assertNull(messaging.messageSend(them, null, error));
        assertEquals("invalid parameter", error[0]);
        assertEquals(0, messaging.registerService(new Inbox()));
        // The second registration is tried only after the first one has completed, and it is then
        // rejected with -1000.
        TestSupport.await(messaging::isRegistered);
        assertEquals(-1000, messaging.registerService(new Inbox()));
    }

    /** Back online, the service looks for messages that came while it was offline. */
    @Test
    public void aReconnectFindsTheMessagesSentMeanwhile() throws Exception {
        Inbox theirs = new Inbox();
        MessagingApi peer = other.getMessagingApi();
        assertEquals(0, peer.registerService(theirs));
        MessagingApi messaging = phone.getMessagingApi();
        assertNotNull(messaging.messageSend(them, "first", new String[1]));
        Reader reader = new Reader();
        peer.messageAsyncRead(me, reader);
        TestSupport.await(() -> !reader.read.isEmpty());
        // "0.000" is the value before any receipt arrives. Waiting for it to change makes sure the
        // receipt for "first" has landed before the network drops.
        TestSupport.await(() -> !"0.000".equals(messaging.getLastReadTime(them)));
        String lastRead = messaging.getLastReadTime(them);

        connectivity(false);
        // Sent while offline, "second" still gets a non-null result.
        assertNotNull(messaging.messageSend(them, "second", new String[1]));
        // Clearing the inbox leaves only the notifications that arrive after reconnecting.
        theirs.heard.clear();
        connectivity(true);
        // The expected line carries the last read time of "first" instead of null, which sets it
        // apart from the plain notification checked in the read test.
        TestSupport.await(() -> theirs.has(me + " MessageTypeMsg " + lastRead + " null"));
    }

    /**
     * Flips the simulated network and announces the change with CONNECTIVITY_ACTION. It then idles
     * the main looper so that receivers run before the method returns.
     */
    private void connectivity(boolean connected) {
        TestSupport.network(connected);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
