// Stand-in for Google Play services analytics (GoogleAnalytics): no analytics service is reached;
// it hands out Trackers that keep the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** Seconds between dispatches; nothing to do, as the hits never leave the device. */
	public void setLocalDispatchPeriod(int seconds) {
	}

	/** One tracker per tracking id, so every caller of the same id sees the same hits. */
	public synchronized Tracker newTracker(String trackingId) {
		Tracker tracker = trackers.get(trackingId);
		if (tracker == null) {
			tracker = new Tracker();
			trackers.put(trackingId, tracker);
		}
		return tracker;
	}
}
