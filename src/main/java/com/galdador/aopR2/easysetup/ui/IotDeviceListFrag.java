/*
 * Runs an Android Wi-Fi setup flow for an IoT device as a support-library Fragment. The user
 * confirms a Wi-Fi password, nearby unconfigured devices are discovered, and one is picked by tap
 * or by matching the activity's assigned SSID. The fragment then connects to that device, sends it
 * the Wi-Fi profile, moves the phone onto that network, finds the device again there, connects to
 * it, and finally calls the activity's onPairingDevice. Helper callbacks and two worker threads
 * post their results to mHandler, which advances each step on the Handler's thread. Paired
 * in-progress flags gate this: each step sets its flag before starting, and the handler drops a
 * result whose flag is already clear.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.airmonitor.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.galdador.aopR2.easysetup.EasySetupHelper.OnConnectWifiListener;

import java.util.ArrayList;
import java.util.List;

public class IotDeviceListFrag extends Fragment
{
    private static final String TAG = IotDeviceListFrag.class.getSimpleName();

    /**
     * Delay in ms after setupUI before the "device not found" view is shown if discovery has still
     * produced no devices.
     */
    private static final long SEARCHING_TIMEOUT = 5000;
    /**
     * How long in ms startDiscoverSelectedDevice waits for the device to reappear on the target
     * network before MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT turns into a null discovery result.
     */
    private static final long DISCOVER_DEVICE_TIMEOUT = 90000;
    /**
     * Timeout in ms passed to the helper when connecting to the device found again on the target
     * network; much shorter than the 60000 ms used for the first connection.
     */
    private static final long CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT = 5000;

    /**
     * These suffixes are appended to progress and error texts only when EasySetupHelper.debug is
     * true, so a debug build shows which step the message belongs to.
     */
    private static final String CMD_GET_INTERNET_AVAILABLE = "\n(get internet available)";
    private static final String CMD_SET_WIFI_PROFILE = "\n(set wifi profile)";
    private static final String CMD_QUERY_WIFI_LIST = "\n(query wifi list)";
    private static final String CMD_CONNECT_TO_WIFI = "\n(connect to wifi)";
    private static final String CMD_DISVOCER_DEVICE = "\n(discover device service)";
    private static final String CMD_CONNECT_TO_DISCOVERED_DEVICE = "\n(connect to discovered device)";


    /**
     * Payload per code: 1 Boolean, 2 List of WifiInfo, 3 none, 5 IotDeviceInfo or null with the
     * helper error in arg1, 6 Integer status from the device, 7 Boolean, 8 IotDeviceInfo or null,
     * 9 none, 10 IotDeviceInfo or null.
     */
    private static final int MESSAGE_CHECK_WIFI_PASSWORD_RESULT = 1;
    private static final int MESSAGE_QUERY_WIFI_LIST_RESULT = 2;
    private static final int MESSAGE_SEARCHING_TIMEOUT = 3;
    private static final int MESSAGE_CONNECT_TO_DEVICE_RESULT = 5;
    private static final int MESSAGE_SET_WIFI_TO_DEVICE_RESULT = 6;
    private static final int MESSAGE_CONNECT_WIFI_RESULT = 7;
    private static final int MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT = 8;
    private static final int MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT = 9;
    private static final int MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT = 10;


    /**
     * Devices seen by the unconfigured discovery, kept unique by name; the discovery callbacks
     * change it under mLock on the UI thread, and the adapter reads it directly.
     */
    private final ArrayList<EasySetupHelper.IotDeviceInfo> mIotDeviceList = new ArrayList<EasySetupHelper.IotDeviceInfo>();
    private final DeviceListAdapter mListAdapter = new DeviceListAdapter();
    /**
     * Guards the iterate-and-modify loops in the discovery callbacks so a lookup by name and the
     * following add or remove happen as one step.
     */
    private final Object mLock = new Object();

    private LayoutInflater mInflater = null;
    private View mRootView = null;
    private View mEnterWifiPasswordPage = null;
    private EditText mWifiSSIDEditText = null;
    private EditText mWifiPasswordEditText = null;
    private TextView mShowPasswordBtn = null;
    private TextView mConnectBtn = null;
    private View mDeviceListViewPage = null;
    private TextView mDeviceListTitle = null;
    private ListView mDeviceListView = null;
    private View mDeviceNotFoundView = null;
    private ProgressBar mSearchingProgress = null;
    private View mPageIndicator = null;

    /**
     * Set in onAttach and cleared in onDetach; the handler and most callbacks check it, so they
     * become no-ops once the fragment is detached.
     */
    private EasySetupActivity mActivity = null;
    private EasySetupHelper mEasySetupHelper = null;
    /**
     * The network the device is told to join: the activity's getWifiFromDevice when that is
     * non-null, otherwise the phone's currently connected Wi-Fi.
     */
    private EasySetupHelper.WifiInfo mTargetWifi = null;
    private String mTargetWifiPassword = null;
    /**
     * The device picked from the unconfigured list; once it is non-null, further list taps are
     * ignored until it is reset.
     */
    private EasySetupHelper.IotDeviceInfo mSelectedDevice = null;
    /**
     * The selected device as found again, by name and not as a hotspot, after the phone has joined
     * the target network; its address and port are used for the second connection.
     */
    private EasySetupHelper.IotDeviceInfo mDiscoveredDevice = null;

    /**
     * Cleared only by the matching result message; both also feed isOperating, which blocks
     * restarting discovery while they are set.
     */
    private boolean mIsConnectingToDevice = false;
    private boolean mIsQueryingWifiList = false;
    private boolean mIsConnectingToDiscoveredDevice = false;

    /**
     * While this dialog is showing, isOperating is true, so discovery is not restarted and the
     * device list is not cleared behind it.
     */
    private Dialog mErrorDialog = null;
    /**
     * Remembers which profile call setWifiProfileToDevice used; the value is handed on to
     * onPairingDevice at the end of the flow.
     */
    boolean withKey = false;

    /**
     * Cancel action for failures in the later steps; it leaves the setup by pressing back and then
     * finishing the activity.
     */
    private final DialogInterface.OnClickListener mCancelRetryListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            mActivity.onBackPressed();
            mActivity.finish();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * The cast means the fragment can only be hosted by EasySetupActivity; any other host throws
     * ClassCastException here.
     */
    @Override
    public void onAttach(final Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        mActivity = (EasySetupActivity) activity;
        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEasySetupHelper = EasySetupHelper.getInstance(activity);
    }

    /**
     * Removes the pending 120 s scan timeout so its alert cannot pop up over a paused screen; it
     * is posted again only by the next startDiscoverUnconfigDevices.
     */
    @Override
    public void onPause() {
        if (runnableScanTimeout != null && mActivity != null) {
            mActivity.removeRunnable(runnableScanTimeout);
        }
        super.onPause();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.ezsetup_frag_iot_device_list, container, false);
        return mRootView;
    }

    /**
     * Binds every view once the activity exists; the screen starts on the password page with
     * progress indicator step 2 and a disabled connect button.
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // setTitle right after replaces this plain title with the two-line version that adds the 5
        // GHz note.
        mActivity.setTitle(R.string.aop_wifi_setup_step1);
        setTitle();
        mPageIndicator = mRootView.findViewById(R.id.page_indicator);
        mActivity.setupProgressIndicator(mPageIndicator, 2);

        mEnterWifiPasswordPage = mRootView.findViewById(R.id.enter_wifi_password_view);
        mWifiSSIDEditText = (EditText)mRootView.findViewById(R.id.wifi_ssid);
        mWifiPasswordEditText = (EditText)mRootView.findViewById(R.id.wifi_password);
        // Keeps the connect button enabled only while the password is non-empty and no password
        // check is running.
        mWifiPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // mConnectBtn is bound further down in this method, but the watcher fires only on
                // later edits, by which point the field is set.
                mConnectBtn.setEnabled(s.length() > 0 && !mIsTestingWifi);
            }
        });
        mWifiPasswordEditText.setOnEditorActionListener(mOnEditorActionListener);
        mShowPasswordBtn = (TextView)mRootView.findViewById(R.id.show_password);
        // The show-password button draws its glyph from the icon font in the app assets.
        mShowPasswordBtn.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "fontello.ttf"));
        // Press and hold to reveal: ACTION_DOWN switches to visible text and ACTION_UP back to
        // masked, and each time the cursor is put back at the end of the text.
        mShowPasswordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = true;

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        mWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        mWifiPasswordEditText.setSelection(mWifiPasswordEditText.getText().length());
                        break;

                    case MotionEvent.ACTION_UP:
                        mWifiPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        mWifiPasswordEditText.setSelection(mWifiPasswordEditText.getText().length());
                        break;

                    default:
                        // Returning false for other actions leaves them to the view's default
                        // handling.
                        result = false;
                        break;
                }
                return result;
            }
        });
        mConnectBtn = (TextView)mRootView.findViewById(R.id.connect_btn);
        mConnectBtn.setOnClickListener(mOnConnectClickListener);
        // Starts disabled; the text watcher enables it once a password is entered.
        mConnectBtn.setEnabled(false);

        mDeviceListViewPage = mRootView.findViewById(R.id.device_list_view);
        mDeviceListTitle = (TextView)mRootView.findViewById(R.id.device_list_title);
        mDeviceListView = (ListView)mRootView.findViewById(R.id.device_list);
        mDeviceListView.setAdapter(mListAdapter);
        mDeviceListView.setOnItemClickListener(mOnItemClickListener);
        mSearchingProgress = (ProgressBar)mRootView.findViewById(R.id.progressbar);
        // Tints the indeterminate spinner with the setup colour; SRC_IN keeps the drawable's shape
        // and replaces its colour.
        mSearchingProgress.getIndeterminateDrawable().setColorFilter(mActivity.getResources().getColor(R.color.ezsetup_progressbar), Mode.SRC_IN);
        mDeviceNotFoundView = mRootView.findViewById(R.id.device_not_found_view);

    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // Runs on every start, so the SSID field and the saved password are refreshed when the
        // user comes back to the screen.
        setupCurrentWifiInfo();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops discovery whenever the fragment leaves the screen; the list itself is kept if a
        // connection or query is in progress.
        stopDiscoverUnconfigDevices();
    }

    /**
     * Polls every 300 ms until a target Wi-Fi is known, then fills the SSID field, installs
     * keyboard handling on the password field, and passes any saved password to the activity. An
     * empty SSID shows the no-connection dialog instead.
     */
    private void setupCurrentWifiInfo() {
        if(mActivity != null) {
            mTargetWifi = mActivity.getWifiFromDevice();
            if(mTargetWifi == null) {
                mTargetWifi = mEasySetupHelper.getCurrentConnectedWifi();
            }
        }
        if(mTargetWifi == null && mActivity != null) {
            // Retries until either Wi-Fi is found or onDetach clears mActivity, which ends the
            // loop.
            mActivity.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setupCurrentWifiInfo();
                }
            }, 300);
        } else if (mActivity != null) {
            // mActivity is non-null on this branch, so mTargetWifi is set. If the fragment
            // detached, the retry loop simply ends.
            mActivity.logHelper(Log.INFO,"setupCurrentWifiInfo:" + mTargetWifi.SSID);
            if(!TextUtils.isEmpty(mTargetWifi.SSID)) {
                mWifiSSIDEditText.setText(mTargetWifi.SSID);
                // Shows the soft keyboard when the password field gains focus and hides it when
                // focus leaves.
                mWifiPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(final View v, final boolean hasFocus) {
                        if(hasFocus) {
                            // The IME call is posted so it runs after the focus change has been
                            // handled, and it re-checks getActivity because the runnable may run
                            // after detach.
                            mWifiPasswordEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(getActivity() != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.showSoftInput(mWifiPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
                                    }
                                }
                            });
                        } else {
                            final View tmpView = v;
                            mWifiPasswordEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(getActivity() != null) {
                                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(tmpView.getWindowToken(), 0);
                                    }
                                }
                            });
                        }
                    }
                });

                if (mActivity != null) {
                    // Reads the password last stored for this SSID; the set-profile step writes it
                    // on status 200, and it is null when none was saved.
                    SharedPreferences sharedPref = getActivity().getSharedPreferences("R2WifiStorage", Context.MODE_MULTI_PROCESS);
                    String targetWifiPassword = sharedPref.getString(mTargetWifi.SSID, null);
                    mActivity.setupCurrentWifiInfo(mTargetWifi.getEncryptType(), mTargetWifi.SSID, targetWifiPassword);
                }
            } else {
                // The OK listener does nothing, so the user stays on the password page with an
                // empty SSID field.
                ErrorMessage.show(mActivity, mActivity.getString(R.string.no_connection_description), -1, null, android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                });
            }
        }
    }

    /**
     * Starts scanning for unconfigured devices unless an operation or error dialog is active. It
     * shows the 5% progress text and arms both the 5 s not-found check and the 120 s scan timeout.
     * A null target Wi-Fi finishes the activity.
     */
    private void startDiscoverUnconfigDevices() {
        if(!isOperating()) {
            if(mTargetWifi == null) {
                if (mActivity != null) {
                    mActivity.logHelper(Log.DEBUG, "startDiscoverUnconfigDevices. mTargetWifi is null");
                    mActivity.finish();
                }
            } else {
                mEasySetupHelper.startDiscoverIotDevices(mUnconfigDeviceDiscoverListener);
                String message = getString(R.string.easysetup_progress, mTargetWifi.SSID) + " (5%)";
                // For an SSID starting with "abIoTModule" the progress text names the app instead
                // of the network.
                if(mTargetWifi.SSID.startsWith("abIoTModule")) {
                    message = getString(R.string.easysetup_progress, getString(R.string.app_name)) + " (5%)";
                }
                if (EasySetupHelper.debug) {
                    message += CMD_DISVOCER_DEVICE;
                }
                mActivity.setProgressDialogEnable(true, message, null);
                setupUI();
                // 120 * 1000 = 120000 ms; if no device is auto-selected before then,
                // runnableScanTimeout stops the scan and shows the reset alert.
                mActivity.postDelayed(runnableScanTimeout, 120 * 1000);
            }
        }
    }

    /**
     * Always stops the helper scan, hides the spinner and drops a pending not-found check. The
     * list is cleared only when isOperating is false, so the row of a device being connected stays
     * visible with its spinner.
     */
    private void stopDiscoverUnconfigDevices() {
        if(!isOperating()) {
            mIotDeviceList.clear();
            mListAdapter.notifyDataSetChanged();
        }
        mEasySetupHelper.stopDiscoverIotDevices();
        mSearchingProgress.setVisibility(View.GONE);
        mHandler.removeMessages(MESSAGE_SEARCHING_TIMEOUT);
    }

    /**
     * Counts only an open error dialog, the first device connection and the Wi-Fi list query; the
     * later steps' flags play no part here.
     */
    private boolean isOperating() {
        return (mErrorDialog != null && mErrorDialog.isShowing()) || mIsConnectingToDevice || mIsQueryingWifiList;
    }

    /**
     * Shows the searching spinner. A non-empty list hides the not-found view; an empty one re-arms
     * a single not-found check 5 s out, because the old message is removed first. For example, if
     * the first device arrives at 3 s, the pending check is removed and not sent again.
     */
    private void setupUI() {
        mHandler.removeMessages(MESSAGE_SEARCHING_TIMEOUT);
        mSearchingProgress.setVisibility(View.VISIBLE);
        if(mIotDeviceList.size() > 0) {
            mDeviceNotFoundView.setVisibility(View.GONE);
        } else if(!isOperating()) {
            mHandler.sendEmptyMessageDelayed(MESSAGE_SEARCHING_TIMEOUT, SEARCHING_TIMEOUT);
        }
    }


    private void queryWifiList() {
        // Set before the thread starts so that even an immediate result is not dropped by the
        // handler's flag check.
        mIsQueryingWifiList = true;
        (new QueryWifiListFromDeviceThread()).start();
        String message = getString(R.string.easysetup_progress, mTargetWifi.SSID) + " (30%)";
        if (EasySetupHelper.debug) {
            message += CMD_QUERY_WIFI_LIST;
        }
        mActivity.setProgressDialogEnable(true, message, null);
    }


    /**
     * Connects to mSelectedDevice with a 60000 ms timeout and shows 10% progress.
     * mConnectDeviceListener turns the outcome into MESSAGE_CONNECT_TO_DEVICE_RESULT. An exception
     * from the helper is only logged.
     */
    private void connectToIotDevice() {
        if(mActivity != null) {
            try {
                // Set before the call because the listener ignores callbacks while this flag is
                // false.
                mIsConnectingToDevice = true;
                mEasySetupHelper.connectToIotDevice(mSelectedDevice, mConnectDeviceListener, 60000);
                String message = getString(R.string.easysetup_progress, mTargetWifi.SSID) + " (10%)";
                mActivity.setProgressDialogEnable(true, message, null);
                // Redraws the rows so getView puts the spinner on the selected device now that the
                // flag is set.
                mDeviceListView.invalidateViews();
            } catch (Exception ex) {
                mActivity.logHelper(Log.ERROR, "connectToIotDevice Exception:" + ex.toString());
            }
        }
    }

    private void setTitle(){
        if(mActivity != null) {
            Resources resource = mActivity.getResources();
            String title = resource.getString(R.string.aop_wifi_setup_step1);
            // The two resource strings are joined with a CRLF, giving a step title with the 5 GHz
            // note on its own line.
            title += "\r\n";
            title += resource.getString(R.string.wifi_5g_not_support);
            mActivity.setTitle(title);
        }
    }

    /**
     * Sends the target Wi-Fi and password to the connected device on a worker thread, with or
     * without the key form according to withKey. Its status comes back as
     * MESSAGE_SET_WIFI_TO_DEVICE_RESULT. The only caller in this file passes false.
     */
    private void setWifiProfileToDevice(boolean withKey) {
        this.withKey = withKey;
        mIsSettingWifiProfile = true;
        (new SetWifiProfileToDeviceThread(mTargetWifi, mTargetWifiPassword, withKey)).start();
        String message = getString(R.string.easysetup_progress, mTargetWifi.SSID) + "(20%)";
        if(mTargetWifi.SSID.startsWith("abIoTModule")) {
            message = getString(R.string.easysetup_progress, getString(R.string.app_name)) + "(20%)";
        }
        if (EasySetupHelper.debug) {
            message += CMD_SET_WIFI_PROFILE;
        }
        mActivity.setProgressDialogEnable(true, message, null);
    }

    /**
     * Moves the phone onto the target Wi-Fi with a 60000 ms timeout. If the activity's setup timer
     * has already expired, it posts a false result at once, so the failure goes through the normal
     * handler path.
     */
    private void connectToWifi() {
        // Set even on the expired branch, since the synthetic false result would otherwise be
        // dropped by the handler's flag check.
        mIsConnectingToWifi = true;
        if(!mActivity.isSetupTimeout()) {
            mEasySetupHelper.connectToWifiNetwork(mTargetWifi, mTargetWifiPassword, mOnConnectToDestWifiListener, 60000);
            String message = getString(R.string.easysetup_progress, mTargetWifi.SSID) + "(30%)";
            if (mTargetWifi.SSID.startsWith("abIoTModule")) {
                message = getString(R.string.easysetup_progress, getString(R.string.app_name)) + " (30%)";
            }
            if (EasySetupHelper.debug) {
                message += CMD_CONNECT_TO_WIFI;
            }
            mActivity.setProgressDialogEnable(true, message, null);
        } else {
            Log.e(TAG, "reach 2 minutes timeout!");
            // With the timer expired, the handler shows the failure dialog without a retry button,
            // because it only adds one while isSetupTimeout is false.
            Message msg = mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, Boolean.valueOf(false));
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Scans the target network for the selected device and arms the 90 s timeout message. On an
     * expired setup timer it posts a null result straight away, which the handler reports as a
     * discovery failure.
     */
    private void startDiscoverSelectedDevice() {
        mActivity.logHelper(Log.DEBUG, "startDiscoverSelectedDevice");
        mIsDiscoveringSelectedDevice = true;
        if(mActivity != null && !mActivity.isFinishing()) {
            if(mTargetWifi == null) {
                mActivity.logHelper(Log.DEBUG, "mTargetWifi is null");
            } else {
                // Recorded in the activity's lastError; a later connect-to-device failure appends
                // this code to its message and then clears it.
                mActivity.lastError = "(016)";
                if (!mActivity.isSetupTimeout()) {
                    mEasySetupHelper.startDiscoverIotDevices(mSelectedDeviceDiscoveryListener);
                    String message = mActivity.getString(R.string.easysetup_progress, mTargetWifi.SSID) + " (40%)";
                    if (mTargetWifi.SSID.startsWith("abIoTModule")) {
                        message = mActivity.getString(R.string.easysetup_progress, getString(R.string.app_name)) + " (40%)";
                    }
                    if (EasySetupHelper.debug) {
                        message += CMD_DISVOCER_DEVICE;
                    }
                    mActivity.setProgressDialogEnable(true, message, null);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT), DISCOVER_DEVICE_TIMEOUT);
                } else {
                    Log.e(TAG, "reach 2 minutes timeout!");
                    Message msg = mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT, null);
                    mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Opens the second connection to the device found on the target network, using the 5 s
     * timeout, and shows 50% progress. On an expired setup timer it posts a null result instead.
     */
    private void connectToDiscoveredDevice() {
        mIsConnectingToDiscoveredDevice = true;
        if(!mActivity.isSetupTimeout()) {
            mEasySetupHelper.connectToIotDevice(mDiscoveredDevice, mConnectToDiscoveredDevice, CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT);
            String message = getString(R.string.easysetup_progress, mTargetWifi.SSID) + " (50%)";
            if (mTargetWifi.SSID.startsWith("abIoTModule")) {
                message = getString(R.string.easysetup_progress, getString(R.string.app_name)) + " (50%)";
            }
            if (EasySetupHelper.debug) {
                // In debug builds the message also shows the discovered device's IPv4 address and
                // port.
                message += CMD_CONNECT_TO_DISCOVERED_DEVICE + "\n " + mDiscoveredDevice.ipv4 + ":" + mDiscoveredDevice.port;
            }
            mActivity.setProgressDialogEnable(true, message, null);
        } else {
            Log.e(TAG, "reach 2 minutes timeout!");
            Message msg = mHandler.obtainMessage(MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT, null);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so every
     * step transition and UI change below runs there. Messages that arrive after detach or during
     * finishing are dropped, not queued again.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if(mActivity != null && !mActivity.isFinishing()) {
                switch (msg.what) {
                    // Password step result. On true it switches to the device list page,
                    // re-resolves the target Wi-Fi, stores it and the typed password in the
                    // activity, and starts discovery. On false it shows the password error and
                    // clears the activity's saved password. Either way the input is re-enabled.
                    case MESSAGE_CHECK_WIFI_PASSWORD_RESULT: {
                        Boolean result = (Boolean)msg.obj;
                        if(result) {
                            mEnterWifiPasswordPage.setVisibility(View.GONE);
                            mDeviceListViewPage.setVisibility(View.VISIBLE);
                            setTitle();
                            mActivity.setupProgressIndicator(mPageIndicator, 3);

                            mTargetWifi = mActivity.getWifiFromDevice();
                            if(mTargetWifi == null) {
                                mTargetWifi = mEasySetupHelper.getCurrentConnectedWifi();
                            }
                            mTargetWifiPassword = mWifiPasswordEditText.getEditableText().toString();
                            mActivity.setCurrentConnectedWifi(mTargetWifi);
                            mActivity.setCurrentConnectedWifiPassword(mTargetWifiPassword);
                            // Fetched before discovery starts because onFound compares each new
                            // device name against it.
                            assignedSSID = mActivity.getAssignedSSID();
                            startDiscoverUnconfigDevices();

                        } else {
                            Log.i(TAG, "wifi password error!");
                            mErrorDialog = ErrorMessage.show(mActivity, getString(R.string.error_r2_wifi_password_error), -1,
                                    null, android.R.string.ok, null);
                            // Passing null as the password makes the activity forget the stored
                            // value for this SSID.
                            mActivity.setupCurrentWifiInfo(mTargetWifi.getEncryptType(), mTargetWifi.SSID, null);
                        }
                        mWifiPasswordEditText.setEnabled(true);
                        mConnectBtn.setEnabled(true);
                        mConnectBtn.setText(R.string.enter_wifi_password_connect);
                        mIsTestingWifi = false;
                    } break;

                    // Wi-Fi list query result. A non-empty list goes to the activity together with
                    // the selected device; null or empty offers a retry of the device connection,
                    // or a return to discovery.
                    case MESSAGE_QUERY_WIFI_LIST_RESULT: {
                        if(!mIsQueryingWifiList) {
                            Log.w(TAG, "not querying wifi list");
                        } else {
                            mIsQueryingWifiList = false;
                            List<EasySetupHelper.WifiInfo> wifiList = (List<EasySetupHelper.WifiInfo>) msg.obj;
                            if (wifiList != null && wifiList.size() > 0) {
                                mActivity.onGetWifiListFromDevice(mSelectedDevice, wifiList);
                            } else {
                                Log.i(TAG, "get wifi list from " + mSelectedDevice.name + " failed!");
                                String message = getString(R.string.error_cannot_connect_to_device, mSelectedDevice.name);
                                if (EasySetupHelper.debug) {
                                    message += CMD_QUERY_WIFI_LIST;
                                }
                                mErrorDialog = ErrorMessage.show(mActivity, message, R.string.retry_label, mRetryConnectToDeviceListener, android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        // Cleared first because, during the dialog's own button
                                        // callback, it can still report showing, which would make
                                        // isOperating block the restart.
                                        mErrorDialog = null;
                                        startDiscoverUnconfigDevices();
                                    }
                                });
                            }
                            mActivity.setProgressDialogEnable(false, null, null);
                        }
                    } break;

                    // Only reveals the not-found view if the list is still empty when the 5 s
                    // delay ends.
                    case MESSAGE_SEARCHING_TIMEOUT:
                        if(mIotDeviceList.size() <= 0) {
                            Log.i(TAG, "searching device timeout!");
                            mDeviceNotFoundView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // First connection result. A hotspot device receives the Wi-Fi profile next. A
                    // non-hotspot device goes straight to pairing. A null result shows an error
                    // whose text depends on the helper error code in arg1.
                    case MESSAGE_CONNECT_TO_DEVICE_RESULT:
                        if(!mIsConnectingToDevice) {
                            Log.w(TAG, "not connecting to device");
                        } else {
                            mIsConnectingToDevice = false;
                            EasySetupHelper.IotDeviceInfo result = (EasySetupHelper.IotDeviceInfo)msg.obj;
                            if(result != null) {
                                if(result.isHotSpot) {
                                    setWifiProfileToDevice(false);
                                } else {
                                    mActivity.onPairingDevice(mTargetWifi, mTargetWifiPassword, withKey);
                                }
                            } else {
                                Log.i(TAG, "can not connect to " + mSelectedDevice.name);
                                // Error code 2 from onError gets the "already set up" message with
                                // a plain OK; any other code gets a retry/cancel dialog.
                                if(msg.arg1 == 2) {
                                    mErrorDialog = ErrorMessage.show(mActivity, getString(R.string.error_device_already_setup), -1,
                                            null, android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(final DialogInterface dialog, final int which) {
                                                    mErrorDialog = null;
                                                }
                                            });
                                } else {
                                    String message = mActivity.getString(R.string.error_cannot_connect_to_device, mActivity.getString(R.string.app_name));
                                    // lastError is used once: for example, "(016)" left by
                                    // startDiscoverSelectedDevice is appended and reset to null,
                                    // so the next failure shows "(033)".
                                    if (mActivity.lastError == null) {
                                        message += "(033)";
                                    } else {
                                        message += mActivity.lastError;
                                        mActivity.lastError = null;
                                    }
                                    mErrorDialog = ErrorMessage.show(mActivity, message, R.string.retry_label, mRetryConnectToDeviceListener, android.R.string.cancel, mCancelConnectToDeviceListener);
                                }
                                mActivity.setProgressDialogEnable(false, null, null);
                                mDeviceListView.invalidateViews();
                            }
                        }
                        break;

                    // Status from the device after the profile was sent. It is handled two ways,
                    // depending on whether the activity reports one specific Wi-Fi version string.
                    // The branches differ only for 102: with that version it leads to a Wi-Fi list
                    // query, otherwise to the wrong-password path.
                    case MESSAGE_SET_WIFI_TO_DEVICE_RESULT: {
                        if(!mIsSettingWifiProfile) {
                            Log.w(TAG, "not setting wifi profile");
                        } else {
                            if (mActivity != null) {
                                mIsSettingWifiProfile = false;
                                Integer result = (Integer) msg.obj;
                                Log.i(TAG, "set wifi to device result: " + result);
                                // Starts empty so equalsIgnoreCase below is safe when the activity
                                // reports no version.
                                String wifiVersion = "";
                                if (mActivity != null && mActivity.getVersion() != null) {
                                    wifiVersion = mActivity.getVersion();
                                }
                                mActivity.logHelper(Log.INFO, "wifiVersion: " + wifiVersion);
                                if (wifiVersion.equalsIgnoreCase("1.01.2010.2002")) {
                                    if (result == 200) {
                                        if (mTargetWifi != null) {
                                            SharedPreferences sharedPref = mActivity.getSharedPreferences("R2WifiStorage", Context.MODE_MULTI_PROCESS);
                                            String targetWifiPassword = sharedPref.getString(mTargetWifi.SSID, null);
                                            // Writes the password only when it differs from the
                                            // stored one; apply() saves asynchronously, so the
                                            // flow carries on without waiting.
                                            if (!mTargetWifiPassword.equals(targetWifiPassword)) {
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString(mTargetWifi.SSID, mTargetWifiPassword);
                                                editor.apply();
                                            }
                                        }
                                        // The timer is started before the phone switches networks;
                                        // every later step checks isSetupTimeout against it.
                                        mActivity.startSetupTimer();
                                        connectToWifi();
                                    } else if (result == 402 || result == 403) {
                                        String message = getString(R.string.error_r2_device_already_setup);
                                        if (result == 403) {
                                            message = getString(R.string.error_r2_device_already_setup);
                                        }
                                        message = message + "(032)";
                                        mActivity.setProgressDialogEnable(false, null, null);
                                        mActivity.showAlertDialog(message, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mActivity.finish();
                                            }
                                        }, null);
                                        mListAdapter.notifyDataSetChanged();
                                    } else if (result == 101) {
                                        Log.i(TAG, "set wifi password error!");
                                        mErrorDialog = ErrorMessage.show(mActivity, getString(R.string.error_r2_wifi_password_error) + "(031)", -1,
                                                null, android.R.string.ok, null);
                                        // On a wrong password the device link is dropped and the
                                        // screen returns to an empty password page at indicator
                                        // step 2, so the whole flow restarts from the password
                                        // check.
                                        mEasySetupHelper.forgetConnectedDevice();
                                        mEnterWifiPasswordPage.setVisibility(View.VISIBLE);
                                        mWifiPasswordEditText.setText("");
                                        mDeviceListViewPage.setVisibility(View.GONE);
                                        setTitle();
                                        mActivity.setupProgressIndicator(mPageIndicator, 2);
                                        mActivity.setupCurrentWifiInfo(mTargetWifi.getEncryptType(), mTargetWifi.SSID, null);
                                    } else if (result == 100 || result == 102) {
                                        queryWifiList();
                                    } else {
                                        Log.i(TAG, "set Iot Device to Wifi " + mTargetWifi.SSID + " failed!");
                                        String errorMessage = getString(R.string.error_cannot_set_wifi_profile_to_device, mTargetWifi.SSID);
                                        if (EasySetupHelper.debug) {
                                            errorMessage += CMD_SET_WIFI_PROFILE;
                                        }
                                        errorMessage = errorMessage + "(014)";
                                        // Retry reconnects to the device from scratch; a hotspot
                                        // result then sends the profile again.
                                        ErrorMessage.show(mActivity, errorMessage, R.string.retry_label, new Dialog.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                connectToIotDevice();
                                            }
                                        }, android.R.string.cancel, mCancelRetryListener);
                                        mActivity.setProgressDialogEnable(false, null, null);
                                    }
                                } else {
                                    // Same handling as above, except that 102 counts as a wrong
                                    // password and only 100 leads to the Wi-Fi list query.
                                    if (result == 200) {
                                        if (mTargetWifi != null) {
                                            SharedPreferences sharedPref = mActivity.getSharedPreferences("R2WifiStorage", Context.MODE_MULTI_PROCESS);
                                            String targetWifiPassword = sharedPref.getString(mTargetWifi.SSID, null);
                                            if (!mTargetWifiPassword.equals(targetWifiPassword)) {
                                                SharedPreferences.Editor editor = sharedPref.edit();
                                                editor.putString(mTargetWifi.SSID, mTargetWifiPassword);
                                                editor.apply();
                                            }
                                        }
                                        mActivity.startSetupTimer();
                                        connectToWifi();
                                    } else if (result == 402 || result == 403) {
                                        String message = getString(R.string.error_r2_device_already_setup);
                                        if (result == 403) {
                                            message = getString(R.string.error_r2_device_already_setup);
                                        }
                                        message = message + "(032)";
                                        mActivity.setProgressDialogEnable(false, null, null);
                                        mActivity.showAlertDialog(message, new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                mActivity.finish();
                                            }
                                        }, null);
                                        mListAdapter.notifyDataSetChanged();
                                    } else if (result == 101 || result == 102) {
                                        Log.i(TAG, "set wifi password error!");
                                        mErrorDialog = ErrorMessage.show(mActivity, getString(R.string.error_r2_wifi_password_error) + "(031)", -1,
                                                null, android.R.string.ok, null);
                                        mEasySetupHelper.forgetConnectedDevice();
                                        mEnterWifiPasswordPage.setVisibility(View.VISIBLE);
                                        mWifiPasswordEditText.setText("");
                                        mDeviceListViewPage.setVisibility(View.GONE);
                                        setTitle();
                                        mActivity.setupProgressIndicator(mPageIndicator, 2);
                                        mActivity.setupCurrentWifiInfo(mTargetWifi.getEncryptType(), mTargetWifi.SSID, null);
                                    } else if (result == 100) {
                                        queryWifiList();
                                    } else {
                                        Log.i(TAG, "set Iot Device to Wifi " + mTargetWifi.SSID + " failed!");
                                        String errorMessage = getString(R.string.error_cannot_set_wifi_profile_to_device, mTargetWifi.SSID);
                                        if (EasySetupHelper.debug) {
                                            errorMessage += CMD_SET_WIFI_PROFILE;
                                        }
                                        errorMessage = errorMessage + "(014)";
                                        ErrorMessage.show(mActivity, errorMessage, R.string.retry_label, new Dialog.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, final int which) {
                                                connectToIotDevice();
                                            }
                                        }, android.R.string.cancel, mCancelRetryListener);
                                        mActivity.setProgressDialogEnable(false, null, null);
                                    }
                                }
                            }
                        }
                    } break;

                    // Result of moving the phone to the target Wi-Fi. Success starts the search
                    // for the device on that network. Failure shows an error that offers retry
                    // only while the setup timer has not expired.
                    case MESSAGE_CONNECT_WIFI_RESULT: {
                        if(!mIsConnectingToWifi) {
                            Log.w(TAG, "not connecting to wifi");
                        } else {
                            mIsConnectingToWifi = false;
                            Boolean result = (Boolean) msg.obj;
                            if (result) {
                                startDiscoverSelectedDevice();
                            } else {
                                DialogInterface.OnClickListener listener = null;
                                int retryLabel = 0;
                                if (!mActivity.isSetupTimeout()) {
                                    listener = new Dialog.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            connectToWifi();
                                        }
                                    };
                                    retryLabel = R.string.retry_label;
                                }
                                Log.i(TAG, "connect to Wifi " + mTargetWifi.SSID + " failed!");
                                String message = getString(R.string.error_cannot_connect_to_device, mTargetWifi.SSID);
                                if (EasySetupHelper.debug) {
                                    message += CMD_CONNECT_TO_WIFI;
                                }
                                message = message + "(015)";
                                ErrorMessage.show(mActivity, message, retryLabel, listener, android.R.string.cancel, mCancelRetryListener);
                                mActivity.setProgressDialogEnable(false, null, null);
                            }
                        }
                    } break;

                    // Result of looking for the selected device on the target network. A found
                    // device is connected to; null, from the 90 s timeout or an expired setup,
                    // shows the failure dialog. The scan is stopped in both cases.
                    case MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT: {
                        if (!mIsDiscoveringSelectedDevice) {
                            Log.w(TAG, "not discovering service");
                        } else {
                            // Leaving here skips clearing the flag and stopping the scan.
                            if(getActivity() == null) {
                                Log.w(TAG, "getActivity null");
                                break;
                            }

                            mIsDiscoveringSelectedDevice = false;
                            mDiscoveredDevice = (EasySetupHelper.IotDeviceInfo) msg.obj;
                            if(mDiscoveredDevice != null) {
                                connectToDiscoveredDevice();
                            } else {
                                // the dialog is shown without a retry button
                                DialogInterface.OnClickListener listener = null;
                                int retryLabel = 0;
                                if (!mActivity.isSetupTimeout()) {
                                    new Dialog.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            startDiscoverSelectedDevice();
                                        }
                                    };
                                }
                                Log.i(TAG, "discover device failed!");
                                String message = getString(R.string.error_cannot_connect_to_device, mTargetWifi.SSID);
                                if (EasySetupHelper.debug) {
                                    message += CMD_DISVOCER_DEVICE;
                                }
                                message = message + "(016)";
                                ErrorMessage.show(mActivity, message, retryLabel, listener, android.R.string.cancel, mCancelRetryListener);
                                mActivity.setProgressDialogEnable(false, null, null);
                            }
                            mEasySetupHelper.stopDiscoverIotDevices();
                        }
                    } break;

                    // Turns the 90 s timeout into a null discovery result, so timeout and failure
                    // share one path; once that result clears the flag, a later onFound is
                    // ignored.
                    case MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT: {
                        Message message = mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT, null);
                        mHandler.sendMessage(message);
                    } break;

                    // Result of the second connection. A non-null device completes the flow
                    // through onPairingDevice with the remembered withKey. Null offers retry only
                    // while the setup timer has not expired. The progress dialog is hidden either
                    // way.
                    case MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT:
                        if(!mIsConnectingToDiscoveredDevice) {
                            Log.w(TAG, "not connecting to device");
                        } else {
                            mIsConnectingToDiscoveredDevice = false;
                            if(msg.obj != null) {
                                mActivity.onPairingDevice(mTargetWifi, mTargetWifiPassword, withKey);
                            } else {
                                DialogInterface.OnClickListener listener = null;
                                int retryLabel = 0;
                                if (!mActivity.isSetupTimeout()) {
                                    listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            connectToDiscoveredDevice();
                                        }
                                    };
                                    retryLabel = R.string.retry_label;
                                }
                                Log.i(TAG, "connect to discovered device failed!");
                                String message = getString(R.string.error_cannot_connect_to_device, mTargetWifi.SSID);
                                if (EasySetupHelper.debug) {
                                    message += CMD_CONNECT_TO_DISCOVERED_DEVICE;
                                }
                                message = message + "(017)";
                                ErrorMessage.show(mActivity, message, retryLabel, listener, android.R.string.cancel, mCancelRetryListener);
                            }
                            mActivity.setProgressDialogEnable(false, null, null);
                        }
                        break;

                }
            }
        }
    };

    //thread of calling setWifiProfileOfIotDevice to the picked aopR2 wifi
    private class  SetWifiProfileToDeviceThread extends Thread {

        /**
         * Copies of the inputs taken at construction, so later changes to the fragment's fields do
         * not affect a send that is already running.
         */
        private EasySetupHelper.WifiInfo mWifiInfo;
        private String mPassword;
        private Boolean mWithKey;

        public SetWifiProfileToDeviceThread(EasySetupHelper.WifiInfo wifiInfo, String password, Boolean withKey) {
            mWifiInfo = wifiInfo;
            mPassword = password;
            mWithKey = withKey;
        }

        /**
         * Runs the blocking profile call with a 60000 ms timeout off the UI thread and posts the
         * boxed status to mHandler.
         */
        @Override
        public void run() {
            super.run();
            mEasySetupHelper.getCurrentConnectedWifi();
            // Set before the call so a later connect-to-device failure dialog carries this step's
            // code.
            mActivity.lastError = "(014)";
            int result;
            if(mWithKey){
                result = mEasySetupHelper.setWifiProfileOfIotDeviceByKey(mWifiInfo, mPassword, 60000);
            }else {
                result = mEasySetupHelper.setWifiProfileOfIotDevice(mWifiInfo, mPassword, 60000);
            }
            Message msg = mHandler.obtainMessage(MESSAGE_SET_WIFI_TO_DEVICE_RESULT, Integer.valueOf(result));
            mHandler.sendMessage(msg);
        }
    }


    /**
     * Maps the password check to MESSAGE_CHECK_WIFI_PASSWORD_RESULT. In this file onConnected is
     * called by mOnConnectClickListener after a 300 ms delay.
     */
    private final EasySetupHelper.OnConnectWifiListener mConnectWifiForPasswordCheckListener = new EasySetupHelper.OnConnectWifiListener() {
        @Override
        public void onConnected() {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHECK_WIFI_PASSWORD_RESULT, Boolean.valueOf(true)));
        }
        @Override
        public void onTimedOut() {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHECK_WIFI_PASSWORD_RESULT, Boolean.valueOf(false)));
        }
    };

    /**
     * True from a connect tap until the password-check result arrives; it blocks repeat taps and
     * keeps the text watcher from re-enabling the button.
     */
    private boolean mIsTestingWifi = false;
    private boolean mIsSettingWifiProfile = false;
    private boolean mIsConnectingToWifi = false;
    private boolean mIsDiscoveringSelectedDevice = false;
    /**
     * Runs the password check once: it schedules the check result 300 ms later, locks the password
     * field and button, changes the button label, and hides the keyboard.
     */
    private final OnClickListener mOnConnectClickListener = new OnClickListener() {
        @Override
        public void onClick(final View v) {
            // The enabled check and the flag together stop a second check from starting while one
            // is pending.
            if(mConnectBtn.isEnabled() && !mIsTestingWifi) {
                Log.d(TAG, "mOnConnectClickListener");
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mConnectWifiForPasswordCheckListener.onConnected();
                    }
                }, 300);
                mWifiPasswordEditText.setEnabled(false);
                mConnectBtn.setEnabled(false);
                mConnectBtn.setText(R.string.enter_wifi_password_connecting);
                mIsTestingWifi = true;
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mWifiPasswordEditText.getWindowToken(), 0);
            }
        }
    };

    /**
     * The keyboard's Done action acts like the connect button. An empty password only shows a
     * toast. Returning true for Done consumes it, so the IME's default action does not run.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
            boolean result = false;
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                if(mWifiPasswordEditText.length() == 0) {
                    Toast.makeText(mActivity, R.string.error_wifi_password_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Passing null is fine because the click listener never reads its view
                    // argument.
                    mOnConnectClickListener.onClick(null);
                }
                result = true;
            }
            return result;
        }
    };

    /**
     * Callbacks for the first device connection. Both forward through mHandler so the state change
     * runs on the Handler's thread, and both are ignored unless mIsConnectingToDevice is set.
     */
    private final EasySetupHelper.OnConnectToIotDeviceListener mConnectDeviceListener = new EasySetupHelper.OnConnectToIotDeviceListener() {
        @Override
        public void onConnected(final EasySetupHelper.IotDeviceInfo deviceInfo) {
            Log.i(TAG, "connected to " + deviceInfo.name);
            if(!mIsConnectingToDevice) {
                Log.e(TAG, "not connecting");
            } else {
                // The unconfigured scan is no longer needed once the device answers.
                mEasySetupHelper.stopDiscoverIotDevices();
                Message msg = mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, deviceInfo);
                mHandler.sendMessage(msg);
            }
        }

		@Override
		public void onError(EasySetupHelper.IotDeviceInfo deviceInfo, int error) {
			Log.e(TAG, "connected to " + deviceInfo.name + " timeout!!");
            if(!mIsConnectingToDevice) {
                Log.e(TAG, "not connecting");
            } else {
                // The helper's error code travels in arg1, where the result handler checks it for
                // the "already set up" case.
                Message msg = mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, error, 0, null);
                mHandler.sendMessage(msg);
            }
		}
    };

    /**
     * Set from the activity when the password step succeeds; a newly found device whose name ends
     * with it is selected automatically.
     */
    private String assignedSSID;
    /**
     * Callbacks from the unconfigured scan. Each hops onto the UI thread before touching the list
     * and the adapter.
     */
    private final EasySetupHelper.OnDiscoveryListener mUnconfigDeviceDiscoverListener = new EasySetupHelper.OnDiscoveryListener() {

        @Override
        public void onLost(final EasySetupHelper.IotDeviceInfo deviceInfo) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Removes the first entry with the same name. The loop stops right after the
                    // removal, since continuing to iterate a changed ArrayList would throw
                    // ConcurrentModificationException.
                    boolean isFound = false;
                    synchronized (mLock) {
                        for(EasySetupHelper.IotDeviceInfo info : mIotDeviceList) {
                            if(info.name.equals(deviceInfo.name)) {
                                mIotDeviceList.remove(info);
                                isFound = true;
                                break;
                            }
                        }
                    }
                    // The UI is refreshed only when something was actually removed; setupUI may
                    // then re-arm the not-found check for an emptied list.
                    if(isFound) {
                        Log.i(TAG, "onLost, name: " + deviceInfo.name + ", is service: " + !deviceInfo.isHotSpot);
                        mListAdapter.notifyDataSetChanged();
                        setupUI();
                    }
                }
            });
        }

        @Override
        public void onFound(final EasySetupHelper.IotDeviceInfo deviceInfo) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (mLock) {
                        Boolean isFound = false;
                        // An entry with the same name is not added twice. If the stored entry is
                        // the non-hotspot form and the new report is the hotspot form, the stored
                        // one takes over the hotspot address, port, identity and resolved state.
                        for(EasySetupHelper.IotDeviceInfo info : mIotDeviceList) {
                            if(info.name.equals(deviceInfo.name)) {
                                isFound = true;
                                if(!info.isHotSpot && deviceInfo.isHotSpot) {
                                    info.isHotSpot = true;
                                    info.ipv4 = deviceInfo.ipv4;
                                    info.ipv6 = deviceInfo.ipv6;
                                    info.port = deviceInfo.port;
                                    info.identity = deviceInfo.identity;
                                    info.isResolved = deviceInfo.isResolved;
                                }
                                break;
                            }
                        }
                        if(!isFound) {
                            mIotDeviceList.add(deviceInfo);
                            Log.i(TAG, "onFound, name: " + deviceInfo.name + ", is service: " + !deviceInfo.isHotSpot+","+assignedSSID+String.valueOf(assignedSSID != null && assignedSSID.equalsIgnoreCase(deviceInfo.name)));

                            mListAdapter.notifyDataSetChanged();
                            setupUI();
                            // Auto-selects by suffix: with an assigned SSID of "A1", a device
                            // named "Cam-A1" is picked but "A1-Cam" is not.
                            if (assignedSSID != null && deviceInfo.name != null && deviceInfo.name.endsWith(assignedSSID)) {
                                mSelectedDevice = deviceInfo;
                                Log.i(TAG, "select storage " + mSelectedDevice.name);
                                // The scan timeout is cancelled because a device has been chosen.
                                mActivity.removeRunnable(runnableScanTimeout);

                                // The connection starts 500 ms later, so isOperating is still
                                // false when stopDiscoverUnconfigDevices runs just below, and the
                                // list is cleared.
                                mActivity.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        connectToIotDevice();
                                    }
                                }, 500);
                                stopDiscoverUnconfigDevices();
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Shows mIotDeviceList as rows with a camera icon and the device name, using the list position
     * as the item id.
     */
    private class DeviceListAdapter extends BaseAdapter {
        private Typeface mFont = null;

        @Override
        public int getCount() {
            return mIotDeviceList.size();
        }

        @Override
        public Object getItem(int position) {
            return mIotDeviceList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses row views through a ViewTag holder. A position past the end of the list returns
         * the given convertView unchanged, which can happen if the list shrank before a redraw.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewTag tag;
            if(position < mIotDeviceList.size()) {
                EasySetupHelper.IotDeviceInfo iotDevice = mIotDeviceList.get(position);
                if (convertView == null) {
                    tag = new ViewTag();
                    // Inflated with a null parent, so the row's own layout parameters are not
                    // taken from the ListView.
                    convertView = mInflater.inflate(R.layout.ezsetup_device_item, null);
                    tag.icon = (TextView) convertView.findViewById(R.id.icon);
                    tag.title = (TextView) convertView.findViewById(R.id.title);

                    tag.progressbar = (ProgressBar) convertView.findViewById(R.id.progressbar);
                    tag.progressbar.getIndeterminateDrawable().setColorFilter(mActivity.getResources().getColor(R.color.ezsetup_progressbar), Mode.SRC_IN);

                    convertView.setTag(tag);
                } else {
                    tag = (ViewTag) convertView.getTag();
                }

                // Only the row whose name matches the selected device shows a spinner, and only
                // while the first connection is in progress.
                if (mIsConnectingToDevice && mSelectedDevice != null && mSelectedDevice.name.equals(iotDevice.name)) {
                    tag.progressbar.setVisibility(View.VISIBLE);
                } else {
                    tag.progressbar.setVisibility(View.GONE);
                }

                // The icon font is loaded once per adapter and reused for every row.
                if (mFont == null) {
                    mFont = Typeface.createFromAsset(mActivity.getAssets(), "fontello.ttf");
                }
                tag.icon.setTypeface(mFont);
                tag.icon.setText(R.string.icon_camera);
                tag.title.setText(iotDevice.name);
            }
            return convertView;
        }

        class ViewTag {
            TextView icon;
            TextView title;
            ProgressBar progressbar;
        }
    };

    /**
     * Watches the scan on the target network. Lost events are ignored. A found event counts only
     * while the search flag is set, and only for a non-hotspot entry with the selected device's
     * name.
     */
    private final EasySetupHelper.OnDiscoveryListener mSelectedDeviceDiscoveryListener = new EasySetupHelper.OnDiscoveryListener() {
        @Override
        public void onLost(final EasySetupHelper.IotDeviceInfo deviceInfo) {

        }

        @Override
        public void onFound(final EasySetupHelper.IotDeviceInfo deviceInfo) {
            if(mActivity != null) {
                if (!mIsDiscoveringSelectedDevice) {
                    mActivity.logHelper(Log.ERROR, "mIsDiscoveringSelectedDevice is null");
                } else {
                    mActivity.logHelper(Log.INFO, "onFound device name: " + deviceInfo.name);
                    if (!deviceInfo.isHotSpot && deviceInfo.name.equals(mSelectedDevice.name)) {
                        mActivity.logHelper(Log.INFO, "onFound selected device");
                        // Cancels the 90 s timeout so it cannot post a second, null result after
                        // the success result.
                        mHandler.removeMessages(MESSAGE_DISCOVER_SELECTED_DEVICE_TIMEOUT);
                        Message msg = mHandler.obtainMessage(MESSAGE_DISCOVER_SELECTED_DEVICE_RESULT, deviceInfo);
                        mHandler.sendMessage(msg);
                    }
                }
            }
        }
    };

    /**
     * Callbacks for the second connection, forwarded only while mIsConnectingToDiscoveredDevice is
     * set. An error becomes a null result.
     */
    private final EasySetupHelper.OnConnectToIotDeviceListener mConnectToDiscoveredDevice = new EasySetupHelper.OnConnectToIotDeviceListener() {
        @Override
        public void onConnected(final EasySetupHelper.IotDeviceInfo deviceInfo) {
            if(mIsConnectingToDiscoveredDevice) {
                Log.i(TAG, "device connected");
                Message msg = mHandler.obtainMessage(MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT, deviceInfo);
                mHandler.sendMessage(msg);
            }
        }

        @Override
        public void onError(final EasySetupHelper.IotDeviceInfo deviceInfo, final int error) {
            if(mIsConnectingToDiscoveredDevice) {
                Log.e(TAG, "connect to device timeout!!");
                Message msg = mHandler.obtainMessage(MESSAGE_CONNECT_TO_DISCOVERED_DEVICE_RESULT, null);
                mHandler.sendMessage(msg);
            }
        }
    };

    private final OnItemClickListener mOnItemClickListener = new OnItemClickListener() {

        // Ignores taps while a device is already selected.
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            if(position < mIotDeviceList.size() && mSelectedDevice == null) {
                mSelectedDevice = mIotDeviceList.get(position);
                Log.i(TAG, "select storage " + mSelectedDevice.name);
                // Connecting first sets mIsConnectingToDevice, so the stopDiscoverUnconfigDevices
                // call that follows sees isOperating as true and keeps the list, letting the
                // tapped row show its spinner.
                connectToIotDevice();
                stopDiscoverUnconfigDevices();
            }
        }
    };

    /**
     * Cancel on the connect-to-device error. It finishes the activity while attached; otherwise it
     * clears the selection and error dialog and restarts discovery.
     */
    private final DialogInterface.OnClickListener mCancelConnectToDeviceListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            if(mActivity != null) {
                mActivity.finish();
            } else {
                mErrorDialog = null;
                mSelectedDevice = null;
                startDiscoverUnconfigDevices();
                mDeviceListView.invalidateViews();
            }
        }
    };

    /**
     * Clears the error dialog before restarting discovery, so isOperating does not block the
     * restart.
     */
    private final DialogInterface.OnClickListener mRetrySearchingListListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int i) {
            mErrorDialog = null;
            startDiscoverUnconfigDevices();
        }
    };

    /**
     * Clears the error dialog, hides the progress dialog and goes back.
     */
    private final DialogInterface.OnClickListener mCancelSearchingListListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int i) {
            mErrorDialog = null;
            mActivity.setProgressDialogEnable(false, null, null);
            mActivity.onBackPressed();
        }
    };

    /**
     * Retry for a failed connection or Wi-Fi list query: it clears the error dialog and repeats
     * the connection to the selected device.
     */
    private final DialogInterface.OnClickListener mRetryConnectToDeviceListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            mErrorDialog = null;
            connectToIotDevice();
        }
    };

    /**
     * Clears the error dialog and repeats the Wi-Fi list query, which shows 30% progress again.
     */
    private final DialogInterface.OnClickListener mRetryGetWifiListListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int i) {
            mErrorDialog = null;
            queryWifiList();
        }
    };

    /**
     * Runs the blocking Wi-Fi list query with a 60000 ms timeout off the UI thread; the handler
     * treats a null and an empty list alike as failure.
     */
    private class QueryWifiListFromDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            List<EasySetupHelper.WifiInfo> wifiList = mEasySetupHelper.queryWifiListFromIotDevice(60000);
            Message msg = mHandler.obtainMessage(MESSAGE_QUERY_WIFI_LIST_RESULT, wifiList);
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Maps the helper's Wi-Fi connect outcome to a Boolean MESSAGE_CONNECT_WIFI_RESULT, which is
     * ignored unless mIsConnectingToWifi is set.
     */
    private final OnConnectWifiListener mOnConnectToDestWifiListener = new OnConnectWifiListener() {
        @Override
        public void onTimedOut() {
            Log.e(TAG, "connect to wifi timeout!");
            Message msg = mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, Boolean.valueOf(false));
            mHandler.sendMessage(msg);
        }

        @Override
        public void onConnected() {
            Log.i(TAG, "connected to wifi");
            Message msg = mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, Boolean.valueOf(true));
            mHandler.sendMessage(msg);
        }
    };

    /**
     * Fires when the unconfigured scan runs 120 s without an auto-selected device. It stops the
     * scan and, if the activity is still alive, shows an alert whose button finishes the activity.
     */
    Runnable runnableScanTimeout = new Runnable() {
        @Override
        public void run() {
            stopDiscoverUnconfigDevices();
            if(mActivity != null && !mActivity.isFinishing()) {
                mActivity.setProgressDialogEnable(false, null, null);
                String message = mActivity.getString(R.string.preference_device_reset_wifi);
                mActivity.showAlertDialog(message + "(011)", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mActivity.finish();
                    }
                }, null);
            }
        }
    };

    /**
     * Fills the password and clicks connect for the caller, which starts the same password check
     * as a tap. It needs onActivityCreated to have run, since it uses the bound views.
     */
    public void setPassword(String password){
        mWifiPasswordEditText.setText(password);
        mConnectBtn.setEnabled(true);
        // performClick runs mOnConnectClickListener, whose guard now sees the button enabled.
        mConnectBtn.performClick();
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass call; the pending runnables, the handler and the callbacks
        // check this field and stop once it is null.
        mActivity = null;
        super.onDetach();
    }
}
