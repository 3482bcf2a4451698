/*
 * Shows a list of FAQ question titles and opens the answer for a tapped one. The list is loaded
 * either online, by asking FaqManager for a department id and running its API call, or offline,
 * from a raw text resource plus a string-array of ids. onAttach stores the activity, onCreate
 * starts the CcdiClient SDK, onCreateView builds the list and registers the parse listener, and
 * onStart works out online status before fetching. FaqManager reports back through
 * mParseCompleteListener, which fills mItemList and refreshes the adapter; on failure it shows a
 * report dialog instead. Closing that dialog leaves the screen through the activity's back action.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.accounts.PartnerAuthenticator;
import com.galdador.aop.debug.L;
import com.galdador.aop.exception.AcerCloudIllegalArgumentException;
import com.galdador.aop.exception.AcerCloudIllegalStateException;
import com.galdador.aop.faq.FaqDataStructure.FaqItem;
import com.galdador.aop.faq.FaqManager;
import com.galdador.aop.faq.FaqManager.OnParseCompleteListener;
import com.galdador.aop.service.SubmitLogService;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aop.serviceclient.DataAccessService;
import com.galdador.aop.util.GlobalPreferencesManager;
import com.galdador.aop.util.NetworkUtility;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class HelpFragment extends Fragment {

    private static final String TAG = "HelpFragment@FaqProject";
    public static final String TAG_SUFFIX = "@FaqProject";
    private static final String EVENT_KEY_REMARK = "remark";

    private DataAccessService mDas;
    private View mContainer;
    private LayoutInflater mInflater;
    private CcdiClient mCcdiclient;

    private String mTitleId;
    private QuestionDialog mReportDialog = null;
    private ImageView mLoadingProgress = null;
    private ListView mListView = null;
    private ListAdapter mAdapter = null;
    /**
     * Shared by the adapter, the click handlers and the parse listener; it stays null until the
     * first successful parse, and every reader treats null as an empty list.
     */
    private ArrayList<FaqItem> mItemList = null;
    private FaqManager mFaqManager = null;
    private RelativeLayout mBackButton;

    private boolean mIsTablet = false;
    private boolean mIsOnline = false;
    private Activity mAttachedActivity;
    /**
     * Stays -1 until onAttach; here it is only written to the log when no department id is found.
     */
    private int mAppType = -1;

    public static Fragment getFragment() {
        return new HelpFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // onAttach runs before onCreate in the fragment lifecycle, so mAttachedActivity is
            // already set here.
            mCcdiclient = new CcdiClient(mAttachedActivity);
            mCcdiclient.initSDK(new CcdiClient.OnSDKInitListener() {

                @Override
                public void onResult(int resultCode) {
                    // The data service is taken and the "faq_main" event reported only when the
                    // SDK reports result code 0; otherwise mDas stays null and item taps send no
                    // events.
                    if (resultCode == 0) {
                        try {
                            mDas = mCcdiclient.getDataAccessService();
                            if (mDas != null)
                                mDas.reportEvent("appEventTracking", "faq_main", null);
                        } catch (AcerCloudIllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, true);

        } catch (AcerCloudIllegalArgumentException e) {
            e.printStackTrace();
        } catch (AcerCloudIllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        L.i(TAG);
        mAttachedActivity = activity;
        mIsTablet = InnerUtil.isTablet(activity);
        mIsTablet = false; // currently, faq doesn't use two pane view.
        mAppType = InnerUtil.getAcerCloudAppType(activity.getApplicationInfo());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        L.i(TAG);

        mContainer = container;
        mInflater = inflater;

        View v = inflater.inflate(mIsTablet ? R.layout.aop_help_fragment_tablet : R.layout.aop_help_fragment, container, false);
        // Built with mIsOnline still false, because online status is only worked out in onStart,
        // which passes the real value through updateOnlineStatus before fetching.
        mFaqManager = new FaqManager(mIsOnline);
        mFaqManager.setOnParseCompleteListener(mParseCompleteListener);

        mLoadingProgress = (ImageView) v.findViewById(R.id.loading_progress);

        mListView = (ListView) v.findViewById(R.id.question_list);
        mAdapter = new ListAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mItemClickListener);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();

        NetworkUtility utility = new NetworkUtility(mAttachedActivity);
        // Falls back to 2 when the preference is unset.
        int syncMode = GlobalPreferencesManager.getInt(mAttachedActivity,
                "power_mode_state", 2);
        L.i(TAG, "syncMode: " + syncMode);

        // Online needs both a connected network and a power mode other than 1; for example, being
        // connected with syncMode 1 still selects the offline path in fetchFaq.
        mIsOnline = utility.isNetworkConnected() && (syncMode != 1);
        mFaqManager.updateOnlineStatus(mIsOnline);

        // Runs on every start, so returning to the fragment loads the FAQ list again.
        fetchFaq();
    }

    @Override
    public void onDestroy() {
        // Stops any request still in flight, so no parse result arrives after the fragment is
        // gone.
        mFaqManager.cancelHttpTask();
        if (mCcdiclient != null)
            try {
                mCcdiclient.deInitSDK();
            } catch (AcerCloudIllegalStateException e) {
                e.printStackTrace();
            }
        super.onDestroy();
    }

    private void fetchFaq() {
        mTitleId = PartnerAuthenticator.getTitleId(mAttachedActivity);

        // Only the online path shows the loading indicator; the offline path leaves it unchanged.
        if (mIsOnline) {
            setLoadingProgressVisibility(View.VISIBLE);
            String id = mFaqManager.getDeptIdByAppTitleId(mTitleId);
            if (!TextUtils.isEmpty(id)) {
                // Method 2 is the same code that the parse listener handles in its switch to fill
                // the list.
                mFaqManager.executeAPI(2, id);
            } else {
                L.w(TAG, "id is empty, app type: " + mAppType);
                // An app title with no department id cannot be fetched online, so the user is
                // offered the report dialog instead.
                showReportDialog();
            }

        } else {
            InputStream inStream = getResources().openRawResource(R.raw.offline_title);
            InputStreamReader inReader = new InputStreamReader(inStream);
            BufferedReader reader = new BufferedReader(inReader);
            StringBuilder sb = new StringBuilder();
            String line;
            try {
                // readLine drops line terminators, so the resource's lines are joined with no
                // separators; on an IOException whatever was read so far is still passed on.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                inReader.close();
                inStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            TypedArray ids = getResources().obtainTypedArray(R.array.aop_offline_faq_id);
            ArrayList<String> idList = null;
            if (ids != null) {
                idList = new ArrayList<String>();
                int size = ids.length();
                for (int i=0; i<size; i++) {
                    String id = ids.getString(i);
                    idList.add(id);
                }
            }
            // idList is null only if the typed array could not be obtained; otherwise it holds one
            // string per array entry, in array order.
            mFaqManager.createOfflineFaq(sb.toString(), idList);
        }
    }

    private void setLoadingProgressVisibility(int visibility) {
        // Before onCreateView runs, or if the layout lacks the view, the call is only logged.
        if (mLoadingProgress == null) {
            L.w(TAG, "mLoadingProgress is null.");
        } else {
            InnerUtil.showProgressbar(mLoadingProgress, visibility);
        }
    }

    private void showReportDialog() {
        L.i(TAG);
        // The dialog is built once and reused, so later failures just show the same instance
        // again.
        if (mReportDialog == null) {
            mReportDialog = new QuestionDialog(mAttachedActivity, false);
            mReportDialog.setDialogTitle(R.string.report_dialog_title);
            mReportDialog.setDialogLeftBtnText(R.string.report_dialog_report_button);
            mReportDialog.setLeftBtnClickListener(mReportClickListener);
            mReportDialog.setDialogRightBtnText(R.string.button_cancel);
            String message = getResources().getString(R.string.report_help_dialog_msg1) +
                    "\n\n" + getResources().getString(R.string.report_dialog_msg2);
            mReportDialog.setDialogMessage(message);
            mReportDialog.setOnDismissListener(mDismissListener);
        }
        mReportDialog.show();
    }

    private OnClickListener mReportClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(mAttachedActivity,
                    SubmitLogService.class);
            // Sends fixed values: app type 5, an empty email and a fixed description text.
            intent.putExtra("setAppType", 5);
            intent.putExtra("email", "");
            intent.putExtra("description", "The Help system is busy now.");
            mAttachedActivity.startService(intent);
        }
    };

    private OnDismissListener mDismissListener = new OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Since mIsTablet is always false after onAttach, closing the dialog always triggers
            // the activity's back action, whether by the report or the cancel button.
            if (!mIsTablet)
                mAttachedActivity.onBackPressed();
        }
    };

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Gives 0 rows before the first successful parse.
            int count = 0;
            if (mItemList != null)
                count = mItemList.size();
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end give null instead of throwing.
            return mItemList != null && mItemList.size() > position ?
                    mItemList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;// no use now
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (mItemList != null && position < mItemList.size()) {

                // Rows are inflated only when there is no recycled view; the ViewHolder stored as
                // the view tag keeps findViewById from running for every bind.
                if (convertView == null)
                    convertView = mInflater.inflate(R.layout.aop_faq_list_item, null);

                ViewHolder holder = (ViewHolder) convertView.getTag();
                if (holder == null) {
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.text_title);
                    convertView.setTag(holder);
                }

                FaqItem item = (FaqItem) getItem(position);
                if (item != null)
                    holder.title.setText(item.title);

                // The row view itself is disabled here; the tap is handled by mItemClickListener
                // on the ListView.
                convertView.setEnabled(false);

            } else {
                // A position outside the list gets a newly inflated row with no title set.
                convertView = mInflater.inflate(R.layout.aop_faq_list_item, null);
            }

            return convertView;
        }
    }

    private OnItemClickListener mItemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A null URL means no list, an out-of-range position or a null item; then nothing is
            // opened and no event is sent.
            String url = getUrlByPosition(position);
            if (url != null) {
                Intent intent = new Intent(mAttachedActivity, AnswerActivity.class);
                intent.putExtra("com.galdador.ccd.extra.EXTRA_FAQ_URL", url);
                startActivity(intent);

                // The event is sent only when the SDK gave a data service in onCreate; its remark
                // holds the item's FAQ id, which can be null.
                if (mDas != null) {
                    HashMap<String, String> eventInfo = new HashMap<String, String>();
                    eventInfo.put(EVENT_KEY_REMARK, getFaqIdByPosition(position));
                    mDas.reportEvent("appEventTracking", "faq", eventInfo);
                }
            } else
                L.w(TAG, "url is null!");
        }
    };

    /**
     * Returns null, after a log line, in each failure case; for example, position 5 in a list of 3
     * logs both numbers and returns null.
     */
    private String getUrlByPosition(int position) {
        String url = null;
        if (mItemList == null) {
            L.w(TAG, "list is null.");
        } else if (position >= mItemList.size()) {
            L.w(TAG, "poisition is invalid. position: " + position + ", size: "
                    + mItemList.size());
        } else {
            FaqItem item = mItemList.get(position);
            if (item == null)
                L.w(TAG, "item is null at position: " + position);
            else {
                url = item.linkUrl;
                L.i(TAG, "url: " + url);
            }

        }
        return url;
    }

    /**
     * Uses the same checks as getUrlByPosition but returns the item's faqID.
     */
    private String getFaqIdByPosition(int position) {
        String id = null;
        if (mItemList == null) {
            L.w(TAG, "list is null.");
        } else if (position >= mItemList.size()) {
            L.w(TAG, "poisition is invalid. position: " + position + ", size: "
                    + mItemList.size());
        } else {
            FaqItem item = mItemList.get(position);
            if (item == null)
                L.w(TAG, "item is null at position: " + position);
            else {
                id = item.faqID;
            }

        }
        return id;
    }

    private static class ViewHolder {
        public TextView title;
    }

    private OnParseCompleteListener mParseCompleteListener = new OnParseCompleteListener() {

        @Override
        public void onParseComplete(int method, boolean result) {
            L.i(TAG, "method: " + method + ", success: " + result);
            // Results that arrive while the activity is finishing are dropped, so no dialog is
            // shown on a closing screen.
            if (!mAttachedActivity.isFinishing()) {
                // Any failed parse, whatever its method, shows the report dialog and hides the
                // loading indicator.
                if (!result) {
                    showReportDialog();
                    setLoadingProgressVisibility(View.GONE);

                } else {

                    // A successful result for a method other than 2 changes nothing, and the
                    // loading indicator stays as it was.
                    switch (method) {

                        case 2:
                            if (mItemList == null)
                                mItemList = new ArrayList<FaqItem>();
                            else
                                mItemList.clear();
                            // The manager's items are copied into the fragment's own list,
                            // replacing any earlier contents, and the adapter reads from that
                            // list.
                            mItemList.addAll(mFaqManager.getItemList());
                            mAdapter.notifyDataSetChanged();
                            setLoadingProgressVisibility(View.GONE);
                            break;
                    }
                }
            }
        }
    };

}
