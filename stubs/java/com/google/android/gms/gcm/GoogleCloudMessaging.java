// Stand-in for Google Play services gcm (GoogleCloudMessaging): no GCM server is reached. register
// makes a registration id locally and keeps it on the device, where GCMRegistrar reads it;
// getMessageType reads the type of a received message intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	/** The extra of a received message intent that names its type; absent for a plain message. */
	public static final String EXTRA_MESSAGE_TYPE = "message_type";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		// A new object on each call here, whereas the library hands out one shared instance.
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Registers this device for the given sender ids. The same device keeps its id on later calls.
	 * Runs no network, but like the real call must not be made without a sender id.
	 */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("INVALID_SENDER");
		}
		String id = GCMRegistrar.getRegistrationId(context);
		if (id.length() == 0) {
			id = GCMRegistrar.makeRegistrationId(context, senderIds);
		}
		return id;
	}

	public String getMessageType(Intent intent) {
		// The intent's action is not checked here; the library answers null for an intent that is
		// not a received GCM message.
		String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
