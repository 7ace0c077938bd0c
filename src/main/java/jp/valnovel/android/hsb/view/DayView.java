/*
 * Animates three layers. Each is a mask bitmap turning about its own center, with the shared
 * background bitmap turning inside it and kept only where the mask is opaque through SRC_IN.
 * Positions are in units of a 750-wide canvas that onDraw scales to the real width. Every angle
 * comes from the time elapsed since the static startTime, and onDraw updates and draws each layer,
 * then schedules the next frame.
 */
package jp.valnovel.android.hsb.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.R;

public class DayView extends View {

	Bitmap day920, dayL, dayM, dayS;
	RotateObj L, M, S;
	/**
	 * Shared by every DayView and reset by each one's init, so all instances take their angles
	 * from the latest construction.
	 */
	private static long startTime = 0;

	List<RotateObj> rotateObjs = new ArrayList<RotateObj>();

	class RotateObj {

		/**
		 * These are defaults in 750-unit space; the shown constructor replaces all of them.
		 */
		int centerX = 375, centerY = 375, layerW = 750, layerH = 750, maskW = 112, maskH = 112,
				maskX = 271, maskY = 365, rX = 50, rY = 60, bgX = -44, bgY = -44, bgW = 200, bgH = 200;

		float maskRotate = 0, bgRotate = 0, maskSpeed = 0, bgSpeed = 0;

		Bitmap bg, mask;

		public RotateObj(Bitmap bg, Bitmap mask, int centerX, int centerY, int layerW, int layerH,
				int maskW, int maskH, int maskX, int maskY, int rX, int rY, int bgX, int bgY, int bgW,
				int bgH, float maskSpeed, float bgSpeed) {
			super();
			this.bg = bg;
			this.mask = mask;
			this.centerX = centerX;
			this.centerY = centerY;
			this.layerW = layerW;
			this.layerH = layerH;
			this.maskW = maskW;
			this.maskH = maskH;
			this.maskX = maskX;
			this.maskY = maskY;
			this.rX = rX;
			this.rY = rY;
			this.bgX = bgX;
			this.bgY = bgY;
			this.bgW = bgW;
			this.bgH = bgH;
			this.maskSpeed = maskSpeed;
			this.bgSpeed = bgSpeed;
		}

		public void updateRotate() {
			// 1分钟转一圈
			long cTime = System.currentTimeMillis();
			// Only the sign of each speed is used: every layer turns at the same rate, so 15000 ms
			// after startTime an angle is 90 or -90 degrees.
			maskRotate = 360 * ((cTime - startTime) / 60000f) * (maskSpeed >= 0 ? 1 : -1);
			bgRotate = (360 * ((cTime - startTime) / 60000f)) * (bgSpeed >= 0 ? 1 : -1);
		}

		public void draw(Canvas canvas) {
			// A bitmap stays null if decoding in init hit an OutOfMemoryError, and the layer is
			// then skipped.
			if (bg == null || mask == null) {
				return;
			}
			Paint p = new Paint();
			canvas.save();
			canvas.rotate(maskRotate, centerX, centerY);
			canvas.translate(maskX, maskY);
			// The offscreen layer makes SRC_IN combine the background only with the mask drawn
			// into it, not with what is already on the canvas.
			int layer = canvas.saveLayer(0, 0, layerW, layerH, null, Canvas.MATRIX_SAVE_FLAG
					| Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
					| Canvas.FULL_COLOR_LAYER_SAVE_FLAG | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0, 0,
					maskW, maskH), p);
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			canvas.rotate(bgRotate, rX, rY);
			canvas.translate(bgX, bgY);
			canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect(0, 0, bgW,
					bgH), p);
			p.setXfermode(null);
			// restoreToCount composites the layer back, then restore undoes the rotate and
			// translate made before the layer.
			canvas.restoreToCount(layer);
			canvas.restore();
		}

	}

	public DayView(Context context) {
		super(context);
		init(context);
	}

	public DayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DayView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context c) {
		startTime = System.currentTimeMillis();
		// The context must be an Activity, since it is cast to one to read the display metrics.
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(dm);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inTargetDensity = dm.densityDpi;
		options.inScaled = true;
		// Equal inDensity and inTargetDensity mean the bitmaps are decoded without density
		// scaling.
		options.inDensity = dm.densityDpi;
		try {
			day920 = BitmapFactory.decodeResource(getResources(), R.drawable.day_920, options);
			dayL = BitmapFactory.decodeResource(getResources(), R.drawable.day_l, options);
			dayM = BitmapFactory.decodeResource(getResources(), R.drawable.day_m, options);
			dayS = BitmapFactory.decodeResource(getResources(), R.drawable.day_s, options);
		} catch (OutOfMemoryError oom) {
		}
		S = new RotateObj(day920, dayS, 404 + 2, 348 + 3, 750, 750, 280, 242, 266, 230, 20, 40, -230,
				-238, 920, 920, 0.6f, -0.6f);
		M = new RotateObj(day920, dayM, 315, 296, 750, 750, 460, 346, 85, 123, 193, 222, -230, -238,
				920, 920, -0.6f, 0.6f);
		L = new RotateObj(day920, dayL, 375, 375, 750, 750, 580, 502, 85, 124, 290, 297, -170, -210,
				920, 920, 0.6f, -0.6f);
		// Layers are drawn in list order, so L is painted over M and M over S.
		rotateObjs.add(S);
		rotateObjs.add(M);
		rotateObjs.add(L);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 画布基准宽度750
		float s = canvas.getWidth() / 750f;
		// Scales the 750-unit layout to the canvas width; for example, 1080 px gives s = 1.44.
		canvas.scale(s, s);
		// 每次刷新画布都要更新旋转角度信息
		for (RotateObj ro : rotateObjs) {
			ro.updateRotate();
			ro.draw(canvas);
		}
		// Schedules the next frame 40 ms later, about 25 frames per second, for as long as the
		// view keeps drawing.
		postInvalidateDelayed(40);
	}
}
