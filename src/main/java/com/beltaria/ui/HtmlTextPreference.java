/*
 * A preference whose title is rendered as HTML in the row's title TextView. The title string is
 * kept in mTitle, and every time getView builds the row, the string is written again as parsed
 * HTML over whatever the base binding put there. setTitle also updates an already built row
 * directly.
 */
package com.beltaria.ui;

import android.content.Context;
import android.preference.Preference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdador.airmonitor.R;

public class HtmlTextPreference extends Preference {
    public HtmlTextPreference(Context context) {
        super(context);
    }

    public HtmlTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlTextPreference(Context context, AttributeSet attrs,
                              int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
    }


    String mTitle;
    TextView tvTitle;
    View mView = null;

    @Override
    public void setTitle(CharSequence title)
    {
        // The title is not passed to the superclass, so it appears only through the HTML rendering
        // here.
        mTitle = title.toString();
        if (mView != null) {
            if (tvTitle == null){
                tvTitle = (TextView)mView.findViewById(R.id.title);
            }
            if (tvTitle != null) {
                tvTitle.setText(Html.fromHtml(title.toString()));
                tvTitle.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void setSummary(CharSequence title)
    {
        super.setSummary(title);
    }


    @Override
    public View getView(View convertView, ViewGroup parent) {

        mView = super.getView(convertView, parent);

        // Looked up again on every build, because the returned view may be a recycled convertView
        // and an earlier cached TextView would then be stale.
        tvTitle = (TextView) mView.findViewById(R.id.title);
        if (mTitle != null) {
            setTitle(mTitle);
        }
        return mView;
    }
}
