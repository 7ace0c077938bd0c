/*
 * Builds a dialog with one row per band of the shared Equalizer. Each row is a frequency label
 * above a seek bar, with the band's minimum and maximum levels in dB on either side. Moving a seek
 * bar writes the new level straight to that band of the Equalizer.
 */
package jp.valnovel.android.hsb.view;

import android.app.Dialog;
import android.content.Context;
import android.media.audiofx.Equalizer;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;

/**
 * イコライザーのUI
 */
public class EqDialog extends Dialog {

	private LinearLayout mLayout;
	
	//ダイアログを設定
	public EqDialog(Context context) {
		super(context);
		initialize(context);
	}

	private final void initialize(Context context) {
		setContentView(R.layout.eq_dialog);
		mLayout = (LinearLayout)findViewById(R.id.eq_dialog_layout);

		setupVisualizerFxAndUi(context);
		setupEqualizeFxAndUi(context);
	}
	
	/*
	 * イコライザーの調整画面の生成
	 */
	private void setupEqualizeFxAndUi(Context context) {
		// Equalizer levels are in millibels and band centre frequencies in milliHertz, which is
		// why the labels below divide by 100 and 1000.
		final Equalizer mEqualizer = Valnovel_Test_P2.getInstance().getMyEqualizer();
		DTextView eqTextView = new DTextView(context);
		eqTextView.setText("Equalizer");
		mLayout.addView(eqTextView);

		final short bands = mEqualizer.getNumberOfBands();

		final short minEqualizer = mEqualizer.getBandLevelRange()[0];
		final short maxEqualizer = mEqualizer.getBandLevelRange()[1];

		for (short i = 0; i < bands; i++) {
			// A final copy of the loop index, so that each listener sets its own band.
			final short band = i;

			DTextView freqTextView = new DTextView(context);
			freqTextView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			freqTextView.setGravity(Gravity.CENTER_HORIZONTAL);
			freqTextView.setText((mEqualizer.getCenterFreq(band) / 1000)
					+ "HZ");
			mLayout.addView(freqTextView);

			LinearLayout row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);

			DTextView minDbTextView = new DTextView(context);
			minDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			// Integer division truncates, so for example -1500 mB shows as -15 dB.
			minDbTextView.setText((minEqualizer / 100) + " dB");

			DTextView maxDbTextView = new DTextView(context);
			maxDbTextView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			maxDbTextView.setText((maxEqualizer / 100) + " dB");

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Weight 1 lets the seek bar take up the width left between the two dB labels.
			layoutParams.weight = 1;
			
			SeekBar seekbar = new SeekBar(context);
			seekbar.setLayoutParams(layoutParams);
			// With a range of -1500..1500 the bar spans 0..3000, and a current level of 0 starts
			// it at progress 1500.
			seekbar.setMax(maxEqualizer - minEqualizer);
			// 進捗は最小レベルからのオフセット
			seekbar.setProgress(mEqualizer.getBandLevel(band) - minEqualizer);

			// The listener is attached after the initial setProgress, so that call does not write
			// back to the Equalizer. Afterwards, progress 2000 sets the band to -1500+2000 = 500
			// mB.
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					mEqualizer.setBandLevel(band,
							(short) (minEqualizer + progress));
				}
			});
			
			row.addView(minDbTextView);
			row.addView(seekbar);
			row.addView(maxDbTextView);

			mLayout.addView(row);
		}
	}

	private void setupVisualizerFxAndUi(Context context) {
	}

}
