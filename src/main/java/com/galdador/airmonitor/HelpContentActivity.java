/*
 * Shows one help entry in a WebView, choosing its source in onCreate. The "offline" extra loads a
 * bundled asset page; otherwise a valid "help" JSON extra loads that entry's LinkURL; with
 * neither, it fetches the FAQ endpoint and shows the first entry of the response's "Data" array.
 * The network fallbacks and a missing entry go through loadOfflineURL, and the WebViewClient also
 * switches to that page on a load error unless the offline page itself failed. A progress dialog
 * opens at each page start and closes when the page finishes.
 */
package com.galdador.airmonitor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.beltaria.ui.R2Activity;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HelpContentActivity extends R2Activity {
    private final static String TAG = HelpContentActivity.class.getSimpleName();
    private final static Logger LOG = LoggerFactory.getLogger(TAG);

    /**
     * Same query form as HelpActivity's endpoint with a different department id; %s takes
     * help_language_code.
     */
    private static String url = "https://help-desk.example/api/onlinefaq/deptfaq?langcode=%s&os=Android&deptid=205";
    /**
     * Both %s receive the same language code, naming the asset folder and the page file inside it.
     */
    private static String offline_url = "file:///android_asset/offlineFAQ/9909001-Android-%s/9909001-Android-%s.html";

    WebView wvContent;

    /**
     * Filled in onCreate before any page loads; onReceivedError compares failing URLs against it
     * so a broken offline page is not reloaded in a loop.
     */
    String offlineURL = "";
    private JSONObject jsonHelp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_content);

        wvContent = (WebView) findViewById(R.id.help_webview);

        if (wvContent != null) {
            wvContent.setInitialScale(200);
            wvContent.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    dismissProgressDialog();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    showProgressDialog(R.string.dialog_loading);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // A WebView load error swaps to the bundled offline page, unless that page itself failed.
                    if (offlineURL.equals(failingUrl)) {
                        dismissProgressDialog();
                        return;
                    }
                    loadOfflineURL();
                }
            });
            WebSettings webSettings = wvContent.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
        }

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }

        if (intent.hasExtra("help")) {
            String strHelp = intent.getStringExtra("help");
            // A blank or malformed "help" string leaves jsonHelp null, so onCreate goes on to
            // fetch from the network.
            if (strHelp.length() > 0) {
                try {
                    jsonHelp = new JSONObject(strHelp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (intent.hasExtra("title")) {
            setTitle(intent.getStringExtra("title"));
        }

        boolean isOffline = intent.getBooleanExtra("offline", false);

        // Built before the branches below because the offline extra and every later fallback load
        // this URL.
        offlineURL = String.format(offline_url, getString(R.string.help_language_code), getString(R.string.help_language_code));

        // Sources are tried in order: offline extra first, then the entry passed in, then the
        // network request.
        if (isOffline) {
            loadOfflineURL();
            return;
        }

        if (jsonHelp != null) {
            loadContent();
            return;
        }

        showProgressDialog(R.string.dialog_loading);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setUserAgent("Android APP");
        client.addHeader("mobile_agent", "R2 android APP");
        client.setTimeout(10000000);
        String webURL = String.format(url, getString(R.string.help_language_code));
        logHelper(Log.INFO, "webURL:" + webURL);
        client.get(mContext, webURL, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                if (!isAlive) {
                    return;
                }

                // Any status other than 200 falls back to the bundled page.
                if (statusCode != 200) {
                    loadOfflineURL();
                    return;
                }

                // Dismissed before parsing; loadContent and loadOfflineURL each reopen the dialog
                // for the page they load.
                dismissProgressDialog();

                String resString = new String(responseBody);

                try {
                    JSONObject response = new JSONObject(resString);
                    JSONArray jsonHelps = response.getJSONArray("Data");
                    if (jsonHelps.length() == 0) {
                        loadOfflineURL();
                    } else {
                        // Only the first entry of "Data" is shown; an empty array uses the offline
                        // page instead.
                        jsonHelp = jsonHelps.getJSONObject(0);
                        loadContent();
                    }

                } catch (JSONException e) {

                    loadOfflineURL();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                if (!isAlive) {
                    return;
                }
                loadOfflineURL();
            }
        });

    }

    /**
     * Opens the dialog before loading; onPageFinished or the error branch of onReceivedError
     * closes it.
     */
    private void loadOfflineURL() {
        showProgressDialog(R.string.dialog_loading);
        wvContent.loadUrl(offlineURL);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * An entry without a readable "LinkURL" throws inside the try and is only logged; it is not
     * sent to the offline page.
     */
    protected void loadContent() {
        if (jsonHelp != null) {
            try {
                showProgressDialog(R.string.dialog_loading);
                wvContent.loadUrl(jsonHelp.getString("LinkURL"));
                Log.d(TAG, "loadURL:" + jsonHelp.getString("LinkURL"));
            } catch (Exception ex) {
                Log.e(TAG, "loadURL:" + ex.toString());
            }
        }
        else {
            loadOfflineURL();
        }
    }
}
