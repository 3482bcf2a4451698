/*
 * Positions a list popup next to an anchor view, sized either to the anchor's width or to its
 * content. It sits above or below the anchor, on whichever side has more room. show measures the
 * content and picks x so the popup stays on screen. It shrinks the list when the content is taller
 * than the chosen side, then selects an animation and shows the window. Callers fill the list
 * through getListView and may keep a selected index with setPosition.
 */
package com.galdador.aop.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.galdador.aop.R;

/**
 * PopupWindow for QuickAction bar
 */
public class RegionQuickPopupWindow extends QuickPopupWindow {
	private static final String TAG = RegionQuickPopupWindow.class.getSimpleName();
	protected final View mRootView;
	private final Context mContext;
	protected final LayoutInflater mInflater;
	protected ViewGroup mTrack;
	private ListView mListView;
	private int mAnimStyle;
	/**
	 * Stored and returned only; nothing here reads it.
	 */
	private int mPos;
	
	protected final static int ANIM_GROW_FROM_LEFT = 1;
	protected final static int ANIM_GROW_FROM_RIGHT = 2;
	protected final static int ANIM_GROW_FROM_CENTER = 3;
	protected final static int ANIM_REFLECT = 4;
	protected final static int ANIM_AUTO = 5;

	
	/**
	 * Constructor for default vertical layout
	 * 
	 * @param anchor  anchor view
	 */
	public RegionQuickPopupWindow(View anchor) {
		super(anchor);
		
		mContext = anchor.getContext();
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mRootView = (ViewGroup) mInflater.inflate(R.layout.aop_region_quick_action_bar, null);
	
		setContentView(mRootView);
		
		mListView = (ListView) mRootView.findViewById(R.id.quick_action_list);
		
		// ANIM_AUTO picks the animation from the anchor's horizontal position.
		mAnimStyle = ANIM_AUTO;
	}

	@Override
	protected void onCreate() {
		/* Do Nothing */

	}

	@Override
	protected void onShow() {
		/* Do Nothing */

	}

	public ListView getListView()
	{
		return this.mListView;
	}
	
	public void setPosition(int pos)
	{
		this.mPos = pos;
	}
	
	public int getPosition()
	{
		return this.mPos;
	}
	
	/**
	 * Set animation style
	 * 
	 * @param animStyle
	 *            animation style, default is set to ANIM_AUTO
	 */
	public void setAnimStyle(int animStyle) {
		this.mAnimStyle = animStyle;
	}
	
	public void show(boolean skipAnchorWidth) {
		int[] location = new int[2];

		mAnchorView.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0]
				+ mAnchorView.getMeasuredWidth(), location[1]
				+ mAnchorView.getHeight());

		int parentWidth = 0;
		if (!skipAnchorWidth)
			parentWidth = mAnchorView.getMeasuredWidth();
		// Width is 0 when skipAnchorWidth is set, and measure then uses UNSPECIFIED so the content
		// picks its own width; otherwise it is exactly the anchor's measured width.
		mRootView.setLayoutParams(new ViewGroup.LayoutParams(parentWidth,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mRootView.measure(skipAnchorWidth
				? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
				: View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// Measured before any list shrink below, this height decides whether the content fits
		// above or below.
		int rootHeight = mRootView.getMeasuredHeight();

		int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
		int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

		int xPos;
		int yPos;

		boolean onTop;
		
		// When not sized by the anchor, the popup is at least 55% of the
		// shorter screen side, or wider if its content needs it.
		if (skipAnchorWidth) {
			// For example, a 1080x1920 screen gives a floor of 1080 * 0.55 = 594 pixels, so
			// content measuring 400 wide plus 40 of padding becomes 594.
			int minWindowWidth = (int) (Math.min(screenWidth, screenHeight) * 0.55);
			parentWidth = mRootView.getMeasuredWidth() 
					+ mRootView.getPaddingLeft() + mRootView.getPaddingRight();
			
			if (parentWidth < minWindowWidth)
			{
				parentWidth = minWindowWidth;
			}
		} else {
			parentWidth = mAnchorView.getWidth();
		}
		
		preShow(parentWidth);

		// If the popup would pass the right edge, its right edge is aligned with the anchor's:
		// anchor 700..1000, popup 594 wide and screen 1080 give 1294 > 1080, so x = 1000 - 594 =
		// 406.
		if (anchorRect.left + mWindow.getWidth() > screenWidth) {
			xPos = anchorRect.right - mWindow.getWidth();
		} else {
			xPos = anchorRect.left;
		}

		int dyTop = anchorRect.top - 0;
		int dyBottom = screenHeight - anchorRect.bottom;

		// Ties place the popup below the anchor.
		onTop = (dyTop > dyBottom) ? true : false;

		if (onTop) {
			// Too tall for the space above: the popup is pinned near the top at y 15, and the list
			// height becomes the space above minus the anchor height.
			if (rootHeight > dyTop) {
				yPos = 15;
				ViewGroup.LayoutParams l = mListView.getLayoutParams();
				l.height = dyTop - mAnchorView.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			// Below the anchor, the list is cut to the remaining space only when the content does
			// not fit.
			yPos = anchorRect.bottom + 0;
			if (rootHeight > dyBottom) {
				ViewGroup.LayoutParams l = mListView.getLayoutParams();
				l.height = dyBottom - 0;
			}
		}

		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

		mWindow.showAtLocation(this.mAnchorView, Gravity.NO_GRAVITY, xPos, yPos);
	}
	
	/**
	 * Set animation style
	 * 
	 * @param screenWidth
	 *            screen width
	 * @param requestedX
	 *            distance from left edge
	 * @param onTop
	 *            flag to indicate where the popup should be displayed. Set TRUE if
	 *            displayed on top of anchor view and vice versa
	 */
	protected void setAnimationStyle(int screenWidth, int requestedX,
			boolean onTop) {
		int arrowPos = requestedX;

		// A style value outside these cases sets no animation.
		switch (mAnimStyle) {
		case ANIM_GROW_FROM_LEFT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
					: R.style.Animations_PopDownMenu_Left);
			break;

		case ANIM_GROW_FROM_RIGHT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
					: R.style.Animations_PopDownMenu_Right);
			break;

		case ANIM_GROW_FROM_CENTER:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
					: R.style.Animations_PopDownMenu_Center);
			break;

		case ANIM_REFLECT:
			mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect
					: R.style.Animations_PopDownMenu_Reflect);
			break;

		case ANIM_AUTO:
			// ANIM_AUTO splits the screen into quarters using integer division: width 1080 gives
			// 270 and 810, so an anchor centre at 200 grows from the left, 500 from the centre,
			// and 810 or more from the right.
			if (arrowPos <= screenWidth / 4) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Left
						: R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos > screenWidth / 4
					&& arrowPos < 3 * (screenWidth / 4)) {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Center
						: R.style.Animations_PopDownMenu_Center);
			} else {
				mWindow.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Right
						: R.style.Animations_PopDownMenu_Right);
			}

			break;
		}
	}
	
	public void setCountryFocus(int position)
	{
		// Scrolls the list so the given row is selected.
		getListView().setSelection(position);
 	}
}
