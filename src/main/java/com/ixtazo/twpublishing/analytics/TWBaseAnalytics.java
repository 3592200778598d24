/*
 * Base for analytics back ends in which every method throws AssertionError, so a concrete subclass
 * must override each one that callers use; TWAnalyticsManager creates such a subclass by
 * reflection and forwards page views, clicks, user data and section mappings to it.
 */
package com.ixtazo.twpublishing.analytics;

import java.util.HashMap;

public class TWBaseAnalytics implements TWAnalyticsInterface {
    
    /**
     * Tag used to log into adb console
     */
    private static final String TAG = "TWAnalyticsManager";

    @Override
    public void sendPageView(HashMap<String, Object> information, boolean isNextgen) {
        // AssertionError is an Error, so catch (Exception) blocks around these calls do not catch
        // it.
        throw new AssertionError("should be subclassed!");
    }

    @Override
    public void sendClick(HashMap<String, Object> information, boolean isNextgen) {
        throw new AssertionError("should be subclassed!");
    }

    @Override
    public void defineUser(boolean isLoggedIn, String subscriptionId, String subscriptionType) {
        throw new AssertionError("should be subclassed!");
    }

    @Override
    public String mapReplicaSectionToClickName(String section) {
        throw new AssertionError("should be subclassed!");
    }

    @Override
    public String mapReplicaSectionToLevel(String section) {
        throw new AssertionError("should be subclassed!");
    }
}
