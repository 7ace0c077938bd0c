/*
 * A video record whose only field with a setter is collect_flag, so it alone can change after the
 * object is filled.
 */
package jp.valnovel.android.hsb.dto;

/**
 * One video of the cloud video list. collect_flag is 1 when the user clipped it, share_flag 1
 * when sharing is allowed.
 */
public class VideoTrack {
	int video_id;
	String title;
	String image_url;
	String video_url;
	/**
	 * Both flags are ints where 1 means set; other values are not checked.
	 */
	int collect_flag;
	int share_flag;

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

	public int getCollect_flag() {
		return collect_flag;
	}

	public void setCollect_flag(int collect_flag) {
		this.collect_flag = collect_flag;
	}

	public int getShare_flag() {
		return share_flag;
	}
}
