/*
 * onCreateView wires the region field, the contact toggle, Next and Back, and starts with the
 * device's country when the ISO list has it. mCountryCode holds the choice, and Next is enabled
 * only while it is non-null. The static helpers that sort the codes, pick the default and open the
 * region popup are also used by SignUpFragment.
 */
package com.galdador.aop.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * Page shown before a first social sign-in: the user picks a country or region and may agree to be
 * contacted. The host is told the choice, or that the page was left.
 */
public abstract class GetStartedFragment extends Fragment {
	/**
	 * Null means no country chosen yet; selectCountry keeps this field, the label and Next's
	 * enabled state in step.
	 */
	private String mCountryCode;
	private View mContactAgree;
	private TextView mRegion;
	private Button mButtonNext;

	/**
	 * Called from Next with the chosen code, which is non-null because Next is disabled without
	 * one, and with the toggle's selected state.
	 */
	public abstract void OnSelectCompleted(String countryCode, Boolean contactAgree);

	public abstract void OnSelectCanceled();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.aop_fragment_get_started, container, false);
		mRegion = (TextView) view.findViewById(R.id.get_started_region_spinner);
		mContactAgree = view.findViewById(R.id.get_started_cantact_agreement);
		mButtonNext = (Button) view.findViewById(R.id.get_started_button_next);

		// Codes are sorted once per view, and the popup lists names in this same order, so picking
		// row n selects codes[n].
		final String[] codes = countryCodes();
		selectCountry(defaultCountry(codes));

		mRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showRegions(v, codes, mCountryCode, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
						selectCountry(codes[position]);
					}
				});
			}
		});
		mContactAgree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The view's selected state serves as the checkbox; it starts unselected, so
				// contact is not agreed by default.
				v.setSelected(!v.isSelected());
			}
		});
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnSelectCompleted(mCountryCode, mContactAgree.isSelected());
			}
		});
		view.findViewById(R.id.back_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnSelectCanceled();
			}
		});
		return view;
	}

	private void selectCountry(String code) {
		mCountryCode = code;
		if (code == null)
			mRegion.setText(R.string.get_started_select_country);
		else
			mRegion.setText(new Locale("", code).getDisplayCountry());
		mButtonNext.setEnabled(code != null);
	}

	/**
	 * The ISO country codes, in the order of their names in the device's language.
	 */
	static String[] countryCodes() {
		String[] codes = Locale.getISOCountries();
		// Each comparison builds two Locales; names compare with String.compareTo, so they order
		// by char value rather than by a Collator.
		Arrays.sort(codes, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return new Locale("", a).getDisplayCountry().compareTo(new Locale("", b).getDisplayCountry());
			}
		});
		return codes;
	}

	/**
	 * The device's own country when the list knows it, else null.
	 */
	static String defaultCountry(String[] codes) {
		// Example: a device in the en_US locale gives US, which is listed; a locale without a
		// listed country gives null.
		String country = Locale.getDefault().getCountry();
		return Arrays.asList(codes).contains(country) ? country : null;
	}

	/**
	 * Opens the list of countries under (or above) the anchor; picking one closes it.
	 */
	static void showRegions(View anchor, String[] codes, String selected,
			final AdapterView.OnItemClickListener listener) {
		// Names are built in the same order as the codes, so list positions map back to codes.
		String[] names = new String[codes.length];
		for (int i = 0; i < codes.length; i++)
			names[i] = new Locale("", codes[i]).getDisplayCountry();

		final RegionQuickPopupWindow popup = new RegionQuickPopupWindow(anchor);
		popup.getListView().setAdapter(new ArrayAdapter<String>(anchor.getContext(),
				R.layout.aop_region_quick_action_bar_item, names));
		popup.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The popup is dismissed before the listener runs, so it is closed even if the
				// listener throws.
				popup.dismiss();
				listener.onItemClick(parent, view, position, id);
			}
		});
		// A null or unlisted selected code gives -1, and no focus is set.
		int position = Arrays.asList(codes).indexOf(selected);
		if (position >= 0)
			popup.setCountryFocus(position);
		popup.show(false);
	}
}
