/*
 * Carries two public strings, duration and rtspUrl, with no accessors, parsing or checks.
 */
package jp.valnovel.android.hsb.dto;

public class VideoApiData {
	public String duration;
	public String rtspUrl;

}
