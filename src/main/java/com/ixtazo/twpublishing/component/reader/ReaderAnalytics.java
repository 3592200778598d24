/*
 * Turns reader events into analytics calls through a process-wide singleton: generic page views go
 * to AnalyticsUtils, page details go to Firebase and TWAnalyticsManager, and DRE events go through
 * TWDreAnalyticsAsync. initialize must be called before any tracking method, because those methods
 * read mContext, which stays null until then. The DRE methods first check isDreAnalyticsEnabled,
 * and the goto-page and article events store the EventData returned by their callbacks for later
 * resending.
 */
package com.ixtazo.twpublishing.component.reader;

import android.content.Context;
import android.content.pm.PackageManager;

import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.text.SimpleDateFormat;
import java.util.HashMap;

public class ReaderAnalytics {

    private Context mContext;

    /**
     * Created lazily by getInstance and kept statically, so the context set through initialize
     * lives as long as the process.
     */
    private static ReaderAnalytics mInstance;

    private void setContext(Context ctx) {
        this.mContext = ctx;
    }

    /**
     * Each call replaces the context held by the single instance, so the latest caller's context
     * is used by all later tracking.
     */
    public static void initialize(Context ctx) {
        ReaderAnalytics.getInstance().setContext(ctx);
    }

    /**
     * get singleton instance
     */
    synchronized public static ReaderAnalytics getInstance() {
        // The method is synchronized, so concurrent first calls still create only one instance.
        if (mInstance == null) {
            mInstance = new ReaderAnalytics();
        }
        return mInstance;
    }

    public void sendFirstPageOpened() {
        // not used for now
    }

    public void trackReaderPageChanged(ContentPackagePublication contentPackagePublication, int position) {
        AnalyticsUtils.getInstance(mContext).trackPageView("PDFPage");

        // The month name follows the default locale, giving strings such as "05 March 2021" for
        // the Firebase screen log.
        SimpleDateFormat df = new SimpleDateFormat("dd MMMM yyyy");
        ContentPackage contentPackage =  ContentPackageHelper.contentPackageForContentPackageId(contentPackagePublication.getContentPackageID(), mContext);
        PublicationPage publicationPage = null;
        // position is a zero-based index into pages; with 3 pages, position 3 leaves
        // publicationPage null, so only the generic "PDFPage" view above is sent and both Firebase
        // and TWAnalyticsManager are skipped.
        if (contentPackagePublication.getPages() != null && contentPackagePublication.getPages().size() > position) {
            publicationPage = (PublicationPage) contentPackagePublication.getPages().get(position);
        }

        if (publicationPage != null) {
            FirebaseManager.getInstance().logScreenJN(df.format(contentPackage.getContentPackagePublicationDate()),
                    TWPreferencesHelper.getRegioName(mContext),
                    "" + publicationPage.getPageNumber(),
                    publicationPage.getPageCategory(),
                    contentPackagePublication.getPublicationName());

            if (TWAnalyticsManager.getInstance(mContext).hasAnalytics()) {
                String pageId;
                HashMap<String,Object> map = new HashMap<>();
                map.put("tag", publicationPage.getPageCategory());
                // The external reference is preferred as page id; when it is null or empty the
                // page number is used instead, so page 12 gives "12".
                if (publicationPage.getExternalPageReference() != null && !publicationPage.getExternalPageReference().equals("")) {
                    pageId = ""+publicationPage.getExternalPageReference();
                } else {
                    pageId = ""+publicationPage.getPageNumber();
                }

                map.put("pageId", pageId);
                map.put("publicationName", ""+contentPackagePublication.getPublicationName());
                map.put("pageNumber", ""+publicationPage.getPageNumber());
                map.put("component", "PDF");
                map.put("edition", TWPreferencesHelper.getDownloadToken(mContext));
                // Unlike the Firebase call, which gets a formatted string, the map receives the
                // publication date object unformatted.
                map.put("date", contentPackage.getContentPackagePublicationDate());
                TWAnalyticsManager.getInstance(mContext).sendPageView(map);
            }
        }
    }


    public void trackAdvertisementDisplay(ContentPackage cp, int pageNumber, String campaignId){
        String appVersionName = null;
        try {
            // If the package lookup fails, appVersionName stays null and string concatenation
            // writes "null" into the tracked path.
            appVersionName = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String curCpPubDate = null;
        if(cp != null){
            curCpPubDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(cp.getContentPackagePublicationDate(), "yyyy-MM-dd HH:mm:ss", mContext);
        }
        // A null campaign becomes empty, so the path then ends with a trailing slash.
        String pId = campaignId;
        if(campaignId == null){
            pId = "";
        }
        // For example, version "2.1", date "2020-01-05 06:00:00", page 4 and no campaign give
        // "AdvertisementInterstitial/2.1/2020-01-05 06:00:00/4/"; a null cp puts "null" in the
        // date slot.
        AnalyticsUtils.getInstance(mContext).trackPageView("AdvertisementInterstitial" + "/" + appVersionName + "/" + curCpPubDate + "/" + pageNumber + "/" + pId);
    }
    
    public void sendGotoPageDreEventForPages(ContentPackage contentPackage, long contentId, PublicationPage... pages) {
        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(mContext)) {
            TWDreAnalyticsAsync.sendGotoPageDreEventForPages(new TWDreAnalyticsAsync.TWDreAnalyticsAsyncCallback() {
                @Override
                public void onAnalyticsCallback(EventData eventData) {
                    TWDreAnalyticsAsync.setLastSentUsefulEventDataForResending(eventData);
                }
            }, mContext, contentPackage.getContentPackageID(), contentId, pages);
        }
    }
    
    public void sendOpenMainOrSupplement(long contentId) {
        // Nothing is sent when ReaderDataManager has no publication for contentId; otherwise
        // isReplica picks the reader type label sent with the event.
        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(mContext)
                && ReaderDataManager.getInstance().getContentPackagePublication(contentId) != null) {
            String readerType =
                    TWDreAnalyticsAsync.isReplica(mContext, ReaderDataManager.getInstance().getContentPackagePublication(contentId))
                            ? "replicareader"
                            : "nextgenreader";
            TWDreAnalyticsAsync.sendEmptyDreEvent(mContext, "openSupplementScreen", readerType);
        }
    }

    public void sendDreOpenArticleEvent(long cpId, long contentId, PublicationPage publicationPage, long articleId) {
        if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(mContext)) {
            // The article event is always labelled "replicareader", whatever isReplica would
            // return for the publication.
            TWDreAnalyticsAsync.sendOneArticleEvent(new TWDreAnalyticsAsync.TWDreAnalyticsAsyncCallback() {
                @Override
                public void onAnalyticsCallback(EventData eventData) {
                    TWDreAnalyticsAsync.setLastSentUsefulEventDataForResending(eventData);
                }
            }, mContext, "openArticleLightBox", "replicareader", cpId, contentId, publicationPage, articleId);
        }
    }
}
