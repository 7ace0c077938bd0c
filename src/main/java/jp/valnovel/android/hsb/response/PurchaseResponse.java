/*
 * Reply holding list, the PurchaseDetails entries of a purchase listing, alongside the common
 * Response status fields.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.PurchaseDetails;

public class PurchaseResponse extends Response {

	ArrayList<PurchaseDetails> list;

	public ArrayList<PurchaseDetails> getList() {
		return list;
	}

	public void setList(ArrayList<PurchaseDetails> list) {
		this.list = list;
	}

}
