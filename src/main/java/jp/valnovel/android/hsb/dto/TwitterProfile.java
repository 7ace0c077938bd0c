/*
 * Twitter account details: icon, display name, screen name and profile URL, each a string with a
 * getter and setter.
 */
package jp.valnovel.android.hsb.dto;

public class TwitterProfile {
	String twitter_icon;
	String twitter_name;
	String twitter_screen_name;
	String profile_url;

	public String getTwitter_icon() {
		return twitter_icon;
	}

	public void setTwitter_icon(String twitter_icon) {
		this.twitter_icon = twitter_icon;
	}

	public String getTwitter_name() {
		return twitter_name;
	}

	public void setTwitter_name(String twitter_name) {
		this.twitter_name = twitter_name;
	}

	public String getTwitter_screen_name() {
		return twitter_screen_name;
	}

	public void setTwitter_screen_name(String twitter_screen_name) {
		this.twitter_screen_name = twitter_screen_name;
	}

	public String getProfile_url() {
		return profile_url;
	}

	public void setProfile_url(String profile_url) {
		this.profile_url = profile_url;
	}

}
