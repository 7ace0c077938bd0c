/*
 * Only video_url is read from the reply; if it is absent, the getter returns null.
 */
package jp.valnovel.android.hsb.response;

/**
 * Reply to "video/detail": the url to play the video from.
 */
public class CloudPlayerDetailResponse extends Response {
	private String video_url;

	public String getVideo_url() {
		return video_url;
	}
}
