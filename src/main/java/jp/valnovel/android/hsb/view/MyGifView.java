/*
 * Draws a 270-degree arc whose start angle follows the uptime clock, then schedules its next
 * frame, so the view animates without a separate animator. The redraw loop keeps going only while
 * visibility is VISIBLE. A hidden view draws one last frame and then stops until it is invalidated
 * again.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * The animated "uploading" tip of the talk room: a turning arc drawn while the view is shown.
 */
public class MyGifView extends View {

	private static final long FRAME_MS = 50;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	public MyGifView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(0xff01a9d0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 32dp square unless the layout gives a size.
		int size = (int) (32 * getResources().getDisplayMetrics().density);
		// resolveSize keeps an EXACTLY size and caps the 32dp default at an AT_MOST limit; at
		// density 2 the default is 64 px.
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		// The stroke is a tenth of the side, at least 2 px, so a 64 px view gets 6.4. The oval is
		// inset by the stroke on every side.
		float stroke = Math.max(2, size / 10);
		paint.setStrokeWidth(stroke);
		oval.set((getWidth() - size) / 2 + stroke, (getHeight() - size) / 2 + stroke,
				(getWidth() + size) / 2 - stroke, (getHeight() + size) / 2 - stroke);
		// One turn a second.
		float start = (SystemClock.uptimeMillis() % 1000) * 360 / 1000f;
		// At uptime 12250 ms the start angle is 250/1000 of a turn, which is 90 degrees.
		canvas.drawArc(oval, start, 270, false, paint);
		if (getVisibility() == VISIBLE) {
			postInvalidateDelayed(FRAME_MS);
		}
	}
}
