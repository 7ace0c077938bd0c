/*
 * Extends Response with a list of video player entries and the user's coin count, which reads as 0
 * until it is set.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.VideoPlayerListTrack;

public class VideoPlayerTopResponse extends Response {
	private ArrayList<VideoPlayerListTrack> video_player;
	private int user_coin;

	/**
	 * These accessors are named video_list, but they read and write the video_player field.
	 */
	public ArrayList<VideoPlayerListTrack> getVideo_list() {
		return video_player;
	}

	public void setVideo_list(ArrayList<VideoPlayerListTrack> video_list) {
		this.video_player = video_list;
	}

	public int getUser_coin() {
		return user_coin;
	}

	public void setUser_coin(int user_coin) {
		this.user_coin = user_coin;
	}

}
