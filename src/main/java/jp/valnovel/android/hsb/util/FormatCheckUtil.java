package jp.valnovel.android.hsb.util;

import java.util.regex.Pattern;

/**
 * Input format checks.
 */
public class FormatCheckUtil {

	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

	/**
	 * True for an address of the form name@domain.tld; null is not an address.
	 */
	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}
