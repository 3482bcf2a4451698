/*
 * These tests turn server JSON into KnowledgeDocument and KnowledgeEvent objects, store them with
 * persistance, and read them back with R2DatabaseHelperTest.query using the same selections the
 * screens use. Before each test, AsyncTask work is set to run inline, so every write has finished
 * before the query that follows it.
 */
package com.beltaria.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Server JSON is stored with persistance() and read back as the knowledge screens read it. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void runTasksInline() {
        // Runnable::run executes background work on the calling thread, and query then idles the
        // main looper to deliver its callbacks.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Builds the nested shape data.path plus thumbnail.n.path, which the tests expect to come back
     * as the binary path and the binary thumbnail.
     */
    private static JSONObject binaryData(String path, String thumbnail) throws Exception {
        return new JSONObject().put("data", new JSONObject().put("path", path))
                .put("thumbnail", new JSONObject().put("n", new JSONObject().put("path", thumbnail)));
    }

    @Test
    public void documentFromServerIsStoredOnceByIdAndLoadedBack() throws Exception {
        JSONObject server = new JSONObject().put("id", 41).put("category_id", 3).put("title", "Ventilate")
                .put("attribute", "co2").put("description", "Open a window").put("orderIndex", 2).put("status", "y")
                .put("binaryType", "video").put("binaryData", binaryData("http://kc/v.mp4", "http://kc/v.png"));
        KnowledgeDocument.loadFromServer(server).persistance(context);
        // put changes the same object and returns it. This second save keeps id 41 with a new
        // title, and the single row with the newer title shows that saving by id replaces the row
        // instead of adding one.
        KnowledgeDocument.loadFromServer(server.put("title", "Ventilate often")).persistance(context);

        // RecommendActivity's query
        JSONArray rows = R2DatabaseHelperTest.query(context, "tblKnowledgeDocument", null, "attribute=? AND status='y'", "co2");
        assertEquals(1, rows.length());
        // Rebuilds the object from the row's columns, so every field checked below made the round
        // trip through the table.
        KnowledgeDocument kd = KnowledgeDocument.loadFromDatabase(rows.getJSONObject(0));
        assertEquals(41, kd.getId());
        assertEquals(3, kd.getCategory_id());
        assertEquals("Ventilate often", kd.getTitle());
        assertEquals("Open a window", kd.getDescription());
        assertEquals("http://kc/v.mp4", kd.getBinaryPath());
        assertEquals("http://kc/v.png", kd.getBinaryThumbnail());
    }

    @Test
    public void eventFromServerKeepsItsScores() throws Exception {
        // A negative pmScore of -2 is included to check that signed scores survive storage.
        JSONObject server = new JSONObject().put("id", 7).put("category_id", 5).put("type", "PLANT")
                .put("title", "Ivy").put("status", "y").put("score", 9).put("pmScore", -2).put("co2Score", 4)
                .put("binaryData", binaryData("http://kc/ivy.jpg", "http://kc/ivy_n.jpg"));
        KnowledgeEvent.loadFromServer(server).persistance(context);

        // KnowledgeCenterActivity's query
        JSONArray rows = R2DatabaseHelperTest.query(context, "tblKnowledgeEvent", null, "category_id=? AND status='y'", "5");
        assertEquals(1, rows.length());
        KnowledgeEvent ae = KnowledgeEvent.loadFromDatabase(rows.getJSONObject(0));
        assertEquals("PLANT", ae.getType());
        assertEquals(9, ae.getScore());
        assertEquals(-2, ae.getPmScore());
        assertEquals(4, ae.getCo2Score());
        // The thumbnail comes from thumbnail.n.path, not from data.path.
        assertEquals("http://kc/ivy_n.jpg", ae.getBinaryThumbnail());

        // An unmatched category must still give an empty array, because length() is called on the
        // result directly.
        assertEquals(0, R2DatabaseHelperTest.query(context, "tblKnowledgeEvent", null, "category_id=?", "6").length());
    }
}
