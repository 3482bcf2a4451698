/*
 * Shows the result screen after a software update and, when OK is pressed, tries to start the
 * updated package and then closes. onCreate reads the package name from the launching intent into
 * mPackageName and may swap the title and summary for install wording. The OK listener later uses
 * that field to build a launch intent, from the package manager when one is available or otherwise
 * from a fixed table of names. The activity finishes whether or not a launch intent was found or
 * started.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

/**
 * Activity to show SoftwareUpdate results.
 */
public class SoftwareResultActivity extends Activity {

  private static final String TAG = "SoftwareResultActivity"; //TAG

  private Button mOkButton = null;

  /**
   * To define the onClickListener of OK button.
   */
  private View.OnClickListener mOkOnClickListener = new View.OnClickListener() {

    @Override
    public void onClick(View v) {

      PackageManager pm = SoftwareResultActivity.this.getPackageManager();
      Intent launchIntent;
      if (pm != null) {
        // Returns null when the package has no launcher entry; in that case the launch is skipped
        // and the screen just closes.
        launchIntent = pm.getLaunchIntentForPackage(mPackageName);
      } else {
        // no package manager, build the launch intent from known activity names
        launchIntent = getLaunchIntent(mPackageName);
      }

      if (launchIntent != null) {
        try {
          // A missing target activity is only logged, so the finish() below still runs.
          startActivity(launchIntent);
        } catch (ActivityNotFoundException ae) {
          Log.e(TAG, "mOkOnClickListener(): " + ae.getMessage());
        }
      }

      finish();
    }

  };

  /**
   * Maps a few known package names to their launcher activity suffix. Any other name gives null.
   * Example: "com.galdador.c5photo" gives component
   * com.galdador.c5photo/com.galdador.c5photo.activity.PhotoBrowserFragActivity.
   */
  private Intent getLaunchIntent(final String packageName) {
    // Stays null for any name not in the table, which makes the method return null and the caller
    // skip the launch.
    String activityName = null;

    if (mPackageName.equals("com.galdador.c5music")) {
      activityName = ".activity.MusicFragActivity";
    } else if (packageName.equals("com.galdador.c5photo")) {
      activityName = ".activity.PhotoBrowserFragActivity";
    } else if (packageName.equals("com.galdador.c5video")) {
      activityName = ".ui.VideoBrowserFragActivity";
    } else if (packageName.equals("com.docSaveNGo")) {
      activityName = ".docSaveNGoActivity";
    } else if (packageName.equals("com.galdador.remotefiles")) {
      activityName = ".activity.RemoteFilesMainActivity";
    }

    Intent intent = null;
    if (activityName != null) {
      intent = new Intent();
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      intent.setAction(Intent.ACTION_MAIN);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The class name is the package name followed by the suffix, so for the video entry it
      // becomes the package name plus .ui.VideoBrowserFragActivity.
      intent.setComponent(new ComponentName(mPackageName, mPackageName + activityName));
    }

    return intent;
  }

  /**
   * Set in onCreate from the launching intent and read by the OK listener on click; it is null if
   * the extra is absent.
   */
  private String mPackageName;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.aop_software_result_activity);

    mOkButton = (Button) findViewById(R.id.update_ok_button);
    mOkButton.setOnClickListener(mOkOnClickListener);

    mPackageName = getIntent().getStringExtra("com.galdador.ccd.extra.UPDATE_PACKAGENAME");
    // The null check covers a missing extra; only the exact marker PACKAGENAME_FROM_LIST replaces
    // the layout's default texts with the install title and subtitle.
    if (mPackageName != null && mPackageName.equals("PACKAGENAME_FROM_LIST")) {
      // setup title for installing applications
      TextView uiTitle = (TextView) findViewById(R.id.update_title_bar);
      TextView uiSubtitle = (TextView) findViewById(R.id.update_result_summary);
      uiTitle.setText(R.string.install_title_1);
      uiSubtitle.setText(R.string.install_subtitle_4);
    }
  }

}
