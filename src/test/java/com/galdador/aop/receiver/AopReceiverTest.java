/*
 * Acts as a second app by broadcasting intents, then waits until this app's reply appears among
 * the broadcasts Robolectric recorded. It checks the reply's extras and the state left in
 * RcsManager, PreferencesManager and AccountApi. The broadcast helper picks out the reply by its
 * action and by the package it names. Every test polls that helper through TestSupport.await,
 * because the reply is not there when sendBroadcast returns.
 */
package com.galdador.aop.receiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.ServiceRig;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.cache.RcsManager;
import com.galdador.aop.cache.data.RcsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;

/** The exchange between SDK apps: a second app, played by the test's broadcasts, and this one. */
@RunWith(RobolectricTestRunner.class)
public class AopReceiverTest {
    /**
     * The package the simulated second app claims, both as sender and as the target of replies.
     */
    private static final String OTHER = "com.galdador.otherapp";

    @Test
    public void aSecondAppWithANewerRcsIsRecordedAndToldAboutThisOne() throws Exception {
        ServiceRig rig = new ServiceRig(null);
        // The incoming RCS intent uses io type 7 and names OTHER as both its own package and the
        // best package, with a newer version than this app's.
        rig.app.sendBroadcast(new Intent("com.galdador.aop.action.ACTION_IO_RCS_INFO")
                .putExtra("com.galdador.aop.extra.EXTRA_RCS_IO_TYPE", 7)
                .putExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME", OTHER)
                .putExtra("com.galdador.aop.extra.EXTRA_RCS_TITLE_ID", "0006000900000002")
                .putExtra("com.galdador.aop.extra.EXTRA_RCS_VERSION", "31042002")
                .putExtra("com.galdador.aop.extra.EXTRA_RCS_STATUS", 1)
                .putExtra("com.galdador.aop.extra.EXTRA_BEST_RCS_PACKAGE_NAME", OTHER));
        Intent[] answer = {null};
        // Filtering on this app's package skips the test's own intent, which names OTHER, so only
        // the reply matches.
        TestSupport.await(() -> (answer[0] = broadcast(rig, "com.galdador.aop.action.ACTION_IO_RCS_INFO", rig.app.getPackageName())) != null);
        // The reply uses io type 2 and carries this app's title id, with status 0.
        assertEquals(2, answer[0].getIntExtra("com.galdador.aop.extra.EXTRA_RCS_IO_TYPE", 0));
        assertEquals("0006000900000001", answer[0].getStringExtra("com.galdador.aop.extra.EXTRA_RCS_TITLE_ID"));
        assertEquals(0, answer[0].getIntExtra("com.galdador.aop.extra.EXTRA_RCS_STATUS", -1));

        // the newest first: the second app's, then this one's, which is not the best
        List<RcsInfo> rcs = new RcsManager(rig.app).queryRcsItems(null);
        // Two rows: the second app's info is stored next to this app's own row, not in its place.
        assertEquals(2, rcs.size());
        assertEquals(OTHER, rcs.get(0).getPackageName());
        assertEquals("31042002", rcs.get(0).getVersion());
        assertEquals(rig.app.getPackageName(), rcs.get(1).getPackageName());
        assertEquals(0, rcs.get(1).getRcsStatus());
    }

    @Test
    public void aSecondAppOfTheSameUserAndDeviceGetsTheCredentialsAndPreferences() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        long user = rig.client.getUserId(), device = rig.client.getDeviceId();
        // A read request of type 5, carrying the ids of the user and device that the rig signed
        // in.
        rig.app.sendBroadcast(readRequest(user, device));
        Intent[] answer = {null};
        TestSupport.await(() -> {
            // rig.deliver() is called on each poll, before the reply is looked for.
            rig.deliver();
            return (answer[0] = broadcast(rig, "com.galdador.aop.action.ACTION_DATA_SYNC", OTHER)) != null;
        });
        assertEquals(user, answer[0].getLongExtra("com.galdador.ccd.extra.EXTRA_CCD_USER_ID", 0));
        // The device id travels as the UTF-8 bytes of its decimal text, not as a long extra.
        assertEquals(String.valueOf(device), new String(answer[0].getByteArrayExtra("com.galdador.aop.extra.CREDENTIAL_DEVICE_ID"), StandardCharsets.UTF_8));
        // The preferences extra must equal the preferences.db file byte for byte.
        assertArrayEquals(Files.readAllBytes(rig.app.getDatabasePath("preferences.db").toPath()),
                answer[0].getByteArrayExtra("com.galdador.aop.extra.PREFERENCE_DATABASE"));
    }

    @Test
    public void aClearRequestMakesTheSyncDataStale() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        // A request of type 16 names only the package and carries no user or device ids.
        rig.app.sendBroadcast(new Intent("com.galdador.aop.action.ACTION_DATA_SYNC")
                .putExtra("com.galdador.aop.extra.PACKAGE_NAME", OTHER)
                .putExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 16));
        // The wait ends once the SYNC_DATA_UPDATED key is gone. The account then reports no
        // signed-in user.
        TestSupport.await(() -> !PreferencesManager.hasKey(rig.app, "com.galdador.aop.pref.SYNC_DATA_UPDATED"));
        assertFalse(new AccountApi(rig.app).isLoggedIn());
    }

    /**
     * Same action as the clear request, but of type 5 and carrying the user and device ids that
     * the reply is expected to match.
     */
    private static Intent readRequest(long user, long device) {
        return new Intent("com.galdador.aop.action.ACTION_DATA_SYNC")
                .putExtra("com.galdador.aop.extra.PACKAGE_NAME", OTHER)
                .putExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 5)
                .putExtra("com.galdador.ccd.extra.EXTRA_CCD_USER_ID", user)
                .putExtra("com.galdador.ccd.extra.EXTRA_CCD_DEVICE_ID", device);
    }

    /** The answer of this app: the RCS info that names it, or the sync data sent to another package. */
    private static Intent broadcast(ServiceRig rig, String action, String packageName) {
        // Because && binds tighter than ||, a match needs the action plus either PACKAGE_NAME
        // equal to packageName with sync type 10, or EXTRA_RCS_PACKAGE_NAME equal to packageName.
        // For example, the intent from readRequest names OTHER but has type 5, so it is never
        // mistaken for the reply.
        Optional<Intent> found = shadowOf(rig.app).getBroadcastIntents().stream()
                .filter(i -> action.equals(i.getAction()) && (packageName.equals(i.getStringExtra("com.galdador.aop.extra.PACKAGE_NAME"))
                        && i.getIntExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 0) == 10
                        || packageName.equals(i.getStringExtra("com.galdador.aop.extra.EXTRA_RCS_PACKAGE_NAME"))))
                .findFirst();
        // Null when nothing matches yet, which keeps the await loop polling.
        return found.orElse(null);
    }
}
