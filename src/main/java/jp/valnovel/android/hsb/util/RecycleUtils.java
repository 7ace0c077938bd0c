/*
 * Releases a bitmap's pixels; the checks let callers pass null or call it twice on one bitmap.
 */
package jp.valnovel.android.hsb.util;

import android.graphics.Bitmap;

/**
 * Frees bitmap memory.
 */
public class RecycleUtils {

	/**
	 * Recycles the bitmap unless it is null or already recycled.
	 */
	public static void recycleBmp(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}
}
