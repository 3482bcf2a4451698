/*
 * These tests exercise R2DatabaseHelper.saveHistory and asyncQuery with AsyncTask work run inline
 * and the main looper idled, so every callback has fired before a helper returns. save records
 * each callback's outcome in a shared one-slot array. query is static and package-visible, and
 * KnowledgeTest reuses it.
 */
package com.beltaria.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class R2DatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a fresh instance for each test, so one test's outcome never leaks into the
     * next.
     */
    private final Object[] result = new Object[1];

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Saves a batch as DeviceChartFragment does and returns the tick reported, or "failure". */
    private Object save(String mac, JSONArray batch) {
        R2DatabaseHelper.saveHistory(context, mac, batch, new R2DatabaseHelper.AsyncSaveHistoryCallback() {
            public void failure() {
                result[0] = "failure";
            }

            public void success(int ticket) {
                result[0] = ticket;
            }
        });
        // Without idling, the callback posted to the main looper would not have run, and result[0]
        // would still be null.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Returns null if the failure callback fires, since that callback stores nothing.
     */
    static JSONArray query(Context context, String table, String[] columns, String selection, String... args) {
        final JSONArray[] rows = new JSONArray[1];
        R2DatabaseHelper.asyncQuery(context, table, columns, selection, args, null, null, null, null,
                new R2DatabaseHelper.AsyncQueryCallback() {
                    public void failure() {
                    }

                    public void success(JSONArray dataJSONArray) {
                        rows[0] = dataJSONArray;
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return rows[0];
    }

    private static JSONObject reading(long tick, double pm25) throws Exception {
        return new JSONObject().put("tick", tick).put("pm100", 30).put("pm25", pm25).put("co2", 600)
                .put("voc", 1).put("lux", 200).put("temperature", 24.5).put("humidity", 50);
    }

    @Test
    public void savedHistoryReportsItsNewestTickAndIsReadBackUnderColumnAliases() throws Exception {
        // The newest reading comes first, yet 1500000600 is reported: the largest tick, not the
        // last one saved.
        JSONArray batch = new JSONArray().put(reading(1500000600, 20)).put(reading(1500000000, 10));
        assertEquals(1500000600, save("AA:01", batch));

        // The aliases name the JSON keys "pm25" and "tick". The average of 20 and 10 gives 15.0.
        JSONArray rows = query(context, "tblAQXHistory",
                new String[]{"macAddress", "AVG(pm25) AS pm25", "MAX(tick) AS tick"}, "macAddress=?", "AA:01");
        assertEquals(1, rows.length());
        assertEquals(15.0, rows.getJSONObject(0).getDouble("pm25"), 0.001);
        assertEquals(1500000600, rows.getJSONObject(0).getLong("tick"));
    }

    @Test
    public void aBatchWithABadReadingFailsWhole() throws Exception {
        // The second reading carries only a tick, and the whole batch is expected to be rejected
        // because of it.
        JSONArray batch = new JSONArray().put(reading(1500000000, 10)).put(new JSONObject().put("tick", 1500000600));
        assertEquals("failure", save("AA:02", batch));

        JSONArray rows = query(context, "tblAQXHistory", new String[]{"COUNT(*) AS n"}, "macAddress=?", "AA:02");
        // A count of 0 shows the valid first reading was not kept either.
        assertEquals(0, rows.getJSONObject(0).getInt("n"));
        // After the failure, no transaction is left open on the shared database.
        assertFalse(R2DatabaseHelper.getR2Database(context).getWritableDatabase().inTransaction());
    }
}
