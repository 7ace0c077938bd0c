/*
 * onCreate builds the engine, wires the forwarding listener into it and only then registers it
 * with the application; onDestroy stops it and clears that registration. The listeners are looked
 * up on every event, so whatever the application holds at that moment receives it. Each start
 * intent either stops everything, or loads the application's playlist when none is open and then
 * runs one command.
 */
package jp.valnovel.android.hsb.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.media.PlayerEngineImpl;
import jp.valnovel.android.hsb.media.PlayerEngineListener;
import jp.valnovel.android.hsb.media.PlayerListListener;

/**
 * Background music service. It owns the concrete PlayerEngineImpl and registers it with the
 * application, whose intent-based engine starts this service with the actions "play", "next",
 * "prev", "stop" and "bind_listener" while no engine is registered. Engine events go to the
 * listeners the application currently holds. "stop" stops playback and the service.
 */
public class PlayerService extends Service {

	private PlayerEngineImpl mPlayerEngine;

	@Override
	public void onCreate() {
		super.onCreate();
		mPlayerEngine = new PlayerEngineImpl();
		mPlayerEngine.setListener(mForwardListener);
		Valnovel_Test_P2.getInstance().setConcretePlayerEngine(mPlayerEngine);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts this sticky service; the action is then
		// null, so only the playlist load below runs.
		String action = intent == null ? null : intent.getAction();
		if ("stop".equals(action)) {
			mPlayerEngine.stop();
			// stopSelfResult stops the service only if startId is the latest start, so a command
			// that arrived later keeps it running.
			stopSelfResult(startId);
			// Not sticky, so the system does not restart a service that was told to stop.
			return START_NOT_STICKY;
		}
		if ("bind_listener".equals(action)) {
			// Events already go to whatever listener the application holds; nothing to rebind.
			return START_STICKY;
		}
		// Play actions need the playlist the application kept while no engine was registered.
		if (mPlayerEngine.getPlaylist() == null) {
			// If fetchPlaylist gives null or an empty playlist, openPlaylist clears the playlist
			// as PlayerEngine defines.
			mPlayerEngine.openPlaylist(Valnovel_Test_P2.getInstance().fetchPlaylist());
		}
		if ("play".equals(action)) {
			mPlayerEngine.play(intent.getBooleanExtra("playBeginSound", false));
		} else if ("next".equals(action)) {
			mPlayerEngine.next();
		} else if ("prev".equals(action)) {
			mPlayerEngine.prev();
		}
		// Sticky, so the system restarts the service after killing it, with a null intent.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (!mPlayerEngine.isStop()) {
			mPlayerEngine.stop();
		}
		Valnovel_Test_P2.getInstance().setConcretePlayerEngine(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// No binding: the service is reached only through start intents and the engine it
		// registered.
		return null;
	}

	/**
	 * Passes every engine event to the application's current PlayerEngineListener and, for the
	 * events it has, its PlayerListListener. Without a player listener a track may start.
	 */
	private final PlayerEngineListener mForwardListener = new PlayerEngineListener() {

		private PlayerEngineListener engineListener() {
			return Valnovel_Test_P2.getInstance().fetchPlayerEngineListener();
		}

		private PlayerListListener listListener() {
			return Valnovel_Test_P2.getInstance().getmPlayerListListener();
		}

		@Override
		public boolean onTrackStart() {
			PlayerEngineListener l = engineListener();
			// With no listener the track may start; otherwise the listener's answer decides.
			return l == null || l.onTrackStart();
		}

		@Override
		public void onTrackProgress(int progress) {
			// Progress, stream errors and track changes go to both listeners; the other events
			// reach only the engine listener.
			if (engineListener() != null) {
				engineListener().onTrackProgress(progress);
			}
			if (listListener() != null) {
				listListener().onTrackProgress(progress);
			}
		}

		@Override
		public void onTrackPause() {
			if (engineListener() != null) {
				engineListener().onTrackPause();
			}
		}

		@Override
		public void onTrackStop() {
			if (engineListener() != null) {
				engineListener().onTrackStop();
			}
		}

		@Override
		public void onTrackStreamError() {
			if (engineListener() != null) {
				engineListener().onTrackStreamError();
			}
			if (listListener() != null) {
				listListener().onTrackStreamError();
			}
		}

		@Override
		public void onPlayOutOfBounds() {
			if (engineListener() != null) {
				engineListener().onPlayOutOfBounds();
			}
		}

		@Override
		public void onTrackChanged(PlaylistEntry aPlaylistEntry) {
			if (engineListener() != null) {
				engineListener().onTrackChanged(aPlaylistEntry);
			}
			if (listListener() != null) {
				listListener().onTrackChanged(aPlaylistEntry);
			}
		}

		@Override
		public void onTrackBuffering(int percent) {
			if (engineListener() != null) {
				engineListener().onTrackBuffering(percent);
			}
		}

		@Override
		public void onPrepared(int duration) {
			if (engineListener() != null) {
				engineListener().onPrepared(duration);
			}
		}
	};
}
