/*
 * Adds touch to the upright bar. A down or a move maps the finger's y to a progress through the
 * inherited setProgress, which reports back through onProgressChanged to the listener with
 * fromUser true. Each gesture gives start, changes, then stop; a second down within the double-tap
 * timeout reports a double tap instead of moving the thumb.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * An upright seek bar: drag its thumb up and down to set the progress, double tap it to ask the
 * listener for a reset.
 */
public class VerticalSeekBar extends VerticalProgressBar {

	public interface OnSeekBarChangeListener {
		void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

		void onStartTrackingTouch(VerticalSeekBar seekBar);

		void onStopTrackingTouch(VerticalSeekBar seekBar);

		void onDoubleTapTrackingTouch(VerticalSeekBar seekBar);
	}

	private OnSeekBarChangeListener listener;
	private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** Time of the last touch down, -1 after a double tap or before any. */
	private long lastDownTime = -1;

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		thumbPaint.setColor(0xffffffff);
		thumbPaint.setShadowLayer(2, 0, 1, 0x80000000);
	}

	public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onProgressChanged(boolean fromUser) {
		if (listener != null) {
			listener.onProgressChanged(this, getProgress(), fromUser);
		}
	}

	/**
	 * Dims the thumb: 255 opaque, lower values for an inactive bar.
	 */
	public void setAlpha(int alpha) {
		// Only the thumb and the progress fill change; the track keeps its own paint.
		thumbPaint.setAlpha(alpha);
		progressPaint.setAlpha(alpha);
		invalidate();
	}

	/**
	 * The centre of the thumb in the parent's coordinates.
	 */
	public Point getThumbPoint() {
		// getLeft and getTop place the view within its parent, so adding the thumb's local centre
		// gives parent coordinates.
		return new Point(getLeft() + getWidth() / 2, getTop() + getProgressY());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps a scrolling parent from taking the vertical drag; it is released again on up
			// or cancel.
			getParent().requestDisallowInterceptTouchEvent(true);
			if (listener != null) {
				listener.onStartTrackingTouch(this);
			}
			// A down within the timeout of the previous one is a double tap. Resetting
			// lastDownTime to -1 keeps a third quick tap from counting again, and the early return
			// leaves the progress as it was. The start callback has already fired, so the listener
			// still sees start then stop. Any other down jumps the thumb to the finger.
			if (lastDownTime >= 0 && event.getEventTime() - lastDownTime < ViewConfiguration.getDoubleTapTimeout()) {
				lastDownTime = -1;
				if (listener != null) {
					listener.onDoubleTapTrackingTouch(this);
				}
				return true;
			}
			lastDownTime = event.getEventTime();
			trackTouch(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			getParent().requestDisallowInterceptTouchEvent(false);
			if (listener != null) {
				listener.onStopTrackingTouch(this);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	private void trackTouch(float y) {
		int trackHeight = getTrackHeight();
		// A track of zero height would divide by zero, so touches do nothing until the view has a
		// height.
		if (trackHeight > 0) {
			// Example: height 220, bottom padding 10 and y 60 give 150 from the bottom; with a
			// track of 200 and max 100, 100 * 150 / 200 rounds to 75. Touches outside the track
			// are clamped by setProgress.
			float fromBottom = getHeight() - getPaddingBottom() - y;
			setProgress(Math.round(getMax() * fromBottom / trackHeight), true);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawCircle(getWidth() / 2f, getProgressY(), Math.max(4, getWidth() / 3f), thumbPaint);
	}
}
