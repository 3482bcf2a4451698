/*
 * Shows the app's version on an about screen and hides two tap gestures that each toggle a
 * preference flag. Ten taps on the image, each within 300 ms of the last, flip "debugMode".
 * Exactly six taps on the version text, followed by a 600 ms pause, flip "fileOTAMode". Both
 * gestures write to the default SharedPreferences and then call refreshDebugInfo, which reloads
 * both flags and appends a marker for each one to the version text. onResume also calls
 * refreshDebugInfo, so the label picks up flag changes made elsewhere.
 */
package com.galdador.airmonitor;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltaria.ui.R2Activity;

public class AboutActivity extends R2Activity {
    private String versionName;
    TextView tvVersion;
    private boolean debugMode = false;
    private boolean fileOTAMode = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, a fixed fallback text is shown instead of the version
            // name.
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionName = "Unknown Version";
        }
        tvVersion = (TextView) findViewById(R.id.about_version);

        ImageView ivVersion = (ImageView)findViewById(R.id.imageView_about);
        ivVersion.setClickable(true);
        ivVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap cancels and re-posts the reset, so clickCount is cleared only after 300
                // ms pass without a tap.
                removeRunnable(clickResetRunnable);
                postDelayed(clickResetRunnable, 300);
                clickCount++;

                if (clickCount >= 10) {
                    clickCount = 0;
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
                    SharedPreferences.Editor editor = preferences.edit();
                    // The new value is the opposite of the debugMode field as last loaded by
                    // refreshDebugInfo; the refresh below then reloads the stored value into the
                    // field.
                    editor.putBoolean("debugMode", !debugMode);
                    editor.apply();
                    refreshDebugInfo();
                }
            }
        });

        tvVersion.setClickable(true);
        tvVersion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is only judged when clickRunnable fires, 600 ms after the last tap,
                // because each tap pushes that timer back.
                versionCount++;
                removeRunnable(clickRunnable);
                postDelayed(clickRunnable, 600);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDebugInfo();

    }

    private void refreshDebugInfo() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
        debugMode = preferences.getBoolean("debugMode", false);
        fileOTAMode = preferences.getBoolean("fileOTAMode", false);

        // For example, with both flags set the label reads "<versionName> (DEBUG MODE) (FILE
        // OTA)".
        String versionDisplay = versionName;
        if (debugMode)
            versionDisplay += " (DEBUG MODE)";
        if (fileOTAMode)
            versionDisplay += " (FILE OTA)";

        if (tvVersion != null){
            tvVersion.setText(versionDisplay);
        }
    }

    private int clickCount = 0;
    private int versionCount = 0;

    private Runnable clickResetRunnable = new Runnable() {
        @Override
        public void run() {
            clickCount = 0;
        }
    };

    private Runnable clickRunnable = new Runnable() {
        @Override
        public void run() {
            // Only exactly six taps toggle the flag: five or seven taps followed by a pause just
            // reset the count.
            if (versionCount == 6) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AboutActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("fileOTAMode", !fileOTAMode);
                editor.apply();
                refreshDebugInfo();
            }
            versionCount = 0;
        }
    };

}
