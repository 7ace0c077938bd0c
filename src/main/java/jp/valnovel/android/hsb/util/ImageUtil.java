package jp.valnovel.android.hsb.util;

import android.graphics.Bitmap;

/**
 * Image size helpers.
 */
public class ImageUtil {

	/**
	 * The bitmap scaled (filtered) to width x height. With recycleSrc the source is recycled
	 * once the copy exists. A null source gives null.
	 */
	public static Bitmap resizeImage(Bitmap src, int width, int height, boolean recycleSrc) {
		if (src == null) {
			return null;
		}
		Bitmap out = Bitmap.createScaledBitmap(src, width, height, true);
		if (recycleSrc && out != src) {
			src.recycle();
		}
		return out;
	}
}
