/*
 * Plays one video from a track passed in the launch intent, with a title bar, play/pause button
 * and seek bar that hide on their own after a delay. handleIntent wraps the track in a one-track
 * Playlist, gives it to a VideoPlayerEngineImpl2 that draws on the SurfaceView, and posts a
 * play-history request whose reply comes back through mHandler. Engine callbacks in
 * mPlayerEngineListener keep the seek bar, time labels, play icon and loading overlay current.
 * Playback position in seconds is kept in curProgress and stored in the shared videoProgressMap
 * under the track's video id on pause, back and destroy. onTrackStart reads that entry back and
 * seeks to it.
 */
package jp.valnovel.android.hsb.activity.mediaplay;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Date;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.Messageable;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BackBaseActivity;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.api.PlayAlbum;
import jp.valnovel.android.hsb.api.PlayTrack;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.billing.Base64;
import jp.valnovel.android.hsb.billing.Base64DecoderException;
import jp.valnovel.android.hsb.dto.VideoPlayerTrack;
import jp.valnovel.android.hsb.media.PlayerEngineListener;
import jp.valnovel.android.hsb.media.VideoPlayerEngineImpl2;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.PhotobookDetailLoader;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATAlertDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoPlayerActivity_NotCloudVideo extends BackBaseActivity implements Messageable{

	private DTextView videoPlayerTitle;
	private ImageButton backButton;

	private VideoPlayerEngineImpl2 videoEngine;

	private SurfaceView surfaceView;

	private Playlist mPlaylist;

	private SeekBar playSeekBar;

	/**
	 * True while the play icon is shown, meaning playback is paused or stopped; the play button,
	 * buffering-end handling and engine callbacks all read or set it.
	 */
	private boolean isPlayBtn = false;
	private ImageView playIv;
	private DTextView mCurrentTimeTextView;

	private DTextView mTotalTimeTextView;

	private LinearLayout titleLayout;
	private LinearLayout seekBarLayout;
	private View backGround;

	private FrameLayout loadingLayout;

	/**
	 * Last known position in whole seconds, the same unit as the seek bar.
	 */
	private int curProgress = 0;

	/**
	 * Receives results from the PhotobookDetailLoader started in sendRequest, and also runs the
	 * delayed autoHideTask. Only what code 2000 with a non-empty payload is parsed; every other
	 * code is ignored.
	 */
	Handler mHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 2000:
				if (msg.obj != null && !MATHelper.isEmpty(msg.obj.toString())) {
					parseData(msg.obj.toString());
				}
				break;
			default:
				break;
			}
			return false;
		}
	});

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance of this activity on the task stack
	 * rather than stacking a second player on top of it.
	 */
	public static void launch(Context c, VideoPlayerTrack track, String title){
		Intent intent = new Intent(c, VideoPlayerActivity_NotCloudVideo.class);
		intent.putExtra("track", track);
		intent.putExtra("title", title);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		c.startActivity(intent);
	}

	private VideoPlayerTrack track;
	private String title;
	private int media_id;

	/**
	 * Builds a playlist holding one album with one track and selects index 0. The media URL
	 * arrives Base64-encoded and is decoded into the stream. If decoding fails, the error is only
	 * logged and the stream is left unset, which handleIntent then checks for.
	 */
	private Playlist buildPlaylist(VideoPlayerTrack track){
		PlayTrack[] tracks = {new PlayTrack()};
		Playlist playlist = new Playlist();
		if(track.getMedia_url() != null && !TextUtils.isEmpty(track.getMedia_url())){
			try {
				tracks[0].setStream(new String(Base64.decode(track.getMedia_url())));
			} catch (Base64DecoderException e) {
				e.printStackTrace();
				MATLog.e(Valnovel_Test_P2.TAG, getClass().getName()+".playvideo()-----> decode media_url error");
			}
		}
		tracks[0].setName(track.getTitle());
		tracks[0].setMusic_image(track.getImage_url());
		// Date(0) is the epoch, giving the track a fixed show time.
		tracks[0].setShow_at(new Date(0));
	    tracks[0].setId(track.getVideo_id());

		PlayAlbum[] albums = {new PlayAlbum()};
		albums[0].setTracks(tracks);

		playlist.addTracks(albums[0]);
		playlist.select(0);
		return playlist;
	}

	/**
	 * Fills in the duration, in seconds, on the track in the first entry's album whose stream
	 * matches the selected track. It does nothing once the selected track already has a non-zero
	 * duration, so repeated calls from onPrepared and onTrackProgress write it only once.
	 */
	private void saveVideoDuration(int duration) {
		Playlist playList = videoEngine.getPlaylist();
		PlayTrack currentTrack = playList.getSelectedTrack().getTrack();
		if(currentTrack.getDuration() != 0){
			return;
		}
		String url = currentTrack.getStream();
		PlayAlbum album = playList.getAllTracks()[0].getAlbum();
		if(album == null || album.getTracks().length <= 0){
			return;
		}
		PlayTrack[] tracks = album.getTracks();
		if(tracks == null || tracks.length <= 0){
			return;
		}
		for(int i=0,size = tracks.length; i<size; i++){
			if(tracks[i].getStream() != null && url.equals(tracks[i].getStream())){
				MATLog.e(Valnovel_Test_P2.TAG,"+++save duration success!");
				tracks[i].setDuration(duration);
				return;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Full screen with the screen kept on, so the display does not dim during playback.
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
	              WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.videoplayer_play_activity);
		findView();
		handleIntent();
	}

	private void findView() {
		videoPlayerTitle = (DTextView)findViewById(R.id.videoplayer_play_title);
		videoPlayerTitle.setText("Video Player");
		// Touching the title cancels the pending auto-hide, and returning true consumes the touch.
		videoPlayerTitle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mHandler.removeCallbacks(autoHideTask);
				return true;
			}
		});
		backButton = (ImageButton)findViewById(R.id.videoplayer_play_back_btn);
		backButton.setOnClickListener(mBackOnClickListener);

		videoEngine = new VideoPlayerEngineImpl2();
		videoEngine.setListener(mPlayerEngineListener);
		videoEngine.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {

				// During buffering the loading overlay is shown. When buffering ends, the engine
				// is paused again if the user had paused, so buffering does not override that
				// choice.
				switch(what){
				case MediaPlayer.MEDIA_INFO_BUFFERING_START:
					MATLog.i(Valnovel_Test_P2.TAG, "MEDIA_INFO_BUFFERING_START");
					showLoadDlg();
					break;
				case MediaPlayer.MEDIA_INFO_BUFFERING_END:
					MATLog.i(Valnovel_Test_P2.TAG, "MEDIA_INFO_BUFFERING_END");
					dismissLoadDlg();
					if (isPlayBtn) {
						videoEngine.pause();
					}
					break;
				default:
					break;
				}
				return true;
			}
		});

		surfaceView = (SurfaceView)findViewById(R.id.video_surface_view);

		playSeekBar = (SeekBar)findViewById(R.id.videoplayer_play_progress);
		playSeekBar.setThumbOffset(0);
		playSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.red_play_progress_seek_img));
		playSeekBar.setThumb(getResources().getDrawable(R.drawable.red_play_progress_thumb));
		playSeekBar.setOnSeekBarChangeListener(seekBarListener);

		mCurrentTimeTextView = (DTextView)findViewById(R.id.videoplayer_play_over_time);
		mTotalTimeTextView = (DTextView)findViewById(R.id.videoplayer_play_total_time);


		playIv = (ImageView)findViewById(R.id.videoplayer_play_btn);
		playIv.setOnClickListener(mPlayOnClickListener);

		titleLayout = (LinearLayout)findViewById(R.id.videoplayer_play_title_layout);

		seekBarLayout = (LinearLayout)findViewById(R.id.videoplayer_play_seekbar_layout);

		// Controls start visible, which also schedules the first auto-hide.
		showControlView();

		backGround = findViewById(R.id.videoplayer_play_hideControl_view);
		backGround.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the background toggles the controls: they hide if either bar is showing
				// and otherwise show.
				if(titleLayout.isShown() || seekBarLayout.isShown()){
					hideControlView();
				}else{
					showControlView();
				}
			}
		});

		loadingLayout = (FrameLayout)findViewById(R.id.videoplayer_play_loading_layout);
	}

	/**
	 * The loader runs on the shared BaseActivity thread pool and gets mHandler, so its reply
	 * reaches parseData on the main thread.
	 */
	private void sendRequest(String action, String paramsStr){
		PhotobookDetailLoader d = new PhotobookDetailLoader(this , action, mHandler, false);
		d.executeOnExecutor(BaseActivity.threadPool, new String[]{paramsStr});
	}

	/**
	 * Acts only on a response whose status is "0200". It then forwards the reply's purchase_date,
	 * with media_id in arg1, as message 10010 to the global MATConfig handler when one is set. A
	 * missing purchase_date key throws JSONException, which is logged, and nothing is forwarded.
	 */
	private void parseData(String serverData) {
		if(serverData != null){
			MATLog.d(Valnovel_Test_P2.TAG, "serverData---->" + serverData);
			Response res = GsonUtils.string2Obj(serverData, Response.class);
			if(res == null || res.getStatus()==null || !res.getStatus().equals("0200")){
				return;
			}else{
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(serverData);
					Message msg = new Message();
					msg.what = 10010;
					msg.arg1 = media_id;
					msg.obj = jsonObject.getString("purchase_date");
					if (MATConfig.mHandler != null) {
						MATConfig.mHandler.sendMessage(msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				MATLog.d(Valnovel_Test_P2.TAG, "share history ok");
			}
		}

	}



	@Override
	protected void onResume(){
		super.onResume();

		// The overlay is shown on every resume and stays until the engine reports prepare, start
		// or buffering end.
		showLoadDlg();
		// Ends the activity when the engine has no playlist or no selected track, for example
		// after the data-URI branch of handleIntent, which loads nothing.
		if (videoEngine != null && (videoEngine.getPlaylist() == null || videoEngine.getPlaylist().getSelectedTrack() == null)) {
			finish();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();

		MATLog.i(Valnovel_Test_P2.TAG, "PlayerActivity.onPause");
		Valnovel_Test_P2.getInstance().setPlayerEngineListener(null);
		MATLog.i(Valnovel_Test_P2.TAG, "save progress : "+curProgress);
		// Saved here as well as in onDestroy, so the position is kept even if the activity is
		// never destroyed cleanly.
		Valnovel_Test_P2.videoProgressMap.put(track.getVideo_id(), curProgress);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		DisplayMetrics dm = new DisplayMetrics();
		Display mDisplay = getWindowManager().getDefaultDisplay();
		mDisplay.getMetrics(dm);
		int screenWidth =dm.widthPixels;
		int screenHeigh = dm.heightPixels; 
		// Resizes the video surface to the new full display size in pixels after a rotation.
		videoEngine.changeSurfaceSize(screenWidth, screenHeigh);
	}

	private void handleIntent() {
		MATLog.i(Valnovel_Test_P2.TAG, "PlayerActivity.handleIntent");
		// An intent with a data URI only reads its "handled" extra, and no playlist or track is
		// loaded on that path.
		if (getIntent().getData() != null) {
			getIntent().getBooleanExtra("handled", false);
		} else {
			track = (VideoPlayerTrack)getIntent().getSerializableExtra("track");
			Playlist playlist = buildPlaylist(track);
			title = getIntent().getStringExtra("title");
			videoPlayerTitle.setText(title);
			// An empty stream, for example after a failed Base64 decode, closes the player instead
			// of opening the engine.
			if(TextUtils.isEmpty(playlist.getSelectedTrack().getTrack().getStream())){
				finish();
			}else{
				loadPlaylist(playlist, false);
				media_id = playlist.getSelectedTrack().getTrack().getId();
				// The play-history request is sent only after the playlist is open, using the id
				// of the selected track.
				sendRequest(MATConfig.VIDEOPLAYER_ADD_PLAYHISTORY, "media_id="+media_id+"&"+getUserTokenInfo());
			}
		}
	}

	/**
	 * Always starts with artist_id. user_id and user_token are appended only when a user token is
	 * present, giving either "artist_id=A" or "artist_id=A&user_id=U&user_token=T".
	 */
	public String getUserTokenInfo(){
		StringBuilder sb = new StringBuilder("artist_id="+MATConfig.ARTIST_ID);
		if (MATConfig.USER_TOKEN != null) {
			sb.append("&user_id=");
			sb.append(MATConfig.USER_ID);
			sb.append("&user_token=");
			sb.append(MATConfig.USER_TOKEN);
		}
		return sb.toString();
	}

	private void loadPlaylist(Playlist playlist, boolean playBeginSound){
		MATLog.i(Valnovel_Test_P2.TAG, "PlayerActivity.loadPlaylist");
		if(playlist == null)
		{
			return;
		}
		mPlaylist = playlist;

		// Opens the playlist only when it differs from the engine's current one, so the same
		// playlist is not reopened. The display surface must be set before openPlaylist.
		if (mPlaylist != videoEngine.getPlaylist()) {
			videoEngine.setDisPlay(surfaceView);
			videoEngine.openPlaylist(mPlaylist);
		}
	}

	private void showLoadDlg(){
		if(loadingLayout != null && !loadingLayout.isShown()){
			loadingLayout.setVisibility(View.VISIBLE);
		}
	}

	private void dismissLoadDlg(){
		if(loadingLayout != null && loadingLayout.isShown()){
			loadingLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Converts milliseconds to whole seconds, truncating, so the seek bar, labels and saved
	 * duration all use seconds. For example, 95500 ms gives 95, a maximum of 95 and a total of 95
	 * seconds.
	 */
	private void setTotalTime(int duration){
		int time = duration/1000;
		playSeekBar.setMax(time);
		mTotalTimeTextView.setText(MATHelper.secondsToString(time));
		saveVideoDuration(time);
	}

	/**
	 * The position is pinned to the end and isPlayDone is set, so onDestroy clears the saved
	 * position instead of storing it.
	 */
	private void playOutOfBounds(){
		playSeekBar.setProgress(playSeekBar.getMax());
		isPlayDone = true;
		finish();
	}

	private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

		@Override
		public void onTrackChanged(PlaylistEntry currentEntry) {

			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onTrackChanged");
			// The bar and labels are reset from the track's stored duration, which is 0 until
			// saveVideoDuration has filled it in.
			PlayTrack current_track = currentEntry.getTrack();
			curProgress = 0;
			playSeekBar.setMax(current_track.getDuration());
			playSeekBar.setProgress(0);
			int currentTime = 0;
			mCurrentTimeTextView.setText(MATHelper.secondsToString(currentTime));
			mTotalTimeTextView.setText(MATHelper.secondsToString(current_track.getDuration()));
		}

		@Override
		public void onTrackProgress(int seconds) {
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onTrackProgress " + seconds);
			mCurrentTimeTextView.setText(MATHelper.secondsToString(seconds));
			playSeekBar.setProgress(seconds);
			curProgress = seconds;
			// A maximum of 0 means no duration has been set yet. While playing, it is taken from
			// the global current media instead, and only a positive value is applied.
			if(playSeekBar.getMax() == 0){
				if(Valnovel_Test_P2.getInstance().getPlayerEngineInterface().isPlaying()) {
					int duration = Valnovel_Test_P2.getInstance().getmCurrentMedia().getDuration();
					if (duration > 0) {
						setTotalTime(duration);
					}
				}
			}

		}

		@Override
		public void onTrackBuffering(int percent) {
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onTrackBuffering");
		}

		@Override
		public void onTrackStop() {
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onTrackStop");
			playIv.setImageResource(R.drawable.black_play);
			isPlayBtn = true;
		}

		@Override
		public boolean onTrackStart() {
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onTrackStart");
			dismissLoadDlg();
			playIv.setImageResource(R.drawable.black_pause);
			isPlayBtn = false;
			curProgress = 0;
			// A saved position is read and removed at once, so it is restored only once. For
			// example, a saved 42 updates the bar and label and seeks to 42000 ms; null or 0
			// starts from the beginning.
			Integer progress = Valnovel_Test_P2.videoProgressMap.get(track.getVideo_id());
			Valnovel_Test_P2.videoProgressMap.remove(Integer.valueOf(track.getVideo_id()));
			MATLog.i(Valnovel_Test_P2.TAG, "get progress : "+progress);
			if(progress==null||progress==0){
				return true;
			}
			mCurrentTimeTextView.setText(MATHelper.secondsToString(progress));
			playSeekBar.setProgress(progress);
			videoEngine.seekTo(progress * 1000);
			curProgress = progress;
			return true;
		}

		@Override
		public void onTrackPause() {
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onTrackPause");
			playIv.setImageResource(R.drawable.black_play);
			isPlayBtn = true;
		}

		@Override
		public void onTrackStreamError() {
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onTrackStreamError");
			playIv.setImageResource(R.drawable.black_play);
			isPlayBtn = true;
			// A stream error shows an alert, and confirming it closes the player.
			MATAlertDialog.showAlertDialog(VideoPlayerActivity_NotCloudVideo.this, R.string.error_videoplay_msg, R.string.error_videoplay_title, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}

		@Override
		public void onPlayOutOfBounds(){
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onPlayOutOfBounds");
			playOutOfBounds();
		}

		@Override
		public void onPrepared(int duration) {
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onPrepared");
			setTotalTime(duration);
			dismissLoadDlg();

		}

	};

	/**
	 * Stops the engine first. A finished video has its saved position removed so the next launch
	 * starts at 0; otherwise the current second is stored for resuming.
	 */
	@Override
	public void onDestroy(){
		super.onDestroy();
		videoEngine.stop();
		MATLog.i(Valnovel_Test_P2.TAG, "save progress : "+curProgress);
		if(!isPlayDone){
			Valnovel_Test_P2.videoProgressMap.put(track.getVideo_id(), curProgress);
		}else{
			Valnovel_Test_P2.videoProgressMap.remove(Integer.valueOf(track.getVideo_id()));
		}
	}



	/**
	 * Set only by playOutOfBounds, and read by onDestroy.
	 */
	private boolean isPlayDone = false;

	SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onProgressChanged from user");
		}

		public void onStartTrackingTouch(SeekBar seekBar) {

			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onStartTrackingTouch");
			mHandler.removeCallbacks(autoHideTask);
		}

		// Seeking happens only when the drag ends: seconds are converted to milliseconds (30
		// becomes 30000), and the overlay stays up until the engine reports buffering end or
		// start. The auto-hide timer is restarted, since onStartTrackingTouch cancelled it.
		public void onStopTrackingTouch(SeekBar seekBar) {

			MATLog.i(Valnovel_Test_P2.TAG, ">>>>>onStopTrackingTouch");

			curProgress = seekBar.getProgress();
			mCurrentTimeTextView.setText(MATHelper.secondsToString(curProgress));
			videoEngine.seekTo(curProgress * 1000);
			showLoadDlg();
			restartHideTask();
		}
	};

	private View.OnClickListener mBackOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			MATLog.i(Valnovel_Test_P2.TAG, "save progress : "+curProgress);
			// Stores the position before leaving, as onPause does.
			Valnovel_Test_P2.videoProgressMap.put(track.getVideo_id(), curProgress);
			dealBackClicked();
		}
	};

	private View.OnClickListener mPlayOnClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {

			// Toggles on isPlayBtn, updating the icon and flag before calling the engine, so the
			// UI switches at once.
			if(isPlayBtn){
				isPlayBtn = false;
				playIv.setImageResource(R.drawable.black_pause);
				videoEngine.play(false);
			}else{
				isPlayBtn = true;
				playIv.setImageResource(R.drawable.black_play);
				videoEngine.pause();
			}
		}
	};

	private Runnable autoHideTask = new Runnable() {

		@Override
		public void run() {
			hideControlView();
		}
	};

	private void showControlView(){
		// Acts unless both bars are already visible, so a partly hidden state is completed. It
		// also rearms the timer.
		if(!(titleLayout.isShown() && seekBarLayout.isShown())){
			titleLayout.setVisibility(View.VISIBLE);
			playIv.setVisibility(View.VISIBLE);
			seekBarLayout.setVisibility(View.VISIBLE);

			restartHideTask();
		}
	}

	private void hideControlView(){
		// Cancels the pending auto-hide, so a hide done by hand leaves no stale task behind.
		if(titleLayout.isShown() || seekBarLayout.isShown()){
			titleLayout.setVisibility(View.GONE);
			playIv.setVisibility(View.GONE);
			seekBarLayout.setVisibility(View.GONE);

			mHandler.removeCallbacks(autoHideTask);
		}
	}

	private void restartHideTask(){
		// Removes any pending hide before posting, so only one is ever queued, and the controls
		// hide 5000 ms after the latest call.
		mHandler.removeCallbacks(autoHideTask);
		mHandler.postDelayed(autoHideTask, 5000);
	}

	@Override
	public void sendMessage(int type) {

	}
}
