/*
 * Runs HelpActivity twice in one test. First, with the vendor servers stopped, it finishes and
 * starts HelpContentActivity on the bundled English FAQ page. Then, with a server started again,
 * its list fills with three FAQ titles, and a click opens the chosen answer's URL. load builds the
 * content screen from a started intent and returns the URL its WebView last loaded.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hosts.VendorServers;

/** Help lists the help desk's FAQ titles and shows the chosen answer; without the server, the bundled page. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    private static String load(Intent intent) {
        HelpContentActivity content = Robolectric.buildActivity(HelpContentActivity.class, intent).setup().get();
        return shadowOf((WebView) content.findViewById(R.id.help_webview)).getLastLoadedUrl();
    }

    @Test
    public void listsTheFaqShowsAnAnswerAndFallsBackOfflineWhenTheServerFails() throws Exception {
        // Stops the servers so the FAQ request fails and the screen falls back to the bundled
        // page.
        servers.servers.stop();
        HelpActivity offline = Robolectric.buildActivity(HelpActivity.class).setup().get();
        await(offline::isFinishing);
        String page = load(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("file:///android_asset/offlineFAQ/9909001-Android-en/9909001-Android-en.html", page);
        // Opening the asset proves the bundled page is present; AssetManager.open throws an
        // IOException for a missing file.
        offline.getAssets().open(page.substring("file:///android_asset/".length())).close();

        // Puts the new servers in the rule's field, in place of the stopped ones.
        servers.servers = VendorServers.start();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        ListView list = help.findViewById(R.id.list_content);
        // Waits for the asynchronous load; row 1 is the second of the three titles.
        await(() -> list.getAdapter().getCount() == 3);
        TextView title = (TextView) list.getAdapter().getView(1, null, list);
        assertEquals("Why are readings missing?", title.getText().toString());
        list.performItemClick(title, 1, 1);
        assertEquals("https://help-desk.example/faq/en/105/1.html", load(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
    }
}
