// Stand-in for Google Play services common (GooglePlayServicesUtil): the Play services stand-ins
// in this build are always present, so the check answers SUCCESS; the error helpers still answer
// for the codes a caller passes.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/** Missing, outdated or disabled services are what a user can fix. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == ConnectionResult.SERVICE_MISSING
				|| errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| errorCode == ConnectionResult.SERVICE_DISABLED;
	}

	/** A dialog (not shown) telling the user about the error, or null for SUCCESS. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		if (errorCode == ConnectionResult.SUCCESS) {
			return null;
		}
		String message;
		switch (errorCode) {
		case ConnectionResult.SERVICE_MISSING:
			message = "Google Play services is not installed.";
			break;
		case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
			message = "Google Play services needs to be updated.";
			break;
		case ConnectionResult.SERVICE_DISABLED:
			message = "Google Play services is disabled.";
			break;
		default:
			message = "Google Play services is not available (" + errorCode + ").";
			break;
		}
		// The OK button only closes this dialog; the library's dialog offers to install, update or
		// enable the services.
		return new AlertDialog.Builder(activity).setMessage(message)
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
