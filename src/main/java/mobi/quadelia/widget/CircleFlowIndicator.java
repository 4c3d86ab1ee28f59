package mobi.quadelia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of circles under a ViewFlow, one per distinct page; the circle of the page in view is
 * filled, the others are outlined.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private ViewFlow viewFlow;
	private float radius;
	private Paint activePaint;
	private Paint inactivePaint;
	/** Page count the current size was measured for. */
	private int measuredCount = -1;

	public CircleFlowIndicator(Context context) {
		super(context);
		init();
	}

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		radius = 4 * density;
		activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		activePaint.setStyle(Paint.Style.FILL);
		activePaint.setColor(Color.WHITE);
		inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		inactivePaint.setStyle(Paint.Style.STROKE);
		inactivePaint.setStrokeWidth(density);
		inactivePaint.setColor(Color.WHITE);
	}

	private int getCount() {
		return viewFlow == null ? 0 : viewFlow.getViewsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		measuredCount = count;
		// Circles of diameter 2r with a gap of 2r between them.
		int wanted = (int) Math.ceil(Math.max(0, count * 4 - 2) * radius) + getPaddingLeft() + getPaddingRight();
		int wantedHeight = (int) Math.ceil(2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), resolveSize(wantedHeight, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count <= 0) {
			return;
		}
		int current = viewFlow.getCurrentPage();
		float step = 4 * radius;
		float innerWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float x = getPaddingLeft() + (innerWidth - (count - 1) * step) / 2;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float strokeRadius = radius - inactivePaint.getStrokeWidth() / 2;
		for (int i = 0; i < count; i++) {
			if (i == current) {
				canvas.drawCircle(x, y, radius, activePaint);
			} else {
				canvas.drawCircle(x, y, strokeRadius, inactivePaint);
			}
			x += step;
		}
	}

	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		requestLayout();
		invalidate();
	}

	public void onScrolled(int h, int v, int oldh, int oldv) {
		invalidate();
	}

	public void onSwitched(View view, int position) {
		if (getCount() != measuredCount) {
			requestLayout();
		}
		invalidate();
	}
}
