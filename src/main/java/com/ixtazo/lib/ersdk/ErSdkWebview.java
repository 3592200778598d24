/*
 * Runs the JavaScript SDK inside an off-screen WebView and forwards the calls made through ErSDK
 * to it. loadJavascriptSDK fills the dre_index.html asset with the downloaded SDK's URL and loads
 * it. When that page finishes, the WebViewClient calls MinolixER.initialize with the tag and then
 * notifies the loading listener. Tracking, storage reset and survey submit or cancel each become a
 * "javascript:" URL passed to loadUrl. The page calls back through the ERNative bridge into
 * showSurvey and restart. initSdkWebview must run before any load, and mErTAG and mLoadingListener
 * link a load request to its page-finished callback.
 */
package com.ixtazo.lib.ersdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixtazo.lib.ersdk.download.SdkDownloader;
import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.lib.ersdk.elements.EventType;
import com.ixtazo.lib.ersdk.elements.devicecontext.DeviceContext;
import com.ixtazo.lib.ersdk.elements.userdata.UserData;
import com.ixtazo.lib.ersdk.helper.DreLogger;
import com.ixtazo.lib.ersdk.helper.FileHelper;
import com.ixtazo.lib.ersdk.helper.Utils;
import com.ixtazo.lib.ersdk.js.DreNativeJavascriptBridge;
import com.ixtazo.lib.ersdk.js.DreNativeJavascriptBridgeListener;
import com.ixtazo.lib.ersdk.survey.SurveyActivity;

import java.io.IOException;
import java.util.Date;

public class ErSdkWebview implements DreNativeJavascriptBridgeListener {

    private static final String TAG = "ErSDK.Webview";

    private WebView mWebview;
    private Context mContext;
    /**
     * Tag of the latest load; onPageFinished and restart reuse it, and a change to it triggers a
     * storage reset.
     */
    private String mErTAG;
    /**
     * Set on each load request; ErSDK reloads once this is more than a day old.
     */
    private Date mLastInitTime;
    /**
     * Replaced on every load, so only the most recent caller hears onLoadFinished; restart sets it
     * to null.
     */
    private ErSdkLoadingListener mLoadingListener;

    /**
     * serializeNulls writes null fields as explicit nulls, so the script sees every key of an
     * object.
     */
    private final Gson mGson;

    public ErSdkWebview(Context context) {
        mContext = context;
        mWebview = new WebView(mContext);
        mGson = new GsonBuilder().serializeNulls().create();
    }

    protected void initSdkWebview() {
        DreLogger.d(TAG, "initSdkWebview()");
        mWebview.getSettings().setJavaScriptEnabled(true);
        // Without a cache, each load fetches the page and script again rather than reusing stale
        // copies.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebview.getSettings().setAppCacheEnabled(false);

        // Database and DOM storage let the script keep state between loads, which resetStorage
        // clears.
        mWebview.getSettings().setDatabaseEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);

        mWebview.getSettings().setAllowFileAccess(true);

