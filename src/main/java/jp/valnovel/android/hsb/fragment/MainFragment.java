/*
 * Builds the app's home screen: a grid of feature icons in one of four layouts, plus an optional
 * alarm button. The icon set and its order come from the static titles array, which
 * initMainFoundationIconList fills. Each icon's tag is its feature name, and onClick uses that tag
 * to pick a fragment or activity to open. A top/index request runs when the view is first created
 * and again on later resumes. Its response updates shared settings in MATConfig, rebuilds the
 * icons with "new" badges, and may show a certification dialog or tutorial. Push broadcasts and
 * screen on/off broadcasts change badges or mark the data for refresh while the fragment is alive.
 */
package jp.valnovel.android.hsb.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshHorizontalScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.activity.MPhotoActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.activity.StoreActivity;
import jp.valnovel.android.hsb.activity.TutorialActivity;
import jp.valnovel.android.hsb.activity.map.MMapActivity;
import jp.valnovel.android.hsb.activity.mediaplay.AblumListActivity;
import jp.valnovel.android.hsb.activity.mediaplay.MRadioActivity;
import jp.valnovel.android.hsb.activity.talk.TalkTopActivity;
import jp.valnovel.android.hsb.fragment.account.AccountTopFragment;
import jp.valnovel.android.hsb.fragment.alarm.AlarmFragment;
import jp.valnovel.android.hsb.fragment.blog.BlogFragment;
import jp.valnovel.android.hsb.fragment.cloudvideo.CloudVideoFragment;
import jp.valnovel.android.hsb.fragment.feedback.FeedBackMainActivity;
import jp.valnovel.android.hsb.fragment.livetool.LiveToolTopFragment;
import jp.valnovel.android.hsb.fragment.mywish.MyWishFragment;
import jp.valnovel.android.hsb.fragment.photobook.PhotoBookListFragment;
import jp.valnovel.android.hsb.fragment.pickup.PickupActivity;
import jp.valnovel.android.hsb.fragment.profile.ProfileTopFragment;
import jp.valnovel.android.hsb.fragment.setting.SetPhoneNumberFragment;
import jp.valnovel.android.hsb.fragment.setting.SettingTopFragment;
import jp.valnovel.android.hsb.fragment.sns.SNSFragment;
import jp.valnovel.android.hsb.fragment.videoplayer.VideoPlayerFragment;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.TopIndexResponse;
import jp.valnovel.android.hsb.util.AppCheckUtil;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.NetWorkUtil;
import jp.valnovel.android.hsb.util.UnitConvertUtils;
import jp.valnovel.android.hsb.view.MATAlertDialog;

/**
 * Clicks on every generated icon are routed to this fragment's onClick, which branches on the
 * view's tag string.
 */
public class MainFragment extends BaseFragment implements View.OnClickListener {

	private static final String NEWS = "news";
	private static final String CLOUDVIDEO = "cloudvideo";
	private static final String SCHEDULE = "schedule";
	private static final String TALK = "talk";
	private static final String PICKUP = "pickup";
	private static final String MMAP = "mmap";
	private static final String BLOG = "blog";
	private static final String MUSIC = "music";
	private static final String MRADIO = "mradio";
	private static final String VIDEOPLAYER = "videoplayer";
	private static final String LIVETOOLS = "livetools";
	private static final String PHOTOBOOK = "photobook";
	private static final String MPHOTO = "mphoto";
	private static final String PROFILE = "profile";
	private static final String STORE = "store";
	private static final String POLICY = "policy";
	private static final String SNS = "sns";
	private static final String FEEDBACK = "feedback";
	private static final String ACCOUNT = "account";
	private static final String SETTING = "setting";
	public static final String MAIN_LAYOUT_FLAG = "layout_flag";
	/**
	 * Selects which of the four layouts initComponent shows; each names where the icons sit
	 * relative to the top image.
	 */
	public static enum IconOrientation {
		LEFT_ICON_RIGHT_IMG, TOP_ICON_BOTTOM_IMG, RIGHT_ICON_LEFT_IMG, BOTTOM_ICON_TOP_IMG;
	}


	/**
	 * Static, so a value set by receiveLunchMode applies to every instance at its next
	 * initComponent call.
	 */
	private static IconOrientation LUNCH_MODEL = IconOrientation.BOTTOM_ICON_TOP_IMG;
	/**
	 * Starts at 10, but initMainFoundationIconList replaces it with the length of the configured
	 * list.
	 */
	private static  byte itemCount = 10;
	/**
	 * Configured display order of icons; addViewAndSetCharacter indexes it by position, so it must
	 * be set before any view is built.
	 */
	private static TitleModel[] titles = null;
	/**
	 * Maps an upper-case feature name to its fixed TitleModel; filled once by the static block
	 * below.
	 */
	private static final HashMap<String, TitleModel> ORI_TITLES = new HashMap<String, TitleModel>();
	
	public static void receiveLunchMode(IconOrientation io){
		try{
			LUNCH_MODEL = io;
		}catch(Exception e){
		}
	}
	
