package mobi.quadelia.widget;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that reports, after layout, how many lines its whole text takes at the current width,
 * counting the lines that maxLines hides.
 */
public class EllipsizeText extends TextView {

	public interface OnTextViewLineListener {
		void getLines(int line);
	}

	private OnTextViewLineListener lineListener;
	/** Text and width of the last report, so one text is reported once per width. */
	private String reportedText;
	private int reportedWidth = -1;

	public EllipsizeText(Context context) {
		super(context);
	}

	public EllipsizeText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EllipsizeText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnLineListener(OnTextViewLineListener listener) {
		lineListener = listener;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		CharSequence text = getText();
		if (lineListener == null || width <= 0 || text.length() == 0
				|| (width == reportedWidth && text.toString().equals(reportedText))) {
			return;
		}
		reportedWidth = width;
		reportedText = text.toString();
		StaticLayout full = new StaticLayout(text, getPaint(), width, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		lineListener.getLines(full.getLineCount());
	}
}
