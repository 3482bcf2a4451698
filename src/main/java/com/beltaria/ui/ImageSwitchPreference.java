/*
 * A switch preference that shows a caller-supplied image in a dedicated ImageView of its row and
 * can attach a touch listener to that image. The built row is cached in mView and returned by
 * later getView calls. setEnabled, setTitle, setSummary and setChecked clear the cache first, so
 * the next getView builds and binds a fresh row through the superclass. The drawable and the
 * listener are stored in fields, applied at once when a row exists, and applied again on every
 * getView.
 */
package com.beltaria.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galdador.airmonitor.R;

public class ImageSwitchPreference extends SwitchPreference {
    public ImageSwitchPreference(Context context) {
        super(context);
    }

    public ImageSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSwitchPreference(Context context, AttributeSet attrs,
                                 int defStyle) {
        super(context, attrs, defStyle);
    }
    /**
     * While non-null, getView ignores convertView and returns this cached row unchanged.
     */
    View mView = null;
    @Override
    public void setEnabled(boolean enabled)
    {
        // Cleared before calling super, so that a rebind triggered by the change produces a new
        // row with the updated state instead of the stale cached one.
        mView = null;
        super.setEnabled(enabled);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        mView = null;
        super.setTitle(title);
    }


    @Override
    public void setSummary(CharSequence title)
    {
        mView = null;
        super.setSummary(title);
    }

    @Override
    public void setChecked(boolean checked)
    {
        mView = null;
        super.setChecked(checked);
    }

    Drawable mDrawable = null;
    OnSwipeTouchListener mOnSwipeTouchListener = null;
    @Override
    public View getView(View convertView, ViewGroup parent) {
        if (mView == null) {
            mView = super.getView(convertView, parent);
        }

        // Re-applied on every call, because a freshly built row shows only the image from its
        // layout.
        setImageDrawable();

        if (mOnSwipeTouchListener == null){
        }

        if (mView != null) {
            ImageView toggleImage = (ImageView) mView.findViewById(R.id.preference_toggle_image);
            if (mOnSwipeTouchListener == null) {
                // Setting null explicitly removes any listener left on a cached row from an
                // earlier call.
                toggleImage.setOnTouchListener(null);
            } else {
                toggleImage.setOnTouchListener(mOnSwipeTouchListener);
            }
        }

        return mView;


    }

    public void setImageDrawable(Drawable drawable){
        mDrawable = drawable;
        setImageDrawable();
    }

    /**
     * Does nothing without a row or a drawable; the stored drawable is then applied on the next
     * getView.
     */
    public void setImageDrawable(){
        if (mView != null && mDrawable != null){
            ImageView toggleImage = (ImageView)mView.findViewById(R.id.preference_toggle_image);
            if (toggleImage != null){
                toggleImage.setImageDrawable(mDrawable);
            }
        }
    }


    /**
     * Stores the listener for later rows and updates the current row right away; passing null
     * detaches it.
     */
    public void setOnSwipeTouchListener(OnSwipeTouchListener onSwipeTouchListener){
        mOnSwipeTouchListener = onSwipeTouchListener;
        if (mView != null) {
            ImageView toggleImage = (ImageView) mView.findViewById(R.id.preference_toggle_image);
            if (mOnSwipeTouchListener == null) {
                toggleImage.setOnTouchListener(null);
            } else {
                toggleImage.setOnTouchListener(mOnSwipeTouchListener);
            }
        }
    }
}
