/*
 * Sets END ellipsizing at construction and adds a toggle that thickens strokes through fake bold,
 * without needing a bold font.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

/**
 * A title text view: text longer than its max lines ends in "...".
 */
public class EllipsizingTextView extends DTextView {

	public EllipsizingTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEllipsize(TextUtils.TruncateAt.END);
	}

	public void setTextBold(boolean bold) {
		getPaint().setFakeBoldText(bold);
		// Changing the paint alone does not redraw.
		invalidate();
	}
}
