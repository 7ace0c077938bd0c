/*
 * A read-only holder: with no setters, the coordinates and image come only from whatever fills the
 * fields.
 */
package jp.valnovel.android.hsb.dto;

/**
 * Where a friend artist is, shown as a marker on the map with the artist's image.
 */
public class ArtistLocation {
	int artist_id;
	String image;
	double latitude;
	double longitude;

	public int getArtist_id() {
		return artist_id;
	}

	public String getImage() {
		return image;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
