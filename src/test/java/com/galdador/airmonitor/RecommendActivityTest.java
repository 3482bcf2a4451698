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
import java.util.HashMap;
import java.util.Map;

/** The advice behind a sensor's "more": a document on its worst reading, up to three events of each kind, with pictures. */
@RunWith(RobolectricTestRunner.class)
public class RecommendActivityTest {
    private static final String SENSOR = "C0:00:00:00:00:09";

    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    @Test
    public void showsADocumentOnTheWorstReadingAndEventsOfEachKind() throws Exception {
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
        await(() -> document.getChildCount() == 1 && events.getChildCount() == 3);
        assertEquals("Lower PM2.5 indoors", ((TextView) document.findViewById(R.id.catetory_title)).getText().toString());
        Map<String, Integer> shown = new HashMap<>();
        for (int i = 0; i < events.getChildCount(); i++) {
            View section = events.getChildAt(i);
            shown.put(((TextView) section.findViewById(R.id.event_type_title)).getText().toString(),
                    ((ViewGroup) section.findViewById(R.id.event_type_container)).getChildCount());
        }
        assertEquals(Integer.valueOf(3), shown.get(activity.getString(R.string.event_type_air_condition)));
        assertEquals(Integer.valueOf(1), shown.get(activity.getString(R.string.event_type_nuature)));
        assertEquals(Integer.valueOf(1), shown.get(activity.getString(R.string.event_type_plant)));

        ImageView thumbnail = document.findViewById(R.id.catetory_binary_thumbnail);
        await(() -> new File(activity.getFilesDir(), "binary/kd/101.png").exists());
        await(() -> shadowOf(thumbnail.getDrawable()).getCreatedFromResId() == -1);
    }
}
