/*
 * Adds a toggle checkbox with a label to QuestionDialog, and the checked state can be read back
 * with isCheckBoxChecked.
 */
package com.galdador.aop.ui;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdador.aop.R;

public class CheckBoxDialog extends QuestionDialog {

    private TextView mCheckBoxText;
    private ImageView mCheckBox;
    private View mCheckArea;

    /**
     * Starts unchecked, so it stays false until the box is tapped an odd number of times.
     */
    private boolean mCheckBoxChecked = false;

    /**
     * Shared by the icon and its surrounding area, so a tap on either one flips the flag and swaps
     * the drawable.
     */
    protected View.OnClickListener mCheckBoxClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCheckBoxChecked = !mCheckBoxChecked;

            if(null != mCheckBox) {
                mCheckBox.setImageResource(mCheckBoxChecked ? R.drawable.aop_btn_check_on
                        : R.drawable.aop_btn_check_off);
            }
        }
    };

    public CheckBoxDialog(Context context) {
        super(context);

        mCheckBoxText = (TextView) findViewById(R.id.dialog_text_check_box);
        mCheckBoxText.setVisibility(View.VISIBLE);

        mCheckBox = (ImageView) findViewById(R.id.dialog_check_box);
        mCheckBox.setVisibility(View.VISIBLE);
        mCheckBox.setOnClickListener(mCheckBoxClickListener);

        mCheckArea = (View) findViewById(R.id.dialog_check_box_area);
        mCheckArea.setOnClickListener(mCheckBoxClickListener);
    }

    public boolean isCheckBoxChecked() {
        return mCheckBoxChecked;
    }

    /**
     * Does nothing if the label view was not found.
     */
    public void setCheckBoxTextRes(int textRes) {
        if(null != mCheckBoxText) {
            mCheckBoxText.setText(textRes);
        }
    }

}
