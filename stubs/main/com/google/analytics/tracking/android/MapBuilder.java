// Stand-in for Google Analytics for Android v3 (libGoogleAnalyticsServices, MapBuilder), which no
// registry here serves: only the members the app calls. It builds the hit map that
// EasyTracker.send logs.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new HashMap<String, String>();

	public static MapBuilder createAppView() {
		return new MapBuilder().set(Fields.HIT_TYPE, "appview");
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		MapBuilder builder = new MapBuilder().set(Fields.HIT_TYPE, "event");
		builder.set(Fields.EVENT_CATEGORY, category);
		builder.set(Fields.EVENT_ACTION, action);
		builder.set(Fields.EVENT_LABEL, label);
		builder.set(Fields.EVENT_VALUE, value != null ? String.valueOf(value) : null);
		return builder;
	}

	public MapBuilder set(String key, String value) {
		if (value != null) {
			mMap.put(key, value);
		} else {
			mMap.remove(key);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(mMap);
	}
}
