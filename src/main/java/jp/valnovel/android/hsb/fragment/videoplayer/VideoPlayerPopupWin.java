/*
 * Shows a two-button popup over an activity, with a dimmed full-screen backdrop behind it. show()
 * first adds the backdrop to the activity's content and makes it visible, then opens a
 * MATPopupWindow on it that wraps a VideoPopupView built from the stored title, subtitle,
 * description and button texts. The view reports the pressed button as a Messageable message. The
 * popup is closed first, and then message 1 goes to the listener's left-button callback and
 * message 2 to its right-button one. Any dismissal hides the backdrop again.
 */
package jp.valnovel.android.hsb.fragment.videoplayer;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.view.MATPopupWindow;
import jp.valnovel.android.hsb.view.VideoPopupView;

/**
 * 播放器FuncButton POP UP窗体类。<br>
 * 
 */
public class VideoPlayerPopupWin {
    /**
     * Assigned in show() and set back to null once a button message closes it.
     */
    private MATPopupWindow popupWindow;

    private Activity activity;

    private PopupClickListener popupClick;

    private int titleId;

    private  String subtitle;

    private int descriptionId;

    private int leftBtnTitleId;

    private int rightBtnTitleId;

    /**
     * Each show() call creates a new backdrop view and adds it to the activity's content,
     * replacing this reference.
     */
    private View popupBg;

    /**
     * 
     * 构造函数。<br>
     * 
     * @param activity activity
     * @param popupClick popupClick
     * @param titleId 标题ID
     * @param subtitle 副标题
     * @param descriptionId 内容id
     * @param leftBtnTitleId 左按钮id
     * @param rightBtnTitleId 右按钮ID
     */
    public VideoPlayerPopupWin(Activity activity, PopupClickListener popupClick, int titleId,
    		String subtitle, int descriptionId, int leftBtnTitleId, int rightBtnTitleId) {
        this.activity = activity;
        this.popupClick = popupClick;
        this.titleId = titleId;
        this.subtitle = subtitle;
        this.descriptionId = descriptionId;
        this.leftBtnTitleId = leftBtnTitleId;
        this.rightBtnTitleId = rightBtnTitleId;
    }

    /**
     * 
     * show 表示
     */
    public void show() {
        // The backdrop must exist and be visible before the window is built, because it is passed
        // to MATPopupWindow and hidden by the dismiss listener below.
        addPopupBg();
        popupBg.setVisibility(View.VISIBLE);
        popupWindow = new MATPopupWindow(popupBg, new VideoPopupView(activity, new Messageable(){

			@Override
			public void sendMessage(int message) {
				// 关闭弹出窗口
				popupWindow.dismissPopupWindow();
				popupWindow = null;
                // Message 1 means the left button and 2 the right button; any other value only
                // closes the popup. A null listener is allowed and simply receives nothing.
                switch (message) {
                    case 1:
                         if (popupClick != null) {
                        	 popupClick.leftBtnClick();
                        }
                        break;
                    case 2:
                        if (popupClick != null) {
                       		 popupClick.rightBtnClick();
                        }
                        break;
                    default:
                        break;
                }
				
			}}, titleId, subtitle, descriptionId,
                leftBtnTitleId, rightBtnTitleId), new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, not only after a button press, so the dim layer never
                // outlives the popup.
                popupBg.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 
     * 增加一个半透明背景<br>
     * 
     */
    private void addPopupBg() {
        popupBg = new View(activity);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        popupBg.setVisibility(View.GONE);
        // ARGB colour: alpha 0xb0 is 176 of 255, about 69% opaque black, so the video stays
        // faintly visible.
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        popupBg.setBackgroundDrawable(dw);
        // MATCH_PARENT in both directions makes the view cover the whole content area; it starts
        // GONE until show() makes it visible.
        activity.addContentView(popupBg, params);
    }

    /**
     * Callbacks run after the popup has already been dismissed and its reference cleared.
     */
    public interface PopupClickListener {
        /**
         * 左侧选择按钮点击
         */
        void leftBtnClick();

        /**
         * 右侧选择按钮点击
         */
        void rightBtnClick();
    }

}
