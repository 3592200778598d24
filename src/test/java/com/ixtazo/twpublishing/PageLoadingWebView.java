package com.ixtazo.twpublishing;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Robolectric's web view, but a page that is loaded reports its load to the WebViewClient (started,
 * finished) on the main looper, as Android does; a "javascript:" URL runs no page load, as on
 * Android. There is no JavaScript engine: a test plays the page's side through the web view's
 * JavaScript interfaces and reads the scripts it was given (getLastLoadedUrl).
 * Used with @Config(shadows = PageLoadingWebView.class).
 */
@Implements(WebView.class)
public class PageLoadingWebView extends ShadowWebView {

    /** Web views that registered a JavaScript interface, in order (kept across tests like the app's singletons). */
    private static final List<WebView> bridged = new ArrayList<>();

    @RealObject
    private WebView realView;

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (url != null && url.startsWith("javascript:")) {
            performNoPageLoadClientCallbacks();
        } else {
            performSuccessfulPageLoadClientCallbacks();
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        synchronized (bridged) {
            bridged.add(realView);
        }
    }

    /** The last web view that registered a JavaScript interface under this name, or null. */
    public static WebView withInterface(String name) {
        synchronized (bridged) {
            for (int i = bridged.size() - 1; i >= 0; i--) {
                WebView view = bridged.get(i);
                if (org.robolectric.Shadows.shadowOf(view).getJavascriptInterface(name) != null) {
                    return view;
                }
            }
        }
        return null;
    }
}
