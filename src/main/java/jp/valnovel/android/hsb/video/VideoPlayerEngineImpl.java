/*
 * Drives video playback of a playlist through one Android MediaPlayer that draws onto a
 * SurfaceView. play() either reuses the current player or builds one for the selected entry. If
 * the entry has a stream URL, the player is prepared asynchronously; if not, the URL is first
 * resolved on a worker thread and play() is retried through a handler. Navigation (next, prev,
 * natural completion and some errors) moves the playlist selection according to its playback mode,
 * then releases the player so that play() builds one for the new selection. The current player,
 * its preparing flags and forceSelect are shared between these callbacks and the navigation
 * methods, and a listener must be set before play() runs.
 */
package jp.valnovel.android.hsb.video;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.dto.VideoApiData;
import jp.valnovel.android.hsb.media.PlayerEngine;
import jp.valnovel.android.hsb.media.PlayerEngineListener;
import jp.valnovel.android.hsb.util.DownloadHelper;
import jp.valnovel.android.hsb.util.MATHelper;
import jp.valnovel.android.hsb.util.MATLog;

public class VideoPlayerEngineImpl implements PlayerEngine {

	/**
	 * Current playlist; null until a non-empty playlist is opened, and set back to null when an
	 * empty one is opened.
	 */
	private Playlist mPlaylist = null;
	/**
	 * The playlist that was replaced by the last non-empty openPlaylist call; prevList reopens it.
	 */
	private Playlist prevPlaylist = null;
	private PlayerEngineListener mPlayerEngineListener;
	/**
	 * The single active player; null after stop, when the surface was not valid at build time, or
	 * while a stream URL is still being resolved.
	 */
	private InternalMediaPlayer mCurrentMediaPlayer;
	/**
	 * When true, the next call to next() or prev() moves the selection even in single-track REPEAT
	 * mode; it is set after an unknown media error and cleared after each navigation.
	 */
	private boolean forceSelect = false;

	private SurfaceHolder surfaceHolder;

