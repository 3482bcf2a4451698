/*
 * Moves an already-registered IoT device onto the Wi-Fi network the phone is using when the screen
 * opens. The user enters that network's password, and the phone reconnects to the network to check
 * it. Once the SDK has also finished initializing, the code looks up the device's hotspot SSID,
 * joins that hotspot, sends the network profile to the device on a worker thread, and then rejoins
 * the target network. Worker threads and helper callbacks post numbered messages to mHandler,
 * whose switch either starts the next step or ends with a success or error dialog. Fields such as
 * mDeviceSSID, mIsDiscoveringDevice and the two readiness flags carry state from one step to the
 * next.
 */
package com.galdador.aopR2.easysetup.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.airmonitor.R;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.galdador.aopR2.easysetup.SdkHelper;
import com.beltaria.ui.R2Activity;

/**
 * Started with EXTRA_DEVICE_ID and EXTRA_DEVICE_NAME. The id is used to look up the device's
 * hotspot SSID. The name is used to recognise the device when it is rediscovered on the shared
 * network after a -2 result.
 */
public class SwitchWifiActivity extends R2Activity {
    private static final String TAG = SwitchWifiActivity.class.getSimpleName();

    /**
     * Intent extra keys read in onCreate; if the id extra is absent, mDeviceId stays at -1.
     */
    public static final String EXTRA_DEVICE_NAME = "extra_device_name";
    public static final String EXTRA_DEVICE_ID = "extra_device_id";

    /**
     * Timeouts in milliseconds. CONNECT_WIFI_TIMEOUT limits the password-check connection and the
     * best-effort reconnects made on the error paths.
     */
    private static final int CONNECT_WIFI_TIMEOUT = 10000;
    private static final int SET_WIFI_PROFILE_TIMEOUT = 40000;
    private static final int DISCOVER_DEVICE_TIMEOUT = 30 * 1000;
    /**
     * Multiplied by 12 (5000 * 12 = 60000 ms) when rejoining the target network after the profile
     * has been sent; used unmultiplied when connecting to a rediscovered device.
     */
    private static final long CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT = 5000;

    /**
     * The what codes understood by mHandler. Each listener or worker thread maps its outcome onto
     * one of them, and MESSAGE_SWITCH_WIFI_SUCCESS and MESSAGE_SWITCH_WIFI_FAILED are the two
     * final states.
     */
    private static final int MESSAGE_CHECK_WIFI_PASSWORD_RESULT = 0x01;
    private static final int MESSAGE_GET_DEVICE_SSID_RESULT = 0x02;
    private static final int MESSAGE_CONNECT_TO_DEVICE_RESULT = 0x03;
    private static final int MESSAGE_SET_WIFI_TO_DEVICE_RESULT = 0x04;
    private static final int MESSAGE_CONNECT_BACK_TO_ORI_WIFI_RESULT = 0x05;
    private static final int MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT = 0x06;
    private static final int MESSAGE_DISCOVER_DEVICE_TIMEOUT = 0x07;
    private static final int MESSAGE_DISCOVER_DEVICE_RESULT = 0x08;
    private static final int MESSAGE_SWITCH_WIFI_SUCCESS = 0x09;
    private static final int MESSAGE_SWITCH_WIFI_FAILED = 0x0A;

    private EasySetupHelper mEasySetupHelper = null;
    /**
     * The network the phone was on when the screen opened. Every reconnect and the profile sent to
     * the device use this network together with the text in the password field.
     */
    private EasySetupHelper.WifiInfo mTargetWifi = null;
    private SdkHelper mSdkHelper = null;

    private EditText mWifiSSIDEditText = null;
    private EditText mWifiPasswordEditText = null;
    private TextView mShowPasswordBtn = null;
    private TextView mConnectBtn = null;

    /**
     * Two gates for getDeviceInfo. The SDK init callback sets mIsInited and a successful password
     * check sets mIsTestedWiFi; whichever arrives second starts the SSID lookup.
     */
    private boolean mIsInited = false;
    private boolean mIsTestedWiFi = false;

    private long mDeviceId = -1L;
    private String mDeviceName = null;
    /**
     * Written by the GetDeviceSSID worker thread and read by the handler once
     * MESSAGE_GET_DEVICE_SSID_RESULT arrives, rather than being passed inside the message.
     */
    private String mDeviceSSID = null;

    /**
     * True only between the start of discovery and either the timeout or the first accepted find.
     * Both onFound and the result case check it, so later finds are dropped.
     */
    private boolean mIsDiscoveringDevice = false;
    private EasySetupHelper.IotDeviceInfo mDiscoveredDevice = null;

