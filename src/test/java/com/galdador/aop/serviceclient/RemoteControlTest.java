/*
 * Drives RemoteControl against an IoT module that setUp links to a simulated BLE sensor, so
 * commands sent to the module come back as the sensor's console replies. Blocking calls go through
 * off, which runs them on a new thread and waits for the result. Asynchronous calls report to a
 * Heard listener, and the test polls its event list. Heard keeps the request id from onSend, which
 * stopUartRxSession and cancelAsyncResp take. The offline tests take the module offline through
 * CcdCloud to get timeouts and errors.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.aopR2.iotmodule.IotScreens;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.BleSensor;

/** RemoteControl of a linked IoT Wi-Fi module, whose UART holds the sensor's serial console. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BleSensor sensor = new BleSensor("C0:4A:00:11:22:01", "AM100", -58);
    private RemoteControl remote;
    private long module;

    /** What a listener was told: onSend, onReceive, onCancel and onError, as they came. */
    private static final class Heard implements RemoteControl.onReceiveRespListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * volatile because it is written from the listener callback and read on the test thread.
         * It stays -1 until onSend arrives.
         */
        volatile int requestId = -1;

        @Override
        public void onSend(int reqId, AopResponse aopResponse) {
            requestId = reqId;
            events.add("send " + aopResponse.statusCode);
        }

        @Override
        public void onReceive(int reqId, byte[] data) {
            // The whole data array is decoded, so the expected text includes the trailing "\r" the
            // device sends.
            events.add("receive " + new String(data, StandardCharsets.US_ASCII));
        }

        @Override
        public void onCancel(int reqId) {
            events.add("cancel " + reqId);
        }

        @Override
        public void onError(int reqId, int errNo) {
            events.add("error " + errNo);
        }

        /**
         * Returns the latest event starting with kind, or null if there is none. The loop
         * overwrites found on every match, so the last one wins. For example, with events "send
         * 200", "receive A", "receive B", last("receive") returns "receive B".
         */
        String last(String kind) {
            String found = null;
            for (String event : events) {
                found = event.startsWith(kind) ? event : found;
            }
            return found;
        }
    }

    @Before
    public void setUp() throws Exception {
        CcdiClient client = TestSupport.signedIn();
        // link returns the id of the module, which every RemoteControl call below takes.
        module = IotScreens.link(client, sensor, "2201");
        remote = client.getRemoteControl();
    }

    /** Runs a blocking call off the main thread, as RemoteControl demands. */
    private static <T> T off(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get blocks until the thread finishes. An exception thrown inside the call surfaces as an
        // ExecutionException.
        return task.get();
    }

    private String request(String command, int timeout, RemoteResponse response) throws Exception {
        int result = off(() -> remote.sendReq(module, command.getBytes(StandardCharsets.US_ASCII), timeout, new AopResponse(), response));
        // Decodes only response.length bytes of the reply. A nonzero result becomes "result <n>",
        // for example "result -10006", so a failed call shows its code in the assertion.
        return result == 0 ? new String(response.data, 0, response.length, StandardCharsets.US_ASCII) : "result " + result;
    }

    @Test
    public void aRequestIsAnsweredByTheDeviceOnTheUart() throws Exception {
        sensor.co2 = 845;
        // The reply carries the co2 value set just above. PM2.5 and PM10 read 8 and 20 here.
        assertTrue(request("READ", 10, new RemoteResponse()).startsWith("DATA:\"CO2\":845,\"PM2.5\":8,\"PM10\":20,"));
    }

    @Test
    public void aRequestWithoutResponseActsOnTheDevice() throws Exception {
        // sendReqNoResp returns without waiting for the device, so the test polls the sensor until
        // its light level changes.
        assertEquals(0, remote.sendReqNoResp(module, "LED 3".getBytes(StandardCharsets.US_ASCII)));
        TestSupport.await(() -> sensor.gatt.lightLevel == 3);
        // A plain LED query then reads back the level set by the command above.
        assertEquals("LED:3\r", request("LED", 10, new RemoteResponse()));
    }

    @Test
    public void anAsyncRequestIsAnsweredThroughItsListener() throws Exception {
        Heard heard = new Heard();
        assertEquals(0, remote.sendReqAsyncResp(module, "LED".getBytes(StandardCharsets.US_ASCII), heard));
        TestSupport.await(() -> heard.last("receive") != null);
        assertEquals("send 200", heard.last("send"));
        // Without a prior LED command, the level reads 10.
        assertEquals("receive LED:10\r", heard.last("receive"));
    }

    @Test
    public void theModuleHoldsItsBaudRate() throws Exception {
        assertEquals(115200, (int) off(() -> remote.getBaudRateSetting(module, 10)));
        assertEquals(0, (int) off(() -> remote.setBaudRateSetting(module, 9600, 10)));
        assertEquals(9600, (int) off(() -> remote.getBaudRateSetting(module, 10)));
    }

    @Test
    public void aUartSessionStreamsTheDevicesOutputUntilStopped() throws Exception {
        Heard heard = new Heard();
        assertEquals(0, remote.startUartRxSession(module, "READ".getBytes(StandardCharsets.US_ASCII), 10, 60, new AopResponse(), heard));
        TestSupport.await(() -> heard.last("receive") != null);
        assertEquals("send 200", heard.last("send"));
        // The session keeps delivering replies. The first shows the default CO2 of 600, and once
        // co2 changes, later replies carry 910.
        assertTrue(heard.last("receive").startsWith("receive DATA:\"CO2\":600,"));
        sensor.co2 = 910;
        TestSupport.await(() -> heard.last("receive").startsWith("receive DATA:\"CO2\":910,"));

        assertEquals(0, remote.stopUartRxSession(heard.requestId));
        // A session that has already stopped cannot be stopped again: the second call gives
        // -10011.
        assertEquals(-10011, remote.stopUartRxSession(heard.requestId));
        // Stopping a session from the caller's side raises no onError.
        assertNull(heard.last("error"));
    }

    @Test
    public void anOfflineModuleLetsRequestsTimeOutAndSessionsFail() throws Exception {
        CcdCloud.of(app).moduleOnline(module, false);
        // With the module offline, a blocking request times out and returns -10006.
        assertEquals("result -10006", request("READ", 2, new RemoteResponse()));

        Heard session = new Heard();
        // The session still starts with 0; its failure arrives later through onError.
        assertEquals(0, remote.startUartRxSession(module, "READ".getBytes(StandardCharsets.US_ASCII), 1, 2, new AopResponse(), session));
        TestSupport.await(() -> session.last("error") != null);
        assertEquals("error -10006", session.last("error"));
        assertNull(session.last("receive"));
    }

    @Test
    public void aCancelledAsyncRequestIsForgotten() throws Exception {
        CcdCloud.of(app).moduleOnline(module, false);
        Heard heard = new Heard();
        assertEquals(0, remote.sendReqAsyncResp(module, "READ".getBytes(StandardCharsets.US_ASCII), heard));
        assertEquals(0, remote.cancelAsyncResp(heard.requestId));
        // A request that was already cancelled cannot be cancelled again: the second call gives
        // -10011.
        assertEquals(-10011, remote.cancelAsyncResp(heard.requestId));
        // A cancelled request reports only its send and the cancel, with no receive or error
        // afterwards.
        assertEquals(List.of("send 200", "cancel " + heard.requestId), heard.events);
    }
}
