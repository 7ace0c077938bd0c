/*
 * A View that fills a polygon in shadow_color. Its top edge runs from x = p1_toLeft to the full
 * width, and its bottom edge slopes down to the left, from (width, p3_toTop) to (0, p3_toTop +
 * width). The color comes from styleable index 0, p1_toLeft from index 1 and p3_toTop from index
 * 2, with defaults of red, 12 and 72. SetShadowColor changes the color and redraws the view.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import jp.valnovel.android.hsb.R;

public class ShadowView extends View {

	private float p1_toLeft;
	private float p3_toTop;
	private int shadow_color;
	private Paint mPaint;

	public ShadowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// The indices 0, 1 and 2 follow the attribute order of the ShadowView styleable.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShadowView);
		p1_toLeft = a.getDimension(1, 12.0f);
		p3_toTop = a.getDimension(2, 72.0f);
		shadow_color = a.getColor(0, Color.RED);

		mPaint = new Paint();
		mPaint.setColor(shadow_color);
		a.recycle();
	}

	public ShadowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ShadowView);
		p1_toLeft = a.getDimension(1, 12.0f);
		p3_toTop = a.getDimension(2, 72.0f);
		shadow_color = a.getColor(0, Color.RED);
		// The paint color is not set here; onDraw applies shadow_color on every draw.
		mPaint = new Paint();
		a.recycle();
	}

	public ShadowView(Context context) {
		super(context);
		p1_toLeft = 12.0f;
		p3_toTop = 72.0f;
		shadow_color = Color.RED;
		mPaint = new Paint();
		mPaint.setColor(shadow_color);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Path mPath = new Path();
		mPath.moveTo(p1_toLeft, 0);
		mPath.lineTo(getWidth(), 0);
		mPath.lineTo(getWidth(), p3_toTop);
		// For example, with width 100, p1 12 and p3 72, the points are (12,0), (100,0), (100,72),
		// (0,172) and (0,12), which gives a 45-degree lower edge and a cut top-left corner.
		mPath.lineTo(0, p3_toTop + getWidth());
		mPath.lineTo(0, p1_toLeft);
		mPath.close();
		mPaint.setColor(shadow_color);
		canvas.drawPath(mPath, mPaint);
	}

	/**
	 * Calling invalidate makes onDraw run again and pick up the new color.
	 */
	public void SetShadowColor(int color) {
		shadow_color = color;
		invalidate();
	}
}
