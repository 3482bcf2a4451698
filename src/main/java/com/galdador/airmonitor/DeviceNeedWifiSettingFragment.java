/*
 * Shows a notice that the device still needs its Wi-Fi set up, with a button that opens
 * DevicePreferenceActivity for the parent activity's sensor MAC. The parent must be given through
 * setParent before onCreateView, or the button gets no listener.
 */
package com.galdador.airmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.beltaria.device.IOTBeltaRiaDevice;

public class DeviceNeedWifiSettingFragment extends Fragment implements DeviceActivityFragment {

    DeviceActivity activity;

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept and returned again on later calls, so it is inflated at most
        // once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_need_wifisetting, null, false);
        }

        Button buttonGotoDeviceSetting = (Button)view.findViewById(R.id.buttonGotoDeviceSetting);
        // Without a parent, or without the button in the layout, the view is returned with no
        // click handling.
        if(buttonGotoDeviceSetting != null && activity != null) {
            buttonGotoDeviceSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sensor is read at click time, so it reflects the parent's current sensor
                    // rather than the one at view creation.
                    IOTBeltaRiaDevice sensor = activity.getSensor();
                    Intent intent = new Intent(activity, DevicePreferenceActivity.class);
                    intent.putExtra("macAddress", sensor.getMac());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }
        return view;
    }

    @Override
    public void setParent(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void refreshCurrentValue() {
    }

    @Override
    public void setActive() {

    }
}
