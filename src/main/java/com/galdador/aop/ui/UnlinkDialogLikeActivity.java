/*
 * Shows a dialog-styled screen with one button, telling the user that the account is unlinked.
 * onCreate drops the title bar, loads the shared message dialog layout and fills it in setupUI,
 * and the button only closes the screen.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

/**
 * Controls and shows dialog that notify user his/her account is unlinked.
 *
 */
public class UnlinkDialogLikeActivity extends Activity {

  private TextView mTitle;

  private TextView mMessage;

  private Button mButtonCancel;

  private View.OnClickListener mCancelCancelListener = new View.OnClickListener() {

    @Override
    public void onClick(final View v) {
      finish();
    }
  };

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // requestWindowFeature has to run before setContentView, or the platform throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.aop_message_dialog);
    setupUI();
  }

  /**
   * The generic dialog layout is reused, so the button label, title and message are all set here
   * rather than in the layout.
   */
  private void setupUI() {
    mButtonCancel = (Button) findViewById(R.id.dialog_button_ok);
    mTitle = (TextView) findViewById(R.id.dialog_text_title);
    mMessage = (TextView) findViewById(R.id.dialog_text_message);
    mButtonCancel.setText(R.string.dialog_unlink_button_close);
    mTitle.setText(R.string.dialog_unlink_title);
    mMessage.setText(R.string.dialog_unlink_message);
    mButtonCancel.setOnClickListener(mCancelCancelListener);
  }

}
