/*
 * Plays a playlist of videos through one MediaPlayer subclass at a time, drawing onto a
 * SurfaceView. play builds a player for the playlist's selected entry when none exists or the
 * selection has changed, prepares it asynchronously, and starts it either at once or from the
 * prepared callback via the playAfterPrepare flag. next and prev either stop at a list boundary
 * or, two seconds later, move the selection and call play again; a finished track calls next. A
 * one-second handler task reports progress to the listener, and stop cancels pending delayed moves
 * and releases the player.
 */
package jp.valnovel.android.hsb.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.IOException;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.util.DownloadHelper;
import jp.valnovel.android.hsb.util.MATLog;

/**
 * 类似<code>PlayerEngineImpl</code>，可以播放多个videos
 * 
 */
public class VideoPlayerEngineImpl2 implements PlayerEngine, SurfaceHolder.Callback {
	/**
	 * Window in milliseconds for counting errors with code -1; an error more than this long after
	 * the first one of a run starts a new count.
	 */
	private static final long FAIL_TIME_FRAME = 1000;
	/**
	 * Within one window the third -1 error aborts playback: errors at 0, 400 and 800 ms give
	 * counts 1, 2 and 3, and 3 exceeds this limit.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	/**
	 * The single player owned by the engine; null before the first play and after cleanUp, which
	 * isStop reports as stopped.
	 */
	private InternalMediaPlayer mCurrentMediaPlayer;
	private PlayerEngineListener mPlayerEngineListener;
	private Playlist mPlaylist = null;
	/**
	 * openPlaylist sets this to the list being replaced, so prevList can reopen it.
	 */
	private Playlist prevPlaylist = null; // 上次的播放列表
	private SurfaceView surfaceView; // 获取surfaceHolder，并添加回调函数
	private SurfaceHolder surfaceHolder;
	private MediaPlayer.OnInfoListener onInfoListener;
	/**
	 * When true, the next delayed move changes the selection even in REPEAT mode; the delayed task
	 * resets it to false after calling play.
	 */
	private boolean forceSelect = false;

	private NIOHttpProxy nioproxy;// 代理

	public void setForceSelect(boolean forceSelect) {
		this.forceSelect = forceSelect;

	}

