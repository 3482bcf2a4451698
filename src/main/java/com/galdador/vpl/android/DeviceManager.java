/*
 * Static device queries: the hardware UUID is always null, and the storage path comes from
 * Environment.
 */
package com.galdador.vpl.android;

import android.os.Environment;

public class DeviceManager {

    private static final String logTag = "DeviceManager";

    private DeviceManager() {
    }

    public static String getHwUuid() {
        return null;
    }

    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().toString();
    }

}
