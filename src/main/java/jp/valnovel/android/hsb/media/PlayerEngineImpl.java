/*
 * Plays the selected entry of a Playlist through one MediaPlayer subclass at a time. The audio is
 * read through a local NIOHttpProxy URL, and progress, buffering, errors and track changes go to a
 * PlayerEngineListener. play() builds a player when none exists or the selection has changed, and
 * build() starts asynchronous preparation; the prepared callback calls play() again so the start
 * happens once preparation ends. next() and prev() move the selection after a 2-second delay,
 * unless the list has ended in a non-repeating mode. Completion and error callbacks feed back into
 * play(), next() or stop(), and in the music model the effector manager is recreated with each
 * player and shared through Valnovel_Test_P2.
 */
package jp.valnovel.android.hsb.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.valnovel.android.hsb.MATConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.api.Playlist;
import jp.valnovel.android.hsb.api.Playlist.PlaylistPlaybackMode;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.media.effect.EffectorManager;
import jp.valnovel.android.hsb.util.DownloadHelper;
import jp.valnovel.android.hsb.util.HSBSoundPool;
import jp.valnovel.android.hsb.util.MATLog;

/**
 * Audio backend that could play in-cloud and on-memory music files.
 */
public class PlayerEngineImpl implements PlayerEngine {
	/**
	 * In the case of failed connection, number of retries that is acceptable.
	 */
	private static final int ACCEPTABLE_FAIL_NUMBER = 2;

	/**
	 * In time less than FAIL_TIME_FRAME, if connection failed, the failure will
	 * be treated as duplicate failure caused by the same error that cannot be
	 * recovered.
	 */
	private static final long FAIL_TIME_FRAME = 1000;

	/**
	 * Effector management
	 */
	private EffectorManager mEfManager = null;

	/**
	 * Current playlist that the Player is playing or have loaded previously.
	 */
	private Playlist mPlaylist = null;

	/**
	 * Playlist that have been played previously.
	 */
	private Playlist prevPlaylist = null;

	/**
	 * Whether the next prev or next operation selects another track even in
	 * repeat mode.
	 */
	private boolean forceSelect = false;

	/**
	 * Listener registered with this instance so it can notify events.
	 */
	private PlayerEngineListener mPlayerEngineListener;

	/**
	 * Audio backend that performs the actual work.
	 */
	private InternalMediaPlayer mCurrentMediaPlayer;

	/**
	 * Set by play() from its isAlarm argument and reused by the prepared callback, so a play
	 * started as an alarm still gets the sound and the 5-second wait once preparation finishes.
	 */
	boolean playBeginSound = false;

	/**
	 * Set by the error listener while failures stay within ACCEPTABLE_FAIL_NUMBER; the completion
	 * callback that follows then calls play(false) on the same selection instead of advancing, and
	 * clears the flag.
	 */
	boolean errorPlayMore = false;

	/**
	 * MediaPlayer tagged with the entry it was built for, so play() can tell whether the selection
	 * has changed; preparing is true from prepareAsync() until onPrepared, and playAfterPrepare
	 * records a play request made in that window.
	 */
	private class InternalMediaPlayer extends MediaPlayer {
		public PlaylistEntry playlistEntry;
		public boolean preparing = false;
		public boolean playAfterPrepare = false;
	}

	/**
	 * Whether the next prev or next operation selects another track even in
	 * repeat mode.
	 * 
	 * @param force
	 *            true to select another track, false to keep repeat mode.
	 */
	public void setForceSelect(boolean force) {
		forceSelect = force;
	}

	/**
	 * Reports the position in whole seconds once a second while playing, e.g. 65432 ms gives 65;
	 * with no listener set it stops rescheduling itself.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			if (mPlayerEngineListener != null) {
				if ((mCurrentMediaPlayer != null && mCurrentMediaPlayer
						.isPlaying())) {
					int track_progress = mCurrentMediaPlayer
							.getCurrentPosition() / 1000;
					mPlayerEngineListener.onTrackProgress(track_progress);
				}
				// Reposts even while paused or preparing, so progress reports resume without
				// another play() call.
				mHandler.postDelayed(this, 1000);
			}
		};
	};

	/**
	 * In the event of errors and connection failures, time of last fail.
	 */
	private long mLastFailTime = 0;

