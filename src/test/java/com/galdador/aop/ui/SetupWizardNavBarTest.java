/*
 * Adds a SetupWizardNavBar to a host activity that implements its listener. The test checks that
 * the bar hands itself to onNavigationBarCreated. It also checks that its next and back buttons
 * call onNavigateNext and onNavigateBack in the order they are clicked.
 */
package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardNavBarTest {

	public static class Host extends Activity implements SetupWizardNavBar.NavigationBarListener {
		final List<String> calls = new ArrayList<>();
		SetupWizardNavBar created;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// commitNow attaches the bar before setupActivity returns, so created is set by the
			// time the test reads it.
			getFragmentManager().beginTransaction().add(android.R.id.content, new SetupWizardNavBar()).commitNow();
		}

		@Override
		public void onNavigationBarCreated(SetupWizardNavBar bar) {
			created = bar;
		}

		@Override
		public void onNavigateBack() {
			calls.add("back");
		}

		@Override
		public void onNavigateNext() {
			calls.add("next");
		}
	}

	@Test
	public void buttonsReachTheHostActivity() {
		Host host = Robolectric.setupActivity(Host.class);
		// The callback must receive the very fragment the manager holds.
		assertSame(host.getFragmentManager().findFragmentById(android.R.id.content), host.created);

		host.created.getNextButton().performClick();
		host.created.getBackButton().performClick();
		// The recorded order follows the click order, next before back.
		assertEquals(List.of("next", "back"), host.calls);
	}
}
