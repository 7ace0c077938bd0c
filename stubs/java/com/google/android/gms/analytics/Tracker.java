// Stand-in for Google Play services analytics (Tracker): keeps every hit it is sent, each with the
// screen name current at the time, so a caller can read them back.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	/** Key under which a kept hit records the screen name set when it was sent. */
	public static final String SCREEN_NAME = "screenName";

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private String screenName;

	Tracker() {
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized String getScreenName() {
		return screenName;
	}

	/** No advertising id is collected here. */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null) {
			hit.put(SCREEN_NAME, screenName);
		}
		hits.add(hit);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
	}
}
