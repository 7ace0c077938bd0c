/*
 * Shows a content view as a full-width, focusable PopupWindow whose top edge sits 156dp above the
 * screen bottom, and can dismiss it later. Only the most recently shown popup is kept.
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

public class SelectImagePopupWindow {

	/**
	 * Each show call replaces this reference, so dismissPopupWindow only reaches the latest popup.
	 */
	private static PopupWindow selectPopup;

	public static void showSelectImagePopup(View parent, View view) {
		selectPopup = new PopupWindow(view, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
		selectPopup.setFocusable(true);
		selectPopup.setOutsideTouchable(true);
		selectPopup.setBackgroundDrawable(new BitmapDrawable());
		selectPopup.setAnimationStyle(R.style.PopupAnimation);
		// The y offset is SCREEN_HEIGHT - 156dp. For example, 1920 - 468 = 1452 at density 3,
		// which leaves 156dp of screen below the popup's top.
		selectPopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, MATConfig.SCREEN_HEIGHT - UnitConvertUtils.dip2px(view.getContext(), 156));
	}

	public static void dismissPopupWindow() {
		if (selectPopup != null && selectPopup.isShowing()) {
			selectPopup.dismiss();
		}
	}

}
