/*
 * Draws a grid of horizontal lines: a thick centre line plus thinner lines spaced height/divide
 * apart, all in a translucent tint of one colour resource.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import jp.valnovel.android.hsb.R;

public class EqualizerLineView extends View {

	int divide = 10;
	Paint paint = new Paint();
	Path path = new Path();
	
	public EqualizerLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDividePoint(int num){
		if(num < 3){
			divide = 3;
		}else{
			divide = num;
		}
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int y = getHeight();
		int x = getWidth();
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		// For an opaque colour, subtracting 0x88000000 lowers the alpha byte from 0xFF to 0x77.
		paint.setColor(getResources().getColor(R.color.vermilion_normal)-0x88000000);
		paint.setStrokeWidth(3);
		
		canvas.drawLine(0, y/2, x, y/2, paint);
		paint.setStrokeWidth(1);

		
		// With divide 10 and height 200, i runs from 5 down to -5, and lines fall every 20 px from
		// y 200 to y 0.
		for(int i = divide/2; i >= -divide/2; i--){
			canvas.drawLine(0, y/2 + (y / divide) * i, x, y/2 + (y / divide) * i, paint);
		}
	}
}
