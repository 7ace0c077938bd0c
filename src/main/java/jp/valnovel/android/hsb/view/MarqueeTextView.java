/*
 * Starts as a single line cut at the end. startMarquee switches to MARQUEE and selects the view so
 * the scrolling runs, and clearMarquee undoes both. isOverText lets callers start scrolling only
 * for titles that do not fit.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A one-line text view that scrolls its text sideways (marquee) when asked, for titles wider than
 * the view.
 */
public class MarqueeTextView extends DTextView {

	public MarqueeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.END);
		// -1 sets no repeat limit.
		setMarqueeRepeatLimit(-1);
	}

	/**
	 * True when the text is wider than the room the view has for it.
	 */
	public boolean isOverText() {
		// Before layout the width is 0, so any non-empty text reports true.
		int room = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		return getPaint().measureText(getText().toString()) > room;
	}

	/**
	 * Scrolls the text without end. TextView only runs a marquee while the view is selected.
	 */
	@Override
	public void startMarquee() {
		// Only the MARQUEE mode scrolls, so the END cut set in init must be swapped out first.
		if (getEllipsize() != TextUtils.TruncateAt.MARQUEE) {
			setEllipsize(TextUtils.TruncateAt.MARQUEE);
		}
		if (!isSelected()) {
			setSelected(true);
		}
		super.startMarquee();
	}

	/**
	 * Stops the scrolling; the text shows from its start again, cut with "...".
	 */
	public void clearMarquee() {
		setSelected(false);
		setEllipsize(TextUtils.TruncateAt.END);
	}
}
