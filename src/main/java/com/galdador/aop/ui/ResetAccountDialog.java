package com.galdador.aop.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdador.aop.R;

/**
 * Question dialog that asks for the e-mail address of the account whose password is reset; the
 * e-mail field sits under the message.
 */
public class ResetAccountDialog extends QuestionDialog {
	private EditText mEditEmail;

	public ResetAccountDialog(Context context) {
		super(context);
	}

	@Override
	protected void initial(boolean ConfirmOnly) {
		super.initial(ConfirmOnly);

		// The e-mail layout goes into the message's parent right after the message, so it shows
		// under it; mMessage must already exist from super.initial.
		ViewGroup parent = (ViewGroup) mMessage.getParent();
		parent.addView(LayoutInflater.from(getContext()).inflate(R.layout.aop_reset_account_dialog, parent, false),
				parent.indexOfChild(mMessage) + 1);
		// Found only after the layout is added to the dialog.
		mEditEmail = (EditText) findViewById(R.id.dialog_reset_edit_email);
		setDialogTitle(R.string.signin_dialog_title_reset_account);
	}

	public EditText getEditEmail() {
		return mEditEmail;
	}
}
