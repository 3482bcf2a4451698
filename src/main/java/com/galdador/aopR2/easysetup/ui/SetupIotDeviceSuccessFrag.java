/*
 * Shows the last page of the device setup flow. onAttach stores the hosting EasySetupActivity, the
 * EasySetupHelper instance and the device's new name. Once the activity is created,
 * onActivityCreated sets the page title and writes that name into the description text. It also
 * hooks the button to the activity's onFinishSetup and marks step 5 on the shared page indicator.
 * Every member that touches mActivity depends on onAttach having run first.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.airmonitor.R;
import com.galdador.aopR2.easysetup.EasySetupHelper;

public class SetupIotDeviceSuccessFrag extends Fragment {
    private static final String TAG = SetupIotDeviceSuccessFrag.class.getSimpleName();

    private View mRootView = null;
    private EasySetupActivity mActivity = null;
    /**
     * Reads mActivity, so it can only handle messages after onAttach has run; it returns early
     * once the host activity is finishing.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (mActivity.isFinishing())
                return;

            switch (msg.what) {
                default:
                    break;
            }
        }
    };

    private final View.OnClickListener mOnWatchLiveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing the whole flow is left to the host activity; this fragment keeps no state
            // of its own to save.
            mActivity.onFinishSetup();
        }
    };

    private EasySetupHelper mEasySetupHelper = null;
    private TextView mTitleView = null;
    private TextView mWatchLiveBtn = null;

    private String mConnectedDeviceName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Throws ClassCastException if the fragment is attached to any activity other than
        // EasySetupActivity.
        mActivity = (EasySetupActivity) activity;
        mEasySetupHelper = EasySetupHelper.getInstance(activity);
        // The name is read once, at attach time, so a rename made afterwards does not show until
        // the fragment is attached again.
        mConnectedDeviceName = mActivity.getDeviceNewName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.ezsetup_frag_setup_iot_success, container, false);
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity.setTitle(R.string.setup_device_success_title);
        // The second call replaces the first, so the step-5 title is the one that shows.
        mActivity.setTitle(R.string.aop_wifi_setup_step5);

        mTitleView = (TextView) mRootView.findViewById(R.id.finish_page_description);
        // The device name fills the format argument in the description string resource.
        mTitleView.setText(mActivity.getString(R.string.setup_device_success_description, mConnectedDeviceName));

        mWatchLiveBtn = (TextView) mRootView.findViewById(R.id.finish_page_watch_btn);
        mWatchLiveBtn.setOnClickListener(mOnWatchLiveClickListener);

        // Passes 5 as this page's position in the shared setup progress indicator.
        mActivity.setupProgressIndicator(mRootView.findViewById(R.id.page_indicator), 5);
    }
}
