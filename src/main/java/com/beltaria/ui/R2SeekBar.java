/*
 * A seek bar drawn as a row of rectangles, one for each step from 0 to max, in place of the
 * platform track. init makes the thumb invisible and removes the background. onDraw then paints
 * each box in one of two resource colours, depending on whether its index is at or below the
 * current progress. Both Paint objects are created on the first draw that has resources and are
 * reused after that.
 */
package com.beltaria.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.galdador.airmonitor.R;

@SuppressLint("AppCompatCustomView")
public class R2SeekBar extends SeekBar {


    public R2SeekBar(Context context) {
        super(context);
        init();
    }

    public R2SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public R2SeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public R2SeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        Drawable dt = getThumb();
        // mutate gives this view its own drawable state, so setting alpha to 0 hides only this
        // thumb and not others that share the same drawable.
        dt = dt.mutate();
        dt.setAlpha(0);
        setBackground(null);
    }

    Paint paintBackground = null;
    Paint paintProgress = null;

    @Override
    protected void onDraw(Canvas canvas) {
        int canvasWidth = getWidth();
        int canvasHeight = getHeight();


        Context context = getContext();
        if (context != null) {
            int paddingRight = 0;
            int paddingLeft = 0;
            paddingRight = this.getPaddingRight();
            paddingLeft = this.getPaddingLeft();
            // From here on, canvasWidth is the width between the left and right padding.
            canvasWidth = canvasWidth - paddingRight - paddingLeft;

            Resources resources = context.getResources();
            if (resources != null) {
                if (paintBackground == null) {
                    paintBackground = new Paint();
                    paintBackground.setColor(resources.getColor(R.color.sensor_lux_0));
                }
                if (paintProgress == null) {
                    paintProgress = new Paint();
                    paintProgress.setColor(resources.getColor(R.color.sensor_lux_1));
                }

                if ((paintBackground != null) && (paintProgress != null)) {
                    // Each step box is spaced 1.4 box widths apart
                    int boxWidth = Math.round(canvasWidth / (getMax() * 1.4f));

                    // Boxes are placed one step of round(boxWidth * 1.4) apart and shifted left by
                    // half a box. For example, an inner width of 280 and max 4 give boxWidth
                    // round(280 / 5.6) = 50 and a step of 70, so the five box centres fall at
                    // paddingLeft + 0, 70, …, 280.
                    for (int i = 0; i <= getMax(); i++) {
                        int left = paddingLeft - boxWidth / 2 + Math.round((float) boxWidth * 1.4f) * i;
                        Paint p;
                        // Box i is filled when progress >= i, so progress 2 fills boxes 0, 1 and
                        // 2, and progress 0 still fills the first box.
                        if (getProgress() >= i) {
                            p = paintProgress;
                        } else {
                            p = paintBackground;
                        }

                        canvas.drawRect(left, 0, left + boxWidth, canvasHeight, p);
                    }
                }
            }
        }
    }

}
