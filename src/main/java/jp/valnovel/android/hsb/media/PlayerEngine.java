/*
 * Callers drive playback through these calls and receive track events through the listener given
 * to setListener. PlayerService gives its engine one listener, which passes each event on to the
 * application's listeners.
 */
package jp.valnovel.android.hsb.media;

import jp.valnovel.android.hsb.api.Playlist;

/**
 * Controls playback of a playlist. Implemented by the service's audio engine, by the app's
 * intent-based front (Valnovel_Test_P2.getPlayerEngineInterface) and by the video engines.
 */
public interface PlayerEngine {

	/**
	 * Makes the playlist current; null or an empty playlist clears it.
	 */
	public void openPlaylist(Playlist playlist);

	/**
	 * Null when no playlist is open; PlayerService tests this to decide whether to load the
	 * application's playlist before running a play action.
	 */
	public Playlist getPlaylist();

	/**
	 * Starts (or resumes) the selected track; aPlaySound plays the begin sound first.
	 */
	public void play(boolean aPlaySound);

	public void pause();

	public void stop();

	public void next();

	public void prev();

	/**
	 * Returns to the playlist that was open before the current one and plays it.
	 */
	public void prevList();

	/**
	 * Selects the track at index of the playlist and plays it.
	 */
	public void skipTo(int index);

	public boolean isPlaying();

	public boolean isPause();

	public boolean isStop();

	/**
	 * Position in the current track, in milliseconds.
	 */
	public int getCurrentPosition();

	/**
	 * Seeks ahead by the given milliseconds.
	 */
	public void forward(int ms);

	/**
	 * Seeks back by the given milliseconds.
	 */
	public void rewind(int ms);

	public void setListener(PlayerEngineListener playerEngineListener);

	public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode);

	public Playlist.PlaylistPlaybackMode getPlaybackMode();
}
