package mobi.quadelia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

/**
 * Account field with a history dropdown. A tap shows the whole, unfiltered list, so a picked
 * position is also the position in the list given to the adapter; typing does not filter it.
 */
public class MyAutoCompleteTextView extends AutoCompleteTextView {

	public MyAutoCompleteTextView(Context context) {
		super(context);
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyAutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean enoughToFilter() {
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP && isEnabled()) {
			ListAdapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() > 0 && getWindowToken() != null && !isPopupShowing()) {
				showDropDown();
			}
		}
		return handled;
	}
}
