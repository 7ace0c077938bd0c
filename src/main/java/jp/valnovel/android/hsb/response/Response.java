/*
 * Common body of most replies: a string status code, a message, payment state, and user and artist
 * details. Status values are four-digit strings, so callers compare them with equals against the
 * STATUS_OK style constants, as LoginResponse does. The int STATUS_PAYMENT_* constants match
 * payment_status instead. Subclasses add their own payload and inherit all of these fields.
 */
package jp.valnovel.android.hsb.response;

public class Response extends BaseResponse {

	/**
	 * SUCCESS
	 */
	public static final String STATUS_OK = "0200";

	/**
	 * PARAM_ERROR
	 */
	public static final String PARAM_ERROR = "0001";
	/**
	 * STATUS_USER_NOT_EXIT
	 */
	public static final String STATUS_USER_NOT_EXIT = "0002";
	/**
	 * PARAM_NULL
	 */
	public static final String PARAM_NULL = "0003";
	/**
	 * REPEAT_LOGIN
	 */
	public static final String REPEAT_LOGIN = "0004";
	/**
	 * STATUS_PASSWORD_ERROR
	 */
	public static final String STATUS_PASSWORD_ERROR = "0005";
	/**
	 * STATUS_EMAIL_HAS_REGISTER
	 */
	public static final String STATUS_EMAIL_HAS_REGISTER = "0006";
	/**
	 * EMAIL_NOT_EXIT
	 */
	public static final String EMAIL_NOT_EXIT = "0018";

	/**
	 * EMAIL has been register
	 */
	public static final String EMAIL_IN_USE = "0016";

	/**
	 * These codes are strings like the rest, so compare them with equals, never with ==.
	 */
	public static final String SYSTEM_ERROR = "0500";
	public static final String PAGE_NOT_FOUND = "0404";

	public static final String FAIL = "0007";

	public static final String USER_EXIST = "0009";

	public static final String STATUS_FORBIDDEN = "0403";

	/**
	 *code status:verify email address
	 */
	public static final String EMAIL_NOT_VALIDETION = "0008";

	public static final String EMAIL_ERROR = "0010";

	public static final String STATUS_DISABLED_ACCOUNT = "0011";
	public static final String STATUS_HAVE_NGCODE = "0013";
	public static final String STATUS_NO_ENOUGH_COIN = "0014";
    /**
     * 支払い状態 1：支払い済み
     */
    public static final int STATUS_PAYMENT_PAY = 1;
    /**
     * 支払い状態 0：未支払い（有料データ）
     */
    public static final int STATUS_PAYMENT_UNPAY = 0;
    /**
     * 支払い状態 3：試用データ
     */
    public static final int STATUS_PAYMENT_TRY = 3;

    /**
     * Primitive fields such as version, payment_status and free_time read 0 when never set. For
     * payment_status, 0 equals STATUS_PAYMENT_UNPAY, so an absent value looks unpaid.
     */
    private int version;
	private int payment_status;
	/**
	 * Separate from payment_status; nothing in this class ties the two together.
	 */
	private int payment_status_phase3;
	private int free_time;

	// 服务器返回的状态值
	private String status;
	private String top_img_url;
	private String top_img_version;
	private String message;

	/**
	 * アーチストの画像
	 */
	private String artist_image;
	/**
	 * アーチストの名前
	 */
	private String artist_name;
	/**
	 * artist_latitude
	 */
	private double artist_latitude;
	/**
	 * artist_longitude
	 */
	private double artist_longitude;

	private String user_email;
    /**
     * user_coin_num
     */
    int user_coin_num;
	private String login_user_name;

	/**
	 * アーチストの画像
	 */
	private String artist_thumb_url;
	/**
	 * user_certify_status:certify_status
	 */
	private String user_certify_status;

	private String contact_email;
	/**
	 * Plain strings with accessors; no format check is applied.
	 */
	private String user_transfer_id;
	private String user_certified_tel;

	public int getUser_coin_num() {
		return user_coin_num;
	}

	public String getArtist_thumb_url() {
		return artist_thumb_url;
	}

	public void setArtist_thumb_url(String artist_thumb_url) {
		this.artist_thumb_url = artist_thumb_url;
	}

	public String getLogin_user_name() {
		return login_user_name;
	}

	public void setLogin_user_name(String login_user_name) {
		this.login_user_name = login_user_name;
	}

	public String getUser_email() {
		return user_email;
	}

	public void setUser_email(String user_email) {
		this.user_email = user_email;
	}

	public double getArtist_longitude() {
		return artist_longitude;
	}

	public void setArtist_longitude(double artist_longitude) {
		this.artist_longitude = artist_longitude;
	}

	public double getArtist_latitude() {
		return artist_latitude;
	}

	public void setArtist_latitude(double artist_latitude) {
		this.artist_latitude = artist_latitude;
	}

	public String getArtist_image() {
		return artist_image;
	}

	public void setArtist_image(String artist_image) {
		this.artist_image = artist_image;
	}

	public String getArtist_name() {
		return artist_name;
	}

	public void setArtist_name(String artist_name) {
		this.artist_name = artist_name;
	}

	public String getTop_img_version() {
		return top_img_version;
	}

	public void setTop_img_version(String top_img_version) {
		this.top_img_version = top_img_version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getPayment_status() {
		return payment_status;
	}

	public void setPayment_status(int payment_status) {
		this.payment_status = payment_status;
	}

	public String getTop_img_url() {
		return top_img_url;
	}

	public void setTop_img_url(String top_img_url) {
		this.top_img_url = top_img_url;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getStatus() {
		return status;
	}

	public String getContact_email() {
		return contact_email;
	}

	public void setContact_email(String contact_email) {
		this.contact_email = contact_email;
	}

	public String getUser_certified_tel() {
		return user_certified_tel;
	}

	public void setUser_certified_tel(String user_certified_tel) {
		this.user_certified_tel = user_certified_tel;
	}

	public String getUser_certify_status() {
		return user_certify_status;
	}

	public void setUser_certify_status(String user_certify_status) {
		this.user_certify_status = user_certify_status;
	}

	public int getFree_time() {
		return free_time;
	}

	public void setFree_time(int free_time) {
		this.free_time = free_time;
	}

	/**
	 * Read alongside payment_status; no method in this class combines the two.
	 */
	public int getPayment_status_phase3() {
		return payment_status_phase3;
	}

	public void setPayment_status_phase3(int payment_status_phase3) {
		this.payment_status_phase3 = payment_status_phase3;
	}

	public String getUser_transfer_id() {
		return user_transfer_id;
	}

	public void setUser_transfer_id(String user_transfer_id) {
		this.user_transfer_id = user_transfer_id;
	}
}
