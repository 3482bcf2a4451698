package com.galdador.aop.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Base of the popups that open at an anchor view: it owns the PopupWindow, which closes on a touch
 * outside it. Subclasses set the content, then size and show the window after preShow.
 */
public abstract class QuickPopupWindow {
	protected final View mAnchorView;
	protected final PopupWindow mWindow;
	protected final WindowManager mWindowManager;

	public QuickPopupWindow(View anchor) {
		mAnchorView = anchor;
		Context context = anchor.getContext();
		mWindow = new PopupWindow(context);
		mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// onCreate runs inside this constructor, before a subclass's own field initializers, so it
		// must not rely on them.
		onCreate();
	}

	/** Called once the window exists. */
	protected abstract void onCreate();

	/** Called before each showing. */
	protected abstract void onShow();

	protected void setContentView(View root) {
		mWindow.setContentView(root);
	}

	/**
	 * Readies the window for showing at the given width; the height follows the content.
	 */
	protected void preShow(int width) {
		// onShow runs first so the subclass's content is ready before the window is sized.
		onShow();
		// PopupWindow needs a background for an outside touch to dismiss it; a transparent colour
		// leaves the content's own look.
		mWindow.setBackgroundDrawable(new ColorDrawable(0));
		mWindow.setWidth(width);
		mWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		mWindow.setTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOutsideTouchable(true);
	}

	public void dismiss() {
		mWindow.dismiss();
	}
}