	/**
	 * In the event of errors and connection failures, number of fails.
	 */
	private long mTimesFailed = 0;

	/**
	 * Handler used to update the current time.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Handler used to delay operation.
	 */
	private Handler delay2sHandler = new Handler();

	/**
	 * Obtained anew on each play() call and closed by next() and stop(); build() needs it to turn
	 * a track path into a local URL.
	 */
	private NIOHttpProxy nioproxy;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void next() {
			// The proxy is closed at once; the delayed play() below obtains it again through
			// NIOHttpProxy.getProxy().
			closeNIOProxy();
			if (mPlaylist != null) {
				// At the last track in a mode with no kind of repeat, playback stops and the
				// listener is told it ran out of bounds; with no listener set this branch is never
				// taken and the delayed move runs instead.
				if (mPlayerEngineListener != null && mPlaylist != null
						&& mPlaylist.isLastTrackOnList()
						&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.REPEAT
						&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.SHUFFLE_AND_REPEAT
						&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.REPEAT_ALL
						&& mPlaylist.getPlaylistPlaybackMode()!=PlaylistPlaybackMode.SHUFFLE_REPEAT_ONE) {
					stop();
					mPlayerEngineListener.onPlayOutOfBounds();
				} else {
					delay2sHandler.postDelayed(new Runnable() {
						public void run() {
							if (mPlaylist != null) {
								// In REPEAT and SHUFFLE_REPEAT_ONE the selection stays put and the
								// same track is replayed, unless forceSelect was set; the flag is
								// cleared after this one use.
								if (mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.REPEAT
										&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.SHUFFLE_REPEAT_ONE
										|| forceSelect) {
									mPlaylist.selectNext();
								} else {
									MATLog.d(Valnovel_Test_P2.TAG,"repeat mode");
								}
								// play() compares the player's entry with the new selection and
								// rebuilds the player when they differ.
								play(false);
								forceSelect = false;
							}
						}
					}, 2000);

				}
			}
	}

	@Override
	public void openPlaylist(Playlist playlist) {

		// A null or empty playlist clears the current one but leaves prevPlaylist as it was.
		if (playlist == null || playlist.isEmpty()) {
			mPlaylist = null;
		} else {
			// The cheer effect stops whenever the previous and current playlists differ; the
			// current one then becomes the previous one, which prevList() reopens.
			if(prevPlaylist != mPlaylist ){
				if(mEfManager != null){
					mEfManager.stopCheer();
				}
			}
			prevPlaylist = mPlaylist;
			mPlaylist = playlist;
		}
	}

