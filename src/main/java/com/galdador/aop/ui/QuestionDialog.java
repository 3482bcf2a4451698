/*
 * Builds a two-button question dialog from a layout, with setters for the title, message and
 * button labels taken from resources or strings. Each button runs an optional caller listener and
 * then always dismisses the dialog. A confirm-only variant hides the right button and the gap
 * before it, and touches outside the dialog do not cancel it.
 */
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

public class QuestionDialog extends Dialog {
	protected TextView mTitle;
	protected TextView mMessage;
	protected Button mButtonLeft;
	protected Button mButtonRight;
	protected Context mContext;
	
	protected View.OnClickListener mLeftBtnClickListener;
	protected View.OnClickListener mRightBtnClickListener;
	
	/**
	 * Wraps the caller's left listener: it runs first if set, and the dialog is dismissed even
	 * when none was set.
	 */
	protected View.OnClickListener mThisLeftBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mLeftBtnClickListener != null)
			{
				mLeftBtnClickListener.onClick(v);
			}
			QuestionDialog.this.dismiss();
		}
	};
	
	protected View.OnClickListener mThisRightBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (mRightBtnClickListener != null)
			{
				mRightBtnClickListener.onClick(v);
			}
			QuestionDialog.this.dismiss();
		}
	};
	
	public QuestionDialog(Context context)
	{
		this(context, false);
	}
	
	public QuestionDialog(Context context, boolean ConfirmOnly)
	{
		// mContext is kept so the setters can resolve string resources.
		super(context, R.style.dialog_noborder);
		
		this.mContext = context;
		
		this.setCanceledOnTouchOutside(false);
		
		// Views are looked up here in the constructor, so every setter works before show().
		initial(ConfirmOnly);
	}
	
	protected void initial(boolean ConfirmOnly)
	{
		setContentView(R.layout.aop_question_dialog);
		
		mTitle = (TextView) findViewById(R.id.dialog_text_title);
		mMessage = (TextView) findViewById(R.id.dialog_text_message);
		mButtonLeft = (Button) findViewById(R.id.dialog_button_ok);
		mButtonLeft.setOnClickListener(mThisLeftBtnListener);
		
		mButtonRight = (Button) findViewById(R.id.dialog_button_cancel);
		mButtonRight.setOnClickListener(mThisRightBtnListener);
		
		if (ConfirmOnly)
		{
			mButtonRight.setVisibility(View.GONE);
			// The gap view is optional in the layout and is hidden only if found.
			View v = findViewById(R.id.button_gap);
			if (v != null)
				v.setVisibility(View.GONE);
		}
	}
	
	public void setLeftBtnClickListener(View.OnClickListener listener) {
		mLeftBtnClickListener = listener;
	}
	
	public void setRightBtnClickListener(View.OnClickListener listener) {
		mRightBtnClickListener = listener;
	}
	
	public void setDialogTitle(int titleResId)
	{
		String title = "";
		// A null text from the resource becomes an empty title.
		CharSequence chars = this.mContext.getText(titleResId);
		
		if (chars != null)
			title = chars.toString();
			
		this.mTitle.setText(title);
	}
	
	public void setDialogMessage(int messageResId)
	{
		String message = "";
		CharSequence chars = this.mContext.getText(messageResId);
		
		if (chars != null)
			message = chars.toString();
			
		this.mMessage.setText(message);
	}
	
	public void setDialogMessage(String message)
	{
		// Null clears the message rather than being passed to setText.
		if (message == null)
			message = "";
			
		this.mMessage.setText(message);
	}
	
	public void setDialogLeftBtnText(int buttonOkResId)
	{
		// 0 selects the platform's standard OK label instead of a resource lookup.
		if (buttonOkResId == 0)
		{
			this.mButtonLeft.setText(android.R.string.ok);
			return;
		}
		
		String message = "";
		CharSequence chars = this.mContext.getText(buttonOkResId);
		
		if (chars != null)
			message = chars.toString();
			
		this.mButtonLeft.setText(message);
	}
	
	public void setDialogRightBtnText(int buttonCancelResId)
	{
		// 0 selects the platform's standard Cancel label instead of a resource lookup.
		if (buttonCancelResId == 0)
		{
			this.mButtonRight.setText(android.R.string.cancel);
			return;
		}
		
		String message = "";
		CharSequence chars = this.mContext.getText(buttonCancelResId);
		
		if (chars != null)
			message = chars.toString();
			
		this.mButtonRight.setText(message);
	}
}
