/*
 * Draws an equalizer curve through one point per band, split into one segment per band. Each
 * segment is filled in that band's colour and outlined in orange. setBezBandNum must run before
 * the point, colour and active setters, because they index the parallel lists it fills. None of
 * the setters redraws, so callers must invalidate afterwards.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.valnovel.android.hsb.R;

public class EqualizerBezierLineView extends View {
	
	private List<Point> bez = new ArrayList<Point>();
	private List<Boolean> activeBez = new ArrayList<Boolean>();
	private boolean allActive = true;
	private int currentBand = -1;
	
	private List<Integer> colors = new ArrayList<Integer>();

	
	public EqualizerBezierLineView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/*
	 * bezの数を設定する
	 */
	public void setBezBandNum(int num){
		// Appends num entries to each of the three lists, so a second call adds to the existing
		// bands. Colours start fully transparent.
		for (int i = 0; i < num; i++) {
			
			bez.add(new Point(0,0));
			activeBez.add(true);
			colors.add(0x00000000);
		}
	}
	
	
	public void setPoint(int x, int y, int band){
		bez.get(band).x = x;
		bez.get(band).y = y;
	}
	
	public void setColor(int color ,int band){
		colors.set(band, color);
	}
	
	public void setActive(int band ,boolean active){
		activeBez.set(band, active);
	}
	
	public void setAllActive(boolean active){
		allActive = active;
	}
	
	public void setCurrentBand(int band){
		currentBand = band;
	}
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Paint paint = new Paint();
		Paint fl = new Paint();
		fl.setStyle(Paint.Style.FILL);
		fl.setAlpha(64);
		
		Path path = new Path();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(getResources().getColor(R.color.orange));
		paint.setStrokeWidth(3);

		int y = 0;

		int h = getHeight() / 2;
		path.moveTo(0, h);
		
		if(bez.size() < 2){
			return;
		}
		
		// An inactive band is drawn flat on the centre line h.
		if(activeBez.get(0)){
			y = bez.get(0).y;
		}else{
			y = h;
		}
		
		for (int i = 0; i < bez.size() - 1; i++) {
			if(i == 0)
				path.cubicTo(140,h, bez.get(0).x - 70,y, bez.get(0).x, y);
			
			if(activeBez.get(i)){
				y = bez.get(i).y;
			}else{
				y = h;
			}
			
			int y2 = 0;
			if(activeBez.get(i+1)){
				y2 = bez.get(i+1).y;
			}else{
				y2 = h;
			}
			
			
			// Each band's segment runs from its point down to the centre line, halfway to the next
			// point. Control points 70 px to either side keep the tangents horizontal at both
			// ends.
			path.cubicTo(bez.get(i).x + 70, y, (bez.get(i).x + bez.get(i+1).x)/2 - 70, h, (bez.get(i).x + bez.get(i+1).x)/2,h);
			fl.setColor(colors.get(i));
			// setColor also replaces the alpha, so alpha 64 has to be set again after it.
			fl.setAlpha(64);
			
			canvas.drawPath(path, fl);
			canvas.drawPath(path, paint);
			
			// After drawing, the path is reset and restarted at the midpoint. From there the curve
			// rising to the next point begins the next band's segment.
			path.reset();
			path.moveTo((bez.get(i).x + bez.get(i+1).x)/2,h);
				
			path.cubicTo((bez.get(i).x + bez.get(i+1).x)/2+70, h, bez.get(i+1).x - 70, y2, bez.get(i+1).x,y2);
		}
		
					
		if(activeBez.get(bez.size() -1)){
			y = bez.get(bez.size() -1).y;
		}else{
			y = h;
		}
		
		
		path.cubicTo(bez.get(bez.size() -1).x + 70, y, getWidth() - 70 - 70, h, getWidth(),h);
		fl.setColor(colors.get(bez.size() -1));
		fl.setAlpha(64);
		fl.setStyle(Paint.Style.FILL_AND_STROKE);
		
		canvas.drawPath(path, fl);
		canvas.drawPath(path, paint);
	}
	

}
