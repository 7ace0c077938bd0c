// Stand-in for the YouTube player API (YouTubePlayerView): the view of the player stand-in. It
// shows no video; initialize hands its YouTubePlayer to the listener once the caller has returned,
// as the real initialisation is asynchronous.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private YouTubePlayer player;

	public YouTubePlayerView(Context context) {
		super(context);
	}

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A missing developer key or YouTube app fails; otherwise the listener gets this view's
	 * player. A player that was already initialised comes back restored.
	 */
	public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (developerKey == null || developerKey.length() == 0) {
					listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
				} else if (!YouTubeIntents.isYouTubeInstalled(getContext())) {
					listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.SERVICE_MISSING);
				} else {
					boolean restored = player != null;
					if (player == null) {
						player = new YouTubePlayer();
					}
					listener.onInitializationSuccess(YouTubePlayerView.this, player, restored);
				}
			}
		});
	}

	/** The player handed out by initialize, or null before. */
	public YouTubePlayer getPlayer() {
		return player;
	}
}
