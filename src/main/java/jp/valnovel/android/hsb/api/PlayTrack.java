/*
 * Carries one track's data through the player as a Serializable bean, with every field behind
 * plain accessors. The exception is numAlbum, which has no setter here, so it keeps whatever value
 * the object was built or deserialized with.
 */
package jp.valnovel.android.hsb.api;

import java.io.Serializable;
import java.util.Date;

/**
 * One playable track or video: its stream (or page) address and what the player shows about it.
 * Durations are in seconds.
 */
public class PlayTrack implements Serializable {
	/**
	 * With a fixed version id, a stored or passed track still deserializes after compatible field
	 * changes.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private int album_id;
	private String name;
	private int duration;
	private int numAlbum;
	/**
	 * stream and webUrl are free strings; nothing here checks that either one is set or well
	 * formed.
	 */
	private String stream;
	private String webUrl;
	private String music_image;
	private String music_lyc;
	private int is_collected;
	/**
	 * show_at stays null until set.
	 */
	private Date show_at;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAlbum_id() {
		return album_id;
	}

	public void setAlbum_id(int album_id) {
		this.album_id = album_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Track number within its album.
	 */
	public int getNumAlbum() {
		return numAlbum;
	}

	public String getStream() {
		return stream;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	public String getMusic_image() {
		return music_image;
	}

	public void setMusic_image(String music_image) {
		this.music_image = music_image;
	}

	public String getMusic_lyc() {
		return music_lyc;
	}

	public void setMusic_lyc(String music_lyc) {
		this.music_lyc = music_lyc;
	}

	/**
	 * 1 when the user has the track in a list, 0 otherwise.
	 */
	public int getIs_collected() {
		return is_collected;
	}

	public void setIs_collected(int is_collected) {
		this.is_collected = is_collected;
	}

	public Date getShow_at() {
		return show_at;
	}

	public void setShow_at(Date show_at) {
		this.show_at = show_at;
	}
}
