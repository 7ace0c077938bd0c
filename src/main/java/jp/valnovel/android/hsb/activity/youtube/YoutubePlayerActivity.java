/*
 * Plays a list of YouTube video ids in a full-screen player, with optional looping. A caller calls
 * lanuch, which checks that the YouTube app is installed and passes the ids and loop flag to
 * onCreate as intent extras. onCreate then starts asynchronous player initialization. On success
 * the list is cued, each loaded video is started, and the list is cued again after its last video
 * when looping is on. A recoverable init failure shows a dialog whose result retries init, and
 * rotation toggles fullscreen.
 */
package jp.valnovel.android.hsb.activity.youtube;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnFullscreenListener;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.Provider;
import com.google.android.youtube.player.YouTubePlayerView;

import java.util.ArrayList;

import jp.valnovel.android.hsb.R;

@SuppressLint("NewApi")
public class YoutubePlayerActivity extends YouTubeBaseActivity implements
		OnFullscreenListener, OnInitializedListener {
	
	/**
	 * Intent extra keys written by lanuch and read back in onCreate; both sides must use the same
	 * key or the value is lost.
	 */
	private static final String VIDEO_ID_LIST = "VIDEO_ID_LIST";
	private static final String IS_LOOP_PLAY = "IS_LOOP_PLAY";
	
	/** The player view. */
	private YouTubePlayerView playerView;
	
	/** The player. */
	private YouTubePlayer player;

	/** The fullscreen tracker. */
	private boolean fullscreen = true;

	/** The list of video ids to play. */
	private ArrayList<String> vids;
	
	/** set loop play or other*/
	private boolean isLoopPlay;

	private static final int RECOVERY_DIALOG_REQUEST = 1;

	/**
	 * Sensor portrait allows both upright and upside-down portrait, but it exists only from API
	 * level 9, so older devices fall back to fixed portrait.
	 */
	private static final int PORTRAIT_ORIENTATION = Build.VERSION.SDK_INT < 9
			? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			: ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
	
	/**
	 * Returns false without starting anything when the YouTube app is missing, so the caller can
	 * choose another route; true means the player activity was started.
	 */
	public static final boolean lanuch(Activity activity, ArrayList<String> videoIds, boolean isLoop) {

		boolean isHasYoutubeApp = YouTubeIntents.isYouTubeInstalled(activity);
		if (!isHasYoutubeApp) {
			return false;
		} else {
			Intent intent = new Intent(activity, YoutubePlayerActivity.class);
			intent.putStringArrayListExtra(VIDEO_ID_LIST, videoIds);
			intent.putExtra(IS_LOOP_PLAY, isLoop);
			activity.startActivity(intent);
			return true;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		playerView = new YouTubePlayerView(this);
		setContentView(playerView);

		Intent intent = getIntent();
		if (intent != null) {
			if (intent.hasExtra(VIDEO_ID_LIST)) {
				vids = intent.getStringArrayListExtra(VIDEO_ID_LIST);
			}
			if (intent.hasExtra(IS_LOOP_PLAY)) {
				// When the extra is absent, isLoopPlay keeps its default of false and playback
				// stops after the last video.
				isLoopPlay = intent.getBooleanExtra(IS_LOOP_PLAY, false);
			}
		}

		init();
	}

	private void init() {
		// Initialization is asynchronous: player stays null until onInitializationSuccess runs,
		// which is why onConfigurationChanged checks for null.
		playerView.initialize(getString(R.string.google_android_dev_key), this);
	}

	@Override
	public void onInitializationSuccess(Provider provider,
			YouTubePlayer youtubePlayer, boolean wasRestored) {
		player = youtubePlayer;
		// Specify that we want to handle fullscreen behavior ourselves.
		player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);

		// Load the first video and add the others to the queue.
		if (!wasRestored) {
			// A restored player already holds its earlier queue and position, so cueing again
			// would restart the list. cueVideos only queues; playback begins in onLoaded.
			player.cueVideos(vids);
			Log.e("YouTube", "cueVideos:" + vids.size());
		}
		
		player.setPlaybackEventListener(new PlaybackEventListener() {
			
			@Override
			public void onSeekTo(int newPositionMillis) {
			}
			@Override
			public void onPlaying() {
			}
			@Override
			public void onPaused() {
			}
			@Override
			public void onStopped() {
			}
			
			@Override
			public void onBuffering(boolean isBuffering) {
			}
		});
		
		player.setPlayerStateChangeListener(new PlayerStateChangeListener() {
			
			@Override
			public void onVideoStarted() {
				Log.e("YouTube", "onVideoStarted");
			}
			
			@Override
			public void onVideoEnded() {
				Log.e("YouTube", "onVideoEnded");
				// Re-cues the whole list from the first id only when nothing is left in the queue
				// and looping is on; onLoaded then starts playback again.
				if(!player.hasNext() && isLoopPlay){
					player.cueVideos(vids);
					Log.e("YouTube", "loop cueVideos:" + vids.size());
				}
			}
			
			@Override
			public void onLoading() {
				Log.e("YouTube", "onLoading");
				
			}
			
			@Override
			public void onLoaded(String videoId) {
				Log.e("YouTube", "onLoaded:" + videoId + ",status:" + player.isPlaying());
				// Each cued video is only loaded, not played, so this play call gives auto-advance
				// through the list, including a looped restart.
				if(!player.isPlaying()){
					player.play();				
				}
			}
			
			@Override
			public void onError(ErrorReason reson) {
				Log.e("YouTube", "onError:" + reson.name());
			}
			
			@Override
			public void onAdStarted() {
			}
		});
	}

	@Override
	@SuppressLint("NewApi")
	public void onInitializationFailure(Provider provider,
			YouTubeInitializationResult result) {
		if (result.isUserRecoverableError()) {
			// The dialog's outcome returns through onActivityResult with RECOVERY_DIALOG_REQUEST,
			// which triggers another init.
			result.getErrorDialog(this, RECOVERY_DIALOG_REQUEST).show();
		} else {
			final String errorMessage = String.format("%s", result.toString());
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (player == null) {
			return;
		}
		// Landscape turns fullscreen on and portrait turns it off; any other orientation value
		// leaves it unchanged.
		if (Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation) {
			player.setFullscreen(true);
		} else if (Configuration.ORIENTATION_PORTRAIT == newConfig.orientation) {
			player.setFullscreen(false);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Retries on this request code whatever resultCode is, so init also runs again after the
		// dialog is dismissed.
		if (requestCode == RECOVERY_DIALOG_REQUEST) {
			// Retry initialization if user performed a recovery action
			init();
		}
	}

	@Override
	public void onFullscreen(boolean fullscreen) {
		// Records the fullscreen state that the player reports; the field starts as true before
		// any report arrives.
		this.fullscreen = fullscreen;
	}

}
