/*
 * Reply pairing a DemoCategory with its music_list of Track entries, both replaceable through
 * setters, alongside the common Response fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.DemoCategory;
import jp.valnovel.android.hsb.dto.Track;

public class MyPlayListResponse extends Response {

	private DemoCategory category;
	/**
	 * This list starts null until set, so callers iterating it must check it first.
	 */
	private ArrayList<Track> music_list;

	public DemoCategory getCategory() {
		return category;
	}

	public void setCategory(DemoCategory category) {
		this.category = category;
	}

	public ArrayList<Track> getMusic_list() {
		return music_list;
	}

	public void setMusic_list(ArrayList<Track> music_list) {
		this.music_list = music_list;
	}

}
