/*
 * Base for popup content views: detaching from the window runs the cleanViews hook, which is empty
 * here, before the normal detach.
 */
package jp.valnovel.android.hsb.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * popup view基类
 */
public class BasePopupView extends RelativeLayout {
	
	public BasePopupView(Context context) {
		super(context);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		cleanViews();
		super.onDetachedFromWindow();
	}

	protected void cleanViews() {
	}
}
