/*
 * Moves a chosen Wi-Fi network onto an IoT device. When an activity is attached, tapping a list
 * row only hands the network to the activity. On the other branch a chain runs: read the device's
 * Wi-Fi capabilities, write the Wi-Fi profile to it, join the network, discover the device by
 * name, connect to it, then hand off to pairing. Most steps set an in-progress flag and start a
 * background thread or helper call whose outcome is posted to mHandler. The handler clears the
 * flag, drops results whose flag is not set, and either starts the next step or shows an error
 * dialog. Once the activity's setup timer has run out, steps report failure instead of starting,
 * and no retry is offered.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galdador.airmonitor.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;

import java.util.List;

public class SelectWifiFrag extends Fragment {
	private static final String TAG = SelectWifiFrag.class.getSimpleName();

	/**
	 * After 90 000 ms without a matching device, discovery is reported as failed through a null
	 * discovery result.
	 */
	private static final long DISCOVER_DEVICE_TIMEOUT = 90 * 1000;
	/**
	 * This 5 000 ms limit applies only to the first device connection. The reconnect in
	 * checkConnectToDevice passes 60 000 ms.
	 */
	private static final long CONNECT_TO_DEVICE_TIMEOUT = 5 * 1000;

	/**
	 * Codes for mHandler. The obj field holds a Boolean for the capability, Wi-Fi and internet
	 * results, an Integer status for the profile write, and a device or null for the discovery and
	 * connect results.
	 */
	private static final int MESSAGE_GET_WIFI_CAPABILITIES_RESULT = 1;
	private static final int MESSAGE_SET_WIFI_TO_DEVICE_RESULT = 2;
	private static final int MESSAGE_CONNECT_WIFI_RESULT = 3;
	private static final int MESSAGE_DISCOVER_DEVICE_RESULT = 4;
	private static final int MESSAGE_DISCOVER_DEVICE_TIMEOUT = 5;

	/**
	 * When handled, this retries the device link check unless the setup timer has expired.
	 */
	private static final int MESSAGE_CHECK_CONNECT_TO_DEVICE = 6;

	private static final int MESSAGE_CONNECT_TO_DEVICE_RESULT = 7;
	private static final int MESSAGE_GET_INTERNET_AVAILABLE_RESULT = 8;
	private static final int MESSAGE_RECONNECT_TO_DEVICE_RESULT = 9;

	private View mRootView = null;
	private EasySetupActivity mActivity = null;
	/**
	 * Every error dialog gets this as its cancel action, which leaves the page through the
	 * activity's back handling.
	 */
	private final android.content.DialogInterface.OnClickListener mCancelRetryListener = new android.content.DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mActivity.onBackPressed();
		}
	};

	private EasySetupHelper mEasySetupHelper = null;
	/**
	 * Taken from the activity in onAttach. The adapter shows this list, and a row's position
	 * indexes straight into it.
	 */
	private List<EasySetupHelper.WifiInfo> mWifiInfoList;
	private ListView mListView = null;
	private WifiInfoListAdapter mListAdapter = null;
	private View mPageIndicator = null;

	private Dialog mProgressDialog = null;

	/**
	 * Set when a row is tapped. Each later step reads it for the SSID shown in messages and for
	 * the profile it sends.
	 */
	private EasySetupHelper.WifiInfo mSelectedWifi = null;
	private WifiPasswordDialog mPasswordDialog = null;

	public static final String EXTRA_FAILED_TO_CONNECT_WIFI_SSID = "extra_failed_to_connect_wifi_ssid";
	/**
	 * Either the text entered in the password dialog or "" for an open network. It is passed to
	 * the profile write, the Wi-Fi join and the pairing handoff.
	 */
	private String mPassword = null;
	/**
	 * Filled from the discovery result and used as the target of connectToDevice.
	 */
	private EasySetupHelper.IotDeviceInfo mDiscoveredDevice = null;

	/**
	 * Each mIs... flag is set when its step starts and cleared by the handler when that step's
	 * result arrives, so late or repeated results are ignored.
	 */
	private boolean mIsGettingWifiCapabilities = false;
	private final View.OnClickListener mOnConnectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The password is read before the chain starts because the profile write, the Wi-Fi
			// join and pairing all use it.
			mPassword = mPasswordDialog.getEnteredPassword();
			getWifiCapabilities();
		}
	};

	private final android.widget.AdapterView.OnItemClickListener mOnItemClickListener = new android.widget.AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The adapter must show this same list in the same order, or the tap picks the wrong
			// network.
			mSelectedWifi = mWifiInfoList.get(position);

			// With an attached activity, the page stops after handing over the chosen network. The
			// password dialog and the capability chain run only on the other branch.
			if(mActivity!=null){
				mActivity.showOverlay(true);
				mActivity.setPickedWifiInfo(mSelectedWifi);
				mActivity.onWifiEnsured();
			}
			else{ 
			
			// A secured network asks for a password first, and mOnConnectClickListener continues
			// from there. An open network goes on at once with an empty password.
			if (mSelectedWifi.needPassword) {
				mPasswordDialog = new WifiPasswordDialog(mActivity);
				mPasswordDialog.setSsid(mSelectedWifi.SSID,
						mSelectedWifi.getEncryptType());
				mPasswordDialog.setOnConnectClickListener(mOnConnectClickListener);
				mPasswordDialog.show();
			} else {
				mPassword = "";
				getWifiCapabilities();
			}
			}
		}
	};

	private boolean mIsSettingWifiProfile = false;
	private boolean mIsConnectingToWifi = false;
	private boolean mIsDiscoveringService = false;
	private boolean mIsConnectingToDevice = false;
	private boolean mIsGettingInternetAvailable = false;

	/**
	 * These step names are appended to progress and error text only when EasySetupHelper.debug is
	 * set, so the dialog shows which step is running or failed.
	 */
	private static final String CMD_GET_WIFI_CAPABILITIES = "\n(get wifi capabilities)";
	private static final String CMD_CONNECT_TO_WIFI = "\n(connect to wifi)";
	private static final String CMD_SET_WIFI_PROFILE = "\n(set wifi profile)";
	private static final String CMD_DISVOCER_SERVICE = "\n(discover device service)";
	private static final String CMD_CONNECT_TO_DEVICE = "\n(connect to device)";
	private static final String CMD_RECONNECT_TO_DEVICE = "\n(reconnect to device)";
	private static final String CMD_GET_INTERNET_AVAILABLE = "\n(get internet available)";

	/**
	 * Changed only when the capability result is non-null. Otherwise it keeps its earlier value,
	 * which starts as false.
	 */
	private boolean mIsDualMode = false;

	/**
	 * The no-argument Handler binds to the looper of the thread that creates this fragment.
	 * Background threads and helper callbacks post here, so all step changes and dialogs run on
	 * that thread.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Results that arrive after the activity has begun finishing, or after this page has
			// left it, are dropped, so no dialog or next step starts on a closing screen.
			if (mActivity.isFinishing() || !isAdded()) {
				return;
			}

			// These stay null and -1 when the setup timer has expired, so the error dialog then
			// gets no retry action.
			DialogInterface.OnClickListener retryListener = null;
			int retryResId = -1;
			String errorMsg;
			switch (msg.what) {
			case MESSAGE_GET_WIFI_CAPABILITIES_RESULT:
				// A result that arrives when no capability request is pending, such as a repeated
				// one, is dropped.
				if (!mIsGettingWifiCapabilities) {
					Log.w(TAG, "not getting wifi capabilities");
					return;
				}

				mIsGettingWifiCapabilities = false;
				// A null result still lets the chain continue to the profile write, with
				// mIsDualMode left unchanged.
				Boolean isDualMode = (Boolean) msg.obj;
				if (isDualMode != null) {
					mIsDualMode = isDualMode;
				}
				setWifiProfileToDevice();
				break;

			case MESSAGE_SET_WIFI_TO_DEVICE_RESULT:
				if (!mIsSettingWifiProfile) {
					Log.w(TAG, "not setting wifi profile");
					return;
				}
				mIsSettingWifiProfile = false;

				// Only status 200 moves on. For example, 500 shows the Wi-Fi failure dialog and
				// hides the progress dialog. The Integer is unboxed here.
				Integer resultCode = (Integer) msg.obj;
				if (resultCode == 200) {
					// restart the setup timer before waiting for the wifi connection
					mActivity.startSetupTimer();
					connectToWifi();
				} else {
					Log.i(TAG, "set Iot Device to Wifi " + mSelectedWifi.SSID
							+ " failed! error code: " + resultCode);
					showConnectWiFiFailedDialog(mSelectedWifi.SSID);
					setProgressDialogEnable(false, null);
				}
				break;

			case MESSAGE_CONNECT_WIFI_RESULT:
				if (!mIsConnectingToWifi) {
					Log.w(TAG, "not connecting to wifi");
					return;
				}
				mIsConnectingToWifi = false;

				Boolean result = (Boolean) msg.obj;
				// The value is true from onConnected. It is false from onTimedOut, or from
				// connectToWifi when the timer had already run out.
				if (result) {
					discoverDevice();
				} else {
					// Retry is offered only while setup time remains. Pressing it repeats just the
					// Wi-Fi join, not the earlier steps.
					if (!mActivity.isSetupTimeout()) {
						retryListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								connectToWifi();
							}
						};
						retryResId = R.string.retry_label;
					}

					Log.i(TAG, "connect to Wifi " + mSelectedWifi.SSID
							+ " failed!");
					errorMsg = getString(
							R.string.error_cannot_set_wifi_profile_to_device,
							mSelectedWifi.SSID);
					if (EasySetupHelper.debug) {
						errorMsg += CMD_CONNECT_TO_WIFI;
					}
					ErrorMessage.show(mActivity, errorMsg, retryResId,
							retryListener, android.R.string.cancel,
							mCancelRetryListener);
					setProgressDialogEnable(false, null);
				}
				break;

			case MESSAGE_DISCOVER_DEVICE_RESULT:
				if (!mIsDiscoveringService) {
					Log.w(TAG, "not discovering service");
					return;
				}
				mIsDiscoveringService = false;

				// The value is a device from onFound. It is null from the 90 s timeout or from
				// discoverDevice when the timer had expired.
				mDiscoveredDevice = (EasySetupHelper.IotDeviceInfo) msg.obj;
				if (mDiscoveredDevice != null) {
					connectToDevice();
				} else {
					if (!mActivity.isSetupTimeout()) {
						retryListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								discoverDevice();
							}
						};
						retryResId = R.string.retry_label;
					}
					Log.i(TAG, "discover device failed!");
					errorMsg = getString(
							R.string.error_cannot_set_wifi_profile_to_device,
							mSelectedWifi.SSID);
					if (EasySetupHelper.debug) {
						errorMsg += CMD_DISVOCER_SERVICE;
					}
					ErrorMessage.show(mActivity, errorMsg, retryResId,
							retryListener, android.R.string.cancel,
							mCancelRetryListener);
					setProgressDialogEnable(false, null);

				}
				// Discovery stops after success or failure. The flag, already cleared above, also
				// makes onFound ignore anything found later.
				mEasySetupHelper.stopDiscoverIotDevices();
				break;

			case MESSAGE_DISCOVER_DEVICE_TIMEOUT:
				// The timeout becomes a null discovery result, so success and failure handling
				// stay in one case. onFound removes this pending message when the device is found
				// first.
				Message message = mHandler.obtainMessage(
						MESSAGE_DISCOVER_DEVICE_RESULT, null);
				mHandler.sendMessage(message);
				break;

			case MESSAGE_CHECK_CONNECT_TO_DEVICE:
				// No branch here sets a retry action, so the dialog gets null and -1.
				if (!mActivity.isSetupTimeout())
					checkConnectToDevice();
				else {
					Log.i(TAG, "try to reconnect and timeout!!");
					errorMsg = getString(
							R.string.error_cannot_set_wifi_profile_to_device,
							mSelectedWifi.SSID);
					if (EasySetupHelper.debug) {
						errorMsg += CMD_RECONNECT_TO_DEVICE;
					}
					ErrorMessage.show(mActivity, errorMsg, retryResId,
							retryListener, android.R.string.cancel,
							mCancelRetryListener);
					setProgressDialogEnable(false, null);
				}
				break;

			case MESSAGE_CONNECT_TO_DEVICE_RESULT:
				if (!mIsConnectingToDevice) {
					Log.w(TAG, "not connecting to device");
					return;
				}

				mIsConnectingToDevice = false;

				// The value is the device from onConnected. It is null from onError, or from
				// connectToDevice after the timer ran out.
				if (msg.obj != null) {
					// connected
					mActivity.onPairingDevice(mSelectedWifi, mPassword, false);
				} else {
					if (!mActivity.isSetupTimeout()) {
						retryListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								connectToDevice();
							}
						};
						retryResId = R.string.retry_label;
					}

					Log.i(TAG, "connect to device failed!");
					errorMsg = getString(
							R.string.error_cannot_set_wifi_profile_to_device,
							mSelectedWifi.SSID);
					if (EasySetupHelper.debug) {
						errorMsg += CMD_CONNECT_TO_DEVICE;
					}
					ErrorMessage.show(mActivity, errorMsg, retryResId,
							retryListener, android.R.string.cancel,
							mCancelRetryListener);
					setProgressDialogEnable(false, null);
				}
				break;

			case MESSAGE_RECONNECT_TO_DEVICE_RESULT:
				if (!mIsConnectingToDevice) {
					Log.w(TAG, "not reconnecting to device");
					return;
				}

				mIsConnectingToDevice = false;

				// After a successful reconnect, the page checks internet access. A failed
				// reconnect tries the link check again right away, and this repeats until the
				// setup timer expires.
				if (msg.obj != null) {
					// reconnected
					getInternetAvailable();

				} else {
					if (!mActivity.isSetupTimeout())
						checkConnectToDevice();
					else {
						Log.i(TAG, "reconnect to device failed and timeout!!");
						errorMsg = getString(
								R.string.error_cannot_set_wifi_profile_to_device,
								mSelectedWifi.SSID);
						if (EasySetupHelper.debug) {
							errorMsg += CMD_RECONNECT_TO_DEVICE;
						}
						ErrorMessage.show(mActivity, errorMsg, retryResId,
								retryListener, android.R.string.cancel,
								mCancelRetryListener);
						setProgressDialogEnable(false, null);
					}
				}
				break;

			case MESSAGE_GET_INTERNET_AVAILABLE_RESULT:
				mIsGettingInternetAvailable = true;
				if (!mIsGettingInternetAvailable) {
					Log.w(TAG, "not getting internet available");
					return;
				}

				mIsGettingInternetAvailable = false;

				// Both a null result and false count as unavailable.
				Boolean isAvailable = (Boolean) msg.obj;
				if (isAvailable != null && isAvailable) {
					// connected
					mActivity.onPairingDevice(mSelectedWifi, mPassword, false);
				} else {
					// While setup time remains, the internet check is repeated every 3 000 ms on
					// this handler. onDestroy removes a repeat that is still pending.
					if (!mActivity.isSetupTimeout())
						postDelayed(new Runnable() {
							public void run() {
								getInternetAvailable();
							}
						}, 3000);
					else {
						Log.i(TAG, "get internet available failed and timeout!!");
						errorMsg = getString(
								R.string.error_cannot_set_wifi_profile_to_device,
								mSelectedWifi.SSID);
						if (EasySetupHelper.debug) {
							errorMsg += CMD_GET_INTERNET_AVAILABLE;
						}
						ErrorMessage.show(mActivity, errorMsg, retryResId,
								retryListener, android.R.string.cancel,
								mCancelRetryListener);
						setProgressDialogEnable(false, null);
					}
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Turns the helper's Wi-Fi join outcome into a MESSAGE_CONNECT_WIFI_RESULT carrying true or
	 * false.
	 */
	private final EasySetupHelper.OnConnectWifiListener mOnConnectWifiListener = new EasySetupHelper.OnConnectWifiListener() {
		@Override
		public void onTimedOut() {
			Log.e(TAG, "connect to wifi timeout!");

			Message message = mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, false);
			mHandler.sendMessage(message);
		}

		@Override
		public void onConnected() {
			Log.i(TAG, "connected to wifi");

			Message message = mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, true);
			mHandler.sendMessage(message);
		}
	};

	private final EasySetupHelper.OnDiscoveryListener mDeviceDiscoveryListener = new EasySetupHelper.OnDiscoveryListener() {
		@Override
		public void onLost(EasySetupHelper.IotDeviceInfo device) {
		}

		@Override
		public void onFound(EasySetupHelper.IotDeviceInfo device) {
			// A device counts only while discovery is running, when it is not a hotspot entry, and
			// when its name equals the device picked earlier in the activity.
			if (mIsDiscoveringService) {
				Log.i(TAG, "onFound device name: " + device.name);

				if (!device.isHotSpot) {
					if (device.name.equals(mActivity.getSelectedDevice().name)) {
						Log.i(TAG, "onFound selected device");

						// The pending timeout is removed so it cannot later post a second, null
						// discovery result.
						mHandler.removeMessages(MESSAGE_DISCOVER_DEVICE_TIMEOUT);
						Message message = mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_RESULT, device);
						mHandler.sendMessage(message);
					}
				}
			}
		}
	};

	/**
	 * Listener for the first connection. Both callbacks forward only while a connection attempt is
	 * flagged.
	 */
	private final EasySetupHelper.OnConnectToIotDeviceListener mConnectToIotDevice = new EasySetupHelper.OnConnectToIotDeviceListener() {
		@Override
		public void onError(EasySetupHelper.IotDeviceInfo device, int errorCode) {
			if (mIsConnectingToDevice) {
				Log.e(TAG, "connect to device timeout!!");
				Message message = mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, null);
				mHandler.sendMessage(message);
			}
		}

		@Override
		public void onConnected(EasySetupHelper.IotDeviceInfo device) {
			if (mIsConnectingToDevice) {
				Log.i(TAG, "device connected");

				Message message = mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, device);
				mHandler.sendMessage(message);
			}
		}
	};

	/**
	 * Works the same way but posts the reconnect result, so success leads to the internet check
	 * rather than straight to pairing.
	 */
	private final EasySetupHelper.OnConnectToIotDeviceListener mReConnectToIotDevice = new EasySetupHelper.OnConnectToIotDeviceListener() {
		@Override
		public void onError(EasySetupHelper.IotDeviceInfo device, int errorCode) {
			if (mIsConnectingToDevice) {
				Log.e(TAG, "connect to device timeout!!");

				Message message = mHandler.obtainMessage(MESSAGE_RECONNECT_TO_DEVICE_RESULT, null);
				mHandler.sendMessage(message);
			}
		}

		@Override
		public void onConnected(EasySetupHelper.IotDeviceInfo device) {
			if (mIsConnectingToDevice) {
				Log.i(TAG, "device connected");

				Message message = mHandler.obtainMessage(MESSAGE_RECONNECT_TO_DEVICE_RESULT, device);
				mHandler.sendMessage(message);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an EasySetupActivity, or this cast throws ClassCastException.
		mActivity = (EasySetupActivity) activity;
		mEasySetupHelper = EasySetupHelper.getInstance(activity);
		// The list is fetched once here. onStart only refreshes the rows that show it.
		mWifiInfoList = mActivity.getWifiList();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.ezsetup_frag_select_wifi,
				container, false);
		setHasOptionsMenu(true);
		return mRootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mActivity.setTitle(R.string.select_wifi_title);
		mPageIndicator = mRootView.findViewById(R.id.page_indicator);
		mActivity.setupProgressIndicator(mPageIndicator, 3);

		mListAdapter = new WifiInfoListAdapter(mActivity);
		mListAdapter.setWifiList(mWifiInfoList);
		mListView = (ListView) mRootView.findViewById(R.id.list);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(mOnItemClickListener);

		Bundle bundle = getArguments();
		// A non-empty failed SSID in the arguments shows the failure dialog. Blanking it
		// afterwards means a later onActivityCreated with the same arguments does not show it
		// again.
		if (bundle != null
				&& !TextUtils.isEmpty(bundle
						.getString(EXTRA_FAILED_TO_CONNECT_WIFI_SSID))) {
			showConnectWiFiFailedDialog(bundle
					.getString(EXTRA_FAILED_TO_CONNECT_WIFI_SSID));
			bundle.putString(EXTRA_FAILED_TO_CONNECT_WIFI_SSID, "");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Redraws the rows each time the page starts, so they match the shared list's current
		// contents.
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pending steps and retries end with the page, and so does a discovery under way.
		mHandler.removeCallbacksAndMessages(null);
		mEasySetupHelper.stopDiscoverIotDevices();
	}

	private void showConnectWiFiFailedDialog(String ssid) {
		if(mActivity!=null){
			mActivity.showAlertDialog(mActivity.getString(R.string.error_cannot_connect_device_to_wifi, ssid), new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mActivity.dismissDialog();
				}
			}, null);
		}
		else{
			new AlertDialog.Builder(mActivity, R.style.Theme_AppCompat_Light_Dialog_Alert)
			.setMessage(
					mActivity.getString(
							R.string.error_cannot_connect_device_to_wifi,
							ssid))
			.setPositiveButton(android.R.string.ok, null).show();
		}
	}

	/**
	 * Starts the chain. The flag is set before the thread starts so that its result is not dropped
	 * by the handler's guard.
	 */
	private void getWifiCapabilities() {
		mIsGettingWifiCapabilities = true;
		new GetWifiCapabilitiesThread().start();

		String debugMsg = getString(R.string.easysetup_progress,
				mSelectedWifi.SSID) + "(0%)";
		if (EasySetupHelper.debug) {
			debugMsg += CMD_GET_WIFI_CAPABILITIES;
		}
		setProgressDialogEnable(true, debugMsg);

	}

	private class GetWifiCapabilitiesThread extends Thread {
		@Override
		public void run() {
			super.run();
			// This blocking call, limited to 60 000 ms, runs off the handler's thread. Its result
			// may be null, which the handler allows.
			Boolean result = mEasySetupHelper.getWifiCapabilitiesOfIotDevice(60 * 1000);
			Message msg = mHandler.obtainMessage(MESSAGE_GET_WIFI_CAPABILITIES_RESULT,result);
			mHandler.sendMessage(msg);
		}
	}

	private void setWifiProfileToDevice() {
		mIsSettingWifiProfile = true;
		// The network and password are captured when the thread is built, so later changes to the
		// fields do not affect a write already under way.
		new SetWifiProfileToDeviceThread(mSelectedWifi, mPassword).start();

		String debugMsg = getString(R.string.easysetup_progress,
				mSelectedWifi.SSID) + "(10%)";
		if (EasySetupHelper.debug) {
			debugMsg += CMD_SET_WIFI_PROFILE;
		}
		setProgressDialogEnable(true, debugMsg);
	}

	private class SetWifiProfileToDeviceThread extends Thread {
		/**
		 * This shadows the fragment's mPassword and holds the value passed at construction.
		 */
		private String mPassword;

		private EasySetupHelper.WifiInfo mWifiInfo;

		public SetWifiProfileToDeviceThread(EasySetupHelper.WifiInfo wifiInfo, String password) {
			mWifiInfo = wifiInfo;
			mPassword = password;
		}

		@Override
		public void run() {
			super.run();
			int resultCode = mEasySetupHelper.setWifiProfileOfIotDevice(
					mWifiInfo, mPassword, 60 * 1000);
			Message msg = mHandler.obtainMessage(
					MESSAGE_SET_WIFI_TO_DEVICE_RESULT, resultCode);
			mHandler.sendMessage(msg);
		}
	}

	private void connectToWifi() {
		mIsConnectingToWifi = true;
		// If the timer has already expired, the step posts a failure at once instead of joining,
		// and the handler then offers no retry.
		if (!mActivity.isSetupTimeout()) {
			mEasySetupHelper.connectToWifiNetwork(mSelectedWifi, mPassword,
					mOnConnectWifiListener, 60 * 1000);

			String debugMsg = getString(R.string.easysetup_progress,
					mSelectedWifi.SSID) + "(50%)";
			if (EasySetupHelper.debug) {
				debugMsg += CMD_CONNECT_TO_WIFI;
			}
			setProgressDialogEnable(true, debugMsg);
		}
		else {
			Log.e(TAG, "reach 2 minutes timeout!");

			Message message = mHandler.obtainMessage(MESSAGE_CONNECT_WIFI_RESULT, false);
			mHandler.sendMessage(message);
		}
	}

	private void discoverDevice() {
		mIsDiscoveringService = true;
		// Discovery is started and its 90 s timeout is scheduled in one place, so a retry from the
		// error dialog re-arms the timeout too.
		if (!mActivity.isSetupTimeout()) {
			mEasySetupHelper.startDiscoverIotDevices(mDeviceDiscoveryListener);

			String debugMsg = getString(R.string.easysetup_progress,
					mSelectedWifi.SSID) + ".(70%)";
			if (EasySetupHelper.debug) {
				debugMsg += CMD_DISVOCER_SERVICE;
			}
			setProgressDialogEnable(true, debugMsg);

			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_TIMEOUT),
					DISCOVER_DEVICE_TIMEOUT);
		} else {
			Log.e(TAG, "reach 2 minutes timeout!");

			Message message = mHandler.obtainMessage(MESSAGE_DISCOVER_DEVICE_RESULT, null);
			mHandler.sendMessage(message);
		}
	}

	private void connectToDevice() {
		mIsConnectingToDevice = true;
		// The connection uses the 5 s limit. An expired timer posts a null result, which reaches
		// the failure branch without a retry.
		if (!mActivity.isSetupTimeout()) {
			mEasySetupHelper.connectToIotDevice(mDiscoveredDevice,
					mConnectToIotDevice, CONNECT_TO_DEVICE_TIMEOUT);
			String debugMsg = getString(R.string.easysetup_progress,
					mSelectedWifi.SSID) + "(90%)";
			if (EasySetupHelper.debug) {
				debugMsg += CMD_CONNECT_TO_DEVICE + "\n "
						+ mDiscoveredDevice.ipv4 + ":"
						+ mDiscoveredDevice.port;
			}
			setProgressDialogEnable(true, debugMsg);
		} else {
			Log.e(TAG, "reach 2 minutes timeout!");

			Message message = mHandler.obtainMessage(MESSAGE_CONNECT_TO_DEVICE_RESULT, null);
			mHandler.sendMessage(message);
		}
	}

	/**
	 * If the helper still reports a link to the device, the page goes straight to the internet
	 * check. Otherwise it reconnects to the helper's last connected device with a 60 000 ms limit
	 * through mReConnectToIotDevice.
	 */
	private void checkConnectToDevice() {
		if (!mEasySetupHelper.isConnectToDevice()) {
			mIsConnectingToDevice = true;
			mEasySetupHelper.connectToIotDevice(
					mEasySetupHelper.getConnectedIotDevice(),
					mReConnectToIotDevice, 60 * 1000);
			String debugMsg = getString(R.string.easysetup_progress,
					mSelectedWifi.SSID) + "(60%)";
			if (EasySetupHelper.debug) {
				debugMsg += CMD_RECONNECT_TO_DEVICE;
			}
			setProgressDialogEnable(true, debugMsg);
		} else {
			getInternetAvailable();
		}
	}

	/**
	 * The internet check runs on its own thread. A failed answer is retried every 3 s by the
	 * handler until the setup timer expires.
	 */
	private void getInternetAvailable() {
		mIsGettingInternetAvailable = true;
		new GetInternetAvailableThread().start();
		String debugMsg = getString(R.string.easysetup_progress, mSelectedWifi.SSID) + "(90%)";
		if (EasySetupHelper.debug)
			debugMsg += CMD_GET_INTERNET_AVAILABLE;
		setProgressDialogEnable(true, debugMsg);

	}

	private class GetInternetAvailableThread extends Thread {
		@Override
		public void run() {
			super.run();
			Boolean result = mEasySetupHelper.getInternetAvailableOfIotDevice(60 * 1000);
			Message msg = mHandler.obtainMessage(MESSAGE_GET_INTERNET_AVAILABLE_RESULT, result);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * When enabled, this logs the text, hides the activity overlay and shows the progress dialog
	 * with that text. When disabled, it dismisses the dialog, which every failure branch does
	 * after showing its error.
	 */
	public void setProgressDialogEnable(boolean enable, String message) {
		if(enable){
			EasySetupActivity.logHelper(Log.DEBUG, "setProgressDialogEnable:"+message);
			mActivity.showOverlay(false);
			mActivity.setProgressDialogEnable(true,message,null);
		}
		else{
			mActivity.dismissProgressDialog();
		}
	}

}
