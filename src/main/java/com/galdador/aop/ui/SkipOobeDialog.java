/*
 * Asks the user to confirm skipping the OOBE sign-in, with the left button cancelling and the
 * right button confirming. On confirm, if the dialog's context is an Activity, it ends that
 * Activity with a result code and a slide transition, then reports a skip event through
 * DataAccessService if one was supplied.
 */
package com.galdador.aop.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.galdador.aop.R;
import com.galdador.aop.debug.L;
import com.galdador.aop.serviceclient.DataAccessService;

import java.util.HashMap;

public class SkipOobeDialog extends QuestionDialog {

    private static final String TAG = "SkipOobeDialog";
    private static final String EVENT_KEY_REMARK   = "remark";
    private static final String EVENT_VALUE_OOBE   = "oobe";
    /**
     * Result code returned to the caller when the skip is confirmed.
     */
    private static final int RESULT_ACEROOBE_NEXT = 3;
    /**
     * das instance for event tracking
     */
    private DataAccessService mDas;

    public SkipOobeDialog(Context context, DataAccessService das) {
        super(context);
        this.mDas = das ;

        setDialogTitle(android.R.string.dialog_alert_title);
        setDialogMessage(R.string.skip_oobe_dialog_message);

        setDialogLeftBtnText(R.string.button_cancel);
        setDialogRightBtnText(R.string.update_button_ok);

        setRightBtnClickListener(mButtonSkipClickListener);
    }

    private View.OnClickListener mButtonSkipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            L.i(TAG, "skip oobe confirmed");
            // Only an Activity context can be finished; with any other context the click does
            // nothing, not even the event report.
            if(null != mContext && mContext instanceof Activity){
               Activity act = (Activity)mContext;
               L.i(TAG, "skip oobe set result and finish");
               act.setResult(RESULT_ACEROOBE_NEXT);
               act.finish();
               act.overridePendingTransition(R.anim.suw_slide_next_in, R.anim.suw_slide_next_out);
               // The event is reported only when a service was supplied; a null service still lets
               // the skip go ahead.
               if (mDas != null) {
                   HashMap<String, String> eventMap = new HashMap<String, String>();
                   eventMap.put(EVENT_KEY_REMARK, EVENT_VALUE_OOBE);
                   mDas.reportEvent("appEventTracking", "log in_skip", eventMap);
               }
            }

        }
    };
}