	/**
	 * Replaces the shared icon list; a null or empty input leaves the previous list and count
	 * unchanged.
	 */
	public static final void initMainFoundationIconList(String[] showList){
		if(showList == null || showList.length == 0){
			return;
		}
		// Order of showList becomes display order; for example {" news", "Talk "} gives titles
		// [news(0), talk(3)] and itemCount 2.
		ArrayList<TitleModel> fList = new ArrayList<MainFragment.TitleModel>();
		// Each name is upper-cased and trimmed so it matches the ORI_TITLES keys.
		for(String name:showList){
			fList.add(ORI_TITLES.get(name.toUpperCase().trim()));
		}
		titles =fList.toArray(new TitleModel[0]);
		itemCount = (byte) titles.length;
	}	
	static{
		// Indices here match the positions in TotalTitles and icon_drawable_ids, and the cases in
		// setButtonBckGround and onClick.
		ORI_TITLES.put("NEWS", new TitleModel(0, "news"));
		ORI_TITLES.put("CLOUDVIDEO", new TitleModel(1, "cloudvideo"));
		ORI_TITLES.put("SCHEDULE", new TitleModel(2, "schedule"));
		ORI_TITLES.put("TALK", new TitleModel(3, "talk"));
		ORI_TITLES.put("PICKUP", new TitleModel(4, "pickup"));
		ORI_TITLES.put("MMAP", new TitleModel(5, "mmap"));
		ORI_TITLES.put("BLOG", new TitleModel(6, "blog"));
		ORI_TITLES.put("MUSIC", new TitleModel(7, "music"));
		ORI_TITLES.put("MRADIO", new TitleModel(8, "mradio"));
		ORI_TITLES.put("VIDEOPLAYER", new TitleModel(9, "videoplayer"));
		ORI_TITLES.put("LIVETOOLS", new TitleModel(10, "livetools"));
		ORI_TITLES.put("PHOTOBOOK", new TitleModel(11, "photobook"));
		ORI_TITLES.put("MPHOTO", new TitleModel(12, "mphoto"));
		ORI_TITLES.put("PROFILE", new TitleModel(13, "profile"));
		ORI_TITLES.put("STORE", new TitleModel(14, "store"));
		ORI_TITLES.put("POLICY", new TitleModel(15, "policy"));
		ORI_TITLES.put("SNS", new TitleModel(16, "sns"));
		ORI_TITLES.put("FEEDBACK", new TitleModel(17, "feedback"));
		ORI_TITLES.put("ACCOUNT", new TitleModel(18, "account"));
		ORI_TITLES.put("SETTING", new TitleModel(19, "setting"));
	}
	
	
	
    /**
     * Cached host activity; it is cast to MainActivity for fragment replacement and the top image.
     */
    private BaseActivity activity;
	private PullToRefreshScrollView leftScrollView;
	private PullToRefreshScrollView rightScrollView;
	private PullToRefreshHorizontalScrollView bottomScrollView;
	private HorizontalScrollView topScrollView;
	private LinearLayout leftLayoutLeft, leftLayoutRight, RightLayoutLeft,
			RightLayoutRight, bottomLayoutTop, bottomLayoutBottom,
			topLayoutTop, topLayoutBottom;
	private View contentView;
	private boolean isTransparent;
	private ScreenActionReceiver screenActionRec;

	private ImageView newsIv;
	private ImageView cloudplayerIv;
	private ImageView tourIv;
	private ImageView talkIv;
	private ImageView pickupIv;
	private ImageView blogIv;
	private ImageView musicIv;
	private ImageView radioIv;
	private ImageView videoIv;
	private ImageView photobookIv;
	private ImageView mphotoIv;
	private ImageView storeIv;
	private ImageView alarmIcon;
	/**
	 * Local broadcast action used for push badge updates; registered only between onResume and
	 * onPause.
	 */
	private final IntentFilter mPushFilter = new IntentFilter("com.valnovel.android.GCMIntentService.PUSH");
	/**
	 * Filled in onCreate and used to turn the 90-unit icon size into pixels via density.
	 */
	private DisplayMetrics metrics = new DisplayMetrics();

	/**
	 * Tags that open UnpayUserFragment instead of the feature when MATConfig.payUser is false.
	 */
	private final String[] PayTitles = new String[] { MRADIO, MUSIC };
	/**
	 * Order defines the index that onClick switches on and must stay in step with the ORI_TITLES
	 * indices.
	 */
	private final String[] TotalTitles = new String[] { NEWS, CLOUDVIDEO, SCHEDULE,
			TALK, PICKUP, MMAP, BLOG, MUSIC, MRADIO, VIDEOPLAYER, LIVETOOLS,
			PHOTOBOOK, MPHOTO, PROFILE, STORE, POLICY, SNS, FEEDBACK, ACCOUNT,
			SETTING };
	/**
	 * 0:news<br/>
	 * 1:cloudvideo<br/>
	 * 2:schedule<br/>
	 * 3:talk<br/>
	 * 4:pickup<br/>
	 * 5:mmap<br/>
	 * 6:blog<br/>
	 * 7:music<br/>
	 * 8:mradio<br/>
	 * 9:videoplayer<br/>
	 * 10:livetools<br/>
	 * 11:photobook<br/>
	 * 12:mphoto<br/>
	 * 13:profile<br/>
	 * 14:store<br/>
	 * 15:policy<br/>
	 * 16:sns<br/>
	 * 17:feedback<br/>
	 * 18:account<br/>
	 * 19:setting<br/>
	 * 
	 */
	private int[] icon_drawable_ids = new int[] { R.drawable.top_news_icon,
			R.drawable.top_cloudvideo_icon, R.drawable.top_schedule_ican,
			R.drawable.top_talk_icon, R.drawable.top_pickup_icon,
			R.drawable.top_map_icon, R.drawable.top_blog_icon,
			R.drawable.top_music_icon, R.drawable.top_mradio_icon,
			R.drawable.top_videoplayer_icon, R.drawable.top_live_icon,
			R.drawable.top_photobook_icon, R.drawable.top_mphoto_icon,
			R.drawable.top_profile_icon, R.drawable.store_icon_image,
			R.drawable.top_mywish_icon, R.drawable.top_sns_icon,
			R.drawable.top_feedback_icon, R.drawable.top_user_icon,
			R.drawable.top_setting_icon
	};

