/*
 * Plays a playlist of videos on a SurfaceView through a VideoPlayerEngineImpl and keeps the
 * on-screen controls in step with the engine. launch passes the playlist in an intent, and
 * onCreate builds the views. findView creates the engine and must run before handleIntent, which
 * hands the playlist to the engine. Engine callbacks in mPlayerEngineListener update the seek bar,
 * time labels, play icon and loading dialog. Each track change also posts a play-history request
 * through DownloadTask on BaseActivity's shared thread pool.
 */
package jp.valnovel.android.hsb.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import java.util.HashMap;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.R;
import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.media.PlayerEngineListener;
import jp.valnovel.android.hsb.net.DownloadTask;
import jp.valnovel.android.hsb.net.ResponseListener;
import jp.valnovel.android.hsb.response.Response;
import jp.valnovel.android.hsb.util.GsonUtils;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.OnSeekToListenerImp;
import jp.valnovel.android.hsb.util.SeekToMode;
import jp.valnovel.android.hsb.util.TouchDismissUtil;
import jp.valnovel.android.hsb.view.DTextView;
import jp.valnovel.android.hsb.view.MATLoading;

public class VideoPlayerActivity extends Activity {

    private Playlist mPlaylist;
    private VideoPlayerEngineImpl videoEngine;

    private SurfaceView surfaceView;
    private RelativeLayout videoControlLayout;
    private SeekBar playSeekBar;
    private ImageView prevIv, nextIv, playIv;

    private DTextView mCurrentTimeTextView;
    private DTextView mTotalTimeTextView;

    private OnSeekToListenerImp mOnForwardTouchListener;
    private OnSeekToListenerImp mOnRewindTouchListener;

    private MATLoading loadingView;

    /**
     * Stores the playlist as a serializable extra under "playlist", the same key handleIntent
     * reads back. FLAG_ACTIVITY_CLEAR_TOP closes any activities stacked above an instance of this
     * activity already in the task.
     */
    public static void launch(Context context, Playlist playlist) {
        Intent intent = new Intent(context, VideoPlayerActivity.class);
        intent.putExtra("playlist", playlist);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.video_surface);
        // findView creates videoEngine, so it must come before handleIntent, whose loadPlaylist
        // calls methods on the engine.
        this.findView();
        this.handleIntent();
        // showProDialog and dismissProDialog check loadingView for null, so a callback that
        // arrives before this line leaves the dialog untouched.
        this.loadingView = new MATLoading(this);

