/*
 * Builds a signed-in user whose Wi-Fi sensor has a server reading of PM2.5 60 and IAQ 120, and
 * opens that sensor's screen from the dashboard. A tap on its "more" image gives the intent that
 * starts RecommendActivity, which is built by hand. The test checks the one document and the one
 * event section that the screen fills in. It then waits until the document's thumbnail is written
 * under the files folder and shown from that file.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** The advice behind a sensor's "more": a document on its worst reading, up to three events of each kind, with pictures. */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {
    private static final String SENSOR = "C0:00:00:00:00:09";

    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    @Test
    public void showsADocumentOnTheWorstReadingAndItsRemedies() throws Exception {
        // These knowledge tables survive between tests of one JVM, so rows left by an earlier test
        // could otherwise fill the screen in place of what this test loads.
        TestSupport.emptyTables("tblKnowledgeCategory", "tblKnowledgeDocument", "tblKnowledgeEvent");
        TestSupport.wifiSensor(servers.servers, SENSOR, "a0:00:00:00:00:09", 60, 120);
        DeviceActivity device = TestSupport.openFromDashboard(SENSOR);
        View more = device.findViewById(R.id.imageViewRecommended);
        await(() -> more.getVisibility() == View.VISIBLE);
        more.performClick();
        Intent intent = shadowOf(device).getNextStartedActivity();
        RecommendActivity activity = Robolectric.buildActivity(RecommendActivity.class, intent).setup().get();

        ViewGroup document = activity.findViewById(R.id.recommended_topic);
        ViewGroup events = activity.findViewById(R.id.recommended_events);
        // Both containers are filled asynchronously, and each should end up with exactly one
        // child.
        await(() -> document.getChildCount() == 1 && events.getChildCount() == 1);
        assertEquals("Lower PM2.5 indoors", ((TextView) document.findViewById(R.id.catetory_title)).getText().toString());
        // PM2.5 lists only the remedies with a positive pmScore (the screen shuffles their order).
        View section = events.getChildAt(0);
        assertEquals(activity.getString(R.string.event_type_air_condition),
                ((TextView) section.findViewById(R.id.event_type_title)).getText().toString());
        ViewGroup shown = section.findViewById(R.id.event_type_container);
        // The titles are collected into a set because the screen shuffles the remedies, so only
        // their membership is stable.
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < shown.getChildCount(); i++)
            titles.add(((TextView) shown.getChildAt(i).findViewById(R.id.catetory_title)).getText().toString());
        assertEquals(new HashSet<>(Arrays.asList("Air purifier", "Range hood")), titles);

        ImageView thumbnail = document.findViewById(R.id.catetory_binary_thumbnail);
        // The picture must first be saved as binary/kd/101.png in the app's files folder.
        await(() -> new File(activity.getFilesDir(), "binary/kd/101.png").exists());
        // A created-from resource id of -1 means the drawable did not come from a resource, so it
        // was loaded from the saved file.
        await(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == -1);
    }
}
