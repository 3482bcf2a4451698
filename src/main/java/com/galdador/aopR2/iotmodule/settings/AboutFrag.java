/*
 * Shows the app's version name and a three-row list (check for updates, terms of service, privacy
 * policy), and starts an activity when a row is tapped. onAttach stores the host activity,
 * onCreateView inflates and keeps the root view, and onActivityCreated uses both to fill the
 * version text and the list. A tapped row's position indexes ITEM_RES_IDS to pick the action. The
 * update row opens the update activity, and the two legal rows open a web page with the device's
 * country added as a query parameter.
 */
package com.galdador.aopR2.iotmodule.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.galdador.airmonitor.R;
import com.galdador.aop.ui.SoftwareUpdateActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AboutFrag extends Fragment {

    private static final String TAG = AboutFrag.class.getSimpleName();

    /**
     * Sets both the row order and the click mapping, because the list is built from this array in
     * order and a tapped position indexes back into it; every id added here needs a matching case
     * in the click switch.
     */
    private static int[] ITEM_RES_IDS = new int[]{
            R.string.about_check_updates,
            R.string.about_service_term,
            R.string.about_privacy_policy
    };
    /**
     * Query parameter name appended to both legal-page URLs below.
     */
    private final String COUNTRY_CODE = "userCountry";
    private final String URL_TERMS_OF_SERVICE = "https://"+ "www.cloud.vendor.example/ops/showEula";
    private final String URL_PRIVACY_POLICY = "https://"+ "www.cloud.vendor.example/ops/showPrivacy";

    private SettingsActivity mActivity = null;
    private View mRootView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity; both
        // onActivityCreated and the click listener rely on this field.
        mActivity = (SettingsActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view itself; the view is
        // kept so onActivityCreated can find child views.
        mRootView = inflater.inflate(R.layout.frag_about, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // pInfo stays null if the lookup fails, and the version TextView then keeps whatever its
        // layout sets.
        PackageInfo pInfo = null;
        try {
            pInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        if (pInfo != null) {
            String version = pInfo.versionName;
            TextView textVersion = (TextView) mRootView.findViewById(R.id.text_version);
            // The version name fills the placeholder in the about_version format string.
            textVersion.setText(mActivity.getString(R.string.about_version, version));
        }

        ListView listView = (ListView) mRootView.findViewById(R.id.list_view);
        // Each row is a map with the single key "title", which the adapter's from-array below
        // binds.
        List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
        for (int resId : ITEM_RES_IDS) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put("title", mActivity.getString(resId));
            items.add(item);
        }

        // Binds the "title" value of each map to the R.id.title view of the about_item row layout.
        SimpleAdapter simpleAdapter = new SimpleAdapter(mActivity, items,
                R.layout.about_item, new String[]{"title"},
                new int[]{R.id.title});
        listView.setAdapter(simpleAdapter);
        listView.setOnItemClickListener(mOnItemClickListener);
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position matches the array index because rows were added in ITEM_RES_IDS order.
            int resId = ITEM_RES_IDS[position];
            Intent intent = null;
            switch (resId) {
                case R.string.about_check_updates: {
                    intent = new Intent(mActivity, SoftwareUpdateActivity.class);
                    // Passes the package to update, a clear-cache flag set to true, and the app
                    // title id string to the update screen.
                    intent.putExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME", mActivity.getPackageName());
                    intent.putExtra("com.galdador.ccd.extra.UPDATE_CLEAR_CACHE", true);
                    intent.putExtra("com.galdador.aop.extra.EXTRA_APP_TITLE_ID", mActivity.getString(R.string.aop_app_title_id));
                    break;
                }
                case R.string.about_service_term: {
                    // With a default locale whose country is "DE", this gives "userCountry=DE",
                    // and the URL becomes the base address plus "?userCountry=DE".
                    String urlPostFix = COUNTRY_CODE + "=" + Locale.getDefault().getCountry();
                    String urlEula = URL_TERMS_OF_SERVICE + "?" + urlPostFix;
                    // This action string equals Intent.ACTION_VIEW, so an https URI is handed to
                    // whichever app handles web links, normally a browser.
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(urlEula));
                    break;
                }
                case R.string.about_privacy_policy: {
                    String urlPostFix = COUNTRY_CODE + "=" + Locale.getDefault().getCountry();
                    String urlPrivacy = URL_PRIVACY_POLICY + "?" + urlPostFix;
                    intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse(urlPrivacy));
                    break;
                }
                default:
                    break;
            }
            // intent is null only on the default branch, so an unmatched id does nothing.
            if (intent != null)
                mActivity.startActivity(intent);
        }
    };
}
