/*
 * Tests the SDK's app update against release "1.1" published on the vendor's servers. The first
 * test walks a user's path: the update check shows a dialog, then the update list, licence and
 * setup screens follow. The setup screen starts UpdateService, which the test runs by hand as
 * Broadcasting. Its download ends in an installer intent whose file holds the published bytes, and
 * a package-added broadcast then leads to SoftwareResultActivity. The second test asks the service
 * for a check the way the daemon does and reads the version from the broadcast it sends back. The
 * helpers next and nextForResult pop Robolectric's queues until the wanted intent appears.
 */
package com.galdador.airmonitor;

import static com.galdador.airmonitor.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.galdador.aop.service.UpdateService;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.SoftwareLicenseActivity;
import com.galdador.aop.ui.SoftwareResultActivity;
import com.galdador.aop.ui.SoftwareSetupActivity;
import com.galdador.aop.ui.SoftwareUpdateActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.Predicate;

/** A newer release in the cloud's catalogue: the update check offers it, and it is downloaded from the cloud and installed. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
    @Rule
    public final TestSupport.Servers servers = new TestSupport.Servers();

    @Test
    public void theUpdateCheckLeadsThroughTheLicenceToTheDownloadAndTheInstaller() throws Exception {
        TestSupport.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // The download needs mounted external storage; registerStats gives its statfs 100000
        // blocks with 50000 free and 50000 available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 50_000, 50_000);
        byte[] apk = new byte[400_000];
        new Random(1).nextBytes(apk);
        servers.servers.infra.publishApp(app, app.getString(com.galdador.aop.R.string.aop_app_guid), "1.1", apk);

        // the SDK's background update check on a signed-in screen: 2 is an optional update, offered in a dialog
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        CcdiClient client = new CcdiClient(about);
        TestSupport.initSdk(client);
        assertEquals(2, client.checkAppUpdate(about, true, false));
        // Idling lets the SDK's dialog appear before its OK button is looked up.
        Phone.idle(100);
        ShadowDialog.getLatestDialog().findViewById(com.galdador.aop.R.id.dialog_button_ok).performClick();

        SoftwareUpdateActivity update = Robolectric.buildActivity(SoftwareUpdateActivity.class, next(i -> of(i, SoftwareUpdateActivity.class))).setup().get();
        ListView list = update.findViewById(com.galdador.aop.R.id.update_item_list);
        // The update list is filled asynchronously; the test waits for one row and for the list to
        // be shown before pressing the left button.
        await(() -> list.getAdapter().getCount() == 1 && list.isShown());
        update.findViewById(com.galdador.aop.R.id.update_left_button).performClick();
        // The licence screen is started for a result, so it is taken from the for-result queue,
        // not from Phone.next.
        Activity license = Robolectric.buildActivity(SoftwareLicenseActivity.class, nextForResult(update, SoftwareLicenseActivity.class)).setup().get();
        license.findViewById(com.galdador.aop.R.id.buttonAgree).performClick();
        ActivityController<SoftwareSetupActivity> setup = Robolectric.buildActivity(SoftwareSetupActivity.class,
                nextForResult(license, SoftwareSetupActivity.class)).setup();

        // Robolectric records started services without running them, so the queue is popped until
        // the UpdateService start appears.
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!UpdateService.class.getName().equals(start.getComponent().getClassName()));
        // buildService(...).create() does not deliver the start, so onStartCommand is called by
        // hand with the same intent.
        UpdateService service = Robolectric.buildService(Broadcasting.class, start).create().get();
        service.onStartCommand(start, 0, 1);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 1009 is awaited first; the installer intent is looked for only after it
        // appears.
        await(() -> shadowOf(notifications).getNotification(1009) != null);
        Intent installer = next(i -> Intent.ACTION_VIEW.equals(i.getAction()));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(installer.getData().getPath()).toPath()));

        // Stands in for the broadcast the system sends when this package is installed.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + app.getPackageName())));
        Phone.idle(10);
        // Pausing and resuming the setup screen lets its resume see the install; the result screen
        // is expected to start after that.
        setup.pause().resume();
        next(i -> of(i, SoftwareResultActivity.class));
    }

    @Test
    public void aCheckAskedByTheDaemonCarriesTheAppsLatestVersion() throws Exception {
        TestSupport.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // These are 1000 zero bytes, since this test never downloads the release.
        servers.servers.infra.publishApp(app, app.getString(com.galdador.aop.R.string.aop_app_guid), "1.1", new byte[1000]);
        Intent check = new Intent(app, Broadcasting.class).putExtra("com.galdador.ccd.extra.UPDATE_ACTION", 301)
                .putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", "com.galdador.ccd");
        Robolectric.buildService(Broadcasting.class, check).create().get().onStartCommand(check, 0, 1);
        Intent[] result = {null};
        // The assignment inside the lambda keeps the first matching broadcast for the assertions
        // after the wait.
        await(() -> (result[0] = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getIntExtra("com.galdador.ccd.extra.UPDATE_ACTION", 0) == 401).findFirst().orElse(null)) != null);
        assertEquals(2, result[0].getIntExtra("com.galdador.ccd.extra.UPDATE_BIT", 0));
        // The extra's key is spelled exactly as the service spells it.
        assertEquals("1.1", result[0].getStringExtra("com.galdador.ccd.extra.UPDATE_LAEST_APP_VERSION"));
    }

    /** UpdateService, its broadcasts carrying their intent as it was when sent, as on a device (Robolectric hands on the sender's object). */
    public static class Broadcasting extends UpdateService {
        @Override
        public void sendBroadcast(Intent intent) {
            // A fresh copy is broadcast, so the recorded intent keeps the extras as they were at
            // sending, even if the service later changes its own intent.
            super.sendBroadcast(new Intent(intent));
        }
    }

    /** The next activity started that is wanted, waiting for it while the app works. */
    private static Intent next(Predicate<Intent> wanted) throws InterruptedException {
        Intent[] found = {null};
        await(() -> {
            // Pops started intents until one passes or the queue is empty; intents that fail the
            // test are dropped, and await retries with later starts.
            for (Intent intent; found[0] == null && (intent = Phone.next()) != null; ) {
                found[0] = wanted.test(intent) ? intent : null;
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static boolean of(Intent intent, Class<?> type) {
        // The component is null for implicit intents, such as the installer's ACTION_VIEW, so such
        // intents never match a class.
        return intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName());
    }

    /** The next activity of that class that the activity started for a result (the list holds plain starts too). */
    private static Intent nextForResult(Activity activity, Class<?> type) {
        Intent intent;
        do {
            // Each call removes one for-result start; earlier ones of other classes are discarded.
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!of(intent, type));
        return intent;
    }
}
