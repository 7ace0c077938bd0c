/*
 * Progress dialog with two modes. show(count) tracks a number of finished items, which
 * dismiss(false) advances as each one completes. justOne and changeProgress track bytes of a
 * single file as a percentage. Showing and hiding go through the parent class's guarded Dialog.
 */
package jp.valnovel.android.hsb.view;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.valnovel.android.hsb.R;

public class MATDownloading extends MATLoading {
	private TextView downloadCount;
	private ProgressBar downloadBar;
	private int mCount = 0;
	private int mFileLen;
	private int downedLen;

	public MATDownloading(Activity activity) {
		super(activity);
		mDialog.setContentView(R.layout.downloading_dialog);
		downloadCount = (TextView) mDialog.findViewById(R.id.download_count);
		downloadBar = (ProgressBar) mDialog
				.findViewById(R.id.download_progressbar);
	}

	public void show(int count) {
		mCount = count;
		// Count mode: the bar's maximum is the number of items, and the text reads "done/total".
		downloadBar.setMax(count);
		downloadBar.setProgress(0);
		downloadCount.setText("0/" + count);
		downedLen = 0;
		mFileLen = 0;
		super.show();
	}

	public void justOne(int fileLen) {
		mFileLen = fileLen;
		downedLen = 0;
		// Byte mode: the bar runs 0..100, and mFileLen enables changeProgress.
		downloadBar.setMax(100);
		downloadBar.setProgress(0);
		downloadCount.setText("0%");
	}

	public void changeProgress(int gotLen) {
		if (mFileLen != 0) {
			downedLen += gotLen;
			// The long multiply keeps downedLen×100 from overflowing an int. For example, 500 then
			// 500 of 2000 bytes gives 25% and then 50%.
			downloadBar.setProgress((int) (downedLen * 100L / mFileLen));
			downloadCount.setText((downedLen * 100L / mFileLen) + "%");
		}
	}

	/**
	 * With awaysClose true the dialog closes at once. Otherwise one item is counted done: with 3
	 * items the first call leaves mCount 2 and shows "1/3", and the dialog closes when the count
	 * reaches 0.
	 */
	public void dismiss(boolean awaysClose) {
		if (awaysClose) {
			super.dismiss();
		} else {
			mCount--;
			if (mCount <= 0) {
				super.dismiss();
			} else {
				int max = downloadBar.getMax();
				downloadBar.setProgress(max - mCount);
				downloadCount.setText((max - mCount) + "/" + max);
			}
		}
	}
}
