/*
 * Walks SettingsActivity as a signed-in user. Its rows open feedback, the account details or
 * About, and About opens the update page and the privacy link. A recreate while About shows brings
 * back the list. The click helper performs a real item click and then idles the main looper, so
 * the work each click posts has run before the checks; await covers account data that loads
 * asynchronously.
 */
package com.galdador.aopR2.iotmodule.settings;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import com.galdador.airmonitor.Phone;
import com.galdador.airmonitor.R;
import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.ui.SoftwareUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The IoT module's settings of a signed-in user: the account page, feedback, and About's update check and links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Test
    public void eachRowOpensItsPage() throws Exception {
        TestSupport.signedIn();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ListView rows = settings.findViewById(R.id.setting_listView);
        // The email showing in the list means the account has loaded before any row is clicked.
        await(() -> Phone.texts(rows).contains("ann@example.com"));

        click(rows, 1);
        assertEquals(SendFeedBackActivity.class.getName(), Phone.nextClass());

        click(rows, 0);
        // The account details open inside the same activity, in its details view, once the name
        // has loaded.
        await(() -> Phone.texts(settings.findViewById(R.id.details)).contains("Lee Ann"));
        List<String> account = Phone.texts(settings.findViewById(R.id.details));
        assertTrue(account.toString(), account.contains("United States") && account.contains("ann@example.com"));

        settings.onBackPressed();
        Phone.idle(0);
        // Back from the account returns to the list, and the list's title is restored.
        assertEquals(settings.getString(R.string.settings_title), settings.getTitle().toString());
        click(settings.findViewById(R.id.setting_listView), 2);
        ListView about = settings.findViewById(R.id.list_view);
        assertTrue(Phone.texts(settings.findViewById(R.id.details)).contains("Version 1.0"));
        click(about, 0);
        Intent update = Phone.next();
        assertEquals(SoftwareUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The update page is told to check this app's own package.
        assertEquals(settings.getPackageName(), update.getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME"));
        click(about, 2);
        Intent privacy = Phone.next();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("www.cloud.vendor.example", privacy.getData().getHost());
        // The country in the link, US, matches the United States shown for the account.
        assertTrue(privacy.getDataString(), privacy.getDataString().endsWith("/ops/showPrivacy?userCountry=US"));

        // recreated (turned) while About is open: the list shows, and Back leaves the settings
        SettingsActivity turned = controller.recreate().get();
        Phone.idle(0);
        assertTrue(turned.findViewById(R.id.setting_listView).isShown());
        turned.onBackPressed();
        assertTrue(turned.isFinishing());
    }

    private static void click(ListView list, int position) {
        // The adapter builds a fresh row view to pass as the clicked view, and the position
        // doubles as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Phone.idle(0);
    }
}
