/*
 * Holds an album's name, artist and track array. Playlist.addTracks reads the array and links each
 * new entry back to this album.
 */
package jp.valnovel.android.hsb.api;

import java.io.Serializable;

/**
 * A named group of tracks, added to a Playlist as a whole.
 */
public class PlayAlbum implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private String artistName;
	private PlayTrack[] tracks;

	public String getName() {
		return name;
	}

	public String getArtistName() {
		return artistName;
	}

	public PlayTrack[] getTracks() {
		return tracks;
	}

	public void setTracks(PlayTrack[] tracks) {
		// The array is kept as passed, so later changes made to it show here too.
		this.tracks = tracks;
	}
}
