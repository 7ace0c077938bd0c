/*
 * A read-only spot record with no setters. Here share_flag is a string, so it is compared as "1"
 * rather than as the number 1.
 */
package jp.valnovel.android.hsb.dto;

/**
 * A recommended spot on the map. category_id (1 to 6) picks the marker icon; share_flag is "1"
 * when sharing is allowed.
 */
public class SpotDetail {
	int spot_id;
	/**
	 * The range of 1 to 6 is not enforced here; any int is held.
	 */
	int category_id;
	String spot_name;
	String description;
	String image_url;
	double latitude;
	double longitude;
	String share_flag;

	public int getSpot_id() {
		return spot_id;
	}

	public int getCategory_id() {
		return category_id;
	}

	public String getSpot_name() {
		return spot_name;
	}

	public String getDescription() {
		return description;
	}

	public String getImage_url() {
		return image_url;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getShare_flag() {
		return share_flag;
	}
}
