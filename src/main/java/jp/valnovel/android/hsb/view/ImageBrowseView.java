/*
 * Shows one bitmap that the user can drag with one finger and pinch-zoom with two, keeping the
 * drawn position in a Matrix. Touch events build up translations and scales in mResultMatrix,
 * which is then copied into mMatrix. onDraw paints the bitmap through mMatrix. A tap, meaning a
 * down followed directly by an up, is reported to the registered ImageBrowseViewListener. While a
 * touch is in progress, the nearest GestureDiscernView ancestor is told not to intercept, so
 * gestures stay with this view.
 */
package jp.valnovel.android.hsb.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ImageView;

import jp.valnovel.android.hsb.util.MATHelper;

public class ImageBrowseView extends ImageView {
	public interface ImageBrowseViewListener{
		public void onClick(ImageBrowseView browseView);
	}
	protected ImageBrowseViewListener mImageBrowseViewListener = null;
	protected Bitmap mBitmap;
	protected Matrix mMatrix = new Matrix(); 
	/**
	 * mResultMatrix collects every applied transform, and each change is copied into mMatrix, the
	 * one onDraw uses, so the two match after every step.
	 */
	protected Matrix mResultMatrix = new Matrix();
	protected float mStartX, mStartY;
	protected RectF mClickRectF = null;
	/**
	 * A first finger sets Drag and a second finger sets Zoom. Any finger lifting resets to None,
	 * so after a pinch the remaining finger does not drag until a new ACTION_DOWN.
	 */
	public static final int Mode_None = 0;
	public static final int Mode_Drag = 1;
	public static final int Mode_Zoom = 2;
	protected int mMode = Mode_None;
	protected float mDistance = 0;
	protected PointF mPoint;
	protected float mScale = 1;
	/**
	 * These bounds limit the matrix's X scale factor, not the ratio of a single pinch step.
	 */
	protected static final float MAX_SCALE = 3.0f;
	protected static final float MIN_SCALE = 0.6f;
	
	protected float[] mMatrixValues = new float[9];
	protected boolean mCurOperateHasChanged = false;
	/**
	 * Holds the previous event's raw action so that ACTION_UP can tell a tap from a drag; -1 means
	 * no event yet.
	 */
	protected int lastTouchStatus = -1;
	public ImageBrowseView(Activity mActivity){
		super(mActivity);
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mMatrix = new Matrix();
	}

	@SuppressLint("FloatMath")
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each event, on every dispatch, asks the GestureDiscernView ancestor to leave the touch
		// stream to this view.
		ViewParent vp = getGdvView(getParent());
		// 请求父控件不要拦截触摸事件
		if (vp != null)
			vp.requestDisallowInterceptTouchEvent(true);
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Walks up the parent chain and returns the first GestureDiscernView, or null when none
	 * exists, because the loop stops at a null parent.
	 */
	private ViewParent getGdvView(ViewParent vp) {
		if (vp == null) {
			return null;
		} else {
			ViewParent vParent = vp;
			for (; !(vParent instanceof GestureDiscernView) && vParent != null; vParent = vParent
					.getParent()) {

			}
			return vParent;
		}
	}
	
	/**
	 * 设置居中的Bitmap
	 */
	public void setImageBitmap(Bitmap bm) {
		// Only the first bitmap is centred, using the view's size at the time of the call.
		if(mBitmap == null){
			mBitmap = bm;
			mResultMatrix.postTranslate((this.getWidth() - mBitmap.getWidth()) / 2.0f,
										(this.getHeight() - mBitmap.getHeight()) / 2.0f);
			mMatrix.set(mResultMatrix);
		}else{
			// Later bitmaps reuse the existing matrix, so the current pan and zoom carry over.
			mBitmap = bm;
		}
		invalidate();
	}
	
	public void setImageBitmap(Bitmap bm, float pWidth, float pHeight){
		float matchWidth = 0.0f;
		float matchHeight = 0.0f;
		mBitmap = bm;
		// Fits the bitmap inside pWidth×pHeight: centre it, then scale by the smaller ratio about
		// the centre. For a 200×100 bitmap in 400×400, the ratios are 2 and 4, so 2 is chosen. The
		// translation (100,150) and scale about (200,200) place the bitmap at x 0..400, y
		// 100..300.
		matchWidth = pWidth / mBitmap.getWidth();
		matchHeight = pHeight / mBitmap.getHeight();
		float defaultMatchValue = 1.0f;
		Matrix initMatrix = new Matrix();
		initMatrix.postTranslate((pWidth - mBitmap.getWidth()) / 2, (pHeight - mBitmap.getHeight()) / 2);
		if (matchWidth > matchHeight) {
			defaultMatchValue = matchHeight;
		} else {
			defaultMatchValue = matchWidth;
		}
		initMatrix.postScale(defaultMatchValue, defaultMatchValue, pWidth / 2, pHeight / 2);
		mResultMatrix.set(initMatrix);
		mMatrix.set(mResultMatrix);
		invalidate();
	}
	
