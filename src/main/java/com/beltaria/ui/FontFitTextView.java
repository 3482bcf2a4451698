/*
 * Shrinks a TextView's text size until the whole text fits inside the view's padded area. Each
 * pass steps down one pixel at a time from the size the view was created with, measuring on a
 * separate Paint copy, and then applies the chosen size to the view in pixels. Refitting is
 * triggered by measurement, size changes, text changes and scale changes. The width gets a further
 * 40 dp margin, and the search stops once the size reaches or drops below a minimum given in dp.
 */
package com.beltaria.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.beltaria.util.Utils;

public class FontFitTextView extends TextView {

    /**
     * Copy of the view's paint used only for measuring, so trial sizes never touch the paint the
     * view draws with.
     */
    private Paint mTestPaint;
    /**
     * Read after the superclass constructor has applied any XML attributes, so it holds the
     * declared size. Every refit starts from it again, which lets text grow back when it gets
     * shorter or the view gets larger.
     */
    private float mDefaultTextSize;
    Paint.FontMetricsInt fontMetricsInt;
    private float mFontSize = 95f;

    public FontFitTextView(Context context) {
        super (context);
        initialize();
    }

    public FontFitTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        initialize();
    }


    private void initialize() {
        mTestPaint = new Paint();
        mTestPaint.set(this.getPaint());
        // the initially specified text size is the largest size tried when fitting
        mDefaultTextSize = this.getTextSize();
    }

    // Smallest text size, in dp, that fitting may shrink the text to
    float minSize = 12.0f;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    };

    /**
     * Stores the value and refits against the current height. This does nothing until the view has
     * been laid out, because the height is 0 before then.
     */
    public void setTextScale(float scale) {
        mFontSize = scale;
        refitTextWithHeight(this.getText().toString(), this.getHeight());
    }

    private void refitTextWithHeight(String text, int textHeight)
    {
        // Skips a view that has not been laid out yet (height 0) and empty text, for which there
        // is nothing to measure.
        if (textHeight <= 0 || text.isEmpty())
            return;

        // The available area comes from the current laid-out size minus padding; textHeight only
        // decides whether fitting runs at all.
        int targetHeight = getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        int targetWidth = getWidth() - this.getPaddingLeft() - this.getPaddingRight() - Math.round(Utils.convertDpToPixel(40, this.getContext()));
        this.mTestPaint.set(this.getPaint());
        this.mTestPaint.setTextSize(this.mDefaultTextSize);

        // shrink one pixel at a time until the text fits or the minimum size is reached
        float size = mDefaultTextSize;
        float threshold = Utils.convertDpToPixel(minSize, this.getContext());
        // Example: starting from 30px, if the text first fits at 27px, the loop measures 30, 29,
        // 28 and 27 and stops there. If it never fits and the threshold is 24.5px, the loop ends
        // at 24px, the first whole-pixel step at or below the threshold.
        while(size > threshold)
        {
            Rect bounds = new Rect();
            // Measures every character of the text.
            mTestPaint.getTextBounds(text, 0, text.length(), bounds);
            // Both dimensions must be strictly smaller than the target; a text exactly as wide as
            // the area counts as not fitting.
            if (bounds.height() < targetHeight && bounds.width() < targetWidth) {
                break;
            }
            size--;
            this.mTestPaint.setTextSize(size);
        }
        // Applied in raw pixels, because the size and the threshold are both pixel values.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    /**
     * The value is in dp and takes effect at the next refit.
     */
    public void setMinFontSize(float size){
        minSize = size;
    }


    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is forced to the full size from the parent's width spec, while the height
        // measured by super is kept.
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = getMeasuredHeight();
        refitTextWithHeight(this.getText().toString(), height);
        this.setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected void onTextChanged (CharSequence text, int start, int before, int after)
    {
        // Refits with the new text on every change, against the current height.
        refitTextWithHeight(text.toString(), this.getHeight());
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        // Refits only when a dimension actually changes, using the new height.
        if (w != oldw || h != oldh) {
            refitTextWithHeight(this.getText().toString(), h);
        }
    }
}
