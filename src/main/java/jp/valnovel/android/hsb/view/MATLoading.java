/*
 * Wraps a full-screen, untitled Dialog with the loading_dialog layout that is not cancelled by
 * outside touches. show and dismiss act only while the owning activity exists and is not
 * finishing, and only when the dialog is in the opposite state.
 */
package jp.valnovel.android.hsb.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import jp.valnovel.android.hsb.R;

public class MATLoading {
	protected Dialog mDialog;
	private Activity activity;

	public MATLoading(Activity activity) {
		this.activity = activity;
		mDialog = new Dialog(activity, R.style.dialog);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDialog.setContentView(R.layout.loading_dialog);
		mDialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * Controls whether the back key may cancel the dialog; outside touches never do.
	 */
	public void setEnableCancel(boolean enable) {
		mDialog.setCancelable(enable);
	}

	public void show() {
		// Skips repeat shows and shows on an activity that is going away.
		if (mDialog != null && !mDialog.isShowing() &&  activity != null && !activity.isFinishing()) {
			mDialog.show();
		}
	}

	public void dismiss() {
		// Does nothing once the activity is finishing, so the dialog then stays up until its
		// window goes away with the activity.
		if (mDialog != null && mDialog.isShowing() && activity != null && !activity.isFinishing()) {
			mDialog.dismiss();
		}
	}

	public boolean isShowing() {
		if (mDialog != null) {
			return mDialog.isShowing();
		}
		return false;
	}
}