	public VideoPlayerEngineImpl(SurfaceView surfaceView) {
		super();
		surfaceHolder = surfaceView.getHolder();

		surfaceHolder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceCreated(SurfaceHolder holder) {

				// build refuses to create a player without a valid surface, so playback begins
				// once the surface exists: the holder is attached to any existing player and
				// play() builds or starts one.
				if (mCurrentMediaPlayer != null) mCurrentMediaPlayer.setDisplay(holder);
				play(false);

			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				Log.v("Surface Change:::", "surfaceChanged called");

			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				Log.v("Surface Destory:::", "surfaceDestroyed called");

			}
		});

		// Older Android versions need a push-buffer surface for MediaPlayer video output; newer
		// versions set the type automatically.
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

	}

	public void setForceSelect(boolean b) {
		forceSelect = b;
	}

	/**
	 * A MediaPlayer that also carries the entry it was built for. preparing is true between
	 * prepareAsync and onPrepared; playAfterPrepare records a play request that arrived during
	 * that window.
	 */
	private class InternalMediaPlayer extends MediaPlayer {

		public PlaylistEntry playlistEntry;
		public boolean preparing = false;
		public boolean playAfterPrepare = false;

	}

	@Override
	public void next() {
		if (mPlaylist != null) {
			// At the last track, only the non-repeating modes stop and report out of bounds;
			// REPEAT, SHUFFLE_AND_REPEAT and REPEAT_ALL go on to advance.
			if (mPlaylist.isLastTrackOnList() && mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT
					&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT
					&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT_ALL) {
				stop();
				if (mPlayerEngineListener != null) mPlayerEngineListener.onPlayOutOfBounds();
			} else {
				// In REPEAT mode the selection stays put, and releasing the player makes play()
				// build a fresh one for the same entry, which restarts it; forceSelect overrides
				// this so that a failing track is skipped rather than retried.
				if (mPlaylist.getPlaylistPlaybackMode() == Playlist.PlaylistPlaybackMode.REPEAT && !forceSelect) {
					MATLog.d(Valnovel_Test_P2.TAG, "repeat mode");
					cleanUp();
				} else {
					mPlaylist.selectNext();
				}

				// forceSelect is cleared after play, so it affects only this one navigation step.
				play(false);
				forceSelect = false;
			}
		}
	}

	@Override
	public void prev() {
		if (mPlaylist != null) {
			// Same bounds rule as next(), applied to the first track.
			if (mPlaylist.isFirstTrackOnList() && mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT
					&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT
					&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT_ALL) {
				stop();
				if (mPlayerEngineListener != null) mPlayerEngineListener.onPlayOutOfBounds();
			} else {
				if (mPlaylist.getPlaylistPlaybackMode() == Playlist.PlaylistPlaybackMode.REPEAT && !forceSelect) {
					MATLog.d(Valnovel_Test_P2.TAG, "repeat mode");
					cleanUp();
				} else {
					mPlaylist.selectPrev();
				}
				play(false);
				forceSelect = false;
			}
		}
	}

	@Override
	public void openPlaylist(Playlist playlist) {

		// An empty playlist clears the current one without saving it as previous, so prevList
		// still returns to the last non-empty list.
		if (!playlist.isEmpty()) {

			prevPlaylist = mPlaylist;

			mPlaylist = playlist;
		} else {
			mPlaylist = null;
		}
	}

	public void pause() {
		if (mCurrentMediaPlayer != null) {
			// A player that is still preparing cannot be paused yet; clearing playAfterPrepare
			// stops onPrepared from starting it.
			if (mCurrentMediaPlayer.preparing) {
				mCurrentMediaPlayer.playAfterPrepare = false;
			} else {
				if (mCurrentMediaPlayer.isPlaying()) {
					mCurrentMediaPlayer.pause();
					if (mPlayerEngineListener != null) mPlayerEngineListener.onTrackPause();
				}
			}
		}
	}

	public void play(boolean copyToSd) {
		// The listener can veto playback by returning false. It is called before any null check,
		// so a listener must already be set.
		if (mPlayerEngineListener.onTrackStart() == false) return;
		if (mPlaylist != null) {
			// build2 may return null (invalid surface, empty path, or URL resolution in progress).
			// Nothing plays then; the retry comes from surfaceCreated or from the resolver's
			// handler message.
			if (mCurrentMediaPlayer == null) {
				mCurrentMediaPlayer = build2(mPlaylist.getSelectedTrack());

			}

			if (mCurrentMediaPlayer != null) {
				// Reference comparison: if the selection has moved since this player was built,
				// the old player is released and a new one is built for the new entry.
				if (mCurrentMediaPlayer.playlistEntry != mPlaylist.getSelectedTrack()) {

					MATLog.d("", "+++ reset media player");

					cleanUp();

					mCurrentMediaPlayer = build2(mPlaylist.getSelectedTrack());

				}
			}

			if (mCurrentMediaPlayer != null) {
				// start may not be called during preparation, so the request is deferred through
				// playAfterPrepare and replayed by onPrepared.
				if (!mCurrentMediaPlayer.preparing) {
					if (!mCurrentMediaPlayer.isPlaying()) {
						MATLog.i("", "Player [playing] " + mCurrentMediaPlayer.playlistEntry.getTrack().getName());
						// Removing pending callbacks before posting keeps only one progress ticker
						// running; its first report comes one second after start.
						mHandler.removeCallbacks(mUpdateTimeTask);
						mHandler.postDelayed(mUpdateTimeTask, 1000);

						mCurrentMediaPlayer.start();
					}
				} else {
					mCurrentMediaPlayer.playAfterPrepare = true;
				}
			}
		}
	}

	public void skipTo(int aIndex) {
		// Choosing a different index changes the selected entry, so play() releases the old player
		// and builds one for the new entry.
		mPlaylist.select(aIndex);
		play(false);

	}

	@Override
	public void stop() {
		cleanUp();
		if (mPlayerEngineListener != null) {
			mPlayerEngineListener.onTrackStop();
		}
	}

	private void cleanUp() {
		if (mCurrentMediaPlayer != null) {
			// If stop throws IllegalStateException, the early return still runs the finally block,
			// so the player is released and the field cleared in every case.
			try {
				mCurrentMediaPlayer.stop();
			} catch (IllegalStateException e) {
				return;
			} finally {
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}

		}

	}

	/**
	 * Looks in the download directory for a local copy of the entry, trying the mp3 name before
	 * the ogg name. It returns null when neither file exists or the entry is null; if both files
	 * exist, the mp3 path wins.
	 */
	public String getTrackPath(PlaylistEntry aPlaylistEntry) {
		String mPath = null;
		if (aPlaylistEntry != null) {
			String mAbsolutePath = DownloadHelper.getAbsolutePath(aPlaylistEntry, DownloadHelper.getDownloadPath());
			String mMP3 = DownloadHelper.getFileName(aPlaylistEntry, "mp3");
			File mFileMp3 = new File(mAbsolutePath, mMP3);

			if (mFileMp3.exists()) {
				mPath = mFileMp3.getAbsolutePath();
			} else {
				String mOGG = DownloadHelper.getFileName(aPlaylistEntry, "ogg");
				File mFileOgg = new File(mAbsolutePath, mOGG);
				if (mFileOgg.exists()) {
					mPath = mFileOgg.getAbsolutePath();
				}
			}
		}
		return mPath;
	}

	private InternalMediaPlayer build(PlaylistEntry aPlaylistEntry) {

		// Returning null here leaves no player; surfaceCreated calls play() again once the surface
		// is ready.
		if (surfaceHolder == null || !surfaceHolder.getSurface().isValid()) return null;
		InternalMediaPlayer mediaPlayer = new InternalMediaPlayer();
		mediaPlayer.setDisplay(surfaceHolder);

		// A downloaded file takes precedence over the remote stream URL.
		String mTrackPath = getTrackPath(aPlaylistEntry);
		if (mTrackPath == null) {
			mTrackPath = aPlaylistEntry.getTrack().getStream();
		}
		// An empty path cannot be played. The listener is told about the error and the current
		// selection, and playback stops.
		if (mTrackPath.length() == 0) {
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackStreamError();
				mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
			}

			stop();
			return null;
		}

		try {
			mediaPlayer.setDataSource(mTrackPath);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

			mediaPlayer.playlistEntry = aPlaylistEntry;
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					MATLog.w(Valnovel_Test_P2.TAG, "play engine onCompletion");
					performOnComplete();
				}
			});

			final InternalMediaPlayer player = mediaPlayer;
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					player.preparing = false;
					// Playback starts only if the prepared player still matches the selection and
					// a play was requested; play() then sees preparing as false and calls start.
					// The reported duration is whole seconds plus one, so both 90500 ms and 90000
					// ms give 91.
					if (mPlaylist.getSelectedTrack() == player.playlistEntry && player.playAfterPrepare) {
						player.playAfterPrepare = false;
						play(false);
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onPrepared(mp.getDuration() / 1000 + 1);
						}
					}
				}
			});

			mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					if (percent < 100) MATLog.d(Valnovel_Test_P2.TAG, "buffer percent %" + percent);
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackBuffering(percent);
					}
				}
			});

			mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					MATLog.w(Valnovel_Test_P2.TAG, "PlayerEngineImpl fail, what (" + what + ") extra (" + extra + ")");
					// Unknown errors stop playback, and forceSelect makes performOnComplete move
					// past this track even in REPEAT mode. Returning true marks the error as
					// handled, so no completion callback follows.
					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
						if (mPlayerEngineListener != null) mPlayerEngineListener.onTrackStreamError();
						stop();
						forceSelect = true;
						performOnComplete();
						return true;
					} else if (what == -1) {
						long mCurrentFailTime = System.currentTimeMillis();
						if ((mCurrentFailTime - mLastFailTime) > FAIL_TIME_FRAME) {
							mTimesFailed = 1;
							mLastFailTime = mCurrentFailTime;
							MATLog.w("", "PlayerEngineImpl " + mTimesFailed + " fail within FAIL_TIME_FRAME");

						} else {
							mTimesFailed++;
							if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
								MATLog.w("", "PlayerEngineImpl too many fails, aborting playback");
								if (mPlayerEngineListener != null) mPlayerEngineListener.onTrackStreamError();
								stop();
								return true;
							}
						}
					}
					// Returning false lets MediaPlayer call the completion listener, which then
					// advances through performOnComplete.
					return false;
				}
			});

			MATLog.i("", "Player [buffering] " + mediaPlayer.playlistEntry.getTrack().getName());

			// preparing is set before prepareAsync, so a play() that arrives before onPrepared is
			// deferred instead of calling start.
			mediaPlayer.preparing = true;
			mediaPlayer.prepareAsync();
			if (mPlayerEngineListener != null) mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());

		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return mediaPlayer;
	}

	/**
	 * Runs on natural completion and after unknown errors. At the end of a non-repeating list it
	 * reports and stops; in all other cases it uses next(), which applies the same bounds and
	 * repeat rules.
	 */
	private void performOnComplete() {
		if (mPlaylist.isLastTrackOnList() && mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT
				&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT
				&& mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT_ALL) {

			if (mPlayerEngineListener != null) mPlayerEngineListener.onPlayOutOfBounds();

			stop();
		} else {
			next();
		}
	}

	private void setVideoSizeChangeListener(MediaPlayer aMediaPlayer) {
		aMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			}
		});

	}

	@Override
	public Playlist getPlaylist() {
		return mPlaylist;
	}

	@Override
	public boolean isPlaying() {

		// A preparing player is not queried and counts as not playing.
		if (mCurrentMediaPlayer != null && !mCurrentMediaPlayer.preparing) {
			return mCurrentMediaPlayer.isPlaying();
		}

		return false;
	}

	// Reports playback progress in seconds once per second while a listener is set
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mPlayerEngineListener != null) {
				if (mCurrentMediaPlayer != null) {
					// Positions are truncated to whole seconds, so 61999 ms reports 61; the ticker
					// stops rescheduling once the listener is null.
					mPlayerEngineListener.onTrackProgress(mCurrentMediaPlayer.getCurrentPosition() / 1000);
				}
				mHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Together with FAIL_TIME_FRAME, this aborts playback after more than two -1 errors within one
	 * second of the first.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;
	private static final long FAIL_TIME_FRAME = 1000;

	/**
	 * Created with the no-argument constructor, so play runs on the looper of the thread that
	 * constructed this engine, not on the resolver thread.
	 */
	Handler youtubeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			play(false);
		}
	};

	private long mLastFailTime = 0;
	private long mTimesFailed = 0;
	private Handler mHandler = new Handler();

	@Override
	public void setListener(PlayerEngineListener aPlayerEngineListener) {
		mPlayerEngineListener = aPlayerEngineListener;
	}

	@Override
	public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
		// Requires an open playlist, as does getPlaybackMode.
		mPlaylist.setPlaylistPlaybackMode(aMode);
	}

	@Override
	public Playlist.PlaylistPlaybackMode getPlaybackMode() {
		return mPlaylist.getPlaylistPlaybackMode();
	}

	@Override
	public void forward(int milisec) {
		// Offsets are in milliseconds, and a current player must exist, as it must for rewind and
		// seekTo.
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() + milisec);
	}

	@Override
	public void rewind(int milisec) {
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() - milisec);
	}

	public void seekTo(int sec) {
		// Seconds are converted to milliseconds: 75 becomes 75000.
		mCurrentMediaPlayer.seekTo(sec * 1000);
	}

	@Override
	public void prevList() {
		// openPlaylist saves the current list as previous, so repeated calls switch back and forth
		// between two lists; play() rebuilds the player if the selected entry differs.
		if (prevPlaylist != null) {
			openPlaylist(prevPlaylist);
			play(false);
		}

	}

	private InternalMediaPlayer build2(PlaylistEntry selectedTrack) {
		String videoUrl = selectedTrack.getTrack().getStream();
		// An entry without a stream URL is resolved in the background from its web URL and gives
		// null for now. The resolver stores the URL on the track, so the retried play() takes the
		// build path.
		if (videoUrl == null || videoUrl.isEmpty()) {
			getRealUrl(selectedTrack.getTrack().getWebUrl(), selectedTrack);
			return null;
		} else {
			return build(selectedTrack);
		}
	}

	// Resolves the stream URL in the background, then asks the handler to start playback
	private void getRealUrl(final String oriUrl, final PlaylistEntry playlistEntry) {

		new Thread() {
			@Override
			public void run() {

				// Network call on the worker thread. A non-numeric duration is logged and
				// skipped, and the play message is still sent.
				VideoApiData data = MATHelper.getUrlVideoRTSP2(oriUrl);
				MATLog.d(Valnovel_Test_P2.TAG, data.rtspUrl);
				// Storing the URL on the track lets the later build2 call build the player instead
				// of resolving the URL again.
				playlistEntry.getTrack().setStream(data.rtspUrl);

				if(data.duration !=null){
					try {
						playlistEntry.getTrack().setDuration(Integer.parseInt(data.duration));	
					} catch (NumberFormatException e) {
						MATLog.w(Valnovel_Test_P2.TAG, "invalid duration " + data.duration);
					}
				}
				
				// The message carries no data; the handler only calls play(), which reads the
				// now-filled stream from the track.
				Message msg = Message.obtain();
				VideoPlayerEngineImpl.this.youtubeHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public boolean isStop() {
		// Also true while a URL is being resolved or the surface is not ready, because no player
		// exists then.
		return mCurrentMediaPlayer==null;
	}

	@Override
	public int getCurrentPosition() {
		// Milliseconds, or 0 when there is no player.
		if(this.mCurrentMediaPlayer!=null){
			return (int) mCurrentMediaPlayer.getCurrentPosition();
		}
		return 0;
	}

	@Override
	public boolean isPause() {
		return false;
	}

}
