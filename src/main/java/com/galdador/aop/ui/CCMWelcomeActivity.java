/*
 * Reads the launch intent once in onCreate: banners, backgrounds, the sign-in button's look and
 * whether "later" is shown. A ViewPager shows one page per banner, and each page change moves the
 * selected indicator and the background. The four account buttons start AccountManageActivity for
 * a result with their operation as request code; any RESULT_OK coming back closes this screen with
 * FINISH, while "later" and Back close it with their own codes.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.accounts.AccountConfig;
import com.galdador.aop.util.internal.InternalDefines;

/**
 * The welcome screen of AccountApi.showWelcome: banners about the cloud account, then sign-in,
 * sign-up, social sign-in or "later". The sign-in itself runs in AccountManageActivity; the caller
 * gets one of AccountApi's ACTIVITY_RESULT_CODE_* results.
 */
public class CCMWelcomeActivity extends Activity {
	/**
	 * Five indicator dots: only as many as there are banners are shown, and none for a single
	 * banner, so banners past the fifth get no dot.
	 */
	private static final int[] INDICATORS = {R.id.banner_indicator_1, R.id.banner_indicator_2,
			R.id.banner_indicator_3, R.id.banner_indicator_4, R.id.banner_indicator_5};

	/**
	 * Read by BannerAdapter, so it must be set before the adapter is attached.
	 */
	private AccountApi.BannerItem[] mBannerItems;
	/**
	 * Background ids indexed by page modulo their count, so a single fixed background serves every
	 * page.
	 */
	private int[] mBackgrounds;
	private String mDefaultUsername;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aop_activity_welcome);

		Intent intent = getIntent();
		mDefaultUsername = intent.getStringExtra(AccountConfig.EXTRA_KEY_DEFAULT_USERNAME);
		Object items = intent.getSerializableExtra(AccountConfig.EXTRA_KEY_BANNER_ITEMS);
		// The extra must be a non-empty BannerItem array; anything else, including a missing
		// extra, falls back to defaultBanners.
		mBannerItems = items instanceof AccountApi.BannerItem[] && ((AccountApi.BannerItem[]) items).length > 0
				? (AccountApi.BannerItem[]) items : defaultBanners();
		// A fixed background wins over a rotating one; the rotating extra may name an array or a
		// single drawable, and defaults to the bundled array.
		if (intent.hasExtra(AccountConfig.EXTRA_KEY_CUSTOMIZE_FIXED_BACKGROUND))
			mBackgrounds = new int[] {intent.getIntExtra(AccountConfig.EXTRA_KEY_CUSTOMIZE_FIXED_BACKGROUND, 0)};
		else
			mBackgrounds = backgrounds(intent.getIntExtra(AccountConfig.EXTRA_KEY_CUSTOMIZE_ROTATE_BACKGROUND,
					R.array.aop_welcome_banner_backgrounds));
		if (intent.hasExtra(AccountConfig.EXTRA_KEY_CUSTOMIZE_MAIN_ID_BUTTON))
			findViewById(R.id.button_sign_in).setBackgroundResource(
					intent.getIntExtra(AccountConfig.EXTRA_KEY_CUSTOMIZE_MAIN_ID_BUTTON, 0));
		// The later button stays hidden unless the caller asks for it.
		findViewById(R.id.button_later).setVisibility(
				intent.getBooleanExtra(AccountConfig.EXTRA_KEY_HAS_LATER_BUTTON, false) ? View.VISIBLE : View.GONE);

		ViewPager pager = (ViewPager) findViewById(R.id.acer_welcome_banner);
		pager.setAdapter(new BannerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPage(position);
			}
		});
		for (int i = 0; i < INDICATORS.length; i++)
			findViewById(INDICATORS[i]).setVisibility(
					i < mBannerItems.length && mBannerItems.length > 1 ? View.VISIBLE : View.GONE);
		// The page listener fires only on changes, so the first page's indicator and background
		// are set by hand.
		showPage(0);

		setAccountButton(R.id.button_sign_in, InternalDefines.ACTIVITY_REQUEST_SIGNIN);
		setAccountButton(R.id.button_sign_up, InternalDefines.ACTIVITY_REQUEST_SIGNUP);
		setAccountButton(R.id.signin_button_facebook, InternalDefines.ACTIVITY_REQUEST_SOCIALSIGNIN_FACEBOOK);
		setAccountButton(R.id.signin_button_googleplus, InternalDefines.ACTIVITY_REQUEST_SOCIALSIGNIN_GOOGLEPLUS);
		findViewById(R.id.button_later).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(AccountApi.ACTIVITY_RESULT_CODE_LOGIN_LATER);
				finish();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished sign-in or sign-up ends the welcome too; otherwise the user may choose again.
		if (resultCode == RESULT_OK) {
			setResult(AccountApi.ACTIVITY_RESULT_CODE_FINISH);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// The cancel code is set before super finishes the activity, so the result is in place
		// when it ends.
		setResult(AccountApi.ACTIVITY_RESULT_CODE_USER_CANCEL);
		super.onBackPressed();
	}

	/**
	 * The button opens the account screen for the operation, which is also the request code.
	 */
	private void setAccountButton(int buttonId, final int operation) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(CCMWelcomeActivity.this, AccountManageActivity.class);
				i.putExtra(InternalDefines.ACCOUNT_OPERATION_TYPE, operation);
				i.putExtra(AccountConfig.EXTRA_KEY_REQUEST_FROM_OOBE,
						AccountConfig.OobePagerType.EXTRA_VALUE_END_BEFORE_TUTORIAL);
				// An empty default name is not passed on.
				if (mDefaultUsername != null && mDefaultUsername.length() > 0)
					i.putExtra(AccountConfig.EXTRA_KEY_DEFAULT_USERNAME, mDefaultUsername);
				// The operation doubles as request code, though onActivityResult checks only the
				// result code.
				startActivityForResult(i, operation);
			}
		});
	}

	private void showPage(int position) {
		for (int i = 0; i < INDICATORS.length; i++)
			findViewById(INDICATORS[i]).setSelected(i == position);
		// Example: with three backgrounds, page 4 uses backgrounds[4 % 3], that is backgrounds[1].
		findViewById(R.id.activity_background).setBackgroundResource(mBackgrounds[position % mBackgrounds.length]);
	}

	/**
	 * An array resource gives the backgrounds to turn through, one for each banner page; a drawable
	 * gives the only one.
	 */
	private int[] backgrounds(int resId) {
		// Any type other than array, such as drawable or color, is treated as the single
		// background.
		if (!"array".equals(getResources().getResourceTypeName(resId)))
			return new int[] {resId};
		TypedArray array = getResources().obtainTypedArray(resId);
		int[] ids = new int[array.length()];
		for (int i = 0; i < ids.length; i++)
			ids[i] = array.getResourceId(i, 0);
		// Releases the TypedArray after the ids are copied out; it must not be read afterwards.
		array.recycle();
		return ids;
	}

	private static AccountApi.BannerItem[] defaultBanners() {
		// Three text banners sharing one title, each with its own description.
		int[] reasons = {R.string.acer_welcome_reason_1, R.string.acer_welcome_reason_2, R.string.acer_welcome_reason_3};
		AccountApi.BannerItem[] banners = new AccountApi.BannerItem[reasons.length];
		for (int i = 0; i < reasons.length; i++) {
			banners[i] = new AccountApi.BannerItem();
			banners[i].itemType = AccountApi.BannerItem.ITEM_TYPE_STRING;
			banners[i].title_string_id = R.string.acer_welcome_title;
			banners[i].description_string_id = reasons[i];
		}
		return banners;
	}

	private class BannerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return mBannerItems.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			AccountApi.BannerItem item = mBannerItems[position];
			View page = LayoutInflater.from(CCMWelcomeActivity.this)
					.inflate(R.layout.aop_welcome_banner_pager, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.banner_pager_image);
			TextView title = (TextView) page.findViewById(R.id.banner_pager_title);
			TextView description = (TextView) page.findViewById(R.id.banner_pager_description);
			// The icon shows only for icon items whose id is not -1; otherwise the image is
			// removed from the layout.
			if (item.itemType == AccountApi.BannerItem.ITEM_TYPE_ICON && item.icon_id != -1)
				image.setImageResource(item.icon_id);
			else
				image.setVisibility(View.GONE);
			// A zero string id leaves the layout's own text in place.
			if (item.title_string_id != 0)
				title.setText(item.title_string_id);
			if (item.description_string_id != 0)
				description.setText(item.description_string_id);
			// The page must be added here, and the returned view is itself the key that
			// isViewFromObject matches.
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view that instantiateItem returned as the key.
			container.removeView((View) object);
		}
	}
}
