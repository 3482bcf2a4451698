/*
 * Shows a modal progress dialog with a spinner and a label chosen by operation code, ignoring
 * touches and the back key; the caller sets the code before the dialog is created.
 */
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.serviceclient.CcdiClient;

public class ProgressingDialog extends Dialog {
	private static final String TAG = "ProgressingDialog";
	
	private int mType;
	
	private TextView mTextMessage;
	private ImageView mLoading;
	
	protected CcdiClient mBoundService;
	/**
	 * -1 means no system UI visibility was supplied, so the window keeps its defaults.
	 */
	private int mSystemUiVisibility = -1;

	public ProgressingDialog(Context context) {
		super(context);
	}
	
	public ProgressingDialog(Context context, int systemUiVisibility) {
		super(context);
		mSystemUiVisibility = systemUiVisibility;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// When a value is supplied it is applied to the decor view, and the window is made
		// non-focusable.
		if (mSystemUiVisibility != -1) {
			getWindow().getDecorView().setSystemUiVisibility(mSystemUiVisibility);
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		}
		
		setContentView(R.layout.aop_progressing_activity);
		
		findViews();
		// The label is chosen only here, so setProgressType must be called before the dialog is
		// first created; later calls change nothing on screen.
		updateTitle();
				
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		//Show progress bar
		InnerUtil.showProgressbar(mLoading, true);
		
	}
	
	@Override
	public void onBackPressed() {
		return;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		//Prevent user clicks other items during executing a task
		return true;
	}
	
	private void findViews() {
		
		this.mTextMessage = (TextView) findViewById(R.id.progressing_label_message);
		this.mLoading = (ImageView) findViewById(R.id.progressBar1);
	}
	
	public void setProgressType(int type)
	{
		this.mType = type;
	}
	
	private void updateTitle()
	{		
		// Unknown codes, including the default 0, leave the layout's own text.
		switch (this.mType)
		{
		case 153: //sign-in
			this.mTextMessage.setText(R.string.processing_label_processing_signin);
			break;
		case 160: //sign-up
			this.mTextMessage.setText(R.string.processing_label_processing_signup);
			break;
		case 152: //resend activation mail
			this.mTextMessage.setText(R.string.processing_label_processing_resend);
			break;
		default:
			break;
		}	
	}
}
