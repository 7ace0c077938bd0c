/*
 * Holds an alarm feature's id, title, cover image and default flag through getters only, with the
 * default flag kept as a string.
 */
package jp.valnovel.android.hsb.dto;

public class AlarmFeature {
	String feature_id;
	String title;
	String cover_img;// cover img
	String is_default;

	public String getCover_img() {
		return cover_img;
	}

	public String getFeature_id() {
		return feature_id;
	}

	public String getIs_default() {
		return is_default;
	}

	public String getTitle() {
		return title;
	}

}
