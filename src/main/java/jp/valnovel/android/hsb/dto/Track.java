/*
 * Music track record holding track and album ids, title, image, file and lyrics links, a begin and
 * end time as Date values, a collected flag and sort order. Each field has a getter and setter.
 */
package jp.valnovel.android.hsb.dto;

import java.util.Date;

public class Track {
	int music_id;
	int album_id;
	String music_title;
	String music_image;
	String music_file;
	String music_lyc;
	/**
	 * java.util.Date is mutable, and the getters return the stored instance, so a caller's changes
	 * alter this track.
	 */
	Date begin_at;
	Date end_at;
	int is_collected;
	/**
	 * orderby is an integer sort key, separate from the string order_id.
	 */
	int orderby;
	String order_id;

	public int getAlbum_id() {
		return album_id;
	}

	public void setAlbum_id(int album_id) {
		this.album_id = album_id;
	}

	public int getOrderby() {
		return orderby;
	}

	public void setOrderby(int orderby) {
		this.orderby = orderby;
	}

	public String getOrder_id() {
		return order_id;
	}

	public void setOrder_id(String order_id) {
		this.order_id = order_id;
	}

	public int getIs_collected() {
		return is_collected;
	}

	public void setIs_collected(int is_collected) {
		this.is_collected = is_collected;
	}

	public int getMusic_id() {
		return music_id;
	}

	public void setMusic_id(int music_id) {
		this.music_id = music_id;
	}

	public String getMusic_title() {
		return music_title;
	}

	public void setMusic_title(String music_title) {
		this.music_title = music_title;
	}

	public String getMusic_image() {
		return music_image;
	}

	public void setMusic_image(String music_image) {
		this.music_image = music_image;
	}

	public String getMusic_file() {
		return music_file;
	}

	public void setMusic_file(String music_file) {
		this.music_file = music_file;
	}

	public String getMusic_lyc() {
		return music_lyc;
	}

	public void setMusic_lyc(String music_lyc) {
		this.music_lyc = music_lyc;
	}

	public Date getBegin_at() {
		return begin_at;
	}

	public void setBegin_at(Date begin_at) {
		this.begin_at = begin_at;
	}

	public Date getEnd_at() {
		return end_at;
	}

	public void setEnd_at(Date end_at) {
		this.end_at = end_at;
	}
}
