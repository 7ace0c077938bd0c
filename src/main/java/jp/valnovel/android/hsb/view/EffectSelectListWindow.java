/*
 * Shows a given view in a full-width popup of the requested height directly below a parent view,
 * keeping the popup and its height in static fields.
 */
package jp.valnovel.android.hsb.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import jp.valnovel.android.hsb.R;

/**
 * エフェクト選択フレームワーク
 */
public class EffectSelectListWindow {
	public static PopupWindow sharePopup;
	public static int popupHeight = 0;

	/**
	 *  エフェクト選択レイアウトを表示する
	 * @param parent
	 */
	public static void showSharePopup(View parent, View view, int h) {

		popupHeight = h;

		sharePopup = new PopupWindow(view, LayoutParams.MATCH_PARENT, popupHeight);
		sharePopup.setFocusable(true);
		sharePopup.setOutsideTouchable(true);
		sharePopup.setBackgroundDrawable(new BitmapDrawable());

		int[] location = new int[2];
		parent.getLocationOnScreen(location);

		// The popup's top is set at the parent's screen y plus the parent's height; for example, a
		// parent at y 200 that is 96 px tall puts it at 296.
		sharePopup.setAnimationStyle(R.style.EffectorSelectPopupAnimation);
		// 設定ポジの修正
		sharePopup.showAtLocation(parent, Gravity.NO_GRAVITY, 0, location[1] + parent.getHeight());
	}


	/**
	 * ポップアップ消去
	 */
	public static void dismissPopupWindow() {
		if (sharePopup != null && sharePopup.isShowing()) {
			sharePopup.dismiss();
		}
	}

}
