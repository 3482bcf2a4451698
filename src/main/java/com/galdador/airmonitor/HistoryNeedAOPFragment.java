/*
 * Fragment whose layout holds a button that opens AopAccountActivity with the "login" extra set.
 * The view is inflated once and kept in a field for later onCreateView calls. The button listener
 * is attached only when setParent has supplied a DeviceActivity beforehand, and setActive and
 * refreshCurrentValue do nothing here.
 */
package com.galdador.airmonitor;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class HistoryNeedAOPFragment extends Fragment implements DeviceActivityFragment {

    DeviceActivity activity;
    private View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Reused on later calls, so the button below is looked up on the same cached view each
        // time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_need_aop_auth, null, false);
        }

        Button buttonGotoAopAccount = (Button) view
                .findViewById(R.id.buttonGotoAopAccount);

        // The parent activity is needed as the Intent's context, so without an earlier setParent
        // the button gets no listener.
        if (buttonGotoAopAccount != null && activity != null) {
            buttonGotoAopAccount.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Intent intent = new Intent(activity, AopAccountActivity.class);
                    intent.putExtra("login", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            });
        }

        return view;
    }

    @Override
    public void setParent(DeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void setActive() {

    }

    @Override
    public void refreshCurrentValue() {
    }
}
