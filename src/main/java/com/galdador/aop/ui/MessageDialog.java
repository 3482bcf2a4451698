/*
 * Shows a borderless message dialog with one OK button. The constructor inflates the layout and
 * wires that button. Chainable setters fill in the title and message. An optional caller listener
 * runs once OK has closed the dialog.
 */
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

public class MessageDialog extends Dialog {
    private Button mButtonOk;
    private TextView mTextTitle;
    private TextView mTextMessage;

    private View.OnClickListener mOkListener;

    /**
     * Dismisses first and then calls the caller's listener with the OK button as the view, so that
     * listener runs after the dialog has closed. With no listener set, OK only closes the dialog.
     */
    private View.OnClickListener mButtonOkClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            dismiss();
            if (mOkListener != null) {
                mOkListener.onClick(mButtonOk);
            }
        }
    };

    public MessageDialog(Context context) {
        super(context, R.style.dialog_noborder);
        this.setContentView(R.layout.aop_message_dialog);
        mTextTitle = (TextView) this.findViewById(R.id.dialog_text_title);
        mTextMessage = (TextView) this.findViewById(R.id.dialog_text_message);
        mButtonOk = (Button) this.findViewById(R.id.dialog_button_ok);
        mButtonOk.setOnClickListener(mButtonOkClickListener);
    }

    /**
     * Each setter skips the update if the view was not found in the layout, and returns this so
     * calls chain, e.g. setDialogTitle(...).setDialogMessage(...).show().
     */
    public MessageDialog setDialogTitle(int resId) {
        if (mTextTitle != null) {
            mTextTitle.setText(resId);
        }
        return this;
    }

    public MessageDialog setDialogTitle(String title) {
        if (mTextTitle != null) {
            mTextTitle.setText(title);
        }
        return this;
    }

    public MessageDialog setDialogMessage(int resId) {
        if (mTextMessage != null) {
            mTextMessage.setText(resId);
        }
        return this;
    }

    public MessageDialog setDialogMessage(String message) {
        if (mTextMessage != null) {
            mTextMessage.setText(message);
        }
        return this;
    }

    /**
     * Replaces any earlier listener; null leaves OK to only dismiss.
     */
    public MessageDialog setOkClickListener(View.OnClickListener listener) {
        mOkListener = listener;
        return this;
    }
}
