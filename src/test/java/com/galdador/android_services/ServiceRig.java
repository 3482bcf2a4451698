package com.galdador.android_services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.cache.ReportEventManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.belvolia.Utils;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The SDK's service as Android runs it for the tests of its background tasks and receivers. */
public final class ServiceRig {
    public final Application app = RuntimeEnvironment.getApplication();
    public final CcdiService service;
    public final CcdiClient client;
    private int mStartId;

    /** The service bound, the SDK started and, with an e-mail address, Ann signed in with it. */
    public ServiceRig(String email) throws Exception {
        // the SDK's preference and event stores keep their database open in static fields, on the
        // files of the test that opened them first, and ServiceSingleton its first context: this test's own
        GlobalPreferencesManager.close();
        ReflectionHelpers.setStaticField(PreferencesManager.class, "sHelper", null);
        ReflectionHelpers.setStaticField(Class.forName(ReportEventManager.class.getName() + "$DatabaseHelper"), "mInstance", null);
        ReflectionHelpers.setStaticField(ServiceSingleton.class, "sInstance", null);
        service = TestSupport.serviceInstalled();
        client = new CcdiClient(app);
        assertEquals(0, TestSupport.initSdk(client));
        // initSdk starts the service; those starts are delivered before any sign-in
        deliver();
        if (email != null) {
            assertEquals(0, client.createAccount("Ann", "Lee", email, "secret123", "US", "en").errCode);
            assertEquals(0, client.login(email, "secret123", true));
            // the sign-in starts tasks of its own; they are delivered and awaited so each test
            // begins after them
            deliver();
            idle();
        }
    }

    /** The service's own client of the daemon, as its background tasks use it. */
    LocalServiceClient local() {
        // the binder from onBind is the service's own RPC implementation, which the local client
        // wraps
        return new LocalServiceClient(app, (CcdiService.CcdiAidlRpcImpl) service.onBind(new Intent()));
    }

    /** Starts a background task as Utils.launchBackgroundTask does, and hands it to the service. */
    public void launch(int processType, Intent extras) throws InterruptedException {
        // putExtra changes the caller's intent, so it carries bundle_process_type afterwards
        Utils.launchBackgroundTask(app, false, extras.putExtra("bundle_process_type", processType));
        deliver();
        idle();
    }

    /** Waits until the service's background tasks have ended. */
    public void idle() throws InterruptedException {
        // the service's task runner is private; it is read by reflection
        InnerBackgroundTask tasks = ReflectionHelpers.getField(service, "mBackgroundTask");
        TestSupport.await(() -> !tasks.hasThreadAlive());
    }

    /** Waits for a receiver's thread to start a task, then hands it to the service. */
    public void awaitTask() throws InterruptedException {
        // the start id before waiting: any delivered start raises it, so a larger id means the
        // receiver's task reached the service
        int delivered = mStartId;
        TestSupport.await(() -> {
            // deliver runs on every poll, because the receiver queues its start at an unknown
            // moment
            deliver();
            return mStartId > delivered;
        });
        idle();
    }

    /** The phone's network: Wi-Fi or mobile (ConnectivityManager.TYPE_*) connected, or none (-1). */
    public void network(int type) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        // cleared first so only the chosen network is known; with -1 there is no active network at
        // all
        connectivity.clearAllNetworks();
        NetworkInfo info = type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        connectivity.setActiveNetworkInfo(info);
        if (info != null) {
            connectivity.setNetworkInfo(type, info);
        }
    }

    /** The events of a source (0 the SDK's, 1 the IoT reports) waiting in report_events.db, oldest first. */
    public List<JSONObject> queued(int source) {
        List<JSONObject> events = new ArrayList<>();
        try (Cursor cursor = new ReportEventManager(app).getAllEvents(source)) {
            while (cursor.moveToNext()) {
                // the event column is found by the enum constant's ordinal; the cursor is closed
                // by the try block
                events.add(new JSONObject(cursor.getString(ReportEventManager.REPORT_EVENTS_TABLE_COLUMN.EVENT_INDEX.ordinal())));
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return events;
    }

    /** The first broadcast of this action that the app has sent, or null. */
    public Intent sent(String action) {
        // the first match, so a repeated broadcast yields the earliest one
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).findFirst().orElse(null);
    }

    /** Android's part in startService: each intent started for the service reaches its onStartCommand. */
    public void deliver() {
        // every queued start is consumed; starts for other components are dropped rather than
        // delivered, and only delivered ones raise the start id
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && CcdiService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++mStartId);
            }
        }
    }
}
