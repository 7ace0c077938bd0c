// Stand-in for Google Play services analytics (HitBuilders): builds the parameter map of an event
// hit for Tracker.send.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {

		/**
		 * Keys here are plain words such as "category", whereas the library's builder keys a hit
		 * by its own parameter names.
		 */
		private final Map<String, String> params = new HashMap<String, String>();

		public EventBuilder() {
			params.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			return put("category", category);
		}

		public EventBuilder setAction(String action) {
			return put("action", action);
		}

		public EventBuilder setLabel(String label) {
			return put("label", label);
		}

		public EventBuilder setValue(long value) {
			return put("value", String.valueOf(value));
		}

		/** A null value leaves the field out, as an unset one. */
		private EventBuilder put(String key, String value) {
			if (value == null) {
				params.remove(key);
			} else {
				params.put(key, value);
			}
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(params);
		}
	}
}
