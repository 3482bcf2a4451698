/*
 * Runs a Facebook sign-in twice for one user, from the welcome screen through the end of the
 * account screen. On the first run the user is new and must confirm a country on the get-started
 * page. Between the runs the test logs out, delivers each started service intent to the installed
 * service by hand, and waits until AccountApi reports no login. On the second run the country page
 * must not appear.
 */
package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.galdador.airmonitor.TestSupport;
import com.galdador.android_services.CcdiService;
import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.cache.PreferencesManager;
import com.galdador.aop.serviceclient.CcdiClient;
import com.facebook.login.LoginManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SocialSignInTest {

	/** Nobody signed in at Facebook, nor in the SDK's cache, which lives on between the tests of one JVM. */
	@Before
	@After
	public void nobodySignedIn() {
		LoginManager.setUser(null, null);
		PreferencesManager.remove(RuntimeEnvironment.getApplication(), PreferencesManager.PREFERENCE_SYNC_DATA_UPDATED);
	}

	@Test
	public void aNewFacebookUserPicksACountryOnceThenSignsInStraightAway() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		CcdiService service = TestSupport.serviceInstalled();
		// The default locale picks the preselected country, which the profile must later hold as
		// US.
		Locale.setDefault(Locale.US);
		// The login reports this profile, and its email becomes the SDK's user name.
		LoginManager.setUser("ann@example.com", new JSONObject().put("id", "1001").put("name", "Ann Lee").put("email", "ann@example.com"));

		signInWithFacebook(true);
		CcdiClient client = new CcdiClient(app);
		TestSupport.initSdk(client);
		assertTrue(client.isLoggedIn());
		assertEquals("ann@example.com", client.getUserName());
		assertEquals("US", client.getUserProfile().countryCode);
		assertEquals(0, new AccountApi(app).logout());
		// Robolectric records started services without running them, so this loop hands each
		// recorded intent, including those from logout, to the service until none is left.
		for (Intent task; (task = shadowOf(app).getNextStartedService()) != null; )
			service.onStartCommand(task, 0, 1);
		// The test waits for the logout through AccountApi before it checks the client.
		TestSupport.await(() -> !new AccountApi(app).isLoggedIn());
		assertFalse(client.isLoggedIn());

		// The second sign-in is for a known account, so the helper asserts that the country page
		// is skipped.
		signInWithFacebook(false);
		assertTrue(client.isLoggedIn());
	}

	/** From the welcome screen's Facebook button to the end of the account screen, which must sign in. */
	private static void signInWithFacebook(boolean newUser) throws Exception {
		CCMWelcomeActivity welcome = Robolectric.buildActivity(CCMWelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.signin_button_facebook).performClick();
		// The intent is kept for two uses: to build the account activity from it, and to send the
		// result back for the same intent.
		Intent intent = shadowOf(welcome).getNextStartedActivityForResult().intent;
		AccountManageActivity account = Robolectric.buildActivity(AccountManageActivity.class, intent).setup().get();
		if (newUser) {
			// The country page shows only after a delay, so the test polls for its button before
			// clicking it.
			TestSupport.await(() -> account.findViewById(R.id.get_started_button_next) != null);
			account.findViewById(R.id.get_started_button_next).performClick();
		}
		TestSupport.await(() -> {
			// The assertion runs on every poll, so a known user fails as soon as the country page
			// appears, not only once the activity finishes.
			assertTrue("a known user skips the country page", newUser || account.findViewById(R.id.get_started_button_next) == null);
			return account.isFinishing();
		});
		assertEquals(Activity.RESULT_OK, shadowOf(account).getResultCode());
		shadowOf(welcome).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(AccountApi.ACTIVITY_RESULT_CODE_FINISH, shadowOf(welcome).getResultCode());
	}
}
