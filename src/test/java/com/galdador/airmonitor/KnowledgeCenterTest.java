/*
 * Saves one category in the server's JSON shape twice through loadFromServer and persistance, the
 * second time with a new title. It then opens KnowledgeCenterActivity and checks the root list and
 * the rows under that category. The single root row with the new title shows that the second save
 * updated category 5 instead of adding one. The three child rows show that the nested category,
 * document and event were stored and linked to it.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.beltaria.data.KnowledgeCategory;
import com.beltaria.data.KnowledgeDocument;
import com.beltaria.data.KnowledgeEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/** A category from the server, saved with what it carries and browsed in the knowledge center. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeCenterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Copies the adapter's rows, in adapter order, so the test can check their number and types.
     */
    private static List<Object> items(ListView list) {
        List<Object> items = new ArrayList<Object>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    @Test
    public void categoryIsSavedWithItsChildrenAndBrowsed() throws Exception {
        // Empties the tables so only this test's rows are listed.
        TestSupport.emptyTables("tblKnowledgeCategory", "tblKnowledgeDocument", "tblKnowledgeEvent");
        // Runs AsyncTasks inline on the calling thread; together with idling the main looper, the
        // list is filled without polling.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Category 5 holds a child category 6, document 41 and event 7, each with status "y".
        JSONObject server = new JSONObject().put("id", 5).put("title", "Indoor air").put("description", "What you breathe")
                .put("status", "y").put("orderIndex", 1)
                .put("category", new JSONArray().put(new JSONObject().put("id", 6).put("title", "Particles").put("description", "PM2.5 and PM10").put("status", "y")))
                .put("document", new JSONArray().put(new JSONObject().put("id", 41).put("title", "Ventilate").put("description", "Open a window").put("status", "y").put("binaryType", "image")))
                .put("event", new JSONArray().put(new JSONObject().put("id", 7).put("title", "Ivy").put("description", "Cleans the air").put("type", "PLANT").put("status", "y").put("binaryType", "image")));
        KnowledgeCategory.loadFromServer(server).persistance(context);
        // JSONObject.put changes and returns the same object, so the second save keeps id 5 and
        // the same children, and only the title differs.
        KnowledgeCategory.loadFromServer(server.put("title", "Indoor air quality")).persistance(context);

        KnowledgeCenterActivity activity = Robolectric.buildActivity(KnowledgeCenterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.knowledge_list_view);
        List<Object> root = items(list);
        assertEquals(1, root.size());
        KnowledgeCategory category = (KnowledgeCategory) root.get(0);
        assertEquals("Indoor air quality", category.getTitle());
        // A category saved from the root of the JSON has parent id -1.
        assertEquals(-1, category.getParent_id());

        list.getAdapter().getView(0, null, list).findViewById(R.id.catetory_goto_detail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> children = items(list);
        // One row each for the child category, the document and the event.
        assertEquals(3, children.size());
        for (Object item : children) {
            if (item instanceof KnowledgeCategory) {
                assertEquals("Particles", ((KnowledgeCategory) item).getTitle());
                // The child category is linked to category 5 through its parent id, and the event
                // below through its category_id.
                assertEquals(5, ((KnowledgeCategory) item).getParent_id());
            } else if (item instanceof KnowledgeDocument) {
                assertEquals(41, ((KnowledgeDocument) item).getId());
            } else {
                // Any row that is neither a category nor a document must be the event.
                assertTrue(item instanceof KnowledgeEvent);
                assertEquals(5, ((KnowledgeEvent) item).getCategory_id());
            }
        }
    }
}
