/*
 * Tests DataAccessService through a client that ServiceRig has signed in, or has left without a
 * user when given null. Setters return their HTTP status. Getters return JSON text and throw
 * AcerCloudNetworkException carrying the status when they fail. reportEvent returns its own codes:
 * 0 when accepted, 2 with no user, 3 for an unknown event type. What reaches the cloud is also
 * read back through CcdCloud.of(app).dataAccess and the rig's queue, not only through the service.
 */
package com.galdador.aop.serviceclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.ServiceRig;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.exception.AcerCloudNetworkException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DataAccessService: endpoints, time-series sessions and data, stores and event reports, kept by the cloud behind the daemon. */
@RunWith(RobolectricTestRunner.class)
public class DataAccessServiceTest {
    private static final String EMAIL = "ann@example.com";

    /**
     * Kept so that tests can reach the rig's client, app and event queue as well as the service.
     */
    private ServiceRig mRig;

    private DataAccessService signedIn() throws Exception {
        mRig = new ServiceRig(EMAIL);
        return mRig.client.getDataAccessService();
    }

    @Test
    public void endpointsAndTheirAttributes() throws Exception {
        DataAccessService das = signedIn();
        assertEquals(200, das.setEndpointAttributes("kitchen", "{\"model\":\"AM110\"}"));
        // The second call adds room without dropping model, so attributes are merged by key rather
        // than replaced.
        assertEquals(200, das.setEndpointAttributes("kitchen", "{\"room\":\"Kitchen\"}"));
        JSONObject endpoint = new JSONObject(das.getEndpointAttributes("kitchen"));
        assertEquals("AM110", endpoint.getJSONObject("attributes").getString("model"));
        assertEquals("Kitchen", endpoint.getJSONObject("attributes").getString("room"));
        JSONArray endpoints = new JSONObject(das.getEndpointLists()).getJSONArray("endpoints");
        assertEquals(1, endpoints.length());
        assertEquals("kitchen", endpoints.getJSONObject(0).getString("endpointId"));
        try {
            // A getter signals an unknown endpoint by throwing, unlike setSessionAttributes
            // further down, which returns 404.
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
            // Writes pm25 rows at 1000, 1060, 1120 and 1180 with values 10 to 13, all in the
            // session that started at 1000.
            assertEquals(200, das.setSessionData("kitchen", "s1", 1000 + 60 * minute, 1000, "pm25", "{\"value\":" + (10 + minute) + "}"));
        }
        // This co2 row at 1090 lies inside the window queried next, but it is of another type and
        // must not show.
        assertEquals(200, das.setSessionData("kitchen", "s1", 1090, 1000, "co2", "{\"value\":600}"));
        // Start 1060 and length 120 cover 1060 up to 1180. The rows at 1060 and 1120 come back
        // (values 11 and 12) and the row at 1180 is left out, so the end of the window is
        // exclusive.
        JSONArray rows = new JSONObject(das.getSessionData("kitchen", "pm25", 1060, 120, 0, "s1")).getJSONArray("tsData");
        assertEquals(2, rows.length());
        assertEquals(11, rows.getJSONObject(0).getJSONObject("data").getInt("value"));
        assertEquals(12, rows.getJSONObject(1).getJSONObject("data").getInt("value"));
        // With 1 as the fifth argument and no session named, a window over all four pm25 rows
        // returns a single row.
        assertEquals(1, new JSONObject(das.getSessionData("kitchen", "pm25", 0, 5000, 1, null)).getJSONArray("tsData").length());

        assertEquals(200, das.setSessionAttributes("kitchen", "s1", "{\"label\":\"Cooking\"}"));
        JSONObject session = new JSONObject(das.getSessionAttributes("kitchen", "s1"));
        assertEquals("Cooking", session.getJSONObject("attributes").getString("label"));
        // startClock is the fourth argument that was given to setSessionData, 1000.
        assertEquals(1000, session.getJSONObject("attributes").getLong("startClock"));
        assertEquals(404, das.setSessionAttributes("garage", "s1", "{}"));
    }

    @Test
    public void storeContentsAndEventReports() throws Exception {
        DataAccessService das = signedIn();
        assertEquals(200, das.setStoreContents("wifi", "{\"ssid\":\"HomeNet\"}", 3600));
        assertEquals("HomeNet", new JSONObject(das.getStoreContents("wifi")).getString("ssid"));
        // the same request answered with the response's status line and headers before the body
        String[] response = new String[1];
        long handle = mRig.client.httpServiceCreate();
        assertEquals(200, mRig.client.httpServiceGetWithHttpHeaderResponse(handle,
                "/das/cloud/v1/stores/" + mRig.client.getUserId() + "/wifi", new String[0], null, response));
        mRig.client.httpServiceDestroy(handle);
        // The limit of 2 splits only at the first blank line, so a body that contains one stays
        // whole.
        String[] headerAndBody = response[0].split("\r\n\r\n", 2);
        // The header block doubles as the failure message.
        assertTrue(headerAndBody[0], headerAndBody[0].startsWith("HTTP/1.1 200 OK\r\nContent-Length: "));
        assertEquals("HomeNet", new JSONObject(headerAndBody[1]).getString("ssid"));

        HashMap<String, String> info = new HashMap<>();
        info.put("model", "AM110");
        assertEquals(0, das.reportEvent("sysInfo", "boot", info, "evaluation"));
        List<JSONObject> reports = CcdCloud.of(mRig.app).dataAccess.eventReports();
        assertEquals("AM110", reports.get(0).getString("model"));
        // The last argument to reportEvent is stored with the report as partnerPassword.
        assertEquals("evaluation", reports.get(0).getString("partnerPassword"));
        assertEquals(mRig.client.getUserId(), reports.get(0).getLong("reportedBy"));
        // An event type that the service does not know gives 3 instead of 0.
        assertEquals(3, das.reportEvent("noSuchEvent", "boot", info));
    }

    @Test
    public void aTrackingEventIsQueuedByTheBackgroundTask() throws Exception {
        DataAccessService das = signedIn();
        // Counting first keeps the test independent of any events already in queue 0.
        int before = mRig.queued(0).size();
        assertEquals(0, das.reportEvent("appEventTracking", "launch_ap", new HashMap<>(Collections.singletonMap("screen", "home"))));
        mRig.deliver();
        // the event waits in report_events.db until the task posts it (on Wi-Fi, signed in)
        List<JSONObject> queued = mRig.queued(0);
        assertEquals(before + 1, queued.size());
        JSONObject event = queued.get(before);
        assertEquals("appEventTracking", event.getString("eventType"));
        assertEquals("launch_ap", event.getString("action"));
        assertEquals("home", event.getString("screen"));
        assertEquals(PartnerAuthenticator.getTitleId(mRig.app), event.getString("appId"));
        assertEquals(String.valueOf(mRig.client.getUserId()), event.getString("userId"));
    }

    @Test
    public void withoutASignedInUserNothingIsServed() throws Exception {
        DataAccessService das = new ServiceRig(null).client.getDataAccessService();
        try {
            das.getEndpointLists();
            fail("endpoints without a user");
        } catch (AcerCloudNetworkException e) {
            assertEquals(401, e.getErrorCode());
        }
        assertEquals(401, das.setStoreContents("wifi", "{}", 0));
        // Reporting without a user gives 2, while the HTTP calls above give 401.
        assertEquals(2, das.reportEvent("firstBoot", "boot", new HashMap<>()));
    }
}
