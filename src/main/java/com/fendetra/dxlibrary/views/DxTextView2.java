/*
 * Wraps one TextView in a vertical LinearLayout and paints a three-region bitmap background (top,
 * tiled middle, bottom) scaled to a fixed width read from the XML layout_width. setRepeatRect
 * fixes the scale as region width over view width. onMeasure measures the text at the available
 * width, counts the middle tiles needed to cover it and reports the total scaled height. drawBg
 * paints with the same mScale and tile count. setText re-measures at once, and onMeasure also
 * chooses the text gravity by line count.
 */
package com.fendetra.dxlibrary.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * LinearLayout holding one TextView. It draws a background from three bitmap regions with the
 * middle one repeated, and takes its width from the XML layout_width.
 */
public class DxTextView2 extends LinearLayout {

	private static final String TAG = "DxTextView";

	private Bitmap mBgBitmap = null;// pf图bitmap

	private int mWidth;// 控件宽度

	/**
	 * Bitmap pixels per view pixel; it stays 0 until setRepeatRect, and setPadding treats 0 as 1.
	 */
	private float mScale = 0;// 测量高度时的缩放系数

	private Rect[] mRepeatRect = null;// pf图的上中下三个区域

	private Paint mBgPaint = new Paint();// 绘制pf的产生器

	private TextView textView = null;

	/**
	 * Written by measureHeight and read by drawBg, so drawing follows the latest measure.
	 */
	private int mMultipleHeight = 1;// 循环绘制的图片倍数

	private float layout_width;

	public DxTextView2(Context context) {
		super(context);
		init();
	}

	public DxTextView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public DxTextView2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init() {
		this.setGravity(Gravity.LEFT);
		this.setOrientation(LinearLayout.VERTICAL);
		mBgPaint.setAntiAlias(true);

		if (textView == null) {
			textView = new TextView(this.getContext());
		}
		textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		textView.setPadding(0, 0, 0, 0);
		// Web URLs in the text become links, and the link movement method lets taps on them be
		// handled.
		textView.setAutoLinkMask(Linkify.WEB_URLS);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		this.addView(textView);
	}

	private void init(AttributeSet attrs) {
		init();
		// layout_width is read as a dimension in pixels, given in place or as a @dimen resource;
		// e.g. 300dip at density 1.5 gives 450. match_parent and wrap_content leave mWidth at 0.
		TypedArray a = getContext().obtainStyledAttributes(attrs, new int[] { android.R.attr.layout_width });
		layout_width = a.getLayoutDimension(0, -1);
		a.recycle();
		if (layout_width >= 0) {// 固定宽度
			mWidth = (int) layout_width;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawBg(canvas);
		super.onDraw(canvas);
	}

	/**
	 * 绘制pf图片
	 */
	public void drawBg(Canvas canvas) {
		// Heights are bitmap heights divided by mScale, and every region is stretched to mWidth.
		// The bottom region starts after mMultipleHeight tiles, with the same half-pixel upward
		// overlap the tiles use.
		if (mBgBitmap == null || mBgBitmap.isRecycled()) {
			Log.e(TAG, "mBgBitmap is null");
			return;
		}
		if (mRepeatRect != null && mRepeatRect.length == 3) {// 确保三个区域都存在
			float topHeight = mRepeatRect[0].height() / mScale;// pf上部分高度
			float midHeight = mRepeatRect[1].height() / mScale;// pf中间部分高度
			float bottomHeight = mRepeatRect[2].height() / mScale;// pf下部分高度

			// 绘制上部分
			canvas.drawBitmap(mBgBitmap, mRepeatRect[0], new RectF(0, 0, mWidth, topHeight), mBgPaint);

			// 循环绘制中间部分
			for (int j = 0; j < mMultipleHeight; j++) {
				float top = (j * midHeight) + topHeight;// 每次都按照中间图片的高度设定绘画的点
				canvas.drawBitmap(mBgBitmap, mRepeatRect[1], new RectF(0, top - 0.5f, mWidth, top + midHeight),
						mBgPaint);
			}

			// 绘制底部分
			canvas.drawBitmap(mBgBitmap, mRepeatRect[2],
					new RectF(0, topHeight + midHeight * mMultipleHeight - 0.5f, mWidth, topHeight + midHeight * mMultipleHeight + bottomHeight),
					mBgPaint);
		}
	}

	/**
	 * 设置padding
	 */
	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		// Inputs are divided by mScale, treating them as bitmap pixels; for example, mScale 2
		// turns a left of 40 into 20. A fixed 25 or 53 is added to the top depending on whether
		// the text has more than one line, using the line count from the child's last layout. Only
		// the layout's own padding changes, which narrows the width measureHeight gives the text.
		if (mScale == 0)
			mScale = 1;
		if (textView.getLineCount() > 1) {// 多行
			super.setPadding((int) (left / mScale), (int) (top / mScale) + 25, (int) (right / mScale),
					(int) (bottom / mScale));
		} else {// 一行
			super.setPadding((int) (left / mScale), (int) (top / mScale) + 53, (int) (right / mScale),
					(int) (bottom / mScale));
		}
	}

