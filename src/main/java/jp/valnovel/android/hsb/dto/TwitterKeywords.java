/*
 * A read-only pair of a search address and a keyword list. The list is returned as stored and is
 * null if it was never filled.
 */
package jp.valnovel.android.hsb.dto;

import java.util.List;

/**
 * The keywords the pickup screen searches Twitter for, and the search url.
 */
public class TwitterKeywords {
	String search_url;
	List<String> keywords;

	public String getSearch_url() {
		return search_url;
	}

	public List<String> getKeywords() {
		return keywords;
	}
}