	/**
	 * Last parsed top/index response; it stays null until a response arrives, and then every badge
	 * falls back to the plain icon.
	 */
	private TopIndexResponse topRes = null;
	/**
	 * When set, the next onResume fetches top/index again without a progress dialog and clears the
	 * flag.
	 */
	private boolean refreshTop = false;
	/**
	 * Set in onCreate and cleared by the first onCreateView, so only the first view creation
	 * fetches with a dialog.
	 */
	private boolean firstCreate = false;
	private boolean valnovel_ver_flag = true;

	/**
	 * Runs before onCreateView, so the activity and metrics are ready when the icon grid is sized.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (BaseActivity) getActivity();
		// Metrics must be read before initComponent, since inflateConditionView derives the icon
		// size from density.
		activity.getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		screenActionRec =  new ScreenActionReceiver();
		firstCreate = true;

		/* for google anatlytics */
		Tracker t = MATConfig.TRACKER;
		// Logs a startup event whose action is either the member or the free-user label.
		t.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.ga_event_startup))
				.setAction(getString(MATConfig.payUser ? R.string.ga_action_members: R.string.ga_action_freeusers))
				.setLabel(null).build());

	}

	/**
	 * Builds the icon grid from titles, sets up the alarm button, starts the first fetch and
	 * registers the screen receiver.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.main_fragment_layout_01, container,false);
		initComponent();
		alarmIcon = (ImageView) contentView.findViewById(R.id.main_alarm_btn);
		// The alarm button is enabled only when the alarm_switch string resource is exactly
		// "true".
		if(!"true".equals(getString(R.string.alarm_switch))){
			alarmIcon.setVisibility(View.INVISIBLE);
		}else{
			alarmIcon.setVisibility(View.VISIBLE);
			BitmapDrawable bmd = (BitmapDrawable)alarmIcon.getDrawable();
			bmd.getBitmap();
			// Tells a tap from a drag by the distance between the down and up points instead of
			// using a click listener.
			alarmIcon.setOnTouchListener(new View.OnTouchListener() {
				private boolean flag = false;
				private PointF actionDownPoint;
				@SuppressWarnings("deprecation")
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// Masking removes the pointer index bits, so secondary-pointer events compare
					// equal to their base action.
					switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						// The down point is stored so ACTION_UP can measure how far the finger
						// moved.
						actionDownPoint = new PointF(event.getX(), event.getY());
						int x = (int) event.getX();
						int y = (int) event.getY();
						flag = true;
						break;
					case MotionEvent.ACTION_POINTER_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						break;
					// Example: down at (10,10) and up at (22,26) gives sqrt(144+256) = 20, which
					// is not below 20, so nothing opens.
					case MotionEvent.ACTION_UP:
						PointF actionUpPoint = new PointF(event.getX(), event.getY());
						double dist = Math.sqrt(Math.pow((actionDownPoint.x - actionUpPoint.x), 2) + Math.pow((actionDownPoint.y - actionUpPoint.y), 2));
						if(flag && dist < 20){
							HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_ALARM);
							processJumpEvent(new AlarmFragment());							
						}
						break;
					case MotionEvent.ACTION_POINTER_UP:
					case MotionEvent.ACTION_OUTSIDE:
					case MotionEvent.ACTION_CANCEL:
						break;
					}
					// Returning true once a down has been seen consumes the gesture, so later
					// events, including ACTION_UP, come here.
					return flag;
				}
			});
		}
		

		// When offline, the top image is set right away; otherwise ResponseHandler sets it after a
		// successful response.
		if(!NetWorkUtil.isNetworkConnected(activity)){
			((MainActivity) activity).setTopImage(imageLoader);
		}
		// Only the first view creation after onCreate fetches with a dialog; recreated views rely
		// on onResume for refreshes.
		if (firstCreate ) {
			firstCreate = false;
			getTopData(true);
		}
		// Unregistered in onDestroyView; the receiver's own flag makes repeated registration calls
		// harmless.
		screenActionRec.registerScreenActionReceiver(activity);

		// Runs only while valnovel_ver is unset. After the dialog the version name is saved, so it
		// is not shown again. valnovel_ver_flag stops ResponseHandler from showing its own
		// certification dialog on top of this one.
		if(DataStoreUtil.getInstance(activity).getDataFromDb("valnovel_ver", null)==null){
			MATAlertDialog.showAlertDialog(activity, null,getResources().getString(R.string.tel_certify_not_do), null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							processJumpEvent(new SetPhoneNumberFragment(SetPhoneNumberFragment.TelSetType.APP_REGIST));
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}, getResources().getString(R.string.singin_select_ok), getResources().getString(R.string.singin_not_do));
			DataStoreUtil.getInstance(activity).setDataInDb("valnovel_ver", getString(R.string.version_name));
			valnovel_ver_flag=false;
		}
		return contentView;
	}

	/**
	 * Push badges are live only while resumed, because the receiver is registered here and removed
	 * in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(activity).registerReceiver(mPushReceiver, mPushFilter);
		// A stored home_click flag also forces a refresh on this resume.
		if(DataStoreUtil.getInstance(activity).getBooleanFromDb("home_click", false)){
			refreshTop = true;
		}
		// talkIv is null until setButtonBckGround has placed a talk icon, so the badge is updated
		// only when talk is shown.
		if(talkIv != null){
			if(DataStoreUtil.getInstance(Valnovel_Test_P2.getInstance()).getBooleanFromDb("is_talk_have_new", false)){
				talkIv.setImageResource(R.drawable.top_talk_new_icon);
			}else{
				talkIv.setImageResource(R.drawable.top_talk_icon);
			}
		}
		// onPause always sets refreshTop, so every resume after a pause fetches top/index again,
		// without a dialog.
		if(refreshTop){
			refreshTop = false;
			getTopData(false);
		}
	}

	/**
	 * Forwards each local push broadcast to handlePushNotification on the main thread.
	 */
	private BroadcastReceiver mPushReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handlePushNotification(intent);
		}
	};
	
	/**
	 * The "type" extra is parsed as an integer; a value that does not parse ends the method, and
	 * -1 changes nothing.
	 */
	private void handlePushNotification(Intent intent){
		int type = -2;
		Bundle extras = intent.getExtras();
		try{
			type = Integer.parseInt(extras.getString("type"));
		}catch(NumberFormatException e){
			return;
		}
		// Push type numbers follow their own scheme, not the title indices; for example type 2
		// badges schedule, whose title index is also 2, but type 3 badges music, index 7.
		if(type != -1){
			switch(type){
			case 1://news
				newsIv.setImageResource(R.drawable.top_news_icon);
				break;
			case 2://schedule
				tourIv.setImageResource(R.drawable.top_schedule_new_icon);
				break;
			case 3://music
				musicIv.setImageResource(R.drawable.top_music_new_icon);
				break;
			case 4://mradio
				radioIv.setImageResource(R.drawable.top_radio_new_icon);
				break;
			case 5://cloudvideo
				cloudplayerIv.setImageResource(R.drawable.top_cloudvideo_new_icon);
				break;
			case 6://blog
				blogIv.setImageResource(R.drawable.top_blog_new_icon);
				break;
			case 7://mphoto
				mphotoIv.setImageResource(R.drawable.top_mphoto_new_icon);
				break;
			case 8://store
				storeIv.setImageResource(R.drawable.top_store_new_icon);
				break;
			case 9://photobook
				photobookIv.setImageResource(R.drawable.top_photobook_new_icon);
				break;
			case 10://videoplayer
				videoIv.setImageResource(R.drawable.top_videoplayer_new_icon);
				break;
			// Four push types, 13 and 16 to 18, all mark the talk icon as having something new.
			case 16:
			case 17:
			case 18:
			case 13:
				if(talkIv != null)
					talkIv.setImageResource(R.drawable.top_talk_new_icon);
				break;
			}
		}
	}

	/**
	 * The flag chooses whether the request shows a progress dialog: true on first creation, false
	 * on resume refreshes.
	 */
	private void getTopData(boolean dialog) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The request sends an empty parameter map; the reply is handled by ResponseHandler.
		activity.getData(new ResponseHandler(), "top/index", map,dialog);
	}

	/**
	 * Marks the top data for refresh when the screen turns on or off, so the next onResume
	 * refetches.
	 */
	class ScreenActionReceiver extends BroadcastReceiver {
		private final String TAG = "ScreenActionReceiver";
		/**
		 * Guards against registering or unregistering this receiver twice.
		 */
		private boolean isRegisterReceiver = false;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both actions have the same effect; only the log line differs.
			if (action.equals(Intent.ACTION_SCREEN_ON)) {
                MATLog.d(TAG, "屏幕解锁广播...");
				refreshTop = true;
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            	MATLog.d(TAG, "屏幕加锁广播...");
				refreshTop = true;
            }
		}
		
		
		
		/**
		 * Registers on the given context for screen on and off; a second call does nothing while
		 * already registered.
		 */
		public void registerScreenActionReceiver(Context mContext) {
			if (!isRegisterReceiver) {
				isRegisterReceiver = true;
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_SCREEN_OFF);
				filter.addAction(Intent.ACTION_SCREEN_ON);
				MATLog.d(TAG, "注册屏幕解锁、加锁广播接收者...");
				mContext.registerReceiver(this, filter);
			}
		}

		/**
		 * Pairs with registerScreenActionReceiver; a call when not registered does nothing.
		 */
		public void unRegisterScreenActionReceiver(Context mContext) {
			if (isRegisterReceiver) {
				isRegisterReceiver = false;
	            MATLog.d(TAG, "注销屏幕解锁、加锁广播接收者...");
	            mContext.unregisterReceiver(this);
			}
		}
	}
	
	/**
	 * Handles the top/index reply: it updates shared config, rebuilds the icons, and may show a
	 * one-time dialog or tutorial.
	 */
	class ResponseHandler implements ResponseListener {

		@Override
		public void onResponse(String result) {
			// topRes is replaced even by a reply that fails to parse, so badges then fall back to
			// their plain icons.
			topRes = GsonUtils.string2Obj(result,TopIndexResponse.class);
			// Only status "0200" is treated as success; any other status leaves config, icons and
			// stored ids as they were.
			if (topRes != null && topRes.getStatus().equals("0200")) {
				MATConfig.TOP_IMAGE_URL = topRes.getTop_img_url();
				MATConfig.ARTIST_IMAGE_URL = topRes.getArtist_image();
				MATConfig.artistName = topRes.getArtist_name();
				MATConfig.USER_EMAIL = topRes.getUser_email();
				MATConfig.CONTACT_EMAIL = topRes.getContact_email();
				MATConfig.FREE_TIME = topRes.getFree_time();
				((MainActivity) activity).setTopImage(imageLoader);
				// Rebuilds every icon so the badge flags in the new topRes take effect;
				// removeAllViews prevents duplicates.
				initComponent();
				String oldTransferId = DataStoreUtil.getInstance(activity).getDataFromDb("old_transfer_id", "");
				// The block runs on the first login (the default is true) or when the server's
				// transfer id differs from the stored one.
				if(DataStoreUtil.getInstance(activity).getBooleanFromDb(
						"first_login", true)
						||( topRes.getUser_transfer_id()!= null &&!topRes.getUser_transfer_id().equals(oldTransferId))){
					// Example: on a fresh install, onCreateView has already shown its dialog and
					// cleared valnovel_ver_flag, so an uncertified user sees no second dialog
					// here.
					if(Integer.parseInt(MATConfig.user_certify_status)!= 1 && topRes.getPayment_status_phase3() != 1){
				    	if(valnovel_ver_flag)
				    	{
							MATAlertDialog.showAlertDialog(activity, null,getResources().getString(R.string.tel_certify_not_do2),getResources().getString(R.string.ten_free_day_title),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											processJumpEvent(new SetPhoneNumberFragment(SetPhoneNumberFragment.TelSetType.APP_REGIST));
											dialog.dismiss();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}, getResources().getString(R.string.singin_select_ok), getResources().getString(R.string.singin_not_do));
				    	}
					}
					else
					{
						// Certified or phase-3 paying users see the first-open tutorial only when
						// the app check mode is REGISTER.
						if(AppCheckUtil.REGISTER.equals(AppCheckUtil.getToFragmentMainMode())){
							TutorialActivity.ShowTutorial(activity, TutorialActivity.FirstAction.APP_FIREST_OPEN);
						}
					}
					// Cleared whichever branch ran, so this block runs again only if the transfer
					// id changes.
					DataStoreUtil.getInstance(activity).setDataBooleanDb("first_login", false);
				}
				// Stored after every successful reply, so the transfer-id comparison above always
				// uses the last seen value.
				DataStoreUtil.getInstance(activity).setDataInDb("old_transfer_id", topRes.getUser_transfer_id());
			}
		}
	}

	/**
	 * Shows the scroll area for LUNCH_MODEL and fills it with icons; it is called again after each
	 * successful response.
	 */
	public void initComponent() {
		switch (LUNCH_MODEL) {
		case LEFT_ICON_RIGHT_IMG:
			leftScrollView = (PullToRefreshScrollView) contentView.findViewById(R.id.top_fragment_left_main_area);
			leftScrollView.setVisibility(View.VISIBLE);
			leftLayoutRight = (LinearLayout) contentView.findViewById(R.id.top_fragment_left_main_area_right);
			// Vertical layouts look up a second column only for more than 9 icons, and horizontal
			// layouts a second row only for more than 7, matching the checks in
			// inflateConditionView.
			if (itemCount > 9) {
				leftLayoutLeft = (LinearLayout) contentView.findViewById(R.id.top_fragment_left_main_area_left);
			}
			inflateConditionView(leftLayoutRight, leftLayoutLeft, itemCount,true);
			break;
		case TOP_ICON_BOTTOM_IMG:
			topScrollView = (HorizontalScrollView) contentView.findViewById(R.id.top_fragment_top_main_area);
			topScrollView.setVisibility(View.VISIBLE);
			topLayoutBottom = (LinearLayout) contentView.findViewById(R.id.top_fragment_top_main_area_bottom);
			if (itemCount >7) {
				topLayoutTop = (LinearLayout) contentView.findViewById(R.id.top_fragment_top_main_area_top);
			}
			inflateConditionView(topLayoutBottom, topLayoutTop, itemCount, false);
			break;
		case RIGHT_ICON_LEFT_IMG:
			rightScrollView = (PullToRefreshScrollView) contentView.findViewById(R.id.top_fragment_right_main_area);
			rightScrollView.setVisibility(View.VISIBLE);
			if (itemCount > 9) {
				RightLayoutLeft = (LinearLayout) contentView.findViewById(R.id.top_fragment_right_main_area_left);
			}
			RightLayoutRight = (LinearLayout) contentView.findViewById(R.id.top_fragment_right_main_area_right);
			inflateConditionView(RightLayoutRight, RightLayoutLeft, itemCount,true);
			break;
		case BOTTOM_ICON_TOP_IMG:
			bottomScrollView = (PullToRefreshHorizontalScrollView) contentView.findViewById(R.id.top_fragment_bottom_main_area);
			bottomScrollView.setVisibility(View.VISIBLE);
			// Pull in both directions is enabled, but with no loading drawable set.
			bottomScrollView.setMode(PullToRefreshBase.Mode.BOTH);
			bottomScrollView.setLoadingDrawable(null);
			bottomLayoutBottom = (LinearLayout) contentView.findViewById(R.id.top_fragment_bottom_main_area_bottom);
			if (itemCount > 7) {
				bottomLayoutTop = (LinearLayout) contentView.findViewById(R.id.top_fragment_bottom_main_area_top);
			}
			inflateConditionView(bottomLayoutBottom, bottomLayoutTop, itemCount,false);
			break;

		default:
			break;
		}
	}

	/**
	 * Chooses between one line of icons and two interleaved lines based on count, direction and
	 * the icon_two_rows resource.
	 */
	private void inflateConditionView(LinearLayout broadsideLayout,LinearLayout insideLayout, byte count, boolean isVerticalMode) {
		// Icons are square, 45 dp each side; at density 2.0 that is 90 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				(int) ((90 * metrics.density) / 2),
				(int) ((90 * metrics.density) / 2));

		params.gravity = Gravity.CENTER;
		boolean isTwoRows = getResources().getBoolean(R.bool.icon_two_rows);
		if (isVerticalMode) {
			// process vertical
			if (count > 9 && isTwoRows) {
				// With two lines, the outer layout gets the odd positions (1, 3, 5...) and the
				// inner one the even positions (0, 2, 4...); for 10 icons that is 1,3,5,7,9 and
				// 0,2,4,6,8.
				addViewAndSetCharacter(broadsideLayout, count, 1, 2,params,isVerticalMode);
				addViewAndSetCharacter(insideLayout, count, 0, 2,params,isVerticalMode);	
			} else {
				addViewAndSetCharacter(broadsideLayout, count, 0, 1,params,isVerticalMode);
			}
		} else {
			// process horizontal
			if (count > 7 && isTwoRows) {
				addViewAndSetCharacter(broadsideLayout, count, 1, 2,params,isVerticalMode);
				addViewAndSetCharacter(insideLayout, count, 0, 2,params,isVerticalMode);
			} else {
				addViewAndSetCharacter(broadsideLayout, count, 0, 1,params,isVerticalMode);
			}
		}

	}

	/**
	 * Adds one ImageView for positions base, base+step and so on below total, and spaces them
	 * along the layout's direction.
	 */
	private void addViewAndSetCharacter(LinearLayout continer,int total,int baseNumber, int stepNumber,
			LinearLayout.LayoutParams params,boolean verticalMode) {
		// Clears icons from an earlier initComponent call so a rebuild replaces them instead of
		// appending.
		continer.removeAllViews();
		// Reads titles[i] for each position, so total must not exceed titles.length.
		for (int i = baseNumber; i < total; i += stepNumber) {
			ImageView imageView = new ImageView(activity);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setTag(titles[i].title);
			imageView.setOnClickListener(this);
			setButtonBckGround(imageView);
			continer.addView(imageView,params);// add image view to LineLayout	
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)imageView.getLayoutParams();
			if(verticalMode){
				// Vertical spacing is 50 dp: the container gets 100 dp padding on top and 50 dp
				// below.
				int m =  UnitConvertUtils.dip2px(activity, 50);
				continer.setPadding(0, m*2, 0, m);
				// Only middle icons get a trailing margin; for base 1, step 2, total 10, positions
				// 3, 5 and 7 get one, and 1 and 9 do not.
				if(i != baseNumber&&i+stepNumber<total){
					layoutParams.setMargins(0, 0, 0, m);
				}

			}else{
				// Horizontal gap = one fifth of screen width minus the icon size; for a 1080 px
				// screen at density 2.0 that is 216 - 90 = 126 px, with 63 px padding on each
				// side.
				int margin = MATConfig.SCREEN_WIDTH/5 - (int)((90*metrics.density)/2);
				
				int p = margin/2;
				continer.setPadding(p, 0, p, 0);
				if(i != baseNumber&&i+stepNumber<total){
					layoutParams.setMargins(0, 0, margin, 0);
				}
			}
			// Applies the margin set above; the same params object came from addView.
			imageView.setLayoutParams(layoutParams);
		}
	}


	/**
	 * set button background
	 * 
	 * @param imageView
	 */
	private void setButtonBckGround(ImageView imageView) {
		// Picks the icon image for a view from its tag and records the view in the matching
		// per-feature field.
		if (imageView == null || imageView.getTag() == null) {
			return;
		}

		String tag = (String)imageView.getTag();
		if (tag == null || "".equals(tag)) {
			return;
		}
		// Matches the tag back to a TitleModel to get its fixed index; each entry with that title
		// is handled.
		for (int x = titles.length-1 ; x >= 0; x--) {
			if(tag.equalsIgnoreCase(titles[x].title)){
			// Saving the view in a field lets handlePushNotification and onResume swap its badge
			// later.
			int i = titles[x].index;
			switch (i) {
			case 0:
				newsIv = imageView;
				if (topRes != null && topRes.getNews() == 1) {
					imageView.setImageResource(icon_drawable_ids[i]);
				} else {
					imageView.setImageResource(R.drawable.top_news_normal_icon);
				}
				break;
			case 1:
				cloudplayerIv = imageView;
				if (topRes != null && topRes.getVideo() == 1) {
					imageView.setImageResource(R.drawable.top_cloudvideo_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 2:
				tourIv = imageView;
				if (topRes != null && topRes.getSchedule() == 1) {
					imageView.setImageResource(R.drawable.top_schedule_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 3:
				talkIv = imageView;
				if (DataStoreUtil.getInstance(Valnovel_Test_P2.getInstance()).getBooleanFromDb("is_talk_have_new", false)) {
					imageView.setImageResource(R.drawable.top_talk_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 4:
				pickupIv = imageView;
				if (topRes != null && topRes.getPickup() == 1) {
					imageView.setImageResource(R.drawable.top_pickup_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 6:
				blogIv = imageView;
				if (topRes != null && topRes.getBlog() == 1) {
					imageView.setImageResource(R.drawable.top_blog_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 7:
				musicIv = imageView;
				if (topRes != null && topRes.getMusic() == 1) {
					imageView.setImageResource(R.drawable.top_music_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 8:
				radioIv = imageView;
				if (topRes != null && topRes.getRadio() == 1) {
					imageView.setImageResource(R.drawable.top_radio_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 9:
				videoIv = imageView;
				if (topRes != null && topRes.getVideoplayer() == 1) {
					imageView.setImageResource(R.drawable.top_videoplayer_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			// These features have no badge and always show their base icon.
			case 5://mmap
			case 10://livetools
			case 13://profile
			case 15://policy
			case 16://sns
			case 17://feedback
			case 18://account
			case 19://setting
                imageView.setImageResource(icon_drawable_ids[i]);
				break;
			case 11:
				photobookIv = imageView;
				if (topRes != null && topRes.getPhotobook() == 1) {
					imageView.setImageResource(R.drawable.top_photobook_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 12:
				mphotoIv = imageView;
				if (topRes != null && topRes.getMphoto() == 1) {
					imageView.setImageResource(R.drawable.top_mphoto_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;
			case 14:
				storeIv = imageView;
				if (topRes != null && topRes.getStore() == 1) {
					imageView.setImageResource(R.drawable.top_store_new_icon);
				} else {
					imageView.setImageResource(icon_drawable_ids[i]);
				}
				break;				
			}
			}
		}
	}

	/**
	 * Setting refreshTop here makes the next onResume refetch top/index; push broadcasts stop
	 * until then.
	 */
	@Override
	public void onPause() {
		super.onPause();
		refreshTop = true;
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(mPushReceiver);
	}

	/**
	 * Checks the network, then the tag, then the pay restriction, and finally opens the matched
	 * feature with a sound and an analytics event.
	 */
	@Override
	public void onClick(View v) {

		// With no network, no feature opens; the dialog instead offers to open the system network
		// settings.
		if(!NetWorkUtil.isNetworkConnected(activity)){
			MATAlertDialog.showAlertDialog(activity, null, R.string.error_3g_msg, R.string.error_3g_title, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							Intent intent;
							// API levels above 10 use the Wi-Fi settings action; older ones target
							// the WirelessSettings activity by component.
							if (Build.VERSION.SDK_INT > 10) {
								intent = new Intent("android.settings.WIFI_SETTINGS");
							} else {
								intent = new Intent();
								ComponentName component = new ComponentName(
										"com.android.settings",
										"com.android.settings.WirelessSettings");
								intent.setComponent(component);
								intent.setAction("android.intent.action.VIEW");
							}
							activity.startActivity(intent);
							dialog.dismiss();
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,int which) {
							dialog.dismiss();
						}
					});
			return;
		}
		
		if ( v == null || v.getTag() == null) {
			return;
		}

		String tag = (String) v.getTag();
		if (tag == null || "".equals(tag)) {
			return;
		}

		byte size = 0;

		/** 按钮对应的动作监听类实例 */
		Fragment targetFragment = null;
		Class<?> targetActivity = null;
		int actionNum = 0;// action number
		
		// Non-paying users tapping music or mradio are sent to UnpayUserFragment before the main
		// switch runs.
		if (!MATConfig.payUser) {
			
			for (int i = 0; i < PayTitles.length; i++) {
				if(tag.equalsIgnoreCase(PayTitles[i])){
					processJumpEvent(new UnpayUserFragment());
					return;
				}
				}
		}
		// The byte cast holds because TotalTitles has 20 entries.
		size = (byte) TotalTitles.length;
		// The index found in TotalTitles selects the case below, so the array order and the case
		// numbers must match.
		for (int x = size-1 ; x >= 0 ; x--) {
			if(tag.equalsIgnoreCase(TotalTitles[x])){
				byte i = (byte) x;
				int soundResource = HSBSoundPool.SOUND_OF_PUSH_NOMOAL;
			// Each case sets either a fragment or an activity target, a sound and an analytics
			// action; every index from 0 to 19 has a case.
			switch (i) {
			case 0:
				targetFragment = new NewsFragment();
				refreshTop = true;
				actionNum = R.string.ga_action_news;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_NEWS;
				break;
			case 1:
				targetFragment = new CloudVideoFragment();
				soundResource = HSBSoundPool.SOUND_OF_OPEN_CLOUD_PLAYER;
				refreshTop = true;
				actionNum = R.string.ga_action_cloudvideo;
				break;
			case 2:
				targetFragment = new ScheduleFragment();
				refreshTop = true;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_TOUR;
				actionNum = R.string.ga_action_schedule;
				break;
			case 3:
				targetActivity = TalkTopActivity.class;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_TALK;
				actionNum = R.string.ga_action_talk;
				break;
			case 4:
				targetActivity = PickupActivity.class;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_PICKUP;
				actionNum = R.string.ga_action_pickup;
				break;
			case 5:
				targetActivity = MMapActivity.class;
				soundResource = HSBSoundPool.SOUND_OF_OPENING_MMAP;
				actionNum = R.string.ga_action_mmap;
				break;
			case 6:
				targetFragment = new BlogFragment();
				refreshTop = true;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_BLOG;
				actionNum = R.string.ga_action_blog;
				break;
			case 7:
				targetActivity = AblumListActivity.class;
				refreshTop = true;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_MUSIC;
				actionNum = R.string.ga_action_music;
				break;
			case 8:
				targetActivity = MRadioActivity.class;
				refreshTop = true;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_M_RADIO;
				actionNum = R.string.ga_action_radio;
				break;
			case 9:
				targetFragment = new VideoPlayerFragment();
				soundResource = HSBSoundPool.SOUND_OF_OPEN_VIDEO_PLAYER;
				refreshTop = true;
				actionNum = R.string.ga_action_videoplayer;
				break;
			case 10:
				targetFragment = new LiveToolTopFragment();
				soundResource = HSBSoundPool.SOUND_OF_OPENING_LIVE_TOOL;
				actionNum = R.string.ga_action_live;
				break;
			case 11:
				targetFragment = new PhotoBookListFragment();
				refreshTop = true;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_PHOTO_BOOK;
				actionNum = R.string.ga_action_photobook;
				break;
			case 12:
				targetActivity = MPhotoActivity.class;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_M_PHOTO;
				actionNum = R.string.ga_action_mphoto;
				break;
			case 13:
				targetFragment = new ProfileTopFragment();
				soundResource = HSBSoundPool.SOUND_OF_OPEN_PROFILE;
				actionNum = R.string.ga_action_profile;
				break;
			case 14:
				targetActivity = StoreActivity.class;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_STORE;
				actionNum = R.string.ga_action_store;
				break;
			case 15:
				targetFragment = new MyWishFragment();
				soundResource = HSBSoundPool.SOUND_OF_OPEN_MY_WISH;
				actionNum = R.string.ga_action_mywish;
				break;
			case 16:
				targetFragment = new SNSFragment();
				soundResource = HSBSoundPool.SOUND_OF_OPEN_SNS;
				actionNum = R.string.ga_action_sns;
				break;
			case 17:
				targetActivity = FeedBackMainActivity.class;
				soundResource = HSBSoundPool.SOUND_OF_OPEN_FEED_BACK;
				actionNum = R.string.ga_action_feedback;
				break;
			case 18:
				targetFragment =  new AccountTopFragment();
				soundResource = HSBSoundPool.SOUND_OF_OPENING_USER_ACCOUNT;
				actionNum = R.string.ga_action_user;
				break;
			case 19:
				targetFragment = new SettingTopFragment();
				soundResource = HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION;
				actionNum = R.string.ga_action_setting;
				break;
			}
			
			// actionNum always holds a string resource here, because every reachable index sets
			// it.
			MATConfig.TRACKER.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.ga_event_home))
					.setAction(getString(actionNum)).setLabel(null).build());

			HSBSoundPool.INSTANCE.play(soundResource);
			
			// Fragments replace this screen inside MainActivity; activities start as new screens.
			if (targetFragment!=null) {
				((MainActivity)activity).replace(targetFragment);
			} else if(targetActivity!=null) {
				openActivity(targetActivity);
			}

			// Stops the search after the first match.
			break;
		}
		}
	}

	/**
	 * open target activity
	 */
	private void openActivity(Class<?> targetActivity) {
		// A null class opens nothing.
		if (targetActivity != null) {
			Intent intent = new Intent(activity, targetActivity);
			startActivity(intent);
		}
	}
	
	/**
	 * Requires the host to be a MainActivity, since it casts the cached activity.
	 */
	private void processJumpEvent(Fragment fragment){
		((MainActivity)activity).replace(fragment);
	}

	/**
	 * Pairs with the registration in onCreateView so the screen receiver is removed along with the
	 * view.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		screenActionRec.unRegisterScreenActionReceiver(activity);
	}
	/**
	 * Links a feature name used as a view tag to its fixed index in icon_drawable_ids and the
	 * switch cases.
	 */
	public static class TitleModel{
		/**
		 * Fixed position from the static table, not the display position.
		 */
		public int index;
		public String title;
		
		public TitleModel(int index,String title){
			this.index = index;
			this.title = title;
		}

	}
}
