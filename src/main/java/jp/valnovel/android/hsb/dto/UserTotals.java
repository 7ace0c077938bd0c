/*
 * Carries six integer counters (coin, talk, shake, share, like, and purchase days) as mutable
 * fields with getters and setters and no logic or checks.
 */
package jp.valnovel.android.hsb.dto;

public class UserTotals {
	/**
	 * Each counter is explicitly set to 0, so a freshly built instance reads as all zeros until
	 * setters run. Setters accept any int, including negatives.
	 */
	int user_coin_total=0;
	int user_talk_total=0;
	int user_shake_total=0;
	int user_share_total=0;
	int user_like_total=0;
	int user_purchase_days=0;
	

	public int getUser_coin_total() {
		return user_coin_total;
	}

	public void setUser_coin_total(int user_coin_total) {
		this.user_coin_total = user_coin_total;
	}

	public int getUser_talk_total() {
		return user_talk_total;
	}

	public void setUser_talk_total(int user_talk_total) {
		this.user_talk_total = user_talk_total;
	}

	public int getUser_shake_total() {
		return user_shake_total;
	}

	public void setUser_shake_total(int user_shake_total) {
		this.user_shake_total = user_shake_total;
	}

	public int getUser_share_total() {
		return user_share_total;
	}

	public void setUser_share_total(int user_share_total) {
		this.user_share_total = user_share_total;
	}

	public int getUser_like_total() {
		return user_like_total;
	}

	public void setUser_like_total(int user_like_total) {
		this.user_like_total = user_like_total;
	}

	public int getUser_purchase_days() {
		return user_purchase_days;
	}

	public void setUser_purchase_days(int user_purchase_days) {
		this.user_purchase_days = user_purchase_days;
	}
	

}
