/*
 * Static-only wrapper in which every method passes straight to the matching android.util.Log call;
 * the private constructor prevents instances.
 */
package com.galdador.aop.debug;

import android.util.Log;

/**
 * The SDK's log facade: writes through android.util.Log, with one-argument forms under the SDK's tag.
 */
public final class L {

    /**
     * Tag used by the one-argument d and i forms; every other method takes the caller's tag.
     */
    private static final String TAG = "AOP";

    private L() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Passes the throwable on so Log appends its stack trace.
     */
    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
