package com.galdador.android_services;

import android.net.nsd.NsdServiceInfo;

import com.galdador.vpl.android.NsdUtilityListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for NsdUtilityListener's natives (the native daemon's), for the tests and the start
 * (robolectric.properties names it): a service found, resolved or lost goes to the daemon
 * stand-in's discovery that the handle names ({@link CcdLan}); the other callbacks only report
 * to the daemon, which has nothing to do with them.
 */
@Implements(NsdUtilityListener.class)
public class ShadowNsdUtilityListener {

    @Implementation
    protected void jniOnServiceFound(long inJniClass, NsdServiceInfo serviceInfo) {
        CcdLan.found(inJniClass, serviceInfo);
    }

    @Implementation
    protected void jniOnServiceResolved(long inJniClass, NsdServiceInfo serviceInfo) {
        CcdLan.resolved(inJniClass, serviceInfo);
    }

    @Implementation
    protected void jniOnServiceLost(long inJniClass, NsdServiceInfo serviceInfo) {
        CcdLan.lost(inJniClass, serviceInfo);
    }
}
