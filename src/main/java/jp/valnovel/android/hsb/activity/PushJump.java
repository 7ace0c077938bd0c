/*
 * Routes a push notification to the matching screen, and all of the routing happens inside the
 * constructor. The constructor switches on the type code and either starts an activity from the
 * stored activity or replaces the fragment in the MainActivity that ScreenManager reports as
 * current. Music, radio and photobook targets depend on MATConfig.payUser, and some non-paying
 * users get a membership dialog instead. The activity field must be set before the switch because
 * every helper and the dialog read it. The constructor does not call getData.
 */
package jp.valnovel.android.hsb.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.map.MMapActivity;
import jp.valnovel.android.hsb.activity.map.SpotDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumDetailsActivity;
import jp.valnovel.android.hsb.activity.mediaplay.MRadioActivity;
import jp.valnovel.android.hsb.activity.talk.RoomChatActivity;
import jp.valnovel.android.hsb.fragment.BaseFragment;
import jp.valnovel.android.hsb.fragment.NewsDetailFragment;
import jp.valnovel.android.hsb.fragment.ScheduleDetailFragment;
import jp.valnovel.android.hsb.fragment.account.AccountMemberFragment;
import jp.valnovel.android.hsb.fragment.alarm.AlarmFragment;
import jp.valnovel.android.hsb.fragment.blog.BlogDetailFragment;
import jp.valnovel.android.hsb.fragment.photobook.PhotoBookDetailFragment;
import jp.valnovel.android.hsb.fragment.videoplayer.VideoPlayerDetailFragment;
import jp.valnovel.android.hsb.net.DownloadTask;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.video.WebViewPlayerActivity;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * The type codes run from 1 to 18 and from 21 to 23. MPHOTO and STORE have no case, so they reach
 * default and nothing opens, as does any undefined code.
 */
public class PushJump {
	public static final int NEWS = 1;
	public static final int SCHEDULE = 2;
	public static final int MUSIC = 3;
	public static final int RADIO = 4;
	public static final int CLOUDPLAYER = 5;
	public static final int BLOG = 6;
	public static final int MPHOTO = 7;
	public static final int STORE = 8;
	public static final int PHOTOBOOK = 9;
	public static final int VIDEOPLAYER = 10;
	public static final int FRIEND = 11;
	public static final int SPOT = 12;
	public static final int ARTIST_CREATE_ROOM  =13;
	public static final int  ARTIST_RING_BELL = 14;
	public static final int USER_RING_BELL = 15;
	public static final int MYROOM_MSG = 16;
	public static final int FAVROOM_MSG = 17;
	public static final int ARTIST_MSG = 18;
	public static final int ALARM_ALARM_SOUND = 21;
    public static final int ALARM_VOICE = 22;
    public static final int ALARM_SLEEPTIMER_SOUND = 23;
	/**
	 * This bundle key is set to true by the news, schedule and blog helpers.
	 */
	public static final String FROM_PUSH = "from_push";
	/**
	 * The launching screen is used for intents, transitions and the dialog. The fragment helpers
	 * instead look up the current activity themselves.
	 */
	Activity activity; 
	
	/**
	 * The id is read only by the types that need one. The roomId and messageId arguments are read
	 * only by the chat types, and either may be null.
	 */
	public PushJump(Activity a,int showType,int id,String roomId,String messageId){
		activity = a;
		
		switch (showType) {
			case NEWS:
				gotoNewsTop(id);
				break;
			case SCHEDULE:{
				gotoScheduleTop(id);
			}
				
				break;
			case MUSIC:{
				// A paying user opens the album. A non-payer sees the dialog only when FREE_TIME
				// is 0; for any other value nothing opens.
				if(MATConfig.payUser){
					gotoMusicTop(id);			
				}else if(MATConfig.FREE_TIME == 0){
					showDialog();
				}
				
				}
				break;
			case RADIO:{
				if(MATConfig.payUser){
				   gotoRadioTop();
				   
			    }else if(MATConfig.FREE_TIME == 0){
			    	showDialog();
			    }
		    }
				break;
			case  CLOUDPLAYER:{	
					PlayCloudPlayer(id);
				}
				break;
			case BLOG:{
				gotoBlogDetail(id);
				}
				break;
			case PHOTOBOOK:{
				// Unlike music and radio, a non-paying user always gets the dialog here, whatever
				// FREE_TIME is.
				if(MATConfig.payUser){
					gotoPhotoBookDetail(id);
			    }else{
			    	showDialog();
			    }
				}
				break;
			case VIDEOPLAYER:{
				gotoVideoDetail(id);
				}
				break;
			case FRIEND:{
				gotoMapTop();
				}
				break;
			case SPOT:{
				gotoSpot(id);
				}
				break;
			//部屋作成及び閉鎖
			case ARTIST_CREATE_ROOM:
			//藝能人リンク
			case ARTIST_RING_BELL:
			//ユーザリンク
			case USER_RING_BELL:
			//マイ・お気に入り 部屋メッセージ
			case FAVROOM_MSG:
			//アーティストメッセージ
			case ARTIST_MSG:{
				// These five chat types share one path, and a null roomId means nothing opens.
				if(roomId !=null)
					gotoChatRoom(roomId);
				}
				break;
			case MYROOM_MSG:{
				// This type needs both ids so the chat can be opened at that message; if either is
				// null, nothing happens.
				if(roomId !=null && messageId !=null)
					gotoChatRoom(roomId,messageId);
				}
				break;
			// All three alarm codes open the same alarm fragment.
			case ALARM_ALARM_SOUND:
				gotoAlarmTop();
				break;
			case ALARM_SLEEPTIMER_SOUND:
				gotoAlarmTop();
				break;
			case ALARM_VOICE:
				gotoAlarmTop();
				break;
			default:
				break;
		}
		
		
	}
	
