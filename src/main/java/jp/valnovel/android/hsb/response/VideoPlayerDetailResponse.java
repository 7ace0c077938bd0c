/*
 * Extends Response with one video player track's details and the user's coin count, which reads as
 * 0 until it is set.
 */
package jp.valnovel.android.hsb.response;

import jp.valnovel.android.hsb.dto.VideoPlayerDetailTrack;

public class VideoPlayerDetailResponse extends Response {
	private VideoPlayerDetailTrack video_player_detail;
	/**
	 * A plain int, so a value that was never set cannot be told from zero.
	 */
	private int user_coin;

	public VideoPlayerDetailTrack getVideo_player_detail() {
		return video_player_detail;
	}

	public void setVideo_player_detail(VideoPlayerDetailTrack video_player_detail) {
		this.video_player_detail = video_player_detail;
	}

	public int getUser_coin() {
		return user_coin;
	}

	public void setUser_coin(int user_coin) {
		this.user_coin = user_coin;
	}
	
}
