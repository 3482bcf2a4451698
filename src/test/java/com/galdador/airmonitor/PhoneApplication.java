package com.galdador.airmonitor;

import android.app.Application;
import android.provider.Settings;

/**
 * The application of the tests and the start (robolectric.properties): the app declares none, so
 * Android's own, on a phone whose settings hold what Android's setup gives them and Robolectric's
 * leaves out.
 */
public class PhoneApplication extends Application {
    @Override
    public void onCreate() {
        // The roaming value is written at start-up, so it is already in place before any test or
        // screen reads it.
        super.onCreate();
        // Android keeps data_roaming (off) in its global settings, where Settings.Secure reads it
        // too; Robolectric's Secure is a table of its own.
        Settings.Secure.putInt(getContentResolver(), Settings.Secure.DATA_ROAMING, 0);
    }
}
