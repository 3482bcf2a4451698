/*
 * Shows the top-level settings list with rows for account, feedback and about, and routes taps to
 * a detail fragment, the feedback activity, or nothing. The account and about rows replace the
 * R.id.details container and add to the back stack, while feedback starts its own activity.
 * Logging out registers a receiver, calls logout, and shows a non-cancelable spinner until the
 * account-removed broadcast arrives, which then closes the settings activity. setCcdiClient stores
 * the client and loads the user profile in the background, and the loaded email becomes the
 * account row's subtitle. onAttach must set the host activity before onCreate uses it.
 */
package com.galdador.aopR2.iotmodule.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galdador.airmonitor.R;
import com.galdador.aop.accounts.AccountApi;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.ui.AccountFragment;

import java.util.ArrayList;

public class SettingFragment extends Fragment {

    /**
     * Also used as the back-stack entry name in switchFragment.
     */
    public static final String EXTRA_SETTINGS_START_FRAGMENT = "extra_settings_start_fragment";

    private SettingsActivity mSettingsActivity = null;
    private SettingListAdapter mSettingsAdapter = null;
    /**
     * Filled by onCreate. Index 0 is the account row, whose subtitle LoadUserProfileTask later
     * sets.
     */
    private ArrayList<SettingItem> mSettingList = new ArrayList<SettingItem>();
    private ListView mListView = null;
    private View mRootView = null;

    /**
     * Created when logout is tapped and dismissed by AccountRemovedReceiver.
     */
    private ProgressDialog mProgressDialog = null;

    /**
     * Row positions; these must match the order in which onCreate adds items.
     */
    private static final int FRAGMENT_ACCOUNT = 0;
    private static final int FRAGMENT_FEEDBACK = 1;
    private static final int FRAGMENT_ABOUT = 2;

    /**
     * Non-null only while registered; the register and unregister helpers check it so neither runs
     * twice.
     */
    private AccountRemovedReceiver mAccountRemovedReceiver = null;

