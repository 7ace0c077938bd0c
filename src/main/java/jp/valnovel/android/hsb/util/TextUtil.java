/*
 * Checks user-entered names against a length limit.
 */
package jp.valnovel.android.hsb.util;

/**
 * Text checks for user input.
 */
public class TextUtil {

	/** Longest user name accepted, in characters. */
	public static final int NAME_MAX_LENGTH = 20;

	/**
	 * A user name is OK when, after trimming, it has 1 to NAME_MAX_LENGTH characters.
	 */
	public static boolean isNameOk(String name) {
		if (name == null) {
			return false;
		}
		String s = name.trim();
		// Counts code points, not chars, so a surrogate-pair character such as an emoji counts as
		// 1 of the 20.
		int len = s.codePointCount(0, s.length());
		return len > 0 && len <= NAME_MAX_LENGTH;
	}
}
