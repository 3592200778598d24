/*
 * Exposes two methods to page JavaScript and forwards each call unchanged to the listener passed
 * in; with a null listener every call is dropped.
 */
package com.ixtazo.lib.ersdk.js;

import android.webkit.JavascriptInterface;

public class DreNativeJavascriptBridge {

    private DreNativeJavascriptBridgeListener mListener;

    public DreNativeJavascriptBridge(DreNativeJavascriptBridgeListener listener) {
        mListener = listener;
    }

    @JavascriptInterface
    public void showSurvey(final int surveyId, final String surveyJson, final boolean isCancelable) {
        if (mListener != null) mListener.showSurvey(surveyId, surveyJson, isCancelable);
    }

    @JavascriptInterface
    public void restart() {
        if (mListener != null) mListener.restart();
    }

}
