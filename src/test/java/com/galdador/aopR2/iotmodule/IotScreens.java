package com.galdador.aopR2.iotmodule;

import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.airmonitor.Phone;
import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.aop.serviceclient.CcdiClient;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import hosts.BleSensor;
import hosts.SensorUart;

/** What the tests of the IoT module's screens share: a linked module, and the dialogs that the screens show. */
public final class IotScreens {
    public static final String FIRMWARE = "1.01.2010.2005";

    private IotScreens() {
    }

    /** The sensor's Wi-Fi module joins Ann's account under this name, the sensor's console on its UART; returns its device id. */
    public static long link(CcdiClient client, BleSensor sensor, String name) throws Exception {
        // The pairing token comes from the signed-in client, so the module joins that account and
        // reports FIRMWARE as its version.
        return CcdCloud.of(RuntimeEnvironment.getApplication()).joinModule(client.getPairingTokenOfIotDevice("", "secret"), name,
                FIRMWARE, new SensorUart(sensor));
    }

    /** The dialog shown last, if it still shows. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so the helpers below never act on one that was
        // already closed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The message of the dialog shown, or null. */
    public static String message() {
        TextView message = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        // A hidden message view counts as no message, as with a dialog that shows only a list.
        return message == null || message.getVisibility() != TextView.VISIBLE ? null : message.getText().toString();
    }

    /** The texts of the dialog shown, its list's rows included. */
    public static List<String> shown() {
        // Returns an empty list rather than null when no dialog shows.
        return dialog() == null ? new ArrayList<>() : Phone.texts(dialog().getWindow().getDecorView());
    }

    /** Taps the row with this text in the list of the dialog shown. */
    public static void choose(String item) {
        // Expects the support library's AlertDialog. Calling this when no dialog shows throws
        // NullPointerException.
        ListView items = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (item.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                // The row's view comes from the adapter, so a row that is not laid out on screen
                // can still be picked.
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
                // Idles the main looper so the click's effects have run before the caller goes on.
                Phone.idle(0);
                return;
            }
        }
        throw new AssertionError("no \"" + item + "\" in " + shown());
    }

    /** Taps the row with this text in a list of the screen. */
    public static void tap(ListView list, String text) throws InterruptedException {
        // Only visible children are searched, so the adapter position is the first visible
        // position plus the child index. For example, child 2 with first visible 5 gives position
        // 7.
        TestSupport.await(() -> Phone.texts(list).contains(text));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Phone.texts(list.getChildAt(i)).contains(text)) {
                int position = list.getFirstVisiblePosition() + i;
                list.performItemClick(list.getChildAt(i), position, position);
                Phone.idle(0);
                return;
            }
        }
    }

    /** The field with this hint in the dialog shown. */
    public static EditText field(String hint) {
        return field(dialog().getWindow().getDecorView(), hint);
    }

    private static EditText field(View view, String hint) {
        // getHint is a CharSequence, so it is compared by content.
        if (view instanceof EditText && hint.contentEquals(((EditText) view).getHint())) {
            return (EditText) view;
        }
        // Depth-first search where the first match in child order wins; returns null when no field
        // has the hint.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Presses a button of the dialog shown (DialogInterface.BUTTON_POSITIVE, ...), the support library's or a platform one. */
    public static void press(int which) {
        Dialog dialog = dialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((android.app.AlertDialog) dialog).getButton(which)).performClick();
        Phone.idle(0);
    }
}
