/*
 * Tests CcdiService's numbered background tasks. Each test builds a ServiceRig, which resets the
 * SDK's static stores, installs the service, initialises the SDK and can sign Ann in. rig.launch
 * starts a task through Utils.launchBackgroundTask, feeds every queued start intent to
 * onStartCommand and waits until the task threads have ended. Results are read from the fake
 * cloud, the VendorServers push hub, the shadowed AlarmManager and AccountManager, files under the
 * SDK's default folder and the SDK's preferences. Tests that need the vendor servers stop them in
 * finally, so a failed assertion does not leave them running into the next test.
 */
package com.galdador.android_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.database.Cursor;
import android.os.Process;
import android.provider.MediaStore;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.util.belvolia.Constants;

import belvolia.gvm.pb.CcdiRpc;

import hosts.MediaStoreProvider;
import hosts.VendorServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The service's background tasks, each started as Utils.launchBackgroundTask starts it. */
@RunWith(RobolectricTestRunner.class)
public class InnerBackgroundTaskTest {

    @Test
    public void logoutSignsOutUnlinksAndDropsThePushRegistration() throws Exception {
        // The servers must be up before the token update, or the push registration that logout
        // later removes would never reach the hub.
        VendorServers servers = VendorServers.start();
        try {
            ServiceRig rig = new ServiceRig("ann@example.com");
            assertEquals(0, rig.client.updateRegisterToken("gcm-handle", "AirMonitor"));
            long phone = rig.client.getDeviceId();
            CcdCloud cloud = CcdCloud.of(rig.app);

            assertEquals(0, new AccountApi(rig.app).logout());
            // The logout queues service starts. Without deliver() they would never reach
            // onStartCommand, and idle() then waits for the threads they start.
            rig.deliver();
            rig.idle();
            assertFalse(rig.local().isLoggedIn());
            // rig.sent returns the first broadcast of this action, or null, in which case the
            // extra reads below throw.
            Intent removed = rig.sent("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT");
            assertTrue(removed.getBooleanExtra("com.galdador.ccd.extra.EXTRA_LOGOUT_STATUS", false));
            assertTrue(removed.getBooleanExtra("com.galdador.ccd.extra.EXTRA_UNLINK_STATUS", false));
            assertEquals(0, servers.push.registrations("gcm-handle"));
            // A second session lists the account's devices as the cloud holds them, so the missing
            // phone id shows the unlink reached the cloud and not only the local state.
            CcdCloud.Session tablet = cloud.login(CcdiRpc.LoginInput.newBuilder()
                    .setUserName("ann@example.com").setPassword("secret123").build(), 0);
            assertTrue(cloud.devices(tablet).stream().noneMatch(d -> d.getDeviceId() == phone));
            assertFalse(new AccountApi(rig.app).isLoggedIn());
        } finally {
            servers.stop();
        }
    }

