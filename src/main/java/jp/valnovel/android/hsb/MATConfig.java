/*
 * Holds process-wide state and constants that the app reads and writes through static fields: user
 * identity and token, pay status, screen size, current model, share and list type codes, and
 * server endpoint addresses. ARTIST_ID and URL are read from properties when the class is first
 * initialized, and every endpoint constant is then built by appending a path to URL. Because Java
 * runs static initializers in textual order, URL is assigned before those constants concatenate
 * it, and later assignments to URL leave them unchanged. setPayStatus is the one method and keeps
 * payUser and payStatus in step.
 */
package jp.valnovel.android.hsb;

import android.content.res.Resources;
import android.os.Handler;

import com.google.android.gms.analytics.Tracker;

import jp.valnovel.android.hsb.util.PropertiesUtil;

public class MATConfig {
    public static Resources RES;
	public static String APP_URL = ""; 
	public static final String TAG_FACEBOOK_LOGIN = "tag_facebook_login";
	// Current Model
	public static final int MUSIC_MODEL = 0;
	/**
	 * Codes for currentModel, which starts as MUSIC_MODEL.
	 */
	public static final int M_RADIO_MODEL = 1;

	// SNS Share
	public static final int SHARE_NEWS = 1;
	/**
	 * Share type codes run 1 through 7, but SHARE_VIDEOPLAYER jumps to 12, so code that switches
	 * on these must not assume a contiguous range.
	 */
	public static final int SHARE_SCHEDULE = 2;
	public static final int SHARE_MUSIC = 3;
	public static final int SHARE_RADIO = 4;
	public static final int SHARE_PROFILE = 5;
	public static final int SHARE_DISCOGRAPHY = 6;
	public static final int SHARE_MYWISH = 7;
	public static final int SHARE_VIDEOPLAYER = 12;

	// GCM sender ID
	public static String SENDER_ID = "";

	// 各項目の種類タイプ
	public static final int MYPLAY_LIST = 0;
	/**
	 * List type codes cover 0 to 4 without gaps, though MUSIC_LIST, holding 1, is declared last.
	 */
	public static final int LIVE_LIST = 2;
	public static final int OFFVOCAL_LIST = 3;
	public static final int DEMO = 4;
	public static final int MUSIC_LIST = 1;
	
	/**
	 * Registration kinds: email is 0 and Facebook is 1.
	 */
	public static final int TYPE_REGIST_EMAIL = 0;
	public static final int TYPE_REGIST_FACEBOOK = 1;
	
	/**
	 * The three tag strings are distinct, so none can collide with another where they serve as
	 * keys.
	 */
	public static final String TAG_USEID ="tag_userid";
	public static final String TAG_USETOKEN ="tag_usertoken";
	public static final String TAG_TRANSFERID ="tag_transfer_id";

	// 刚进页面时，列表的刷新功能
	// 不刷新
	public static final int NO_REFRESH = -1;
	// 向下拉的时候刷新
	public static final int REFRESH_PULLDOWN = 0;
	// 向上拉的时候刷新
	public static final int REFRESH_PULLUP = 1;

	public static final int MSG_SUCCESS = 2000;

	/**
	 * Both stay null until assigned at runtime, so readers must handle null before that.
	 */
	public static String CONSUMER_KEY = null;
	public static String CONSUMER_SECRET = null;

	public static boolean isShownTutorial = true;
	public static boolean isNight = false;

	public static int ARTIST_ID = PropertiesUtil.getIntValue("valnovel.base.artistid");
	/**
	 * Declared above every endpoint constant, so textual-order static initialization gives it its
	 * value before they concatenate it.
	 */
	public static String URL = PropertiesUtil.getValue("valnovel.base.server.url");

	// 用户的ID
	public static String USER_ID = null;
	// 用户的token
	public static String USER_TOKEN = null;
    /**
     * Phone certification fields start null and remain so until assigned elsewhere.
     */
    public static String user_certified_tel = null;
    public static String user_certify_status = null;
    //账号到期剩余时长  取得
    public static int freeTime = 0;
    //付费用户区分
    public static boolean payUser = false;
    
    //付费用户区分
    public static int payStatus = 0;
    
	/**
	 * Shared Handler that starts null, so anything posting to it must first check that it has been
	 * assigned.
	 */
	public static Handler mHandler = null;
	
	//Artist's artwork image URL
	public static String ARTIST_IMAGE_URL;
	
	//User's transfer id
	public static String TRANSFER_ID;	
	//User's email address
	public static String USER_EMAIL;
	//Administrator's email address
	public static String CONTACT_EMAIL;
	//ArtistName
	public static String artistName;
	
	//余额区分取得
	public static int FREE_TIME = 0;
	/**
	 * Separate from TRANSFER_ID; both start null.
	 */
	public static String OLD_TRANSFER_ID;


