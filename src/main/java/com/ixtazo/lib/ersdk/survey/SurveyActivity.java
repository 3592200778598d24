/*
 * Shows a survey in a WebView. onCreate reads the survey JSON, id and cancel flag from the
 * launching Intent, configures the WebView with a bridge named SurveyNative and loads a locally
 * stored index.html. When the page finishes loading, the stored JSON is re-serialized into a
 * JavaScript literal and passed to Survey.newSurvey through a javascript: URL. Page script then
 * calls back through the bridge; submit and cancel are forwarded to the ErSDK singleton and close
 * the activity.
 */
package com.ixtazo.lib.ersdk.survey;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.ixtazo.lib.ersdk.ErSDK;
import com.ixtazo.lib.ersdk.R;
import com.ixtazo.lib.ersdk.helper.Constants;
import com.ixtazo.lib.ersdk.helper.DreLogger;
import com.ixtazo.lib.ersdk.helper.FileHelper;
import com.ixtazo.lib.ersdk.helper.Utils;
import com.ixtazo.lib.ersdk.js.DreSurveyJavascriptBridge;
import com.ixtazo.lib.ersdk.js.DreSurveyJavascriptBridgeListener;

import java.io.File;

public class SurveyActivity extends Activity implements DreSurveyJavascriptBridgeListener {

    private static final String TAG = "ErSDK." + SurveyActivity.class.getSimpleName();

    private WebView mSurveyWebview;

    /**
     * These are set from Intent extras. If the data extra is missing, the fields keep their
     * defaults: id 0, data null and not cancelable, so the back button does nothing.
     */
    private long mSurveyId;
    private String mSurveyData;
    private boolean mSurveyCancelable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DreLogger.d(TAG, "onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_survey);

        mSurveyWebview = (WebView) findViewById(R.id.webViewSurvey);

        // Parsing must come before the page load, because onPageFinished reads mSurveyData to
        // start the survey.
        parseSurveyData(getIntent());

        initSurveyWebView();
        loadSurveyHtml();
    }

    protected void parseSurveyData(final Intent intent) {
        if (intent != null) {
            if (intent.hasExtra("BUNDLE_SURVEY_DATA")) {
                mSurveyData = intent.getStringExtra("BUNDLE_SURVEY_DATA");
                // The id falls back to -1 when its extra is missing, and the survey counts as
                // cancelable unless the extra says otherwise.
                mSurveyId = intent.getLongExtra("BUNDLE_SURVEY_ID", -1);
                mSurveyCancelable = intent.getBooleanExtra("BUNDLE_SURVEY_CANCELABLE", true);

            } else {
                DreLogger.w(TAG, "No survey data in the intent, nothing to show!");
            }
        }
    }


    protected void initSurveyWebView() {
        DreLogger.d(TAG, "initSdkWebview()");

        // JavaScript must be enabled both for the page script and for the javascript: URLs that
        // start the survey. Caching is turned off so each load reads the file again.
        mSurveyWebview.getSettings().setJavaScriptEnabled(true);
        mSurveyWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mSurveyWebview.getSettings().setAppCacheEnabled(false);
        mSurveyWebview.getSettings().setDatabaseEnabled(true);
        mSurveyWebview.getSettings().setDomStorageEnabled(true);
        mSurveyWebview.getSettings().setAllowFileAccess(true);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            mSurveyWebview.getSettings().setDatabasePath("/data/data/" + mSurveyWebview.getContext().getPackageName() + "/databases/");
        }
        if (Utils.hasHoneycomb()) {
            mSurveyWebview.getSettings().setAllowContentAccess(true);
        }
        mSurveyWebview.getSettings().setBlockNetworkLoads(false);
        if (Utils.hasJellyBean()) {
            mSurveyWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mSurveyWebview.getSettings().setAllowFileAccessFromFileURLs(false);
        }

