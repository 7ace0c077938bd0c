/*
 * Reply for a played track, carrying its liked flag as an int, its lyrics text and its image,
 * alongside the common Response fields.
 */
package jp.valnovel.android.hsb.response;

public class MusicPlayResponse extends Response {
	/**
	 * the status of like or not
	 */
	private int is_collected;

	/**
	 * the music lyrics
	 */
	private String music_lyc;

	/**
	 * the music image
	 */
	private String music_image;
	
	public int getIs_collected() {
		return is_collected;
	}

	/**
	 * Takes the flag under the parameter name isLike; an unset flag reads as 0.
	 */
	public void setIs_collected(int isLike) {
		is_collected = isLike;
	}

	public String getMusic_lyc() {
		return music_lyc;
	}

	public void setMusic_lyc(String music_lyc) {
		this.music_lyc = music_lyc;
	}

	public String getMusic_image() {
		return music_image;
	}

	public void setMusic_image(String music_image) {
		this.music_image = music_image;
	}
}
