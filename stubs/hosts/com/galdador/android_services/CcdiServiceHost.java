package com.galdador.android_services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Stand-in for Android's part in binding CcdiService, for the start and the tests: Robolectric
 * delivers no binder for bindService by itself, so this creates the service and hands its binder
 * to Robolectric for the intent that CcdiClientRemoteBinder binds with.
 */
public final class CcdiServiceHost {
    private CcdiServiceHost() {
    }

    public static CcdiService install(Application app) {
        CcdiService service = Robolectric.buildService(CcdiService.class).create().get();
        Intent intent = new Intent().setClassName(app.getPackageName(), CcdiService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        return service;
    }
}
