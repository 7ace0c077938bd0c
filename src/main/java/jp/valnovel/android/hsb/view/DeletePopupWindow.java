/*
 * Shows a given view in a full-width popup near the bottom of the screen and dismisses it; one
 * static field holds the most recent popup.
 */
package jp.valnovel.android.hsb.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.UnitConvertUtils;

/**
 * 删除弹出框
 */
public class DeletePopupWindow {
	private static PopupWindow del_popupWindow;

	/**
	 * 显示菜单列表
	 * @param parent
	 */
	public static void showDeletePopup(View parent, View view) {
		del_popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		del_popupWindow.setFocusable(true);
		del_popupWindow.setOutsideTouchable(true);
		// A background drawable is set so that outside touches and back presses can dismiss the
		// popup.
		del_popupWindow.setBackgroundDrawable(new BitmapDrawable());
		// The popup's top is then placed 50 dp, converted by dip2px, above
		// MATConfig.SCREEN_HEIGHT.
		del_popupWindow.setAnimationStyle(R.style.PopupAnimation);
		
		// 设置在底部显示
		del_popupWindow.showAtLocation(parent, Gravity.NO_GRAVITY, 0, MATConfig.SCREEN_HEIGHT - UnitConvertUtils.dip2px(view.getContext(), 50.0f));
	}

	/**
	 * 去除弹出菜单列表
	 */
	public static void dismissPopupWindow() {
		// Only the last shown popup can be dismissed, because each showDeletePopup call overwrites
		// the reference.
		if (del_popupWindow != null && del_popupWindow.isShowing()) {
			del_popupWindow.dismiss();
		}
	}
}
