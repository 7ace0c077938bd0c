/*
 * Holds max and progress and draws a thin centred track with a fill rising from its bottom. The
 * touch subclass goes through the protected setProgress(int, boolean) and reuses getTrackHeight
 * and getProgressY, so its thumb and its touch mapping match the fill drawn here.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A progress bar standing upright: progress fills a centred track from the bottom up. max and
 * progress can be given in the layout (android:max, android:progress); max is 100 otherwise.
 */
public class VerticalProgressBar extends View {

	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private int max;
	private int progress;
	protected final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	protected final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VerticalProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Taken from the layout as given; only setMax and setProgress clamp.
		max = attrs.getAttributeIntValue(ANDROID_NS, "max", 100);
		progress = attrs.getAttributeIntValue(ANDROID_NS, "progress", 0);
		trackPaint.setColor(0x40808080);
		progressPaint.setColor(0xff00c6f4);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		// max never drops below 1, which keeps the division in getProgressY defined; a progress
		// above the new max is then cut down to it.
		this.max = Math.max(1, max);
		if (progress > this.max) {
			progress = this.max;
		}
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		setProgress(progress, false);
	}

	/**
	 * Keeps progress within 0..max; fromUser tells a drag from a call in code.
	 */
	protected void setProgress(int progress, boolean fromUser) {
		progress = Math.max(0, Math.min(progress, max));
		// The comparison comes after clamping, so a value that lands on the current progress
		// neither calls the hook nor redraws.
		if (progress != this.progress) {
			this.progress = progress;
			onProgressChanged(fromUser);
			invalidate();
		}
	}

	protected void onProgressChanged(boolean fromUser) {
	}

	/**
	 * The height of the track: the view's height less its padding.
	 */
	protected int getTrackHeight() {
		return Math.max(0, getHeight() - getPaddingTop() - getPaddingBottom());
	}

	/**
	 * The y of the current progress on the track, the bottom for 0 and the top for max.
	 */
	protected int getProgressY() {
		// Example: height 200 with no padding and progress 25 of 100 gives 200 * 0.75 = 150, a
		// quarter of the way up from the bottom.
		return getPaddingTop() + (int) (getTrackHeight() * (1 - (float) progress / max));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerX = getWidth() / 2f;
		// The half-width is an eighth of the view width, never under 2 px; both rects use it, so
		// the fill covers the track exactly.
		float half = Math.max(2, getWidth() / 8f);
		int bottom = getHeight() - getPaddingBottom();
		canvas.drawRect(centerX - half, getPaddingTop(), centerX + half, bottom, trackPaint);
		canvas.drawRect(centerX - half, getProgressY(), centerX + half, bottom, progressPaint);
	}
}
