/*
 * Tests the static AopJsInterface calls that a WebView page uses to reach a linked IoT module:
 * requests, cancelling, a streamed UART session, module status, network checks, navigation, toasts
 * and alerts. The Page subclass records every URL passed to loadUrl, and each answer reaches the
 * page as a javascript:aop.callback(index, ...) URL. calls(index) extracts the arguments for one
 * callback, and last waits for a matching JSON answer. setUp signs in, links the sensor's module
 * and builds the page on an activity; tearDown turns the network back on after the tests that cut
 * it.
 */
package com.galdador.aop.js;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.aop.serviceclient.AopResponse;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.RemoteControl;
import com.galdador.aopR2.iotmodule.IotScreens;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hosts.BleSensor;

/** The JS bridge, called by the page of an app's WebView for a linked IoT Wi-Fi module with the sensor on its UART. */
@RunWith(RobolectricTestRunner.class)
public class AopJsInterfaceTest {
    private final BleSensor sensor = new BleSensor("C0:4A:00:11:22:01", "AM100", -58);
    private CcdiClient client;
    private long module;
    private Page page;

    /** The app's WebView: what reaches its page is each URL that it loads. */
    private static final class Page extends WebView {
        final List<String> loaded = new CopyOnWriteArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            loaded.add(url);
            super.loadUrl(url);
        }

        /** The calls of one callback of the page so far, their argument as the page reads it. */
        List<String> calls(int callback) {
            List<String> calls = new CopyOnWriteArrayList<>();
            // The trailing ", " keeps callback 1 from also matching callback 10 or 11.
            String prefix = "javascript:aop.callback(" + callback + ", ";
            for (String url : loaded) {
                if (url.startsWith(prefix)) {
                    // The three characters after the prefix and the last two characters of the URL
                    // are dropped, leaving only the argument itself.
                    String argument = url.substring(prefix.length() + 3, url.length() - 2);
                    // A string argument arrives in quotes with its inner quotes escaped, so it is
                    // unquoted and unescaped: the quoted text {\"result\":0} becomes {"result":0}.
                    // Numbers and booleans are kept as they are.
                    calls.add(argument.startsWith("\"") ? argument.substring(1, argument.length() - 1).replace("\\\"", "\"") : argument);
                }
            }
            return calls;
        }