        mSurveyWebview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(final WebView view, final String url) {
                DreLogger.d(TAG, "page finished " + url);
                // This runs after a completed page load, so the survey is started only once the
                // page script, including its Survey object, has loaded.
                surveyJavascriptShowSurvey(mSurveyData);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                DreLogger.d(TAG, "page started " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                DreLogger.d(TAG, "shouldOverrideUrlLoading " + url);
                // Returning false lets the WebView load a navigated link itself instead of handing
                // it to another app.
                return false;
            }

            @Override
            public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
                DreLogger.i(TAG, "error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onLoadResource(final WebView view, final String url) {
                DreLogger.d(TAG, "onLoadResource: " + url);
                super.onLoadResource(view, url);
            }


        });

        mSurveyWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                DreLogger.d(TAG, "onConsoleMessage " + cm.message());
                // Returning true marks the message as handled, so the WebView does not log it a
                // second time.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                DreLogger.d(TAG, "onJsAlert " + message);

                // Confirming immediately closes the alert without showing a dialog, and page
                // script resumes straight away.
                result.confirm();
                return true;
            }

        });

        mSurveyWebview.addJavascriptInterface(new DreSurveyJavascriptBridge(this), "SurveyNative");


    }


    protected void loadSurveyHtml() {
        File surveyIndex = FileHelper.getSdkSurveyIndexHtml(getApplicationContext());
        if (surveyIndex.exists()) {
            // When the file is missing, nothing is loaded and the survey is never started.
            mSurveyWebview.loadUrl("file:///" + surveyIndex.getAbsolutePath());
        } else {
            DreLogger.w(TAG, "Survey index is not avilable!");
        }
    }


    private void surveyJavascriptShowSurvey(String survey) {
        DreLogger.d(TAG, "surveyJavascriptShowSurvey()");

        final String surveyLiteral = toJavascriptLiteral(survey);
        if (surveyLiteral == null) {
            DreLogger.w(TAG, "Survey data is not valid JSON, nothing to show!");
            return;
        }

        String javascriptString = "javascript:Survey.newSurvey(" + surveyLiteral + ")";
        runJavascript(javascriptString);
    }

    /**
     * Parsing with Gson and serializing again yields a JSON value that can stand as a JavaScript
     * expression. A null input becomes the text null, and Gson's default escaping also turns
     * characters such as < and ' into unicode escapes. Returns null when Gson cannot parse the
     * input.
     */
    private static String toJavascriptLiteral(final String json) {
        try {
            final JsonElement element = (json == null) ? JsonNull.INSTANCE : new JsonParser().parse(json);
            // '%' can only appear inside JSON strings, so a unicode escape keeps it literal in the javascript: URL
            return new Gson().toJson(element).replace("%", "\\u0025");
        } catch (JsonParseException e) {
            return null;
        }
    }

    protected void runJavascript(final String javascript) {
        DreLogger.d(TAG, "runJavascript: " + javascript);

        if (mSurveyWebview != null) {
            // Loading a javascript: URL runs the script in the current page instead of navigating
            // away. Nothing happens if the WebView was never assigned.
            mSurveyWebview.loadUrl(javascript);
        }
    }



    @Override
    public void submitSurvey(final String result) {
        // Bridge calls arrive off the main thread; the result goes to the SDK singleton before the
        // activity finishes.
        ErSDK.getInstance(getApplicationContext()).submitSurvey(result);
        finish();
    }

    @Override
    public void cancelSurvey(final long surveyId, final String data) {
        ErSDK.getInstance(getApplicationContext()).cancelSurvey(surveyId, data);
        finish();
    }

    @Override
    public void cancelSurvey(final long surveyId) {
        ErSDK.getInstance(getApplicationContext()).cancelSurvey(surveyId);
        finish();
    }

    @Override
    public void onBackPressed() {
        if (mSurveyCancelable) {
            // The cancellation is reported with the id from the Intent before
            // super.onBackPressed() finishes the activity.
            ErSDK.getInstance(getApplicationContext()).cancelSurvey(mSurveyId);
            super.onBackPressed();

        } else {
            // When the survey is not cancelable, the key press is ignored, so only the page's own
            // submit or cancel calls can close it.
            DreLogger.i(TAG, "Native cancelation is not enabled on the survey!");
            //NOP
        }
    }

    @Override
    public void email(final String params) {
        // The work is posted as a Runnable, so it runs after the bridge call has returned.
        new Handler().post(new Runnable() {
            public void run() {
                try {
                    // params is JSON mapped onto Constants.Email, and only its to and subject
                    // fields are used. message/rfc822 is the MIME type that mail apps usually
                    // handle.
                    Constants.Email email = new Gson().fromJson(params, Constants.Email.class);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.setType("message/rfc822");
                    i.putExtra(Intent.EXTRA_EMAIL , new String[]{email.to});
                    i.putExtra(Intent.EXTRA_SUBJECT, email.subject);
                    startActivity(Intent.createChooser(i, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(SurveyActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void rateApp() {
        new Handler().post(new Runnable() {
            public void run() {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    DreLogger.w(TAG, "No app store installed, cannot open rating page.");
                }
            }
        });
    }
}
