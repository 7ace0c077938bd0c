/*
 * Shrinks its text until it fits on one line: after each measure it lowers the size in 2 px steps
 * while the layout spans more than one line.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * 自动缩放textView
 */
public class AutoScaleTextView extends TextView {
	public AutoScaleTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoScaleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoScaleTextView(Context context) {
		super(context);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}

	/**
	 * 测量后根据行数自动缩小TextView的字体
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		float size = getTextSize();
		refitText(size);
	}

	/**
	 * 缩小字体再次比较
	 * 
	 * @param size
	 */
	private void refitText(float size) {
		// Stops once the text fits on one line or the next size would not be above 0; for example,
		// from 30 px the sizes go 28, 26 and so on, never below 2.
		if (getLineCount() > 1 && size - 2 > 0) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 2);
			refitText(size - 2);
		}
	}
}
