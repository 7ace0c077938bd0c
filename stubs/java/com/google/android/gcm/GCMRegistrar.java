// Stand-in for the old GCM client library (GCMRegistrar): reads the registration id this device
// holds; the GoogleCloudMessaging stand-in makes and stores it.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** The registration id, or "" when the device has not registered. */
	public static String getRegistrationId(Context context) {
		// Unlike the library, an app update does not reset the stored id here.
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	/** Makes and stores a new registration id for the senders; used by GoogleCloudMessaging. */
	public static String makeRegistrationId(Context context, String... senderIds) {
		String id = "local-" + senderIds[0] + "-" + UUID.randomUUID();
		prefs(context).edit().putString(PROPERTY_REG_ID, id).commit();
		return id;
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
