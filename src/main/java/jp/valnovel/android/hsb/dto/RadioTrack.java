/*
 * A radio programme record. Only is_read can be changed after the object is filled, which lets a
 * heard programme be marked in place.
 */
package jp.valnovel.android.hsb.dto;

import java.util.Date;

/**
 * One radio programme: file is the stream url, show_at its broadcast date, is_read 1 once heard.
 */
public class RadioTrack {
	int radio_id;
	String name;
	String file;
	String image;
	/**
	 * show_at stays null if it is never set.
	 */
	Date show_at;
	int is_read;

	public int getRadio_id() {
		return radio_id;
	}

	public String getName() {
		return name;
	}

	public String getFile() {
		return file;
	}

	public String getImage() {
		return image;
	}

	public Date getShow_at() {
		return show_at;
	}

	public int getIs_read() {
		return is_read;
	}

	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}
}
