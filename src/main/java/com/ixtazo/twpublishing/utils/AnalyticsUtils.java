package com.ixtazo.twpublishing.utils;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.MapBuilder;

/**
 * Page views and events for Google Analytics (v3, EasyTracker). One instance per process.
 */
public class AnalyticsUtils {

    private static final String TAG = "AnalyticsUtils";

    /**
     * The custom dimension that carries the edition of an HTML5 page view.
     */
    private static final int CUSTOM_DIMENSION_EDITION = 1;

    private static AnalyticsUtils sInstance;

    private final EasyTracker mTracker;

    private AnalyticsUtils(Context context) {
        mTracker = EasyTracker.getInstance(context.getApplicationContext());
    }

    public static synchronized AnalyticsUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsUtils(context);
        }
        return sInstance;
    }

    public void trackEvent(String category, String action, String label, long value) {
        Log.d(TAG, "trackEvent " + category + "/" + action + "/" + label + "/" + value);
        mTracker.send(MapBuilder.createEvent(category, action, label, value).build());
    }

    public void trackPageView(String page) {
        Log.d(TAG, "trackPageView " + page);
        mTracker.set(Fields.SCREEN_NAME, page);
        mTracker.send(MapBuilder.createAppView().build());
    }

    /**
     * A page view that also carries customValue in the edition custom dimension.
     */
    public void trackCustomDimensionWithPageView(String page, String customValue) {
        Log.d(TAG, "trackCustomDimensionWithPageView " + page + " " + customValue);
        mTracker.set(Fields.SCREEN_NAME, page);
        mTracker.send(MapBuilder.createAppView().set(Fields.customDimension(CUSTOM_DIMENSION_EDITION), customValue).build());
    }
}
