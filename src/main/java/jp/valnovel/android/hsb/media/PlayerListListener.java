/*
 * Receives track progress, stream errors and track changes, a subset of PlayerEngineListener's
 * events.
 */
package jp.valnovel.android.hsb.media;

import jp.valnovel.android.hsb.api.PlaylistEntry;

/**
 * Listener of track events.
 */
public interface PlayerListListener {

	public void onTrackProgress(int progress);

	public void onTrackStreamError();

	public void onTrackChanged(PlaylistEntry aPlaylistEntry);

}
