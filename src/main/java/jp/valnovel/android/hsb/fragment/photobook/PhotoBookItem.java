/*
 * A plain holder built in one call from a ratio and any number of pieces. Its package-private
 * fields are read without getters.
 */
package jp.valnovel.android.hsb.fragment.photobook;

import jp.valnovel.android.hsb.dto.PhotoBookItemPiece;

/**
 * One page of the photo book list: the photos a template placed on it, and the page's
 * height/width ratio. photoNum always equals pieces.length.
 */
public class PhotoBookItem {

	double aspectRatio;
	PhotoBookItemPiece[] pieces;
	int photoNum;

	public PhotoBookItem(double aspectRatio, PhotoBookItemPiece... pieces) {
		this.aspectRatio = aspectRatio;
		this.pieces = pieces;
		this.photoNum = pieces.length;
	}
}
