// Stand-in for the YouTube player API (YouTubeInitializationResult): why a player stand-in could
// not be initialised.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
	SUCCESS,
	DEVELOPER_KEY_INVALID,
	SERVICE_MISSING;

	/** Only a missing YouTube app is something the user can fix (by installing it). */
	public boolean isUserRecoverableError() {
		return this == SERVICE_MISSING;
	}

	public Dialog getErrorDialog(Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("YouTube player: " + name())
				.setPositiveButton(android.R.string.ok, null).create();
	}
}
