/*
 * List-row VideoPlayerTrack whose media id and coin amounts are ints, so the abstract id accessors
 * pass the value through unconverted. The abstract image accessors map onto media_image, and every
 * other member is a plain field accessor without checks.
 */
package jp.valnovel.android.hsb.dto;

public class VideoPlayerListTrack extends VideoPlayerTrack {
	private int media_id;
	private int rent_flag;
	private int purchase_flag;
	private String category_name;
	private String title;
	private String media_image;
	/**
	 * rent_coin and purchase_coin are exposed through camel-case getRentCoin and getPurchaseCoin
	 * rather than the underscore names the purchase track uses. Code handling several track types
	 * therefore cannot call one method name across them.
	 */
	private int rent_coin;
	private int purchase_coin;
	private int purchase_type;
	private String purchase_date;
	private String media_url;


	public int getRentCoin() {
		return rent_coin;
	}

	public void setRentCoin(int rent_coin) {
		this.rent_coin = rent_coin;
	}
	
	/**
	 * Returns the stored int directly, so an id that was never set reads as 0.
	 */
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
	
	public String getImage_url() {
		return media_image;
	}

	public void setImage_url(String image_url) {
		media_image = image_url;
	}	

	public int getPurchaseCoin() {
		return purchase_coin;
	}

	public void setPurchaseCoin(int purchase_coin) {
		this.purchase_coin = purchase_coin;
	}

	public int getPurchase_type() {
		return purchase_type;
	}

	public void setPurchase_type(int purchase_type) {
		this.purchase_type = purchase_type;
	}

	public String getPurchase_date() {
		return purchase_date;
	}

	public void setPurchase_date(String purchase_date) {
		this.purchase_date = purchase_date;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}


	public String getMedia_url() {
		return media_url;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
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
	


}
