/*
 * Wraps the steps for getting a push registration id. checkPlayServices reports whether Play
 * services can be used. registerInBackground fetches an id from GoogleCloudMessaging on an
 * AsyncTask worker and writes it under one store key, and getRegistrationId reads that key back.
 * Because registration finishes later, getRegistrationId can still return the default right after
 * registerInBackground has been called.
 */
package jp.valnovel.android.hsb;

import android.app.Activity;
import android.os.AsyncTask;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.MATLog;

/**
 * Registers the device for push messages with GCM (sender MATConfig.SENDER_ID) and keeps the
 * registration id in the app's store, from where it is sent to the server as "device_token".
 */
public class GCMRegisterUtil {

	private static final String PROPERTY_REG_ID = "gcm_registration_id";
	/**
	 * Request code handed to the error dialog; a result for it comes back through the activity's
	 * onActivityResult.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Serves as the Context for Play services, GCM and the store, and as the owner of the error
	 * dialog.
	 */
	private Activity activity;

	public GCMRegisterUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * True when Google Play services can be used. Otherwise, if the user can fix it, the
	 * services' own dialog is shown.
	 */
	public boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, activity, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				MATLog.i(Valnovel_Test_P2.TAG, "This device is not supported.");
			}
			// Both failure branches return false, so the result alone does not tell a fixable
			// problem from an unsupported device.
			return false;
		}
		return true;
	}

	/**
	 * Asks GCM for a registration id off the main thread and stores it.
	 */
	public void registerInBackground() {
		// Both objects are fetched on the calling thread and captured by the task. Only
		// gcm.register and the store write run off the main thread.
		final DataStoreUtil store = DataStoreUtil.getInstance(activity);
		final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(activity);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					String regId = gcm.register(MATConfig.SENDER_ID);
					store.writeDataToDb(PROPERTY_REG_ID, regId);
					MATLog.i(Valnovel_Test_P2.TAG, "Device registered, registration ID=" + regId);
				} catch (IOException e) {
					MATLog.e(Valnovel_Test_P2.TAG, "GCM register failed: " + e.getMessage());
				}
				return null;
			}
		}.execute();
	}

	/**
	 * The stored registration id, or "" before a registration has succeeded.
	 */
	public String getRegistrationId() {
		return DataStoreUtil.getInstance(activity).getDataFromDb(PROPERTY_REG_ID, "");
	}
}
