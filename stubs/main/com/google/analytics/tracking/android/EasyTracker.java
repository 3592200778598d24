// Stand-in for Google Analytics for Android v3 (libGoogleAnalyticsServices, EasyTracker), which no
// registry here serves: only the members the app calls. It accepts the calls and logs them.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class EasyTracker {

	private static final String TAG = "EasyTracker";

	private static EasyTracker sInstance;

	private final Map<String, String> mFields = new HashMap<String, String>();

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void activityStart(Activity activity) {
		Log.d(TAG, "activityStart " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d(TAG, "activityStop " + activity.getClass().getSimpleName());
	}

	public void set(String key, String value) {
		mFields.put(key, value);
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(mFields);
		hit.putAll(params);
		Log.d(TAG, "send " + hit);
	}
}
