/*
 * Tests EventReportApi's queued delivery through a ServiceRig. Reports wait in the queue while the
 * network is off, the queue is posted once the network returns, a post that the cloud fails is
 * retried, and a rig without a user is refused with an exception. Each test makes its reports and
 * calls deliver on the rig. It then inspects either the rig's queue through queued or the reports
 * CcdCloud has received.
 */
package com.galdador.aop.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.ServiceRig;
import com.galdador.aop.exception.AcerCloudAccountException;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    private ServiceRig mRig;

    @Test
    public void aReportWaitsInTheQueueWhileThereIsNoNetwork() throws Exception {
        mRig = new ServiceRig(EMAIL);
        TestSupport.network(false);
        mRig.client.getEventReportApi().reportIotFub("AM110", "SN-0001", "C0:4A:00:11:22:02", TIME, "Sensor", "1.32",
                "Galdador", "Android", "kitchen");
        mRig.deliver();
        List<JSONObject> queued = mRig.queued(1);
        assertEquals(1, queued.size());
        JSONObject event = queued.get(0);
        assertEquals("iotDeviceFirstBoot", event.getString("eventType"));
        assertEquals("AM110", event.getString("modelNum"));
        // eventTime is queued as the millisecond time in string form. The user and device ids are
        // filled in from the client, not passed by the caller.
        assertEquals(String.valueOf(TIME), event.getString("eventTime"));
        assertEquals(String.valueOf(mRig.client.getUserId()), event.getString("userId"));
        assertEquals(String.valueOf(mRig.client.getDeviceId()), event.getString("deviceId"));
    }

    @Test
    public void theQueueIsPostedOnceTheNetworkIsBackAndAFailedPostIsRetried() throws Exception {
        mRig = new ServiceRig(EMAIL);
        TestSupport.network(false);
        EventReportApi events = mRig.client.getEventReportApi();
        events.reportUserBehaviorData("filterChanged", TIME, new java.util.HashMap<>(Collections.singletonMap("model", "AM110")));
        mRig.deliver();

        TestSupport.network(true);
        // The next post is made to fail, so the queue, which by now holds both reports, has to be
        // posted again before it empties.
        CcdCloud.of(mRig.app).accounts.failEventReports(1);
        events.reportUserBehaviorData("sensorAdded", TIME + 1, new java.util.HashMap<>(Collections.singletonMap("model", "AM100")));
        mRig.deliver();
        // An empty queue means the retried post succeeded. Both reports arrive in the order they
        // were queued, with the offline report first.
        TestSupport.await(() -> mRig.queued(1).isEmpty());
        List<JSONObject> reports = CcdCloud.of(mRig.app).accounts.eventReports();
        assertEquals(2, reports.size());
        assertEquals("filterChanged", reports.get(0).getString("eventType"));
        assertEquals("AM100", reports.get(1).getString("model"));
        // The received report carries the user id as a number under reportedBy, although the map
        // passed in held only model.
        assertEquals(mRig.client.getUserId(), reports.get(1).getLong("reportedBy"));
    }

    @Test
    public void reportsNeedASignedInUser() throws Exception {
        try {
            // A null email gives a rig with no signed-in user, so the report call throws.
            new ServiceRig(null).client.getEventReportApi().reportUserBehaviorData("filterChanged", TIME, new java.util.HashMap<>());
            fail("a report without a user");
        } catch (AcerCloudAccountException expected) {
        }
    }
}
