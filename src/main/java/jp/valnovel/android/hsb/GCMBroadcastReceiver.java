/*
 * Forwards every broadcast it gets to GCMIntentService in this package, by setting the intent's
 * component explicitly before starting it as a wakeful service.
 */
package jp.valnovel.android.hsb;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM intents and hands each to GCMIntentService, keeping the device awake until the
 * service calls completeWakefulIntent.
 */
public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());
		startWakefulService(context, intent.setComponent(comp));
		// Reports success back to the sender of the ordered broadcast.
		setResultCode(android.app.Activity.RESULT_OK);
	}
}