        // used to be able to debug js in chrome
        if (Build.VERSION.SDK_INT >= 19 && ErSDK.isDebugEnabled()) {
            // This switch is static, so it enables debugging for every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(true);
        }
        if (Build.VERSION.SDK_INT < 19) {
            // Before API 19 the database path is set here, to the app's databases directory.
            mWebview.getSettings().setDatabasePath("/data/data/" + mContext.getPackageName() + "/databases/");
        }
        if (Utils.hasHoneycomb()) {
            mWebview.getSettings().setAllowContentAccess(true);
        }
        mWebview.getSettings().setBlockNetworkLoads(false);
        if (Utils.hasJellyBean()) {
            // Scripts in file-URL pages may not read other file URLs or other origins.
            mWebview.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebview.getSettings().setAllowFileAccessFromFileURLs(false);
        }
        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                DreLogger.d(TAG, "page started " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                DreLogger.d(TAG, "page finished " + url);
                // Matches the base URL given to loadDataWithBaseURL, so only the SDK page's finish
                // runs initialize. The listener is told after initialize is queued, so ErSDK marks
                // itself loaded only then.
                if (url.equals("file:///android_asset/dre_index.html")) {
                    sdkJavascriptInit(mErTAG, ErSDK.isDebugEnabled(), ErSDK.getDebugUrl());
                    if (mLoadingListener != null) mLoadingListener.onLoadFinished();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                DreLogger.d(TAG, "shouldOverrideUrlLoading " + url);
                // Returning false lets the WebView load every URL itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                DreLogger.i(TAG, "error code:" + errorCode);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                DreLogger.d(TAG, "onLoadResource: " + url);
                super.onLoadResource(view, url);
            }
        });
        mWebview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                DreLogger.d(TAG, "onConsoleMessage " + cm.message());
                // Returning true marks the message handled, so it goes only to DreLogger.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                DreLogger.d(TAG, "onJsAlert " + message);
                // The alert is confirmed at once, so the script is not left waiting on a dialog.
                result.confirm();
                return true;
            }
        });
        // The page reaches native code as window.ERNative; the bridge reports back through this
        // object's showSurvey and restart.
        mWebview.addJavascriptInterface(new DreNativeJavascriptBridge(this), "ERNative");
    }

    /**
     * Quotes and escapes a value as a javascript string literal; null becomes the text "null".
     */
    private String toJsString(String value) {
        // String.valueOf turns null into "null" before Gson quotes it. For example, ab"c becomes
        // "ab\"c".
        return mGson.toJson(String.valueOf(value));
    }

    /**
     * Initialize SDK with tag.
     */
    private void sdkJavascriptInit(String ERTag, boolean debug, String debugStreamURL) {
        DreLogger.d(TAG, "sdkJavascriptInit()");
        ErTag et = new ErTag(ERTag);
        et.setDebug(debug);
        // A null debug URL is sent as an empty string. Tag ER-3000-1 without debug serializes to
        // {"tag":"ER-3000-1","debug":false,"debugStreamURL":""}.
        et.setDebugStreamURL((debugStreamURL == null ? "" : debugStreamURL));

        String jsToExecute = "javascript:MinolixER.initialize(" + mGson.toJson(et) + ")";
        runJavascript(jsToExecute);
    }

    /**
     * Erases all sdk storage variables in the webview.
     */
    private void sdkJavascriptResetStorage() {
        DreLogger.d(TAG, "sdkJavascriptResetStorage()");
        String jsToExecute = "javascript:MinolixER.resetStorage()";
        runJavascript(jsToExecute);
    }

    protected void resetStorage() {
        DreLogger.d(TAG, "resetStorage()");
        sdkJavascriptResetStorage();
    }

    /**
     * Tracks an event in the javascript SDK.
     *
     * @param eventParams
     *         The comma separated javascript arguments of the track call.
     */
    private void sdkJavascriptTrack(String eventParams) {
        DreLogger.d(TAG, "sdkJavascriptTrack()");
        String jsToExecute = "javascript:MinolixER.track(" + eventParams + ")";
        runJavascript(jsToExecute);
    }

    /**
     * Runs the javascript
     */
    protected void runJavascript(String javascript) {
        DreLogger.d(TAG, "runJavascript: " + javascript);
        if (mWebview != null) {
            // A javascript: URL runs in the page already loaded; it does not navigate away.
            mWebview.loadUrl(javascript);
        }
    }

    protected void loadJavascriptSDK(String erTAG, ErSdkLoadingListener listener) throws IOException {
        DreLogger.d(TAG, "loadJavascriptSDK(): " + erTAG);
        // Stored before onLoadStarted fires, so the page-finished callback notifies this caller.
        mLoadingListener = listener;
        if (mLoadingListener != null) {
            mLoadingListener.onLoadStarted();
        }
        // The comparison ignores case, so ER-1 and er-1 count as the same tag. The first load
        // never resets. The reset runs in the old page, before the new content replaces it.
        if (mErTAG != null && !mErTAG.toLowerCase().equals(erTAG.toLowerCase())) {
            DreLogger.d(TAG, "ErTAG changed, flush data!");
            sdkJavascriptResetStorage();
        }
        mErTAG = erTAG;
        String erIndexHtml = Utils.loadAssetFile("dre_index.html", mContext);
        if (erIndexHtml != null) {
            // The placeholder is replaced only if the asset could be read.
            erIndexHtml = erIndexHtml.replace("@DRE_SDK_PATH@", SdkDownloader.getInstance(mContext).getJsSdkUrl());
        }
        // The base URL resolves relative paths under android_asset and is the URL onPageFinished
        // matches.
        mWebview.loadDataWithBaseURL("file:///android_asset/dre_index.html", erIndexHtml, "text/html", "UTF-8", null);
        // Stamped when loading is requested, not when the page finishes.
        mLastInitTime = new Date();
    }

    protected void track(@NonNull final EventType eventType, @NonNull final EventData eventData, final String eventOrigin, final String screenInView, final UserData userData, final DeviceContext deviceContext) {
        DreLogger.d(TAG, "track:" + eventType + ", " + eventOrigin + ", " + screenInView);

        // Six arguments: the quoted enum name, eventData JSON, origin and screen as string
        // literals, then userData and deviceContext JSON. A null origin becomes the string "null",
        // while null userData becomes the literal null.
        StringBuffer params = new StringBuffer();
        params.append("\"").append(eventType.name()).append("\"");
        params.append(", ");
        params.append(mGson.toJson(eventData));
        params.append(", ");
        params.append(toJsString(eventOrigin));
        params.append(", ");
        params.append(toJsString(screenInView));
        params.append(", ");
        params.append(mGson.toJson(userData));
        params.append(", ");
        params.append(mGson.toJson(deviceContext));

        sdkJavascriptTrack(params.toString());
    }

    protected void submitSurvey(String surveyResult) {
        DreLogger.d(TAG, "submitSurvey()");
        sdkJavascriptSubmitSurvey(surveyResult);
    }

    /**
     * Submits a survey to the SDK.
     *
     * @param surveyResult
     *         The filled survey as JSON object.
     */
    private void sdkJavascriptSubmitSurvey(String surveyResult) {
        DreLogger.d(TAG, "sdkJavascriptSubmitSurvey()");
        // The survey JSON arrives in the script as a string literal, not as a parsed object.
        String jsToExecute = "javascript:MinolixER.submitSurvey(" + toJsString(surveyResult) + ")";
        runJavascript(jsToExecute);
    }

    protected void cancelSurvey(long surveyID) {
        DreLogger.d(TAG, "cancelSurvey()");
        sdkJavascriptCancelSurvey(surveyID);
    }

    protected void cancelSurvey(long surveyID, String cancelReasonArrayString) {
        DreLogger.d(TAG, "sdkJavascriptCancelSurvey()");
        // The surveyID is a long, so it is inserted as a plain number next to the quoted reason.
        String jsToExecute = "javascript:MinolixER.cancelSurvey(" + surveyID + "," + toJsString(cancelReasonArrayString) + ")";
        runJavascript(jsToExecute);
    }

    /**
     * Cancels a survey.
     *
     * @param surveyID
     */
    private void sdkJavascriptCancelSurvey(long surveyID) {
        DreLogger.d(TAG, "sdkJavascriptCancelSurvey()");
        String jsToExecute = "javascript:MinolixER.cancelSurvey(" + surveyID + ")";
        runJavascript(jsToExecute);
    }

    public Date getLastInitTime() {
        return mLastInitTime;
    }

    @Override
    public void showSurvey(long id, String surveyJsonString, boolean ismPopUpSurvey) {
        DreLogger.d(TAG, "showSurvey()");
        // check if survey index.html exists
        if (!FileHelper.getSdkSurveyIndexHtml(mContext).exists()) {
            DreLogger.w(TAG, "Survey index.html does not exist!");
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("BUNDLE_SURVEY_DATA", surveyJsonString);
            bundle.putLong("BUNDLE_SURVEY_ID", id);
            bundle.putBoolean("BUNDLE_SURVEY_CANCELABLE", ismPopUpSurvey);
            Intent intent = new Intent(mContext, SurveyActivity.class);
            // NEW_TASK lets mContext start the activity even when it is not an Activity. CLEAR_TOP
            // and NO_HISTORY keep a single survey screen that leaves the back stack once the user
            // leaves it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            intent.putExtras(bundle);

            mContext.startActivity(intent);
        }
    }

    @Override
    public void restart() {
        DreLogger.d(TAG, "restart()");
        // ErSDK updates this flag on connectivity changes. The reload keeps the current tag and
        // uses no listener, so ErSDK's loaded state is left as it was.
        if (ErSDK.hasInternetAccess()) {
            try {
                loadJavascriptSDK(mErTAG, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            DreLogger.w(TAG, "SDK has no internet access, restart is skipped!");
        }
    }

}
