/*
 * A read-only pair of an app name and a store link, with no setters.
 */
package jp.valnovel.android.hsb.dto;

/**
 * The app a chat message was sent from: its name and its store link (market).
 */
public class MsgApp {
	String name;
	String market;

	public String getName() {
		return name;
	}

	public String getMarket() {
		return market;
	}
}
