/*
 * Holds six integer levels, one overall and five per activity, as plain mutable fields with
 * matching getters and setters and no logic or checks. The fields are package-private, so other
 * classes in this package can read and write them directly without the accessors.
 */
package jp.valnovel.android.hsb.dto;

public class UserLevel {
	/**
	 * Defaults to 0 until set. The class never derives it from the five levels below, so nothing
	 * keeps it consistent with them.
	 */
	int level_total;
	int user_talk_level;
	int user_shake_level;
	int user_share_level;
	int user_like_level;
	int user_purchase_level;

	public int getLevel_total() {
		return level_total;
	}
	public void setLevel_total(int level_total) {
		this.level_total = level_total;
	}
	public int getUser_talk_level() {
		return user_talk_level;
	}
	public void setUser_talk_level(int user_talk_level) {
		this.user_talk_level = user_talk_level;
	}
	public int getUser_shake_level() {
		return user_shake_level;
	}
	public void setUser_shake_level(int user_shake_level) {
		this.user_shake_level = user_shake_level;
	}
	public int getUser_share_level() {
		return user_share_level;
	}
	public void setUser_share_level(int user_share_level) {
		this.user_share_level = user_share_level;
	}
	public int getUser_like_level() {
		return user_like_level;
	}
	public void setUser_like_level(int user_like_level) {
		this.user_like_level = user_like_level;
	}
	public int getUser_purchase_level() {
		return user_purchase_level;
	}
	public void setUser_purchase_level(int user_purchase_level) {
		this.user_purchase_level = user_purchase_level;
	}

}
