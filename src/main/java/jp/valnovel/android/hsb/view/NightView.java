/*
 * Animates a scene of eight layered icons, each with a texture turning inside it, on a 750×750
 * design canvas. init decodes the bitmaps and builds a RotateObj for each layer. onDraw scales the
 * canvas to the view's width, has every RotateObj recompute its angles from the time elapsed since
 * the shared startTime, draws them in list order, and schedules the next frame 40ms later. Each
 * RotateObj rotates and places its icon, then draws its own rotating background clipped to the
 * icon's opaque pixels.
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

public class NightView extends View {

	/**
	 * Static, so it is shared by every NightView; each init resets it and restarts all running
	 * animations from angle zero.
	 */
	private static long startTime = 0;

	public NightView(Context context) {
		super(context);
		init(context);
	}

	public NightView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NightView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	List<RotateObj> rotateObjs = new ArrayList<RotateObj>();
	Bitmap night200;
	Bitmap night400;
	Bitmap night800;
	Bitmap center1;
	Bitmap center2;
	Bitmap center3;
	Bitmap center4;
	Bitmap left1;
	Bitmap left2;
	Bitmap right1;
	Bitmap right2;
	RotateObj left001;
	RotateObj right001;
	RotateObj center001;
	RotateObj center002;
	RotateObj left002;
	RotateObj right002;
	RotateObj center003;
	RotateObj center004;

	private void init(Context con) {
		// The context must be an Activity; any other Context fails this cast.
		startTime = System.currentTimeMillis();
		DisplayMetrics dm = new DisplayMetrics();
		((Activity) con).getWindowManager().getDefaultDisplay()
				.getMetrics(dm);
		// With inDensity equal to inTargetDensity the scale factor is 1, so the resources are
		// decoded at their pixel size; the draw rects below do the sizing.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inTargetDensity = dm.densityDpi;// 屏幕密度
		option.inScaled = true;
		option.inDensity = dm.densityDpi;

		// An OutOfMemoryError leaves this and the later bitmaps null; RotateObj.draw skips any
		// layer whose bg or mask is null.
		try {
			night200 = BitmapFactory.decodeResource(getResources(),
					R.drawable.night_200, option);
			night400 = BitmapFactory.decodeResource(getResources(),
					R.drawable.night_400, option);
			night800 = BitmapFactory.decodeResource(getResources(),
					R.drawable.night_800, option);
			center1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.center_001_400, option);
			center2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.center_002_336, option);
			center3 = BitmapFactory.decodeResource(getResources(),
					R.drawable.center_003_280, option);
			center4 = BitmapFactory.decodeResource(getResources(),
					R.drawable.center_004_112, option);

			left1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.left_001_268, option);
			left2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.left_002_208, option);
			right1 = BitmapFactory.decodeResource(getResources(),
					R.drawable.right_001_208, option);
			right2 = BitmapFactory.decodeResource(getResources(),
					R.drawable.right_002_128, option);
		} catch (OutOfMemoryError e) {
		}
		// 最大宽度
		int centerX = 375;
		int centerY = 375;
		int layerW = 750;
		int layerH = 750;

		// 旋转中心(背景)坐标(相对于向最大图标的中心)
		int bgX = -266;
		int bgY = -266;
		// 旋转中心(背景)坐标
		int rX = 66;
		int rY = 366;
		// 背景的大小
		int bgW = 800;
		int bgH = 800;
		// 环绕的图标大小
		int iconW = 268;
		int iconH = 268;
		// 环绕的图标中心坐标(相对于向最大图标的中心)
		int maskX = 168;
		int maskY = 122;
		// Arguments are positional: the local rX/rY land in the object's maskX/maskY (where the
		// icon is placed) and the local maskX/maskY land in its rX/rY (the background's pivot
		// inside the icon). The last two values are icon and background speeds in degrees per
		// minute.
		left001 = new RotateObj(night800, left1, centerX, centerY, layerW, layerH,
				iconW, iconH, rX, rY, maskX, maskY, bgX, bgY, bgW, bgH, 240, 240);
		bgX = -96;
		bgY = -96;
		rX = 492;
		rY = 160;
		bgW = 400;
		bgH = 400;
		iconW = 208;
		iconH = 208;
		maskX = 78;
		maskY = 140;
		right001 = new RotateObj(night400, right1, centerX, centerY, layerW, layerH,
				iconW, iconH, rX, rY, maskX, maskY, bgX, bgY, bgW, bgH, -240,
				360);

		bgX = -400;
		bgY = -400;
		rX = 175;
		rY = 175;
		bgW = 800;
		bgH = 800;
		iconW = 400;
		iconH = 400;
		maskX = 200;
		maskY = 200;
		center001 = new RotateObj(night800, center1, centerX, centerY, layerW, layerH,
				iconW, iconH, rX, rY, maskX, maskY, bgX, bgY, bgW, bgH, 120, 0);
		bgX = -32;
		bgY = -32;
		rX = 207;
		rY = 207;
		bgW = 400;
		bgH = 400;
		iconW = 336;
		iconH = 336;
		maskX = 168;
		maskY = 168;
		center002 = new RotateObj(night400, center2, centerX, centerY, layerW, layerH,
				iconW, iconH, rX, rY, maskX, maskY, bgX, bgY, bgW, bgH, -120, 0);

		bgX = -296;
		bgY = -296;
		rX = 96;
		rY = 396;
		bgW = 800;
		bgH = 800;
		iconW = 208;
		iconH = 208;
		maskX = 80;
		maskY = 92;
		left002 = new RotateObj(night800, left2, centerX, centerY, layerW, layerH,
				iconW, iconH, rX, rY, maskX, maskY, bgX, bgY, bgW, bgH, -120,
				360);
		bgX = -136;
		bgY = -136;
		rX = 532;
		rY = 200;
		bgW = 400;
		bgH = 400;
		iconW = 128;
		iconH = 128;
		maskX = 80;
		maskY = 78;
		right002 = new RotateObj(night400, right2, centerX, centerY, layerW, layerH,
				iconW, iconH, rX, rY, maskX, maskY, bgX, bgY, bgW, bgH, 120,
				240);

		bgX = -60;
		bgY = -60;
		rX = 235;
		rY = 235;
		bgW = 400;
		bgH = 400;
		iconW = 280;
		iconH = 280;
		maskX = 140;
		maskY = 140;
		center003 = new RotateObj(night400, center3, centerX, centerY, layerW, layerH,
				iconW, iconH, rX, rY, maskX, maskY, bgX, bgY, bgW, bgH, 120, 0);

		bgX = -44;
		bgY = -44;
		rX = 271;
		rY = 365;
		bgW = 200;
		bgH = 200;
		iconW = 112;
		iconH = 112;
		maskX = 50;
		maskY = 60;
		// Example of the centring: the 200×200 background placed at -44 covers -44 to 156, centred
		// on the 112px icon because (112-200)/2 = -44.
		center004 = new RotateObj(night200, center4, centerX, centerY, layerW, layerH,
				iconW, iconH, rX, rY, maskX, maskY, bgX, bgY, bgW, bgH, 360,
				360);
		// List order is drawing order, so later layers are painted over earlier ones.
		rotateObjs.add(left001);
		rotateObjs.add(right001);
		rotateObjs.add(center001);
		rotateObjs.add(center002);


		rotateObjs.add(left002);
		rotateObjs.add(right002);
		rotateObjs.add(center003);

		rotateObjs.add(center004);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		// 拉伸画布至标准尺寸
		float sX = canvas.getWidth() / 750f;
		canvas.scale(sX, sX);

		for (RotateObj obj : rotateObjs) {
			obj.updateRotate();
			obj.draw(canvas);
		}

		// Posting from inside onDraw keeps the animation running for as long as the view is drawn,
		// at about 25 frames a second.
		postInvalidateDelayed(40);// 25帧
	}

	class RotateObj {

		Bitmap mask;
		Bitmap bg;

		// 最大宽度
		int centerX = 375;
		int centerY = 375;
		int layerW = 750;
		int layerH = 750;
		// 环绕图标的大小
		int maskW = 112;
		int maskH = 112;
		// 环绕图标的旋转中心(没有旋转时)
		int maskX = 271;
		int maskY = 365;
		// 环绕图标的绕旋转点(旋转中心)
		int rX = 50;
		int rY = 60;
		// 旋转中心(背景)坐标(相对于最大-图标)
		int bgX = -44;
		int bgY = -44;
		int bgW = 200;
		int bgH = 200;

		// 旋转角
		float maskRotate = 0;
		float bgRotate = 0;
		// 环绕和背景的旋转速度 单位 : 度/分钟
		float mSp = 0;
		float bSp = 0;

		public RotateObj(Bitmap bg, Bitmap mask, int centerX, int centerY,
				int layerW, int layerH, int maskW, int maskH, int mX, int mY,
				int mx, int my, int bgX, int bgY, int bgW, int bgH, float mSp,
				float bSp) {
			super();
			this.bg = bg;
			this.mask = mask;
			this.centerX = centerX;
			this.centerY = centerY;
			this.layerW = layerW;
			this.layerH = layerH;
			this.maskW = maskW;
			this.maskH = maskH;
			this.maskX = mX;
			this.maskY = mY;
			this.rX = mx;
			this.rY = my;
			this.bgX = bgX;
			this.bgY = bgY;
			this.bgW = bgW;
			this.bgH = bgH;
			this.mSp = mSp;
			this.bSp = bSp;
		}

		public void updateRotate() {
			long curr = System.currentTimeMillis();
			// Example: with mSp 240, 30 seconds after startTime the icon is at 30000/60000*240 =
			// 120 degrees.
			maskRotate = (curr - startTime) / 60000f * mSp;
			bgRotate = (curr - startTime) / 60000f * bSp;
		}

		public void draw(Canvas canvas) {
			if (bg == null || mask == null) {
				return;
			}
			Paint p = new Paint();
			// This save covers the rotate and translate below and is undone by the final restore,
			// so each layer starts from the canvas state onDraw left.
			canvas.save();

			// The icon orbits the centre of the 750×750 design space and is then moved to its
			// position at maskX/maskY.
			canvas.rotate(maskRotate, centerX, centerY);
			canvas.translate(maskX, maskY);
			// The offscreen layer lets SRC_IN below see only the icon's pixels as destination, not
			// what earlier layers drew.
			int sc = canvas.saveLayer(0, 0, layerW, layerH, null,
					Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG
							| Canvas.HAS_ALPHA_LAYER_SAVE_FLAG
							| Canvas.FULL_COLOR_LAYER_SAVE_FLAG
							| Canvas.CLIP_TO_LAYER_SAVE_FLAG);
			canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0, 0, maskW, maskH), p);
			// From here the paint keeps background pixels only where the icon is opaque.
			p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

			// The background rotates about rX/rY in the icon's translated coordinates, on top of
			// the orbit rotation already applied.
			canvas.rotate(bgRotate, rX, rY);

			canvas.translate(bgX, bgY);
			canvas.drawBitmap(bg, new Rect(0, 0, bg.getWidth(), bg.getHeight()), new Rect(0, 0, bgW, bgH), p);

			p.setXfermode(null);
			// Composites the masked layer onto the canvas before the outer restore undoes the
			// transforms.
			canvas.restoreToCount(sc);

			canvas.restore();
		}

	}
}
