package com.ixtazo.lib.ersdk.js;

/**
 * Calls of the survey page to the app (bridge "SurveyNative").
 */
public interface DreSurveyJavascriptBridgeListener {

    void submitSurvey(String result);

    void cancelSurvey(long surveyId, String data);

    void cancelSurvey(long surveyId);

    /**
     * @param params
     *         JSON with "to" and "subject".
     */
    void email(String params);

    void rateApp();

}
