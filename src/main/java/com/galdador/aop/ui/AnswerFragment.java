/*
 * Shows a FAQ answer page in a WebView loaded from a URL passed in the fragment arguments, with an
 * animated loading ring while it loads. The ring and a Handler are handed to FaqWebViewClient. A
 * message with what 1 on that Handler opens a report dialog, which is built once and then reused.
 * Its report button starts SubmitLogService with fixed extras, and dismissing the dialog pops the
 * fragment back stack.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.faq.FaqWebViewClient;
import com.galdador.aop.service.SubmitLogService;

public class AnswerFragment extends Fragment {

    private static final String TAG = "AnswerFragment";
    /**
     * Reset to false in onAttach, so onCreateView always inflates the phone layout.
     */
    private boolean mIsTablet = false;
    private WebView mWebView = null;
    private ImageView mLoadingProgress = null;
    private QuestionDialog mReportDialog = null;
    private Activity mActivity = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment, so
     * showReportDialog runs on that thread.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // FaqManager.MSG_SHOW_REPORT_DIALOG
                case 1:
                    L.i("AnswerFragment", "FaqManager.MSG_SHOW_REPORT_DIALOG");
                    showReportDialog();
                    break;

                default:
                    break;
            }
        };
    };

    /**
     * Sends app type 5, an empty email and a fixed description. It uses the activity captured in
     * onAttach.
     */
    private View.OnClickListener mReportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(getActivity(), SubmitLogService.class);
            intent.putExtra("setAppType", 5);
            intent.putExtra("email", "");
            intent.putExtra("description", "The Help system is busy now.");

            mActivity.startService(intent);
        }
    };

    private DialogInterface.OnDismissListener mDismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Any dismissal of the report dialog removes the top back stack entry at once.
            getFragmentManager().popBackStackImmediate();
        }
    };

    private View.OnClickListener mOnBackActionClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            getFragmentManager().popBackStackImmediate();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.d(TAG, TAG + " attached.");
        // Kept so the listeners can reach the activity without calling getActivity again.
        mActivity = getActivity();
        mIsTablet = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(
                mIsTablet ? R.layout.aop_answer_activity_tablet_aop : R.layout.aop_answer_activity_aop,
                container,
                false);

        final View backActionView = view.findViewById(R.id.back_action);
        backActionView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Finishes the whole activity instead of popping only this fragment.
                mActivity.finish();
            }

        });

        mLoadingProgress = (ImageView) view.findViewById(R.id.progressRing);
        // Posting defers the start until the view is laid out. The check leaves an animation that
        // is already running alone. The cast assumes the ring's drawable is an AnimationDrawable.
        mLoadingProgress.post(new Runnable() {

            @Override
            public void run() {
                AnimationDrawable ad = (AnimationDrawable) mLoadingProgress.getDrawable();
                if (!ad.isRunning()) {
                    ad.stop();
                    ad.start();
                }
            }
        });

        mWebView = (WebView) view.findViewById(R.id.answer_content);
        FaqWebViewClient client = new FaqWebViewClient(mLoadingProgress, mHandler);
        mWebView.setWebViewClient(client);

        // Precondition: the fragment must be created with arguments that hold this key, or
        // getArguments returns null here.
        String url = getArguments().getString("com.galdador.ccd.extra.EXTRA_FAQ_URL");
        mWebView.loadUrl(url);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Makes the root view take focus each time the fragment resumes, even in touch mode.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
    }

    private void showReportDialog() {
        // Built only on the first call, so later calls show the same dialog with the same
        // listeners. No listener is set on the cancel button here.
        if (mReportDialog == null) {
            mReportDialog = new QuestionDialog(mActivity, false);

            mReportDialog.setDialogTitle(R.string.report_dialog_title);

            mReportDialog.setDialogLeftBtnText(R.string.report_dialog_report_button);
            mReportDialog.setLeftBtnClickListener(mReportClickListener);

            mReportDialog.setDialogRightBtnText(R.string.button_cancel);

            // The two message strings are joined by a blank line.
            String text = getResources().getString(R.string.report_help_dialog_msg1)
                    + "\n\n" + getResources().getString(R.string.report_dialog_msg2);

            mReportDialog.setDialogMessage(text);

            mReportDialog.setOnDismissListener(mDismissListener);
        }

        mReportDialog.show();
    }

}
