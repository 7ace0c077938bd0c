/*
 * Pairs an arbitrary object with the image view used for dragging.
 */
package jp.valnovel.android.hsb.fragment.alarm;

import android.widget.ImageView;

public class ItemInfo {
	public Object		obj;
	public ImageView	dragImgView;
}
