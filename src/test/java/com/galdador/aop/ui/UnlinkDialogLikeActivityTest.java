package com.galdador.aop.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.TextView;

import com.galdador.aop.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnlinkDialogLikeActivityTest {

    @Test
    public void showsTheUnlinkMessageAndCloseFinishesIt() {
        UnlinkDialogLikeActivity activity = Robolectric.setupActivity(UnlinkDialogLikeActivity.class);
        assertEquals(activity.getString(R.string.dialog_unlink_title),
                ((TextView) activity.findViewById(R.id.dialog_text_title)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_unlink_message),
                ((TextView) activity.findViewById(R.id.dialog_text_message)).getText().toString());
        Button close = activity.findViewById(R.id.dialog_button_ok);
        assertEquals(activity.getString(R.string.dialog_unlink_button_close), close.getText().toString());

        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
