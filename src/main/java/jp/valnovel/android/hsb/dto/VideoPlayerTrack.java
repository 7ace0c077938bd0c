/*
 * Serializable base for the list, detail and purchase track types. It defines only abstract id,
 * title, image and media-URL accessors, so callers can handle any subclass alike.
 */
package jp.valnovel.android.hsb.dto;

import java.io.Serializable;

public abstract class VideoPlayerTrack implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract int getVideo_id();

	public abstract void setVideo_id(int video_id);

	public abstract String getTitle();

	public abstract void setTitle(String title);

	public abstract String getImage_url();

	public abstract void setImage_url(String image_url);

	public abstract String getMedia_url();

	public abstract void setMedia_url(String media_url);
}