	/**
	 * 绘制
	 */
	protected void onDraw(Canvas canvas) {	
		if (mBitmap != null) {
			// Turns on anti-aliasing and bitmap filtering so that a scaled bitmap is smoothed.
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
					Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			canvas.save();
			canvas.drawBitmap(mBitmap, mMatrix, null);
			canvas.restore();
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Seeds the previous-action state on the first event ever received.
		if(lastTouchStatus == -1){
			lastTouchStatus = event.getAction();
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			int offset = MATHelper.dpToPix(this.getResources().getDisplayMetrics(), 5);
			mClickRectF = new RectF(event.getRawX() - offset, event.getRawY() - offset, event.getRawX() + offset, event.getRawY() + offset);
			mMode = Mode_Drag;
			mStartX = event.getX();
			mStartY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mMode = Mode_Zoom;
			// Records the baseline finger distance for the first zoom step.
			mDistance = getDistance(event);// 两指距离
			mPoint = getMidPoint(event);
			break;
		case MotionEvent.ACTION_MOVE:
			mCurOperateHasChanged = true;
			if (mMode == Mode_Zoom) {
				// Ratio of the current finger distance to the distance at the last applied zoom step
				// (or at ACTION_POINTER_DOWN).
				float curDistance = getDistance(event);
				// Ratio against the last applied step: fingers moving from 100px to 130px give
				// 1.3.
				mScale = curDistance / mDistance;
				mPoint = getMidPoint(event);
				mResultMatrix.getValues(mMatrixValues);
				
				// The step is applied only if the resulting X scale stays within 0.6..3.0. At
				// 2.5×1.3=3.25 it is skipped and mDistance keeps its old value.
				if( !(mMatrixValues[Matrix.MSCALE_X] * mScale > MAX_SCALE || 
					mMatrixValues[Matrix.MSCALE_X] * mScale < MIN_SCALE) ){
					mResultMatrix.postScale(mScale, mScale, mPoint.x, mPoint.y);
					mDistance = curDistance;
					mMatrix.set(mResultMatrix);
					invalidate();
				}
			} else if (mMode == Mode_Drag) {
				float curX = event.getX();
				float curY = event.getY();
				// The delta is taken from the previous move, not from the touch start, so the
				// translations add up step by step.
				float DeltalX = curX - mStartX;
				float DeltalY = curY - mStartY;
				mStartX = curX;
				mStartY = curY;
				mResultMatrix.postTranslate(DeltalX, DeltalY);
				mMatrix.set(mResultMatrix);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// The listener fires only when the event just before this up was ACTION_DOWN, so any
			// move in between cancels the click.
			if(lastTouchStatus == MotionEvent.ACTION_DOWN){
				if(mImageBrowseViewListener != null){
					mImageBrowseViewListener.onClick(this);
				}
			}
		// ACTION_UP falls through to here, so both up actions reset the mode.
		case MotionEvent.ACTION_POINTER_UP:
			mMode = Mode_None;
			mCurOperateHasChanged = false;
			break;
		}
		lastTouchStatus = event.getAction();
		return true;
	}

	/**
	 * 两点的距离
	 */
	@SuppressLint("FloatMath")
	public float getDistance(MotionEvent Event) {
		// Uses pointers 0 and 1, so the event must carry at least two pointers.
		float DeltalX = Event.getX(0) - Event.getX(1);
		float DeltalY = Event.getY(0) - Event.getY(1);
		return FloatMath.sqrt(DeltalX * DeltalX + DeltalY * DeltalY);
	}

	/**
	 * 两指中点
	 */
	public PointF getMidPoint(MotionEvent Event) {
		float X = Event.getX(0) + Event.getX(1);
		float Y = Event.getY(0) + Event.getY(1);
		return new PointF(X / 2, Y / 2);
	}
	
	public void setImageBrowseViewListener(ImageBrowseViewListener l){
		mImageBrowseViewListener = l;
	}
	public void setScale(float scale, PointF midPoint, final float max, final float min){
		// mScale multiplies into a running product that pinch steps also overwrite. Once the
		// product passes max or min, it is clamped and this step's scale is not applied to the
		// matrix.
		mScale *= scale;
		if( mScale > max ){
			mScale = max;
			return;
		}else if(mScale < min){
			mScale = min;
			return;
		}
		mResultMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
		mMatrix.set(mResultMatrix);
		invalidate();
	}
}