	// 播放进度
	private Runnable mUpdateTimeTask = new Runnable() {
		// Reports position in whole seconds (61500 ms gives 61) only while playing, but keeps
		// rescheduling itself while paused.
		public void run() {

			if (mPlayerEngineListener != null) {
				if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.isPlaying()) {
					mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer.getCurrentPosition() / 1000);
				}
				// Rescheduling sits inside the listener check, so the loop ends once the listener
				// is null.
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Cleared by seekTo and set again by the seek-complete callback; pause does nothing while a
	 * seek is pending.
	 */
	private boolean isSeekCompleted = true;
	private long mLastFailTime = 0;
	private long mTimesFailed = 0;
	private Handler mHandler = new Handler();

	/**
	 * At the last entry in a non-repeating mode, stops and reports out of bounds; otherwise moves
	 * two seconds later. The boundary test also needs a listener, so with none set the delayed
	 * move runs even at the last entry.
	 */
	@Override
	public synchronized void next() {
		closeNIOProxy();
		if (mPlaylist != null) {
			if ((mPlayerEngineListener != null) && (mPlaylist != null) && (mPlaylist.isLastTrackOnList())
					&& (mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT)
					&& (mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT)
					&& (mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT_ALL)) {
				stop();
				mPlayerEngineListener.onPlayOutOfBounds();
			} else {

				// Posting on delay2sHandler lets stop drop a move that has not run yet.
				delay2sHandler.postDelayed(new Runnable() {
					public void run() {
						if (mPlaylist != null) { // 重复播放模式不改变当前选择的视频
							// In REPEAT mode the selection stays put, so play finds the same entry
							// and restarts the existing player instead of building a new one.
							if ((mPlaylist.getPlaylistPlaybackMode() == Playlist.PlaylistPlaybackMode.REPEAT)
									&& (!forceSelect)) {
								MATLog.d(Valnovel_Test_P2.TAG, "repeat mode");
							} else {
								mPlaylist.selectNext();
							}
							play(false);
							forceSelect = false;
						}
					}
				}, 2000);

			}
		}

	}

	/**
	 * A null or empty list clears the current list but leaves prevPlaylist and the current player
	 * unchanged.
	 */
	@Override
	public void openPlaylist(Playlist playlist) {
		if (playlist != null && !playlist.isEmpty()) {
			prevPlaylist = mPlaylist;
			mPlaylist = playlist;
		} else {
			mPlaylist = null;
		}
	}

	/**
	 * While preparing, only cancels the pending auto-start; otherwise pauses a playing player when
	 * no seek is pending.
	 */
	@Override
	public void pause() {
		if (mCurrentMediaPlayer != null) {
			if (mCurrentMediaPlayer.preparing) {
				mCurrentMediaPlayer.playAfterPrepare = false;
			} else if (mCurrentMediaPlayer.isPlaying() && isSeekCompleted) {
				mCurrentMediaPlayer.pause();
				if (mPlayerEngineListener != null) {
					mPlayerEngineListener.onTrackPause();
				}
			}
		}
	}

	/**
	 * Reuses the current player if it belongs to the selected entry, otherwise releases it and
	 * builds a new one. build returns null for an empty path or a setup exception, and play then
	 * returns early.
	 */
	@Override
	public void play(boolean playBeginSound) {

		if (mPlaylist != null) {
			// 客户没有通过next，pre，skipto 播放之前，mCurrentMediaPlayer为null
			if (mCurrentMediaPlayer == null) {
				mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
			}
			// Entries are compared by reference, not by content.
			if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playlistEntry != mPlaylist.getSelectedTrack()) {
				// 如果mCurrentMediaPlayer不是选择的track，则重置
				MATLog.d(Valnovel_Test_P2.TAG, "+++ reset media player");
				cleanUp();
				mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
			}
			if (mCurrentMediaPlayer == null) {
				return;
			}

			// Attaching the surface on every call lets a player built before the surface existed
			// receive it when surfaceCreated calls play.
			mCurrentMediaPlayer.setDisplay(surfaceHolder);
			// Start playing as soon as mCurrentMediaPlayer is
			// not preparing anymore
			if (!mCurrentMediaPlayer.preparing) {
				if (!mCurrentMediaPlayer.isPlaying()) {
					MATLog.i(Valnovel_Test_P2.TAG,
							"Player [playing] " + mCurrentMediaPlayer.playlistEntry.getTrack().getName());

					// Removing before posting keeps a single progress loop when play is called
					// repeatedly.
					mHandler.removeCallbacks(mUpdateTimeTask);
					mHandler.post(mUpdateTimeTask);

					// Sizing happens here, after preparation, when the player can report the video
					// size.
					adjustPlayerView();

					mCurrentMediaPlayer.start();

					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackStart();						
					}
				}
			} else {
				// Still preparing: the prepared callback sees this flag and calls play again.
				mCurrentMediaPlayer.playAfterPrepare = true;
			}
		}
		// Hands the current player, or null when no playlist is open, to the application instance.
		Valnovel_Test_P2.getInstance().setMyCurrentMedia(mCurrentMediaPlayer);
	}

	/**
	 * 调整播放视图的大小
	 */
	private void adjustPlayerView() {
		int videoHeight = mCurrentMediaPlayer.getVideoHeight();
		int videoWidth = mCurrentMediaPlayer.getVideoWidth();
		MATLog.i(Valnovel_Test_P2.TAG, "videoplayerengineimpl2----->videoSize==(" + videoWidth + "," + videoHeight + ")");
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) surfaceView.getLayoutParams();
		int viewHeight = surfaceView.getHeight();
		int viewWidth = surfaceView.getWidth();
		MATLog.i(Valnovel_Test_P2.TAG, "viewheight = " + viewHeight + ",viewwidth = " + viewWidth);
		// 视频尺寸未知时不调整
		if (videoHeight != 0 && videoWidth != 0) {
			// Example: a 1280x720 video in a 1000x1000 view gives 0.5625 < 1.0, so width 1000 and
			// height 1000*720/1280 = 562; a 720x1280 video gives 1.78 > 1.0, so height 1000 and
			// width 562. Integer division truncates.
			if ((float) videoHeight / videoWidth > (float) viewHeight / viewWidth) {// 等比率缩放，height较小
				lp = new RelativeLayout.LayoutParams(viewHeight * videoWidth / videoHeight, viewHeight);

			} else {
				lp = new RelativeLayout.LayoutParams(viewWidth, viewWidth * videoHeight / videoWidth);
			}

			// 使SurfaceView位置居中
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceView.setLayoutParams(lp);
		}

		// Runs even when the video size is unknown, so the holder follows the view's current
		// layout.
		surfaceHolder.setSizeFromLayout();
	}

	/**
	 * Mirrors next, with the first entry as the boundary and selectPrev as the move.
	 */
	@Override
	public synchronized void prev() {
		if (mPlaylist != null) {
			if ((mPlayerEngineListener != null) && (mPlaylist != null) && (mPlaylist.isFirstTrackOnList())
					&& (mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT)
					&& (mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT)
					&& (mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT_ALL)) {
				stop();
				mPlayerEngineListener.onPlayOutOfBounds();
			} else {

				delay2sHandler.postDelayed(new Runnable() {
					public void run() {
						if (mPlaylist != null) { // 重复播放模式不改变当前选择的视频
							if ((mPlaylist.getPlaylistPlaybackMode() == Playlist.PlaylistPlaybackMode.REPEAT)
									&& (!forceSelect)) {
								MATLog.d(Valnovel_Test_P2.TAG, "repeat mode");
							} else {
								mPlaylist.selectPrev();
							}
							play(false);
							forceSelect = false;

						}
					}
				}, 2000);
			}
		}
	}

	@Override
	public void skipTo(int index) {
		// A playlist must be open; play then rebuilds the player if the selected entry changed.
		mPlaylist.select(index);
		play(false);
	}

	@Override
	public void stop() {
		// Pending delayed moves are cleared first so none can rebuild a player after stop.
		delay2sHandler.removeCallbacksAndMessages(null);
		cleanUp();
		if (mPlayerEngineListener != null) {
			mPlayerEngineListener.onTrackStop();
		}
		closeNIOProxy();
	}

	private void closeNIOProxy() {
	}

	/**
	 * stop can throw IllegalStateException in states such as preparing; it is ignored, release
	 * still runs, and the field is nulled so the next play builds a new player.
	 */
	private void cleanUp() {
		if (mCurrentMediaPlayer != null) {
			try {
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException e) {
				// Do nothing
			} finally {
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	/**
	 * Return local file path if available, otherwise <code>null</code>
	 */
	public String getTrackPath(PlaylistEntry playlistEntry) {
		// Tries the file name DownloadHelper gives for extension mp3, then the one for ogg, in the
		// download directory, and returns the first that exists.
		String path = null;
		if (playlistEntry != null) { // 播放列表项不为空
			String trackPath = DownloadHelper.getAbsolutePath(playlistEntry, DownloadHelper.getDownloadPath());
			String fileName = DownloadHelper.getFileName(playlistEntry, "mp3");
			File file = new File(trackPath, fileName);
			if (file.exists()) {
				path = file.getAbsolutePath();
				Log.i(Valnovel_Test_P2.TAG, "Playing from local file: " + file);
			} else {
				fileName = DownloadHelper.getFileName(playlistEntry, "ogg");
				file = new File(trackPath, fileName);
				if (file.exists()) {
					path = file.getAbsolutePath();
					MATLog.i(Valnovel_Test_P2.TAG, "Playing from local file: " + file);
				}
			}
		}
		return path;
	}

	/**
	 * Tells the listener the track changed before setup, falls back to the entry's stream address
	 * when no local file exists, and wires every callback to the captured player p so each checks
	 * its own entry.
	 */
	private InternalMediaPlayer build(PlaylistEntry playlistEntry) {
		InternalMediaPlayer player = new InternalMediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.playlistEntry = playlistEntry;

		if (mPlayerEngineListener != null) { // 当前选择的视频改变
			mPlayerEngineListener.onTrackChanged(playlistEntry);
		}

		String path = getTrackPath(playlistEntry);

		if (path == null) {
			path = playlistEntry.getTrack().getStream();
		}

		// An empty path stops the engine, which also releases any current player and reports
		// onTrackStop, and build returns null.
		if (path.length() == 0) {

			stop();
			player = null;
		} else {
			try {
				player.setDataSource(path);
				final InternalMediaPlayer p = player;
				player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						// A finished track's saved progress is reset to 0 under its track id.
						Valnovel_Test_P2.videoProgressMap.put(p.playlistEntry.getTrack().getId(), 0);
						// Same boundary rule as next, but applied whether or not a listener is
						// set.
						if (mPlaylist.isLastTrackOnList()
								&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT
								&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT
								&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT_ALL) {
							if (mPlayerEngineListener != null) {
								// 超出列表边界
								mPlayerEngineListener.onPlayOutOfBounds();
							}
							stop();
						} else {
							if (Valnovel_Test_P2.getInstance().getmVisualizer() != null) {
								Valnovel_Test_P2.getInstance().getmVisualizer().setEnabled(false);
							}
							next();
						}
					}
				});

				player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						p.preparing = false;
						// A player whose entry is no longer selected neither reports its duration
						// nor starts.
						if (mPlaylist.getSelectedTrack() == p.playlistEntry) {
							// A duration of 0 is not reported.
							if ((mPlayerEngineListener != null) && (mp.getDuration() != 0)) {
								mPlayerEngineListener.onPrepared(mp.getDuration());
							}
							if (p.playAfterPrepare) {
								p.playAfterPrepare = false;
								play(false);
							}
						}
					}
				});

				player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						if (percent < 100) {
							MATLog.d(Valnovel_Test_P2.TAG, "buffer percent %" + percent);
						}
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackBuffering(percent);
						}
					}
				});
				// The listener must be set through setOnInfoListener before build to reach this
				// player.
				player.setOnInfoListener(onInfoListener);
				player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						isSeekCompleted = true;
					}
				});

				player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						MATLog.w(Valnovel_Test_P2.TAG, "PlayerEngineImpl fail, what (" + what + ") extra (" + extra
								+ ")");

						boolean handled = false;
						// Returning true marks the error handled, so MediaPlayer does not go on to
						// call the completion listener.
						if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
							handled = true;
							if (mPlayerEngineListener != null) {
								mPlayerEngineListener.onTrackStreamError();
							}
							stop();
						} else if (what == -1) {
							long now = System.currentTimeMillis();
							if ((now - mLastFailTime) > FAIL_TIME_FRAME) {
								mTimesFailed = 1;
								mLastFailTime = now;
								MATLog.w(Valnovel_Test_P2.TAG, "PlayerEngineImpl " + mTimesFailed
										+ " fail within FAIL_TIME_FRAME");
							} else {
								mTimesFailed++;
								if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
									MATLog.w(Valnovel_Test_P2.TAG,
											"PlayerEngineImpl too many fails, aborting playback");

									if (mPlayerEngineListener != null) {
										mPlayerEngineListener.onTrackStreamError();
									}
									handled = true;
									stop();
								}
							}
						}
						return handled;
					}
				});

				MATLog.i(Valnovel_Test_P2.TAG, "Player [preparing] " + player.playlistEntry.getTrack().getName());
				// Set before prepareAsync so a play call during preparation sets playAfterPrepare
				// instead of starting.
				player.preparing = true;
				player.prepareAsync();
				return player;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// After a setup exception the listener has already been told of the change, but build
			// returns null.
			player = null;
		}
		return player;
	}

	@Override
	public Playlist getPlaylist() {
		return this.mPlaylist;
	}

	@Override
	public boolean isPlaying() {
		// A player still preparing counts as not playing.
		return (mCurrentMediaPlayer != null) && !mCurrentMediaPlayer.preparing && mCurrentMediaPlayer.isPlaying();
	}

	@Override
	public void setListener(PlayerEngineListener listener) {
		this.mPlayerEngineListener = listener;
	}

	@Override
	public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
		// Requires an open playlist.
		mPlaylist.setPlaylistPlaybackMode(aMode);
	}

	@Override
	public Playlist.PlaylistPlaybackMode getPlaybackMode() {
		return mPlaylist.getPlaylistPlaybackMode();
	}

	@Override
	public void forward(int time) {
		// time is in milliseconds; unlike seekTo, this does not clear isSeekCompleted.
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() + time);
	}

	@Override
	public void rewind(int time) {
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() - time);
	}

	@Override
	public void prevList() {
		// openPlaylist stores the current list as previous, so repeated calls switch back and
		// forth between two lists.
		if (prevPlaylist != null && prevPlaylist != null) {
			openPlaylist(prevPlaylist);
		}
	}

	/**
	 * Carries its entry and the two flags through which play and onPrepared hand off the start.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public PlaylistEntry playlistEntry;
		public boolean preparing = false; // 正在准备播放
		public boolean playAfterPrepare = false; // 准备完毕后进行播放
	}

	@Override
	public boolean isStop() {

		return mCurrentMediaPlayer == null;
	}

	@Override
	public int getCurrentPosition() {
		return mCurrentMediaPlayer != null ? mCurrentMediaPlayer.getCurrentPosition() : 0;
	}

	/**
	 * Registers this engine as the surface callback, so creating the surface triggers play; play
	 * and resizing need this to have been called.
	 */
	public void setDisPlay(SurfaceView surfaceview) {
		this.surfaceView = surfaceview;
		surfaceHolder = surfaceView.getHolder();
		surfaceHolder.addCallback(this);
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
		this.onInfoListener = onInfoListener;
	}

	/**
	 * Marks a seek as pending until the seek-complete callback, which blocks pause meanwhile.
	 */
	public void seekTo(int seekTo) {
		if (mCurrentMediaPlayer != null) {
			mCurrentMediaPlayer.seekTo(seekTo);
			isSeekCompleted = false;
		}
	};

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {
		if (mCurrentMediaPlayer != null) {
			// Reattaches the current player to the changed surface.
			mCurrentMediaPlayer.setDisplay(surfaceholder);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		// With no playlist open this only passes the current player to the application instance.
		play(false);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {

	}

	/**
	 * Same fit as adjustPlayerView but against the given size and needs a current player: a
	 * 640x480 video on 1920x1080 gives 0.75 > 0.5625, so height 1080 and width 1440.
	 */
	public void changeSurfaceSize(int screenW, int screenH) {
		int videoHeight = mCurrentMediaPlayer.getVideoHeight();
		int videoWidth = mCurrentMediaPlayer.getVideoWidth();
		if (videoHeight != 0 && videoWidth != 0) {
			RelativeLayout.LayoutParams lp = null;
			if ((float) videoHeight / videoWidth > (float) screenH / screenW) {// 等比率缩放，height较小
				lp = new RelativeLayout.LayoutParams((screenH) * videoWidth / videoHeight, (screenH));

			} else {
				lp = new RelativeLayout.LayoutParams(screenW, screenW * videoHeight / videoWidth);
			}
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			surfaceView.setLayoutParams(lp);
		}

	}

	@Override
	public boolean isPause() {
		// True for any existing player that is not playing, including one still preparing or
		// finished.
		return mCurrentMediaPlayer != null && !mCurrentMediaPlayer.isPlaying();
	}

	/**
	 * Kept apart from mHandler so stop can clear pending moves without touching the progress loop.
	 */
	private Handler delay2sHandler = new Handler();
}
