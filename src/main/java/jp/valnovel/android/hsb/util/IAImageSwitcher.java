/*
 * Shows images in a two-view switcher and turns touches into slide, tap and pinch-zoom actions.
 * onTouchEvent sends single-pointer events to a tap/fling detector, and sends every other event,
 * or any event during a pinch, to a scale detector. A fling sets the slide animations and then
 * asks the SlideListener for the next or previous image, while a tap reports touch(). The pinch
 * listener scales the image field, which the setters refresh.
 */
package jp.valnovel.android.hsb.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.widget.ImageSwitcher;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.view.ImageBrowseView;

public class IAImageSwitcher<T extends ImageBrowseView> extends ImageSwitcher {
	
	private static final float MAX_IMG_SCALE = 10.0f;
	private static final float MIN_IMG_SCALE = 0.6f;
	GestureDetector mGestureDetector;
	private boolean mOnScale = false;
	private SlideListener mSlideListener = null;
	private ScaleGestureDetector mScaleGestureDetector = null;
	/**
	 * This is the view last used by a setter, and the pinch listener scales it directly, so one of
	 * the setters has to run before the first pinch.
	 */
	private T image = null;
	private int lastAction = -1;
	
	private boolean hasScale = false;
	
	public IAImageSwitcher(Context context) {
		super(context);
		mScaleGestureDetector = new ScaleGestureDetector(getContext(), new ScaleGestureListener());
		mGestureDetector = new GestureDetector(getContext(), gestureListener);
		
		mGestureDetector.setIsLongpressEnabled(true);
		mGestureDetector.setOnDoubleTapListener(doubleTapListener);
		
	}
	
	/**
	 * Loads the bitmap into the hidden view and then flips to it, so the animations set by the
	 * latest fling play. Any exception, including a failed cast of the child to T, is swallowed,
	 * and the switcher stays on the current view.
	 */
	public void setImageBitmap(Bitmap bitmap) {
		try {
			image = (T) getNextView();
			if (image != null) {
				image.setImageBitmap(bitmap);
				showNext();
			}
		} catch(Exception ex) {}
	}
	
	public void setImageBitmap(Bitmap bitmap, float pWidth, float pHeight) {
		try {
			image = (T) getNextView();
			if (image != null) {
				image.setImageBitmap(bitmap, pWidth, pHeight);
				showNext();
			}
		} catch(Exception ex) {}
	}
	
	public void setImageScale(float scale, PointF pFocusPoint) {
		try {
			image = (T) getCurrentView();
			if (image != null) {
				image.setScale(scale, pFocusPoint, MAX_IMG_SCALE, MIN_IMG_SCALE);
			}
		} catch(Exception ex) {}
	}
	
	/**
	 * Attaching this listener makes the detector wait out the double-tap window before
	 * onSingleTapConfirmed, while onSingleTapUp still fires at once.
	 */
	GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
		    return true;
		}
		
		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
		    return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent arg0) {
			return false;
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// mOnScale keeps the scale detector in charge from onScaleBegin to onScaleEnd, so lifting
		// one finger mid-pinch cannot reach the fling detector and switch images.
		if (ev.getPointerCount() == 1 && !mOnScale) {
			mGestureDetector.onTouchEvent(ev);
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					hasScale = false;
					break;
				default:
					break;
			}
			
			lastAction = ev.getAction();
		} else {
			hasScale = true;
			mScaleGestureDetector.onTouchEvent(ev);
			if (MotionEvent.ACTION_POINTER_UP == (ev.getAction() & MotionEvent.ACTION_MASK)) {
				hasScale = false;
			}
			lastAction = ev.getAction();
		}

		// Consuming ACTION_DOWN is what makes Android deliver the rest of each gesture here.
		return true;
	}

	public void setSlideListener(SlideListener l) {
		mSlideListener = l;
	}
	
	private class ScaleGestureListener implements OnScaleGestureListener {
		private float newDist;
		private float oldDist;


		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			newDist = detector.getCurrentSpan();

			// The span is compared with the previous callback's span rather than the starting one,
			// so each call passes an incremental factor: spans of 200, 220 and 242 give 1.1 twice.
			float scale = newDist / oldDist;
			MATLog.e("onScale", scale + "");
			oldDist = newDist;
			
			image.setScale(scale, new PointF(detector.getFocusX(), detector.getFocusY()), MAX_IMG_SCALE, MIN_IMG_SCALE);
			
			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			oldDist = detector.getCurrentSpan();
			newDist = detector.getCurrentSpan();
			mOnScale = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			mOnScale = false;
		}
		
	}
	
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public void onShowPress(MotionEvent e) {
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			MATLog.d("", "single tap up");
			if (mSlideListener != null) {
				mSlideListener.touch();
			}
			return false;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
			if (e2.getPointerCount() <= 1) {
				// Direction comes only from the start and end x. A swipe from x=300 to x=100 goes
				// left, so the new image enters from the right and next() is called. The
				// animations are set before the listener runs, so any switch it triggers uses
				// them.
				if (e2.getX() < e1.getX()) {
					setInAnimation(getContext(), R.anim.right_in);
					setOutAnimation(getContext(), R.anim.right_out);
					if (mSlideListener != null) {
						mSlideListener.next();
					}
				} else {
					setInAnimation(getContext(), R.anim.left_in);
					setOutAnimation(getContext(), R.anim.left_out);
					if (mSlideListener != null) {
						mSlideListener.previous();
					}
				}
			} else {
				return false;
			}
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
			return false;
		}
		
	};
	
	public interface SlideListener {
		public void touch();
		public void next();
		public void previous();
	}
}
