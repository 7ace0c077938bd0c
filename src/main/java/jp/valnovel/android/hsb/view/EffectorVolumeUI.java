/*
 * Turns vertical drags on an image into a value clamped to 0..1 and shows that value by rotating
 * the image about its centre. Touch events go to a GestureDetector. Its scroll callback updates
 * mValue, rotates the image and then notifies the listener, while setmValue only rotates and does
 * not notify.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class EffectorVolumeUI extends ImageView{
	
	private final float	SPEED_SCALE = 0.002f;
	private final float OFFSET = -150f;
	private final float LIMIT = 300f;
	
	private GestureDetector mGestureDetector;
	/**
	 * onScroll keeps this between 0 and 1, while setmValue stores its argument as given. 0 shows
	 * as -150 degrees and 1 as +150 degrees.
	 */
	private float mValue;
	
	public float getmValue() {
		return mValue;
	}

	public void setmValue(float mValue) {
		this.mValue = mValue;
		updateRotation(this.mValue);
	}

	public EffectorVolumeUI(Context context, AttributeSet attrs) {
		super(context, attrs);
		mValue = 0.0f;
		init();
	}
	
	private void init() {
		setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// ポインタの位置
				float x = event.getX();
				float y = event.getY();
				// Every event goes to the detector, and true is returned so the view keeps
				// receiving the move events the detector needs to report scrolls.
				mGestureDetector.onTouchEvent(event);

				
				return true;
			}
		});
		
		mGestureDetector = new GestureDetector(
				getContext(),
				new GestureDetector.SimpleOnGestureListener() {
					@Override
					public boolean onScroll(
							MotionEvent e1,
							MotionEvent e2,
							float distanceX,
							float distanceY) {
						
						Log.d("test", "distanceX:" + distanceX + " distanceY:" + distanceY);
						
						// distanceY is the previous y minus the current y, so dragging up raises
						// the value. 500 px of drag covers the whole 0..1 range.
						mValue += SPEED_SCALE * distanceY;
						
						if(mValue < 0)
							mValue = 0;
						else if(mValue > 1){
							mValue = 1;
						}
						
						updateRotation(mValue);
						
						if(onEffectListener != null)
							onEffectListener.OnEffectVolumeChanged(mValue);
						
						
						return super.onScroll(e1, e2, distanceX, distanceY);
					}
				});
		
	}

	void updateRotation(float scale) {
        Matrix mtrx = new Matrix();
        setScaleType(ScaleType.MATRIX);
        // Maps 0..1 onto -150..+150 degrees about the view's current centre. For example, 0.5
        // gives 0.5*300-150 = 0 degrees.
        float angle = scale * LIMIT + OFFSET;
        mtrx.postRotate(angle, getWidth() / 2,  getHeight() / 2);
        setImageMatrix(mtrx);
        invalidate();
    }
	
	public void setOnEffectoVolumeListener(OnEffectoVolumeListener l){
		onEffectListener = l;
	}
	
	OnEffectoVolumeListener onEffectListener = null;
	
	public interface OnEffectoVolumeListener{
		void OnEffectVolumeChanged(float value);
	}
	
	
}
