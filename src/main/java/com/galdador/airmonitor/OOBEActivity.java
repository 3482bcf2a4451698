/*
 * First-run screen that stays up only while the "OOBE" flag in the "GLOBAL" shared preferences is
 * true, with true as the default when the key is missing. On every resume it reads the flag and,
 * once the flag is false, starts HomeActivity and finishes. Its buttons open DeviceNewActivity for
 * device setup, open the product web site from resources in a browser, or open HomeActivity with
 * the gotoAopAccount extra and finish.
 */
package com.galdador.airmonitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OOBEActivity extends Activity {
	/** The Constant TAG. */
	private static final String TAG = OOBEActivity.class.getSimpleName();
	
    /** The Constant LOG. */
    private static final Logger LOG = LoggerFactory.getLogger(TAG);
    
    /**
     * A TextView, made clickable in onCreate to act as a button.
     */
    TextView buttonSetupDevice;
    Button buttonWebSite;
    Button buttonAop;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_oobe);
		
		buttonSetupDevice = (TextView)findViewById(R.id.buttonSetupDevice);
		// Each control is wired only if the layout contains it.
		if (buttonSetupDevice != null) {
			buttonSetupDevice.setClickable(true);
			buttonSetupDevice.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent activityIntent = new Intent(getApplicationContext(), DeviceNewActivity.class);
					// NEW_TASK is required because the start goes through the application context
					// rather than the activity.
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getApplicationContext().startActivity(activityIntent);
				}
			});
		}	
		buttonWebSite = (Button)findViewById(R.id.buttonWebSite);
		if (buttonWebSite != null) {
			buttonWebSite.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.product_web_site)));
		            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            startActivity(browserIntent);		
				}
			});
		}
		buttonAop = (Button)findViewById(R.id.buttonAop);
		if (buttonAop != null) {
			buttonAop.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					final Intent activityIntent = new Intent(OOBEActivity.this, HomeActivity.class);
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// Tells HomeActivity to go to the account part on arrival.
					activityIntent.putExtra("gotoAopAccount", true);					
					OOBEActivity.this.startActivity(activityIntent);
					// Finishing removes this screen, so Back from HomeActivity does not return
					// here.
					finish();
				}
			});
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
        Log.i(TAG, "onResume");
		// MODE_MULTI_PROCESS makes the read see values that other processes have written.
		SharedPreferences pref = this.getSharedPreferences("GLOBAL",
				MODE_MULTI_PROCESS);
		boolean isOOBE = pref.getBoolean("OOBE", true);
		if (!isOOBE) {
			final Intent activityIntent = new Intent(this, HomeActivity.class);
			activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(activityIntent);
			finish();	
		}
	}
}
