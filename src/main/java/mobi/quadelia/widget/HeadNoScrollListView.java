/*
 * Lets one chosen view keep its own touches. While the list is scrolled to the top, the list will
 * not intercept touches that land on that view, so the view can handle gestures such as horizontal
 * swipes itself.
 */
package mobi.quadelia.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class HeadNoScrollListView extends ListView {
	/**
	 * 不让其滚动的控件
	 */
	private View touchView;

	public HeadNoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HeadNoScrollListView(Context context) {
		super(context);
	}

	/**
	 * 设置不让其滚动的控件
	 */
	public void setNoScrollView(View touchView) {
		this.touchView = touchView;
	}

	/**
	 * Interception is cancelled only at first position 0 with the touch inside touchView's bounds.
	 * Those bounds are in touchView's parent coordinates, so they match the list's touch
	 * coordinates only when touchView is a direct child of the list, such as a header.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean b = super.onInterceptTouchEvent(ev);
		if (getFirstVisiblePosition() == 0 && touchView != null) {
			Rect rc = new Rect(touchView.getLeft(), touchView.getTop(),
					touchView.getRight(), touchView.getBottom());
			if (rc.contains((int) ev.getX(), (int) ev.getY())) {
				b = false;
			}
		}
		return b;
	}
}
