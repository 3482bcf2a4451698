/*
 * Shows a sign-in terms dialog whose message links to terms-of-service and privacy pages, each
 * link tagged with the user's country as a query parameter. Both constructors funnel into initial,
 * which inflates the layout, sets default texts and wires the buttons. The country is either the
 * caller's value or the default locale's country. Each button runs the caller's optional listener
 * and then dismisses the dialog. The public setters can replace the title, message and button
 * texts after construction.
 */
package com.galdador.aop.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

import java.util.Locale;

public class SignInEulaDialog extends Dialog {

    /**
     * Query-parameter name appended to both link URLs.
     */
    private static final String COUNTRY_CODE = "userCountry";
    private static final String LANGUAGE_CODE = "userLanguage";

    private Button mButtonAgree;
    private Button mButtonDisagree;
    private TextView mTitle;
    private TextView mMessage_line;
    private View.OnClickListener mOkClickListener;
    private View.OnClickListener mCancelClickListener;
    private Context mContext;
    private String mUserCountry;
    final public String URL_TERMS_OF_SERVICE = "https://www.cloud.galdador.com/ops/showEula";
    final public String URL_PRIVACY_POLICY = "https://www.cloud.galdador.com/ops/showPrivacy";

    public SignInEulaDialog(Context context) {
        super(context, R.style.dialog_noborder);
        // Uses the device locale's country, for example "US" for an en-US locale.
        initial(context, Locale.getDefault().getCountry());
    }

    public SignInEulaDialog(Context context, String userCountry) {
        super(context, R.style.dialog_noborder);
        initial(context, userCountry);
    }

    protected void initial(Context context, String userCountry) {
        mContext = context;
        mUserCountry = userCountry;

        // Touches outside the dialog do not close it, so the user must choose a button or press
        // back.
        this.setCanceledOnTouchOutside(false);
        this.setContentView(R.layout.aop_question_dialog);

        mButtonAgree = (Button) findViewById(R.id.dialog_button_cancel);
        mButtonDisagree = (Button) findViewById(R.id.dialog_button_ok);
        mTitle = (TextView) findViewById(R.id.dialog_text_title);
        mMessage_line = (TextView) findViewById(R.id.dialog_text_message);

        //To make the Eula message clickable
        mMessage_line.setClickable(true);
        // Without LinkMovementMethod the anchors produced by Html.fromHtml would show but not
        // respond to taps.
        mMessage_line.setMovementMethod(LinkMovementMethod.getInstance());

        setDialogTitle(R.string.eula_dialog_title);
        setDialogMessage(R.string.signin_dialog_eula);
        setDialogAgreeText(R.string.update_button_agree);
        setDialogDisagreelText(R.string.update_button_decline);

        // Internal wrappers are attached instead of the caller's listeners, so those can be set
        // after construction and the dialog still dismisses.
        mButtonAgree.setOnClickListener(mThisOkListener);
        mButtonDisagree.setOnClickListener(mThisCancelListener);
    }

    private View.OnClickListener mThisOkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The caller's listener runs before dismiss; when none is set, the button only
            // dismisses.
            if (mOkClickListener != null) {
                mOkClickListener.onClick(v);
            }
            dismiss();
        }
    };

    private View.OnClickListener mThisCancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCancelClickListener != null) {
                mCancelClickListener.onClick(v);
            }
            dismiss();
        }
    };

    public void setOkClickListener(View.OnClickListener listener) {
        mOkClickListener = listener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        mCancelClickListener = listener;
    }

    public void setDialogTitle(int titleResId) {
        String string = "";
        // A missing text yields an empty title rather than null.
        CharSequence cs = mContext.getText(titleResId);
        if (cs != null)
            string = cs.toString();
        mTitle.setText(string);
    }

    /**
     * The message resource must contain _LINK1_ and _LINK2_ placeholders; with country DE each
     * becomes its link constant followed by "?userCountry=DE", every occurrence is replaced, and
     * the result is then parsed as HTML.
     */
    public void setDialogMessage(int MessageResId) {
        String msg_format = mContext.getResources().getString(MessageResId);
        String postFix = COUNTRY_CODE + "=" + mUserCountry;
        String link1 = URL_TERMS_OF_SERVICE + "?" + postFix;
        String link2 = URL_PRIVACY_POLICY + "?" + postFix;
        msg_format = msg_format.replace("_LINK1_", link1).replace("_LINK2_", link2);
        mMessage_line.setText(Html.fromHtml(msg_format));
    }

    public void setDialogAgreeText(int buttonOkResId) {
        // Zero means no resource was given, so the platform's OK label is used.
        if (buttonOkResId == 0) {
            mButtonAgree.setText(android.R.string.ok);
        } else {
            String string = "";
            CharSequence cs = mContext.getText(buttonOkResId);
            if (cs != null)
                string = cs.toString();
            mButtonAgree.setText(string);
        }
    }

    public void setDialogDisagreelText(int buttonCancelResId) {
        // Zero falls back to the platform's Cancel label, mirroring setDialogAgreeText.
        if (buttonCancelResId == 0) {
            mButtonDisagree.setText(android.R.string.cancel);
        } else {
            String string = "";
            CharSequence cs = mContext.getText(buttonCancelResId);
            if (cs != null)
                string = cs.toString();
            mButtonDisagree.setText(string);
        }
    }
}
