/*
 * Reply holding one SpotDetail under spot_detail, the same type that SpotsResponse lists,
 * alongside the common Response fields.
 */
package jp.valnovel.android.hsb.response;

import jp.valnovel.android.hsb.dto.SpotDetail;

public class SpotDetailResponse extends Response {

	private SpotDetail spot_detail;

	/**
	 * @return the spot_detail
	 */
	public SpotDetail getSpot_detail() {
		return spot_detail;
	}

	/**
	 * @param spot_detail
	 *            the spot_detail to set
	 */
	public void setSpot_detail(SpotDetail spot_detail) {
		this.spot_detail = spot_detail;
	}
}
