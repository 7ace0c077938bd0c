/*
 * Holds one static PopupWindow that shows full-width just below an anchor view and can be closed
 * from anywhere, such as a list row click.
 */
package jp.valnovel.android.hsb.view;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

public class MusicTopListWindow {

	public static PopupWindow sharePopup;

	public static void showSharePopup(View anchor, View rootView) {
		sharePopup = new PopupWindow(rootView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		sharePopup.setFocusable(true);
		sharePopup.setOutsideTouchable(true);
		// A non-null background, together with outside touches, lets a tap outside the popup close
		// it.
		sharePopup.setBackgroundDrawable(new BitmapDrawable());
		int[] pos = new int[2];
		anchor.getLocationOnScreen(pos);
		// An anchor with its top at screen y 200 and a height of 96 puts the popup's top at 296.
		sharePopup.showAtLocation(anchor, Gravity.NO_GRAVITY, 0, pos[1] + 
		        anchor.getHeight());

	}

	public static void dismissPopupWindow() {
		if (sharePopup != null) {
			if (sharePopup.isShowing()) {
				sharePopup.dismiss();
			}
		}
	}
}
