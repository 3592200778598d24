/*
 * Builds an HTML page for one page image or a spread of two and loads it into the given WebView,
 * with the page numbers known only as ids in data attributes. Nothing runs until load(): it sets
 * up the WebView, adds LoadBridge, shows the progress bar and loads the output of buildHtml, which
 * joins the style, one block per side from appendPage, the newspaper size as script globals and
 * SCRIPT. The script hides the progress bar through LoadBridge once the images are done, then asks
 * JSBridge for each page's enrichment boxes.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.ixtazo.twpublishing.api.TWAppManager;

/**
 * Shows one page preview image, or a spread of two, in a WebView. A page id of 0 means no page on that
 * side; with no page at all an empty page is shown.
 *
 * The page talks to the "JSBridge" object that the WebView's owner adds: a tap calls
 * openArticleAtPoint(x, y, publicationPageId) with x and y in newspaper units (TWAppManager's newspaper
 * width and height), or with nulls outside a page; once the images are loaded it calls
 * getEnrichment(publicationPageId) for each page. The owner answers with gotEnrichment(json) (a
 * TWEnrichmentObjects) and calls hideEnrichment(boolean) while zoomed in; a tap on an enrichment calls
 * openEnrichmentForIdAndType(contentId, contentType).
 */
public class WebImage {

    private static final String TAG = "WebImage";
    /**
     * Name under which LoadBridge is added to the WebView; SCRIPT is built from this same
     * constant, so the page and the Java side always agree on it.
     */
    private static final String LOAD_BRIDGE = "WebImageLoader";

    private final WebView mWebView;
    private final String mLeftFilePath;
    private final String mRightFilePath;
    /**
     * Folder of the publication; load() makes it the base URL of the page, or passes a null base
     * when it is null.
     */
    private final String mPublicationPath;
    /**
     * A page id of 0 means no page on that side; buildHtml treats the pair as a spread only when
     * both ids are non-zero.
     */
    private final int mPublicationPageIdLeft;
    private final int mPublicationPageIdRight;
    private final ProgressBar mProgressBar;
    private final boolean mEnableZoom;
    private final boolean mShowZoomControls;
    /**
     * Colour resource id, not a colour value; buildHtml resolves it through the context's
     * resources.
     */
    private final int mBackgroundColorResId;

    /**
     * Only keeps the values; the WebView is not touched until load() is called.
     */
    public WebImage(WebView webView, String leftFilePath, String rightFilePath, String publicationPath,
                    int publicationPageIdLeft, int publicationPageIdRight, ProgressBar progressBar,
                    boolean enableZoom, boolean showZoomControls, int backgroundColorResId) {
        mWebView = webView;
        mLeftFilePath = leftFilePath;
        mRightFilePath = rightFilePath;
        mPublicationPath = publicationPath;
        mPublicationPageIdLeft = publicationPageIdLeft;
        mPublicationPageIdRight = publicationPageIdRight;
        mProgressBar = progressBar;
        mEnableZoom = enableZoom;
        mShowZoomControls = showZoomControls;
        mBackgroundColorResId = backgroundColorResId;
    }