	/**
	 * The first listener swaps in AccountMemberFragment only when the stored activity is a
	 * MainActivity; otherwise the click does nothing visible. The second listener just dismisses
	 * the dialog.
	 */
	private void showDialog(){
		MATAlertDialog.showAlertDialog(activity, null, R.string.join_member_message, R.string.join_member_title,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Fragment fragment = new AccountMemberFragment();
						if(activity instanceof MainActivity)
							((MainActivity)activity).replace(fragment);
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {					
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * The room id is passed under the key chat_room_id.
	 */
	private void gotoChatRoom(String roomId){
		Intent i = new Intent();
		i.setClass(activity, RoomChatActivity.class);
		i.putExtra("chat_room_id", roomId);
		activity.startActivity(i);
	}
	
	/**
	 * This is the same as the single-id overload, plus the message id under chat_room_msg_id.
	 */
	private void gotoChatRoom(String roomId,String messageId){
		Intent i = new Intent();
		i.setClass(activity, RoomChatActivity.class);
		i.putExtra("chat_room_id", roomId);
		i.putExtra("chat_room_msg_id", messageId);
		activity.startActivity(i);
	}
	
	private  void gotoPhotoBookDetail(int id)
	{
			// The cast throws ClassCastException if the current screen is not a MainActivity. The
			// photobook id goes into the fragment arguments under photobook_id.
			MainActivity activity = (MainActivity)ScreenManager.getScreenManager().currentActivity();		
			PhotoBookDetailFragment fragment = new PhotoBookDetailFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("photobook_id", id);
			fragment.setArguments(bundle);		
			activity.replace(fragment);
	}
	
	private void PlayCloudPlayer(int id){
		Intent i = new Intent();
		i.setClass(activity, WebViewPlayerActivity.class);
		// The numeric id is sent as a String extra under video_id.
		i.putExtra("video_id", String.valueOf(id));
		activity.startActivity(i);
	}
	
	private void gotoVideoDetail(int id){
			MainActivity activity = (MainActivity)ScreenManager.getScreenManager().currentActivity();		
			// The same id fills both int parameters of the fragment constructor.
			BaseFragment fragment = new VideoPlayerDetailFragment(null, false, id, id);
			activity.replace(fragment);
	}
	
	
	/**
	 * The request URL is MATConfig.URL followed by action, and the params are flattened by
	 * DownloadTask.mapParams2String. The task runs on BaseActivity.threadPool, so it can overlap
	 * other downloads, and the result goes to listener.
	 */
	public void getData(ResponseListener listener, String action,
			HashMap<String, String> params, boolean isProgress) {
		DownloadTask task = new DownloadTask(activity, listener, isProgress);
		task.executeOnExecutor(BaseActivity.threadPool,
				new String[] { MATConfig.URL.concat(action), DownloadTask.mapParams2String(params) });
	}
	
	/**
	 * The news id is stored under id, with FROM_PUSH set to true.
	 */
	public void gotoNewsTop(int id){
		MainActivity activity = (MainActivity)ScreenManager.getScreenManager().currentActivity();
		Bundle parasBundle = new Bundle();
		parasBundle.putInt("id", id);
		parasBundle.putBoolean(FROM_PUSH, true);
		NewsDetailFragment fragment = new  NewsDetailFragment();
		fragment.setArguments(parasBundle);
		activity.replace(fragment);
	}
	
	public void gotoScheduleTop(int id){
		MainActivity activity = (MainActivity)ScreenManager.getScreenManager().currentActivity();
		Bundle parasBundle = new Bundle();
		// Unlike news and blog, the schedule id uses the key scheduleId.
		parasBundle.putInt("scheduleId", id);
		parasBundle.putBoolean(FROM_PUSH, true);
		ScheduleDetailFragment detailFragment = new ScheduleDetailFragment();
		detailFragment.setArguments(parasBundle);
		activity.replace(detailFragment);
	}
	
	public void gotoMapTop(){
		Intent intent = new Intent(activity, MMapActivity.class);
		activity.startActivity(intent);
		// The map slides in from the right while the old screen is held by the keep animation.
		activity.overridePendingTransition(R.anim.right_in, R.anim.keep);
	}
	
	public void gotoAlarmTop(){		
		MainActivity activity = (MainActivity)ScreenManager.getScreenManager().currentActivity();		
		AlarmFragment alarmfragment = new AlarmFragment();		
		activity.replace(alarmfragment);
	}
	
	public void gotoMusicTop(int id){
		Intent intent = new Intent(activity, AblumDetailsActivity.class);
		// The album id is passed as an int extra, unlike the String extras used for video and
		// spot.
		intent.putExtra("albumId", id);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.keep);
	}
	
	public void gotoRadioTop(){
		Intent intent = new Intent(activity, MRadioActivity.class);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.right_in, R.anim.keep);
	}
	
	public void gotoSpot(int spotId){
		Intent i = new Intent();
		i.setClass(activity, SpotDetailsActivity.class);
		// The spot id is converted to a String before it goes into spot_id.
		i.putExtra("spot_id", String.valueOf(spotId));
		activity.startActivity(i);
		
	}
	
	public void gotoBlogDetail(int spotId){
		MainActivity activity = (MainActivity)ScreenManager.getScreenManager().currentActivity();
		BlogDetailFragment fragment = new  BlogDetailFragment();
		Bundle parasBundle = new Bundle();
		// The parameter value is stored under id, the same key the news fragment uses.
		parasBundle.putInt("id", spotId);
		parasBundle.putBoolean(FROM_PUSH, true);
		fragment.setArguments(parasBundle);
		activity.replace(fragment);
	}
}
