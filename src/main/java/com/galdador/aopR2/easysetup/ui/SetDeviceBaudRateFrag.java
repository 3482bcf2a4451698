/*
 * Lets the user pick a serial baud rate from a fixed list and applies it to the newly named device
 * through SdkHelper. The SDK is initialised when the fragment is created and released on destroy.
 * Pressing next sets mIsClickedNextBtn and calls setBaudrate, which waits for the device to come
 * online and then runs the write on a worker thread. A failed wait and the write's outcome are
 * both posted to mHandler, which calls the activity's onBaudrateSet either way, treating failure
 * as success.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.galdador.airmonitor.R;
import com.galdador.aop.serviceclient.CcdiClient;
import com.galdador.aopR2.easysetup.SdkHelper;

public class SetDeviceBaudRateFrag extends Fragment
{
    // Constant values:
    private static final String TAG = SetDeviceBaudRateFrag.class.getSimpleName();

    private static final int MESSAGE_SET_BAUDRATE_RESULT = 1;

    /**
     * Index into BAUDRATES; 6 selects "9600".
     */
    private static final int DEFAULT_BAUDRATE_INDEX = 6;
    /**
     * Used as picker labels and parsed back with Integer.valueOf, so every entry must be a decimal
     * integer.
     */
    public static final String BAUDRATES[] = {
            "110",
            "300",
            "600",
            "1200",
            "2400",
            "4800",
            "9600",
            "14400",
            "19200",
            "38400",
            "57600",
            "115200",
            "128000",
    };

    /**
     * Follows the picker through its change listener and starts at the same index as the default
     * shown.
     */
    private int currentBaudrateIndex = 6;

    // Layout Components:
    private View		  mRootView			= null;
    private NumberPicker  mBaudRatePicker	= null;
    private TextView      mNextBtn          = null;

    private SdkHelper mSdkHelper;

    // Data Models:

    // parent activity
    private EasySetupActivity mActivity = null;

    // event listeners:
    private final DialogInterface.OnClickListener mFinishListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            mActivity.onBaudrateSet();
        }
    };

    private final DialogInterface.OnClickListener mCancelRetryListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            // Shows a message, and on OK still moves on through onBaudrateSet.
            ErrorMessage.show(mActivity, mActivity.getString(R.string.set_baudrate_later), -1, null, android.R.string.ok, mFinishListener);
        }
    };

    // variables
    private boolean mIsSdkInited = false;
    /**
     * Marks a pending press. The SDK init callback uses it to start a deferred setBaudrate, and
     * the handler ignores results that arrive while it is false.
     */
    private boolean mIsClickedNextBtn = false;

    // handlers:
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Results that arrive while the activity is finishing are dropped.
            if(!mActivity.isFinishing()) {
                switch (msg.what) {
                    case MESSAGE_SET_BAUDRATE_RESULT: {
                        // A result without a pending press, such as a second result for a single
                        // press, is only logged.
                        if (!mIsClickedNextBtn) {
                            Log.w(TAG, "not setting baud rate");
                            break;
                        }
                        mIsClickedNextBtn = false;

                        // obtainMessage boxed the boolean, so obj is a Boolean.
                        Boolean isSuccess = (Boolean) msg.obj;

                        Log.i(TAG, (isSuccess ? "Set baud rate ok" : "Set baud rate failed! treat it as success temporary!"));
                        // Moves on after a failure too, as the log line states.
                        mActivity.onBaudrateSet();
                        break;
                    }
                }
            }
        }
    };

    private final View.OnClickListener OnNextBtnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            mIsClickedNextBtn = true;
            // Disabled while the operation runs, so another press cannot start a second request.
            mNextBtn.setEnabled(false);
            mNextBtn.setText(R.string.enter_device_name_processing);
            setBaudrate();
        }
    };

    private final DialogInterface.OnClickListener mRetrySetBaudrateListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(final DialogInterface dialog, final int which)
        {
            // Reuses the next-button logic with a null view; that listener never reads its
            // argument.
            SetDeviceBaudRateFrag.this.OnNextBtnClickListener.onClick(null);
        }
    };

    // class methods:
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Runs after onAttach has built mSdkHelper. Any callback, whatever ret holds, marks the
        // SDK ready and, if next was already pressed, runs the deferred setBaudrate.
        mSdkHelper.initSDK(new CcdiClient.OnSDKInitListener() {
            @Override
            public void onResult(int ret) {
                mIsSdkInited = true;

                if (mIsClickedNextBtn) {
                    setBaudrate();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = (EasySetupActivity)activity;

        mSdkHelper = new SdkHelper(mActivity);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState)
    {
        mRootView = inflater.inflate(R.layout.ezsetup_frag_set_baud_rate,
                container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mActivity.setTitle(R.string.set_device_baud_rate_title);

        mBaudRatePicker = (NumberPicker) mRootView.findViewById(R.id.baud_rate_picker);
        mBaudRatePicker.setMinValue(0);
        mBaudRatePicker.setMaxValue(BAUDRATES.length - 1);
        mBaudRatePicker.setDisplayedValues(BAUDRATES);
        mBaudRatePicker.setValue(DEFAULT_BAUDRATE_INDEX);
        mBaudRatePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                currentBaudrateIndex = newVal;
            }
        });

        mNextBtn = (TextView) mRootView.findViewById(R.id.next_btn);
        mNextBtn.setOnClickListener(OnNextBtnClickListener);

        mActivity.setupProgressIndicator(mRootView.findViewById(R.id.page_indicator), 4);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Releases the SDK that onCreate initialised.
        mSdkHelper.deInitSDK();
    }


    /**
     * Only logs until the SDK is ready; the init callback calls this again when a press is
     * pending.
     */
    private void setBaudrate() {
        if (!mIsSdkInited) {
            Log.e(TAG, "set baud rate before SDK inited, abort!");
        } else {
            // Waits for the device under the name the activity holds; a deviceId of -1 means the
            // wait failed.
            mSdkHelper.setOnDeviceOnlineListener(mActivity.getDeviceNewName(), new SdkHelper.OnDeviceOnlineListener() {
                @Override
                public void onDeviceOnline(long deviceId)
                {
                    if (deviceId == -1) {
                        Log.e(TAG, "wait for device online failed!");

                        Message msg = mHandler.obtainMessage(MESSAGE_SET_BAUDRATE_RESULT, false);
                        mHandler.sendMessage(msg);
                    } else {
                        // Reads the index when the callback runs, so a change made while waiting
                        // is applied; for example, index 11 gives 115200.
                        int baudrate = Integer.valueOf(BAUDRATES[currentBaudrateIndex]);
                        // The SDK write runs on a worker thread, and the handler brings its result
                        // back.
                        new SetBaudrateThread(deviceId, baudrate).start();
                    }
                }
            });
        }
    }

    /**
     * Carries the device id and rate into a worker thread and posts the boolean from
     * setBaudRateSetting to mHandler.
     */
    private class SetBaudrateThread extends Thread {
        private long deviceId = -1;
        private int baudrate = 0;

        public SetBaudrateThread(long aDeviceId, int aBaudrate) {
            deviceId = aDeviceId;
            baudrate = aBaudrate;
        }

        @Override
        public void run() {
            super.run();

            Log.i(TAG, "start to set baudrate [" + baudrate + "] to device: " + deviceId);

            boolean isSuccess = mSdkHelper.setBaudRateSetting(deviceId, baudrate);

            Message msg = mHandler.obtainMessage(MESSAGE_SET_BAUDRATE_RESULT, isSuccess);
            mHandler.sendMessage(msg);
        }
    }
}
