/*
 * Shows a list of FAQ entries downloaded from a help-desk web endpoint and opens the tapped entry
 * in HelpContentActivity. onResume starts the download only while the static jsonHelps array is
 * empty, and the isLoading flag keeps a second request from starting while one is pending. The
 * adapter reads jsonHelps directly, so a successful response replaces the array and calls
 * notifyDataSetChanged. A non-200 status, unparsable JSON or a network failure each call
 * loadOffline, which opens HelpContentActivity in offline mode and closes this screen.
 */
package com.galdador.airmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltaria.ui.R2Activity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.LoggerFactory;

public class HelpActivity extends R2Activity {

    static {
        // TAG and LOG are not declared here, so they are static fields of R2Activity; this
        // initializer sets them to this class's name when the class loads.
        TAG = HelpActivity.class.getSimpleName();
        LOG = LoggerFactory.getLogger(TAG);
    }

    /**
     * The %s placeholder is filled with the help_language_code string resource in onResume.
     */
    private static String url = "https://help-desk.example/api/onlinefaq/deptfaq?langcode=%s&os=Android&deptid=105";

    ListView lvContent;

    /**
     * Static, so a list fetched once is kept for later instances of this activity in the same
     * process, and onResume skips the request while it holds entries; starting as an empty array
     * rather than null lets the length checks run on first use.
     */
    private static JSONArray jsonHelps = new JSONArray();

    /**
     * Holds no copy of the data: every call reads jsonHelps, so after the field is reassigned only
     * notifyDataSetChanged is needed to redraw the rows.
     */
    public BaseAdapter lvAdapter =  new BaseAdapter() {

        ListView parentView;
        @Override
        public int getCount() {
            return jsonHelps == null ? 0 : jsonHelps.length();
        }

        @Override
        public Object getItem(int position) {
            // When the element at position is not a JSON object, the exception is swallowed and
            // null is returned instead.
            JSONObject obj = null;
            try {
                obj = jsonHelps.getJSONObject(position);
            } catch (JSONException e) {

            }
            return obj;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            parentView = (ListView) parent;

            JSONObject jsonHelp = (JSONObject) getItem(position);;

            TextView vh;

            // The title TextView is stored as the row's tag when the row is inflated, so recycled
            // rows reuse it without calling findViewById again.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.item_help_list, parent, false);
                vh = (TextView) convertView.findViewById(R.id.help_title);
                convertView.setTag(vh);
            }
            else {
                vh = (TextView) convertView.getTag();
            }

            if (vh != null) {

                String itemTitle = "";
                // A null item or a missing "Title" key throws here and leaves the empty default,
                // so both cases, like an empty title, are shown as "Unknown title".
                try {
                    itemTitle = jsonHelp.getString("Title");
                }
                catch (Exception e) {

                }

                if (itemTitle.length() == 0) {
                    itemTitle = "Unknown title";
                }

                vh.setText(itemTitle);
            }

            return convertView;

        }
    };

    /**
     * Set when a request starts and cleared in either callback, so an onResume that runs again
     * before the response arrives shows the dialog but sends no second request.
     */
    protected boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        lvContent = (ListView) findViewById(R.id.list_content);

        if (lvContent != null) {
            lvContent.setAdapter(lvAdapter);
            lvContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The entry travels as its JSON text under "help" and is parsed again by
                    // HelpContentActivity; NEW_TASK is set because the activity is started from
                    // the application context rather than from this activity.
                    JSONObject curJsonHelp = (JSONObject) lvAdapter.getItem(position);
                    Intent activityIntent = new Intent(getApplicationContext(), HelpContentActivity.class);
                    activityIntent.putExtra("help", curJsonHelp.toString());
                    activityIntent.putExtra("title", getString(R.string.menu_item_help));
                    activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(activityIntent);
                }
            });
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        if (jsonHelps.length() == 0) {

            showProgressDialog(R.string.dialog_loading);

            if (!isLoading) {

                isLoading = true;

                AsyncHttpClient client = new AsyncHttpClient();
                client.setUserAgent("Android APP");
                client.addHeader("mobile_agent", "R2 android APP");
                client.setTimeout(10000000);
                logHelper(Log.DEBUG, "FAQ Start");
                String webURL = String.format(url, getString(R.string.help_language_code));
                logHelper(Log.DEBUG, "webURL:" + webURL);
                client.get(mContext, webURL, new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                        // Cleared before the isAlive check, so a response that arrives after the
                        // activity has ended still lets a later onResume start a new request.
                        isLoading = false;

                        if (!isAlive) {
                            return;
                        }

                        // A completed request with any status other than 200 is handled like a
                        // network failure.
                        if (statusCode != 200) {
                            loadOffline();
                            logHelper(Log.ERROR, "FAQ onFailure:" + String.valueOf(statusCode));
                            return;
                        }

                        dismissProgressDialog();

                        String resString = new String(responseBody);

                        logHelper(Log.DEBUG, "FAQ onSuccess:" + resString);

                        try {
                            JSONObject response = new JSONObject(resString);
                            // The response must be an object whose "Data" field is an array of
                            // entry objects; the adapter reads "Title" from each, and
                            // HelpContentActivity later reads "LinkURL" from the one tapped.
                            jsonHelps = response.getJSONArray("Data");
                            // For an empty array the alert's button closes the screen; jsonHelps
                            // stays empty, so the next time this activity resumes it fetches
                            // again.
                            if (jsonHelps.length() == 0) {
                                showAlertDialog(R.string.menu_item_help_empty, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                }, null);
                            }

                            lvAdapter.notifyDataSetChanged();

                        } catch (JSONException e) {

                            // A body that is not JSON, or has no "Data" array, also goes to the
                            // offline page, after the progress dialog has already been dismissed
                            // above.
                            loadOffline();
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        isLoading = false;

                        // Logged before the isAlive check, so failures are recorded even when the
                        // activity has already gone.
                        logHelper(Log.ERROR, "FAQ onFailure:" + String.valueOf(statusCode) + ":" + error.toString());

                        if (!isAlive) {
                            return;
                        }

                        loadOffline();
                    }
                });
            }
        }
    }

    /**
     * The "offline" extra makes HelpContentActivity load its bundled asset page instead of
     * fetching, and finish() closes this list screen.
     */
    void loadOffline() {
        Intent activityIntent = new Intent(getApplicationContext(), HelpContentActivity.class);
        activityIntent.putExtra("offline", true);
        activityIntent.putExtra("title", getString(R.string.menu_item_help));
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getApplicationContext().startActivity(activityIntent);
        finish();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
}