	@Override
	public void pause() {
		if (mCurrentMediaPlayer != null) {
			// During preparation the pending start is cancelled instead of calling
			// MediaPlayer.pause(), which needs a prepared player.
			if (mCurrentMediaPlayer.preparing) {
				mCurrentMediaPlayer.playAfterPrepare = false;
			} else {
				if (mCurrentMediaPlayer.isPlaying()) {
					mCurrentMediaPlayer.pause();
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackPause();
					}
				}
			}
		}
	
	}

	@Override
	public void play(boolean isAlarm) {
		playBeginSound = isAlarm;
		// Nothing happens at all unless the listener's onTrackStart() returns true.
		if (mPlayerEngineListener.onTrackStart()) {
			if (mPlaylist != null) {
				try {
					// Failing to get the proxy ends play() before any player is built, since
					// build() needs the proxy for the data source URL.
					nioproxy = NIOHttpProxy.getProxy();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				// The first play builds a player and, in the music model, a fresh effector manager
				// bound to it; in other models the shared manager is cleared.
				if (mCurrentMediaPlayer == null) {
					mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
					if (mEfManager != null) {
						mEfManager.clear();
						mEfManager = null;
					}
					if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
						mEfManager = EffectorManager
								.create(mCurrentMediaPlayer);
						Valnovel_Test_P2.getInstance().setMyEffectorManager(
								mEfManager);
					} else {
						Valnovel_Test_P2.getInstance().setMyEffectorManager(null);
					}
				}
				if (mCurrentMediaPlayer != null) {
					// When the selection differs from the player's entry, for example after
					// next(), prev(), skipTo() or a new playlist, the old player is released and a
					// new one is built the same way.
					if (mCurrentMediaPlayer.playlistEntry != mPlaylist
							.getSelectedTrack()) {
						MATLog.d(Valnovel_Test_P2.TAG,"+++ reset media player");
						cleanUp();
						mCurrentMediaPlayer = build(mPlaylist
								.getSelectedTrack());
						if (mEfManager != null) {
							mEfManager.clear();
							mEfManager = null;
						}
						if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
							mEfManager = EffectorManager
									.create(mCurrentMediaPlayer);
							Valnovel_Test_P2.getInstance().setMyEffectorManager(
									mEfManager);
						} else {
							Valnovel_Test_P2.getInstance().setMyEffectorManager(
									null);
						}
					}

				}
				// build() returns null when the track has no path or setup threw, so play() stops
				// here.
				if (mCurrentMediaPlayer == null) {
					return;
				}
				// While preparing, only the request is stored; onPrepared calls play() again and
				// reaches the start branch below.
				if (mCurrentMediaPlayer.preparing) {
					mCurrentMediaPlayer.playAfterPrepare = true;
				} else {
					if (!mCurrentMediaPlayer.isPlaying()) {
						MATLog.i(Valnovel_Test_P2.TAG,
								"Player [playing] "
										+ mCurrentMediaPlayer.playlistEntry
												.getTrack().getName());
						Valnovel_Test_P2.getInstance();
						
						// Removing before posting keeps a single progress task however often
						// play() is called.
						mHandler.removeCallbacks(mUpdateTimeTask);
						mHandler.postDelayed(mUpdateTimeTask, 1000);
						// For an alarm, a sound-pool sound plays first and start plus cheer follow
						// 5000 ms later; stop() only clears delay2sHandler, so this task can still
						// run after the player was released, hence the null check.
						if (isAlarm) {
							HSBSoundPool.INSTANCE
									.play(HSBSoundPool.SOUND_OF_M_RADIO_BEFORE_PLAY);
							mHandler.postDelayed(new Runnable() {
								public void run() {
									if (mCurrentMediaPlayer != null) {
										mCurrentMediaPlayer.start();
									}
									if (mEfManager != null) {
										mEfManager.playCheer();
									}
								};
							}, 5000);
						} else {
							mCurrentMediaPlayer.start();
							if (mEfManager != null) {
								mEfManager.playCheer();
							}
						}
					}
				}
			}
			// Publishes the current player, possibly null, in the music model whenever
			// onTrackStart() returned true, even with no playlist open.
			if (MATConfig.currentModel == MATConfig.MUSIC_MODEL) {
				Valnovel_Test_P2.getInstance().setMyCurrentMedia(
						mCurrentMediaPlayer);
			} else {
				Valnovel_Test_P2.getInstance().setMyCurrentMedia(null);
			}
		}
	}

	@Override
	public synchronized void prev() {
		// Same out-of-bounds rule as next(), tested at the first track; the proxy is not closed
		// here.
		if (mPlaylist != null) {
			if (mPlayerEngineListener != null && mPlaylist != null
					&& mPlaylist.isFirstTrackOnList()
					&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.REPEAT
					&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.SHUFFLE_AND_REPEAT
					&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.REPEAT_ALL 
					&& mPlaylist.getPlaylistPlaybackMode()!=PlaylistPlaybackMode.SHUFFLE_REPEAT_ONE) {
				stop();
				mPlayerEngineListener.onPlayOutOfBounds();
			} else {
				delay2sHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (mPlaylist != null) {
							if (mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.REPEAT
									&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.SHUFFLE_REPEAT_ONE
									|| forceSelect) {
								// Reached in SHUFFLE_REPEAT_ONE only when forceSelect is set, and
								// then moves forward with selectNext() rather than back.
								if(mPlaylist.getPlaylistPlaybackMode()==PlaylistPlaybackMode.SHUFFLE_REPEAT_ONE){
									mPlaylist.selectNext();
								}else{
									mPlaylist.selectPrev();
								}
								
							} else {
								MATLog.d(Valnovel_Test_P2.TAG,"repeat mode");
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
	public void skipTo(int idx) {
		// Needs an open playlist; play() rebuilds the player because the selected entry changes.
		mPlaylist.select(idx);
		play(false);
	}

	@Override
	public void stop() {
		// Cancels pending next() and prev() moves; the progress task and the alarm delay on
		// mHandler are left alone.
		delay2sHandler.removeCallbacksAndMessages(null);
		if (mEfManager != null) {
			mEfManager.stopCheer();
		}
		cleanUp();
		if (mPlayerEngineListener != null) {
			mPlayerEngineListener.onTrackStop();
		}
		closeNIOProxy();
	}

	/**
	 * Closes and nulls the proxy, so a second call does nothing.
	 */
	private void closeNIOProxy(){
		if(nioproxy != null){
			nioproxy.close();
			nioproxy = null;
		}
	}
	
	/**
	 * Clean up audio backend.
	 */
	private void cleanUp() {
		// MediaPlayer.stop() throws IllegalStateException in some states; it is ignored, and the
		// finally block always releases the player and nulls it, which makes isStop() true.
		if (mCurrentMediaPlayer != null) {
			try {
				mCurrentMediaPlayer.stop();
				if (mEfManager != null) {
					mEfManager.clear();
					mEfManager = null;
					Valnovel_Test_P2.getInstance().setMyEffectorManager(null);
				}
			} catch (IllegalStateException e) {
				// nothing
			} finally {
				mCurrentMediaPlayer.release();
				mCurrentMediaPlayer = null;
			}
		}
	}

	/**
	 * Get local path of music file.
	 * 
	 * @param playlistEntry
	 *            The music file must belong to this playlistEntry
	 * @return file path, null if none.
	 */
	public String getTrackPath(PlaylistEntry playlistEntry) {

		// Looks for a downloaded .mp3 and then a .ogg in the download directory; null when neither
		// exists, so build() falls back to the stream URL.
		String trackPath = null;
		if (playlistEntry != null) {
			// directory on SD card to put downloaded MP3 files
			String sdPath = DownloadHelper.getAbsolutePath(playlistEntry,
					DownloadHelper.getDownloadPath());

			String filename = DownloadHelper.getFileName(playlistEntry,
					"mp3");
			File file_mp3 = new File(sdPath, filename);
			if (file_mp3 != null && file_mp3.exists()) {
				trackPath = file_mp3.getAbsolutePath();
				Log.i(Valnovel_Test_P2.TAG, "Playing from local file: "
						+ file_mp3);
			} else {
				String filename_ogg = DownloadHelper.getFileName(
						playlistEntry, "ogg");
				File file_ogg = new File(sdPath, filename_ogg);
				if (file_ogg != null && file_ogg.exists()) {
					trackPath = file_ogg.getAbsolutePath();
					MATLog.i(Valnovel_Test_P2.TAG, "Playing from local file: "
							+ file_ogg);
				}
			}

		}
		return trackPath;
	}

	/**
	 * Build audio backend and associate it with specific music file.
	 * 
	 * @param playlistEntry
	 *            The music file belong to this playlistEntry
	 * @return Audio backend, null if it could not be set up.
	 */
	private InternalMediaPlayer build(final PlaylistEntry playlistEntry) {
		final InternalMediaPlayer player = new InternalMediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		String trackPath = getTrackPath(playlistEntry);
		if (trackPath == null) {
			// Without a local file the track's stream URL is used.
			trackPath = playlistEntry.getTrack().getStream();
		}
		// An empty path tells the listener of the track change, stops playback and returns null.
		if (trackPath.length() == 0) {
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackChanged(mPlaylist
						.getSelectedTrack());
			}
			stop();
			return null;
		}
		try {
			// Every "https" in the path becomes "http" before the path goes to the proxy.
			if (trackPath.contains("https")) {
				trackPath = trackPath.replace("https", "http");
			}

			// The player reads from the proxy's local URL, never from the path directly.
			String url = nioproxy.getLocalURL(trackPath);
			player.setDataSource(url);
			player.playlistEntry = playlistEntry;

			player.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					MATLog.w(Valnovel_Test_P2.TAG, "play engine onCompletion");
					// A retry flagged by the error listener replays the same entry; otherwise the
					// last track in a non-repeating mode notifies out-of-bounds and then stops,
					// and any other case turns off the visualizer and calls next().
					if (errorPlayMore) {
						play(false);
						forceSelect = false;
					} else if (mPlaylist.isLastTrackOnList()
							&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.REPEAT
							&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.SHUFFLE_AND_REPEAT
							&& mPlaylist.getPlaylistPlaybackMode() != PlaylistPlaybackMode.REPEAT_ALL
							&& mPlaylist.getPlaylistPlaybackMode()!=PlaylistPlaybackMode.SHUFFLE_REPEAT_ONE) {
						
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onPlayOutOfBounds();
						}
						stop();
					} else {
						if(Valnovel_Test_P2.getInstance().getmVisualizer()!=null){
							Valnovel_Test_P2.getInstance().getmVisualizer().setEnabled(false);
						}
						
						next();
					}
					errorPlayMore = false;
				}
			});

			player.setOnPreparedListener(new OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					// Cleared first so the play() call below reaches the start branch.
					player.preparing = false;
					// A player whose entry is no longer selected ignores its own preparation.
					if (mPlaylist.getSelectedTrack() == player.playlistEntry) {
						if (player.playAfterPrepare) {
							player.playAfterPrepare = false;
							play(playBeginSound);
							// The duration is reported only when a play was pending and the
							// duration is nonzero.
							if (mPlayerEngineListener != null
									&& mp.getDuration() != 0) {
								mPlayerEngineListener.onPrepared(mp
										.getDuration());
							}
						}
					}
				}
			});

			player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
				@Override
				public void onBufferingUpdate(MediaPlayer mp, int percent) {
					// Only percentages below 100 are logged; every value reaches the listener.
					if (percent < 100) {
						MATLog.d(Valnovel_Test_P2.TAG,
								"buffer percent %" + percent);
					}
					if (mPlayerEngineListener != null) {
						mPlayerEngineListener.onTrackBuffering(percent);
					}
				}
			});

			player.setOnErrorListener(new OnErrorListener() {
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) {
					MATLog.w(Valnovel_Test_P2.TAG,
							"PlayerEngineImpl fail, what (" + what + ") extra ("
									+ extra + ")");
					MATLog.w("zcp", "what\uff1a" + what + " extra: " + extra);
					boolean ret = false;
					// MEDIA_ERROR_UNKNOWN stops playback at once and returns true, so MediaPlayer
					// does not call the completion listener.
					if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
						
						if (mPlayerEngineListener != null) {
							mPlayerEngineListener.onTrackStreamError();
						}
						stop();
						ret = true;
					} else if (what == -1) {
						long now = System.currentTimeMillis();
						if ((now - mLastFailTime) > FAIL_TIME_FRAME) {
							// happened long ago, assume it was something
							// different
							mTimesFailed = 1;
							mLastFailTime = now;
							MATLog.w(Valnovel_Test_P2.TAG,
									"PlayerEngineImpl " + mTimesFailed
											+ " fail within FAIL_TIME_FRAME");
							MATLog.w("zcp", "mTimesFailed: " + mTimesFailed);
						} else {
							// increase fail counter
							mTimesFailed++;
							if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
								// track is declared lost after
								// ACCEPTABLE_FAIL_NUMBER failed attempts to play
								// it
								MATLog.w(
										Valnovel_Test_P2.TAG,
										"PlayerEngineImpl too many fails, aborting playback");
								if (mPlayerEngineListener != null) {
									mPlayerEngineListener
											.onTrackStreamError();
								}
								MATLog.w("zcp", "mTimesFailed: "
										+ mTimesFailed);
								stop();
								ret = true;
								return ret;
							}
						}
					} else {
						// Other codes count without any time window; the count is shared with the
						// -1 branch, which alone resets it. From 0, two failures set errorPlayMore
						// for a replay and the third aborts.
						mTimesFailed++;
						MATLog.w("zcp", "mTimesFailed: " + mTimesFailed);
						if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
							// track is declared lost after ACCEPTABLE_FAIL_NUMBER
							// failed attempts to play it
							errorPlayMore = false;
							MATLog.w(Valnovel_Test_P2.TAG,
									"PlayerEngineImpl too many fails, aborting playback");
							if (mPlayerEngineListener != null) {
								mPlayerEngineListener.onTrackStreamError();
							}
							stop();
							ret = true;
							return ret;
						} else {
							errorPlayMore = true;
						}
					}
					// False lets MediaPlayer call the completion listener, which then replays or
					// advances depending on errorPlayMore.
					return ret;
				}
			});
			MATLog.i(Valnovel_Test_P2.TAG, "Player [buffering] "
					+ player.playlistEntry.getTrack().getName());
			// Set before prepareAsync() so that play() calls made before onPrepared only record
			// playAfterPrepare.
			player.preparing = true;
			player.prepareAsync();

			// The listener learns of the new track as soon as preparation has started.
			if (mPlayerEngineListener != null) {
				mPlayerEngineListener.onTrackChanged(mPlaylist
						.getSelectedTrack());
			}
			return player;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Playlist getPlaylist() {
		return mPlaylist;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPlaying() {
		boolean ret = false;

		if (mCurrentMediaPlayer != null) {
			// A preparing player counts as not playing without asking MediaPlayer.
			if (!mCurrentMediaPlayer.preparing) {
				ret = mCurrentMediaPlayer.isPlaying();
			}
		}

		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isPause() {
		// True with no player at all; false while preparing or playing, so a stopped engine also
		// counts as paused.
		boolean ret = true;

		if (mCurrentMediaPlayer != null) {
			if (mCurrentMediaPlayer.preparing) {
				ret = false;
			} else {
				if (mCurrentMediaPlayer.isPlaying()) {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setListener(PlayerEngineListener listener) {
		mPlayerEngineListener = listener;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPlaybackMode(PlaylistPlaybackMode aMode) {
		// Needs an open playlist; the mode is stored on the playlist itself.
		mPlaylist.setPlaylistPlaybackMode(aMode);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public PlaylistPlaybackMode getPlaybackMode() {
		return mPlaylist.getPlaylistPlaybackMode();
	}

	@Override
	public void forward(int ms) {
		// Seeks relative to the current position in milliseconds; needs a player.
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition()
				+ ms);
	}

	@Override
	public void rewind(int ms) {
		mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition()
				- ms);
	}

	@Override
	public void prevList() {
		// Swaps the two playlists: with A then B opened, prevList() reopens A and B becomes the
		// previous one.
		if (prevPlaylist != null) {
			openPlaylist(prevPlaylist);
			play(false);
		}
	}

	@Override
	public boolean isStop() {
		// True from cleanUp() until the next successful build.
		return mCurrentMediaPlayer == null;
	}

	@Override
	public int getCurrentPosition() {
		// Milliseconds, or 0 with no player.
		return mCurrentMediaPlayer != null ? mCurrentMediaPlayer
				.getCurrentPosition() : 0;
	}
}
