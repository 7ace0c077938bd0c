/*
 * An ImageBrowseView whose onTouchEvent always returns false, so it never consumes touch events
 * itself.
 */
package jp.valnovel.android.hsb.view;

import android.app.Activity;
import android.view.MotionEvent;

public class ScaleImageBrowseView extends ImageBrowseView {

	public ScaleImageBrowseView(Activity mActivity) {
		super(mActivity);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
	
}
