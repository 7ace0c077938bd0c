/*
 * Both values are text as the server returned them; either is null when absent from the reply.
 */
package jp.valnovel.android.hsb.response;

/**
 * Reply to "account/upload_photo": the id and url of the photo just stored.
 */
public class PhotoUploadResponse extends Response {
	private String photo_id;
	private String photo_url;

	public String getPhoto_id() {
		return photo_id;
	}

	public String getPhoto_url() {
		return photo_url;
	}
}
