/*
 * Drives the add-sensor search with the Bluetooth adapter switched off. The screen is expected to
 * show a dialog asking to turn Bluetooth on, and accepting it should let the scan fill the list
 * with two rows.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A harmless mistake: searching for a sensor with Bluetooth off. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.beltaria", "com.galdador.airmonitor"})
public class BluetoothOffTest {

    @Test
    public void theSearchAsksToTurnBluetoothOnAndThenFindsTheSensors() {
        Phone.start();
        // The default adapter is disabled before the activity is built, so the screen's first
        // check finds Bluetooth off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        DeviceNewActivity activity = Robolectric.buildActivity(DeviceNewActivity.class).setup().get();
        Phone.idle(1000);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.dialog_button_ble_permission_content),
                ((TextView) dialog.findViewById(com.galdador.aop.R.id.dialog_content)).getText().toString());
        // Accepting should turn Bluetooth on and start the search. The three seconds of idle time
        // let results arrive before the row count is read.
        dialog.findViewById(R.id.dialog_button_accept).performClick();
        Phone.idle(3000);
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_view)).getChildCount());
    }
}
