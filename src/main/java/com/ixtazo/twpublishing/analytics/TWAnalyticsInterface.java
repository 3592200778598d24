package com.ixtazo.twpublishing.analytics;

import java.util.HashMap;

/**
 * The calls TWAnalyticsManager makes on an analytics implementation.
 */
public interface TWAnalyticsInterface {

    /**
     * @param information
     *            the page view values, keyed by the TWAnalyticsManager.ANALYTICS_KEY_* names
     * @param isNextgen
     *            true, if sent from the tablet optimised (nextgen) reader
     */
    void sendPageView(HashMap<String, Object> information, boolean isNextgen);

    /**
     * @param information
     *            the click values, keyed by the TWAnalyticsManager.ANALYTICS_KEY_* names
     * @param isNextgen
     *            true, if sent from the tablet optimised (nextgen) reader
     */
    void sendClick(HashMap<String, Object> information, boolean isNextgen);

    void defineUser(boolean isLoggedIn, String subscriptionId, String subscriptionType);

    String mapReplicaSectionToClickName(String section);

    String mapReplicaSectionToLevel(String section);
}
