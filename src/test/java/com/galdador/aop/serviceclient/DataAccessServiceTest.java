package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdiService;
import com.galdador.android_services.CcdiServiceHost;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.cache.ReportEventManager;
import com.galdador.aop.exception.AcerCloudNetworkException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DataAccessService: endpoints, time-series sessions and data, stores and event reports, kept by the cloud behind the daemon. */
@RunWith(RobolectricTestRunner.class)
public class DataAccessServiceTest {
    private static final String EMAIL = "ann@example.com";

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
    }

    private DataAccessService signedIn() throws Exception {
        assertEquals(0, mClient.login(EMAIL, "secret", true));
        return mClient.getDataAccessService();
    }

    @Test
    public void endpointsAndTheirAttributes() throws Exception {
        DataAccessService das = signedIn();
        assertEquals(200, das.setEndpointAttributes("kitchen", "{\"model\":\"AM110\"}"));
        assertEquals(200, das.setEndpointAttributes("kitchen", "{\"room\":\"Kitchen\"}"));
        JSONObject endpoint = new JSONObject(das.getEndpointAttributes("kitchen"));
        assertEquals("AM110", endpoint.getJSONObject("attributes").getString("model"));
        assertEquals("Kitchen", endpoint.getJSONObject("attributes").getString("room"));
        JSONArray endpoints = new JSONObject(das.getEndpointLists()).getJSONArray("endpoints");
        assertEquals(1, endpoints.length());
        assertEquals("kitchen", endpoints.getJSONObject(0).getString("endpointId"));
        try {
            das.getEndpointAttributes("garage");
            fail("an endpoint that nobody set");
        } catch (AcerCloudNetworkException e) {
            assertEquals(404, e.getErrorCode());
        }
    }

    @Test
    public void sessionDataIsQueriedByTypeAndTime() throws Exception {
        DataAccessService das = signedIn();
        for (int minute = 0; minute < 4; minute++) {
            assertEquals(200, das.setSessionData("kitchen", "s1", 1000 + 60 * minute, 1000, "pm25", "{\"value\":" + (10 + minute) + "}"));
        }
        assertEquals(200, das.setSessionData("kitchen", "s1", 1090, 1000, "co2", "{\"value\":600}"));
        JSONArray rows = new JSONObject(das.getSessionData("kitchen", "pm25", 1060, 120, 0, "s1")).getJSONArray("tsData");
        assertEquals(2, rows.length());
        assertEquals(11, rows.getJSONObject(0).getJSONObject("data").getInt("value"));
        assertEquals(12, rows.getJSONObject(1).getJSONObject("data").getInt("value"));
        assertEquals(1, new JSONObject(das.getSessionData("kitchen", "pm25", 0, 5000, 1, null)).getJSONArray("tsData").length());

        assertEquals(200, das.setSessionAttributes("kitchen", "s1", "{\"label\":\"Cooking\"}"));
        JSONObject session = new JSONObject(das.getSessionAttributes("kitchen", "s1"));
        assertEquals("Cooking", session.getJSONObject("attributes").getString("label"));
        assertEquals(1000, session.getJSONObject("attributes").getLong("startClock"));
        assertEquals(404, das.setSessionAttributes("garage", "s1", "{}"));
    }

    @Test
    public void storeContentsAndEventReports() throws Exception {
        DataAccessService das = signedIn();
        assertEquals(200, das.setStoreContents("wifi", "{\"ssid\":\"HomeNet\"}", 3600));
        assertEquals("HomeNet", new JSONObject(das.getStoreContents("wifi")).getString("ssid"));

        HashMap<String, String> info = new HashMap<>();
        info.put("model", "AM110");
        assertEquals(0, das.reportEvent("sysInfo", "boot", info, "evaluation"));
        List<JSONObject> reports = CcdCloud.of(mApp).dataAccess.eventReports();
        assertEquals("AM110", reports.get(0).getString("model"));
        assertEquals("evaluation", reports.get(0).getString("partnerPassword"));
        assertEquals(mClient.getUserId(), reports.get(0).getLong("reportedBy"));
        assertEquals(3, das.reportEvent("noSuchEvent", "boot", info));
    }

    @Test
    public void aTrackingEventIsQueuedByTheBackgroundTask() throws Exception {
        DataAccessService das = signedIn();
        ReportEventManager queue = new ReportEventManager(mApp);
        int before = count(queue);
        assertEquals(0, das.reportEvent("appEventTracking", "launch_ap", new HashMap<>(Collections.singletonMap("screen", "home"))));
        for (Intent task; (task = shadowOf(mApp).getNextStartedService()) != null; ) {
            mService.onStartCommand(task, 0, 1);
        }
        // the event waits in report_events.db until the task posts it (on Wi-Fi, signed in)
        assertEquals(before + 1, count(queue));
        try (Cursor cursor = queue.getAllEvents(0)) {
            cursor.moveToLast();
            JSONObject event = new JSONObject(cursor.getString(1));
            assertEquals("appEventTracking", event.getString("eventType"));
            assertEquals("launch_ap", event.getString("action"));
            assertEquals("home", event.getString("screen"));
            assertEquals(PartnerAuthenticator.getTitleId(mApp), event.getString("appId"));
            assertEquals(String.valueOf(mClient.getUserId()), event.getString("userId"));
        }
    }

    private static int count(ReportEventManager queue) {
        try (Cursor cursor = queue.getAllEvents(0)) {
            return cursor.getCount();
        }
    }

    @Test
    public void withoutASignedInUserNothingIsServed() throws Exception {
        DataAccessService das = mClient.getDataAccessService();
        try {
            das.getEndpointLists();
            fail("endpoints without a user");
        } catch (AcerCloudNetworkException e) {
            assertEquals(401, e.getErrorCode());
        }
        assertEquals(401, das.setStoreContents("wifi", "{}", 0));
        assertEquals(2, das.reportEvent("firstBoot", "boot", new HashMap<>()));
    }
}
