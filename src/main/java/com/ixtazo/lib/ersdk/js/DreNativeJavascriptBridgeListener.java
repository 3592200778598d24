package com.ixtazo.lib.ersdk.js;

/**
 * Calls of the javascript SDK to the app (bridge "ERNative").
 */
public interface DreNativeJavascriptBridgeListener {

    /**
     * Shows a survey.
     *
     * @param id
     *         The survey id.
     * @param surveyJsonString
     *         The survey as JSON.
     * @param ismPopUpSurvey
     *         true, if the user may close the survey.
     */
    void showSurvey(long id, String surveyJsonString, boolean ismPopUpSurvey);

    /**
     * Reloads the SDK.
     */
    void restart();

}
