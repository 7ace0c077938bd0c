/*
 * Draws a row of mCount grey dots, spaced three radii apart and centred in the view, and marks the
 * dot at mIndex with a darker grey.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class IndicatorView extends View{
	private float RADIUS = 10;
	private Paint mPaint = new Paint();
	private int mCount = 4;
	private float mStartX;
	private float mStartY;
	private int mIndex;
	public IndicatorView(Context context){
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		mPaint.setAntiAlias(true);
		mPaint.setColor(Color.parseColor("#ababab"));
		for(int i = 0; i < mCount; i++){
			canvas.drawCircle(mStartX + i * 3 * RADIUS, mStartY, RADIUS, mPaint);
		}
		
		mPaint.setColor(Color.parseColor("#5d5d5d"));
		canvas.drawCircle(mStartX + mIndex * 3 * RADIUS, mStartY, RADIUS, mPaint);
	}
	
	@Override
	protected void onSizeChanged(int w,int h,int oldw,int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// Centres the row from the first dot's centre to the last. With 4 dots and radius 10 the
		// span is 90, so w=200 gives mStartX=55. mCount is read only here, so setCount should be
		// called before layout.
		mStartX = (w - (float)((mCount - 1) * 3 * RADIUS)) / 2;
		mStartY = h / 2.0f;
	}
	
	public void setCount(int count){
		mCount = count;
	}
	
	public void setIndex(int index){
		mIndex = index;
		invalidate();
	}
}
