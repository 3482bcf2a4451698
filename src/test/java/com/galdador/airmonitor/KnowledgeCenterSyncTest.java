/*
 * Opens the knowledge centre on empty knowledge tables, so everything it lists comes from the
 * vendor server that the rule starts. The root has two categories, the first titled Particles;
 * opening it lists eight items, events among them. An event row is numbered by its position plus
 * one, and its thumbnail is downloaded to a PNG under files/binary/ae. With the server stopped,
 * the empty centre shows the server-unavailable toast.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.BitmapFactory;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.data.KnowledgeCategory;
import com.beltaria.data.KnowledgeEvent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The knowledge centre synced from the vendor's server and browsed; without a network it says so. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeCenterSyncTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    @Before
    public void emptyKnowledge() {
        // Empty tables before each test make the server the only source, so the counts checked are
        // exact.
        TestSupport.emptyTables("tblKnowledgeCategory", "tblKnowledgeDocument", "tblKnowledgeEvent");
    }

    @Test
    public void syncsFromTheServerAndBrowsesCategoriesDocumentsAndEvents() throws Exception {
        KnowledgeCenterActivity activity = Robolectric.buildActivity(KnowledgeCenterActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.knowledge_list_view);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Particles", ((KnowledgeCategory) list.getAdapter().getItem(0)).getTitle());

        list.getAdapter().getView(0, null, list).findViewById(R.id.catetory_goto_detail).performClick();
        // Categories, documents and events share one list; eight rows appear once the category's
        // content has been synced.
        await(() -> list.getAdapter().getCount() == 8);
        int event = 0;
        // Walks to the first KnowledgeEvent row; the list must hold one for the walk to stop
        // inside it.
        while (!(list.getAdapter().getItem(event) instanceof KnowledgeEvent)) {
            event++;
        }
        KnowledgeEvent first = (KnowledgeEvent) list.getAdapter().getItem(event);
        TextView title = list.getAdapter().getView(event, null, list).findViewById(R.id.catetory_title);
        // Rows are numbered from one: an event at index 3 titled "Ivy" reads "4. Ivy".
        assertEquals((event + 1) + ". " + first.getTitle(), title.getText().toString());
        File thumbnail = new File(activity.getFilesDir(), "binary/ae/" + first.getId() + ".png");
        // The thumbnail is written after the list shows. decodeFile returns null for bytes that
        // are not an image, so the not-null check proves a real bitmap.
        await(thumbnail::exists);
        assertNotNull(BitmapFactory.decodeFile(thumbnail.getPath()));
    }

    @Test
    public void withoutANetworkAnEmptyCentreSaysTheServerIsUnavailable() throws Exception {
        servers.servers.stop();
        KnowledgeCenterActivity activity = Robolectric.buildActivity(KnowledgeCenterActivity.class).setup().get();
        // Waits for any toast, then checks it is the unavailable message.
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.server_notwork_unavailable), ShadowToast.getTextOfLatestToast());
    }
}
