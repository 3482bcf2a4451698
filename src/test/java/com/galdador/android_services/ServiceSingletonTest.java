/*
 * Creates CcdiService from an intent with bundle_process_type 180 and checks that creating the
 * service brings the daemon up. Handing that intent to onStartCommand must stop the daemon and
 * record this process as killed. buildService only stores the intent; startCommand is what
 * delivers it. This is why readiness can be checked between the two steps.
 */
package com.galdador.android_services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ServiceSingletonTest {

    @Test
    public void stoppingTheNativeServiceStopsTheDaemonAndEndsTheProcess() {
        Application app = RuntimeEnvironment.getApplication();
        Intent stop = new Intent().setClassName(app, CcdiService.class.getName()).putExtra("bundle_process_type", 180);
        ServiceController<CcdiService> service = Robolectric.buildService(CcdiService.class, stop).create();
        assertTrue(Ccd.of(app).isReady());

        service.startCommand(0, 1);
        assertFalse(Ccd.of(app).isReady());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
