/*
 * Base activity that gives subclasses a custom action bar title with a back button, one reusable
 * alert dialog, and a progress dialog that switches between spinner and percentage styles. It also
 * provides a message indicator refreshed by a broadcast while resumed, and a one-shot Wi-Fi scan
 * that looks for a given SSID. onCreate must run first, because it sets up the action bar and
 * creates the main-thread Handler and mContext that the dialogs and the scan depend on. onResume
 * registers the message receiver, and onPause unregisters it, closes dialogs unless ignoreDismiss
 * is set, and cancels every scan timeout queued in runnableList. Showing either dialog type
 * dismisses the other.
 */
package com.beltaria.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.airmonitor.R;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class R2Activity extends AppCompatActivity {

    protected static String TAG = R2Activity.class.getSimpleName();
    protected static Logger LOG = LoggerFactory.getLogger(TAG);

    private ActionBar actionBar;

    /**
     * Writes one message to both logcat and the SLF4J logger at the matching level. VERBOSE maps
     * to SLF4J trace, and any level without a case, such as Log.ASSERT, is dropped without output.
     */
    public static void logHelper(int level, String log) {
        switch (level) {
            case Log.DEBUG:
                Log.d(TAG, log);
                LOG.debug(log);
                break;
            case Log.ERROR:
                Log.e(TAG, log);
                LOG.error(log);
                break;
            case Log.INFO:
                Log.i(TAG, log);
                LOG.info(log);
                break;

            case Log.WARN:
                Log.w(TAG, log);
                LOG.warn(log);
                break;

            case Log.VERBOSE:
                Log.v(TAG, log);
                LOG.trace(log);
                break;

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            // Replaces the standard title with the custom title_bar_activity layout; its back
            // button routes to onBackPressed and its label shows the activity title.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.title_bar_activity);
            ColorDrawable colorDrawable = new ColorDrawable(getResources().getColor(R.color.activity_title_background));
            actionBar.setBackgroundDrawable(colorDrawable);
            actionBar.setIcon(R.color.transparent);
            actionBar.getCustomView().findViewById(R.id.title_button_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            TextView feedbackText = (TextView) actionBar.getCustomView().findViewById(R.id.title_label);
            feedbackText.setText(getTitle());
            actionBar.getCustomView().bringToFront();
        }
        // Starts with the indicator hidden; setMessageIndicator does nothing when there is no
        // action bar.
        setMessageIndicator(0);
        if (mSupportMessageIndicator) {
            refreshMessageIndicator();
        }
        // Dialog helpers read mContext, and the scan and post helpers use handler, so none of them
        // may be called before this onCreate has finished. The handler is bound to the main
        // looper, so anything posted runs on the UI thread.
        mContext = this;
        handler = new Handler(getMainLooper());
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeps the custom title label in step with the activity title; without an action bar,
        // only the superclass title changes.
        super.setTitle(title);
        if (actionBar != null) {
            TextView feedbackText = (TextView) actionBar.getCustomView().findViewById(R.id.title_label);
            feedbackText.setText(title);
        }
    }

    protected Context mContext = null;
    protected boolean mSupportMessageIndicator = true;
    /**
     * Set true in onResume and false in onPause or onPauseNoDismiss.
     */
    protected boolean isAlive = false;
    protected Handler handler;
    ImageView ivMessageNotification = null;
    TextView tvMessageNotificationIndicator = null;

    @Override
    protected void onResume() {
        super.onResume();
        if (mSupportMessageIndicator) {
            // Registered here and unregistered in onPause, so sync broadcasts update the indicator
            // only while the activity is resumed.
            registerReceiver(mActivityBoradcastReceiver, new IntentFilter("com.beltaria.server.syncmessages"));
            refreshMessageIndicator();
        }
        isAlive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregistering a receiver that is not registered throws IllegalArgumentException; the
        // failure is logged so that onPause still completes.
        try {
            if (mSupportMessageIndicator) {
                this.unregisterReceiver(mActivityBoradcastReceiver);
            }
        } catch (Exception ex) {
            logHelper(Log.ERROR, "unregisterReceiver faild" + ex.toString());
        }

        // Subclasses set ignoreDismiss to keep the alert and progress dialogs open across a pause.
        if (!ignoreDismiss) {
            dismissDialog();
            dismissProgressDialog();
        }
        isAlive = false;
        // Cancels scan timeouts still queued, so none fires on a paused activity. Runnables from
        // postRunnable and postDelayed are not in this list and stay queued.
        for (Runnable r : runnableList){
            handler.removeCallbacks(r);
        }
        runnableList.clear();
    }

    /**
     * Scan timeout runnables still queued on handler; each one removes itself when it runs or when
     * its scan receiver fires first.
     */
    List<Runnable> runnableList = new ArrayList<>();
    private Dialog alertDialog = null;
    Button buttonDialogAccept;
    Button buttonDialogDecline;
    TextView tvDialogTitle;
    TextView tvDialogContent;
    ImageView ivDialogContent;
    /**
     * Builds the dialog once and caches it together with its buttons, title, text and image views;
     * every showAlertDialog call reuses this instance. The title is always the app name, and
     * touching outside the dialog does not dismiss it.
     */
    public Dialog getAlertDialog() {
        if (alertDialog == null) {
            alertDialog = new Dialog(this, R.style.AirPlanDialog);
            alertDialog.setContentView(R.layout.dialog_r2_template);
            buttonDialogAccept = (Button) alertDialog.findViewById(R.id.dialog_button_accept);
            buttonDialogDecline = (Button) alertDialog.findViewById(R.id.dialog_button_decline);
            if (buttonDialogAccept != null) {
                buttonDialogAccept.setClickable(true);
            }
            if (buttonDialogDecline != null) {
                buttonDialogDecline.setClickable(true);
            }

            tvDialogTitle = (TextView) alertDialog.findViewById(R.id.dialog_title);
            tvDialogContent = (TextView) alertDialog.findViewById(com.galdador.aop.R.id.dialog_content);
            ivDialogContent = (ImageView) alertDialog.findViewById(R.id.dialog_content_image);
            if (tvDialogTitle != null) {
                tvDialogTitle.setText(R.string.app_name);
            }
            alertDialog.setCanceledOnTouchOutside(false);
        }
        return alertDialog;
    }

    /**
     * These overloads resolve resource ids through mContext and forward to the String and Drawable
     * variant.
     */
    public void showAlertDialog(int messageId, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {
        showAlertDialog(mContext.getString(messageId), acceptCallback, cancelCallback);
    }

    public void showAlertDialog(int messageId, int drawableId, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {
        showAlertDialog(mContext.getString(messageId), mContext.getDrawable(drawableId), acceptCallback, cancelCallback);
    }

    public void showAlertDialog(String messageId, int drawableId, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {
        showAlertDialog(messageId, mContext.getDrawable(drawableId), acceptCallback, cancelCallback);
    }

    public void dismissDialog() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
    }

    public void showAlertDialog(String message, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {
        showAlertDialog(message, null, acceptCallback, cancelCallback);
    }

    /**
     * Closes this dialog and any progress dialog, then resets every part of the reused dialog so
     * nothing from an earlier call shows through. A null acceptCallback installs a click handler
     * that only dismisses; a supplied one replaces it and must dismiss the dialog itself if that
     * is needed. A null cancelCallback hides the decline button, and a null drawable hides the
     * image.
     */
    public void showAlertDialog(String message, Drawable drawable, View.OnClickListener acceptCallback, View.OnClickListener cancelCallback) {
        if (alertDialog == null) {
            getAlertDialog();
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (tvDialogContent != null) {
                // Html.fromHtml treats raw line breaks as whitespace, so each CRLF pair becomes
                // <br>; for example, Ready followed by CRLF and Retry later is shown on two lines.
                // A bare newline is not converted and collapses to a space.
                String message2 = message.replace("\r\n", "<br>");
                tvDialogContent.setText(Html.fromHtml(message2));
            }
            if (buttonDialogAccept != null) {
                buttonDialogAccept.setVisibility(View.VISIBLE);
                buttonDialogAccept.setSelected(true);
                if (acceptCallback == null) {
                    buttonDialogAccept.setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (alertDialog != null)
                                        alertDialog.dismiss();
                                }
                            });
                } else {
                    buttonDialogAccept.setOnClickListener(acceptCallback);
                }
            }

            if (buttonDialogDecline != null) {
                if (cancelCallback == null) {
                    buttonDialogDecline.setVisibility(View.GONE);
                } else {
                    buttonDialogDecline.setVisibility(View.VISIBLE);
                    buttonDialogDecline.setOnClickListener(cancelCallback);
                }
            }

            if (ivDialogContent != null) {
                if (drawable == null) {
                    ivDialogContent.setVisibility(View.GONE);
                } else {
                    ivDialogContent.setImageDrawable(drawable);
                    ivDialogContent.setVisibility(View.VISIBLE);
                }
            }

            alertDialog.show();
        }
    }

    private ProgressDialog progressDialog;
    /**
     * Style the current progressDialog was built with; it is compared on each percent-based call
     * to decide whether that dialog can be reused.
     */
    private int progressDialogStyle;

    /**
     * Receives the first scan result whose SSID matches, or null when neither the scan broadcast
     * nor its timeout finds one.
     */
    public static interface WifiScanCallback {
        void callback(ScanResult result);
    }

    /**
     * A percent of -1 selects the spinner style.
     */
    public void showProgressDialog(int messageId) {
        showProgressDialog(getApplicationContext().getString(messageId), -1);
    }

    public void showProgressDialog(int messageId, int percent) {
        showProgressDialog(getApplicationContext().getString(messageId), percent);
    }

    /**
     * Affects only a dialog that already exists, and every showProgressDialog call sets it back to
     * non-cancelable, so call this after showing.
     */
    public void setOnProgressCancel(DialogInterface.OnCancelListener cancelFunction) {
        if (progressDialog != null) {
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(cancelFunction);
        }
    }

    public void showProgressDialog(String message) {
        showProgressDialog(message, -1);
    }

    /**
     * Always discards the current progress dialog and builds a new one whose positive button runs
     * cancelFunction. progressDialogStyle is left as it was, so a later percent-based call
     * compares against the style recorded before this one.
     */
    public void showProgressDialog(String message, String buttonText, DialogInterface.OnClickListener cancelFunction) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.R2ProgressDialog);
            progressDialog.setTitle(null);
            progressDialog.setMessage(message);
            progressDialog.setButton(Dialog.BUTTON_POSITIVE, buttonText, cancelFunction);
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        progressDialog.setMessage(message);

    }

    /**
     * Reuses the shown dialog when its style matches the request and otherwise recreates it,
     * because the style is set only while building. Example: a spinner is showing and percent 40
     * arrives, so a horizontal dialog is built at 40. A later call with 70 reuses it and moves the
     * bar to 70. A call with -1 then recreates a spinner.
     */
    public void showProgressDialog(String message, int percent) {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (progressDialog != null) {
            // recreate the dialog when the requested style differs from the current one
            if (percent >= 0 && progressDialogStyle != ProgressDialog.STYLE_HORIZONTAL) {
                progressDialog.dismiss();
                progressDialog = null;

            }
            if (percent < 0 && progressDialogStyle != ProgressDialog.STYLE_SPINNER) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }

        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this, R.style.R2ProgressDialog);
            progressDialog.setTitle(null);
            if (percent >= 0) {
                progressDialog.setProgress(percent);
                progressDialogStyle = ProgressDialog.STYLE_HORIZONTAL;
            } else {
                progressDialogStyle = ProgressDialog.STYLE_SPINNER;
            }
            progressDialog.setProgressStyle(progressDialogStyle);
            progressDialog.setMessage(message);
        }
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);

        // Hides a positive button if the dialog has one, such as a dialog reused from the button
        // variant.
        Button button = progressDialog.getButton(ProgressDialog.BUTTON_POSITIVE);
        if (button != null) {
            button.setVisibility(View.INVISIBLE);
            button.setAllCaps(false);
        }
        progressDialog.show();
        // Message and progress are applied after show as well, because a reused dialog skips the
        // building branch above.
        progressDialog.setMessage(message);

        if (percent >= 0) {
            progressDialog.setProgress(percent);
        }
    }

    /**
     * Only hides the dialog; the instance is kept so the next call can reuse it.
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Refreshes the indicator for the sync action only, and only while indicator support is on.
     */
    private BroadcastReceiver mActivityBoradcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase("com.beltaria.server.syncmessages")) {
                if (mSupportMessageIndicator) {
                    refreshMessageIndicator();
                }
            }
        }
    };

    private void refreshMessageIndicator() {
    }

    /**
     * A count of 0 hides both views. Counts from 1 to 99 show the number, and 100 or more shows
     * 99+, so 150 is shown as 99+. The views are looked up on the first call and cached.
     */
    private void setMessageIndicator(int count) {
        if (actionBar != null) {
            if (ivMessageNotification == null) {
                ivMessageNotification = (ImageView) findViewById(R.id.message_notify);
                ivMessageNotification.setClickable(true);
                ivMessageNotification.setOnClickListener(mMessageClick);
            }

            if (tvMessageNotificationIndicator == null) {
                tvMessageNotificationIndicator = (TextView) findViewById(R.id.message_notify_indicator);
                ivMessageNotification.setClickable(true);
                ivMessageNotification.setOnClickListener(mMessageClick);
            }

            if (count == 0) {
                if (ivMessageNotification != null) {
                    ivMessageNotification.setVisibility(View.INVISIBLE);
                }

                if (tvMessageNotificationIndicator != null) {
                    tvMessageNotificationIndicator.setVisibility(View.INVISIBLE);
                }

            } else {
                if (ivMessageNotification != null) {
                    ivMessageNotification.setVisibility(View.VISIBLE);
                }

                if (tvMessageNotificationIndicator != null) {
                    tvMessageNotificationIndicator.setVisibility(View.VISIBLE);
                    if (count < 100) {
                        tvMessageNotificationIndicator.setText(String.format("%d", count));
                    } else {
                        tvMessageNotificationIndicator.setText(String.format("%d+", 99));
                    }
                }
            }
        }
    }

    private View.OnClickListener mMessageClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Obtained from the system service the first time a scan starts.
     */
    private WifiManager mWifiManager = null;
    /**
     * Receiver of the most recently started scan, or null once that scan has finished.
     */
    public BroadcastReceiver br = null;

    /**
     * Starts a scan and reports through callback whichever comes first: the scan-results broadcast
     * or a 60 second timeout. Both paths unregister the scan receiver if it is still registered
     * and cancel the other path. They then pass the first result whose SSID equals the target,
     * ignoring case, or null. Both paths run on the main thread, so the callback does too.
     */
    public void startScanWifi(String ssid, WifiScanCallback callback) {
        logHelper(Log.DEBUG, "startScanWifi:" + ssid);
        String assignSSID;
        // Configured SSIDs are wrapped in double quotes while ScanResult.SSID is not, so one pair
        // of surrounding quotes is stripped; Office written inside quotes becomes plain Office.
        if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
            assignSSID = ssid.substring(1, ssid.length() - 1);
        } else {
            assignSSID = ssid;
        }
        if (mWifiManager == null) {
            mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        }

        mWifiManager.startScan();
        // A one-element array lets both anonymous classes share and clear the receiver reference;
        // non-null means it is still registered, which keeps it from being unregistered twice.
        final BroadcastReceiver[] scanReceiver = new BroadcastReceiver[1];
        final Runnable runnableScanTimeout = new Runnable() {
            @Override
            public void run() {
                logHelper(Log.DEBUG, "startScanWifi:runnableScanTimeout." + assignSSID);

                if (scanReceiver[0] != null) {
                    // br is a single field holding the latest scan's receiver; each scan
                    // unregisters only its own receiver.
                    unregisterReceiver(scanReceiver[0]);
                    if (br == scanReceiver[0]) {
                        br = null;
                    }
                    scanReceiver[0] = null;
                }
                // Also drops itself from runnableList, so onPause does not try to cancel a timeout
                // that has already run.
                handler.removeCallbacks(this);
                runnableList.remove(this);
                List<ScanResult> scanList = mWifiManager.getScanResults();
                if (scanList != null) {
                    for (final ScanResult result : scanList) {
                        logHelper(Log.DEBUG, String.format("%s:%d", result.SSID, result.frequency));

                        if (result.SSID.equalsIgnoreCase(assignSSID)) {
                            logHelper(Log.INFO, "Find WIFI:" + assignSSID + ":" + String.valueOf(result.frequency));
                            if (callback != null) {
                                callback.callback(result);
                            }
                            return;
                        }
                    }
                }
                if (callback != null) {
                    callback.callback(null);
                }
            }
        };
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                logHelper(Log.DEBUG, "startScanWifi:registerReceiver callback." + assignSSID);

                if (scanReceiver[0] != null) {
                    unregisterReceiver(this);
                    // Same guard as in the timeout path; the timeout is cancelled next, so the
                    // callback runs once per scan.
                    if (br == this) {
                        br = null;
                    }
                    scanReceiver[0] = null;
                }
                handler.removeCallbacks(runnableScanTimeout);
                runnableList.remove(runnableScanTimeout);
                List<ScanResult> scanList = mWifiManager.getScanResults();
                if (scanList != null) {
                    for (final ScanResult result : scanList) {
                        logHelper(Log.DEBUG, String.format("%s:%d", result.SSID, result.frequency));
                        if (result.SSID.equalsIgnoreCase(assignSSID)) {
                            logHelper(Log.INFO, "Find WIFI:" + assignSSID + ":" + String.valueOf(result.frequency));
                            if (callback != null) {
                                callback.callback(result);
                            }
                            return;
                        }
                    }
                }
                if (callback != null) {
                    callback.callback(null);
                }
            }
        };
        // 60000 ms is the 60 second limit. It is tracked in runnableList so that onPause cancels
        // it.
        handler.postDelayed(runnableScanTimeout, 60000);
        runnableList.add(runnableScanTimeout);

        logHelper(Log.DEBUG, "startScanWifi:registerReceiver");
        // Stored before registering, so the receiver's own guard sees it as registered when the
        // broadcast arrives.
        scanReceiver[0] = br;
        registerReceiver(br, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public int isCurrentConnectedWifiAvailable(StringBuffer mac) {
        logHelper(Log.INFO, "isCurrentConnectedWifiAvailable");
        return 0;
    }

    protected boolean ignoreDismiss = false;

    /**
     * These helpers post on the main-thread handler but do not add to runnableList, so onPause
     * leaves them queued; callers remove them with removeRunnable.
     */
    public void postRunnable(Runnable update) {
        handler.post(update);
    }

    public void postDelayed(Runnable update, long ms) {
        handler.postDelayed(update, ms);
    }

    public void removeRunnable(Runnable update) {
        handler.removeCallbacks(update);
    }


    /**
     * Pause variant that leaves dialogs open; unlike onPause, it does not catch a failed
     * unregister, so that exception propagates to the caller.
     */
    public void onPauseNoDismiss() {
        super.onPause();

        if (mSupportMessageIndicator) {
            this.unregisterReceiver(mActivityBoradcastReceiver);
        }
        isAlive = false;
        for (Runnable r : runnableList){
            handler.removeCallbacks(r);
        }
        runnableList.clear();
    }

}
