package com.galdador.aop.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.galdador.aop.R;

/**
 * Hosts an AnswerFragment in the container view, handing it the launching intent's extras as its
 * arguments and fading it in.
 */
public class AnswerActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.answer_activity);

        View container = findViewById(R.id.container);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        AnswerFragment answerFragment = new AnswerFragment();
        // The fragment gets the intent extras as its arguments, or null if the intent carried
        // none.
        answerFragment.setArguments(getIntent().getExtras());
        ft.replace(container.getId(), answerFragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }
}
