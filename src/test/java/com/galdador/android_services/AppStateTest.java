/*
 * Initialises the SDK through CcdiClient and hands the resulting service start intent to
 * CcdiService, which records an UpdateAppStateInput in Ccd's appStates. The states are keyed by
 * the title id and the app's version name. The first initialisation must be recorded in foreground
 * mode with the default app type. A second one, made through TestSupport.initSdk, must turn
 * foreground mode off for the same key.
 */
package com.galdador.android_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.internal.InternalDefines;

import belvolia.gvm.pb.CcdiRpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An app that starts the SDK reports its state to the daemon (UpdateAppState) through CcdiService. */
@RunWith(RobolectricTestRunner.class)
public class AppStateTest {
    @Test
    public void theSdkReportsWhetherTheAppRunsInTheForeground() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CcdiService service = TestSupport.serviceInstalled();
        // The key takes the form "<title id>:<versionName>", the same string under which Ccd keeps
        // each app's state.
        String appId = PartnerAuthenticator.getTitleId(app) + ":" + app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;

        // MIN_VALUE marks "no callback yet", so the await below can tell a delivered 0 (success)
        // apart from an unset result.
        int[] result = {Integer.MIN_VALUE};
        new CcdiClient(app).initSDK(r -> result[0] = r, true);
        TestSupport.await(() -> result[0] != Integer.MIN_VALUE);
        assertEquals(0, result[0]);
        // Robolectric only queues started services, so the test passes the intent to
        // onStartCommand itself, with a new start id each time.
        service.onStartCommand(appStart(app), 0, 1);
        CcdiRpc.UpdateAppStateInput state = Ccd.of(app).appStates.get(appId);
        assertTrue(state.getForegroundMode());
        assertEquals(CcdiRpc.CcdApp_t.CCD_APP_DEFAULT, state.getAppType());

        assertEquals(0, TestSupport.initSdk(new CcdiClient(app)));
        service.onStartCommand(appStart(app), 0, 2);
        assertFalse(Ccd.of(app).appStates.get(appId).getForegroundMode());
    }

    /**
     * Skips queued start intents that lack the app id extra. If the queue runs out,
     * getNextStartedService returns null and hasExtra throws, failing the test.
     */
    private static Intent appStart(Application app) {
        Intent start;
        do {
            start = shadowOf(app).getNextStartedService();
        } while (!start.hasExtra(InternalDefines.EXTRA_STRING_APP_ID));
        return start;
    }
}
