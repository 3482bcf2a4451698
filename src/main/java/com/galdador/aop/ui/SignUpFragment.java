/*
 * onCreate decides whether to offer product registration, and onCreateView finds the fields, caps
 * password length, and wires a shared TextWatcher and the region popup to isEnableNextButton. Next
 * runs signUp, which validates the e-mail, the password length and the password match, and shows a
 * MessageDialog for the first failure. It then checks the network, and only after that builds the
 * account bundle and passes it to the hosting AccountManageActivity. setCustomizeParameters takes
 * effect only if called before onCreateView.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.util.CcdSdkDefines;
import com.galdador.aop.util.NetworkUtility;
import com.galdador.aop.util.ProductUtils;
import com.galdador.aop.util.internal.InternalDefines;

import java.util.Locale;

/**
 * Sign-up screen: name, e-mail, password twice, country or region, and the contact and
 * register-product choices. The account is created by the hosting AccountManageActivity.
 */
public class SignUpFragment extends Fragment {
	/**
	 * When set, a missing network sends the user to the Wi-Fi picker instead of the no-connection
	 * dialog.
	 */
	private boolean mFromOobe = false;
	private boolean mCustomize = false;
	private int mBackgroundResourceId;
	private int mTextColor;

	/**
	 * True when either registration check finds one; then the register-product choice is hidden
	 * and left out of the bundle.
	 */
	private boolean mIsDeviceRegistered = false;
	/**
	 * Sets the register-product choice's initial checked state and, together with
	 * mIsDeviceRegistered, its visibility.
	 */
	private boolean mNeedRegisterProduct = false;
	/**
	 * Activity cached in onCreate; signUp casts it to AccountManageActivity, so any other host
	 * fails there.
	 */
	private Activity mActivity;
	private String mCountryCode;

	private EditText mEditFirstName;
	private EditText mEditLastName;
	private EditText mEditEmail;
	private EditText mEditPassword;
	private EditText mEditConfirmPassword;
	private TextView mTextRegion;
	private TextView mTextUnequal;
	private View mCheckContact;
	private View mCheckRegisterProduct;
	private Button mButtonNext;

	public void setCustomizeParameters(int bgid, int textColor) {
		mBackgroundResourceId = bgid;
		mTextColor = textColor;
		mCustomize = true;
	}

