/*
 * Shows the frequency and gain of the current band as two lines of bold vermilion text near the
 * view's right edge. UpdateCurrent stores the values and requests a redraw. onDraw draws the text
 * only while the band is marked current.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import jp.valnovel.android.hsb.R;

public class EqualizerUIView extends View{
	private final int FONT_SIZE = 25;
	
	private int maxDbValue = 15;
	private int minDbValue = -15;
	private float currentHz = 0;
	private float currentDb = 0;
	private boolean isCurrentBand = false;
	private Paint backGroundPaint = new Paint();
	private Paint textPaint = new Paint();
	/**
	 * Subtracted from opaque colours, this lowers their alpha byte from 0xFF to 0xB3.
	 */
	private int alpha = 0x4C000000;
	
	public EqualizerUIView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context c){
		
		textPaint.setAntiAlias(true);
		textPaint.setColor(getResources().getColor(R.color.black) - alpha);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextSize(FONT_SIZE);
		
		backGroundPaint.setAntiAlias(true);
		backGroundPaint.setColor(getResources().getColor(R.color.vermilion_normal) - alpha);
		backGroundPaint.setTextSize(FONT_SIZE);
		backGroundPaint.setTypeface(Typeface.DEFAULT_BOLD);
		backGroundPaint.setStyle(Paint.Style.FILL);
	}
	
	public void setMaxDb(int max){
		maxDbValue = max;
	}
	
	public void setMinDb(int min){
		minDbValue = min;
	}
	
	public void UpdateCurrent(boolean isCurrent, float hz, float db){
		isCurrentBand = isCurrent;
		currentHz = hz;
		currentDb = db;
		invalidate();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int h = getHeight();
		int w = getWidth();
		
		if(isCurrentBand){
			drawTextCanvas(canvas, String.valueOf(currentHz) + "Hz", w + 40, FONT_SIZE);
			// The second line is centred at 25*2 + 12 = 62 px. Both lines start at w + 40, and
			// drawTextCanvas pulls them back inside the view.
			drawTextCanvas(canvas, String.valueOf(currentDb) + "db", w + 40, FONT_SIZE * 2 + FONT_SIZE / 2);
		}
	}
	
	/**
	 * Draws str over a rounded box padded 15 px at the sides and 5 px above and below. The box
	 * width is measured from six zeros, not from str.
	 */
	private void drawTextCanvasAndBackGround(Canvas canvas ,String str, int startX, int startY){
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		float textWidth = textPaint.measureText("000000");
		float textX = startX + textWidth/2;
		float textY = startY - (fontMetrics.ascent + fontMetrics.descent) / 2;
		float backX1 = textX - 15;
		float backX2 = textX + textWidth + 15;
		float backY1 = fontMetrics.ascent + textY - 5;
		float backY2 = fontMetrics.descent + textY + 5;
		
		RectF balloonRectF = new RectF(backX1, backY1, backX2, backY2);
		
		canvas.drawRoundRect(balloonRectF, 1, 1, backGroundPaint);
		canvas.drawText(str, textX, textY, textPaint);
	}
	
	private void drawTextCanvas(Canvas canvas ,String str, int startX, int startY){
		int w = getWidth();
		Paint.FontMetrics fontMetrics = backGroundPaint.getFontMetrics();
		float textWidth = textPaint.measureText(str);
		// If the text plus half its width would pass the right edge, it is reflected back by the
		// overflow. For example, with w 200, width 60 and startX 240: 240+90 = 330, so textX =
		// 200-130 = 70, which becomes 100 after the half-width shift below.
		float textX = (startX + textWidth + textWidth/2) > w ? (int) (w - ((startX + textWidth + textWidth/2) - w)) : startX;
		
		textX += textWidth/2;
		
		// Subtracting half of ascent plus descent centres the text vertically on startY. The width
		// was measured with textPaint, and it matches backGroundPaint because both have the same
		// size and typeface.
		float textY = startY - (fontMetrics.ascent + fontMetrics.descent) / 2;

		canvas.drawText(str, textX, textY, backGroundPaint);

	}
}
