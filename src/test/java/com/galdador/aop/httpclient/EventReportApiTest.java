package com.galdador.aop.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdiService;
import com.galdador.android_services.CcdiServiceHost;
import com.galdador.aop.cache.ReportEventManager;
import com.galdador.aop.exception.AcerCloudAccountException;
import com.galdador.aop.serviceclient.CcdiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * EventReportApi: background task 165 of CcdiService queues each report in report_events.db and
 * posts the queue to the cloud's API host (/cloud/v5/eventReports), which keeps the reports.
 */
@RunWith(RobolectricTestRunner.class)
public class EventReportApiTest {
    private static final String EMAIL = "ann@example.com";
    private static final long TIME = 1700000000000L;

    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    private Application mApp;
    private CcdiService mService;
    private CcdiClient mClient;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        mService = CcdiServiceHost.install(mApp);
        mClient = new CcdiClient(mApp);
        assertEquals(0, TestSupport.initSdk(mClient));
        assertEquals(0, mClient.createAccount("Ann", "Lee", EMAIL, "secret", "US", "en").errCode);
        // the queue's database lives on between the tests of one JVM
        for (JSONObject event : queued()) {
            new ReportEventManager(mApp).deleteEvent(event.getInt("_id"), 1);
        }
    }

    @Test
    public void aReportWaitsInTheQueueWhileThereIsNoNetwork() throws Exception {
        assertEquals(0, mClient.login(EMAIL, "secret", true));
        network(NetworkInfo.State.DISCONNECTED);
        mClient.getEventReportApi().reportIotFub("AM110", "SN-0001", "C0:4A:00:11:22:02", TIME, "Sensor", "1.32",
                "Galdador", "Android", "kitchen");
        runTask();
        List<JSONObject> queued = queued();
        assertEquals(1, queued.size());
        JSONObject event = queued.get(0);
        assertEquals("iotDeviceFirstBoot", event.getString("eventType"));
        assertEquals("AM110", event.getString("modelNum"));
        assertEquals(String.valueOf(TIME), event.getString("eventTime"));
        assertEquals(String.valueOf(mClient.getUserId()), event.getString("userId"));
        assertEquals(String.valueOf(mClient.getDeviceId()), event.getString("deviceId"));
    }

    @Test
    public void theQueueIsPostedOnceTheNetworkIsBackAndAFailedPostIsRetried() throws Exception {
        assertEquals(0, mClient.login(EMAIL, "secret", true));
        network(NetworkInfo.State.DISCONNECTED);
        EventReportApi events = mClient.getEventReportApi();
        events.reportUserBehaviorData("filterChanged", TIME, new java.util.HashMap<>(Collections.singletonMap("model", "AM110")));
        runTask();

        network(NetworkInfo.State.CONNECTED);
        CcdCloud.of(mApp).accounts.failEventReports(1);
        events.reportUserBehaviorData("sensorAdded", TIME + 1, new java.util.HashMap<>(Collections.singletonMap("model", "AM100")));
        runTask();
        TestSupport.await(() -> queued().isEmpty());
        List<JSONObject> reports = CcdCloud.of(mApp).accounts.eventReports();
        assertEquals(2, reports.size());
        assertEquals("filterChanged", reports.get(0).getString("eventType"));
        assertEquals("AM100", reports.get(1).getString("model"));
        assertEquals(mClient.getUserId(), reports.get(1).getLong("reportedBy"));
    }

    @Test
    public void reportsNeedASignedInUser() throws Exception {
        try {
            mClient.getEventReportApi().reportUserBehaviorData("filterChanged", TIME, new java.util.HashMap<>());
            fail("a report without a user");
        } catch (AcerCloudAccountException expected) {
        }
    }

    private void network(NetworkInfo.State state) {
        ConnectivityManager network = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(network).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                    type, 0, true, state));
        }
    }

    /** Runs the background task that the report started, as Android would. */
    private void runTask() {
        for (Intent task; (task = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (task.getIntExtra("bundle_process_type", 0) == 165) {
                mService.onStartCommand(task, 0, 1);
            }
        }
    }

    /** The IoT reports (source 1) waiting in report_events.db, each with its "_id". */
    private List<JSONObject> queued() {
        List<JSONObject> events = new ArrayList<>();
        try (Cursor cursor = new ReportEventManager(mApp).getAllEvents(1)) {
            while (cursor.moveToNext()) {
                events.add(new JSONObject(cursor.getString(1)).put("_id", cursor.getInt(0)));
            }
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
        return events;
    }
}
