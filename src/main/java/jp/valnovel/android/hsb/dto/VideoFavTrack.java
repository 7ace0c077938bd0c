/*
 * A read-only clip record; order_by is held as given, and nothing here sorts by it.
 */
package jp.valnovel.android.hsb.dto;

/**
 * One video the user clipped; order_by is its place in the user's sorted clip list.
 */
public class VideoFavTrack {
	int video_id;
	String title;
	String image_url;
	String video_url;
	int order_by;

	public int getVideo_id() {
		return video_id;
	}

	public String getTitle() {
		return title;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getVideo_url() {
		return video_url;
	}

	public int getOrder_by() {
		return order_by;
	}
}
