/*
 * A dialog whose content, size, position and margins come from one of the init overloads, which
 * also make it non-cancelable until setCancelable(true) is called. show wires the close button and
 * the touch handler before displaying, so init must have set the content first. The close button
 * always closes the dialog, while the back key and a touch on a view without an id close it only
 * when it is cancelable. Every close goes through dismiss, which hands the triggering view and the
 * stored params to the listener once and then drops the listener.
 */
package jp.valnovel.android.hsb.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import jp.valnovel.android.hsb.R;

/**
 * 自定义提示弹窗
 *
 */
public class PromptInfoWindow<Params> extends Dialog{

	private Params[] params = null;
	/**
	 * dialog关闭监听
	 */
	private PromptInfoListener<Params> listener = null;
	private Activity activity = null;

	private RelativeLayout promptLayout = null;
	private boolean mCancelable = false;
	private View mEventView = null;
	
	public PromptInfoWindow(Activity activity) {
		super(activity, R.style.prompt_info_window);
		this.activity = activity;
	}

	/**
	 * 初始化对话框信息<br>
	 * 弹窗尺寸为全屏<br>
	 * 位置为居中<br>
	 * @param layoutId xml资源ID
	 * @return this
	 */
	public PromptInfoWindow<Params> init(int layoutId){
		// Sizes the dialog to the activity's visible frame: the width is the frame's right edge,
		// and the height leaves out everything above the frame's top.
		Rect rect = new Rect();
		View view = activity.getWindow().getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		return init(layoutId, Gravity.CENTER, rect.right, rect.bottom - rect.top,0, 0);
	}
	
	/**
	 * 初始化对话框信息
	 * @param layoutId xml资源ID
	 * @param gravity 位置
	 * @param x x偏移量
	 * @param y y偏移量
	 * @return this
	 */
	public PromptInfoWindow<Params> init(int layoutId, int gravity, int width, int height, int x, int y){
		return init(layoutId, gravity, width, height, x, y, 0, 0);
	}
	
	/**
	 * 初始化对话框信息
	 * @param layoutId xml资源ID
	 * @param gravity 位置
	 * @param x x偏移量
	 * @param y y偏移量
	 * @return this
	 */
	public PromptInfoWindow<Params> init(int layoutId, int gravity, int width, int height, int x, int y, float horizontalMargin, float verticalMargin){
		
		// Goes through the override so mCancelable is reset as well.
		setCancelable(false);
		setContentView(layoutId);
		Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = width;
        lp.height = height;
        lp.horizontalMargin = horizontalMargin;
        lp.verticalMargin = verticalMargin;
        lp.x = x;
        lp.y = y;
        dialogWindow.setGravity(gravity);
        dialogWindow.setAttributes(lp);
		promptLayout = (RelativeLayout) findViewById(R.id.dialog_bg);
		return this;
	}
	
	/**
	 * dialog展示
	 */
	@Override
	public void show() {

		initEvent();
		super.show();
	}

	@Override
	public void setCancelable(boolean flag){
		super.setCancelable(flag);
		// Mirrored here because the touch and back-key handlers read it.
		mCancelable = flag;
	}
	
	/**
	 * dialog关闭
	 */
	@Override
	public void dismiss() {

		// The listener is cleared after one call, so a second dismiss does not notify again;
		// mEventView is the close button only when that click started the dismiss.
		if (listener != null) {
			listener.onPromptInfoWindowClosed(mEventView, params);
			listener = null;
			mEventView = null;
		}
		super.dismiss();
	}
	
	/**
	 * 初始化相关事件
	 */
	private void initEvent() {

		View view = findViewById(R.id.close_btn);
		if (view != null) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mEventView = v;
					dismiss();
				}
			});
		}
		getWindow().getDecorView().setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a view with no id can trigger the close; returning false lets the touch
				// continue to normal handling.
				if (View.NO_ID == v.getId()) {
					if(mCancelable) 	dismiss();
				}
				return false;
			}
		});
	}

	public void setParams(Params... params) {
		this.params = params;
	}

	public Params[] getParams(){
		return params;
	}
	
	/**
	 * Replaces any params set earlier through setParams.
	 */
	public void setPromptInfoListener(PromptInfoListener<Params> l,Params...paras) {
		listener = l;
		params = paras;
	}

	public interface PromptInfoListener<Params> {
		void onPromptInfoWindowClosed(View eventView, Params... params);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back dismisses only when cancelable, and the key event still goes on to the base Dialog.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			if (mCancelable) {
				dismiss();						
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
