// Stand-in for the Facebook SDK 3 (AppEventsLogger): no event is sent; it keeps the app id that
// was activated.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

	private static String activatedAppId;

	public static void activateApp(Context context, String applicationId) {
		activatedAppId = applicationId;
	}

	/**
	 * Not in the SDK; lets a test read the app id last activated.
	 */
	public static String getActivatedAppId() {
		return activatedAppId;
	}
}
