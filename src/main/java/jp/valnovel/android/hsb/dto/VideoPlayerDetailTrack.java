/*
 * Concrete VideoPlayerTrack holding a media item's descriptive and purchase fields, mostly as
 * strings. It fulfils the abstract id, image and media-URL accessors by mapping them onto
 * media_id, media_image and media_url, and converts the id between int and String on every call.
 * The remaining members are plain accessors without checks.
 */
package jp.valnovel.android.hsb.dto;

public class VideoPlayerDetailTrack extends VideoPlayerTrack {
	/**
	 * Kept as a String while the abstract contract exposes an int id, so getVideo_id and
	 * setVideo_id convert on every call.
	 */
	private String media_id;
	private int rent_flag;
	private int purchase_flag;
	private String description;
	private String category_name;
	private String copyright;
	private String format;
	/**
	 * Coin amounts here are Strings, unlike the int coin fields of the list and purchase tracks,
	 * so callers must parse them before comparing or summing.
	 */
	private String purchase_coin;
	private String purchase_date;
	private int purchase_type;
	private String released;
	private String rent_coin;
	private String run_time;
	private String share_flag;
	private String size;
	private String studio;
	private String title;
	private String media_image;
	private String media_url;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCategory_name() {
		return category_name;
	}

	public void setCategory_name(String category_name) {
		this.category_name = category_name;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getPurchase_coin() {
		return purchase_coin;
	}

	public void setPurchase_coin(String purchase_coin) {
		this.purchase_coin = purchase_coin;
	}

	public String getPurchase_date() {
		return purchase_date;
	}

	public void setPurchase_date(String purchase_date) {
		this.purchase_date = purchase_date;
	}

	public int getPurchase_type() {
		return purchase_type;
	}

	public void setPurchase_type(int purchase_type) {
		this.purchase_type = purchase_type;
	}

	public String getReleased() {
		return released;
	}

	public void setReleased(String released) {
		this.released = released;
	}

	public String getRent_coin() {
		return rent_coin;
	}

	public void setRent_coin(String rent_coin) {
		this.rent_coin = rent_coin;
	}

	public String getRun_time() {
		return run_time;
	}

	public void setRun_time(String run_time) {
		this.run_time = run_time;
	}

	public String getShare_flag() {
		return share_flag;
	}

	public void setShare_flag(String share_flag) {
		this.share_flag = share_flag;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getStudio() {
		return studio;
	}

	public void setStudio(String studio) {
		this.studio = studio;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMedia_url(String media_url) {
		this.media_url = media_url;
	}

	public String getMedia_url() {
		return media_url;
	}

	public int getPurchase_flag() {
		return purchase_flag;
	}

	public void setPurchase_flag(int purchase_flag) {
		this.purchase_flag = purchase_flag;
	}

	public int getRent_flag() {
		return rent_flag;
	}

	public void setRent_flag(int rent_flag) {
		this.rent_flag = rent_flag;
	}

	/**
	 * Integer.parseInt throws NumberFormatException if media_id was never set (null) or is
	 * non-numeric or out of range. For example, "42" returns 42 but "" throws.
	 */
	public int getVideo_id() {
		return Integer.parseInt(media_id);
	}

	/**
	 * Stores the decimal text of the int, so 7 becomes "7" and a later getVideo_id returns 7
	 * again.
	 */
	public void setVideo_id(int video_id) {
		this.media_id =String.valueOf(video_id);
	}

	public String getImage_url() {
		return media_image;
	}

	public void setImage_url(String image_url) {
		this.media_image = image_url;
	}

}
