/*
 * Shows a non-cancelable progress dialog with a transparent style and optional text. Touches
 * outside and the normal cancel path are turned off, and setOnCancelListener only stores the
 * listener. The only way that listener is ever called is the back key, handled by the key listener
 * set in the constructor.
 */
package com.galdador.aopR2.easysetup.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdador.airmonitor.R;

public class ProgressDialog extends Dialog
{
    // Layout Components:
    private ProgressBar mProgressView = null;
    private TextView    mDescription  = null;

    // Data Models:
    private DialogInterface.OnCancelListener mCancelListener = null;

    public ProgressDialog(final Context context)
    {
        super(context, R.style.Transparent);

        setContentView(R.layout.ezsetup_dialog_progress);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        mProgressView = (ProgressBar) findViewById(R.id.progressbar);
        mDescription = (TextView) findViewById(R.id.description);

        setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // back key
                if (KeyEvent.KEYCODE_BACK == keyCode && event.getAction() == KeyEvent.ACTION_UP)
                {
                    // Calls the stored listener only when the back key is released, so one press
                    // fires it once. Returning false lets the key pass on, but a non-cancelable
                    // dialog is not closed by it.
                    if (mCancelListener != null)
                    {
                        mCancelListener.onCancel(dialog);
                    }
                }

                return false;
            }
        });
    }

    public void setDescription(final String description)
    {
        // Null or empty text becomes an empty string.
        String desc = TextUtils.isEmpty(description) ? "" : description;
        mDescription.setText(desc);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener)
    {
        // Does not call super, so Dialog itself never receives this listener.
        mCancelListener = listener;
    }

    @Override
    public void show()
    {
        super.show();
    }

    @Override
    public void dismiss()
    {
        super.dismiss();
    }
}
