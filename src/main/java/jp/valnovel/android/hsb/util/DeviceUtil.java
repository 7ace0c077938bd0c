package jp.valnovel.android.hsb.util;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

/**
 * Facts about the device and its settings.
 */
public class DeviceUtil {

	/**
	 * True when the device language is Japanese.
	 */
	public static boolean isJa(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale != null && Locale.JAPANESE.getLanguage().equals(locale.getLanguage());
	}

	/**
	 * Maker and model, e.g. "Google Pixel 7".
	 */
	public static String getDeviceModel() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
