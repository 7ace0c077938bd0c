/*
 * Extends Response with a list of favourite video tracks; the getter returns the stored list
 * object itself, so changes a caller makes to it show here.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.VideoFavTrack;

public class VideoCloudFavResponse extends Response {
	private ArrayList<VideoFavTrack> video_list;

	public ArrayList<VideoFavTrack> getVideo_list() {
		return video_list;
	}

	public void setVideo_list(ArrayList<VideoFavTrack> video_list) {
		this.video_list = video_list;
	}
	
}
