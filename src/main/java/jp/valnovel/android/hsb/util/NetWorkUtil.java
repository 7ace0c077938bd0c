/*
 * Answers whether the device is online by asking ConnectivityManager for the active network, and
 * offers a variant that, when offline, also puts up a MATAlertDialog. Callers use the boolean to
 * decide whether to go ahead with a network action. The dialog is shown but not waited for.
 */
package jp.valnovel.android.hsb.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * Network state checks.
 */
public class NetWorkUtil {

	/**
	 * True when an active network is connected.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getSystemService can return null; that counts as offline rather than failing.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which also counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * Same check, but when offline it also shows the no-network dialog, whose "Go" button opens
	 * the Wi-Fi settings.
	 */
	public static boolean checkNetworkWithDialog(final Context context) {
		if (isNetworkConnected(context)) {
			return true;
		}
		MATAlertDialog.showAlertDialog(context, null, R.string.error_3g_msg, R.string.error_3g_title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
						dialog.dismiss();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Returns at once, before the user answers; tapping either button does not change this
		// result.
		return false;
	}
}
