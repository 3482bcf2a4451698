/*
 * A list preference whose summary works as a format string. setSummary keeps a copy of the text it
 * is given, and getSummary puts the currently selected entry into it with String.format, or an
 * empty string when no entry is selected.
 */
package com.beltaria.ui;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class R2ListPreference extends ListPreference  {

    public R2ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public R2ListPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public R2ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public R2ListPreference(Context context) {
        super(context);
    }

    private String mSummary;

    @Override
    public CharSequence getSummary() {
        // The entry is formatted into mSummary when set; otherwise the superclass summary is used.
        final CharSequence entry = getEntry();

        // For example, a summary of "Mode: %s" with the entry "Fast" selected returns "Mode:
        // Fast". A summary without a format specifier comes back unchanged, because String.format
        // ignores extra arguments.
        return mSummary == null ? super.getSummary() : String.format(mSummary, entry == null ? "" : entry);
    }

    @Override
    public void setSummary(CharSequence summary) {
        super.setSummary(summary);
        // A null summary clears the stored format, so getSummary falls back to the superclass
        // text.
        if (summary == null && mSummary != null) {
            mSummary = null;
        } else if (summary != null && !summary.equals(mSummary)) {
            mSummary = summary.toString();
        }
    }

}