    /**
     * With a null WebView nothing is set up, loaded or shown.
     */
    public void load() {
        if (mWebView == null) {
            return;
        }
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(mEnableZoom);
        settings.setBuiltInZoomControls(mEnableZoom);
        settings.setDisplayZoomControls(mShowZoomControls);
        settings.setUseWideViewPort(false);

        // Added before loadDataWithBaseURL, since an interface added to a WebView is visible only
        // to pages loaded after it; the script looks for it once the images are done.
        mWebView.addJavascriptInterface(new LoadBridge(), LOAD_BRIDGE);
        // Stays visible until LoadBridge.onImagesLoaded hides it; that call also comes when every
        // image has failed, or at once when there is no image.
        showProgress(true);

        String baseUrl = (mPublicationPath != null) ? "file://" + mPublicationPath + "/" : null;
        String html = buildHtml(mWebView.getContext());
        Log.d(TAG, "load left " + mLeftFilePath + " right " + mRightFilePath);
        mWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    private String buildHtml(Context context) {
        int newspaperWidth = TWAppManager.getNewspaperWidth(context);
        int newspaperHeight = TWAppManager.getNewspaperHeight(context);
        // The mask drops the alpha byte and %06X pads to six hex digits, so a colour of 0xFF336699
        // becomes "#336699" and 0x800000FF becomes "#0000FF".
        String background = String.format("#%06X", 0xFFFFFF & context.getResources().getColor(mBackgroundColorResId));
        // Ids 12 and 13 give a spread of two halves; ids 12 and 0 give a single page at full
        // width, even when a right file path is set.
        boolean spread = mPublicationPageIdLeft != 0 && mPublicationPageIdRight != 0;

        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=1.0, maximum-scale=4.0, user-scalable=")
                .append(mEnableZoom ? "yes" : "no").append("\">");
        html.append("<style>");
        html.append("html,body{margin:0;padding:0;background:").append(background).append(";}");
        html.append("#spread{width:100%;white-space:nowrap;font-size:0;}");
        html.append(".page{position:relative;display:inline-block;vertical-align:top;width:").append(spread ? "50%" : "100%").append(";}");
        html.append(".page img{display:block;width:100%;}");
        html.append(".enrichment{position:absolute;box-sizing:border-box;}");
        html.append(".enrichment span{position:absolute;right:0;top:0;width:28px;height:28px;line-height:28px;border-radius:14px;");
        html.append("background:rgba(0,0,0,0.6);color:#fff;font:bold 20px sans-serif;text-align:center;}");
        html.append("</style></head><body><div id=\"spread\">");
        // The left side keeps an empty block when there is no right file, so with no page at all
        // the body still holds one empty page.
        appendPage(html, mLeftFilePath, mPublicationPageIdLeft, spread || mRightFilePath == null);
        // The right side keeps an empty half only in a spread, so a single left page is not
        // followed by an empty block.
        appendPage(html, mRightFilePath, mPublicationPageIdRight, spread);
        html.append("</div><script>");
        // The script uses these globals for tap coordinates and enrichment boxes, so they are
        // written before SCRIPT.
        html.append("var newspaperWidth=").append(newspaperWidth).append(",newspaperHeight=").append(newspaperHeight).append(";");
        html.append(SCRIPT);
        html.append("</script></body></html>");
        return html.toString();
    }

    /**
     * A side without a page keeps its place in a spread (front or back page) as an empty half.
     */
    private void appendPage(StringBuilder html, String filePath, int publicationPageId, boolean keepPlace) {
        // htmlEncode escapes quotes and ampersands so an odd file path cannot end the src
        // attribute early; the data-page-id attribute is what the script reads to tell pages
        // apart.
        if (filePath != null) {
            html.append("<div class=\"page\" data-page-id=\"").append(publicationPageId).append("\"><img src=\"file://")
                    .append(TextUtils.htmlEncode(filePath)).append("\"></div>");
        } else if (keepPlace) {
            // An empty block has no data-page-id, so pageOf skips it, a tap there reports nulls
            // and the load script asks no enrichment for it.
            html.append("<div class=\"page\"></div>");
        }
    }

    /**
     * A tap is mapped from the page's box to newspaper units: 150 px into a 300 px wide page with
     * a newspaper width of 2000 gives x = 1000. gotEnrichment clears the page's old boxes, places
     * new ones in percent of the page and uses only the first type; a box lets taps pass to the
     * page, and only its "+" badge opens the enrichment. The loader counts page images, counting
     * each load, error or already complete image once, and calls loaded() when the count reaches
     * zero.
     */
    private static final String SCRIPT =
            "function pageOf(el){while(el&&el!==document.body){if(el.className==='page'&&el.getAttribute('data-page-id')){return el;}el=el.parentNode;}return null;}"
            + "function pageById(id){var p=document.querySelectorAll('.page');for(var i=0;i<p.length;i++){if(p[i].getAttribute('data-page-id')==String(id)){return p[i];}}return null;}"
            + "document.addEventListener('click',function(e){if(!window.JSBridge){return;}var p=pageOf(e.target);"
            + "if(!p){JSBridge.openArticleAtPoint(null,null,null);return;}var r=p.getBoundingClientRect();"
            + "var x=(e.clientX-r.left)/r.width*newspaperWidth;var y=(e.clientY-r.top)/r.height*newspaperHeight;"
            + "JSBridge.openArticleAtPoint(String(x),String(y),p.getAttribute('data-page-id'));},false);"
            + "function gotEnrichment(json){var o=JSON.parse(json);var p=pageById(o.pubPageId);if(!p||!o.enrichments){return;}"
            + "var old=p.querySelectorAll('.enrichment');for(var i=0;i<old.length;i++){p.removeChild(old[i]);}"
            + "for(var j=0;j<o.enrichments.length;j++){var e=o.enrichments[j];var t=(e.types&&e.types.length>0)?e.types[0]:null;"
            + "var d=document.createElement('div');d.className='enrichment';"
            + "d.style.left=(e.startX/newspaperWidth*100)+'%';d.style.top=(e.startY/newspaperHeight*100)+'%';"
            + "d.style.width=(e.width/newspaperWidth*100)+'%';d.style.height=(e.height/newspaperHeight*100)+'%';"
            + "var s=document.createElement('span');s.textContent='+';d.appendChild(s);"
            + "(function(t){s.addEventListener('click',function(){if(t&&window.JSBridge){JSBridge.openEnrichmentForIdAndType(String(t.ContentID),String(t.ContentType));}},false);})(t);"
            + "d.style.pointerEvents='none';s.style.pointerEvents='auto';p.appendChild(d);}}"
            + "function hideEnrichment(hide){var l=document.querySelectorAll('.enrichment');for(var i=0;i<l.length;i++){l[i].style.display=hide?'none':'block';}}"
            + "(function(){var imgs=document.querySelectorAll('.page img');var left=imgs.length;"
            + "function done(){left--;if(left<=0){loaded();}}"
            + "function loaded(){if(window." + LOAD_BRIDGE + "){" + LOAD_BRIDGE + ".onImagesLoaded();}"
            + "var p=document.querySelectorAll('.page');for(var i=0;i<p.length;i++){var id=p[i].getAttribute('data-page-id');"
            + "if(id&&window.JSBridge){JSBridge.getEnrichment(id);}}}"
            + "if(left===0){loaded();return;}"
            + "for(var i=0;i<imgs.length;i++){if(imgs[i].complete){done();}else{imgs[i].onload=done;imgs[i].onerror=done;}}})();";

    /**
     * Tolerates a null progress bar, which load() and LoadBridge may both meet.
     */
    private void showProgress(final boolean show) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Kept apart from JSBridge, which the WebView's owner adds; only onImagesLoaded carries the
     * annotation, so it is the only method the page can call.
     */
    private class LoadBridge {
        /**
         * Called from the WebView's background thread once every page image has loaded or failed.
         */
        @JavascriptInterface
        public void onImagesLoaded() {
            if (mProgressBar != null) {
                // Posted because the call arrives off the UI thread and a view's visibility may
                // only be changed on that thread.
                mProgressBar.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(false);
                    }
                });
            }
        }
    }
}
