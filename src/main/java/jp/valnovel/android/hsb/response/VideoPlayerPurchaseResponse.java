/*
 * Extends Response with a list of purchased video tracks.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.VideoPlayerPurchaseTrack;

public class VideoPlayerPurchaseResponse extends Response {
	private ArrayList<VideoPlayerPurchaseTrack> user_video;

	/**
	 * These accessors are named video_list, but they read and write the user_video field.
	 */
	public ArrayList<VideoPlayerPurchaseTrack> getVideo_list() {
		return user_video;
	}

	public void setVideo_list(ArrayList<VideoPlayerPurchaseTrack> video_list) {
		this.user_video = video_list;
	}
	
}
