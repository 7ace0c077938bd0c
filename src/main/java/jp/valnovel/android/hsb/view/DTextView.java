/*
 * Applies the shared TypefaceManager font in both constructors, so views built in code and views
 * inflated from layouts both get it.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import jp.valnovel.android.hsb.TypefaceManager;

/**
 * The app's TextView: it shows its text in the app's font from TypefaceManager, keeping the style
 * (bold, italic) the layout gives it.
 */
public class DTextView extends TextView {

	public DTextView(Context context) {
		super(context);
		init(context);
	}

	public DTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		Typeface typeface = TypefaceManager.getInstance(context).getTypeface();
		if (typeface != null) {
			// A null app font leaves the system typeface in place; a null current typeface counts
			// as NORMAL style.
			setTypeface(typeface, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
		}
	}
}
