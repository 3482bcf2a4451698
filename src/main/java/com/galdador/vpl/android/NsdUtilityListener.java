/*
 * Bridges Android network service discovery callbacks to native code by forwarding each NsdManager
 * event, with a handle value supplied at construction, to a matching native method. Discovery,
 * registration and resolve events each have their own listener. The discovery and registration
 * listeners are single instances held in public fields for the object's lifetime, while a new
 * resolve listener is built on every request. Every callback logs its event name, then passes its
 * arguments through unchanged. No other state is kept on the Java side.
 */
package com.galdador.vpl.android;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Log;

public class NsdUtilityListener {
    /**
     * Handle passed unchanged as the first argument of every native call; the constructor always
     * replaces the -1 default.
     */
    private long    mJniClass = -1;
    private final static String TAG = NsdUtilityListener.class.getSimpleName();

    /**
     * The listener fields below are initialised before this body runs, but they read mJniClass
     * only when a callback fires, so they see the value set here.
     */
    public NsdUtilityListener(long inJniClass) {
        mJniClass = inJniClass;
    }

    // Native functions
    native void jniOnStartDiscoveryFailed(long inJniClass, String serviceType, int errorCode);
    /**
     * The native library must export a function for this exact method name, since JNI binds native
     * methods by their Java name.
     */
    native void jniOonStopDiscoveryFailed(long inJniClass, String serviceType, int errorCode);
    native void jniOnDiscoveryStarted(long inJniClass, String serviceType);
    native void jniOnDiscoveryStopped(long inJniClass, String serviceType);
    /**
     * Service callbacks hand the NsdServiceInfo object itself to native code rather than
     * extracting its fields here.
     */
    native void jniOnServiceFound(long inJniClass, NsdServiceInfo serviceInfo);
    native void jniOnServiceLost(long inJniClass, NsdServiceInfo serviceInfo);
    native void jniOnServiceResolved(long inJniClass, NsdServiceInfo serviceInfo);
    /**
     * arg1 is the NsdManager failure code, forwarded as is.
     */
    native void jniOnRegistrationFailed(long inJniClass, NsdServiceInfo serviceInfo, int arg1);
    native void jniOnUnregistrationFailed(long inJniClass, NsdServiceInfo serviceInfo, int arg1);
    native void jniOnServiceRegistered(long inJniClass, NsdServiceInfo serviceInfo);
    native void jniOnServiceUnregistered(long inJniClass, NsdServiceInfo serviceInfo);
    native void jniOnResolveFailed(long inJniClass, NsdServiceInfo serviceInfo, int errorCode);

    // Instantiate a new DiscoveryListener
    public NsdManager.DiscoveryListener mDiscoveryListener = new NsdManager.DiscoveryListener() {
        //  Called as soon as service discovery begins.
        @Override
        public void onDiscoveryStarted(String regType) {
            // regType is the service type string that NsdManager reports for the discovery that
            // began.
            Log.i(TAG, "onDiscoveryStarted");
            jniOnDiscoveryStarted(mJniClass, regType);
        }

        @Override
        public void onServiceFound(NsdServiceInfo service) {
            Log.i(TAG, "onServiceFound");

            jniOnServiceFound(mJniClass, service);
        }

        @Override
        public void onServiceLost(NsdServiceInfo service) {
            Log.i(TAG, "onServiceLost");

            jniOnServiceLost(mJniClass, service);
        }

        @Override
        public void onDiscoveryStopped(String serviceType) {
            Log.i(TAG, "onDiscoveryStopped");

            jniOnDiscoveryStopped(mJniClass, serviceType);
        }

        @Override
        public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            Log.i(TAG, "onStartDiscoveryFailed");

            // The error code is passed through untouched, so native code interprets it directly.
            jniOnStartDiscoveryFailed(mJniClass, serviceType, errorCode);
        }

        @Override
        public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            Log.i(TAG, "onStopDiscoveryFailed");

            jniOonStopDiscoveryFailed(mJniClass, serviceType, errorCode);
        }
    };// End of DiscoveryListener

    // Instantiate a new RegistrationListener
    public NsdManager.RegistrationListener mRegistrationListener = new NsdManager.RegistrationListener() {
        // One registration listener per object, shared by every registration event it receives.
        @Override
        public void onServiceRegistered(NsdServiceInfo nsdServiceInfo) {
            Log.i(TAG, "onServiceRegistered");

            jniOnServiceRegistered(mJniClass, nsdServiceInfo);
        }

        @Override
        public void onRegistrationFailed(NsdServiceInfo arg0, int arg1) {
            Log.i(TAG, "onRegistrationFailed");

            jniOnRegistrationFailed(mJniClass, arg0, arg1);
        }

        @Override
        public void onServiceUnregistered(NsdServiceInfo arg0) {
            Log.i(TAG, "onServiceUnregistered");
            jniOnServiceUnregistered(mJniClass, arg0);
        }

        @Override
        public void onUnregistrationFailed(NsdServiceInfo arg0, int arg1) {
            Log.i(TAG, "onUnregistrationFailed");

            jniOnUnregistrationFailed(mJniClass, arg0, arg1);
        }
    };// End of RegistrationListener

    // [Resolver] Instantiate a new ResolveListener
    public NsdManager.ResolveListener getResolveListener() {
        // A fresh listener on each call, so separate resolve requests each get their own object;
        // NsdManager rejects a listener that is already registered.
        return new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo arg0, int arg1) {
                Log.i(TAG, "onResolveFailed");

                jniOnResolveFailed(mJniClass, arg0, arg1);
            }
            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                Log.i(TAG, "onServiceResolved");

                jniOnServiceResolved(mJniClass, serviceInfo);
            }
        };// End of ResolveListener
    }
}
