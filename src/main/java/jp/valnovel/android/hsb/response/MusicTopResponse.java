/*
 * A single album list; it is null, not empty, when the reply lacks album_list.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.Album;

/**
 * One page of the artist's albums.
 */
public class MusicTopResponse extends Response {
	private ArrayList<Album> album_list;

	public ArrayList<Album> getAlbum_list() {
		return album_list;
	}
}