        videoEngine.setListener(mPlayerEngineListener);
        // If the engine already holds a playlist, onTrackChanged is replayed for the selected
        // track so the seek bar range, time labels and play icon match it from the start.
        if (videoEngine != null && videoEngine.getPlaylist() != null) {
            mPlayerEngineListener.onTrackChanged(
                    videoEngine.getPlaylist().getSelectedTrack());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        RelativeLayout.LayoutParams params = null;
        // In landscape the surface fills its parent. Otherwise it keeps full width and a fixed
        // height.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            MATLog.d("", "+++ORIENTATION_LANDSCAPE+++");
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
        } else {
            MATLog.d("", "+++ORIENTATION_PORTRIT+++");
            // Converts 250 dp to pixels for the current screen; at a density of 2.0 this gives a
            // height of 500 px.
            int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,  250, getResources().getDisplayMetrics());
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,height);
        }

        // The surface is centered in both orientations, so in portrait the fixed-height strip sits
        // in the middle of the screen.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        surfaceView.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * A tap on the surface or on the background shows or hides the control layout. GONE also takes
     * the layout out of the layout pass.
     */
    private OnClickListener mSurfaceOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoControlLayout.getVisibility() == View.VISIBLE) {
                videoControlLayout.setVisibility(View.GONE);
            } else {
                videoControlLayout.setVisibility(View.VISIBLE);
            }
        }
    };
    private OnClickListener mPlayOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (videoEngine.isPlaying()) {
                videoEngine.pause();
            } else {
                videoEngine.play(false);
            }
        }
    };

    private OnClickListener mPrevOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            videoEngine.prev();
        }
    };

    private OnClickListener mNextOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            videoEngine.next();
        }
    };

    private void findView() {
        videoControlLayout = (RelativeLayout) findViewById(R.id.video_player_layout);
        // TouchDismissUtil is applied to the progress and play layouts so that touches on them are
        // handled there rather than reaching the background toggle beneath.
        TouchDismissUtil.dismissTouchEvent(findViewById(R.id.play_progress_layout));
        TouchDismissUtil.dismissTouchEvent(findViewById(R.id.play_layout));

        surfaceView = (SurfaceView) findViewById(R.id.video_surface_view);
        surfaceView.setOnClickListener(mSurfaceOnClickListener);
        videoEngine = new VideoPlayerEngineImpl(surfaceView);
        findViewById(R.id.video_background).setOnClickListener(mSurfaceOnClickListener);

        // Prev and next react to touch rather than click: each touch listener drives the engine in
        // its own SeekToMode, forward or rewind.
        mOnForwardTouchListener = new OnSeekToListenerImp(null, videoEngine, SeekToMode.EForward);
        mOnRewindTouchListener = new OnSeekToListenerImp(null, videoEngine, SeekToMode.ERewind);

        prevIv = (ImageView) findViewById(R.id.prev_iv);
        nextIv = (ImageView) findViewById(R.id.next_iv);
        playIv = (ImageView) findViewById(R.id.play_iv);
        playIv.setOnClickListener(mPlayOnClickListener);
        nextIv.setOnTouchListener(mOnForwardTouchListener);
        prevIv.setOnTouchListener(mOnRewindTouchListener);

        mCurrentTimeTextView = (DTextView) findViewById(R.id.CurrentTimeTextView);
        mTotalTimeTextView = (DTextView) findViewById(R.id.TotalTimeTextView);

        playSeekBar = (SeekBar) findViewById(R.id.player_seekbar);

        playSeekBar.setProgressDrawable(getResources().getDrawable(R.drawable.video_play_progress_seek));
        playSeekBar.setThumb(getResources().getDrawable(R.drawable.video_play_progress_thumb));
        // The seek bar works in the same units as the engine's progress callbacks and the track
        // duration set in onTrackChanged.
        playSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
    }

    private void handleIntent() {
        // An intent that carries a data URI loads no playlist; only the "playlist" extra from
        // launch reaches loadPlaylist.
        if (getIntent().getData() != null) {
            getIntent().getBooleanExtra("handled", false);
        } else {
            Playlist playlist = (Playlist) getIntent().getSerializableExtra("playlist");
            loadPlaylist(playlist);
        }
    }

    private void loadPlaylist(Playlist playlist) {
        // A null playlist is ignored.
        if (playlist != null) {
            mPlaylist = playlist;
            // This is a reference comparison, so the engine reopens the playlist only when it is
            // handed a different object.
            if (mPlaylist != videoEngine.getPlaylist()) {
                videoEngine.openPlaylist(mPlaylist);
            }
        }
    }

    class SeekBarListener implements OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek here. The setProgress calls made from onTrackProgress report
            // fromUser as false, so they do not feed back into seekTo.
            if (fromUser) {
                videoEngine.seekTo(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            playSeekBar.getMax();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // A max of 0 means no duration has been set for the current track yet, since
            // onTrackChanged clears it to 0 before setting it, so no seek is issued then.
            if (playSeekBar.getMax() > 0) {
                int progress = seekBar.getProgress();
                videoEngine.seekTo(progress);
            }
        }
    }

    /**
     * Sends the track id to the play-history endpoint. Only HistoryResponseHandler sees the reply.
     */
    private void normPlayHistory(int video_id) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("video_id", String.valueOf(video_id));
    	getData(new HistoryResponseHandler(),"video/add_video_play_history", params);

    }

    @Override
    public void onBackPressed() {
        // The flag is set before super.onBackPressed so that a stream error raised while the
        // activity closes shows no toast.
        backPressed = true;
        super.onBackPressed();
    }

    private boolean backPressed = false;

    private PlayerEngineListener mPlayerEngineListener = new PlayerEngineListener() {

        public void onTrackBuffering(int percent) {

        }

        public boolean onTrackStart() {
            playIv.setImageResource(R.drawable.video_pause_btn);
            return true;
        }

        // The same second count drives both the label and the seek bar position.
        public void onTrackProgress(int track_current_time) {
            mCurrentTimeTextView.setText(MATHelper.secondsToString(track_current_time));
            playSeekBar.setProgress(track_current_time);
        }

        public void onTrackPause() {
            playIv.setImageResource(R.drawable.video_play_btn);
        }

        public void onTrackChanged(PlaylistEntry entry) {
            // Progress and max are cleared before the new duration is applied, so there is a
            // moment when max is 0 and onStopTrackingTouch skips seeking. The loading dialog shown
            // below stays up until onPrepared, onTrackStop or onTrackStreamError dismisses it.
            playSeekBar.setProgress(0);
            playSeekBar.setMax(0);

            mCurrentTimeTextView.setText(MATHelper.secondsToString(0));
            playSeekBar.setMax(entry.getTrack().getDuration());
            mTotalTimeTextView.setText(MATHelper.secondsToString(entry
                    .getTrack().getDuration()));
            if (videoEngine != null) {
                if (videoEngine.isPlaying()) {
                    playIv.setImageResource(R.drawable.video_pause_btn);
                } else {
                    playIv.setImageResource(R.drawable.video_play_btn);
                }
            }
            showProDialog();
            normPlayHistory(entry.getTrack().getId());
        }

        public void onTrackStop() {
            playIv.setImageResource(R.drawable.video_pause_btn);
            dismissProDialog();
        }

        public void onTrackStreamError() {
            playIv.setImageResource(R.drawable.video_play_btn);
            // A toast is shown only when the error did not follow a back press.
            if (backPressed) {
                  //nothing
            } else {
                  Toast.makeText(VideoPlayerActivity.this,"onTrackStreamError",
                              Toast.LENGTH_LONG).show();
            }
            dismissProDialog();
        }

        // Running past either end of the playlist closes the activity.
        public void onPlayOutOfBounds() {
            finish();
        }

        @Override
        public void onPrepared(int dur) {
            dismissProDialog();
        }
    };
    /**
     * The request URL is MATConfig.URL with the path appended. The parameters are serialized by
     * mapParams2String and passed as the second argument, and the task runs on
     * BaseActivity.threadPool.
     */
    private void getData(ResponseListener responseHandle, String param1, HashMap<String, String> param2) {

        DownloadTask task = new DownloadTask(this, responseHandle, false);
        task.executeOnExecutor(BaseActivity.threadPool, new String[] {MATConfig.URL.concat(param1),
        		DownloadTask.mapParams2String(param2)});
    }

    class HistoryResponseHandler implements ResponseListener {

		@Override
		public void onResponse(String result) {
    	    // If the result does not parse into a Response, nothing happens. A parsed OK status is
    	    // only logged, and any other status is ignored.
    	    Response musicClipRes = GsonUtils.string2Obj(result, Response.class);
    	    if (musicClipRes != null) {
    	        if (musicClipRes.getStatus().equals(Response.STATUS_OK)) {
                    MATLog.d(Valnovel_Test_P2.TAG, "Add history successful!!");
    	        }
    	    }
		}
    }
    private void showProDialog() {
        // Checking isShowing keeps repeated show calls from opening the dialog twice.
        if (loadingView != null && !loadingView.isShowing()) {
            loadingView.show();
        }
    }

    private void dismissProDialog() {
        // Checking isShowing lets several callbacks call dismiss in turn without effect once the
        // dialog is closed.
        if (loadingView != null && loadingView.isShowing()) {
            loadingView.dismiss();
        }
    }
}
