/*
 * Plays a video whose playable address is looked up on a background thread from the "url" extra
 * and then started on the main thread through youtubeHandler. onCreate sets up the listeners,
 * starts the lookup and shows the loading view. The prepared or error listener dismisses the
 * loading view, and a finished video closes the activity. onPause saves the playback position and
 * stops playback; onResume reloads mUri and seeks back to that position. The layout switches
 * between a 250 dp strip and full screen as the orientation changes.
 */
package jp.valnovel.android.hsb.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.UnitConvertUtils;
import jp.valnovel.android.hsb.view.MATLoading;
import jp.valnovel.android.hsb.view.VideoViewCustom;

/**
 * Plays a video whose real stream URL is resolved from the "url" extra.
 */
public class VideoViewActivity extends Activity implements OnErrorListener, OnCompletionListener {
	
	public static final String TAG = "VideoPlayer";

	private VideoViewCustom mVideoView;
	private Uri mUri;

	private MediaController mMediaController;

	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.videoview_demo);

		mVideoView = (VideoViewCustom) findViewById(R.id.video_view);
		// Finishing here sends the user back to the caller as soon as playback ends.
		OnCompletionListener o = new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0) {
				VideoViewActivity.this.finish();
			}
		};

		mVideoView.setOnCompletionListener(o);
		
		OnErrorListener errListener = new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer player, int arg1, int arg2) {
				MATLog.e("tag", "onError");
				dismissProDialog();
				Toast.makeText(VideoViewActivity.this, "Track Error!", Toast.LENGTH_LONG).show();
				// Returning false leaves VideoView's default error handling in place after the
				// toast.
				return false;
			}
		};
		mVideoView.setOnErrorListener(errListener);
		OnPreparedListener mPreparedListener = new OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				MATLog.e("tag", "onPrepared");
				dismissProDialog();
			}
		};
		mVideoView.setOnPreparedListener(mPreparedListener);
		final String oriUrl = getIntent().getStringExtra("url");
		// Only starts the lookup; the result comes back later through youtubeHandler, so mUri
		// stays null until then.
		getRealUrl(oriUrl);
		
		mMediaController = new MediaController(this, false);
		mVideoView.setMediaController(mMediaController);
		
		
		setPortrit();
		mMediaController.setMediaPlayer(mVideoView);
		// loadingView has to exist before showProDialog runs, because showProDialog does nothing
		// while it is null.
		loadingView=new MATLoading(this);
		showProDialog();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);  
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			// Passes the stored screen height as the width and the width as the height, to both
			// the view and its surface, so the video fills the rotated screen.
			mVideoView.setDimensions(MATConfig.SCREEN_HEIGHT, MATConfig.SCREEN_WIDTH);
			mVideoView.getHolder().setFixedSize(MATConfig.SCREEN_HEIGHT, MATConfig.SCREEN_WIDTH);
		} else {
			getWindow().setFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN ,    
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			// Portrait uses the full screen width and a fixed 250 dp height, the same values
			// setPortrit applies at startup.
			int height = UnitConvertUtils.dip2px(this, 250);
			mVideoView.setDimensions(MATConfig.SCREEN_WIDTH, height);
			mVideoView.getHolder().setFixedSize(MATConfig.SCREEN_WIDTH, height);
		}
	}
	
	/**
	 * Sets the initial portrait layout; onConfigurationChanged repeats these steps when the device
	 * later returns to portrait.
	 */
	private void setPortrit() {
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN ,    
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		int height = UnitConvertUtils.dip2px(this, 250);
		mVideoView.setDimensions(MATConfig.SCREEN_WIDTH, height);
		mVideoView.getHolder().setFixedSize(MATConfig.SCREEN_WIDTH, height);
	}
	
	
	private void getRealUrl(final String oriUrl){
		new Thread(){
			@Override
			public void run() {
				// The lookup runs off the main thread, so the result is passed to youtubeHandler
				// instead of touching the view here.
				String url = MATHelper.getUrlVideoRTSP(oriUrl);
				MATLog.d(Valnovel_Test_P2.TAG, url);
				Message msg = Message.obtain();
				Bundle bundle = new Bundle();
				bundle.putString("url", url);
				msg.setData(bundle);
				youtubeHandler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * there and can drive the VideoView.
	 */
	Handler youtubeHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			Bundle data = msg.getData();
			String url = data.getString("url");
			mUri = Uri.parse(url);
			mVideoView.setVideoURI(mUri);
			mVideoView.start();
			mVideoView.requestFocus();
		}
		
	};
	
	
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * -1 means no saved position; onPause stores the current one and onResume resets it to -1
	 * after seeking.
	 */
	private int mPositionWhenPaused = -1;

	@Override
	public void onPause() {
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
		dismissProDialog();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Skips the first resume after onCreate, when nothing was paused. If the address is not
		// resolved yet, only the seek runs, and youtubeHandler starts playback later.
		if (mPositionWhenPaused >= 0) {
			if (mUri != null) {
				mVideoView.setVideoURI(mUri);
				mVideoView.start();
			}
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
		}
		super.onResume();
	}

	@Override
	public boolean onError(MediaPlayer player, int arg1, int arg2) {
		return false;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		finish();
	}
	
	private MATLoading loadingView;
	/**
	 * Both helpers check isShowing, so overlapping calls from onPause, the prepared listener and
	 * the error listener never show or dismiss twice.
	 */
	private void showProDialog() {
		if(loadingView!=null && !loadingView.isShowing()){
			loadingView.show();
		}
	}

	private void dismissProDialog() {
		if(loadingView!=null && loadingView.isShowing()){
			loadingView.dismiss();
		}
	}
	
}
