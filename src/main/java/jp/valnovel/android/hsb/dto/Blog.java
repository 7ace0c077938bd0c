/*
 * A blog post record that is read-only except for is_read, the one field with a setter.
 */
package jp.valnovel.android.hsb.dto;

/**
 * One blog post, in the list and in its detail. begin_at is "yyyy-MM-dd hh:mm:ss"; is_read is 1
 * once the user opened it. The like counts come as strings, share_flag is 1 when sharing is
 * allowed.
 */
public class Blog {
	int blog_id;
	String title;
	String description;
	String image_url;
	/**
	 * begin_at stays a string; no date parsing happens here.
	 */
	String begin_at;
	int is_read;
	int share_flag;
	int user_coin;
	/**
	 * Both like counts are strings, so they must be parsed before any arithmetic.
	 */
	String user_like_num;
	String like_num;

	public int getBlog_id() {
		return blog_id;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImage_url() {
		return image_url;
	}

	public String getBegin_at() {
		return begin_at;
	}

	public int getIs_read() {
		return is_read;
	}

	public void setIs_read(int is_read) {
		this.is_read = is_read;
	}

	public int getShare_flag() {
		return share_flag;
	}

	public int getUser_coin() {
		return user_coin;
	}

	public String getUser_like_num() {
		return user_like_num;
	}

	public String getLike_num() {
		return like_num;
	}
}
