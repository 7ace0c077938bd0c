/*
 * Wraps a PopupWindow that appears as soon as the constructor runs and is closed by
 * dismissPopupWindow. The popup fills the screen, takes focus and ignores touches outside it. The
 * int constants are codes for other classes: the values near Integer.MIN_VALUE stay far from small
 * positive codes such as CANCEL_CLICKED and GO_CLICKED.
 */
package jp.valnovel.android.hsb.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;

public class MATPopupWindow {

    private PopupWindow mPopupWindow;

    public final static int DISMISS_POPUP = Integer.MIN_VALUE + 2;

    public final static int PURCHASE_NOT_ENOUGH = Integer.MIN_VALUE;

    public final static int PURCHASE_TOO_MUCH = Integer.MIN_VALUE + 1;

    public final static int CANCEL_CLICKED = 1;

    public final static int GO_CLICKED = 2;

    public MATPopupWindow(View parentView, View content, OnDismissListener dismissListener) {
        mPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        mPopupWindow.setFocusable(true);
        mPopupWindow.setOutsideTouchable(false);

        mPopupWindow.setBackgroundDrawable(null);
        mPopupWindow.setAnimationStyle(R.style.PopupAnimation);
        // The vertical offset centres the content: with SCREEN_HEIGHT 1920 and a content height of
        // 800 it is (1920 - 800) / 2 = 560.
        mPopupWindow.showAtLocation(parentView, Gravity.NO_GRAVITY, 0,
                (MATConfig.SCREEN_HEIGHT - content.getHeight()) / 2);
        mPopupWindow.setOnDismissListener(dismissListener);
        mPopupWindow.update();
    }

    public void dismissPopupWindow() {
        if (mPopupWindow != null) {
            if (mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }
        }

        // Clearing the reference makes later calls do nothing, so this wrapper cannot be shown
        // again.
        mPopupWindow = null;
    }
}
