/*
 * Checks the welcome flow that AccountApi.showWelcome opens from a plain host activity. The
 * welcome screen is started for a result with the caller's request code. Its sign-in button opens
 * AccountManageActivity with the user name and operation extras that screen reads. Once a
 * RESULT_OK comes back for that intent, the welcome screen finishes with
 * AccountApi.ACTIVITY_RESULT_CODE_FINISH.
 */
package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CCMWelcomeActivityTest {

	@Test
	public void signInFromTheWelcomeOpensTheAccountScreenAndEndsTheWelcome() {
		Activity app = Robolectric.setupActivity(Activity.class);
		AccountApi.BannerItem logo = new AccountApi.BannerItem();
		logo.itemType = AccountApi.BannerItem.ITEM_TYPE_ICON;
		logo.icon_id = R.drawable.aop_emo_im_sad;
		ArrayList<AccountApi.BannerItem> banners = new ArrayList<>();
		banners.add(logo);
		// The call must return 0 and start the welcome screen through the host, and the request
		// code 7 passed first must come back on the captured intent.
		assertEquals(0, new AccountApi(app).showWelcome(7, false, banners, "ann@example.com",
				R.drawable.aop_background_bitmap, false, -1));

		ShadowActivity.IntentForResult shown = shadowOf(app).getNextStartedActivityForResult();
		assertEquals(7, shown.requestCode);
		// Building the welcome screen from the captured intent gives it exactly the extras that
		// showWelcome put there.
		CCMWelcomeActivity welcome = Robolectric.buildActivity(CCMWelcomeActivity.class, shown.intent).setup().get();
		// With the arguments above, the later button is hidden.
		assertEquals(View.GONE, welcome.findViewById(R.id.button_later).getVisibility());

		welcome.findViewById(R.id.button_sign_in).performClick();
		ShadowActivity.IntentForResult account = shadowOf(welcome).getNextStartedActivityForResult();
		Intent intent = account.intent;
		assertEquals(AccountManageActivity.class.getName(), intent.getComponent().getClassName());
		// the names that AccountManageActivity reads
		assertEquals(10, intent.getIntExtra("com.galdador.ccd.extra.accounr_operation_type", -1));
		assertEquals("ann@example.com", intent.getStringExtra("com.galdador.ccd.extra.EXTRA_KEY_DEFAULT_USERNAME"));
		assertEquals(0, intent.getIntExtra("com.galdador.ccd.extra.EXTRA_KEY_SIGNIN_PROGRESS_END_BEFORE", -1));

		// Sending RESULT_OK back for the same intent plays the account screen's success, and the
		// welcome screen must then finish with the finish code.
		shadowOf(welcome).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(welcome.isFinishing());
		assertEquals(AccountApi.ACTIVITY_RESULT_CODE_FINISH, shadowOf(welcome).getResultCode());
	}
}
