/*
 * Makes sure the setup flow has a working Wi-Fi connection and the location access it needs before
 * moving on. onStart calls checkPermission. That method either asks for coarse-location permission
 * or, once the permission, location mode and (on one release) write-settings access all pass,
 * enables the start button and clicks it from code. The start handler first checks for a connected
 * Wi-Fi network, then sends an HTTP GET to a fixed URL, and calls the activity's onWifiEnsured
 * only on status 200. Every other outcome shows the shared no-connection dialog held in
 * mNoWifiDialog. Permission and settings screens report back through onRequestPermissionsResult
 * and onActivityResult, and both lead to checkPermission again.
 */
package com.galdador.aopR2.easysetup.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdador.airmonitor.R;
import com.beltaria.services.BeltariaService;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

/**
 * Must be attached to an EasySetupActivity, because onAttach casts the host to that type and every
 * handler calls back into it for titles, the progress dialog and navigation.
 */
public class IotEnsureWifiFrag extends Fragment
{
    // Constant values:
    private static final String TAG = IotEnsureWifiFrag.class.getSimpleName();

    /**
     * Request code for the runtime location-permission request, matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Request code for the app-details settings screen; onActivityResult re-runs checkPermission
     * when that screen returns.
     */
    private static final int REQUEST_PERMISSION_IN_SETTINGS = 2;

    // Layout Components:
    private View mRootView = null;

    /**
     * Start button; checkPermission sets whether it is enabled, and also clicks it from code once
     * every check passes.
     */
    private View mStartBtn = null;
    private View mLaterBtn = null;
    /**
     * Single slot for the no-connection dialog. The start handler and pingInternetError both
     * dismiss any showing instance before replacing it, so only one stays on screen.
     */
    private AlertDialog mNoWifiDialog = null;

    // Data Models:

    //parent activity
    private EasySetupActivity mActivity = null;

    // event listeners:
    private final DialogInterface.OnClickListener mCancelWifiSettingListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            if (mNoWifiDialog != null && mNoWifiDialog.isShowing())
            {
                mNoWifiDialog.dismiss();
            }
            // Cleared after dismissal so later code does not dismiss a dialog that is already
            // gone.
            mNoWifiDialog = null;

