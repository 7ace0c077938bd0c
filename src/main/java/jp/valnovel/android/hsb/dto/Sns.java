/*
 * A read-only link record. link_type is kept as a string, so whoever picks the logo compares or
 * parses it.
 */
package jp.valnovel.android.hsb.dto;

/**
 * One SNS link of the artist. link_type is a number as a string that picks the logo (Facebook,
 * Twitter, Instagram, LINE, Vine).
 */
public class Sns {
	String name;
	String url;
	String link_type;

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getLink_type() {
		return link_type;
	}
}
