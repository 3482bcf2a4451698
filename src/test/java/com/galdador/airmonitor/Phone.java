package com.galdador.airmonitor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.services.BeltariaService;

import hosts.BleSensor;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The phone around the app in the tests: the two sensors of the stand-in advertising, location
 * and storage granted, sensors bound as DeviceNewActivity binds them, time passing, the screens
 * started and the texts shown. Tests that let time pass run with
 * {@code @Config(instrumentedPackages = {"com.beltaria", "com.galdador.airmonitor"})}, so that the
 * app's clock is the looper's.
 */
public final class Phone {
    private Phone() {
    }

    /**
     * Sets the clock to a day in 2024 and starts the sensors. The vendor's client makes no retries
     * here: loopj sleeps between them with SystemClock, which moves the looper's clock on from
     * its threads.
     */
    public static BleSensor[] start() {
        // A fixed clock makes every time the app derives from it the same on each run.
        SystemClock.setCurrentTimeMillis(1718000000000L);
        Application app = RuntimeEnvironment.getApplication();
        BeltariaService.getServer(app).setMaxRetriesAndTimeout(0, 0);
        BleSensor[] sensors = BleSensor.pair();
        BleSensor.start(app, sensors);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return sensors;
    }

    /** Binds the sensor under this name, with the first run done. */
    public static void bind(BleSensor sensor, String name) {
        Context context = RuntimeEnvironment.getApplication();
        // The set from getStringSet must not be modified, so a copy is changed and written back.
        Set<String> macs = new HashSet<>(context.getSharedPreferences("R2Sensors", 0).getStringSet("BleAddresses", new HashSet<String>()));
        macs.add(sensor.mac);
        context.getSharedPreferences("R2Sensors", 0).edit().putStringSet("BleAddresses", macs).commit();
        // name is the user's name for the sensor; displayName is the sensor's own advertised name.
        context.getSharedPreferences("DEVICE_" + sensor.mac, 0).edit().putString("name", name)
                .putString("displayName", sensor.name).putBoolean("bind", true).putBoolean("connect", true).commit();
        // OOBE false marks the first run done, so the launcher goes straight home.
        context.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", false).commit();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity of this class that was started, skipping the others; null if none. */
    public static Intent next(Class<?> activity) {
        // Intents that don't match are used up here, and a later next() will not see them.
        for (Intent next; (next = next()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) return next;
        }
        return null;
    }

    public static String nextClass() {
        Intent next = next();
        // An implicit intent, such as ACTION_VIEW, has no component and gives null here, just as
        // no intent does.
        return next == null || next.getComponent() == null ? null : next.getComponent().getClassName();
    }

    /** The drawable resource that the ImageView with this id shows. */
    public static int drawable(View parent, int id) {
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The texts that the view shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden views are skipped together with all their children, whether INVISIBLE or GONE.
        if (view.getVisibility() != View.VISIBLE) return texts;
        // Empty texts are left out, so positions in the list count only non-empty texts, in
        // depth-first order.
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
