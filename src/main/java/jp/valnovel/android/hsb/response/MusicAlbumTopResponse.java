/*
 * Holds the album's header fields beside its track list. The list is null, not empty, when the
 * reply has no album_music_list, so it needs a null check before iterating.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.Track;

/**
 * One page of an album's songs, with the album's name and image.
 */
public class MusicAlbumTopResponse extends Response {
	private String album_name;
	private String album_image;
	private ArrayList<Track> album_music_list;

	public String getAlbum_name() {
		return album_name;
	}

	public String getAlbum_image() {
		return album_image;
	}

	public ArrayList<Track> getAlbum_music_list() {
		return album_music_list;
	}
}
