/*
 * Shows the license text from a raw resource with its web links made clickable, and asks the user
 * to agree or decline. Agreeing forwards the received Intent, extras included, to
 * SoftwareSetupActivity; when that activity returns with any result, this one reports RESULT_OK
 * and closes. Declining just finishes with no result set.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

import java.io.IOException;
import java.io.InputStream;

public class SoftwareLicenseActivity extends Activity {

	private static final int REQUEST_CODE_LICENSE = 1;
	
	private View.OnClickListener mAgreeOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The Intent that started this activity is retargeted, so its extras pass straight
			// through to the setup screen.
			Intent intent = getIntent();
			intent.setClass(SoftwareLicenseActivity.this, SoftwareSetupActivity.class);
			startActivityForResult(intent, REQUEST_CODE_LICENSE);
		}
		
	};
	
	private View.OnClickListener mDeclineOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
		}
		
	};	
	
	private Button mAgreeButton = null;
	private Button mDeclineButton = null;
	
	private void displayEULA() {
		
		byte[] buffer = null;
		InputStream is = getResources().openRawResource(R.raw.eula);

		TextView eula_text = (TextView) findViewById(R.id.update_eula);
			
		try {
			// available() is taken as the full length of the raw resource, and the resource is
			// read with a single call.
			int lenth = is.available();
				
			buffer = new byte[lenth];
			is.read(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		eula_text.setText(new String(buffer));
		Linkify.addLinks(eula_text, Linkify.WEB_URLS);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The setup screen's result code is not checked: any return from it is reported as
		// RESULT_OK.
		if (REQUEST_CODE_LICENSE == requestCode) {
			setResult(RESULT_OK);
			finish();
		}
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aop_software_license_activity);
        
        mAgreeButton = (Button) findViewById(R.id.buttonAgree);
        mAgreeButton.setOnClickListener(mAgreeOnClickListener);

        mDeclineButton = (Button) findViewById(R.id.buttonDecline);
        mDeclineButton.setOnClickListener(mDeclineOnClickListener);
        
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The text is reloaded on every onStart, so each return to the visible state reads the
        // resource again.
        displayEULA();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }		
	
}
