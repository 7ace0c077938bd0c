/*
 * Paints a bitmap background behind the text of a TextView from three source regions (top, middle,
 * bottom), with the middle region tiled down to fit the lines. setRepeatRect supplies the regions
 * and selects REPEAT mode. setText posts work that scales the padding and then calls resizeView,
 * which derives scaled heights and the tile count from the layout width and line count and sets
 * the view height. onDraw then calls drawBg with those stored values before the text is drawn. The
 * bitmap comes from setBackgroundImage.
 */
package com.fendetra.dxlibrary.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class DxTextView extends TextView {
	private static final String TAG = "DxTextView";

	/**
	 * 绘制方式常量
	 */
	public enum BackgroundDrawMode {
		/** 重复绘制 */
		REPEAT,
		/** 拉伸 */
		STRETCH
	}

	/**
	 * Source image for every region; freeBgBitmap recycles it, and setBackgroundImage may recycle
	 * it.
	 */
	private Bitmap mBgBitmap = null;

	/** 背景绘制模式 */
	private BackgroundDrawMode mBgDrawMode = BackgroundDrawMode.STRETCH;

	private float mBitmapScaleHeight = 0;// 缩放后中间部分的高度

	private float mBitmapScaleX = 0;// x轴缩放大小

	private float mTopHeight;// pf图片上部分高度

	private float mMidHeight;// pf图片中间部分高度

	private float mBottomHeight;// pf图片下部分高度

	/**
	 * Kept as a float so resizeView can round it up; drawBg draws one middle tile for each whole
	 * step below it.
	 */
	private float mMultipleHeight = 0;// 中间部分重复绘制的次数

	/**
	 * Index 0 is the top region, 1 the middle, 2 the bottom, in bitmap pixels; drawing and
	 * resizing act only when there are exactly three.
	 */
	private Rect[] mRepeatRect = null;// pf图片的上中下三个区域

	private Paint mBgPaint = new Paint();

	private Rect mBasePadding = null;// 缩放前的原始padding

	public DxTextView(Context context) {
		super(context);
		init();
	}

	public DxTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DxTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public BackgroundDrawMode getBgDrawMode() {
		return mBgDrawMode;
	}

	private void init() {
		mBgPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBg(canvas);
		super.onDraw(canvas);
	}

	/**
	 * Affects only the background bitmap paint, not the text.
	 */
	public void setColorFilter(ColorFilter cf) {
		mBgPaint.setColorFilter(cf);
	}

	/**
	 * Paints only in REPEAT mode with three regions; with STRETCH, the default, nothing is drawn
	 * here. Sizes come from the last resizeView call, and before it mBitmapScaleX is 0, so the
	 * drawn width is 0.
	 */
	public void drawBg(Canvas canvas) {
		if (mBgBitmap == null || mBgBitmap.isRecycled()) {
			Log.e(TAG, "mBgBitmap is null");
			return;
		}
		if (BackgroundDrawMode.REPEAT == getBgDrawMode() && mRepeatRect != null && mRepeatRect.length == 3) {// pf图，重复绘画
			float width = mRepeatRect[0].width() * mBitmapScaleX;// 绘制宽度

			// 绘制上部分
			canvas.drawBitmap(mBgBitmap, mRepeatRect[0], new RectF(0, 0, width, mTopHeight), mBgPaint);
			// 循环绘制中间部分
			for (int j = 0; j < mMultipleHeight; j++) {
				// Each tile starts where the previous one ended, and its destination is extended
				// 0.5 px upward so neighbouring tiles overlap by half a pixel; the bottom region
				// overlaps the last tile the same way.
				float top = (j * mBitmapScaleHeight) + mTopHeight;
				canvas.drawBitmap(mBgBitmap, mRepeatRect[1],
						new RectF(0, top - (0.5f), width, top + mBitmapScaleHeight), mBgPaint);
			}

			// 绘制底部分
			canvas.drawBitmap(mBgBitmap, mRepeatRect[2],
					new RectF(0, mTopHeight + mMidHeight - (0.5f), width, mTopHeight + mMidHeight + mBottomHeight),
					mBgPaint);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void setText(final CharSequence text, final BufferType type) {
		super.setText(text, type);
		// Posted so it runs after layout, when getLineCount reflects the new text. The layout
		// params width must be a pixel value. Padding is multiplied by layout width / middle
		// region width, e.g. 480 / 240 = 2 turns padding 10 into 20. The padding first seen here
		// is kept and scaled, so repeated setText calls give the same result.
		post(new Runnable() {

			@Override
			public void run() {
				if (BackgroundDrawMode.REPEAT == mBgDrawMode && mRepeatRect != null && mRepeatRect.length == 3
						&& getLineCount() > 0) {
					ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
					float mScaleX = (float) localLayoutParams.width / mRepeatRect[1].width();// 缩放系数
					if (mBasePadding == null) {
						mBasePadding = new Rect(DxTextView.this.getPaddingLeft(), DxTextView.this.getPaddingTop(),
								DxTextView.this.getPaddingRight(), DxTextView.this.getPaddingBottom());
					}
					DxTextView.this.setPadding(
							(int) (mBasePadding.left * mScaleX),
							(int) (mBasePadding.top * mScaleX),
							(int) (mBasePadding.right * mScaleX),
							(int) (mBasePadding.bottom * mScaleX));// 由于图片缩放之后，内容也要缩放padding的值也要变大
					// Runs on a later pass, after the padding change: one line is centred, more
					// lines are left-aligned, then the height is recomputed.
					post(new Runnable() {
						public void run() {
							if (DxTextView.this.getLineCount() == 1) {
								setGravity(Gravity.CENTER);
							} else {
								setGravity(Gravity.LEFT);
							}
							// 每次调用这个方法时，都会使重心重新进行设置
							resizeView();
						}
					});
				}
			}
		});
	}

	/**
	 * Regions are used as given, in top, middle, bottom order; setting them also selects REPEAT
	 * mode, which drawBg and resizeView require.
	 */
	public void setRepeatRect(Rect... RepeatRect) {
		this.mRepeatRect = RepeatRect;
		setBgDrawMode(BackgroundDrawMode.REPEAT);
	}

	/**
	 * 当背景图是重复绘画方式时，设置TextView的高度，避免跟背景高度不一致
	 */
	public void resizeView() {
		// pf图大小改变
		if (BackgroundDrawMode.REPEAT == mBgDrawMode && mRepeatRect != null && mRepeatRect.length == 3
				&& getLineCount() > 0) {
			ViewGroup.LayoutParams localLayoutParams = getLayoutParams();
			// Example: width 480 with a 240×20 middle region gives scale 2, so tiles are 40 high,
			// and top and bottom regions of 30 and 25 become 60 and 50.
			mBitmapScaleX = (float) localLayoutParams.width / mRepeatRect[1].width();// 缩放比
			mBitmapScaleHeight = mRepeatRect[1].height() * mBitmapScaleX;
			mTopHeight = mRepeatRect[0].height() * mBitmapScaleX;
			mBottomHeight = mRepeatRect[2].height() * mBitmapScaleX;

			// 需要绘制的倍数 = （文本行数*行高） - pf上部分高度 - pf下部分高度 / pf中间部分高度
			mMultipleHeight = (getLineCount() * getLineHeight() - (mTopHeight - getPaddingTop()) - (mBottomHeight - getPaddingBottom()))
					/ mBitmapScaleHeight;// pf绘画的中间部分除以原开始设定的中间部分，求出多的部分
			// 设置需要绘制的真实倍数，并向上取整（4.1 = 5）
			mMultipleHeight = FloatMath.ceil(mMultipleHeight);

			// Continuing with 3 lines of 40 and padding 20 top and bottom: 120 - (60 - 20) - (50 -
			// 20) = 50, and 50 / 40 = 1.25, which rounds up to 2. At least one tile is kept even
			// when the text fits within the top and bottom.
			if (mMultipleHeight < 1) {
				mMultipleHeight = 1;
			}
			// From the example, 2 tiles give 80, so the height becomes ceil(60 + 50 + 80) = 190.
			mMidHeight = mMultipleHeight * mBitmapScaleHeight;

			localLayoutParams.height = (int) FloatMath.ceil((mTopHeight + mBottomHeight + mMidHeight));
			// Setting the layout params requests a new layout at the computed height.
			setLayoutParams(localLayoutParams);// 对TextView设置好的高度进行重新设置
		}
	}

	/**
	 * 设置背景图，freeParentBg为true时释放原来的图片
	 */
	public DxTextView setBackgroundImage(Bitmap bmp, boolean freeParentBg) {
		// With freeParentBg true the previous bitmap is recycled, so the caller must not draw it
		// elsewhere afterwards; with false it is only dropped. The redraw is posted 50 ms later.
		if (mBgBitmap != null && freeParentBg) {
			if (!mBgBitmap.isRecycled()) {
				mBgBitmap.recycle();
			}
			mBgBitmap = null;
		}
		mBgBitmap = bmp;

		postInvalidateDelayed(50);
		return this;
	}

	/**
	 * 背景绘制模式设定
	 */
	public DxTextView setBgDrawMode(BackgroundDrawMode paramBackgroundDrawMode) {
		this.mBgDrawMode = paramBackgroundDrawMode;
		return this;
	}

	/**
	 * After this, drawBg logs and returns until a new bitmap is set.
	 */
	public void freeBgBitmap() {
		if (mBgBitmap != null) {
			if (!mBgBitmap.isRecycled()) {
				mBgBitmap.recycle();
			}
			mBgBitmap = null;
		}

	}

}
