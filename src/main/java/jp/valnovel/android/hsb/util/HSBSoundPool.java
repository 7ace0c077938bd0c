/*
 * Plays short interface sounds from raw resources through one shared SoundPool, keyed by the
 * SOUND_OF_ constants. init must run first: it reads the saved on/off setting, registers a
 * one-shot load listener and loads only the app-opening sound. When that load completes, the sound
 * is played and a background thread loads all other sounds into the same map. play looks up the
 * sample for a constant and does nothing while sound is off or that sample isn't mapped yet, and
 * enable stores the switch and applies it at once.
 */
package jp.valnovel.android.hsb.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.util.HashMap;

import jp.valnovel.android.hsb.R;

public enum HSBSoundPool {

	INSTANCE;

	/**
	 * These are keys into soundPoolMap, not SoundPool sample ids; a key plays nothing until its
	 * resource has been loaded and stored under it.
	 */
	public static int SOUND_OF_CLICK_BACK_BUTTION = 0;
	public static int SOUND_OF_CLICK_LIST_ITEM = 1;

	public static int SOUND_OF_OPEN_FEED_BACK = 2;
	public static int SOUND_OF_SEND_SNS = 3;

	public static int SOUND_OF_OPENING_LIVE_TOOL = 4;
	public static int SOUND_OF_OPENING_LIVE_TOOL_SHAKE_FIRE = 5;
	public static int SOUND_OF_OPENING_MMAP = 6;
	/**
	 * Has no sample of its own: the loader thread sets it to SOUND_OF_CLICK_BACK_BUTTION's value
	 * 0, so afterwards it plays the back-button sound and before that it plays nothing.
	 */
	public static int SOUND_OF_PUSH_NOMOAL = 7;
	public static int SOUND_OF_OPENING_USER_ACCOUNT = 8;
	public static int SOUND_OF_M_RADIO_BEFORE_PLAY = 9;

	public static int SOUND_OF_CLICK_PLAYLIST_BUTTON = 10;

	public static int SOUND_OF_APP_OPEN = 11;

	public static int SOUND_OF_SEND_WORD = 12;

	public static int SOUND_OF_OPEN_NEWS = 13;
	public static int SOUND_OF_OPEN_TOUR = 14;
	public static int SOUND_OF_OPEN_MUSIC = 15;
	public static int SOUND_OF_OPEN_MY_WISH = 16;
	public static int SOUND_OF_OPEN_CLOUD_PLAYER = 17;
	public static int SOUND_OF_OPEN_BLOG = 18;
	public static int SOUND_OF_OPEN_M_RADIO = 19;
	public static int SOUND_OF_OPEN_M_PHOTO = 20;
	public static int SOUND_OF_OPEN_STORE = 21;
	public static int SOUND_OF_OPEN_SNS = 22;
	public static int SOUND_OF_TUTORIAL_BTN = 23;

	public static int SOUND_OF_VALNOVEL_BUY = 24;

	public static int SOUND_OF_M_MEMBER = 25;

	public static int SOUND_OF_OPEN_PROFILE = 26;
	public static int SOUND_OF_OPEN_PHOTO_BOOK = 27;
	public static int SOUND_OF_OPEN_TALK = 28;

	public static int SOUND_OF_RING_THE_BELL = 29;
	public static int SOUND_OF_OPEN_VIDEO_PLAYER = 30;
	public static int SOUND_OF_NOTIFICATION = 31;
	public static int SOUND_OF_SETTING = 32;
	public static int SOUND_OF_STAMP_SEND = 33;
	public static int SOUND_OF_ALARM = 34;
	public static int SOUND_OF_OPEN_PICKUP = 35;
	/**
	 * Set by init and used later by the loader thread and by enable, so init has to run before
	 * either.
	 */
	private Context mContext;
	/**
	 * True until init reads the stored "enableSound" value, and also the default when nothing is
	 * stored.
	 */
	private boolean isEnable = true;

	/**
	 * The listener is registered before load is called so the completion of the app-opening sample
	 * cannot be missed.
	 */
	public void init(Context context) {
		mContext = context;
		isEnable = DataStoreUtil.getInstance(mContext).getBooleanFromDb("enableSound", isEnable);
		soundPool.setOnLoadCompleteListener(listener);
		soundPoolMap.put(SOUND_OF_APP_OPEN, soundPool.load(context, R.raw.app_opening, 1));
	}