    @Test
    public void syncSettingsTasksHandTheSettingsToTheDaemon() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        rig.launch(167, new Intent().putExtra("com.galdador.ccd.extra.EXTRA_BOOLEAN_MOBILE_NETWORK_SYNCING", true));
        // The daemon applies the setting asynchronously, so the test polls it rather than reading
        // it once.
        TestSupport.await(() -> mobileSync(rig));
        // 7: all settings as the phone has them; syncing over the mobile network is off
        rig.launch(168, new Intent().putExtra("com.galdador.ccd.extra.EXTRA_INT_UPDATE_TYPE", 7));
        TestSupport.await(() -> !mobileSync(rig));
    }

    @Test
    public void signingInDeletesTheCloudDataOfTheLastUser() throws Exception {
        TestSupport.emptyCloudFolders();
        File cache = new File(Constants.DEFAULT_FOLDER_PATH, "cache");
        File music = new File(Constants.DEFAULT_FOLDER_PATH, "Music");
        // All three folders must be newly created. The && chain stops at the first mkdirs that
        // fails.
        assertTrue(new File(cache, "thumbs").mkdirs() && new File(Constants.DEFAULT_FOLDER_PATH, "CameraRoll").mkdirs() && music.mkdirs());
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        // The provider is registered under the "media" authority so that the MediaStore inserts
        // and queries below resolve to it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // One picture lies under cache, which the cleanup removes, and one under Music, which it
        // keeps. Only the Music row should be left.
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture(new File(cache, "thumbs/1.jpg")));
        media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture(new File(music, "cover.jpg")));
        // the sign-in renames the last user's folders and starts task 178, which deletes them
        new ServiceRig("ann@example.com");
        // Polling continues until no folder name in the default folder contains "Temp_", meaning
        // the renamed folders have been deleted.
        TestSupport.await(() -> Arrays.stream(new File(Constants.DEFAULT_FOLDER_PATH).list()).noneMatch(name -> name.contains("Temp_")));
        assertFalse(cache.exists());
        assertTrue(music.isDirectory());
        try (Cursor rows = media.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"_data"}, null, null, null)) {
            assertEquals(1, rows.getCount());
            assertTrue(rows.moveToFirst() && rows.getString(0).endsWith("Music/cover.jpg"));
        }
    }

    @Test
    public void theRegistrationRetryAlarmIsSetOnceAndCancelled() throws Exception {
        ServiceRig rig = new ServiceRig(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) rig.app.getSystemService(Context.ALARM_SERVICE));
        // The same start is launched twice, and only one alarm may exist afterwards, so a repeated
        // start must not add a second alarm.
        rig.launch(163, new Intent().putExtra("com.galdador.aop.extra.EXTRA_START_REGISTRATION_RETRY", true));
        rig.launch(163, new Intent().putExtra("com.galdador.aop.extra.EXTRA_START_REGISTRATION_RETRY", true));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals("com.galdador.ccd.intent.BROADCAST_MESSAGE_REGISTRATION_RETRY",
                shadowOf(alarm.operation).getSavedIntent().getAction());
        // The same task with the flag false must leave no scheduled alarm at all.
        rig.launch(163, new Intent().putExtra("com.galdador.aop.extra.EXTRA_START_REGISTRATION_RETRY", false));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void theAccountOfTheGroupGetsTheUserAndDevice() throws Exception {
        ServiceRig rig = new ServiceRig("ann@example.com");
        // an app of the group whose title signs in with the cloud's own account type
        PreferencesManager.putString(rig.app, "title_id", "0000000602000001");
        Account account = new Account("ann@example.com", "com.galdador.accounts.ACERCLOUD");
        shadowOf(AccountManager.get(rig.app)).addAccount(account);
        try {
            rig.launch(176, new Intent());
        } finally {
            PreferencesManager.remove(rig.app, "title_id");
        }
        // The task writes the user data from its own thread, so the test waits for the key to
        // appear before parsing it.
        TestSupport.await(() -> AccountManager.get(rig.app).getUserData(account, "com.galdador.ccd.extra.ACCOUNT_SHARED") != null);
        JSONObject shared = new JSONObject(AccountManager.get(rig.app).getUserData(account, "com.galdador.ccd.extra.ACCOUNT_SHARED"));
        assertEquals(rig.local().getUserId(), shared.getLong("USER_ID"));
        assertEquals(rig.local().getDeviceId(), shared.getLong("DEVICE_ID"));
    }

    @Test
    public void aTrackedAppLaunchIsPostedToTheCloudOnWifi() throws Exception {
        VendorServers servers = VendorServers.start();
        try {
            ServiceRig rig = new ServiceRig("ann@example.com");
            // The network type is set before the launch because the test expects the post to
            // happen only on Wi-Fi.
            rig.network(ConnectivityManager.TYPE_WIFI);
            // the task adds what it knows of the user, device and time, queues the event and posts the queue
            rig.launch(164, new Intent().putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_TYPE", "appEventTracking")
                    .putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_ACTION", "launch_ap")
                    .putExtra("com.galdador.aop.extra.EXTRA_REPORT_EVENT_APP_ID", "airmonitor"));
            // An empty source-0 queue after the launch shows the event was posted and removed, not
            // just stored.
            assertTrue(rig.queued(0).isEmpty());
            JSONObject tracked = CcdCloud.of(rig.app).accounts.eventReports().stream()
                    .filter(report -> "launch_ap".equals(report.optString("action"))).findFirst().get();
            // The report carries deviceId as a string but reportedBy as a number, so they are
            // compared as a String and a long.
            assertEquals(String.valueOf(rig.local().getDeviceId()), tracked.getString("deviceId"));
            assertEquals("0", tracked.getString("offsetToLastLaunch"));
            assertEquals(rig.local().getUserId(), tracked.getLong("reportedBy"));
        } finally {
            servers.stop();
        }
    }

    @Test
    public void credentialsFromTheBestAppMakeTheRestartedDaemonThatAppsDevice() throws Exception {
        // No one is signed in here. The account is only created, and its credentials reach the
        // service through the broadcast below.
        ServiceRig rig = new ServiceRig(null);
        assertEquals(0, rig.client.createAccount("Ann", "Lee", "ann@example.com", "secret123", "US", "en").errCode);
        // the best app's device, signed in with Ann's account
        CcdCloud.Session tablet = CcdCloud.of(rig.app).login(CcdiRpc.LoginInput.newBuilder()
                .setUserName("ann@example.com").setPassword("secret123").build(), 0);
        long tabletId = tablet.device.id;

        rig.app.sendBroadcast(new Intent("com.galdador.aop.action.ACTION_DATA_SYNC")
                .putExtra("com.galdador.aop.extra.PACKAGE_NAME", rig.app.getPackageName())
                .putExtra("com.galdador.aop.extra.EXTRA_DATA_SYNC_TYPE", 10)
                .putExtra("com.galdador.ccd.extra.EXTRA_CCD_USER_ID", tablet.user.id)
                .putExtra("com.galdador.aop.extra.CREDENTIAL_DEVICE_ID", String.valueOf(tabletId).getBytes(StandardCharsets.UTF_8)));
        // the daemon is stopped (180) and the process ends; Android starts the service again
        try {
            // awaitTask keeps delivering until a start id newer than the current one has been
            // used, meaning the receiver's thread has started a task.
            rig.awaitTask();
        } finally {
            // Clearing the singleton makes the next install build a fresh one, as a new process
            // would.
            ReflectionHelpers.setStaticField(ServiceSingleton.class, "sInstance", null);
        }
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(PreferencesManager.getBoolean(rig.app, "com.galdador.aop.pref.SYNC_DATA_UPDATED", false));
        // Installing the host again takes the place of Android restarting the service after the
        // process was killed.
        CcdiServiceHost.install(rig.app);
        assertEquals(0, rig.client.login("ann@example.com", "secret123", true));
        assertEquals(tabletId, rig.client.getDeviceId());
    }

    /**
     * Only the _data column is filled, which is the one column the test later queries.
     */
    private static ContentValues picture(File file) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        return values;
    }

    /**
     * Rethrows any failure as the unchecked AssertionError, so the check can be used inside the
     * await lambdas.
     */
    private static boolean mobileSync(ServiceRig rig) {
        try {
            return rig.client.getMobileNetworkSyncSettings();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
