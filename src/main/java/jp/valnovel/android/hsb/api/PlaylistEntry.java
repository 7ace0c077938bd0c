package jp.valnovel.android.hsb.api;

import java.io.Serializable;

/**
 * Implements Serializable, so any album or track set here must also be serializable, or
 * serializing the entry fails.
 */
public class PlaylistEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	private PlayAlbum album;
	private PlayTrack track;

	/**
	 * @return the album
	 */
	public PlayAlbum getAlbum() {
		return album;
	}

	/**
	 * @param album the album to set
	 */
	public void setAlbum(PlayAlbum album) {
		this.album = album;
	}

	/**
	 * @return the track
	 */
	public PlayTrack getTrack() {
		return track;
	}

	/**
	 * @param track the track to set
	 */
	public void setTrack(PlayTrack track) {
		this.track = track;
	}

}
