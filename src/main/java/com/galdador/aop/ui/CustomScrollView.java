package com.galdador.aop.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view that holds the sign-in form.
 */
public class CustomScrollView extends ScrollView {

	/**
	 * Only the inflation constructor exists, so this view can be made only from a layout.
	 */
	public CustomScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
