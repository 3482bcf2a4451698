/*
 * Drives OnSwipeTouchListener with synthetic four-event gestures and ImageCheckBoxView with clicks
 * and setChecked. The swipe test records which callbacks fire and in what order. The check box
 * test confirms that its checked state, its drawable state and its listener reports stay in step.
 */
package com.beltaria.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static void swipe(OnSwipeTouchListener listener, float fromX, float toX, float dy) {
        // Four x positions evenly spaced from start to end, e.g. 100 to 400 gives 100, 200, 300,
        // 400.
        float[] xs = {fromX, fromX + (toX - fromX) / 3, fromX + 2 * (toX - fromX) / 3, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < xs.length; i++) {
            // Events are 10 ms apart; y starts at 100 and drifts by dy in thirds, so the last
            // event is at 100 + dy.
            MotionEvent event = MotionEvent.obtain(0, i * 10, actions[i], xs[i], 100 + dy * i / 3, 0);
            // A null view is passed, so the listener works from the event alone.
            listener.onTouch(null, event);
            // Each obtained event is recycled back to the pool once the listener has seen it.
            event.recycle();
        }
    }

    @Test
    public void swipeListenerTellsLeftFromRightAndIgnoresVerticalFlings() {
        final List<String> seen = new ArrayList<>();
        OnSwipeTouchListener listener = new OnSwipeTouchListener(context) {
            @Override
            public void onSwipeLeft() {
                seen.add("left");
            }

            @Override
            public void onSwipeRight() {
                seen.add("right");
            }
        };
        // A 300 px move left to right and then right to left should give right and then left.
        swipe(listener, 100, 400, 0);
        swipe(listener, 400, 100, 0);
        // This gesture moves 60 px across but 400 px down, so neither horizontal callback may
        // fire.
        swipe(listener, 200, 260, 400);
        assertEquals("[right, left]", seen.toString());
    }

    @Test
    public void imageCheckBoxFlipsOnClickAndReportsItself() {
        final ImageCheckBoxView box = new ImageCheckBoxView(context);
        final List<Boolean> reported = new ArrayList<>();
        box.setOnCheckedChangeListener(new ImageCheckBoxView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(View view, boolean isChecked) {
                // The listener is given the box itself as its view.
                assertTrue(view == box);
                reported.add(isChecked);
            }
        });
        box.performClick();
        assertTrue(box.isChecked());
        assertTrue(contains(box.getDrawableState(), android.R.attr.state_checked));
        // The second click already unchecks the box and reports false; setChecked(false) on a box
        // that is already unchecked adds no third report.
        box.performClick();
        box.setChecked(false);
        assertFalse(box.isChecked());
        assertFalse(contains(box.getDrawableState(), android.R.attr.state_checked));
        assertEquals("[true, false]", reported.toString());
    }

    private static boolean contains(int[] states, int state) {
        // Linear scan of the drawable state set for one attribute.
        for (int s : states) {
            if (s == state) {
                return true;
            }
        }
        return false;
    }
}
