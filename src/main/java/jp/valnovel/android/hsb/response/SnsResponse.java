/*
 * One list of Sns entries; it is null rather than empty when the reply has none.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.Sns;

/**
 * The artist's SNS links.
 */
public class SnsResponse extends Response {
	private ArrayList<Sns> snss;

	public ArrayList<Sns> getSnss() {
		return snss;
	}
}
