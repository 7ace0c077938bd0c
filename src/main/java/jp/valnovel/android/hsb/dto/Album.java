/*
 * A plain holder for one album row. Its fields have no setters and are filled by whatever builds
 * the object.
 */
package jp.valnovel.android.hsb.dto;

/**
 * One album of the music top list; count is its number of songs.
 */
public class Album {
	int album_id;
	String title;
	String artist_name;
	String image;
	int count;

	public int getAlbum_id() {
		return album_id;
	}

	public String getTitle() {
		return title;
	}

	public String getArtist_name() {
		return artist_name;
	}

	public String getImage() {
		return image;
	}

	public int getCount() {
		return count;
	}
}
