/*
 * Holds one lazily created instance per process that keeps only the application context;
 * stopService logs and passes that context to Ccd.of to stop the service.
 */
package com.galdador.android_services;

import android.content.Context;

import com.galdador.aop.debug.L;

/**
 * The process's handle on the native cloud-client daemon that its CcdiService runs.
 */
public class ServiceSingleton {
    private static final String TAG = "ServiceSingleton";

    private static ServiceSingleton sInstance;

    private final Context mContext;

    private ServiceSingleton(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Synchronized so two threads calling first cannot create two instances; later calls ignore
     * their context argument and return the first instance.
     */
    public static synchronized ServiceSingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ServiceSingleton(context);
        }
        return sInstance;
    }

    public void stopService() {
        L.i(TAG, "stopping the native service");
        Ccd.of(mContext).stop();
    }
}