    /**
     * Any result code counts as initialized; the code is only logged. getDeviceInfo then continues
     * only if the password check has already passed.
     */
    private CcdiClient.OnSDKInitListener mOnSDKInitListener = new CcdiClient.OnSDKInitListener() {
        @Override
        public void onResult(int result) {
            Log.e(TAG, "SDK init result: " + result);
            mIsInited = true;
            getDeviceInfo();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ezsetup_activity_switch_wifi);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            setTitle(R.string.enter_wifi_password_title);
        }

        mEasySetupHelper = EasySetupHelper.getInstance(this);

        // Falls back to -1 when the caller passed no id.
        mDeviceId = getIntent().getLongExtra(EXTRA_DEVICE_ID, -1L);
        mDeviceName = getIntent().getStringExtra(EXTRA_DEVICE_NAME);

        // SDK init starts at once, so it runs while the user types the password. Its callback is
        // one of the two triggers for getDeviceInfo.
        mSdkHelper = new SdkHelper(SwitchWifiActivity.this);
        mSdkHelper.initSDK(mOnSDKInitListener);

        findViewById(R.id.page_indicator).setVisibility(View.INVISIBLE);
        mWifiSSIDEditText = (EditText) findViewById(R.id.wifi_ssid);
        mWifiPasswordEditText = (EditText) findViewById(R.id.wifi_password);
        // Keeps Connect enabled only while the password is non-empty. Open networks enable the
        // button separately further down.
        mWifiPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mConnectBtn.setEnabled(s.length() > 0);
            }
        });
        // The keyboard's Done key goes through the same connect path as the button.
        mWifiPasswordEditText.setOnEditorActionListener(mOnEditorActionListener);

        mShowPasswordBtn = (TextView) findViewById(R.id.show_password);
        mShowPasswordBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fontello.ttf"));
        // Press-and-hold reveal: ACTION_DOWN shows the text in plain form and ACTION_UP masks it
        // again. After each input type change the cursor is put back at the end of the text. Other
        // actions return false, so the touch is not consumed.
        mShowPasswordBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = true;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mWifiPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        mWifiPasswordEditText.setSelection(mWifiPasswordEditText.getText().length());
                        break;
                    case MotionEvent.ACTION_UP:
                        mWifiPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                        mWifiPasswordEditText.setSelection(mWifiPasswordEditText.getText().length());
                        break;
                    default:
                        result = false;
                        break;
                }
                return result;
            }
        });
        mConnectBtn = (TextView) findViewById(R.id.connect_btn);
        mConnectBtn.setOnClickListener(mOnConnectClickListener);
        // Disabled at start so nothing can be sent before a password is typed or an open network
        // is detected.
        mConnectBtn.setEnabled(false);

        // Null means the phone has no current Wi-Fi connection. The dialog below then closes the
        // screen whether it is confirmed or cancelled.
        mTargetWifi = mEasySetupHelper.getCurrentConnectedWifi();

        if (mTargetWifi == null) {
            new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setTitle(R.string.no_connection_title)
                    .setMessage(getString(R.string.no_connection_description))
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .show();
        } else if (!TextUtils.isEmpty(mTargetWifi.SSID)) {
            // The current network becomes the target and its SSID is shown in the SSID field.
            mWifiSSIDEditText.setText(mTargetWifi.SSID);

            // With encrypt type 1 the password field's empty text is what gets sent. The field is
            // therefore locked, the reveal button hidden, and Connect enabled immediately.
            if (mTargetWifi.getEncryptType() == 1) { //无加密
                mWifiPasswordEditText.setHint(getString(R.string.password_label) + ":" + getString(R.string.open_wifi_label));
                mWifiPasswordEditText.setEnabled(false);
                mWifiPasswordEditText.setFocusable(false);
                mShowPasswordBtn.setVisibility(View.GONE);
                mConnectBtn.setEnabled(true);
            } else { // 需要密码方式
                // Shows the keyboard on focus and hides it on blur. Both calls are posted, so they
                // run after the focus change has been handled.
                mWifiPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            mWifiPasswordEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(mWifiPasswordEditText, InputMethodManager.SHOW_IMPLICIT);
                                }
                            });
                        } else {
                            final View tmpView = v;
                            mWifiPasswordEditText.post(new Runnable() {
                                @Override
                                public void run() {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(tmpView.getWindowToken(), 0);
                                }
                            });
                        }
                    }
                });
                // Requesting focus fires the listener above, so the keyboard opens when the screen
                // appears.
                mWifiPasswordEditText.requestFocus();
            }
        } else {
            // Non-null network with an empty SSID. Unlike the null case, OK has no listener here,
            // so the activity is not finished.
            ErrorMessage.show(SwitchWifiActivity.this,
                    getString(R.string.no_connection_description), -1,
                    null, android.R.string.ok, null);
        }


    }

    /**
     * Called both from the SDK init callback and from the password-check result. The lookup starts
     * on whichever call finds both flags set.
     */
    private void getDeviceInfo() {
        if (mIsInited && mIsTestedWiFi) {
            showProgressMessage(getString(R.string.message_retrieve_wifi_info));
            new GetDeviceSSID().start();
        }
    }

    private void setWiFiToDevice() {
        // The Connect button's label serves as the progress text. The worker reports back through
        // MESSAGE_SET_WIFI_TO_DEVICE_RESULT.
        showProgressMessage(getString(R.string.message_set_wifi_profile));
        new SetWifiProfileToDeviceThread().start();
    }

    /**
     * Reached after connecting to the rediscovered device. Its worker always ends in
     * MESSAGE_SWITCH_WIFI_SUCCESS, whatever the test returns.
     */
    private void sendTestCommandToDevice() {
        showProgressMessage(getString(R.string.message_send_command_to_device));
        new sendTestCommandToDeviceThread().start();
    }

    /**
     * First step of the flow. It drops the current connection, forgets the target SSID, then
     * reconnects with the typed password. Connecting within CONNECT_WIFI_TIMEOUT counts as a
     * correct password. The inputs stay locked until the result arrives.
     */
    private final View.OnClickListener mOnConnectClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any exception from disconnect is swallowed, so the password check still runs.
            try {
                WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                wifiManager.disconnect();
            } catch (Exception e) {
            }
            mEasySetupHelper.forgetConnectedDevice(mTargetWifi.SSID);
            // The listener turns a connect into MESSAGE_CHECK_WIFI_PASSWORD_RESULT true and a
            // timeout into false.
            mEasySetupHelper.connectToWifiNetwork(mTargetWifi, mWifiPasswordEditText.getEditableText().toString(), mConnectWifiForPasswordCheckListener, CONNECT_WIFI_TIMEOUT);
            mWifiPasswordEditText.setEnabled(false);
            mConnectBtn.setEnabled(false);
            mConnectBtn.setText(R.string.enter_wifi_password_connecting);
            mShowPasswordBtn.setEnabled(false);

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mWifiPasswordEditText.getWindowToken(), 0);
        }
    };

    /**
     * Done acts like Connect, but shows a toast instead when the field is empty. Done is consumed
     * in both cases; other actions are not.
     */
    private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean result = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (mWifiPasswordEditText.length() == 0) {
                    Toast.makeText(SwitchWifiActivity.this, R.string.error_wifi_password_empty, Toast.LENGTH_SHORT).show();
                } else {
                    // Passes a null view; the click handler never reads its argument.
                    mOnConnectClickListener.onClick(null);
                }
                result = true;
            }
            return result;
        }
    };

    /**
     * Unlocks the inputs and restores the Connect label after a password error, so the user can
     * retry.
     */
    private void resetEditor() {
        mWifiPasswordEditText.setEnabled(true);
        mConnectBtn.setEnabled(true);
        mConnectBtn.setText(R.string.enter_wifi_password_connect);
        mShowPasswordBtn.setEnabled(true);
    }

    private void showProgressMessage(String message) {
        mConnectBtn.setText(message);
    }

    /**
     * Bound to the looper of the thread that constructs the activity, so each step runs there.
     * Messages that arrive while the activity is finishing are ignored.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (!isFinishing()) {
                switch (msg.what) {
                    // False shows an error and lets the user retry through resetEditor. True sets
                    // the second gate and calls getDeviceInfo.
                    case MESSAGE_CHECK_WIFI_PASSWORD_RESULT: {
                        Boolean result = (Boolean) msg.obj;
                        if (result) {
                            mIsTestedWiFi = true;
                            getDeviceInfo();
                        } else {
                            Log.i(TAG, "wifi password error!");
                            ErrorMessage.show(SwitchWifiActivity.this,
                                    getString(R.string.error_wifi_password_error),
                                    -1, null, android.R.string.ok, null);
                            resetEditor();
                        }
                        break;
                    }
                    case MESSAGE_GET_DEVICE_SSID_RESULT: {
                        // The looked-up value is treated as the device's hotspot name. The phone
                        // joins it as a hotspot device with a 60000 ms timeout, and
                        // mConnectToDiscoveredDevice reports the result.
                        if (!TextUtils.isEmpty(mDeviceSSID)) {
                            EasySetupHelper.IotDeviceInfo device = new EasySetupHelper.IotDeviceInfo();
                            device.name = mDeviceSSID;
                            device.isHotSpot = true;
                            mEasySetupHelper.connectToIotDevice(device, mConnectToDiscoveredDevice, 60000L);
                            showProgressMessage(getString(R.string.message_connect_to_device));
                        } else {
                            Log.i(TAG, "SSID from DAS is empty!");
                            ErrorMessage.show(SwitchWifiActivity.this,
                                    getString(R.string.error_cannot_get_device_ssid),
                                    -1, null, android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                        break;
                    }
                    case MESSAGE_CONNECT_TO_DEVICE_RESULT: {
                        Boolean result = (Boolean) msg.obj;
                        if (result) {
                            setWiFiToDevice();
                        } else {
                            // On failure the phone is first sent back to the target network, with
                            // no listener, before the error is shown. OK then closes the screen.
                            mEasySetupHelper.connectToWifiNetwork(mTargetWifi, mWifiPasswordEditText.getEditableText().toString(), null, CONNECT_WIFI_TIMEOUT);
                            Log.i(TAG, "Connect to device failed!");
                            ErrorMessage.show(SwitchWifiActivity.this,
                                    getString(R.string.error_cannot_connect_to_configured_device, mDeviceSSID),
                                    -1, null, android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        }
                        break;
                    }
                    case MESSAGE_SET_WIFI_TO_DEVICE_RESULT: {
                        int resultCode = (Integer) msg.obj;
                        // The device connection is forgotten whatever the code. Each branch below
                        // either continues, lets the user retry, or ends the screen.
                        mEasySetupHelper.forgetConnectedDevice();
                        Log.i(TAG, "set wifi to device result: " + resultCode);
                        // Code 200 rejoins the target network for up to 60000 ms.
                        // mConnectBackToOriWifi then reports success whether or not that rejoin
                        // works.
                        if (resultCode == 200) {
                            mEasySetupHelper.connectToWifiNetwork(mTargetWifi, mWifiPasswordEditText.getEditableText().toString(), mConnectBackToOriWifi, CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT * 12);
                            showProgressMessage(getString(R.string.message_connect_to_wifi, mTargetWifi.SSID));
                        } else if ((resultCode == 402) || resultCode == 403) {
                            mEasySetupHelper.connectToWifiNetwork(mTargetWifi, mWifiPasswordEditText.getEditableText().toString(), null, CONNECT_WIFI_TIMEOUT);
                            ErrorMessage.show(SwitchWifiActivity.this,
                                    getString(R.string.error_device_already_setup_by_another_user),
                                    -1, null, android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        } else if (resultCode == 101) {
                            // Code 101 is handled like a wrong password: the inputs unlock and the
                            // activity stays open.
                            Log.i(TAG, "set wifi password error!");
                            ErrorMessage.show(SwitchWifiActivity.this,
                                    getString(R.string.error_wifi_password_error),
                                    -1, null, android.R.string.ok, null);
                            resetEditor();
                        } else if ((resultCode == 100) || resultCode == 102) {
                            // Codes 100 and 102 show an error and close without rejoining any
                            // network here.
                            Log.i(TAG, "set wifi failed, error code: " + resultCode);
                            ErrorMessage.show(SwitchWifiActivity.this,
                                    getString(R.string.error_cannot_connect_device_to_wifi),
                                    -1, null, android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                        } else if (resultCode == -2) {
                            Log.i(TAG, "disconnect from device, start to discover in the same WiFi");
                            // Code -2 rejoins the target network. mConnectToTargetWifi then starts
                            // looking for the device on that network.
                            mEasySetupHelper.connectToWifiNetwork(mTargetWifi, mWifiPasswordEditText.getEditableText().toString(), mConnectToTargetWifi, CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT * 12);
                        } else {
                            Log.i(TAG, "Set WiFi to device failed!");
                            mHandler.sendEmptyMessage(MESSAGE_SWITCH_WIFI_FAILED);
                        }
                        break;
                    }
                    case MESSAGE_CONNECT_BACK_TO_ORI_WIFI_RESULT: {
                        Boolean result = (Boolean) msg.obj;

                        // Reached only after code 200, so both outcomes lead to success; the
                        // reconnect result is only logged.
                        Log.i(TAG, "" + ((result) ? "connected to original wifi" : "not connect to original wifi"));

                        mHandler.sendEmptyMessage(MESSAGE_SWITCH_WIFI_SUCCESS);
                        break;
                    }
                    // Reached only after code -2. On a connection, discovery starts and a 30000 ms
                    // timeout message is scheduled; a failed reconnect goes straight to the
                    // failure state.
                    case MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT: {
                        Boolean result = (Boolean) msg.obj;
                        Log.i(TAG, "" + ((result) ? "connected to target wifi" : "not connect to target wifi"));
                        if(result) {
                            Log.i(TAG, "start to discover device");
                            mIsDiscoveringDevice = true;
                            showProgressMessage(getString(R.string.message_discover_device));
                            mEasySetupHelper.startDiscoverIotDevices(mDiscoveryDeviceListener);
                            // onFound removes this pending timeout when the device turns up. The
                            // mIsDiscoveringDevice flag stops a late result from acting after a
                            // timeout.
                            mHandler.sendMessageDelayed(mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_TIMEOUT), DISCOVER_DEVICE_TIMEOUT);
                        } else {
                            mHandler.sendEmptyMessage(MESSAGE_SWITCH_WIFI_FAILED);
                        }
                        break;
                    }
                    case MESSAGE_DISCOVER_DEVICE_TIMEOUT: {
                        Log.e(TAG, "discover device timeout!");

                        // Clearing the flag first makes onFound ignore any device still reported
                        // after the timeout.
                        mIsDiscoveringDevice = false;
                        mEasySetupHelper.stopDiscoverIotDevices();
                        mHandler.sendEmptyMessage(MESSAGE_SWITCH_WIFI_FAILED);
                        break;
                    }
                    case MESSAGE_DISCOVER_DEVICE_RESULT: {
                        // Drops a result that arrives after the timeout or an earlier find has
                        // already ended discovery.
                        if (!mIsDiscoveringDevice) {
                            Log.w(TAG, "not discovering service");
                            break;
                        }
                        mIsDiscoveringDevice = false;
                        mEasySetupHelper.stopDiscoverIotDevices();

                        mDiscoveredDevice = (EasySetupHelper.IotDeviceInfo) msg.obj;

                        if (mDiscoveredDevice != null) {
                            // Connects to the device found on the shared network within 5000 ms.
                            // On a connection the test command is sent; any error leads to the
                            // failure state.
                            mEasySetupHelper.connectToIotDevice(mDiscoveredDevice, new EasySetupHelper.OnConnectToIotDeviceListener() {
                                @Override
                                public void onConnected(EasySetupHelper.IotDeviceInfo server) {
                                    sendTestCommandToDevice();
                                }

                                @Override
                                public void onError(EasySetupHelper.IotDeviceInfo server, int errorCode) {
                                    mHandler.sendEmptyMessage(MESSAGE_SWITCH_WIFI_FAILED);
                                }
                            }, CONNECT_TO_DISCOVERED_DEVICE_TIMEOUT);
                        } else {
                            mHandler.sendEmptyMessage(MESSAGE_SWITCH_WIFI_FAILED);
                        }
                        break;
                    }
                    case MESSAGE_SWITCH_WIFI_SUCCESS: {
                        // The dialog finishes the activity when it is dismissed in any way, not
                        // only through OK.
                        new AlertDialog.Builder(SwitchWifiActivity.this, R.style.Theme_AppCompat_Light_Dialog_Alert)
                                .setMessage(R.string.switch_wifi_success)
                                .setPositiveButton(android.R.string.ok, null)
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                })
                                .show();
                        break;
                    }

                    case MESSAGE_SWITCH_WIFI_FAILED: {
                        // Best-effort rejoin of the target network with no listener, then an error
                        // naming the target SSID. OK closes the screen.
                        mEasySetupHelper.connectToWifiNetwork(mTargetWifi, mWifiPasswordEditText.getEditableText().toString(), null, CONNECT_WIFI_TIMEOUT);
                        ErrorMessage.show(SwitchWifiActivity.this,
                                getString(R.string.error_cannot_set_wifi_profile_to_configured_device, mTargetWifi.SSID),
                                -1, null, android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                });
                        break;
                    }
                }
            }
        }
    };

    /**
     * The boolean argument is boxed into msg.obj and cast back to Boolean in the handler.
     */
    private final EasySetupHelper.OnConnectWifiListener mConnectWifiForPasswordCheckListener = new EasySetupHelper.OnConnectWifiListener() {
        @Override
        public void onConnected() {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHECK_WIFI_PASSWORD_RESULT, true));
        }

        @Override
        public void onTimedOut() {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CHECK_WIFI_PASSWORD_RESULT, false));
        }
    };

    /**
     * Used after code 200. The handler turns both outcomes into success.
     */
    private final EasySetupHelper.OnConnectWifiListener mConnectBackToOriWifi = new EasySetupHelper.OnConnectWifiListener() {
        @Override
        public void onConnected() {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_BACK_TO_ORI_WIFI_RESULT, true));
        }

        @Override
        public void onTimedOut() {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_BACK_TO_ORI_WIFI_RESULT, false));
        }
    };

    /**
     * Used after code -2. True starts discovery and false fails the switch.
     */
    private final EasySetupHelper.OnConnectWifiListener mConnectToTargetWifi = new EasySetupHelper.OnConnectWifiListener() {
        @Override
        public void onConnected() {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT, true));
        }

        @Override
        public void onTimedOut() {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_TARGET_WIFI_RESULT, false));
        }
    };

    /**
     * Blocks for up to SET_WIFI_PROFILE_TIMEOUT (40000 ms) while the target network and typed
     * password are sent to the device. The int result is boxed into msg.obj and unboxed by the
     * handler.
     */
    private class SetWifiProfileToDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();

            int resultCode = mEasySetupHelper.setWifiProfileOfIotDeviceByKey(mTargetWifi, mWifiPasswordEditText.getEditableText().toString(), SET_WIFI_PROFILE_TIMEOUT);
            Message msg = mHandler.obtainMessage(MESSAGE_SET_WIFI_TO_DEVICE_RESULT, resultCode);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Waits 1000 ms, then looks up the device's SSID by mDeviceId. An interrupt is only printed
     * and the lookup still runs. A null or empty result makes the handler show an error and close.
     */
    private class GetDeviceSSID extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mDeviceSSID = mSdkHelper.getIoTDeviceSSID(mDeviceId);
            mHandler.sendEmptyMessage(MESSAGE_GET_DEVICE_SSID_RESULT);
        }
    }

    /**
     * Waits up to 60000 ms for the test command. A null result is logged as a failed command, but
     * the flow reports success either way.
     */
    private class sendTestCommandToDeviceThread extends Thread {
        @Override
        public void run() {
            super.run();
            Boolean result = mEasySetupHelper.getInternetAvailableOfIotDevice(60 * 1000);
            if (result == null) {
                Log.e(TAG, "send test command 'getInternetAvaile' failed!!");
            } else {
                Log.i(TAG, "send test command 'getInternetAvaile', result: " + result);
            }
            mHandler.sendEmptyMessage(MESSAGE_SWITCH_WIFI_SUCCESS);
        }
    }

    /**
     * Accepts only a non-hotspot entry whose name equals the EXTRA_DEVICE_NAME value. It removes
     * the pending timeout before posting the find to the handler.
     */
    private final EasySetupHelper.OnDiscoveryListener mDiscoveryDeviceListener = new EasySetupHelper.OnDiscoveryListener() {
        @Override
        public void onFound(EasySetupHelper.IotDeviceInfo service) {
            if (!mIsDiscoveringDevice) {
                return;
            }
            Log.i(TAG, "onFound device name: " + service.name);
            if (!service.isHotSpot && service.name.equals(mDeviceName)) {
                Log.i(TAG, "onFound device, switch wifi success");
                mHandler.removeMessages(MESSAGE_DISCOVER_DEVICE_TIMEOUT);
                Message message = mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_RESULT, service);
                mHandler.sendMessage(message);
            }
        }

        // Loss events do not affect the flow.
        @Override
        public void onLost(EasySetupHelper.IotDeviceInfo service) {
            // Do nothing here.
        }
    };

    /**
     * Used for the hotspot connection started in the MESSAGE_GET_DEVICE_SSID_RESULT case. The
     * error code is discarded and only success or failure is passed on.
     */
    private EasySetupHelper.OnConnectToIotDeviceListener mConnectToDiscoveredDevice = new EasySetupHelper.OnConnectToIotDeviceListener() {
        @Override
        public void onConnected(EasySetupHelper.IotDeviceInfo service) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, true));
        }

        @Override
        public void onError(EasySetupHelper.IotDeviceInfo service, int errorCode) {
            mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, false));
        }
    };

}
