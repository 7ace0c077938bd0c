/*
 * Converts dip values to whole pixels using the device density.
 */
package jp.valnovel.android.hsb.util;

import android.content.Context;

/**
 * Unit conversions for layout sizes.
 */
public class UnitConvertUtils {

	/**
	 * dip to pixels with the screen density, rounded: 50 dip at density 2 gives 100.
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest: 10.5 dip at density 1.5 gives
		// 15.75 + 0.5, cut to 16.
		return (int) (dipValue * scale + 0.5f);
	}
}
