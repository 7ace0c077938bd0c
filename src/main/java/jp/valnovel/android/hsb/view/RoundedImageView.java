/*
 * Clips the ImageView's normal drawing to a rounded rectangle the size of the view. The path is
 * rebuilt on every draw, so changes to the size or radius apply at once.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView whose picture is drawn with rounded corners.
 */
public class RoundedImageView extends ImageView {

	/**
	 * The default of 10 px is not scaled by screen density.
	 */
	private int roundPx = 10;
	private final Path clipPath = new Path();
	private final RectF rect = new RectF();

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Radius of the corners in pixels.
	 */
	public void setRoundPx(int roundPx) {
		this.roundPx = roundPx;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		rect.set(0, 0, getWidth(), getHeight());
		clipPath.reset();
		clipPath.addRoundRect(rect, roundPx, roundPx, Path.Direction.CW);
		// Saving and restoring around the clip keeps it from affecting anything drawn after
		// super.onDraw.
		int save = canvas.save();
		canvas.clipPath(clipPath);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
