/*
 * Hosts a GetStartedFragment subclass in a FragmentActivity and drives its controls: the region
 * picker, the agreement toggle, and the next and back buttons. Each callback the fragment raises
 * is recorded in the host's calls list. The default locale decides the region shown first, and the
 * popup list lets the user pick another. Next reports the chosen country code with the agreement
 * flag, and back reports a cancel.
 */
package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galdador.aop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class GetStartedFragmentTest {

	public static class Host extends FragmentActivity {
		final List<String> calls = new ArrayList<>();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// commitNow attaches the fragment before setupActivity returns, so its views can be
			// found right away.
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Picker()).commitNow();
		}
	}

	/**
	 * Both callbacks cast getActivity to Host, so this fragment only works inside Host.
	 */
	public static class Picker extends GetStartedFragment {
		@Override
		public void OnSelectCompleted(String countryCode, Boolean contactAgree) {
			((Host) getActivity()).calls.add(countryCode + " " + contactAgree);
		}

		@Override
		public void OnSelectCanceled() {
			((Host) getActivity()).calls.add("canceled");
		}
	}

	@Test
	public void theChosenRegionAndAgreementReachTheHost() {
		// The first region follows the default locale, so US shows United States.
		Locale.setDefault(Locale.US);
		Host host = Robolectric.setupActivity(Host.class);
		TextView region = (TextView) host.findViewById(R.id.get_started_region_spinner);
		assertEquals("United States", region.getText().toString());

		region.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.quick_action_list);
		// Germany's index is searched in the adapter rather than fixed, so a different list order
		// still works, but the loop needs the entry to exist.
		int germany = 0;
		while (!"Germany".equals(list.getAdapter().getItem(germany)))
			germany++;
		list.performItemClick(null, germany, germany);
		// Picking an item must close the popup and put the name on the region view.
		assertFalse(popup.isShowing());
		assertEquals("Germany", region.getText().toString());

		// A single click sets the agreement to true, and next then reports it together with the
		// code DE.
		host.findViewById(R.id.get_started_cantact_agreement).performClick();
		host.findViewById(R.id.get_started_button_next).performClick();
		host.findViewById(R.id.back_action).performClick();
		assertEquals(List.of("DE true", "canceled"), host.calls);
	}
}