    /**
     * Set through setCcdiClient and read by LoadUserProfileTask on its background thread.
     */
    private CcdiClient mCcdiClient = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Uses getActivity() rather than the context argument; the cast fails if the host is not a
        // SettingsActivity.
        mSettingsActivity = (SettingsActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.frag_setting, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so mSettingsActivity is already set here.
        mSettingsActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Rows are added in account, feedback, about order to line up with the FRAGMENT_*
        // positions.
        SettingItem item = new SettingItem();
        item.title = getString(R.string.settings_account);
        mSettingList.add(item);

        item = new SettingItem();
        item.title = getString(R.string.settings_feedback);
        mSettingList.add(item);

        item = new SettingItem();
        item.title = getString(R.string.settings_about);
        mSettingList.add(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mListView = (ListView) mRootView.findViewById(R.id.setting_listView);
        mSettingsAdapter = new SettingListAdapter();
        mListView.setAdapter(mSettingsAdapter);
        mListView.setOnItemClickListener(mOnItemClickListener);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mSettingList != null) {
                Fragment fragment = null;
                switch (position) {
                    case FRAGMENT_ACCOUNT:
                        mSettingsActivity.setTitle(R.string.settings_account);
                        fragment = AccountFragment.getFragment(getString(R.string.aop_app_title_id), new AccountFragment.OnLogoutClickCallback() {

                            @Override
                            public void onLogoutClickListener() {
                                // Registering before calling logout means a removal broadcast sent
                                // quickly is not missed.
                                registerAccountRemovedReceiver();

                                // logout
                                AccountApi component = new AccountApi(mSettingsActivity);
                                component.logout();

                                // show progress dialog
                                mProgressDialog = new ProgressDialog(mSettingsActivity, ProgressDialog.THEME_DEVICE_DEFAULT_LIGHT);
                                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                mProgressDialog.setMessage(mSettingsActivity.getString(R.string.wait));
                                mProgressDialog.setCancelable(false);
                                mProgressDialog.show();
                            }
                        });

                        break;
                    case FRAGMENT_FEEDBACK:

                        // Feedback leaves fragment null, so no fragment switch happens for this
                        // row.
                        Intent it = new Intent(mSettingsActivity, SendFeedBackActivity.class);
                        startActivity(it);

                        break;
                    case FRAGMENT_ABOUT:
                        mSettingsActivity.setTitle(R.string.settings_about);
                        fragment = new AboutFrag();
                        break;
                    default:
                        break;
                }
                if (fragment != null)
                    switchFragment(fragment);
            }
        }
    };

    /**
     * Reads mSettingList directly, so any change to the list needs notifyDataSetChanged to show.
     */
    class SettingListAdapter extends BaseAdapter {

        LayoutInflater inflater = null;

        public SettingListAdapter() {
            super();
            inflater = (LayoutInflater) mSettingsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mSettingList != null ? mSettingList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mSettingList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click listener goes by position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row view when one is given, and inflates a new one otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.setting_items, null);
            }
            TextView titile = (TextView) convertView.findViewById(R.id.setting_titile);
            TextView subTitle = (TextView) convertView.findViewById(R.id.setting_subtitile);
            SettingItem settings = mSettingList.get(position);
            titile.setText(settings.title);
            // subTitile stays null until the profile loads, and a null passed to setText shows as
            // empty text.
            subTitle.setText(settings.subTitile);

            return convertView;
        }
    }

    public class SettingItem {
        String title;
        String subTitile;
    }

    /**
     * Fetches the user profile off the main thread, then sets the account row's subtitle on the
     * main thread.
     */
    private class LoadUserProfileTask extends AsyncTask<Object, Object, CcdiClient.UserProfile> {

        CcdiClient.UserProfile profile = null;

        @Override
        protected CcdiClient.UserProfile doInBackground(Object... params) {
            try {
                // On an exception, profile stays null and onPostExecute leaves the row unchanged.
                profile = mCcdiClient.getUserProfile();
            } catch (AcerCloudException e) {
                e.printStackTrace();
            }
            return profile;
        }

        @Override
        protected void onPostExecute(CcdiClient.UserProfile profile) {
            super.onPostExecute(profile);
            if (profile != null) {
                // Index 0 is the account row because of the order used in onCreate.
                mSettingList.get(0).subTitile = profile.userEmail;
                mSettingsAdapter.notifyDataSetChanged();
            }
        }
    }

    private class AccountRemovedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT")) {
                // Unregisters first so the receiver does not stay bound to the activity that is
                // about to finish, then closes the logout spinner.
                unregisterAccountRemovedReceiver();
                mProgressDialog.dismiss();
                mSettingsActivity.finish();
            }
        }
    }

    private void registerAccountRemovedReceiver() {
        if (mAccountRemovedReceiver == null) {
            mAccountRemovedReceiver = new AccountRemovedReceiver();

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.galdador.ccd.action.ACTION_ACERCLOUD_REMOVED_ACCOUNT");
            // Registered on the activity rather than the fragment, so it must be unregistered on
            // that same activity.
            mSettingsActivity.registerReceiver(mAccountRemovedReceiver, intentFilter);
        }
    }

    private void unregisterAccountRemovedReceiver() {
        if (mAccountRemovedReceiver != null) {
            mSettingsActivity.unregisterReceiver(mAccountRemovedReceiver);
            mAccountRemovedReceiver = null;
        }
    }

    public void setCcdiClient(CcdiClient ccdiClient) {
        // The task's result is applied through mSettingsAdapter, which exists only after
        // onActivityCreated has run.
        mCcdiClient = ccdiClient;
        new LoadUserProfileTask().execute();
    }

    private void switchFragment(Fragment fragment) {
        FragmentTransaction ft = mSettingsActivity.getSupportFragmentManager().beginTransaction();
        // Replaces whatever is in R.id.details; adding to the back stack lets Back return to this
        // list.
        ft.replace(R.id.details, fragment);
        ft.addToBackStack(EXTRA_SETTINGS_START_FRAGMENT);
        ft.commit();
    }
}
