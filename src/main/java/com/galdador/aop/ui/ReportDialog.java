/*
 * Offers to send an error report. The constructor inflates the layout, wires the cancel and report
 * buttons, and fills the message with the SDK name. The report button dismisses the dialog and
 * starts SubmitLogService with the account email, an error description and fixed log-upload
 * extras. setEmail and setErrorDescription return the dialog for chaining, and they must be called
 * before the user taps report, since the values are read only at that moment.
 */
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;
import com.galdador.aop.service.SubmitLogService;

public class ReportDialog extends Dialog {

    private static final String TAG = "ReportDialog";
    private Context mContext = null;
    private String mTitleId;
    /**
     * Both default to empty strings, so a report sent without the setters carries empty email and
     * description extras.
     */
    private String mEmail = "";
    private String mDescription = "";
    private View.OnClickListener mCancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    private View.OnClickListener mReportListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            dismiss();

            // A null email passed to setEmail is turned into an empty string here, so the service
            // never receives a null email extra.
            if (mEmail == null) {
                mEmail = "";
                Log.e(TAG, "Email is null while click report.");
            }

            // The service receives the command, the error-report flag and a fixed app type
            // alongside the user data.
            Intent reportIntent = new Intent(mContext, SubmitLogService.class);
            reportIntent.putExtra("setAppType", 5);
            reportIntent.putExtra("email", mEmail);
            reportIntent.putExtra("description", mDescription);
            reportIntent.putExtra("command", "uploadCcdLog");
            reportIntent.putExtra("isErrorReport", true);
            mContext.startService(reportIntent);
        }
    };

    /**
     * Constructor.
     *
     * @param context The context of dialog.
     * @param titleId The string id of title.
     */
    public ReportDialog(Context context, String titleId) {
        super(context, R.style.dialog_noborder);

        this.setContentView(R.layout.aop_report_dialog);
        mContext = context;
        mTitleId = titleId;
        Button button = (Button) findViewById(R.id.report_dialog_button_cancel);
        button.setOnClickListener(mCancelListener);
        button = (Button) findViewById(R.id.report_dialog_button_report);
        button.setOnClickListener(mReportListener);

        // The SDK name is the format argument of the first message string.
        final String sdkName = context.getString(R.string.aop_sdk_name);
        final String msg1 = context.getString(R.string.report_dialog_msg1, sdkName);
        TextView textView = (TextView) findViewById(R.id.report_dialog_message1);
        textView.setText(msg1);
    }

    /**
     * Sets the account email string.
     *
     * @param email The account email string.
     * @return The ReportDialog itself.
     */
    public ReportDialog setEmail(String email) {
        mEmail = email;
        return this;
    }

    /**
     * Sets the error in description of error message.
     *
     * @param errorCode The error code.
     * @return The ReportDialog itself.
     */
    public ReportDialog setErrorDescription(int errorCode) {
        // Wraps the code in brackets, so error code 404 becomes the description "[404]".
        mDescription = String.format("[%d]", errorCode);
        return this;
    }
}
