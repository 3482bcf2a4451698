/*
 * Walks the cloud account flows across HomeActivity, AopAccountActivity, CCMWelcomeActivity and
 * AccountManageActivity, starting each next activity by hand from the intent the previous one
 * launched, since Robolectric only records started activities. The helpers must run in order:
 * tapAccountItem starts the account screen, welcome waits for it to launch the welcome and stops
 * it, open clicks a welcome button and waits for a form, and signedIn passes the result back along
 * the chain until the account screen finishes. Account state is read from the "AOP_ACCOUNT"
 * preferences and from a CcdiClient made by TestSupport.createAccount.
 */
package com.galdador.airmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.beltaria.data.R2DatabaseHelper;
import com.beltaria.ui.NavigationView;
import com.galdador.android_services.CcdCloud;
import com.galdador.android_services.CcdiServiceHost;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.AccountManageActivity;
import com.galdador.aop.ui.CCMWelcomeActivity;

import hosts.BleSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The cloud account from the drawer: e-mail sign-in, sign-out and signing in again. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /** The drawer's account item, as a user taps it; returns the account screen that it starts. */
    private static ActivityController<AopAccountActivity> tapAccountItem(HomeActivity home) {
        NavigationView navigation = home.findViewById(R.id.nav_view);
        // The menu item is selected directly rather than by opening the drawer.
        home.onNavigationItemSelected(navigation.getMenu().findItem(R.id.menu_aop_auth));
        Dialog confirm = home.getAlertDialog();
        // When someone is signed in the item first asks to confirm a logout; it is accepted only
        // when that text is showing, so the same helper both signs in and signs out.
        if (confirm.isShowing() && Phone.texts(confirm.getWindow().getDecorView()).contains(home.getString(R.string.aop_confirm_logout))) {
            confirm.findViewById(R.id.dialog_button_accept).performClick();
        }
        // The account screen is rebuilt from the intent the home screen started.
        Intent intent = Phone.next(AopAccountActivity.class);
        return Robolectric.buildActivity(AopAccountActivity.class, intent).setup();
    }

    /** The welcome that the account screen opens through AOP.login; its button (Sign in, Create an account, Google) opens the account screen. */
    private static CCMWelcomeActivity welcome(ActivityController<AopAccountActivity> account) throws InterruptedException {
        Intent[] started = {null};
        // The welcome is launched asynchronously, so the intent is polled for; the one-element
        // array lets the lambda hand it out.
        TestSupport.await(() -> (started[0] = Phone.next(CCMWelcomeActivity.class)) != null);
        // The account screen is paused and stopped, as it would be under the welcome; signedIn
        // restarts it later.
        account.pause().stop();
        CCMWelcomeActivity welcome = Robolectric.buildActivity(CCMWelcomeActivity.class, started[0]).setup().get();
        assertFalse("the welcome shows", welcome.isFinishing());
        return welcome;
    }

    private static AccountManageActivity open(CCMWelcomeActivity welcome, int button, int shows) throws InterruptedException {
        // The button starts the form for a result; the intent from that request builds the next
        // screen.
        welcome.findViewById(button).performClick();
        AccountManageActivity screen = Robolectric.buildActivity(AccountManageActivity.class,
                shadowOf(welcome).getNextStartedActivityForResult().intent).setup().get();
        // The form's views appear after setup, so the test waits for the field it will use.
        TestSupport.await(() -> screen.findViewById(shows) != null);
        return screen;
    }

    /** The account screen signs in and ends, the welcome with it; back on the account screen, which stores the user and ends. */
    private static void signedIn(ActivityController<AopAccountActivity> account, CCMWelcomeActivity welcome, AccountManageActivity screen)
            throws InterruptedException {
        TestSupport.await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Robolectric does not return results on its own, so the screen's OK result is handed to
        // the welcome, which answers with the finish code.
        shadowOf(welcome).receiveResult(screen.getIntent(), Activity.RESULT_OK, null);
        assertEquals(AccountApi.ACTIVITY_RESULT_CODE_FINISH, shadowOf(welcome).getResultCode());
        // Restarting and resuming the account screen is what lets it store the user and finish.
        account.restart().resume();
        TestSupport.await(account.get()::isFinishing);
    }

    /** The texts of the dialog on top, if one shows. */
    private static List<String> dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog showing, an empty list makes every contains check false.
        return dialog != null && dialog.isShowing() ? Phone.texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    private static void type(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    private static void signIn(AccountManageActivity screen, String email, String password) {
        type(screen, com.galdador.aop.R.id.signin_edit_username, email);
        type(screen, com.galdador.aop.R.id.signin_edit_password, password);
        screen.findViewById(com.galdador.aop.R.id.button_sign_in).performClick();
    }

    /** From the drawer through the welcome: a wrong password is refused with the reason, the right one signs in. */
    private static void signInFromDrawer(HomeActivity home) throws Exception {
        ActivityController<AopAccountActivity> account = tapAccountItem(home);
        CCMWelcomeActivity welcome = welcome(account);
        AccountManageActivity screen = open(welcome, com.galdador.aop.R.id.button_sign_in, com.galdador.aop.R.id.signin_edit_username);

        signIn(screen, "ann@example.com", "wrong-password");
        // A wrong password brings up the invalid-login dialog, and the screen stays open for
        // another try.
        TestSupport.await(() -> dialogShown().contains(screen.getString(com.galdador.aop.R.string.signin_dialog_message_invalid_login)));
        ShadowDialog.getLatestDialog().dismiss();
        assertFalse(screen.isFinishing());
        // the reset-password link opens the cloud's page for this user in the browser
        screen.findViewById(com.galdador.aop.R.id.text_link_forgot_password).performClick();
        Intent reset = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reset.getAction());
        // The link is split at its fixed path; the part after it is Base64 of a JSON object whose
        // username is the typed e-mail.
        String[] url = reset.getDataString().split("/resetPassword/welcome/#/");
        // The part before the path must name the cloud host over HTTPS.
        assertTrue(url[0], url[0].startsWith("https://biw."));
        assertEquals("ann@example.com", new JSONObject(new String(Base64.decode(url[1], Base64.DEFAULT))).getString("username"));

        signIn(screen, "ann@example.com", "secret123");
        signedIn(account, welcome, screen);
    }

    @Test
    public void aUserSignsInWithEmailSignsOutAndSignsInAgain() throws Exception {
        // The cloud account exists with this password before the app is opened.
        CcdiClient client = TestSupport.createAccount("ann@example.com", "secret123");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", false).commit();
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();

        signInFromDrawer(home.get());
        long userId = app.getSharedPreferences("AOP_ACCOUNT", 0).getLong("userId", -1);
        assertEquals(client.getUserId(), userId);
        assertEquals("ann@example.com", app.getSharedPreferences("AOP_ACCOUNT", 0).getString("userAccount", ""));
        // Signing in also links this phone to the account.
        assertTrue(client.isDeviceLinked());

        // signing out: this phone unlinked, the user logged out, the history and preferences cleared
        SQLiteDatabase db = R2DatabaseHelper.getR2Database(app).getWritableDatabase();
        // History, a bound sensor and its historyFrom mark are seeded so that sign-out has data to
        // clear.
        db.execSQL("INSERT INTO tblAQXHistory (macAddress, tick, pm25) VALUES (?, ?, ?)", new Object[] {"C0:4A:00:11:22:01", 1718000000, 12});
        Phone.bind(BleSensor.pair()[0], "Kitchen");
        app.getSharedPreferences("DEVICE_C0:4A:00:11:22:01", 0).edit().putLong("historyFrom", 1718000000).commit();
        home.pause().resume();
        ActivityController<AopAccountActivity> signOut = tapAccountItem(home.get());
        // Because someone is signed in, tapAccountItem accepts the logout confirmation, and the
        // account screen signs out and finishes without further input.
        TestSupport.await(signOut.get()::isFinishing);
        assertFalse(client.isLoggedIn());
        assertEquals(-1, app.getSharedPreferences("AOP_ACCOUNT", 0).getLong("userId", 0));
        // History is cleared asynchronously, so the row count is polled until it reaches zero.
        TestSupport.await(() -> DatabaseUtils.queryNumEntries(db, "tblAQXHistory") == 0);
        // The sensor's historyFrom mark is reset to -1 rather than removed.
        assertEquals(-1, app.getSharedPreferences("DEVICE_C0:4A:00:11:22:01", 0).getLong("historyFrom", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SyncPushNotification", false));

        home.pause().resume();
        signInFromDrawer(home.get());
        assertTrue(client.isLoggedIn());
        // Signing in again restores the same user id as before.
        assertEquals(userId, app.getSharedPreferences("AOP_ACCOUNT", 0).getLong("userId", -1));
    }

    @Test
    public void aNewUserSignsUpFromTheFirstRunAndActivatesTheAccountByMail() throws Exception {
        // No client is made here, so the service host is installed directly.
        CcdiServiceHost.install(RuntimeEnvironment.getApplication());
        // The property makes new accounts wait for mail activation; finally clears it so later
        // tests create accounts as usual.
        System.setProperty("cloud.activationByMail", "true");
        try {
            OOBEActivity oobe = Robolectric.buildActivity(OOBEActivity.class).setup().get();
            oobe.findViewById(R.id.buttonAop).performClick();
            // The first-run button starts HomeActivity, which in turn starts the account screen.
            Robolectric.buildActivity(HomeActivity.class, Phone.next(HomeActivity.class)).setup();
            ActivityController<AopAccountActivity> account = Robolectric.buildActivity(AopAccountActivity.class,
                    Phone.next(AopAccountActivity.class)).setup();
            // the account screen asks for storage first; the user allows it
            ShadowActivity.PermissionsRequest[] asked = {null};
            TestSupport.await(() -> (asked[0] = shadowOf(account.get()).getLastRequestedPermission()) != null);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked[0].requestedPermissions);
            // A zero-filled array reads as PERMISSION_GRANTED for every permission asked.
            account.get().onRequestPermissionsResult(asked[0].requestCode, asked[0].requestedPermissions,
                    new int[asked[0].requestedPermissions.length]);
            CCMWelcomeActivity welcome = welcome(account);
            AccountManageActivity screen = open(welcome, com.galdador.aop.R.id.button_sign_up, com.galdador.aop.R.id.sign_up_first_name);
            type(screen, com.galdador.aop.R.id.sign_up_first_name, "Ann");
            type(screen, com.galdador.aop.R.id.sign_up_last_name, "Lee");
            type(screen, com.galdador.aop.R.id.sign_up_email, "ann@example.com");
            type(screen, com.galdador.aop.R.id.sign_up_password, "secret123");
            type(screen, com.galdador.aop.R.id.sign_up_confirm_password, "secret123");
            screen.findViewById(com.galdador.aop.R.id.sign_up_button_next).performClick();

            // the account waits for its activation link: the activation page, then the link mailed again
            TestSupport.await(() -> dialogShown().contains(screen.getString(com.galdador.aop.R.string.sign_in_id_not_activated_message)));
            ShadowDialog.getLatestDialog().dismiss();
            TextView summary = screen.findViewById(com.galdador.aop.R.id.sign_up_summary);
            // The summary names the e-mail that the activation link was sent to.
            assertTrue(summary.getText().toString().contains("ann@example.com"));
            screen.findViewById(com.galdador.aop.R.id.sign_up_resend_mail).performClick();
            TestSupport.await(() -> dialogShown().contains(screen.getString(com.galdador.aop.R.string.resend_dialog_title_success)));
            ShadowDialog.getLatestDialog().dismiss();

            // The account is activated directly in the cloud, as following the mailed link would.
            assertEquals(2, CcdCloud.of(screen).activate("ann@example.com"));
            // Signing in from the sign-up screen now succeeds and runs the same result chain.
            screen.findViewById(com.galdador.aop.R.id.sign_up_button_signin).performClick();
            signedIn(account, welcome, screen);
            assertEquals("ann@example.com", screen.getSharedPreferences("AOP_ACCOUNT", 0).getString("userAccount", ""));
        } finally {
            // Cleared even when an assertion fails, so no other test sees mail activation.
            System.clearProperty("cloud.activationByMail");
        }
    }

    @Test
    public void refusingStorageClosesTheAccountScreen() throws Exception {
        CcdiServiceHost.install(RuntimeEnvironment.getApplication());
        ActivityController<AopAccountActivity> account = Robolectric.buildActivity(AopAccountActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AopAccountActivity.class)).setup();
        ShadowActivity.PermissionsRequest[] asked = {null};
        TestSupport.await(() -> (asked[0] = shadowOf(account.get()).getLastRequestedPermission()) != null);
        int[] denied = new int[asked[0].requestedPermissions.length];
        // Every requested permission is denied.
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        account.get().onRequestPermissionsResult(asked[0].requestCode, asked[0].requestedPermissions, denied);
        // Refusing storage finishes the account screen at once.
        assertTrue(account.get().isFinishing());
    }

    @Test
    public void aUserSignsInWithTheGoogleAccountPickedOnThePhone() throws Exception {
        CcdiClient client = TestSupport.createAccount("ann@example.com", "secret123");
        Context app = RuntimeEnvironment.getApplication();
        // Bob's Google identity has an account in the cloud already; the phone holds Ann's and Bob's Google accounts
        assertEquals(0, client.externalLogin("bob@gmail.com", "US", "google", null, "").errCode);
        // GET_ACCOUNTS lets the app list the phone's accounts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        AccountManager accounts = AccountManager.get(app);
        for (String name : new String[] {"ann@gmail.com", "bob@gmail.com"}) {
            Account google = new Account(name, "com.google");
            shadowOf(accounts).addAccount(google);
            // Each account's token for this scope is set to its own name.
            accounts.setAuthToken(google, "oauth2:profile email", name);
        }
        app.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", false).commit();
        ActivityController<AopAccountActivity> account = tapAccountItem(Robolectric.buildActivity(HomeActivity.class).setup().get());
        CCMWelcomeActivity welcome = welcome(account);
        welcome.findViewById(com.galdador.aop.R.id.signin_button_googleplus).performClick();
        AccountManageActivity screen = Robolectric.buildActivity(AccountManageActivity.class,
                shadowOf(welcome).getNextStartedActivityForResult().intent).setup().get();
        // The picker dialog shows asynchronously; it is found by its title.
        TestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Select account".contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // Item 1 is the second account added above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

        signedIn(account, welcome, screen);
        // The stored account name and the cloud user are both the picked Google identity.
        assertEquals("bob@gmail.com", app.getSharedPreferences("AOP_ACCOUNT", 0).getString("userAccount", ""));
        assertEquals("bob@gmail.com", client.getUserName());
    }

    @Test
    public void signInWaitsForBothFieldsAndWithoutANetworkSaysSo() throws Exception {
        CcdiClient client = TestSupport.createAccount("ann@example.com", "secret123");
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("GLOBAL", 0).edit().putBoolean("OOBE", false).commit();
        CCMWelcomeActivity welcome = welcome(tapAccountItem(Robolectric.buildActivity(HomeActivity.class).setup().get()));
        AccountManageActivity screen = open(welcome, com.galdador.aop.R.id.button_sign_in, com.galdador.aop.R.id.signin_edit_username);
        View signIn = screen.findViewById(com.galdador.aop.R.id.button_sign_in);
        type(screen, com.galdador.aop.R.id.signin_edit_username, "ann@example.com");
        type(screen, com.galdador.aop.R.id.signin_edit_password, "");
        // An empty password keeps the sign-in button disabled.
        assertFalse("no sign-in with an empty password", signIn.isEnabled());

        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi are reported disconnected, so no network is available.
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(network).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0,
                    true, NetworkInfo.State.DISCONNECTED));
        }
        type(screen, com.galdador.aop.R.id.signin_edit_password, "secret123");
        assertTrue(signIn.isEnabled());
        signIn.performClick();
        // The connection error shows right after the click, with no wait.
        assertTrue(dialogShown().contains(screen.getString(com.galdador.aop.R.string.connection_error_message)));
        // A full second later the screen is still open and nobody is logged in.
        Phone.idle(1000);
        assertFalse(screen.isFinishing());
        assertFalse(client.isLoggedIn());
    }
}
