package com.galdador.android_services;

import android.content.Context;
import android.content.Intent;

import com.galdador.aop.debug.L;

/**
 * The process's handle on its CcdiService: stopping it stops the native service that it runs.
 */
public class ServiceSingleton {
    private static final String TAG = "ServiceSingleton";
    private static final String CLASS_CCD_SERVICE = "com.galdador.android_services.CcdiService";

    private static ServiceSingleton sInstance;

    private final Context mContext;

    private ServiceSingleton(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized ServiceSingleton getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ServiceSingleton(context);
        }
        return sInstance;
    }

    public void stopService() {
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), CLASS_CCD_SERVICE);
        boolean stopped = mContext.stopService(intent);
        L.i(TAG, "stopService: " + stopped);
    }
}