	// 和アーティスト新建聊天室相关的代码 start
	public static String myRoomId = null;
	/**
	 * Room name and icon start null, like the room id.
	 */
	public static String myRoomName = null;
	public static String myRoomIcon = null;
	// 和アーティスト新建聊天室相关的代码 end

	// 屏幕的高度
	public static int SCREEN_HEIGHT;
	// 屏幕的宽度
	public static int SCREEN_WIDTH;
	
	public final static String ARTIST_ = "artist_";
	public final static String USER_ = "user_";

	// 是否缓存视频信息
	public static boolean ALLOW_CACHE = false;
	/**
	 * Final false flags are compile-time constants, so javac can drop any block guarded by them.
	 */
	public final static boolean DEBUG_PROPERTY = false;
	public final static boolean DEBUG_LOG = false;
	public final static boolean DEBUG_FIRE = false;

	/**
	 * Also compile-time constants; the general proxy is on while the video player proxy is off.
	 */
	public final static boolean ALLOW_PROXY = true;
	public final static boolean ALLOW_VIDEOPLAYER_PROXY = false;
	
	//Google analytics
	public static Tracker TRACKER;
	
	// 首页图片
	public static String TOP_IMAGE_URL;
	
	/**
	 * Status 1 sets payUser true and payStatus 1, status 0 sets false and 0, and status 3 sets
	 * true and 3; any other value, such as 2, matches no case and leaves both fields as they were.
	 */
	public static void setPayStatus(int status) {
		switch (status) {
		case 1:
			payUser = true;
			payStatus = 1;
			break;
		case 0:
			payUser = false;
			payStatus = 0;
			break;
		// Code 3 also counts as a paying user, so payUser alone cannot tell it apart from code 1;
		// payStatus keeps that difference.
		case 3:
			payStatus = 3;
			payUser = true;
			break;
		}
	}
	
	//相关URL
	/** Cloudvideo Top */
	public static final String CLOUDVIDEO_TOP = URL+"video/top";
	// My List top
	public static final String VIDEO_MY_LIST_TOP = URL+"video/user_video_collect";
	//播放历史
	public static final String VIDEO_PALY_HISTORY = URL+"video/add_video_play_history";
	/** アカウント情報TOP */
	public static final String ACCOUNT_TOP = URL+"account/top";
	/** 設定情報TOP */
	public static final String ACCOUNT_SETTING = URL+"account/setting";
	/** 設定情報UPDATE */
	public static final String ACCOUNT_SETTING_UPDATE = URL+"account/update_setting";
	/** 各種パスワード変更 */
	public static final String ACCOUNT_PASSWORD = URL+"account/password";
	/** 各種パスワード変更 */
	public static final String ACCOUNT_PASSWORD_UPDATE = URL+"account/update_password";
	/** アカウント認証 */
	public static final String ACCOUNT_EMAIL = URL+"account/email";
	/** アカウント認証 */
	public static final String ACCOUNT_UPDATE_EMAIL = URL+"account/update_email";
	/** ランキングTOP */
	public static final String ACCOUNT_RANKING_TOP_URL = URL+"ranking/";
	/** PROFILE TOP */
	public static final String PROFILE_TOP = URL+"profile/top";
	/** DISCOGRAPHY TOP */
	public static final String PROFILE_TOP_DISCOGRAPHY = URL+"profile/discography_list";
	/** DISCOGRAPHY DETAIL */
	public static final String PROFILE_DISK_DETAIL = URL+"profile/discography_detail";

	// My Wish OperationDesk
	/** MyWISH TOP */
	public static final String MYWISH_TOP = URL+"policy/index";
	/** MyWISH FEEDBACK TOP */
	public static final String FEEDBACK_TOP = URL+"feedback/index";
	/** MyWISH FEEDBACK ACTION */
	public static final String FEEDBACK_ACTION = URL+"feedback/do_feed_back";
	/** SNS TOP */
	public static final String SNS_TOP = URL+"sns/index";

	// News
	/** NEWS TOP */
	public static final String NEWS_TOP = URL+"news/news_top";
	/** NEWS DETAIL */
	public static final String NEWS_DETAIL = URL+"news/news_detail";

	// Schedule
	/** SCHEDULE TOP */
	public static final String SCHEDULE_TOP = URL+"schedule/index";
	/** SCHEDULE MYLIST TOP */
	public static final String SCHEDULE_MY_LIST_TOP = URL+"schedule/my_schedule_list";
	/** SCHEDULE ADD TO MY LIST */
	public static final String SCHEDULE_ADD_TO_MYLIST = URL+"schedule/add_to_my_schedule";
	/** SCHEDULE REMOVE FROM MY LIST */
	public static final String SCHEDULE_REMOVE_FROM_MYLIST = URL+"schedule/remove_my_schedule";
	/** SCHEDULE FROM DETAILS */
	public static final String SCHEDULE_DETAIL = URL+"schedule/schedule_detail";

