package com.galdador.android_services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.util.belvolia.Utils;

import org.robolectric.RuntimeEnvironment;

/** The SDK's service as Android runs it for the tests of its background tasks and receivers. */
final class ServiceRig {
    final Application app = RuntimeEnvironment.getApplication();
    final CcdiService service;
    final CcdiClient client;
    private int mStartId;

    /** The service bound, the SDK started and, with an e-mail address, Ann signed in with it. */
    ServiceRig(String email) throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = CcdiServiceHost.install(app);
        client = new CcdiClient(app);
        assertEquals(0, TestSupport.initSdk(client));
        if (email != null) {
            assertEquals(0, client.createAccount("Ann", "Lee", email, "secret123", "US", "en").errCode);
            assertEquals(0, client.login(email, "secret123", true));
            deliver();
        }
    }

    /** The service's own client of the daemon, as its background tasks use it. */
    LocalServiceClient local() {
        return new LocalServiceClient(app, (CcdiService.CcdiAidlRpcImpl) service.onBind(new Intent()));
    }

    /** Starts a background task as Utils.launchBackgroundTask does, and hands it to the service. */
    void launch(int processType, Intent extras) {
        Utils.launchBackgroundTask(app, false, extras.putExtra("bundle_process_type", processType));
        deliver();
    }

    /** Android's part in startService: each intent started for the service reaches its onStartCommand. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && CcdiService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, ++mStartId);
            }
        }
    }
}
