/*
 * Reply holding the photobook list of PhotoBookItemPiece entries, exposed through
 * getPhotoBookItemPiece_list and setPhotoBookItemPiece_list.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.PhotoBookItemPiece;

public class PhotoBookResponse extends Response {
	ArrayList<PhotoBookItemPiece> photobook;

	public ArrayList<PhotoBookItemPiece> getPhotoBookItemPiece_list() {
		return photobook;
	}

	public void setPhotoBookItemPiece_list(
			ArrayList<PhotoBookItemPiece> piece_list) {
		this.photobook = piece_list;
	}

}
