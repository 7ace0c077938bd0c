/*
 * Shows the track that the shared player engine is playing and lets the user control it: play or
 * pause, seeking, volume, repeat and shuffle mode, adding to favourites ("clip") and sharing. A
 * playlist arrives as an intent extra from launch, and loadPlaylist hands it to the engine.
 * onResume attaches mPlayerEngineListener to the app singleton and replays onTrackChanged so the
 * views catch up; the engine's callbacks then drive every view update until onPause detaches the
 * listener. Server calls go through getData with inner ResponseListener classes, which write their
 * results back into the selected PlayTrack. Most branches split on MATConfig.currentModel: music
 * mode shows lyrics, clip and mode buttons, while the other mode shows a broadcast date and clock
 * instead.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.MainActivity;
import jp.valnovel.android.hsb.api.PlayAlbum;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.media.PlayerEngineListener;
import jp.valnovel.android.hsb.media.effect.EffectorManager;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.MusicPlayResponse;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.skinfactory.PlayerSkinFactory;
import jp.valnovel.android.hsb.skinfactory.PlayerSkinFactoryInterface;
import jp.valnovel.android.hsb.util.DataStoreUtil;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.ImageLoadUtil;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.MyTwitter;
import jp.valnovel.android.hsb.util.OnSeekToListenerImp;
import jp.valnovel.android.hsb.util.ScreenManager;
import jp.valnovel.android.hsb.util.SeekToMode;
import jp.valnovel.android.hsb.util.ShareResponseHandler;
import jp.valnovel.android.hsb.util.ThemeHelper;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATLoading;
import jp.valnovel.android.hsb.view.SharePopupWindow;
import jp.valnovel.android.hsb.view.ShareView;

/**
 * 播放页面
 * 
 */
@SuppressLint("SimpleDateFormat")
public class PlayerActivity extends BackBaseActivity implements Messageable {

	public static final String PREFERENCE_EQUALIZER = "equalizer";

	private Button backButton;//返回

	private SimpleDateFormat sf;

	private ImageView songImage; // 专辑图片

