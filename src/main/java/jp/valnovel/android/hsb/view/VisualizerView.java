/*
 * Keeps a copy of the latest FFT bytes and, on each draw, splits the frequency steps up to MAX_HZ
 * into BARS groups. Each bar's height is the loudest step in its group. setSamplingRate only
 * changes how many steps fall below MAX_HZ; update triggers the redraw.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the spectrum of the music playing as bars, from the FFT data of the visualizer engine.
 */
public class VisualizerView extends View {

	private static final int BARS = 32;
	/** Frequencies above this (in Hz) are not drawn. */
	private static final int MAX_HZ = 16000;

	private byte[] fft;
	/**
	 * In milliHertz like setSamplingRate's argument, so this default is 44.1 kHz until a rate is
	 * set.
	 */
	private int samplingRate = 44100000;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public VisualizerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0x9000c6f4);
	}

	/**
	 * The sampling rate of the data, in milliHertz as the Visualizer gives it.
	 */
	public void setSamplingRate(int samplingRate) {
		if (samplingRate > 0) {
			this.samplingRate = samplingRate;
		}
	}

	/**
	 * New FFT data: fft[0] and fft[1] are the real parts at 0 Hz and at half the sampling rate,
	 * then one (real, imaginary) pair for each frequency step.
	 */
	public void update(byte[] fft) {
		// Cloned so the caller may reuse its buffer; null clears the bars on the next draw.
		this.fft = fft == null ? null : fft.clone();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (fft == null || fft.length < 4 || getWidth() == 0) {
			return;
		}
		int steps = fft.length / 2;
		// Step k is k * (samplingRate / 2) / steps Hz; only the steps up to MAX_HZ are drawn.
		float nyquistHz = samplingRate / 2000f;
		// Example: 1024 bytes give 512 steps and the default rate gives 22050 Hz, so 512 * 16000 /
		// 22050 = 371 steps are shown, about 11 per bar.
		int shown = Math.max(1, Math.min(steps - 1, (int) (steps * MAX_HZ / nyquistHz)));
		float barWidth = (float) getWidth() / BARS;
		for (int bar = 0; bar < BARS; bar++) {
			int from = 1 + bar * shown / BARS;
			// Each bar is at least one step wide, so when fewer steps than BARS are shown,
			// neighbouring bars repeat a step instead of staying empty.
			int to = Math.max(from + 1, 1 + (bar + 1) * shown / BARS);
			float magnitude = 0;
			// The index check keeps the last bar's pair inside the array.
			for (int k = from; k < to && 2 * k + 1 < fft.length; k++) {
				magnitude = Math.max(magnitude, (float) Math.hypot(fft[2 * k], fft[2 * k + 1]));
			}
			// The largest magnitude of signed bytes is about 181.
			float height = Math.min(1f, magnitude / 128f) * getHeight();
			canvas.drawRect(bar * barWidth + 1, getHeight() - height, (bar + 1) * barWidth - 1, getHeight(), paint);
		}
	}
}