        /**
         * Waits until a call of the callback holds the key with the exact raw value, such as
         * "result":0 or "callbackType":"onSend", then returns the latest such call parsed as JSON.
         * The value must be in JSON form, so a string value needs its quotes.
         */
        JSONObject last(int callback, String key, String value) throws Exception {
            TestSupport.await(() -> calls(callback).stream().anyMatch(call -> call.contains("\"" + key + "\":" + value)));
            JSONObject found = null;
            for (String call : calls(callback)) {
                found = call.contains("\"" + key + "\":" + value) ? new JSONObject(call) : found;
            }
            return found;
        }
    }

    @Before
    public void setUp() throws Exception {
        client = TestSupport.signedIn();
        // link returns the module's id, which every bridge call below passes along.
        module = IotScreens.link(client, sensor, "2201");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        page = new Page(activity);
    }

    @After
    public void tearDown() {
        // Restores the network after each test, because some tests turn it off.
        TestSupport.network(true);
    }

    private JsCallback callback(int index) {
        // Each index gets its own JsCallback on the page's aop object, which is how the answers to
        // different calls are told apart.
        return new JsCallback(page, "aop", index);
    }

    @Test
    public void aRequestIsAnsweredToThePage() throws Exception {
        AopJsInterface.sendReqAsync(page, client, module, "{\"timeout\":10,\"msgType\":\"StrCmd\",\"message\":\"LED\"}", callback(1));
        // The answer reports status 200, the reply's byte length and the reply as comma-separated
        // hex bytes, seven entries for a length of 7.
        JSONObject answer = page.last(1, "result", "0");
        assertEquals(200, answer.getInt("statusCode"));
        assertEquals(7, answer.getInt("length"));
        assertEquals("4C,45,44,3A,31,30,0D,", answer.getString("data"));

        // HexCmd sends the message as comma-separated hex bytes instead of as text.
        AopJsInterface.sendReqAsync(page, client, module, "{\"timeout\":10,\"msgType\":\"HexCmd\",\"message\":\"52,45,41,44\"}", callback(2));
        assertTrue(page.last(2, "result", "0").getString("data").startsWith("44,41,54,41,3A,"));
    }

    @Test
    public void anAsyncRequestIsCancelledFromThePage() throws Exception {
        // The module is taken offline first, so the request gets no reply and stays open to be
        // cancelled.
        CcdCloud.of(RuntimeEnvironment.getApplication()).moduleOnline(module, false);
        List<String> heard = new CopyOnWriteArrayList<>();
        RemoteControl.onReceiveRespListener listener = new RemoteControl.onReceiveRespListener() {
            @Override
            public void onSend(int reqId, AopResponse aopResponse) {
                heard.add("send " + reqId);
            }

            @Override
            public void onReceive(int reqId, byte[] data) {
                heard.add("receive");
            }

            @Override
            public void onCancel(int reqId) {
                heard.add("cancel " + reqId);
            }

            @Override
            public void onError(int reqId, int errNo) {
                heard.add("error");
            }
        };
        RemoteControl remote = client.getRemoteControl();
        assertEquals(0, remote.sendReqAsyncResp(module, "READ".getBytes(), listener));
        // heard's first entry is "send <id>", so the id is read after the five-character "send "
        // prefix.
        int requestId = Integer.parseInt(heard.get(0).substring(5));
        AopJsInterface.cancelAsyncResp(page, client, module, requestId, callback(3));
        TestSupport.await(() -> !page.calls(3).isEmpty());
        assertEquals(List.of("0"), page.calls(3));
        // The native listener hears the send and then the cancel, with no receive and no error in
        // between.
        assertEquals(List.of("send " + requestId, "cancel " + requestId), heard);
    }

    @Test
    public void aUartSessionStreamsToThePageUntilStopped() throws Exception {
        AopJsInterface.startUartRxSession(page, client, module, "{\"timeout\":60,\"interval\":10,\"msgType\":\"StrCmd\",\"message\":\"READ\"}",
                callback(5));
        // The session id comes from the onSend callback's requestId, and stopUartRxSession needs
        // that id.
        int sessionId = page.last(5, "callbackType", "\"onSend\"").getInt("requestId");
        assertEquals(0, page.last(5, "result", "0").getInt("result"));
        assertTrue(page.last(5, "callbackType", "\"onReceive\"").getString("data").startsWith("44,41,54,41,3A,"));

        AopJsInterface.stopUartRxSession(page, client, module, sessionId, callback(6));
        TestSupport.await(() -> !page.calls(6).isEmpty());
        assertEquals(List.of("0"), page.calls(6));
    }

    @Test
    public void thePageHearsOfTheModuleGoingOffline() throws Exception {
        AopJsInterface.registerDeviceStatusListener(page, client, module, callback(8));
        // Registering reports the current status, 2, to the page at once, before any change.
        assertEquals(List.of("2"), page.calls(8));
        CcdCloud.of(RuntimeEnvironment.getApplication()).moduleOnline(module, false);
        // Taking the module offline adds a second call, with the value 1.
        TestSupport.await(() -> page.calls(8).size() == 2);
        assertEquals("1", page.calls(8).get(1));
    }

    @Test
    public void withoutANetworkThePageIsToldAtOnce() throws Exception {
        TestSupport.network(false);
        AopJsInterface.hasNetWork(page, client, module, callback(9));
        AopJsInterface.sendReqAsync(page, client, module, "{\"timeout\":10,\"msgType\":\"StrCmd\",\"message\":\"LED\"}", callback(10));
        AopJsInterface.startUartRxSession(page, client, module, "{\"timeout\":60,\"interval\":10}", callback(11));
        TestSupport.await(() -> !page.calls(11).isEmpty());
        assertEquals(List.of("false"), page.calls(9));
        // With the network off, hasNetWork answers false, and the request and the session both
        // fail at once with -9032, reported under result for the request and under errorCode for
        // the session.
        assertEquals(-9032, new JSONObject(page.calls(10).get(0)).getInt("result"));
        assertEquals(-9032, new JSONObject(page.calls(11).get(0)).getInt("errorCode"));
    }

    @Test
    public void thePageNavigatesAndTalksToTheUser() throws Exception {
        AopJsInterface.back(page, client, module);
        // back with an empty history does not call goBack.
        assertEquals(0, shadowOf(page).getGoBackInvocations());
        for (String url : new String[] {"file:///android_asset/faq/sync.html", "file:///android_asset/faq/create_account.html"}) {
            AopJsInterface.loadUrl(page, client, module, url);
            // History entries are pushed by hand after each load so that back has an entry to
            // return to.
            shadowOf(page).pushEntryToHistory(url);
        }
        assertEquals("file:///android_asset/faq/create_account.html", shadowOf(page).getLastLoadedUrl());
        AopJsInterface.back(page, client, module);
        AopJsInterface.toast(page, client, module, "Sensor ready");
        AopJsInterface.alert(page, client, module, "Filter needs cleaning");
        // Idling the main looper lets the queued goBack, toast and alert run before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertEquals("Sensor ready", ShadowToast.getTextOfLatestToast());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Filter needs cleaning", shadowOf(alert).getMessage().toString());
    }
}