	/**
	 * Static, so the last volume set here outlives the activity; onResume reads the stream volume
	 * only while this is still 0, and SeekBarListener updates it.
	 */
	public static int currentVolume;
	public static final String VOLUME_NOTIFY = "volume_notify";
	/**
	 * Handles the local VOLUME_NOTIFY broadcast. Setting fromKeyVolume makes the onProgressChanged
	 * fired by this programmatic setProgress still write the volume back to AudioManager and
	 * currentVolume. It is registered in onResume and unregistered in onPause.
	 */
	private BroadcastReceiver mVolumeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			fromKeyVolume = true;
			if (seekBar != null) {
				seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
			}
		}
	};
	private final IntentFilter mVolumeFilter = new IntentFilter(VOLUME_NOTIFY);
	private ListView lyricListView;// 歌词列表
	private LyricAdapter lyricAdapter;
	private DTextView trackName;// 歌名
	private SeekBar seekBar;
	private SeekBar playSeekBar;
	private DTextView mCurrentTimeTextView;
	private DTextView mTotalTimeTextView;
	private int maxVolume;
	/**
	 * The three repeat values are the states leftClickCount cycles through (0 to 2); the two
	 * shuffle values are the states of rightClickCount (0 to 1).
	 */
	final private int MODEL_NOT_LOOP = 0;// 不循环
	final private int MODEL_SINGLE_LOOP = 1;// 单曲循环
	final private int MODEL_ALL_LOOP = 2;// 全部循环
	final private int MODEL_NOT_SHUFFLE = 0; // 顺序播放
	final private int MODEL_SHUFFLE = 1;// 随机播放
	private ImageView prevIv; // 上一首
	private ImageView nextIv;// 下一首
	private ImageView playIv;// 播放、暂停

	private ImageView volumeMuteIv;
	private ImageView volumeIv;
	private ImageView modeRepeateIv; // 左按钮
	private ImageView modeShuffleIv;// 右按钮
	private ImageView playClockIv;// 時計
	private ImageView playShareIv;// 分享
	private ImageView playClipIv;// 收藏
	private DTextView playTimeTv;// 時間テキスト
	/**
	 * Static, so the chosen repeat and shuffle modes survive the activity being recreated;
	 * onResume rebuilds both images and the playlist mode from them.
	 */
	private static int leftClickCount = 0; // 左按钮点击计数器
	private static int rightClickCount = 0;// 右按钮点击计数器

	private AudioManager audioManager = null;
	private ArrayList<String> lyricList = new ArrayList<String>();
	private Animation animOut = null;
	private Animation animIn = null;
	private PlayerSkinFactoryInterface skinFactory = null;
	/**
	 * Cleared while a fade animation runs, so flipit ignores taps until the current fade ends.
	 */
	private boolean canPerformAnim = true;
	private Playlist mPlaylist;
	private boolean flag = false;
	/**
	 * One-shot flag: SeekBarListener clears it after the first volume write it allows.
	 */
	private boolean fromKeyVolume;
	private MATLoading dlg;
	/**
	 * While true, onTrackChanged skips the details fetch and the play history call once, then
	 * resets the flag to false.
	 */
	private boolean backFromEq = false;
	/**
	 * Gates the clip button. It is false while a collect or delete request is pending, and the
	 * response handlers turn it back on.
	 */
	private boolean canClickClip = false;// 有歌词或图片时可点击
	private boolean isCliped = false;// 判断是否已经被收藏
	/**
	 * True when a "mylist_type" value is stored. In that case songImage keeps the artist image set
	 * in findView, and setViews does not replace it with the track image.
	 */
	private boolean noImageType = false; // true->cannot respond the operate of list picturet
	/**
	 * Share parameters, rebuilt on every track change and passed to share_msg or the Twitter
	 * helper.
	 */
	private LinkedHashMap<String, String> fb_params = new LinkedHashMap<String, String>();
	Handler mHandler = new Handler();
	public PlayerActivity() {}

	/**
	 * The playlist travels as a serializable extra that handleIntent reads back.
	 * FLAG_ACTIVITY_CLEAR_TOP reuses an existing player in the task instead of stacking another
	 * one.
	 */
	public static void launch(Context c, Playlist playlist) {
		Intent intent = new Intent(c, PlayerActivity.class);
		intent.putExtra("playlist", playlist);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);
	}

	/**
	 * Same as launch, but the "beginsound" extra makes loadPlaylist call play(true).
	 */
	public static void launchHasBeginSound(Context c, Playlist playlist) {
		Intent intent = new Intent(c, PlayerActivity.class);
		intent.putExtra("playlist", playlist);
		intent.putExtra("beginsound", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);
	}

	/**
	 * 如果有必要，保存曲目长度，以备重复使用
	 * 
	 * @param seconds
	 */
	private void saveMusicDuration(int seconds) {
		// Runs only when the selected track has no duration yet. It copies the measured length, in
		// seconds, into the matching track of the album held by the playlist's first entry, so a
		// later onTrackChanged can set the seek bar maximum right away.
		Playlist playList = getPlayerEngine().getPlaylist();
		PlayTrack currentTrack = playList.getSelectedTrack().getTrack();
		if (currentTrack.getDuration() == 0) {
			String url = currentTrack.getStream();
			PlayAlbum album = playList.getAllTracks()[0].getAlbum();
			if (album != null && album.getTracks().length > 0) {
				PlayTrack[] tracks = album.getTracks();
				if (tracks != null && tracks.length > 0) {
					int size = tracks.length;
					for (int i = 0; i < size; i++) {
						// Tracks are matched by stream URL, and only the first match is updated. A
						// track from a different album than the first entry's is never found.
						if (tracks[i].getStream() != null && url.equals(tracks[i].getStream())) {
							MATLog.e(Valnovel_Test_P2.TAG, "+++save duration success!");
							tracks[i].setDuration(seconds);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * If the screen stack has no MainActivity, one is started before the back navigation, so
	 * leaving the player lands on the main screen.
	 */
	protected void dealBackClicked() {
		HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_CLICK_BACK_BUTTION);
		if (ScreenManager.getScreenManager() == null || !ScreenManager.getScreenManager().containsMainActivity()) {
			Intent intent = new Intent();
			MainActivity.launch(this, intent);
		}
		super.onBackPressed();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player);

		findViewById(R.id.back_top).setBackgroundColor(ThemeHelper.getInstance().getHeaderBgColor());

		// Routes the hardware volume keys to the music stream, the same stream the volume bar
		// controls.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		sf = new SimpleDateFormat("yyyy/MM/dd");
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Used as the volume bar maximum, so bar progress maps one to one onto the stream's volume
		// index.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		skinFactory = PlayerSkinFactory.getSkin();
		// Any stored list type other than -1 means tracks come from a user list and use the fixed
		// artist image.
		noImageType = (DataStoreUtil.getInstance(this.getApplicationContext()).getIntFromDb("mylist_type", -1) != -1) ? true : false;
		findView();
		handleIntent();
		dlg = new MATLoading(this);
		dlg.setEnableCancel(false);
		// Rotation is allowed only in music mode; onConfigurationChanged turns landscape into the
		// effector screen.
		if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	private void findView() {
		// 播放标题
		DTextView title = (DTextView) findViewById(R.id.title);
		if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
			title.setText("Player");
		} else {
			title.setText("M Radio Player");
		}

		findViewById(R.id.right_button).setVisibility(View.INVISIBLE);

		backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(mBackOnClickListener);

		if (ThemeHelper.getInstance().getCurThemeId() == ThemeHelper.ThemeColor.WHITE) {
			backButton.setBackgroundResource(R.drawable.back_black);
			title.setTextColor(Color.BLACK);
		} else {
			backButton.setBackgroundResource(R.drawable.back_white);
			title.setTextColor(Color.WHITE);
		}
		// 专辑图片
		songImage = (ImageView) findViewById(R.id.song_imageview);
		if (noImageType){
			ImageLoader.getInstance().displayImage(MATConfig.ARTIST_IMAGE_URL, songImage, ImageLoadUtil.playerOptions);
		}
		// The lyric list and its animations exist only in music mode. Outside it lyricListView and
		// lyricAdapter stay null, and every use of them is behind the same mode check.
		if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {// HSB

			// 歌词List
			lyricListView = (ListView) findViewById(R.id.lyric_listview);
			lyricAdapter = new LyricAdapter();
			lyricListView.setAdapter(lyricAdapter);
			lyricListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
						flipit();
					}
				}
			});
			initAnim();// 初始化动画
			flag = true;
		}

		// 歌名
		trackName = (DTextView) findViewById(R.id.play_track_name);

		volumeMuteIv = (ImageView) findViewById(R.id.player_mute_icon);
		volumeIv = (ImageView) findViewById(R.id.player_volume_icon);

		playClipIv = (ImageView) findViewById(R.id.play_clip);
		playShareIv = (ImageView) findViewById(R.id.play_share);
		playClockIv = (ImageView) findViewById(R.id.play_clock);
		playTimeTv = (DTextView) findViewById(R.id.play_clock_time);

		prevIv = (ImageView) findViewById(R.id.prev_iv);
		nextIv = (ImageView) findViewById(R.id.next_iv);
		playIv = (ImageView) findViewById(R.id.play_iv);

		// 播放模式按钮
		modeRepeateIv = (ImageView) findViewById(R.id.play_modeset_left);
		modeShuffleIv = (ImageView) findViewById(R.id.play_modeset_right);

		// 播放进度条
		playSeekBar = (SeekBar) findViewById(R.id.player_seekbar);
		// The progress bar only displays position. Seeking happens through the forward and rewind
		// touch listeners, not by dragging this bar.
		playSeekBar.setEnabled(false);
		playSeekBar.setThumbOffset(0);
		mCurrentTimeTextView = (DTextView) findViewById(R.id.CurrentTimeTextView);
		mTotalTimeTextView = (DTextView) findViewById(R.id.TotalTimeTextView);
		// 音量条
		seekBar = (SeekBar) findViewById(R.id.volume_seekbar);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		// Set after findView reads maxVolume in onCreate, so the bar range matches the stream's
		// range.
		seekBar.setMax(maxVolume);

		// 播放、暂停
		findViewById(R.id.play_mid_layout).setOnClickListener(mPlayOnClickListener);
		// 快进、回放
		findViewById(R.id.next_layout).setOnTouchListener(mOnForwardTouchListener);
		findViewById(R.id.prev_layout).setOnTouchListener(mOnRewindTouchListener);
		playClipIv.setOnClickListener(mClipOnClickListener);
		playShareIv.setOnClickListener(mShareOnClickListener);
		// 播放模式
		modeRepeateIv.setOnClickListener(mRepeateModeListener);
		modeShuffleIv.setOnClickListener(mShuffleModeListener);
		songImage.setOnClickListener(mLyricViewOnClickListener);

		// Music mode shows clip and mode buttons. The other mode hides them and shows the clock
		// and date instead.
		if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
			playClipIv.setVisibility(View.VISIBLE);
			playClockIv.setVisibility(View.GONE);
			playTimeTv.setVisibility(View.GONE);
			modeRepeateIv.setVisibility(View.VISIBLE);
			modeShuffleIv.setVisibility(View.VISIBLE);
		} else {
			playClipIv.setVisibility(View.GONE);
			playClockIv.setVisibility(View.VISIBLE);
			playTimeTv.setVisibility(View.VISIBLE);

			// With the clip button gone, the share button gets new layout params: aligned to the
			// parent's right edge with a 25 pixel right margin, and vertically centred.
			ViewGroup.LayoutParams lp2 = playShareIv.getLayoutParams();
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(lp2.width, lp2.height);
			lp.setMargins(lp.leftMargin, lp.topMargin, 25, lp.bottomMargin);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			lp.addRule(RelativeLayout.CENTER_VERTICAL);
			playShareIv.setLayoutParams(lp);

			modeRepeateIv.setVisibility(View.GONE);
			modeShuffleIv.setVisibility(View.GONE);
		}

		setPlayerSkin();
	}

	/**
	 * Applies the current skin's colours and drawables. The mode buttons start with their "off"
	 * images, which onResume then replaces with setRepeateImage and setShuffleImage.
	 */
	private void setPlayerSkin() {
		((RelativeLayout) findViewById(R.id.player_main_layout)).setBackgroundColor(getResources().getColor(skinFactory.getBackgroundColor()));
		if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
			playClipIv.setImageResource(skinFactory.getClipId());
		}
		playShareIv.setImageResource(skinFactory.getShareId());

		((RelativeLayout) findViewById(R.id.play_tools_bar_layout)).setBackgroundColor(getResources().getColor(skinFactory.getToolBarBgColor()));
		playSeekBar.setProgressDrawable(getResources().getDrawable(skinFactory.getPlayerProgressDrawableId()));
		playSeekBar.setThumb(getResources().getDrawable(skinFactory.getPlayerThumbId()));
		prevIv.setImageResource(skinFactory.getPrevId());
		playIv.setImageResource(skinFactory.getPlayId());
		nextIv.setImageResource(skinFactory.getNextId());
		modeRepeateIv.setImageResource(skinFactory.getRepeatNo());
		modeShuffleIv.setImageResource(skinFactory.getShuffleNo());

		seekBar.setProgressDrawable(getResources().getDrawable(skinFactory.getVolumeProgressDrawableId()));
		seekBar.setThumb(getResources().getDrawable(skinFactory.getVolumeThumbId()));

		((ImageView) findViewById(R.id.player_volume_top_line)).setImageResource(skinFactory.getHorizontalLineId());
		((ImageView) findViewById(R.id.player_line_vertical_left)).setImageResource(skinFactory.getVerticalLineId());
		((ImageView) findViewById(R.id.player_line_vertical_right)).setImageResource(skinFactory.getVerticalLineId());

		volumeMuteIv.setImageResource(skinFactory.getMuteId());
		volumeIv.setImageResource(skinFactory.getVolumeId());

		// Text colour follows the skin. The toolbar's top divider line is set only for non-black
		// skins.
		if (PlayerSkinFactory.currentColor == PlayerSkinFactory.SkinColor.BLACK) {
			mCurrentTimeTextView.setTextColor(Color.WHITE);
			mTotalTimeTextView.setTextColor(Color.WHITE);
			trackName.setTextColor(Color.WHITE);
		} else {
			mCurrentTimeTextView.setTextColor(Color.BLACK);
			mTotalTimeTextView.setTextColor(Color.BLACK);
			trackName.setTextColor(Color.BLACK);
			((ImageView) findViewById(R.id.play_toolbar_top_line)).setImageResource(skinFactory.getHorizontalLineId());
		}

		playClockIv.setImageResource(skinFactory.getClockId());
		playTimeTv.setTextColor(skinFactory.getClockTextColor());

	}

	// 初始化动画
	private void initAnim() {
		/**
		 * 淡出动画
		 */
		animOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
		// Visibility changes only in onAnimationEnd, so the list stays visible while it fades out
		// and becomes visible only after the fade-in ends.
		animOut.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationStart(Animation animation) {
				canPerformAnim = false;
			}

			public void onAnimationEnd(Animation animation) {
				canPerformAnim = true;
				lyricListView.setVisibility(View.INVISIBLE);
			}
		});

		/**
		 * 淡入动画
		 */
		animIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		animIn.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationRepeat(Animation animation) {}

			public void onAnimationStart(Animation animation) {
				canPerformAnim = false;
			}

			public void onAnimationEnd(Animation animation) {
				canPerformAnim = true;
				lyricListView.setVisibility(View.VISIBLE);
			}
		});
	}

	// 点击专辑图片,show lyric layout and close
	private void flipit() {
		if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
			if (canPerformAnim) {

				// The current visibility picks the direction: a visible list fades out, and a
				// hidden one fades in.
				if (lyricListView.getVisibility() == View.VISIBLE) {

					lyricListView.startAnimation(animOut);
				} else {

					lyricListView.startAnimation(animIn);
				}

			}

		}
	}

	protected void onResume() {
		super.onResume();
		// Attaches before the track check, so engine callbacks reach this activity from now on.
		Valnovel_Test_P2.getInstance().setPlayerEngineListener(mPlayerEngineListener);
		if (getPlayerEngine() != null) {
			// Without a selected track there is nothing to show, so the player closes itself.
			if (getPlayerEngine().getPlaylist() == null || getPlayerEngine().getPlaylist().getSelectedTrack() == null) {
				finish();
				return;
			} else {
				// Replays the track change by hand, because callbacks fired while the activity was
				// paused never reached it.
				mPlayerEngineListener.onTrackChanged(getPlayerEngine().getPlaylist().getSelectedTrack());
			}
		}
		LocalBroadcastManager.getInstance(this).registerReceiver(mVolumeReceiver, mVolumeFilter);
		if (currentVolume == 0) {
			currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		// Here fromUser is false, so the listener writes the volume back only if a volume
		// broadcast left fromKeyVolume set.
		seekBar.setProgress(currentVolume);
		setEqAlpha();

		setRepeateImage(); // 设置左按钮图片
		setShuffleImage();// 设置右按钮图片
		// Reapplies the static mode counters to the engine's current playlist, which may have been
		// replaced since the counters were last applied.
		setPlayModel(); // 设置播放模式

	}

	protected void onPause() {
		super.onPause();
		MATLog.i(Valnovel_Test_P2.TAG, "PlayerActivity.onPause");
		// Detaches the listener so the engine stops updating the views of a paused activity.
		Valnovel_Test_P2.getInstance().setPlayerEngineListener(null);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mVolumeReceiver);
	}

	private void handleIntent() {
		MATLog.i(Valnovel_Test_P2.TAG, "PlayerActivity.handleIntent");
		// A playlist is loaded only when the intent has no data URI.
		if (getIntent().getData() != null) {
			getIntent().getBooleanExtra("handled", false);
		} else {
			Playlist playlist = (Playlist) getIntent().getSerializableExtra("playlist");
			loadPlaylist(playlist, getIntent().getBooleanExtra("beginsound", false));
		}
	}

	private void loadPlaylist(Playlist playlist, boolean playBeginSound) {
		MATLog.i(Valnovel_Test_P2.TAG, "PlayerActivity.loadPlaylist");
		if (playlist != null) {
			mPlaylist = playlist;
			// Compared by reference: the engine reopens and restarts playback only when it holds a
			// different playlist object. A null playlist leaves the engine unchanged.
			if (mPlaylist != getPlayerEngine().getPlaylist()) {
				getPlayerEngine().openPlaylist(mPlaylist);
				getPlayerEngine().play(playBeginSound);
			}
		}
	}

	private void getPlayingMusic(int musicId, int albumId) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("music_id", String.valueOf(musicId));
		map.put("album_id", String.valueOf(albumId));
		// The handler keeps the requested music id, so a reply that arrives after the track has
		// changed can be ignored.
		getData(new ResponseHandler(musicId), "music/play_music", map, true);
	}

	private void setViews(PlayTrack track) {
		if (!noImageType) {
			ImageLoader.getInstance().displayImage(track.getMusic_image(), songImage, ImageLoadUtil.playerOptions);
		}

		// An is_collected value of 1 marks the track as a favourite; any other value shows the
		// un-clipped icon.
		if (track.getIs_collected() == 1) {
			isCliped = true;
			playClipIv.setImageResource(skinFactory.getClipedId());
		} else {
			isCliped = false;
			playClipIv.setImageResource(skinFactory.getClipId());
		}

		if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
			if (track.getMusic_lyc() != null) {

				final String splitChar = "\n";
				// Each line of the lyric text becomes one row. For example, "a\nb" gives two rows,
				// and setLyListMinLength10 then pads the list to ten. With null lyrics the
				// previous list is kept and only padded.
				String[] lycsArr = track.getMusic_lyc().split(splitChar);
				MATLog.e("lycs", "lycs array size = " + lycsArr.length);
				if (lycsArr != null && lycsArr.length > 0) {
					lyricList.clear();
					for (String lyc : lycsArr) {
						lyricList.add(lyc);
					}
				}
			}

			setLyListMinLength10();
			lyricAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 歌词列表至少要有10行
	 */
	private void setLyListMinLength10() {
		// Appends empty strings until there are ten rows; a list of 3 lines gets 7 blanks, and a
		// list of 12 is left unchanged.
		int length = lyricList.size();
		if (length < 10) {
			for (int i = 0; i < 10 - length; i++) {
				lyricList.add("");
			}
		}
	}

	// 左按钮显示
	private void setRepeateImage() {
		// Values outside 0 to 2 leave the current image unchanged.
		switch (leftClickCount) {
		case MODEL_NOT_LOOP:
			modeRepeateIv.setImageResource(skinFactory.getRepeatNo());
			break;
		case MODEL_SINGLE_LOOP:
			modeRepeateIv.setImageResource(skinFactory.getRepeatOne());
			break;
		case MODEL_ALL_LOOP:
			modeRepeateIv.setImageResource(skinFactory.getRepeatAll());
			break;
		default:
			break;
		}
	}

	// 右按钮显示
	private void setShuffleImage() {
		switch (rightClickCount) {
		case MODEL_NOT_SHUFFLE:
			modeShuffleIv.setImageResource(skinFactory.getShuffleNo());
			break;
		case MODEL_SHUFFLE:
			modeShuffleIv.setImageResource(skinFactory.getShuffleActive());
			break;
		default:
			break;
		}
	}

	// 模式变换
	private void setPlayModel() {
		// Maps the pair (repeat counter, shuffle counter) to one playlist mode. For example, (0,0)
		// gives NORMAL, (1,1) gives SHUFFLE_REPEAT_ONE, and (2,1) gives SHUFFLE_AND_REPEAT.
		// Nothing happens when the engine has no playlist.
		Playlist mPlaylist = getPlayerEngine().getPlaylist();
		if (mPlaylist != null) {
			switch (leftClickCount) {
			case MODEL_NOT_LOOP:
				// 不循环
				if (rightClickCount == MODEL_NOT_SHUFFLE) {
					mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.NORMAL);
				} else {
					mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.SHUFFLE);
				}
				break;
			case MODEL_SINGLE_LOOP:
				// 单曲循环
				if (rightClickCount == MODEL_NOT_SHUFFLE) {
					mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT);
				} else {
					mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.SHUFFLE_REPEAT_ONE);
				}
				break;
			case MODEL_ALL_LOOP:
				// 列表循环
				if (rightClickCount == MODEL_NOT_SHUFFLE) {
					mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT_ALL);
				} else {
					mPlaylist.setPlaylistPlaybackMode(Playlist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT);
				}
				break;
			default:
				break;
			}

		}

	}

	public void setEqAlpha() {
	}

	private void showDialog() {
		if (dlg != null) {
			dlg.show();
		}
	}

	private void dismissDialog() {
		if (dlg != null) {
			dlg.dismiss();
		}
	}

	class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

		/**
		 * Writes the volume only on a user drag or just after a volume broadcast, so the
		 * setProgress calls in onResume do not write it back. The flags argument 0 shows no system
		 * volume panel.
		 */
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			if (fromUser || fromKeyVolume) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				currentVolume = progress;
				fromKeyVolume = false;
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	}

	// 返回按钮点击
	private View.OnClickListener mBackOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dealBackClicked();
		}
	};

	// 左按钮点击
	private View.OnClickListener mRepeateModeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cycles 0, 1, 2, 0. For example, from 2 it becomes 3, and 3 % 3 gives 0, back to no
			// loop.
			leftClickCount++;
			leftClickCount %= 3;
			setRepeateImage();
			setPlayModel();
		}
	};

	// 右按钮点击
	private View.OnClickListener mShuffleModeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Toggles between 0 and 1.
			rightClickCount++;
			rightClickCount %= 2;
			setShuffleImage();
			setPlayModel();
		}
	};

	private View.OnClickListener mEqOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Valnovel_Test_P2.getInstance().getMyEffectorManager().changeAllEffectActive();
			setEqAlpha();
		}
	};

	// 背景图片点击
	private View.OnClickListener mLyricViewOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
				flipit();
			}
		}
	};

	// Clip
	private View.OnClickListener mClipOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignored while a collect or delete request is in flight, or when the track has
			// neither lyrics nor an image.
			if (canClickClip) {
				int musicId = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack().getTrack().getId();
				if (isCliped) {
					deCollectMusic(musicId);
				} else {
					collectMusic(musicId);
				}
			}
		}
	};

	// Share
	private View.OnClickListener mShareOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			HSBSoundPool.INSTANCE.play(HSBSoundPool.SOUND_OF_PUSH_NOMOAL);
			SharePopupWindow.showSharePopup(v, new ShareView(PlayerActivity.this, new Messageable() {
				
				@Override
				public void sendMessage(int message) {
					// Every chosen share is recorded on the server first. Message 0 then shares
					// with fb_params, 1 shares through Twitter, and other values only record the
					// history.
					int musicId = getPlayerEngine().getPlaylist().getSelectedTrack().getTrack().getId();
					if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
						shareHistory(MATConfig.SHARE_MUSIC, musicId);// 表示HSB曲目
					} else {
						shareHistory(MATConfig.SHARE_RADIO, musicId);// 表示RADIO
					}
					switch (message) {
					case 0:
						share_msg(fb_params);
						break;
					case 1:
						MyTwitter.getInstance().twitter_share(PlayerActivity.this, fb_params);
						break;
					default:
						break;
					}
				}
			}));

		}
	};

	/**
	 * additionInfo is the id of the selected track; shareType tells a music share apart from a
	 * radio share.
	 */
	protected void shareHistory(int shareType, int additionInfo) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("share_type", String.valueOf(shareType));// 3分享hsb,4分享radio
		map.put("addition_info", String.valueOf(additionInfo));// 曲目id
		getData(new ShareResponseHandler(), "share/add_history", map);
	}

	// 播放回放快进点击
	private OnSeekToListenerImp mOnForwardTouchListener = new OnSeekToListenerImp(this,getPlayerEngine(), SeekToMode.EForward);
	
	private OnSeekToListenerImp mOnRewindTouchListener = new OnSeekToListenerImp(this,getPlayerEngine(), SeekToMode.ERewind);
	

	// 点击播放暂停按钮
	private View.OnClickListener mPlayOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// In music mode the cheer effect follows the track, pausing and resuming with it.
			// play(false) resumes without the begin sound.
			if (getPlayerEngine().isPlaying()) {
				getPlayerEngine().pause();
				if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
					EffectorManager effect = app.getMyEffectorManager();
					effect.pauseCheer();//歓声停止
				}
			} else {
				getPlayerEngine().play(false);
				if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
					Valnovel_Test_P2 app = Valnovel_Test_P2.getInstance();
					EffectorManager effect = app.getMyEffectorManager();
					effect.playCheer();
				}
			}
		}
	};

	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackChanged(PlaylistEntry trackEntry) {
			PlayTrack current_track = trackEntry.getTrack();
			// The share parameters are rebuilt from scratch so they always describe the new track.
			if (fb_params != null && !fb_params.isEmpty()) {
				fb_params.clear();
			}

			if (fb_params != null) {// 準備FB的参数
				fb_params.put("name", current_track.getName());
				fb_params.put("link", MATConfig.APP_URL);
			}

			// Clipping is allowed only when the track has lyrics or an image, so a track with
			// neither keeps the button inactive.
			if ((current_track.getMusic_lyc() == null || current_track.getMusic_lyc().isEmpty()) && (current_track.getMusic_image() == null || current_track.getMusic_image().isEmpty())) {
				canClickClip = false;
			} else {
				canClickClip = true;
			}

			if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
				if (!backFromEq) {
					// Details are fetched only for tracks that are not collected and have no
					// lyrics yet; otherwise the track already carries what setViews needs.
					if (current_track.getIs_collected() == 0 && (current_track.getMusic_lyc() == null || current_track.getMusic_lyc().isEmpty())) {
						getPlayingMusic(current_track.getId(), current_track.getAlbum_id());
					}
					normPlayHistory();//普通播放历史
				}

				backFromEq = false;
				// The lyrics and clip icon are cleared before setViews fills them again, so stale
				// lyrics from the previous track do not stay on screen.
				lyricList.clear();
				lyricAdapter.notifyDataSetChanged();

				isCliped = false;// 当播放音乐改变
				playClipIv.setImageResource(skinFactory.getClipId());
				setViews(current_track);
			} else {
				ImageLoader.getInstance().displayImage(current_track.getMusic_image(), songImage, ImageLoadUtil.playerOptions);
				// The other mode shows the track's show_at value formatted as yyyy/MM/dd.
				playTimeTv.setText(sf.format(current_track.getShow_at()));
			}
			// progress and total time
			playSeekBar.setProgress(getPlayerEngine().getCurrentPosition() / 1000);
			playSeekBar.setMax(current_track.getDuration());
			// current track name
			trackName.setText(current_track.getName());
			// current time
			mCurrentTimeTextView.setText(MATHelper.secondsToString(getPlayerEngine().getCurrentPosition() / 1000));
			// total time
			mTotalTimeTextView.setText(MATHelper.secondsToString(current_track.getDuration()));
			if (getPlayerEngine() != null) {
				if (getPlayerEngine().isPlaying()){
					playIv.setImageResource(skinFactory.getPauseId());
				} else {
					playIv.setImageResource(skinFactory.getPlayId());
				}
			}
		}

		@Override
		public void onTrackProgress(int pos) {

			mCurrentTimeTextView.setText(MATHelper.secondsToString(pos));
			// A maximum of 0 means the duration was unknown at track change. Once playing, the
			// duration is read in milliseconds from the current media and applied through
			// setTotalTime.
			if (playSeekBar.getMax() == 0 && Valnovel_Test_P2.getInstance().getPlayerEngineInterface().isPlaying()) {
				if (Valnovel_Test_P2.getInstance().getmCurrentMedia() != null) {
					int dur = Valnovel_Test_P2.getInstance().getmCurrentMedia().getDuration();
					if (dur > 0) {
						setTotalTime(dur);
					}
				}
			}
			// pos is in seconds, the same unit as the bar maximum.
			playSeekBar.setProgress(pos);

		}

		@Override
		public void onTrackBuffering(int percent) {

		}

		@Override
		public void onTrackStop() {
			playIv.setImageResource(skinFactory.getPlayId());

			dismissDialog();
		}

		@Override
		public boolean onTrackStart() {
			dismissDialog();
			playIv.setImageResource(skinFactory.getPauseId());
			return true;
		}

		@Override
		public void onTrackPause() {
			playIv.setImageResource(skinFactory.getPlayId());
		}

		@Override
		public void onTrackStreamError() {
			playIv.setImageResource(skinFactory.getPlayId());
			dismissDialog();
			Toast.makeText(PlayerActivity.this, "onTrackStreamError", Toast.LENGTH_LONG).show();
		}

		@Override
		public void onPlayOutOfBounds() {
			playOutOfBounds();
		}

		@Override
		public void onPrepared(int duration) {
			// The prepared duration is in milliseconds. In the other mode, play history is
			// recorded here rather than in onTrackChanged.
			setTotalTime(duration);
			PlayTrack current_track = getPlayerEngine().getPlaylist().getSelectedTrack().getTrack();

			if (MATConfig.currentModel != MATConfig.MUSIC_MODEL) {
				ImageLoader.getInstance().displayImage(current_track.getMusic_image(), songImage, ImageLoadUtil.playerOptions);
				playTimeTv.setText(sf.format(current_track.getShow_at()));
				radioPlayHistory();
			}
		}
	};
	// 被收藏过的Clip
	class ClipResponseHandler implements ResponseListener {
		@Override
		public void onResponse(String result) {
			Response musicClipRes = GsonUtils.string2Obj(result, Response.class);
			PlayTrack track = getPlayerEngine().getPlaylist().getSelectedTrack().getTrack();

			// On a failed or unreadable reply the icon and the track's flag fall back to not
			// collected. Clicks are enabled again either way.
			if (musicClipRes != null && musicClipRes.getStatus().equals(Response.STATUS_OK)) {
				playClipIv.setImageResource(skinFactory.getClipedId());
				isCliped = true;
				track.setIs_collected(1);
			} else {
				playClipIv.setImageResource(skinFactory.getClipId());
				isCliped = false;
				track.setIs_collected(0);
			}
			canClickClip = true;
		}
	}

	// 被删除过的Clip
	class DeClipResponseHandler implements ResponseListener {
		@Override
		public void onResponse(String result) {
			Response musicClipRes = GsonUtils.string2Obj(result, Response.class);
			PlayTrack track = getPlayerEngine().getPlaylist().getSelectedTrack().getTrack();

			// Mirrors ClipResponseHandler: only an OK reply clears the collected state; otherwise
			// the track stays collected.
			if (musicClipRes != null && musicClipRes.getStatus().equals(Response.STATUS_OK)) {
				playClipIv.setImageResource(skinFactory.getClipId());
				isCliped = false;
				track.setIs_collected(0);
			} else {
				playClipIv.setImageResource(skinFactory.getClipedId());
				isCliped = true;
				track.setIs_collected(1);
			}
			canClickClip = true;
		}
	}

	private void collectMusic(int music_id) {
		canClickClip = false;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("music_id", String.valueOf(music_id));
		getData(new ClipResponseHandler(), "music/collect_music", map);
	}

	private void deCollectMusic(int music_id) {
		canClickClip = false;
		HashMap<String, String> map = new HashMap<String, String>();
		// The delete call takes its id under the plural key "music_ids".
		map.put("music_ids", String.valueOf(music_id));
		getData(new DeClipResponseHandler(), "music/delete_from_my_music_list", map);
	}

	private void setTotalTime(int duration) {
		// Converts milliseconds to whole seconds, for example 245300 becomes 245. It updates the
		// bar and label, then stores the value on the album track through saveMusicDuration.
		int totalTime = duration / 1000;
		playSeekBar.setMax(totalTime);
		mTotalTimeTextView.setText(MATHelper.secondsToString(totalTime));
		saveMusicDuration(totalTime);
	}

	class ResponseHandler implements ResponseListener {
		int musicId;

		public ResponseHandler(int musicId) {
			this.musicId = musicId;
		}

		@Override
		public void onResponse(String result) {
			dismissDialog();
			MusicPlayResponse musicAlbumTopRes = GsonUtils.string2Obj(result, MusicPlayResponse.class);
			// A reply with no parsable body, or arriving when the engine has no playlist, is
			// dropped without re-enabling the clip button.
			if (musicAlbumTopRes != null && getPlayerEngine().getPlaylist() != null) {
				PlayTrack track = getPlayerEngine().getPlaylist().getSelectedTrack().getTrack();

				// The response may arrive after the track has changed. The track and views are
				// updated only when the selected track still has the requested id.
				if (musicId == track.getId()) {
					track.setMusic_image(musicAlbumTopRes.getMusic_image());
					track.setMusic_lyc(musicAlbumTopRes.getMusic_lyc());
					track.setIs_collected(musicAlbumTopRes.getIs_collected());
					setViews(track);
				}
				// Re-enabled even when the reply belonged to an earlier track.
				canClickClip = true;
			}
		}
	}

	private void playOutOfBounds() {
		// Picks the screen to return to when playback runs past the playlist's end. A stored album
		// id opens album details. A stored list type of 0 opens the user's play list, and any
		// other stored type opens artist recommendations. With neither, the radio screen opens.
		DataStoreUtil ds = DataStoreUtil.getInstance(this.getApplicationContext());
		int albumId = ds.getIntFromDb("album_id", -1);// album id
		int type = ds.getIntFromDb("mylist_type", -1); // lsit type
		Intent intent;
		if (albumId != -1) {
			// The existing instance of the target screen is closed first, so only one copy ends up
			// in the stack.
			ScreenManager.getScreenManager().closeAblumDetailsActivity();
			intent = new Intent(this, AblumDetailsActivity.class);
			intent.putExtra("albumId", albumId);// album id
			startActivity(intent);
		} else if (type != -1) {
			if (type == 0) {
				ScreenManager.getScreenManager().closeMyPlayListActivity();
				intent = new Intent(this, MyPlayListActivity.class);
			} else {
				ScreenManager.getScreenManager().closeArtistRecommendActivity();
				intent = new Intent(this, ArtistRecommendActivity.class);
			}
			intent.putExtra("type", type);
			startActivity(intent);
		} else {
			ScreenManager.getScreenManager().closeMRadioActivity();
			intent = new Intent(this, MRadioActivity.class);
			startActivity(intent);
		}
		overridePendingTransition(R.anim.right_in, R.anim.keep);
		finish();
		// Clears the engine's playlist after leaving, so a later onResume of a player finds no
		// selected track and finishes.
		Valnovel_Test_P2.getInstance().getPlayerEngineInterface().openPlaylist(null);
	}

	private void normPlayHistory() {
		// Reads the id from the engine's selected track, so it must be called after the engine has
		// switched tracks.
		int musicId = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack().getTrack().getId();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("music_id", String.valueOf(musicId));
		getData(new HistoryResponseHandler(), "music/add_music_play_history", map, false);
	}

	private void radioPlayHistory() {
		int musicId = Valnovel_Test_P2.getInstance().getPlayerEngineInterface().getPlaylist().getSelectedTrack().getTrack().getId();
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("radio_id", String.valueOf(musicId));
		getData(new HistoryResponseHandler(), "radio/add_radio_play_history", map, false);
	}

	class HistoryResponseHandler implements ResponseListener {
		public HistoryResponseHandler() {}

		@Override
		public void onResponse(String result) {
			Response musicClipRes = GsonUtils.string2Obj(result, Response.class);
			// The reply is only logged; a failed history call has no effect on playback or the
			// views.
			if (musicClipRes != null && musicClipRes.getStatus().equals(Response.STATUS_OK)) {
				MATLog.d(Valnovel_Test_P2.TAG, "Add history successful!!");
			}
		}
	}

	static class ViewHolder {
		DTextView lyricTv;
	}

	// 歌词list
	private class LyricAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater = null;

		public LyricAdapter() {
			mLayoutInflater = LayoutInflater.from(PlayerActivity.this);
		}

		@Override
		public int getCount() {
			return lyricList.size();
		}

		@Override
		public String getItem(int position) {
			return lyricList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder = null;

			// Standard view recycling: a new row stores its text view in a ViewHolder tag, and
			// reused rows read it back instead of searching again.
			if (convertView == null) {
				holder = new ViewHolder();

				itemView = mLayoutInflater.inflate(R.layout.lyric_item_layout, null, false);

				holder.lyricTv = (DTextView) itemView.findViewById(R.id.lyric_textview);

				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}

			String lyric = lyricList.get(position);

			if (lyric != null) {
				holder.lyricTv.setText(lyric);
			}

			return itemView;
		}
	}

	@Override
	public void sendMessage(int message) {
		// Message 1 toggles the lyric list, the same as tapping the image; other values are
		// ignored.
		switch (message) {
		case 1:
			flipit();
			break;

		default:
			break;
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the loading dialog before the activity goes away keeps its window from
		// outliving the activity.
		if (dlg != null) {
			dlg.dismiss();
		}
		dlg = null;
		MATLog.d("test", "did call Player onDestroy()");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		MATLog.d("test", "did call Player onConfigurationChanged()");
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			MATLog.d("test", "did change Configuration.ORIENTATION_PORTRAIT");
		} else {// Configuration.ORIENTATION_LANDSCAPE
			MATLog.d("test", "did change Configuration.ORIENTATION_LANDSCAPE");
			// Turning to landscape opens the effector screen and closes the player, but only when
			// the app has an effector manager.
			if (Valnovel_Test_P2.getInstance().getMyEffectorManager() != null) {
				EffectorActivity.launch(this, null);
				finish();
			}
		}
	}
}
