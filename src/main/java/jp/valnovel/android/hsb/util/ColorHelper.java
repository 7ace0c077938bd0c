package jp.valnovel.android.hsb.util;

import android.graphics.Color;

/**
 * Colour conversions.
 */
public class ColorHelper {

	/**
	 * Splits an ARGB colour int into {red, green, blue, alpha}, each 0 to 255.
	 */
	public static int[] toRGBA(int color) {
		return new int[] { Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) };
	}
}
