/*
 * Makes an ImageView act as a check box. performClick flips mChecked through setChecked, which
 * refreshes the drawable state and notifies the listener, and onCreateDrawableState adds
 * state_checked so that a selector image shows the state.
 */
package com.beltaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * Check box drawn by its image alone: each click flips the checked state, and the image (a
 * selector on state_checked) shows it.
 */
public class ImageCheckBoxView extends ImageView {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(View view, boolean isChecked);
    }

    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean mChecked = false;
    private OnCheckedChangeListener mOnCheckedChangeListener = null;

    public ImageCheckBoxView(Context context) {
        this(context, null);
    }

    public ImageCheckBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets a tap reach performClick even when no click listener is set.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // Flips the state before calling super, so click listeners already see the new value.
        setChecked(!mChecked);
        return super.performClick();
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        // Setting the current value does nothing and fires no callback.
        if (mChecked != checked) {
            mChecked = checked;
            refreshDrawableState();
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot for the state_checked entry merged below.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (mChecked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }
}
