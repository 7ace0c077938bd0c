// Stand-in for the YouTube player API (YouTubePlayer): the player stand-in. It decodes and shows no
// video; it keeps the list it is told to cue, the current video, and whether it plays, and reports
// loading, loading done and start to the listeners the caller set, after the caller returns.
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class YouTubePlayer {

	public static final int FULLSCREEN_FLAG_CUSTOM_LAYOUT = 1;

	public interface Provider {
	}

	public interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
	}

	public interface OnFullscreenListener {
		void onFullscreen(boolean fullscreen);
	}

	public interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		void onStopped();

		void onBuffering(boolean isBuffering);

		void onSeekTo(int newPositionMillis);
	}

	public interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		void onAdStarted();

		void onVideoStarted();

		void onVideoEnded();

		void onError(ErrorReason reason);
	}

	public enum ErrorReason {
		EMPTY_PLAYLIST,
		NOT_PLAYABLE
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<String> videos = new ArrayList<String>();
	private int index = -1;
	private int cueCount;
	private boolean playing;
	private boolean fullscreen;
	private int fullscreenControlFlags;
	private PlaybackEventListener playbackEventListener;
	private PlayerStateChangeListener playerStateChangeListener;

	YouTubePlayer() {
	}

	public void addFullscreenControlFlag(int flag) {
		fullscreenControlFlags |= flag;
	}

	public int getFullscreenControlFlags() {
		return fullscreenControlFlags;
	}

	public void setFullscreen(boolean fullscreen) {
		this.fullscreen = fullscreen;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	public void setPlaybackEventListener(PlaybackEventListener listener) {
		playbackEventListener = listener;
	}

	public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
		playerStateChangeListener = listener;
	}

	/** Queues the videos and loads the first one without playing it. */
	public void cueVideos(List<String> videoIds) {
		stopPlaying();
		cueCount++;
		videos.clear();
		index = -1;
		if (videoIds == null || videoIds.isEmpty()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (playerStateChangeListener != null) {
						playerStateChangeListener.onError(ErrorReason.EMPTY_PLAYLIST);
					}
				}
			});
			return;
		}
		videos.addAll(videoIds);
		load(0);
	}

	private void load(final int position) {
		index = position;
		final String videoId = videos.get(position);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (playerStateChangeListener != null) {
					playerStateChangeListener.onLoading();
					playerStateChangeListener.onLoaded(videoId);
				}
			}
		});
	}

	public void play() {
		if (index < 0 || playing) {
			return;
		}
		playing = true;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (playerStateChangeListener != null) {
					playerStateChangeListener.onVideoStarted();
				}
				if (playbackEventListener != null) {
					playbackEventListener.onPlaying();
				}
			}
		});
	}

	private void stopPlaying() {
		if (playing) {
			playing = false;
			if (playbackEventListener != null) {
				playbackEventListener.onStopped();
			}
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean hasNext() {
		return index >= 0 && index < videos.size() - 1;
	}

	/**
	 * The current video has played to its end (this stand-in has no clock, so a test says when):
	 * the listener hears of it, then the next queued video loads unless the listener cued anew.
	 */
	public void endVideo() {
		if (index < 0) {
			return;
		}
		int cue = cueCount;
		playing = false;
		if (playerStateChangeListener != null) {
			playerStateChangeListener.onVideoEnded();
		}
		if (cue == cueCount && hasNext()) {
			load(index + 1);
		}
	}

	/** The id of the video loaded now, or null. */
	public String getCurrentVideoId() {
		return index >= 0 ? videos.get(index) : null;
	}

	public List<String> getCuedVideos() {
		return Collections.unmodifiableList(new ArrayList<String>(videos));
	}
}
