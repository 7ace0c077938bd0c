/*
 * Purchase-list VideoPlayerTrack holding an int media id, int coin amounts, int flags, an order_by
 * value and a purchase_time string. Its abstract id and image accessors map onto media_id and
 * media_image, and the rest are plain accessors without checks.
 */
package jp.valnovel.android.hsb.dto;

public class VideoPlayerPurchaseTrack extends VideoPlayerTrack {

	private int media_id;
	/**
	 * This field has two accessor pairs, getCategoryName/setCategoryName and
	 * getCategory_name/setCategory_name. Both pairs read and write this same field, so each name
	 * sees writes made through the other.
	 */
	private String category_name;
	/**
	 * Stored as given and never used for sorting in this class, so any ordering by it has to
	 * happen in the caller.
	 */
	private int order_by;
	private int purchase_type;
	private int rent_coin;
	private int purchase_coin;
	private String title;
	private String media_image;
	private String media_url;
	private int rent_flag;
	private int purchase_flag;
	/**
	 * Named purchase_time here, while the list and detail tracks store a purchase_date string
	 * instead.
	 */
	private String purchase_time;
	
	public int getVideo_id() {
		return media_id;
	}

	public void setVideo_id(int video_id) {
		media_id=video_id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getCategoryName() {
		return category_name;
	}

	public void setCategoryName(String category_name) {
		this.category_name = category_name;
	}
	
	public String getImage_url() {
		return media_image;
	}

	public void setImage_url(String image_url) {
		media_image = image_url;
	}	

	public int getOrder_by() {
		return order_by;
	}

	public void setOrder_by(int order_by) {
		this.order_by = order_by;
	}

	public int getPurchase_type() {
		return purchase_type;
	}

	public String getMedia_url() {
		return media_url;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public int getPurchase_coin() {
		return purchase_coin;
	}

	public void setPurchase_coin(int purchase_coin) {
		this.purchase_coin = purchase_coin;
	}

	public int getRent_flag() {
		return rent_flag;
	}

	public void setRent_flag(int rent_flag) {
		this.rent_flag = rent_flag;
	}

	public int getPurchase_flag() {
		return purchase_flag;
	}

	public void setPurchase_flag(int purchase_flag) {
		this.purchase_flag = purchase_flag;
	}

	public int getRent_coin() {
		return rent_coin;
	}

	public void setRent_coin(int rent_coin) {
		this.rent_coin = rent_coin;
	}

	public String getPurchase_time() {
		return purchase_time;
	}

	public void setPurchase_time(String purchase_time) {
		this.purchase_time = purchase_time;
	}

	public void setPurchase_type(int purchase_type) {
		this.purchase_type = purchase_type;
	}
}
