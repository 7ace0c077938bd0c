/*
 * Extends Response with a list of video tracks, returned as the same list object that was set, or
 * null if it was never set.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.VideoTrack;

public class VideoCloudTopResponse extends Response {
	private ArrayList<VideoTrack> video_list;

	public ArrayList<VideoTrack> getVideo_list() {
		return video_list;
	}

	public void setVideo_list(ArrayList<VideoTrack> video_list) {
		this.video_list = video_list;
	}
	
}
