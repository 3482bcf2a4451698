/*
 * Starts ProgressingActivity with the account extras for a task code, waits until it is finishing,
 * and reads the result code it set. The tests chain tasks against the service installed in setUp,
 * so later tasks see the accounts that earlier ones created. A system property switches activation
 * by mail on for one test and is cleared after every test.
 */
package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdCloud;
import com.galdador.aop.serviceclient.CcdiClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ProgressingActivity runs sign-up (160), sign-in (153) or resend (152) on its thread and returns the result. */
@RunWith(RobolectricTestRunner.class)
public class ProgressingActivityTest {
    /** A sub-address: the "+" travels in form bodies. */
    private static final String EMAIL = "ann+air@example.com";

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Each test gets a freshly installed service before any activity runs.
        TestSupport.serviceInstalled();
    }

    @After
    public void tearDown() {
        // Without this, a property set in one test would reach later tests in the same JVM.
        System.clearProperty("cloud.activationByMail");
    }

    /** Starts the activity for a task with the account's fields and waits for its result. */
    private int run(int task, String password) throws InterruptedException {
        // Each task gets the same name, email, region, language and EULA consent, and only the
        // task code and the password vary. A null password is put as a null extra.
        Intent intent = new Intent(mApp, ProgressingActivity.class).putExtra("bundle_process_type", task)
                .putExtra("account_bundle_firstname", "Ann").putExtra("account_bundle_lastname", "Lee")
                .putExtra("account_bundle_email", EMAIL).putExtra("account_bundle_password", password)
                .putExtra("account_bundle_region", "US").putExtra("account_bundle_language", "en")
                .putExtra("com.galdador.ccd.extra.ACCOUNT_BUNDLE_IS_EULA_AGREE", true);
        ProgressingActivity activity = Robolectric.buildActivity(ProgressingActivity.class, intent).setup().get();
        // The result is read only once the activity is finishing, because the task runs off the
        // main thread.
        TestSupport.await(activity::isFinishing);
        return shadowOf(activity).getResultCode();
    }

    @Test
    public void signUpThenSignIn() throws Exception {
        // Sign-up must return 0, a sign-in with the wrong password must return a failure code, and
        // the right password must return 0.
        assertEquals(0, run(160, "secret"));
        assertEquals(-30421, run(153, "wrong"));
        assertEquals(0, run(153, "secret"));
        // A client created after the activities must find the user signed in under the sign-up
        // email.
        CcdiClient client = new CcdiClient(mApp);
        assertEquals(0, TestSupport.initSdk(client));
        assertTrue(client.isLoggedIn());
        assertEquals(EMAIL, client.getUserName());
    }

    @Test
    public void theActivationMailIsSentAgain() throws Exception {
        System.setProperty("cloud.activationByMail", "true");
        // With activation by mail, the new account is not active yet, so a resend returns 0.
        // Activating it afterwards makes the next resend fail.
        assertEquals(0, run(160, "secret"));
        assertEquals(0, run(152, null));
        assertEquals(2, CcdCloud.of(mApp).activate(EMAIL));
        // an active account awaits no mail
        assertEquals(-10011, run(152, null));
    }
}
