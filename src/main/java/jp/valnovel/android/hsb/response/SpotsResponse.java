/*
 * Reply holding spot_list, the SpotDetail entries of a spot listing, alongside the common Response
 * status and message fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.SpotDetail;

public class SpotsResponse extends Response {

	private ArrayList<SpotDetail> spot_list;

	/**
	 * @return the spot_list
	 */
	public ArrayList<SpotDetail> getSpot_list() {
		return spot_list;
	}

	/**
	 * @param spot_list
	 *            the spot_list to set
	 */
	public void setSpot_list(ArrayList<SpotDetail> spot_list) {
		this.spot_list = spot_list;
	}
}
