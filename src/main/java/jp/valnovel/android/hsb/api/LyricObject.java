/*
 * Holds one lyric line's text with its begin, end and timeline integers.
 */
package jp.valnovel.android.hsb.api;

public class LyricObject {
	public int begintime;
	public int endtime;
	public int timeline;
	public String lrc;
}