	public void setFromOobe(boolean fromOobe) {
		mFromOobe = fromOobe;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// As on the sign-in page, only a device of the maker's own that is not registered yet
		// offers to register, checked at first.
		mNeedRegisterProduct = CcdSdkDefines.isAcerDevice()
				&& PartnerAuthenticator.getPartnerId(mActivity).equals("acer");
		// Either source of registration counts as registered.
		mIsDeviceRegistered = ProductUtils.isDeviceRegistered(mActivity)
				|| ProductUtils.isAcerRegistrationExist(mActivity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.aop_sign_up_activity, container, false);
		mEditFirstName = (EditText) view.findViewById(R.id.sign_up_first_name);
		mEditLastName = (EditText) view.findViewById(R.id.sign_up_last_name);
		mEditEmail = (EditText) view.findViewById(R.id.sign_up_email);
		mEditPassword = (EditText) view.findViewById(R.id.sign_up_password);
		mEditConfirmPassword = (EditText) view.findViewById(R.id.sign_up_confirm_password);
		mTextRegion = (TextView) view.findViewById(R.id.sign_up_region_spinner);
		mTextUnequal = (TextView) view.findViewById(R.id.sign_up_password_unequal_warning);
		mCheckContact = view.findViewById(R.id.sign_up_cantact_agreement);
		mCheckRegisterProduct = view.findViewById(R.id.sign_up_register_product);
		mButtonNext = (Button) view.findViewById(R.id.sign_up_button_next);

		// The length filter stops typing past the maximum, so signUp only has to check the
		// minimum.
		InputFilter[] maxPassword = new InputFilter[] {
				new InputFilter.LengthFilter(InternalDefines.MAXIMUM_PASSWORD_LENGTH)};
		mEditPassword.setFilters(maxPassword);
		mEditConfirmPassword.setFilters(maxPassword);
		((TextView) view.findViewById(R.id.sign_up_password_comment)).setText(
				getString(R.string.signup_label_min_pw_char, InternalDefines.MINIMUM_PASSWORD_LENGTH));

		// Every edit re-runs isEnableNextButton through the shared watcher.
		for (EditText edit : new EditText[] {mEditFirstName, mEditLastName, mEditEmail, mEditPassword,
				mEditConfirmPassword})
			edit.addTextChangedListener(mTextWatcher);

		final String[] codes = GetStartedFragment.countryCodes();
		// Same default as GetStartedFragment: the device's country if listed, else null, which
		// keeps Next disabled.
		mCountryCode = GetStartedFragment.defaultCountry(codes);
		showCountry();
		mTextRegion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetStartedFragment.showRegions(v, codes, mCountryCode, new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
						mCountryCode = codes[position];
						showCountry();
						// Choosing a country can be the last missing piece, so Next is checked
						// again.
						isEnableNextButton();
					}
				});
			}
		});

		View.OnClickListener toggle = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				v.setSelected(!v.isSelected());
			}
		};
		mCheckContact.setOnClickListener(toggle);
		mCheckRegisterProduct.setOnClickListener(toggle);
		// Starts checked whenever registration is offered; on an already registered device it is
		// hidden and its state is never sent.
		mCheckRegisterProduct.setSelected(mNeedRegisterProduct);
		mCheckRegisterProduct.setVisibility(mNeedRegisterProduct && !mIsDeviceRegistered ? View.VISIBLE : View.GONE);

		view.findViewById(R.id.back_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.onBackPressed();
			}
		});
		mButtonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signUp();
			}
		});

		// Customizing clears the title bar's background and recolors the root, the title and the
		// text fields.
		if (mCustomize) {
			view.findViewById(R.id.title_bar).setBackgroundResource(android.R.color.transparent);
			((RelativeLayout) view.findViewById(R.id.rootLayout)).setBackgroundResource(mBackgroundResourceId);
			((TextView) view.findViewById(R.id.custom_app_signup_title)).setTextColor(mTextColor);
			for (TextView text : new TextView[] {mEditFirstName, mEditLastName, mEditEmail, mEditPassword,
					mEditConfirmPassword, mTextRegion})
				text.setTextColor(mTextColor);
		}
		// Sets the initial state, since the watcher only fires on later edits.
		isEnableNextButton();
		return view;
	}

	private void showCountry() {
		if (mCountryCode == null)
			mTextRegion.setText(R.string.signup_select_country_region);
		else
			mTextRegion.setText(new Locale("", mCountryCode).getDisplayCountry());
	}

	/**
	 * Only afterTextChanged acts; the other two callbacks are required by the interface.
	 */
	private final TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			isEnableNextButton();
		}
	};

	/**
	 * Every field must be filled and a country chosen; the warning shows while the two passwords
	 * differ.
	 */
	private void isEnableNextButton() {
		String password = mEditPassword.getText().toString();
		String confirm = mEditConfirmPassword.getText().toString();
		// Example: password abc with confirm ab shows the warning; an empty confirm hides it.
		mTextUnequal.setVisibility(confirm.length() > 0 && !confirm.equals(password) ? View.VISIBLE : View.GONE);
		// Names and e-mail count only if non-blank after trimming, while passwords count with any
		// characters, spaces included.
		mButtonNext.setEnabled(mEditFirstName.getText().toString().trim().length() > 0
				&& mEditLastName.getText().toString().trim().length() > 0
				&& mEditEmail.getText().toString().trim().length() > 0
				&& password.length() > 0 && confirm.length() > 0 && mCountryCode != null);
	}

	private void signUp() {
		String email = mEditEmail.getText().toString().trim();
		String password = mEditPassword.getText().toString();
		int message = 0;
		// Checks run in this order and only the first failure is shown; for example, a valid
		// e-mail with a short password reports the length even if the two passwords also differ.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
			message = R.string.message_email_invalid;
		else if (password.length() < InternalDefines.MINIMUM_PASSWORD_LENGTH)
			message = R.string.message_pw_length_not_enough;
		else if (!password.equals(mEditConfirmPassword.getText().toString()))
			message = R.string.sign_up_two_password_unequal;
		if (message != 0) {
			new MessageDialog(mActivity).setDialogTitle(android.R.string.dialog_alert_title)
					.setDialogMessage(message).show();
			return;
		}

		// The network is checked after validation, so invalid input is reported even when offline.
		if (!new NetworkUtility(mActivity).isNetworkConnected()) {
			if (mFromOobe)
				NetworkUtility.launchPicWifiActivity(mActivity);
			else
				InnerUtil.showNoConnectionDialog(mActivity);
			return;
		}

		Bundle userInfo = new Bundle();
		userInfo.putString(InternalDefines.ACCOUNT_BUNDLE_FIRSTNAME, mEditFirstName.getText().toString().trim());
		userInfo.putString(InternalDefines.ACCOUNT_BUNDLE_LASTNAME, mEditLastName.getText().toString().trim());
		userInfo.putString(InternalDefines.ACCOUNT_BUNDLE_EMAIL, email);
		userInfo.putString(InternalDefines.ACCOUNT_BUNDLE_PASSWORD, password);
		userInfo.putString(InternalDefines.ACCOUNT_BUNDLE_REGION, mCountryCode);
		// The language comes from the device's default locale, not from the chosen country.
		userInfo.putString(InternalDefines.ACCOUNT_BUNDLE_LANGUAGE, Locale.getDefault().getLanguage());
		userInfo.putBoolean(InternalDefines.ACCOUNT_BUNDLE_CONTACT_AGREEMENT, mCheckContact.isSelected());
		// Sent only for an unregistered device; if registration was not offered, the hidden choice
		// is unselected, so false is sent.
		if (!mIsDeviceRegistered)
			userInfo.putBoolean(InternalDefines.ACCOUNT_BUNDLE_REGISTER_PRODUCT, mCheckRegisterProduct.isSelected());
		((AccountManageActivity) mActivity).startSignUp(userInfo);
	}
}
