/*
 * Watches touches on their way to its children and notes when a drag is mainly horizontal, marking
 * a rightward one in mBacked. It judges from the offset since the last ACTION_DOWN and declines to
 * intercept any other move.
 */
package jp.valnovel.android.hsb.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class GestureDiscernView extends RelativeLayout{
	private static final float MINI_DISTANCE_X = 20;
	private static final float MINI_DISTANCE_Y = 50;

	private PointF mFirstLocation;
	int mLastX = 0;
	private Activity mActivity = null;
	private boolean mBacked = false;

	public GestureDiscernView(Context context) {
		super(context);
		init();
	}

	public GestureDiscernView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// The context must be an Activity, or this cast throws.
		mActivity = (Activity) getContext();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float dx = 0;
		float dy = 0;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mBacked = false;
			mFirstLocation = new PointF(x, y);
			requestDisallowInterceptTouchEvent(false);
			return super.onInterceptTouchEvent(event);
		case MotionEvent.ACTION_MOVE:

			// Relies on ACTION_DOWN having set mFirstLocation. Example: down at (100,100) and a
			// move to (130,120) give dx 30 and dy 20, which counts as a rightward horizontal drag.
			dx = (int) (x - mFirstLocation.x);
			dy = (int) (y - mFirstLocation.y);

			// 縦移動が小さく横移動が大きい場合
			if (    Math.abs((int)dy) < MINI_DISTANCE_Y 
					&& Math.abs((int)dx) > MINI_DISTANCE_X) {

				if(dx > 0){
					if(!mBacked){
						mBacked = true;
					}
				}
				return super.onInterceptTouchEvent(event);
			}else{
				return false;
			}
		case MotionEvent.ACTION_UP:
		default:
			break;
		}

		return super.onInterceptTouchEvent(event);
	}
}