	/**
	 * Fires for the first completed load, which is the app-opening sample, since that is the only
	 * one requested at that point.
	 */
	private SoundPool.OnLoadCompleteListener listener = new SoundPool.OnLoadCompleteListener() {

		@Override
		public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
			// Status 0 means the sample loaded; the opening sound is played only then, but the
			// listener is removed and the other sounds are loaded either way.
			if (soundPoolMap.get(SOUND_OF_APP_OPEN) == sampleId && status == 0) {
				HSBSoundPool.INSTANCE.play(SOUND_OF_APP_OPEN);
			}

			// Cleared so the many loads started below don't each call back into this method and
			// start another loader thread.
			soundPool.setOnLoadCompleteListener(null);
			// Issues every other load off the callback's thread; each map entry appears only as
			// its load call returns, so play silently skips a sound requested before that.
			new Thread(new Runnable() {
				@Override
				public void run() {
					soundPoolMap.put(SOUND_OF_CLICK_BACK_BUTTION, soundPool
							.load(mContext, R.raw.button_back_click, 1));
					soundPoolMap.put(SOUND_OF_CLICK_LIST_ITEM, soundPool
							.load(mContext, R.raw.nomal_push_sound, 1));

					soundPoolMap.put(SOUND_OF_OPEN_FEED_BACK, soundPool
							.load(mContext, R.raw.feed_back_send_success, 1));
					soundPoolMap.put(SOUND_OF_SEND_SNS, soundPool
							.load(mContext, R.raw.share_sns, 1));
					soundPoolMap.put(SOUND_OF_OPENING_LIVE_TOOL, soundPool
							.load(mContext, R.raw.live_tool_opening, 1));
					soundPoolMap.put(SOUND_OF_OPENING_LIVE_TOOL_SHAKE_FIRE, soundPool
							.load(mContext, R.raw.live_tool_open_fire_shake, 1));
					soundPoolMap.put(SOUND_OF_OPENING_MMAP, soundPool
							.load(mContext, R.raw.m_map_opening, 1));
					SOUND_OF_PUSH_NOMOAL = SOUND_OF_CLICK_BACK_BUTTION;
					soundPoolMap.put(SOUND_OF_OPENING_USER_ACCOUNT, soundPool
							.load(mContext, R.raw.user_openning, 1));
					soundPoolMap.put(SOUND_OF_M_RADIO_BEFORE_PLAY, soundPool
							.load(mContext, R.raw.m_radio_before_play, 1));
					soundPoolMap.put(SOUND_OF_CLICK_PLAYLIST_BUTTON, soundPool
							.load(mContext, R.raw.tapped_music_list, 1));

					soundPoolMap.put(SOUND_OF_SEND_WORD, soundPool
							.load(mContext, R.raw.word_send, 1));

					soundPoolMap.put(SOUND_OF_OPEN_NEWS, soundPool
							.load(mContext, R.raw.news_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_TOUR, soundPool
							.load(mContext, R.raw.tour_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_MUSIC, soundPool
							.load(mContext, R.raw.music_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_MY_WISH, soundPool
							.load(mContext, R.raw.my_wish_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_CLOUD_PLAYER, soundPool
							.load(mContext, R.raw.cloud_player_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_BLOG, soundPool
							.load(mContext, R.raw.blog_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_M_RADIO, soundPool
							.load(mContext, R.raw.radio_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_M_PHOTO, soundPool
							.load(mContext, R.raw.m_photo_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_STORE, soundPool
							.load(mContext, R.raw.store_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_SNS, soundPool
							.load(mContext, R.raw.sns_opening, 1));
					soundPoolMap.put(SOUND_OF_M_MEMBER, soundPool
							.load(mContext, R.raw.m_member, 1));
					soundPoolMap.put(SOUND_OF_VALNOVEL_BUY, soundPool
							.load(mContext, R.raw.valnovel_buy, 1));
					soundPoolMap.put(SOUND_OF_OPEN_PROFILE, soundPool
							.load(mContext, R.raw.profile_open, 1));
					soundPoolMap.put(SOUND_OF_OPEN_PHOTO_BOOK, soundPool
							.load(mContext, R.raw.photo_book_open, 1));
					soundPoolMap.put(SOUND_OF_OPEN_TALK, soundPool
							.load(mContext, R.raw.talk_opening, 1));

					soundPoolMap.put(SOUND_OF_RING_THE_BELL, soundPool
							.load(mContext, R.raw.ring_the_bell, 1));
					soundPoolMap.put(SOUND_OF_OPEN_VIDEO_PLAYER, soundPool
							.load(mContext, R.raw.video_player_opening, 1));
					soundPoolMap.put(SOUND_OF_NOTIFICATION, soundPool
							.load(mContext, R.raw.notification, 1));
					soundPoolMap.put(SOUND_OF_TUTORIAL_BTN, soundPool
							.load(mContext, R.raw.tutorial_next_or_go, 1));

					soundPoolMap.put(SOUND_OF_SETTING, soundPool
							.load(mContext, R.raw.setting_opening, 1));
					soundPoolMap.put(SOUND_OF_STAMP_SEND, soundPool
							.load(mContext, R.raw.talk_stamp_send, 1));
					soundPoolMap.put(SOUND_OF_ALARM, soundPool
							.load(mContext, R.raw.alarm_opening, 1));
					soundPoolMap.put(SOUND_OF_OPEN_PICKUP, soundPool
							.load(mContext, R.raw.pickup_opening, 1));

				}


			}).start();
		}
	};

	/**
	 * Allows up to 15 sounds at once on the system audio stream, with source quality 0.
	 */
	private SoundPool soundPool = new SoundPool(15, AudioManager.STREAM_SYSTEM, 0);
	private HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();

	/**
	 * Plays at full left and right volume, priority 0, no loop and normal rate; does nothing when
	 * sound is off or the key has no sample yet.
	 */
	public void play(int soundID) {
		if (isEnable && soundPool != null && soundPoolMap != null && soundPoolMap.get(soundID) != null) {
			soundPool.play(soundPoolMap.get(soundID), 1, 1, 0, 0, 1);
		}
	}

	/**
	 * Stores the switch under "enableSound" with the context from init, then applies it to later
	 * play calls.
	 */
	public void enable(boolean enable) {
		DataStoreUtil.getInstance(mContext).setDataBooleanDb("enableSound", enable);
		isEnable = enable;
	}

	public boolean isEnable() {
		return isEnable;
	}

}
