/*
 * Hosts a DevicePreferenceFragment as the whole screen and lets that fragment keep the activity
 * open while it reports busy. A back key press without repeat goes to onBackPressed, which
 * finishes only when the fragment is not busy. onDestroy calls the fragment's uninit before super.
 */
package com.galdador.airmonitor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.beltaria.ui.R2Activity;

public class DevicePreferenceActivity extends R2Activity {

	private final static String TAG = DevicePreferenceActivity.class.getSimpleName();

    DevicePreferenceFragment devicePreferenceFragment = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        devicePreferenceFragment = new DevicePreferenceFragment();
        // Replacing into android.R.id.content fills the window without a layout file.
        getFragmentManager().beginTransaction().replace(android.R.id.content, devicePreferenceFragment).commit();
    }

	@Override
	public void onBackPressed() {
		logHelper(Log.INFO, "onBackPressed check busy");
		// While the fragment is busy, back does nothing. A null fragment never blocks finishing.
		if (devicePreferenceFragment == null || !devicePreferenceFragment.isBusy()) {
			logHelper(Log.INFO, "onBackPressed");
			finish();
		}
	}
	@Override
	public void onDestroy() {
		logHelper(Log.INFO, "onDestroy");
		if (devicePreferenceFragment != null) {
			devicePreferenceFragment.uninit();
		}
		super.onDestroy();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Build.VERSION.SDK is a numeric string. Above level 5, a first back press is consumed
		// here, and repeated key events fall through to super.
		if (Integer.parseInt(Build.VERSION.SDK) > 5
				&& keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
    
	@Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult with requestCode = " + requestCode + ", resultCode = " + resultCode);
    }
	
	@Override
	protected void onPause() {
		super.onPauseNoDismiss();
	}

}