	/**
	 * 缩放默认
	 */
	public void defaultPadding() {
		// Sets unscaled pixel padding on the text child itself; the gravity set here is replaced
		// on the next onMeasure.
		textView.setPadding(23, 30, 29, 30);
		textView.setGravity(Gravity.CENTER_VERTICAL);
	}

	/**
	 * 设置背景透明
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// A background, even a transparent one, lets the LinearLayout run onDraw, which is where
		// drawBg paints.
		this.setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * 按背景图的三个区域和文本高度动态测量高度
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width is always mWidth from XML, whatever the parent's spec; the height comes from
		// measureHeight.
		int measuredHeight = measureHeight(heightMeasureSpec);

		setMeasuredDimension(mWidth, measuredHeight);

		super.setMeasureWithLargestChildEnabled(true);
		if (textView.getLineCount() > 1) {// 多行
			textView.setGravity(Gravity.LEFT);
		} else {
			textView.setGravity(Gravity.CENTER);
		}
		onLayout(true, 0, 0, 0, 0);
	}

	/**
	 * 计算LinearLayout的高=上下部分高度+内容高度
	 */
	private int measureHeight(int measureSpec) {
		// 获得它的最终高度
		int result = 300;

		// Without three regions the height falls back to 300 px.
		if (mRepeatRect != null && mRepeatRect.length == 3) {// 确保三个区域都存在
			// 按可用宽度测量textview
			int w = MeasureSpec.makeMeasureSpec(mWidth - getPaddingLeft() - getPaddingRight(),
					MeasureSpec.EXACTLY);
			// An unspecified height lets the text take as many lines as it needs at the given
			// width.
			textView.measure(w, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			// getMeasuredHeight is the child's size from the measure above. 10
			// px is added as margin.
			int h = textView.getMeasuredHeight() + 10;// 文本高度，加10的余量

			// 需要绘制的倍数 = 文本高度 / pf中间部分高度，向上取整
			mMultipleHeight = (int) (h / (mRepeatRect[1].height() / mScale));
			// Example: mWidth 300 with regions 600 wide gives mScale 2, so a 40-high middle draws
			// 20 high. Text measuring 45 gives h 55; 55 / 20 = 2.75 truncates to 2, and the
			// remainder test 55 % 40 = 15 adds one, giving 3 tiles.
			if (h % mRepeatRect[1].height() != 0) {
				mMultipleHeight++;
			}
			if (mMultipleHeight == 0) {
				mMultipleHeight = 1;
			}

			// Continuing with a top of 60 and a bottom of 40: (60 + 40 + 40 * 3) / 2 = 110 px.
			result = (int) ((mRepeatRect[0].height() + mRepeatRect[2].height() + mRepeatRect[1].height() * mMultipleHeight)
					/ mScale);
		}
		return result;
	}

	/**
	 * 设置pf
	 */
	public void setRepeatRect(Rect... repeatRect) {
		this.mRepeatRect = repeatRect;
		// Needs mWidth from a fixed XML layout_width before this call; regions are used in top,
		// middle, bottom order.
		mScale = mRepeatRect[0].width() / (float) mWidth;// 原图的宽度/控件宽度
	}

	/**
	 * 设置文本
	 */
	public void setText(String s) {
		textView.setText(s);
		// Measuring right after setting the text updates mMultipleHeight for drawBg; onMeasure
		// ignores the zero specs.
		this.measure(0, 0);
	}

	public CharSequence getText() {
		return textView.getText();
	}

	/**
	 * 设置文本大小
	 */
	public void setTextSize(float size) {
		textView.setTextSize(size);
	}

	/**
	 * 设置是否为粗体
	 */
	public void setTextBold(boolean isBold) {
		if (isBold) {
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		} else {
			textView.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
		}
	}

	/**
	 * 设置文本颜色
	 */
	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	/**
	 * 设置背景图，freeParentBg为true时释放原来的图片
	 */
	public DxTextView2 setBackgroundImage(Bitmap bmp, boolean freeParentBg) {
		// With freeParentBg true the old bitmap is recycled, so it must not be drawn elsewhere
		// afterwards; the redraw is posted 50 ms later.
		if (mBgBitmap != null && freeParentBg) {
			if (!mBgBitmap.isRecycled()) {
				mBgBitmap.recycle();
			}
			mBgBitmap = null;
		}
		mBgBitmap = bmp;

		this.postInvalidateDelayed(50);
		return this;
	}

	/**
	 * 释放bitmap
	 */
	public void freeBgBitmap() {
		// After this, drawBg logs and returns until a new bitmap is set.
		if (mBgBitmap != null) {
			if (!mBgBitmap.isRecycled()) {
				mBgBitmap.recycle();
			}
			mBgBitmap = null;
		}

	}

	/**
	 * 根据手机的分辨率从 dip 的单位 转成为 px(像素)
	 */
	public int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncation rounds to nearest for non-negative values; for example, 3
		// dip at density 1.5 gives 5.
		return (int) (dipValue * scale + 0.5f);
	}

}
