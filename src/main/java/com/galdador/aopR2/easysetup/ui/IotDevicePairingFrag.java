/*
 * Drives the pairing step of device setup. The user confirms a device name while the SDK
 * initialises. Once both are done, three worker threads run in order: one reads the device's
 * hardware info, one gets a pairing token for it (asking for a passcode or password if the SDK
 * requires one), and one sends the token and name to the device. Each worker posts its result to
 * mHandler. mHandler updates the UI and starts the next step. In-flight flags drop stale results,
 * and the activity's setup timer turns a late step into a failure.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galdador.airmonitor.R;
import com.galdador.aop.exception.AcerCloudException;
import com.galdador.aop.exception.AcerCloudIOException;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.easysetup.EasySetupHelper;
import com.galdador.aopR2.easysetup.SdkHelper;

public class IotDevicePairingFrag extends Fragment {

	private static final String TAG = IotDevicePairingFrag.class.getSimpleName();
	
    /**
     * Step markers appended to progress and error texts only when EasySetupHelper.debug is set, so
     * the message shows which request was running.
     */
    private static final String CMD_GET_HARDWARE_INFO = "\n(get hardware info)";
	private static final String CMD_GET_PAIRING_TOKEN = "\n(get pairing token)";
	private static final String CMD_SET_PAIRING_TOKEN = "\n(set pairing token)";
	
	/**
	 * Message codes for mHandler; each worker thread ends by posting one of these, with its result
	 * in msg.obj.
	 */
	private static final int MESSAGE_GET_HARDWARE_INFO_RESULT = 1;
	private static final int MESSAGE_GET_PARING_TOKEN_RESULT = 2;
	private static final int MESSAGE_GET_PARING_TOKEN_NEED_PASSWORD = 3;
	private static final int MESSAGE_GET_PARING_TOKEN_PASSWORD_ERROR = 4;
	private static final int MESSAGE_GET_PARING_TOKEN_EXCEPTION = 5;
	private static final int MESSAGE_PARING_RESULT = 6;

	/**
	 * Created in onAttach, initialised in onCreate and released in onDestroy; it also supplies the
	 * account name used for the password dialog and for the final pairing request.
	 */
	private SdkHelper           mSdkHelper;

	private View mRootView = null;

	// enter device name view
	private View     mEnterDeviceNameView = null;
	/**
	 * First step: the name editor and the Next button, which starts the pairing flow.
	 */
	private EditText mDeviceNameEditor = null;
	private TextView mNextBtn = null;

	// enter passcode view
	private View      mEnterPasscodeView = null;
	private TextView  mEnterPasscodeTitle = null;
	/**
	 * Four passcode boxes: PasscodeTextWatcher moves focus along them and mOnKeyListener joins
	 * their texts into mPassword on Enter.
	 */
	private EditText[] mPasscodeEditor = new EditText[4];
	private ProgressBar mPasscodeProgressBar = null;

	/**
	 * Set in onAttach and nulled in onDetach; mHandler ignores every message while it is null or
	 * finishing.
	 */
	private EasySetupActivity mActivity = null;

	/**
	 * Cancel action for failure dialogs: reports the cancel to the activity, hides the progress
	 * dialog and finishes the activity, so the setup ends rather than going back a step.
	 */
	private final DialogInterface.OnClickListener mCancelRetryListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			mActivity.onCancelPairingDevice();
			mActivity.setProgressDialogEnable(false, null, null);
			mActivity.finish();
		}};
	private EasySetupHelper mEasySetupHelper = null;
	/**
	 * Values handed between steps: mHWInfo from step one feeds getPairingToken, and mPairingToken
	 * from step two feeds setPairingToken; retries reuse whatever is stored here.
	 */
	private EasySetupHelper.HardwareInfo    mHWInfo;
	private String mPassword = null;
	private String mDeviceName = null;
	private String mPairingToken;

	/**
	 * Each flag is set when its step starts and cleared when its result is handled. A result that
	 * arrives while its flag is false is logged and dropped, so a duplicate or late message cannot
	 * start the next step twice.
	 */
	private boolean mIsGettingHardwareInfo = false;
	private boolean mIsGettingPairingToken = false;
	private boolean mIsSettingPairingToken = false;

    /**
     * Handles all UI work for worker results on the looper of the thread that built the fragment.
     * The early return stops late messages from touching views once the activity is gone.
     */
    Handler mHandler = new Handler() {
        
        public void handleMessage(Message msg) {

            super.handleMessage(msg);

            if(mActivity == null || mActivity.isFinishing()){
                return;
            }

            String errMsg;
            DialogInterface.OnClickListener confirmListener = null;
            // Stay -1 and null unless a failure branch sees that the setup timer has not expired;
            // only then are a retry label and listener passed to ErrorMessage.show.
            int confirmButtonStringResId = -1;

            switch (msg.what) {

                case MESSAGE_GET_HARDWARE_INFO_RESULT:
                	if(!mIsGettingHardwareInfo){
                		Log.w(TAG, "not getting hardware info");
                		break;
                	}
                	mIsGettingHardwareInfo = false;

                	mHWInfo = (EasySetupHelper.HardwareInfo) msg.obj;

                	// Success goes straight to the token step, which reads the mHWInfo just
                	// stored.
                	if(mHWInfo != null){
                		getPairingToken();
                	}else{

                		if(!mActivity.isSetupTimeout()){
                			confirmListener = mRetryGetHWInfoListener;
                    		confirmButtonStringResId = R.string.retry_label;
                    	}

                    	Log.i(TAG, "Get hardware info from device failed!");

                    	// Re-reads the name from the editor so the error text names what the user
                    	// typed.
                    	mDeviceName = mDeviceNameEditor.getEditableText().toString();
    					errMsg = mActivity.getString(R.string.error_cannot_set_wifi_profile_to_device, mDeviceName);
    					errMsg = errMsg+"(022)";
    					if(EasySetupHelper.debug){
                    		errMsg = errMsg+CMD_GET_HARDWARE_INFO;
                    	}
    					ErrorMessage.show(mActivity, errMsg, confirmButtonStringResId, confirmListener, android.R.string.cancel, mCancelRetryListener);

    					mActivity.setProgressDialogEnable(false, null, null);

    					// Puts the first step back into an editable state after the failure.
    					mDeviceNameEditor.setEnabled(true);
    					mNextBtn.setEnabled(true);
    					mNextBtn.setText(R.string.enter_device_name_next);

    					mNextBtn.performClick();
                	}
                    break;

                case MESSAGE_GET_PARING_TOKEN_RESULT:
                	if(!mIsGettingPairingToken){
                		Log.w(TAG, "not getting pairing token");
                		break;
                	}
                	mIsGettingPairingToken = false;

                	// A null token covers a timeout posted by getPairingToken and any token
                	// exception that the worker thread does not turn into its own message.
                	mPairingToken = (String) msg.obj;

                	if(mPairingToken != null){
                		setPairingToken();
                	}else{

                		if(!mActivity.isSetupTimeout()){
                			confirmListener = mRetryGetParingTokenListener;
                    		confirmButtonStringResId = R.string.retry_label;
                    	}

                    	Log.i(TAG, "Get paring token failed!");

                    	errMsg = mActivity.getString(R.string.error_cannot_paring_device);
    					errMsg = mActivity.getString(R.string.error_cannot_set_wifi_profile_to_device, mDeviceName);

    					if(EasySetupHelper.debug){
                    		errMsg = errMsg+CMD_GET_PAIRING_TOKEN;
                    	}
    					errMsg = errMsg+"(023)";
    					ErrorMessage.show(mActivity, errMsg, confirmButtonStringResId, confirmListener, android.R.string.cancel, mCancelRetryListener);

    					mActivity.setProgressDialogEnable(false, null, null);
    					mPasscodeProgressBar.setVisibility(View.GONE);
    					mDeviceNameEditor.setEnabled(true);
    					mNextBtn.setEnabled(true);
    					mNextBtn.setText(R.string.enter_device_name_next);

    					mNextBtn.performClick();
                	}
                    break;

                // The SDK wants a passcode: hides the name view, shows the four boxes and focuses
                // the first. The focus listener is attached before requestFocus so that the
                // keyboard opens for this focus change.
                case MESSAGE_GET_PARING_TOKEN_NEED_PASSWORD:
                	errMsg = mActivity.getString(R.string.user_password_label);
                	mActivity.setProgressDialogEnable(false, null, null);

                	mEnterDeviceNameView.setVisibility(View.GONE);
                	mEnterPasscodeView.setVisibility(View.VISIBLE);

        			mPasscodeEditor[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {

        				@Override
        				public void onFocusChange(View v, boolean hasFocus) {
        					if (hasFocus) {
        						// Posting defers showSoftInput until the focus change has settled;
        						// the getActivity check skips it if the fragment was detached
        						// meanwhile.
        						mPasscodeEditor[0].post(new Runnable() {

        							@Override
        							public void run() {
        								if(getActivity() != null){
        									InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        									imm.showSoftInput(mPasscodeEditor[0], InputMethodManager.SHOW_IMPLICIT);
        								}
        							}
        						});
        					}

        				}
        			});
        			mPasscodeEditor[0].requestFocus();
                    break;

                // Wrong password: opens the password dialog with the error text, and its confirm
                // button requests the token again with the new password.
                case MESSAGE_GET_PARING_TOKEN_PASSWORD_ERROR:
                	errMsg = mActivity.getString(R.string.user_password_error);
                	showPasswordDialog(errMsg);
                    break;

                // Reached only in debug builds, with text built by the worker. OK uses the cancel
                // action, so the setup ends. The flag is cleared here because no token result will
                // follow.
                case MESSAGE_GET_PARING_TOKEN_EXCEPTION:
                	errMsg = (String) msg.obj;
                	errMsg = errMsg + "(023)";

                	new AlertDialog.Builder(mActivity)
    				.setTitle(android.R.string.dialog_alert_title)
    				.setMessage(errMsg)
    				.setPositiveButton(android.R.string.ok, mCancelRetryListener)
    				.show();
                	mActivity.setProgressDialogEnable(false, null, null);

                	mIsGettingPairingToken = false;

                	break;
                	
                // Final step; msg.obj carries a boxed Boolean from the worker or from
                // setPairingToken's timeout path.
                case MESSAGE_PARING_RESULT:
                	if(!mIsSettingPairingToken){
                		Log.w(TAG, "not setting pairing token");
                		break;
                	}
                	mIsSettingPairingToken = false;
                	
                    boolean result = (Boolean) msg.obj;

                	// The activity records the chosen name before it is told that pairing
                	// succeeded.
                	if(result){
                		// tag device new name
                		mActivity.setDeviceNewName(mDeviceName);

                		mActivity.onDevicePared();
                	}else{
                		if(!mActivity.isSetupTimeout()){
                			confirmListener = mRetryParingListener;
                    		confirmButtonStringResId = R.string.retry_label;
                    	}

                    	Log.i(TAG, "Paring device failed!");

						errMsg = mActivity.getString(R.string.error_cannot_paring_device);
    					errMsg = mActivity.getString(R.string.error_cannot_set_wifi_profile_to_device, mDeviceName);
						if(EasySetupHelper.debug){
							errMsg = errMsg+CMD_SET_PAIRING_TOKEN;
						}
						errMsg = errMsg+"(024)";
						ErrorMessage.show(mActivity, errMsg, confirmButtonStringResId, confirmListener, android.R.string.cancel, mCancelRetryListener);

						mDeviceNameEditor.setEnabled(true);
						mNextBtn.setEnabled(true);
						mNextBtn.setText(R.string.enter_device_name_next);

						mNextBtn.performClick();
                	}

                	// Runs for both outcomes, so the progress dialog and passcode spinner are
                	// hidden either way.
                	mActivity.setProgressDialogEnable(false, null, null);
                	mPasscodeProgressBar.setVisibility(View.GONE);

                	break;

                default:
                    break;
            }
        }
    };

	/**
	 * Kept in fields so their confirm listeners can read what the user entered.
	 */
	private UserPasswordDialog mPasswordDialog;

	private EditDeviceNameDialog mEditDeviceNameDialog;

	/**
	 * On Enter key-up in any passcode box, joins the boxes in order. The first empty box stops the
	 * loop and resets mPassword, so a partial code is never sent. For example, "1","2","","4"
	 * stops at index 2 and leaves mPassword as "". It returns false in every case, so key events
	 * also reach the default handling.
	 */
	private final View.OnKeyListener mOnKeyListener = new View.OnKeyListener(){

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {

			if(event.getAction() == KeyEvent.ACTION_UP){
				if(keyCode == KeyEvent.KEYCODE_ENTER){

					boolean isAllPasscodeFilled = true;
					mPassword = "";

					for(EditText editor : mPasscodeEditor){
						if(editor.getEditableText().length() == 0){
							isAllPasscodeFilled = false;
							break;
						}
						mPassword = mPassword + editor.getEditableText().toString();
					}

					if(isAllPasscodeFilled){
						getPairingToken();
						mPasscodeProgressBar.setVisibility(View.VISIBLE);
					}else{
						mPassword = "";
					}
					return false;
				}else{
					return false;
				}
			}else{
				return false;
			}
		}};
	/**
	 * Each retry listener reruns only the step that failed, using the values already stored in the
	 * fields.
	 */
	private final DialogInterface.OnClickListener mRetryGetHWInfoListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			getHardwareInfo();
		}};
	private final DialogInterface.OnClickListener mRetryGetParingTokenListener = new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {
			getPairingToken();
		}
	};
	
	private final DialogInterface.OnClickListener mRetryParingListener = new DialogInterface.OnClickListener(){
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			setPairingToken();
		}};
	/**
	 * Together these start the hardware step after both SDK init and name entry, whichever
	 * finishes last. The Next click starts it only if init has reported, and the init callback
	 * starts it only if a name was entered.
	 */
	private boolean mIsSdkInited = false;
	private boolean mIsDeviceNameEntered = false;

	/**
	 * Acts only while mIsDeviceNameEntered is false. It sets the flag here and nothing in this
	 * class resets it, so later clicks only log.
	 */
	private final View.OnClickListener OnNextBtnClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v) {
			Log.d(TAG, "OnNextBtnClickListener."+mIsDeviceNameEntered);
			if(!mIsDeviceNameEntered){
				Log.d(TAG, "OnNextBtnClickListener");
				mDeviceName = mDeviceNameEditor.getEditableText().toString();

				mIsDeviceNameEntered = true;
				if(mIsSdkInited){
					getHardwareInfo();
				}

				mDeviceNameEditor.setEnabled(false);
				mNextBtn.setEnabled(false);
				mNextBtn.setText(R.string.enter_device_name_processing);
				// The editor is now disabled, so the soft keyboard is hidden.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mDeviceNameEditor.getWindowToken(), 0);
			}
		}

	};

	/**
	 * The IME Done action on the name editor shows a toast for an empty name. Otherwise it takes
	 * the same path as Next by calling that listener directly with a null view, which the listener
	 * never reads. It returns true so that Done is consumed.
	 */
	private final TextView.OnEditorActionListener mOnEditorActionListener = new TextView.OnEditorActionListener(){

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean consumed = false;
			if(actionId == EditorInfo.IME_ACTION_DONE){
				if(mDeviceNameEditor.length() == 0){
					Toast.makeText(mActivity,R.string.error_device_name_empty, Toast.LENGTH_SHORT).show();
				}else{
					OnNextBtnClickListener.onClick(null);
				}
				consumed = true;
			}
			return consumed;
		}};

    /**
     * Runs after onAttach, so mActivity and mSdkHelper are already set. It shows a waiting dialog
     * until the SDK init callback arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mActivity.setProgressDialogEnable(true, getString(R.string.waiting_byoc_data), null);
        mSdkHelper.initSDK(new CcdiClient.OnSDKInitListener(){

			@Override
			public void onResult(int result) {
				mIsSdkInited = true;
				// Zero means success. Any other result shows an alert with the "(021)" suffix and
				// the SDK result code appended, and its button finishes the activity.
				if(result == 0){
					Log.d(TAG, "initSDK");
					if(mIsDeviceNameEntered){
						getHardwareInfo();
					}
				}else{
					String errorMessage = mActivity.getString(R.string.error_cannot_set_wifi_profile_to_device, mDeviceName);
					errorMessage=errorMessage+"(021)";
					errorMessage=errorMessage+String.valueOf(result);

					mActivity.showAlertDialog(errorMessage,
							new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							mActivity.finish();
						}}, null);
				}

			}});
    }

	/**
	 * Casts the host, so this fragment only works inside EasySetupActivity; other hosts raise
	 * ClassCastException.
	 */
	public void onAttach(Activity activity){
		super.onAttach(activity);
		mActivity = (EasySetupActivity)activity;
		mEasySetupHelper = EasySetupHelper.getInstance(activity);
		mSdkHelper = new SdkHelper(mActivity);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		mRootView = inflater.inflate(R.layout.ezsetup_frag_iot_pairing, container, false);

		return mRootView;
	}

	/**
	 * Binds views from mRootView, which onCreateView has just inflated. The second setTitle
	 * replaces the first.
	 */
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);
		mActivity.setTitle(R.string.enter_device_name_title);
		mActivity.setTitle(R.string.aop_wifi_setup_step4);

		mEnterDeviceNameView = mRootView.findViewById(R.id.enter_device_name_view);
		mDeviceNameEditor = (EditText) mRootView.findViewById(R.id.device_name_editor);
		// Enables Next only for a non-empty name and then clicks it at once, so any non-empty text
		// in the editor immediately enters the flow.
		mDeviceNameEditor.addTextChangedListener(new TextWatcher(){

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				mNextBtn.setEnabled(s.toString().length()>0);
				if(mNextBtn.isEnabled()){
					mNextBtn.performClick();
				}
			}});

		mDeviceNameEditor.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (hasFocus) {
					mDeviceNameEditor.post(new Runnable() {

						@Override
						public void run() {
							if(getActivity() != null){
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(mDeviceNameEditor, InputMethodManager.SHOW_IMPLICIT);
							}
						}
					});
				} else {
					// Copied into a final local so the posted runnable can read the view that lost
					// focus.
					final View tmpView = v;
					mDeviceNameEditor.post(new Runnable() {

						@Override
						public void run() {
							if(getActivity() != null){
								InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(tmpView.getWindowToken(), 0);
							}
						}
					});

				}

			}
		});
		mDeviceNameEditor.setOnEditorActionListener(mOnEditorActionListener);

		// Must be bound before setText below, because the text watcher reads mNextBtn on that
		// first change.
		mNextBtn = (TextView) mRootView.findViewById(R.id.next_btn);
		mNextBtn.setEnabled(false);
		mNextBtn.setOnClickListener(OnNextBtnClickListener);

		// Prefilling with the connected device's name fires the watcher above; a non-empty name
		// therefore triggers Next without user input.
		mDeviceNameEditor.setText(mEasySetupHelper.getConnectedIotDevice().name);
		mDeviceName = mEasySetupHelper.getConnectedIotDevice().name;

		mEnterPasscodeView = mRootView.findViewById(R.id.enter_passcode_view);
		mEnterPasscodeTitle = (TextView) mRootView.findViewById(R.id.enter_passcode_title);
		// The passcode title is formatted with the connected device's name.
		mEnterPasscodeTitle.setText(mActivity.getString(R.string.enter_passcode_description, mEasySetupHelper.getConnectedIotDevice().name));

		mPasscodeEditor[0] = (EditText) mRootView.findViewById(R.id.code_first);
		mPasscodeEditor[1] = (EditText) mRootView.findViewById(R.id.code_second);
		mPasscodeEditor[2] = (EditText) mRootView.findViewById(R.id.code_third);
		mPasscodeEditor[3] = (EditText) mRootView.findViewById(R.id.code_forth);

		// Each watcher gets its box index so it knows which box comes next.
		for(int i = 0 ; i<mPasscodeEditor.length ; i++){
			mPasscodeEditor[i].addTextChangedListener(new PasscodeTextWatcher(i));
			mPasscodeEditor[i].setOnKeyListener(mOnKeyListener);
		}

		mPasscodeProgressBar = (ProgressBar) mRootView.findViewById(R.id.passcode_progressbar);
		// Tints the indeterminate spinner with the setup colour.
		mPasscodeProgressBar.getIndeterminateDrawable().setColorFilter(mActivity.getResources().getColor(R.color.ezsetup_progressbar), PorterDuff.Mode.SRC_IN);

		mActivity.setupProgressIndicator(mRootView.findViewById(R.id.page_indicator), 4);

		Log.i(TAG, "start to monitor selected device, may update sskey");
		// Watching starts with no callback here and is stopped in onDestroy.
		mEasySetupHelper.startDiscoverIotDevices(null);
	}

	/**
	 * Undoes onCreate's SDK init and onActivityCreated's discovery.
	 */
	public void onDestroy(){
		super.onDestroy();
		mSdkHelper.deInitSDK();
		Log.i(TAG, "stop monitor selected device");
		mEasySetupHelper.stopDiscoverIotDevices();

	}

	/**
	 * Sets the flag and starts the activity's setup timer, then checks for timeout. If time
	 * remains, it starts the worker and shows progress, with the device address appended in debug.
	 * Otherwise it posts a null result, so the handler's normal failure branch runs.
	 */
	private void getHardwareInfo() {
		mIsGettingHardwareInfo  = true;
		mActivity.startSetupTimer();
		if(!mActivity.isSetupTimeout()){
        	new GetHardwareInfoFromDeviceThread().start();
			String msg = getString(R.string.easysetup_progress_signin);
			if(EasySetupHelper.debug){
				msg = msg+CMD_GET_HARDWARE_INFO;
				msg = msg+"\n "+mEasySetupHelper.getConnectedIotDevice().ipv4+":"+mEasySetupHelper.getConnectedIotDevice().port;
				
			}
			mActivity.setProgressDialogEnable(true, msg, null);

        }else{
        	Log.e(TAG, "reach 2 minutes timeout!");
        	Message msg = mHandler.obtainMessage(MESSAGE_GET_HARDWARE_INFO_RESULT, null);
            mHandler.sendMessage(msg);
        }
	}

	/**
	 * Same pattern without starting the timer; the thread constructor takes the current mHWInfo
	 * and mPassword.
	 */
	private void getPairingToken() {
		mIsGettingPairingToken = true;
		if(!mActivity.isSetupTimeout()){
        	new GetParingTokenThread(mHWInfo, mPassword).start();
			String msg = getString(R.string.easysetup_progress_getpairingtoken);
			if(EasySetupHelper.debug){
				msg = msg+CMD_GET_PAIRING_TOKEN;
			}
			mActivity.setProgressDialogEnable(true, msg, null);
        }else{
        	Log.e(TAG, "reach 2 minutes timeout!");
        	Message msg = mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_RESULT, null);
            mHandler.sendMessage(msg);
        }
	}

	/**
	 * On timeout it posts false, which the handler treats as a failed pairing.
	 */
	private void setPairingToken() {
		mIsSettingPairingToken = true;
		if(!mActivity.isSetupTimeout()){
        	new SetParingTokenToDeviceThread(mPairingToken, mDeviceName).start();
			String msg = getString(R.string.easysetup_progress_setpairingtoken);
			if(EasySetupHelper.debug){
				msg = msg+CMD_SET_PAIRING_TOKEN;
			}
			mActivity.setProgressDialogEnable(true, msg, null);
        }else{
        	Log.e(TAG, "reach 2 minutes timeout!");
        	Message msg = mHandler.obtainMessage(MESSAGE_PARING_RESULT, false);
            mHandler.sendMessage(msg);
        }
	}

	/**
	 * Blocks this worker on the helper call with a 60000 timeout argument, then posts the info,
	 * which the handler treats as a failure when null.
	 */
	private class GetHardwareInfoFromDeviceThread extends Thread {

		public void run() {
			super.run();
			Log.i(TAG, "getting hardware information from device");
			EasySetupHelper.HardwareInfo info = mEasySetupHelper.getHardwareInfoOfIotDevice(60000L);
			Message msg = mHandler.obtainMessage(MESSAGE_GET_HARDWARE_INFO_RESULT, info);
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Copies the hardware info and password at construction, so field changes after start do not
	 * affect this request.
	 */
	private class GetParingTokenThread extends Thread{

		private final EasySetupHelper.HardwareInfo mHWInfo;
		private final String mPassword;

		public GetParingTokenThread(EasySetupHelper.HardwareInfo HWInfo, String password){
			mHWInfo = HWInfo;
			mPassword = password;
		}

		public void run(){
			super.run();
			Log.i(TAG, "getting paring token");
			String token = null;
			try {
				if(mActivity != null){
					EasySetupActivity.logHelper(Log.INFO,"getPairingTokenOfIotDevice:");
				}
				// Dereferences mHWInfo, so callers must only start this thread after step one has
				// stored non-null info.
				token = mSdkHelper.getPairingTokenOfIotDevice(mHWInfo.id, mPassword);
			} catch (AcerCloudIOException acioe) {
				if(mActivity != null){
					EasySetupActivity.logHelper(Log.ERROR,"AcerCloudIOException:"+acioe.toString());
				}
				// Routes by error code: -30444 posts the need-password message, -30908 or -9607
				// post the password-error message, and other codes post an exception message in
				// debug builds. Without debug it falls through and posts a null token result.
				int error = acioe.getErrorCode();
				if (error == -30444){
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_NEED_PASSWORD, error));
					return;
				}else if (error == -30908 || error == -9607) {
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_PASSWORD_ERROR, error));
					return;
				} else {
					if(EasySetupHelper.debug){
						mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_EXCEPTION, "Get pairing token exception ("+error+")"));
						return;
					}
				}
			} catch (AcerCloudException ace) {
				if(mActivity != null){
					EasySetupActivity.logHelper(Log.ERROR,"AcerCloudException:"+ace.toString());
				}
				// As above, debug builds report the exception text, and other builds fall through
				// to a null token result.
				ace.printStackTrace();
				if(EasySetupHelper.debug){
					mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_EXCEPTION, "Get pairing token exception ("+ace.getMessage()+")"));
					return;
				}
			}

			Message msg = mHandler.obtainMessage(MESSAGE_GET_PARING_TOKEN_RESULT, token);
			mHandler.sendMessage(msg);
		}
	}
	
	private class SetParingTokenToDeviceThread extends Thread {

		private final String pairingToken;
		private final String deviceName;

		public SetParingTokenToDeviceThread(String pairingToken, String deviceName) {
			this.pairingToken = pairingToken;
			this.deviceName = deviceName;
		}

		public void run() {
			super.run();
			EasySetupActivity.logHelper(Log.INFO,"setting paring token to device." + deviceName);
			String userId = mSdkHelper.getAccountName();
			boolean result = false;

			// Contacts the device only when both the account name and the token are non-empty;
			// otherwise result stays false and the handler shows the pairing failure.
			if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(pairingToken)) {
				result = mEasySetupHelper.setPairingTokeOfIotDevice(getString(R.string.aop_partner_id), userId, pairingToken, deviceName, 60000);
			}
			EasySetupActivity.logHelper(Log.INFO,"set pairing token result: " + result);

			Message msg = mHandler.obtainMessage(MESSAGE_PARING_RESULT, result);
			mHandler.sendMessage(msg);

		}

	}

	/**
	 * Confirm stores the entered password and requests the token again. Cancel reports to the
	 * activity and clears the in-flight flag, which the password-error path left set.
	 */
	private void showPasswordDialog(String message) {
		mPasswordDialog = new UserPasswordDialog(mActivity);
		mPasswordDialog.setMessage(message);
		mPasswordDialog.setAccountName(mSdkHelper.getAccountName());
		mPasswordDialog.setOnConfirmClickListener(new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mPassword = mPasswordDialog.getEnteredPassword();
				getPairingToken();
			}});
		mPasswordDialog.setOnCancelClickListener(new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mActivity.onCancelPairingDevice();
				mActivity.setProgressDialogEnable(false, null, null);
				mIsGettingPairingToken = false;
			}});
		mPasswordDialog.show();
	}

	/**
	 * Confirm replaces mDeviceName with the entered name and reruns the final step with the stored
	 * token.
	 */
	private void showEditDeviceNameDialog(){
		mEditDeviceNameDialog = new EditDeviceNameDialog(mActivity);
		mEditDeviceNameDialog.setMessage(getString(R.string.setup_device_name_setup));
		mEditDeviceNameDialog.setDeviceName(mEasySetupHelper.getConnectedIotDevice().name);
		mEditDeviceNameDialog.setOnConfirmClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDeviceName = mEditDeviceNameDialog.getEnteredName();
				setPairingToken();
			}
		});
		mEditDeviceNameDialog.show();
	}

	/**
	 * Nulled before super.onDetach so handler messages and worker checks see the fragment as
	 * detached.
	 */
	public void onDetach(){
		mActivity = null;
		super.onDetach();
	}

	/**
	 * When a box gains text, focus moves to the next box. For example, typing in index 1 focuses
	 * index 2, and the last box (index 3) keeps focus.
	 */
	class PasscodeTextWatcher implements TextWatcher{
		int mIndex = 0;

		public PasscodeTextWatcher(int index){
			mIndex = index;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if(mIndex < mPasscodeEditor.length-1){
				if(s.length()>0){
					mPasscodeEditor[mIndex+1].requestFocus();
				}
			}
		}
	}

}
