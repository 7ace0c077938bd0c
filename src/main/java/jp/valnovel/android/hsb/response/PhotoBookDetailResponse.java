/*
 * Reply holding one PhotoBookItemDetail, read and written through getPhotoBookDetail and
 * setPhotoBookDetail, although the field itself is named photobook_detail.
 */
package jp.valnovel.android.hsb.response;

import jp.valnovel.android.hsb.dto.PhotoBookItemDetail;

public class PhotoBookDetailResponse extends Response {

	PhotoBookItemDetail photobook_detail;

	public PhotoBookItemDetail getPhotoBookDetail() {
		return photobook_detail;
	}

	/**
	 * @param detail_list
	 *            the detail_list to set
	 */
	public void setPhotoBookDetail(PhotoBookItemDetail detail_list) {
		this.photobook_detail = detail_list;
	}

}
