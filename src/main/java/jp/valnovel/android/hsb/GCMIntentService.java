/*
 * Handles incoming cloud messaging intents on the IntentService worker thread. Chat messages
 * carrying room_id go to onChatNotify, set the is_talk_have_new flag and are rebroadcast locally
 * as PUSH. Other messages are deduplicated by push_id against the stored last_id, rebroadcast only
 * while the app is visible and unlocked, and turned into a notification that opens
 * PushCacheActivity. showNotification serialises on the application instance, suppresses a repeat
 * of the last notification for three seconds and numbers notifications from a persisted gcmid
 * counter.
 */
package jp.valnovel.android.hsb;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.valnovel.android.hsb.activity.PushCacheActivity;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.view.MATAlertDialog;

public class GCMIntentService extends IntentService {
    
	/**
	 * Action of the local broadcast that carries the push extras to in-app receivers.
	 */
	public static final String PUSH = "com.valnovel.android.GCMIntentService.PUSH";
    /**
     * Preference key holding the push_id of the last notified non-chat message.
     */
    public static final String LAST_ID  = "last_id";
    
	public GCMIntentService() {
        super("hsb");
    }

	@Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.
                getInstance(this);        
        String messageType = gcm.getMessageType(intent);

        // Send-error and deleted-message types are only logged; nothing is stored or shown for
        // them.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.
                    MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                MATLog.d(Valnovel_Test_P2.TAG, "Send error: " + extras.toString());
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_DELETED.equals(messageType)) {
                MATLog.d(Valnovel_Test_P2.TAG, "Deleted messages on server: " +
                        extras.toString());
            } else if (GoogleCloudMessaging.
                    MESSAGE_TYPE_MESSAGE.equals(messageType)) {
            	String chatRoomId = extras.getString("room_id");        	
            	// Chat pushes skip the push_id check below, so the same chat push delivered twice
            	// is handled twice.
            	if(chatRoomId != null){
            		onChatNotify(extras);
        			DataStoreUtil.getInstance(Valnovel_Test_P2.getInstance()).setDataBooleanDb("is_talk_have_new",true);
        			Intent mPushBroadcast = new Intent(PUSH);
        			mPushBroadcast.replaceExtras(extras);
        			LocalBroadcastManager.getInstance(this).sendBroadcast(mPushBroadcast);
            	} else {
            	    String mAlertText = extras.getString("msg");
        			int nLastId = DataStoreUtil.getInstance(getApplicationContext()).getIntFromDb(LAST_ID, -1);
        			int nNowId;
        			String sNowId = extras.getString("push_id");
        			// A missing push_id reuses the last id, which makes the comparison below fail,
        			// so the message is dropped. A non-numeric push_id throws
        			// NumberFormatException.
        			if (sNowId != null) {
        				nNowId = Integer.parseInt(sNowId);
        			} else {
        				nNowId = nLastId;
        			}
        			
        			// Example: with 41 stored, push_id "42" is notified and 42 is stored; a second
        			// delivery with "42" is then ignored.
        			if (nNowId != nLastId) {
        			    boolean appInForground = isAppOnForeground(getApplicationContext());
                        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        boolean isScreenLocked = mKeyguardManager.inKeyguardRestrictedInputMode();
                        // The broadcast goes out only when an activity of this app is on top and
                        // the keyguard is not showing. The notification below is posted either
                        // way.
                        if (appInForground && !isScreenLocked) {
                                MATLog.i(Valnovel_Test_P2.TAG, "pushtype==" + extras.getString("type"));
                                Intent mPushBroadcast = new Intent(PUSH);
                                mPushBroadcast.replaceExtras(extras);
                                LocalBroadcastManager.getInstance(this).sendBroadcast(mPushBroadcast);
                        }

        				Intent mIntent2 = new Intent(this, PushCacheActivity.class);
        				mIntent2.putExtras(extras);
        				showNotification(getApplicationContext(), mIntent2, "",
			                    "", mAlertText);
        				// The id is stored after the notification is shown, so an exception in
        				// showNotification leaves the old id and lets a redelivery be shown.
        				DataStoreUtil.getInstance(getApplicationContext()).writeIntToDb(LAST_ID, nNowId);
            	}
            }
            }
        }
        // Reached on every path, including empty extras and ignored messages, so the intent is
        // always handed back through completeWakefulIntent.
        GCMBroadcastReceiver.completeWakefulIntent(intent);
    }
    
    private void onChatNotify(Bundle extras){
        
    	MATLog.d(Valnovel_Test_P2.TAG, extras.toString());
    	final String notifyMsg = extras.getString("msg");
    	final String chatRoomId = extras.getString("room_id");
		
    	// type must be a numeric string. Types outside 13 to 18 fall through the switch and
    	// produce nothing.
    	int nType = Integer.parseInt(extras.getString("type"));
    	switch(nType){
    	case 13:			
    		showGotoRoomNotify(extras , notifyMsg);
			break;
    	case 14:
        case 15:
			// In the foreground the push becomes an in-app dialog instead of a notification. If no
			// current activity is known, nothing is shown at all.
			if (isAppOnForeground(getApplicationContext())) {
				final Activity activity = ScreenManager.getScreenManager().currentActivity();
				if (null != activity) {
					// onHandleIntent runs off the main thread, so the sound and the dialog are
					// posted to the main looper, where UI work must happen.
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						@Override
						public void run() {
							HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_NOTIFICATION);
							MATAlertDialog.showAlertDialog(activity, null, notifyMsg,
									null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									Intent i = new Intent();
									i.setClass(activity, RoomChatActivity.class);
									// Join passes room_id on under the extra name chat_room_id.
									i.putExtra("chat_room_id", chatRoomId);
									activity.startActivity(i);
								}
							}, new DialogInterface.OnClickListener() {							
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();					
								}
							}, "Join", "Cancel");
						}
					});
				}
			} else {
				showGotoRoomNotify(extras , notifyMsg);
			}
			break;
        case 16:
			showGotoRoomNotify(extras , notifyMsg);
			break;
        case 17:
        case 18:
			// Types 17 and 18 are silent while the app is in the foreground.
			if(!isAppOnForeground(getApplicationContext())){
				showGotoRoomNotify(extras , notifyMsg);
			}
			break;
    	}
    }
    
	/**
	 * Callers pass an empty ticker and title, so in practice the duplicate check turns on the
	 * content text alone: two identical "msg" texts within three seconds yield one notification.
	 */
	private void showNotification(Context context, Intent intent, String sTickerText, String sContentTitle, String sContentText) {
        synchronized(Valnovel_Test_P2.getInstance())
        {
    		MATLog.d("Notification", Thread.currentThread().getId() + "--"+ "in");      		
    		// Skip a notification identical to the one sent within the last few seconds
    		if (!sTickerText.equals(Valnovel_Test_P2.getInstance()._tickerText) ||
        			!sContentTitle.equals(Valnovel_Test_P2.getInstance()._contentTitle) ||
        			!sContentText.equals(Valnovel_Test_P2.getInstance()._contentText)) {
        	String ns = Context.NOTIFICATION_SERVICE;
        	Notification mNotification;
        	int nId;
        
	        mNotification = new Notification(R.drawable.ic_launcher_new, sTickerText, System.currentTimeMillis());
	        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
	        
	        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.nomal_push_sound);  
	        mNotification.sound = uri;
	        
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
	        // gcmid serves as both the notification id and the PendingIntent request code. Because
	        // it is incremented after every post, each notification gets its own id and its own
	        // PendingIntent, so FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
	        // one.
	        nId = DataStoreUtil.getInstance(context).getIntFromDb("gcmid", 0);
	        PendingIntent mContentIntent = PendingIntent.getActivity(context, nId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        mNotification.setLatestEventInfo(context, sContentTitle, sContentText, mContentIntent);         
	        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
	        mNotificationManager.notify(nId, mNotification);
	        DataStoreUtil.getInstance(context).writeIntToDb("gcmid", ++nId);
    		MATLog.d("Notification", "Send;"+ Valnovel_Test_P2.getInstance() + ";" + sContentText);
	
	        Valnovel_Test_P2.getInstance()._tickerText = sTickerText;
	        Valnovel_Test_P2.getInstance()._contentTitle = sContentTitle;
	        Valnovel_Test_P2.getInstance()._contentText = sContentText;
    		MATLog.d("Notification", ";" + Thread.currentThread().getId());		
			// After 3000 ms the remembered fields are reset under the same lock, which ends the
			// suppression window. A new Timer thread is created for each notification.
			new Timer().schedule(new TimerTask() {	
				public void run() {
		            synchronized(Valnovel_Test_P2.getInstance())
		            {
		        		MATLog.d("Notification", "Reset");	        	
				        Valnovel_Test_P2.getInstance()._tickerText = "Notification";
				        Valnovel_Test_P2.getInstance()._contentTitle = "Notification";
				        Valnovel_Test_P2.getInstance()._contentText = "Notification";
		            }
				}
			}, 3000);	
    		}
		MATLog.d("Notification", Thread.currentThread().getId() + "--"+ "out");		
        }
	}
	
	public boolean isAppOnForeground(Context context) {
        
		ActivityManager mAm = (ActivityManager) context 
        	.getSystemService(ACTIVITY_SERVICE);
	    // Looks only at the top running task and returns true when its top activity belongs to
	    // this package.
	    List<ActivityManager.RunningTaskInfo> taskInfos = mAm.getRunningTasks(1);
	    boolean flag = false;
	    if (taskInfos.size() > 0) {
	        if (TextUtils.equals(this.getPackageName(), taskInfos.get(0).topActivity
	                .getPackageName())) {
	            flag = true;
	        }
	    }
	    return flag;
	}	    
	
	private void showGotoRoomNotify(final Bundle extras , final String notifyMsg){						
		Intent mIntent = new Intent(this, PushCacheActivity.class);
		mIntent.putExtras(extras);
		showNotification(getApplicationContext(), mIntent, "",
			                "", notifyMsg);
	}
	
}
