/*
 * Signs Ann in on the phone and checks when UnlinkDialogLikeActivity is started. The app's own
 * unlinkDevice, logout and new login must start no dialog. An unlink of the phone made from
 * another session in the fake cloud must start one. That intent is then built into the activity to
 * check its message and button text, and that closing it finishes the activity.
 */
package com.galdador.android_services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.airmonitor.Phone;
import com.galdador.airmonitor.TestSupport;
import com.galdador.aop.R;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.UnlinkDialogLikeActivity;

import belvolia.gvm.pb.CcdiRpc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service tells the user when another device unlinks this one, not when the app signs out. */
@RunWith(RobolectricTestRunner.class)
public class UnlinkDialogTest {

    @Test
    public void anotherDeviceUnlinksThisOneAndTheDialogSaysSo() throws Exception {
        CcdiClient client = TestSupport.createAccount("ann@example.com", "secret123");
        assertEquals(0, client.login("ann@example.com", "secret123", true));
        long phone = client.getDeviceId();
        // The login reaches the service asynchronously, so the test waits until the service's
        // stored device id matches the client's.
        TestSupport.await(() -> InnerServiceUtils.getMyDeviceId(RuntimeEnvironment.getApplication()) == phone);
        // the app's sign-out, as AopAccountActivity's: no dialog
        assertEquals(0, client.unlinkDevice());
        assertEquals(0, client.logout());
        assertEquals(0, client.login("ann@example.com", "secret123", true));
        TestSupport.await(() -> InnerServiceUtils.getMyDeviceId(RuntimeEnvironment.getApplication()) == phone);
        // A null result is taken to mean that no dialog intent was started by the app's own
        // sign-out.
        assertNull(Phone.next(UnlinkDialogLikeActivity.class));

        CcdCloud cloud = CcdCloud.of(RuntimeEnvironment.getApplication());
        CcdCloud.Session tablet = cloud.login(CcdiRpc.LoginInput.newBuilder().setUserName("ann@example.com").setPassword("secret123").build(), 0);
        // The tablet session unlinks the phone by its device id, as another device of the same
        // account would.
        cloud.unlink(tablet, phone);
        // A one-element array lets the lambda store the found intent, since a lambda can only
        // assign through an effectively final reference.
        Intent[] started = {null};
        TestSupport.await(() -> (started[0] = Phone.next(UnlinkDialogLikeActivity.class)) != null);

        UnlinkDialogLikeActivity dialog = Robolectric.buildActivity(UnlinkDialogLikeActivity.class, started[0]).setup().get();
        assertEquals(dialog.getString(R.string.dialog_unlink_message), ((TextView) dialog.findViewById(R.id.dialog_text_message)).getText().toString());
        Button close = dialog.findViewById(R.id.dialog_button_ok);
        assertEquals(dialog.getString(R.string.dialog_unlink_button_close), close.getText().toString());
        close.performClick();
        assertTrue(dialog.isFinishing());
    }
}
