/*
 * Callbacks through which PlayerEngineImpl reports playback events; onTrackStart() returning false
 * makes play() do nothing.
 */
package jp.valnovel.android.hsb.media;

import jp.valnovel.android.hsb.api.PlaylistEntry;

/**
 * Listener of MediaPlayer events.
 */
public interface PlayerEngineListener {

	public boolean onTrackStart();

	public void onTrackProgress(int progress);

	public void onTrackPause();

	public void onTrackStop();

	public void onTrackStreamError();

	public void onPlayOutOfBounds();

	public void onTrackChanged(PlaylistEntry aPlaylistEntry);

	public void onTrackBuffering(int percent);

	public void onPrepared(int duration);

}