            if(mActivity != null)
            {
                // Cancelling ends the whole host activity, not only this step.
                mActivity.finish();
            }
        }
    };

    /**
     * Set when the user leaves for Wi-Fi settings; onStart resets it to false.
     */
    private boolean mIsStartWifiSetting = false;
    private final DialogInterface.OnClickListener mEnterWifiSettingListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            final Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            // Opens the system Wi-Fi settings. On return, onStart runs checkPermission, which
            // clicks the start button again and re-tests the connection.
            mActivity.startActivity(intent);

            mIsStartWifiSetting = true;

            if (mNoWifiDialog != null && mNoWifiDialog.isShowing())
            {
                mNoWifiDialog.dismiss();
            }
            mNoWifiDialog = null;
        }
    };

    /**
     * Holds the location-mode or write-settings dialog built in checkWriteSettingPermission, so a
     * repeated check replaces that dialog instead of stacking a second one.
     */
    private AlertDialog mErrorDialog = null;

    // class methods:
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(final Activity activity)
    {
        super.onAttach(activity);

        // Throws ClassCastException if the host activity is not an EasySetupActivity.
        mActivity = (EasySetupActivity)activity;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        // Kept in mRootView because onActivityCreated looks up the buttons and page indicator
        // through it.
        mRootView = inflater.inflate(R.layout.ezsetup_frag_iot_ensure_wifi,
                container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mActivity.setTitle(R.string.aop_wifi_setup_step0);

        mStartBtn = mRootView.findViewById(R.id.start_page_btn);
        mStartBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // First gate: if no Wi-Fi network is connected, the user gets the dialog offering
                // Wi-Fi settings and no network request is made.
                if (!isConnectedToWifi())
                {
                    Log.i(TAG, "not connect to Wifi");

                    if (mNoWifiDialog != null && mNoWifiDialog.isShowing())
                    {
                        mNoWifiDialog.dismiss();
                    }
                    mNoWifiDialog = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
                    mNoWifiDialog.setTitle(R.string.no_connection_title);
                    mNoWifiDialog.setMessage(mActivity.getString(R.string.no_connection_description));
                    // The positive button opens Wi-Fi settings; the negative button finishes the
                    // activity.
                    mNoWifiDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.no_connection_wifi_setting), mEnterWifiSettingListener);
                    mNoWifiDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(android.R.string.cancel), mCancelWifiSettingListener);
                    mNoWifiDialog.show();
                }
                else
                {
                    // The progress dialog stays up until one of the two HTTP callbacks dismisses
                    // it.
                    mActivity.showProgressDialog(R.string.message_waiting_response);

                    // A connected Wi-Fi network does not prove internet access, so a GET to this
                    // fixed HTTPS URL serves as the reachability check.
                    String url = "https://www.vendor.example/iotService/deviceR2/firmware/version.php";
                    BeltariaService.getServer(getActivity()).get(url, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            // The callback can arrive after the fragment is detached; a null
                            // getActivity() skips all UI work in that case.
                            if (getActivity() != null)
                            {
                                mActivity.dismissProgressDialog();
                                // Only an exact 200 counts. For example, a 204 still arrives in
                                // onSuccess but is handled as no internet.
                                if (statusCode != 200)
                                {
                                    pingInternetError();
                                }
                                else
                                {
                                    // The only path by which this fragment reports success to the
                                    // activity.
                                    mActivity.onWifiEnsured();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                            if (getActivity() != null)
                            {
                                Log.i(TAG, "Cannot ping vendor service");
                                mActivity.dismissProgressDialog();
                                // Network failures and non-200 responses share the same dialog.
                                pingInternetError();
                            }
                        }
                    });
                }
            }
        });

        mLaterBtn = mRootView.findViewById(R.id.start_page_later);
        mLaterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Later behaves like the back key, leaving navigation to the activity.
                mActivity.onBackPressed();
            }
        });

        mActivity.setupProgressIndicator(mRootView.findViewById(R.id.page_indicator), 1);

        // The permission check runs from onStart, after the button exists, because
        // checkPermission enables, disables and clicks mStartBtn.
    }

    /**
     * Shows the no-connection dialog for the case where Wi-Fi is connected but the HTTP check
     * failed. A fixed suffix is appended to the text so it can be told apart from the plain
     * no-Wi-Fi message; the buttons behave the same way.
     */
    private void pingInternetError()
    {
        if (mNoWifiDialog != null && mNoWifiDialog.isShowing())
        {
            mNoWifiDialog.dismiss();
        }
        mNoWifiDialog = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog_Alert).create();
        mNoWifiDialog.setTitle(R.string.no_connection_title);
        mNoWifiDialog.setMessage(mActivity.getString(R.string.no_connection_description) + "(002)");
        mNoWifiDialog.setButton(DialogInterface.BUTTON_POSITIVE, mActivity.getString(R.string.no_connection_wifi_setting), mEnterWifiSettingListener);
        mNoWifiDialog.setButton(DialogInterface.BUTTON_NEGATIVE, mActivity.getString(android.R.string.cancel), mCancelWifiSettingListener);
        mNoWifiDialog.show();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Reset on every start, including the return from Wi-Fi settings.
        mIsStartWifiSetting = false;

        // Runs on each start. Coming back from any settings screen therefore re-evaluates
        // permissions and, when all checks pass, clicks the start button again.
        checkPermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION:
            {
                // Only one permission is requested, so the first result decides. An empty array,
                // as when the request is interrupted, counts as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // Permission alone is not enough: location mode and write settings must also
                    // pass before the button is enabled. Unlike checkPermission, this path does
                    // not click the button.
                    if (checkWriteSettingPermission())
                    {
                        mStartBtn.setEnabled(true);
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog_Alert);
                    // True when the user denied without choosing not to be asked again, so asking
                    // again can still show the system prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        builder.setMessage(R.string.request_location_permission_message);
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Uses the same request code, so the answer comes back into this
                                // method.
                                ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
                            }
                        });
                    }
                    else
                    {
                        // The system prompt will not appear here, so the user is sent to the app's
                        // details screen instead.
                        builder.setMessage(mActivity.getString(R.string.request_location_permission_message) +
                                mActivity.getString(R.string.request_permission_from_settings_message));
                        builder.setPositiveButton(R.string.open_settings, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
                                // Started for a result so that onActivityResult can re-run
                                // checkPermission on return.
                                startActivityForResult(intent, REQUEST_PERMISSION_IN_SETTINGS);
                            }
                        });
                    }
                    // Both the cancel button and dismissing with back leave the page through
                    // onBackPressed.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            mActivity.onBackPressed();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            mActivity.onBackPressed();
                        }
                    });
                    builder.show();
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_PERMISSION_IN_SETTINGS:
            {
                // The result code is ignored; the real permission state is read again.
                checkPermission();

                break;
            }
        }
    }

    /**
     * Reports whether a Wi-Fi network is connected; returns false when no Wi-Fi network is known.
     */
    private boolean isConnectedToWifi()
    {
        boolean isConnectedToWifi = false;

        ConnectivityManager connManager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo mWifi = null;

        // On API 23 and above, the known networks are scanned for the first Wi-Fi entry; older
        // releases ask for the Wi-Fi type directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Network[] allNetworks = connManager.getAllNetworks();
            for (Network network : allNetworks)
            {
                mWifi = connManager.getNetworkInfo(network);
                if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    break;
                }
                // Reset after each non-Wi-Fi network, so a loop that ends without a match leaves
                // null rather than the last network seen.
                mWifi = null;
            }
        }
        else
        {
            mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }

        if (mWifi != null)
        {
            // A Wi-Fi network that exists but is only connecting counts as not connected.
            isConnectedToWifi = mWifi.isConnected();
        }

        return isConnectedToWifi;
    }

    /**
     * Sets the start button from the permission state. If location permission is missing, it
     * disables the button and starts the request. If permission is granted and
     * checkWriteSettingPermission passes, it enables the button and clicks it, which at once runs
     * the Wi-Fi and internet check. If permission is granted but that check fails, the button
     * keeps its state and a dialog explains why.
     */
    private void checkPermission()
    {
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            // The answer arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(mActivity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
            mStartBtn.setEnabled(false);
        }
        else
        {
            if (checkWriteSettingPermission())
            {
                mStartBtn.setEnabled(true);
                mStartBtn.performClick();
            }
        }
    }

    /**
     * Returns false when location mode is disabled on API 23+, or when write-settings permission
     * is missing on an API 23 device whose release is exactly "6.0".
     */
    private boolean checkWriteSettingPermission()
    {
        // Stays true below API 23, where neither check applies.
        boolean result = true;

        // on 6.0 devices, ensure the "WRITE_SETTINGS" permission has been granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // A missing LOCATION_MODE value defaults to off, so it is handled as disabled.
            boolean isLocationOpen = (Settings.Secure.getInt(mActivity.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF);
            if (!isLocationOpen) // all device will use this one to check Location service if open
            {
                result = false;
                // Replaces any dialog left by an earlier check.
                if (mErrorDialog != null && mErrorDialog.isShowing())
                {
                    mErrorDialog.dismiss();
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog_Alert);
                builder.setTitle(android.R.string.dialog_alert_title);
                builder.setMessage(R.string.enable_location_setting_description);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        // After the user returns from location settings, onStart runs
                        // checkPermission and therefore this check again.
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        mActivity.onBackPressed();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mActivity.onBackPressed();
                    }
                });
                // show() returns the dialog, which is kept so the next check can dismiss it.
                mErrorDialog = builder.show();
            }
            else if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.M && Build.VERSION.RELEASE.equals("6.0")))
            {
                // Reached only on API 23 with the release string exactly "6.0". A device reporting
                // "6.0.1" skips this check and keeps true.
                result = Settings.System.canWrite(mActivity);
                if (!result)
                {
                    if (mErrorDialog != null && mErrorDialog.isShowing())
                    {
                        mErrorDialog.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog_Alert);
                    builder.setTitle(android.R.string.dialog_alert_title);
                    builder.setMessage(R.string.enable_write_setting_description);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // Points the write-settings screen at this app's own entry.
                            intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
                            startActivity(intent);
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            mActivity.onBackPressed();
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            mActivity.onBackPressed();
                        }
                    });
                    mErrorDialog = builder.show();
                }
            }
        }

        return result;
    }
}
