/*
 * Shows a content view as a full-width, focusable PopupWindow that closes on outside touches. Its
 * top edge sits 100dp above the screen bottom, or a caller-given number of dp. It can be dismissed
 * later. The latest popup is held in one static field shared by both show methods.
 */
package jp.valnovel.android.hsb.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.UnitConvertUtils;

public class SharePopupWindow {

	/**
	 * Shared by both show methods. Each show call overwrites it, so dismissPopupWindow only closes
	 * the newest popup.
	 */
	private static PopupWindow sharePopup;

	public static void showSharePopup(View parent, View view) {
		sharePopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		sharePopup.setFocusable(true);
		sharePopup.setOutsideTouchable(true);
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setAnimationStyle(R.style.PopupAnimation);
		// The y offset is SCREEN_HEIGHT - 100dp. For example, 1920 - 300 = 1620 at density 3.
		sharePopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, MATConfig.SCREEN_HEIGHT - UnitConvertUtils.dip2px(view.getContext(), 100));
	}

	public static void showSharePopup(View parent, View view,int marginBottom) {
		sharePopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		sharePopup.setFocusable(true);
		sharePopup.setOutsideTouchable(true);
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		sharePopup.setAnimationStyle(R.style.PopupAnimation);
		// marginBottom is in dp and is converted the same way. For example, 156 gives the same
		// position as SelectImagePopupWindow.
		sharePopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, MATConfig.SCREEN_HEIGHT - UnitConvertUtils.dip2px(view.getContext(), marginBottom));
	}
	
	public static void dismissPopupWindow() {
		// Does nothing if no popup was ever shown or the latest one is already closed.
		if (sharePopup != null && sharePopup.isShowing()) {
			sharePopup.dismiss();
		}
	}

}
