/*
 * The bar attaches to its activity as NavigationBarListener, inflates its layout under a theme
 * taken from the activity's attributes, and routes clicks on its two buttons to onNavigateBack and
 * onNavigateNext. onNavigationBarCreated hands the bar to the activity once its view exists, so
 * the activity should reach the buttons only from then on.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galdador.aop.R;

/**
 * Setup-wizard bar with Back and Next buttons along the bottom of a screen. The hosting activity is
 * its listener; the activity's theme may pick the bar's own theme with setup_wizard_navbar_theme.
 */
public class SetupWizardNavBar extends Fragment implements View.OnClickListener {

	public interface NavigationBarListener {
		void onNavigationBarCreated(SetupWizardNavBar bar);
		void onNavigateBack();
		void onNavigateNext();
	}

	private NavigationBarListener mCallback;
	private Button mBackButton;
	private Button mNextButton;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity does not implement
		// NavigationBarListener.
		mCallback = (NavigationBarListener) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TypedArray attrs = getActivity().obtainStyledAttributes(new int[] {R.attr.setup_wizard_navbar_theme});
		// Without the attribute in the activity's theme, the dark bar theme is used.
		int theme = attrs.getResourceId(0, R.style.setup_wizard_navbar_theme_dark);
		attrs.recycle();

		// Cloning the inflater with the themed context makes the buttons take the bar's theme
		// rather than the activity's.
		View root = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), theme))
				.inflate(R.layout.setup_wizard_navbar_layout, container, false);
		mBackButton = (Button) root.findViewById(R.id.setup_wizard_navbar_back);
		mNextButton = (Button) root.findViewById(R.id.setup_wizard_navbar_next);
		mBackButton.setOnClickListener(this);
		mNextButton.setOnClickListener(this);
		return root;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Called after onCreateView returns, so both buttons are found and getView already gives
		// the bar's root.
		mCallback.onNavigationBarCreated(this);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			mCallback.onNavigateBack();
		} else if (v == mNextButton) {
			mCallback.onNavigateNext();
		}
	}

	public Button getBackButton() {
		return mBackButton;
	}

	public Button getNextButton() {
		return mNextButton;
	}
}
