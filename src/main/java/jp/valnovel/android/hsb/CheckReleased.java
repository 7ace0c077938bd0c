/*
 * When a restored activity state carries status=release_app and the stored home_click flag is set,
 * this closes the playlist, cancels notification 667667, schedules StartActivity about 100 ms
 * ahead, clears the activity stack and exits the process, so the app comes back up fresh.
 */
package jp.valnovel.android.hsb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Calendar;

import jp.valnovel.android.hsb.activity.StartActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.ScreenManager;

public class CheckReleased {

	public static final String CHECK_KEY 	= "status";
	public static final String CHECK_VALUE	= "release_app";
	
	public static boolean checkReleased(Activity activity, Bundle savedInstanceState){
		boolean isReleased = false;
		
		// All three conditions are required. savedInstanceState is null on a first launch, so a
		// fresh start returns false without touching anything.
		if ((savedInstanceState != null) &&
				savedInstanceState.getString(CHECK_KEY).equals(CHECK_VALUE) &&
				DataStoreUtil.getInstance(activity).getBooleanFromDb("home_click", false)) {
			Valnovel_Test_P2.getInstance().getPlayerEngineInterface().openPlaylist(null); 
			NotificationManager mNM;
			mNM = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE); 
			mNM.cancel(667667);
			Intent intent = new Intent();
			intent.setClass(activity.getApplicationContext(), StartActivity.class);
			// FLAG_CANCEL_CURRENT replaces any earlier pending restart intent with this one.
			PendingIntent restartIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0,intent,PendingIntent.FLAG_CANCEL_CURRENT); 
			Calendar mCalendar = Calendar.getInstance();
			mCalendar.setTimeInMillis(System.currentTimeMillis());
			mCalendar.add(Calendar.MILLISECOND, 100);
        	AlarmManager mAlarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        	ScreenManager.getScreenManager(). popAllActivity();			
			// The alarm has to be set before System.exit, because the process ends there and the
			// alarm is what relaunches the app.
			mAlarmManager.set(AlarmManager.RTC_WAKEUP, mCalendar.getTimeInMillis(), restartIntent);
			ScreenManager.getScreenManager().popAllActivity();           
			System.exit(0);					
			isReleased = true;			
		}
		return isReleased;
	}
}