	// Shake
	public static final String LIVE_TOOLS_SAVE_SHAKE = URL+"shake/save_shake";
	/**
	 * Ranking shares the "shake/" path with the save endpoint above.
	 */
	public static final String LIVE_TOOLS_SHAKE_RANK = URL+"shake/ranking";

	// Blog
	public static final String BLOG_TOP = URL+"blog/top";

	// Photobook
	public static final String PHOTOBOOK_TOP = URL+"photobook/top";
	/**
	 * Detail lives under "photobook/", while the like endpoint below uses the separate "like/add"
	 * path.
	 */
	public static final String PHOTOBOOK_DETAIL = URL+"photobook/detail";
	public static final String PHOTOBOOK_LIKE = URL+"like/add";
	/**
	 * The bare path is kept as its own constant, and the full address below is built from it, so
	 * changing the path updates both.
	 */
	public static final String PHOTOBOOK_COMMENT_LIST_URL_PATH = "photobook/comment_list";
	public static final String PHOTOBOOK_COMMENT_LIST = URL+PHOTOBOOK_COMMENT_LIST_URL_PATH;
	
	/**
	 * The photo frame and store endpoints follow the same base-plus-path pattern.
	 */
	public static final String M_PHOTO_TOP = URL+"photoframe/top";
	public static final String STORE_TOP = URL+"store/top";
	public static final String STORE_ACCESS_HISTORY = URL+"store/write_access_history";

	/**
	 * Unlike the endpoints, this absolute address ignores URL; search terms are appended after the
	 * "#q=" fragment.
	 */
	public static final String GOOGLE_BASEURL = "https://www.google.co.jp/#q=";
	
	// VideoPlayer

	public static final String VIDEOPLAYER_TOP =  URL+"videoplayer/top";
	/** 用户已经购买的Video list */
	public static final String VIDEOPLAYER_PURCHASE = URL+"videoplayer/user_video";
	/** 付费某个Video的url地址 */
	public static final String VIDEOPLAYER_PURCHASE_A_VIDEO =  URL+"videoplayer/purchase";
	/** 看到详細页的url地址 */
	public static final String VIDEOPLAYER_DETAIL =  URL+"videoplayer/detail";
	/** 添加历史 */
	public static final String VIDEOPLAYER_ADD_PLAYHISTORY =  URL+"videoplayer/play_history";
	/** 在线观看服务器权限验证 */
	public static final String VIDEOPLAYER_CHECK_EXPIRE_STATUS =  URL+"videoplayer/play";

	//Feedback
	public static final String FEEDBACK_CONTACT = URL+"feedback/contact";
	
	//Send TelNumber
	public static final String SETTING_TEL_NUMBER = URL+"account/send_tel";
	//Certify Code
	public static final String SETTING_TEL_CERTIFY_CODE = URL+"account/certify_code";
	
	//Alarm
	//Sound
	public static final String ALARM_GET_ALARM_SOUND = URL+"alarm/alarm_sound_list";
	/**
	 * The alarm and sleep timer sound lists are parallel endpoints.
	 */
	public static final String ALARM_GET_SLEEPTIMER_SOUND = URL+"alarm/sleeptimer_sound_list";
	//Voice
	public static final String ALARM_GET_VOICE = URL+"alarm/voice_list";
	//Pay Sound
	public static final String ALARM_GET_ALARM_SOUND_FOR_PAY = URL+"alarm/alarm_paid_sound_list";
	/**
	 * Paid variants mirror the free lists above, each adding "paid" to its path.
	 */
	public static final String ALARM_GET_SLEEPTIMER_SOUND_FOR_PAY = URL+"alarm/sleeptimer_paid_sound_list";
	//Pay Voice
	public static final String ALARM_GET_VOICE_FOR_PAY = URL+"alarm/alarm_paid_voice_list";
	/**
	 * Feature list and resource check also build on URL.
	 */
	public static final String ALARM_GET_FEATURE_LIST = URL+"alarm/feature_list";
	//Check Resource
	public static final String ALARM_CHECK_RESOURCE = URL+"alarm/top";
	/**
	 * Holds only a relative path without URL, unlike most of its neighbours, so any request must
	 * join it to the base first.
	 */
	public static final String ALARM_PURCHASE = "alarm/purchase";
	
	// SKU for our subscription (infinite gas)
	public static String SKU_INFINITE_GAS = "";
	/** 当前模式 (MUSIC_MODEL / M_RADIO_MODEL) */
	public static int currentModel = MUSIC_MODEL;
}
