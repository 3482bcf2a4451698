/*
 * Turns ViewPager's horizontal paging into vertical paging. swapXY remaps each touch so that the
 * base class reads a vertical drag as a horizontal one. The page transformer cancels each page's
 * horizontal offset and moves the page vertically instead.
 */
package com.beltaria.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ViewPager that pages up and down: touch events reach it with x and y swapped, and each page
 * is moved back from its horizontal slot onto the vertical one.
 */
public class VerticalViewPager extends ViewPager {

    public VerticalViewPager(Context context) {
        this(context, null);
    }

    public VerticalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setPageTransformer(true, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                // Pages a full step or more away are hidden.
                if (position <= -1 || position >= 1) {
                    page.setAlpha(0);
                } else {
                    page.setAlpha(1);
                    // Cancels the pager's horizontal shift and moves the page by the same fraction
                    // of its height. At position 0.5, the page moves left half its width and down
                    // half its height.
                    page.setTranslationX(page.getWidth() * -position);
                    page.setTranslationY(page.getHeight() * position);
                }
            }
        });
    }

    private MotionEvent swapXY(MotionEvent ev) {
        float width = getWidth();
        float height = getHeight();
        // Scales each axis to the other's length: on a 1000 x 2000 view, (100, 500) becomes (250,
        // 200).
        ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
        return ev;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
        // A second swap restores the coordinates, which matters because the same event object then
        // goes on to the children.
        swapXY(ev);
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(swapXY(ev));
    }
}
