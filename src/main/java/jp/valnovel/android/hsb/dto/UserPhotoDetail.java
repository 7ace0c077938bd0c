/*
 * A mutable photo record whose two string fields both have setters, so an "add a photo" slot can
 * be built by hand with an empty url.
 */
package jp.valnovel.android.hsb.dto;

/**
 * One photo of a user's account page. An empty photo_url marks the "add a photo" slot.
 */
public class UserPhotoDetail {
	String photo_id;
	String photo_url;

	public String getPhoto_id() {
		return photo_id;
	}

	public void setPhoto_id(String photo_id) {
		this.photo_id = photo_id;
	}

	public String getPhoto_url() {
		return photo_url;
	}

	public void setPhoto_url(String photo_url) {
		this.photo_url = photo_url;
	}
}
