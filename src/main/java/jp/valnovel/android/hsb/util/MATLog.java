/*
 * Debug-only logging: each method forwards the tag and message to the matching android.util.Log
 * level, but only while MATConfig.DEBUG_LOG is set, so with the flag off every call does nothing.
 */
package jp.valnovel.android.hsb.util;

import android.util.Log;

import jp.valnovel.android.hsb.MATConfig;

/**
 * Log wrapper. Nothing is written unless MATConfig.DEBUG_LOG is on. A null message is logged as
 * "null".
 */
public class MATLog {

	public static void d(String tag, String msg) {
		if (MATConfig.DEBUG_LOG) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void i(String tag, String msg) {
		if (MATConfig.DEBUG_LOG) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void w(String tag, String msg) {
		if (MATConfig.DEBUG_LOG) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void e(String tag, String msg) {
		if (MATConfig.DEBUG_LOG) {
			Log.e(tag, String.valueOf(msg));
		}
	}
}
