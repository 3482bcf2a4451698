package com.galdador.aopR2.iotmodule.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.galdador.airmonitor.R;
import com.galdador.aop.ui.FeedbackFragment;

/**
 * Hosts the SDK's FeedbackFragment for the IoT module's settings.
 */
public class SendFeedBackActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.iot_activity_send_feedback);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, FeedbackFragment.getFragment()).commit();
        }
    }
}
