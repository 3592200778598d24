/*
 * Exposes five JavaScript-callable methods for submitting, cancelling, emailing and rating, and
 * forwards each one unchanged to the listener given at construction, doing nothing when that
 * listener is null.
 */
package com.ixtazo.lib.ersdk.js;

import android.webkit.JavascriptInterface;

public class DreSurveyJavascriptBridge {

    private DreSurveyJavascriptBridgeListener mListener;

    public DreSurveyJavascriptBridge(DreSurveyJavascriptBridgeListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void submitSurvey(final String result) {
        if (mListener != null) mListener.submitSurvey(result);
    }

    @JavascriptInterface
    public void cancelSurvey(final int surveyId) {
        if (mListener != null) mListener.cancelSurvey(surveyId);
    }

    @JavascriptInterface
    public void cancelSurvey(final int surveyId, final String data) {
        if (mListener != null) mListener.cancelSurvey(surveyId, data);
    }

    @JavascriptInterface
    public void email(final String params) {
        if (mListener != null) mListener.email(params);
    }

    @JavascriptInterface
    public void rateApp() {
        if (mListener != null) mListener.rateApp();
    }

}
