/*
 * Pulls publication metadata for a content package from the API and CDN XML feeds, stores it as
 * rows through the application's DAO session, and drives downloads of page images, PDFs and
 * article images while reporting progress to a listener. downloadPublicationListForContentPackage
 * writes publication rows, and the per-publication step downloadPdfInformation then writes pages,
 * page content, content items and, if enabled, extra items, each batch in its own runInTx call.
 * File downloads go either to CdnDownloadService, whose callbacks are forwarded to the listener,
 * or through an internal queue. In that queue each page result advances a per-publication counter,
 * and a completed publication is marked downloaded and removed before the next one starts. The
 * error flag, the queue, the counters and retryCount are instance state shared by these methods.
 */
package com.ixtazo.twpublishing.api.parser;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.Bitmap;
import android.util.Log;

import com.androidquery.util.XmlDom;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiClient;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWPublicationPage;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.service.CdnDownloadService;
import com.ixtazo.twpublishing.service.CdnXmlDownloadService;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.ScalingUtilities;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadHelperParser {

    /**
     * Tag passed to android.util.Log in every log call of this class.
     */
    private static final String TAG = "DownloadHelperParser";
    /**
     * Used to reach the TWApplication, whose daoSession supplies every DAO used here, and passed
     * to the helper, API client and preference calls.
     */
    private final Context mContext;
    /**
     * Publication whose pages the internal queue is fetching now. downloadPdfFilesForPublication
     * sets it, and markPdfFileDownloaded and markPdfFileAsFailed read it when the last expected
     * page reports in, to flag it downloaded and drop it from the queue.
     */
    private ContentPackagePublication mPubliationDownloading;
    /**
     * Receives progress and result callbacks. It is used without a null check, so it has to be set
     * before calling downloadPdFFilesForContentPackage, downloadOptionalPublication or
     * insertTOPublicationPages.
     */
    private onDownloadHelperParserListener listener;
    /**
     * Queue size captured when a package file download starts. The retry cap is twice this value,
     * e.g. 3 publications let retryCount climb to 6 before the download is reported as failed.
     */
    private int mNumberOfPublicationsToDownload;
    /**
     * Queue of publications still to fetch. The head is the one being processed, and entries are
     * removed once none of their pages remain pending.
     */
    private List<ContentPackagePublication> publicationsToDownload;
    /**
     * Per-publication tally: how many pages were pending when the publication started, and how
     * many page results (success or failure) have arrived since. Equality of the two triggers the
     * completion check.
     */
    private int numberOfPagesToDownloadForPublication, publicationPageDownloadedCounter;
    /**
     * Incomplete passes counted across the whole queue, not per publication. Only the constructor
     * and downloadPdFFilesForContentPackage reset it.
     */
    private int retryCount;
    /**
     * Every error will trigger this variable to be set to true. This will prevent from other request to be done!
     */
    private boolean mErrorOccured;

    /**
     * Only stores the context; no request is made until a download method is called.
     */
    public DownloadHelperParser(Context context) {
        mContext = context;
        retryCount = 0;
    }

    /**
     * Set Listener to provide callbacks
     *
     * @param e listener
     */
    public void setOnDownloadHelperParserListener(onDownloadHelperParserListener e) {
        listener = e;
    }

    /**
     * Downloads the publication list for a given ContentPackage identifier
     *
     * @param contentPackageID id of contentpackage
     * @return true on success
     */
    public boolean downloadPublicationListForContentPackage(final int contentPackageID) throws TWApiException {
        // Posts the package id to the GetContentPackagePublications/ endpoint and upserts one
        // ContentPackagePublication row per returned entry. The outcome is either true or an
        // exception.
        TWUtils.log(mContext, "downloadPublicationListForContentPackage cpID:" + contentPackageID,
                DownloadHelperParser.class, "downloadPublicationListForContentPackage()");
        TWApiClient apiClient = new TWApiClient(mContext);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("ContentPackageId", String.valueOf(contentPackageID)));

        Object result = apiClient.execute(TWApiClient.getApiUrl(mContext), "GetContentPackagePublications/",
                nameValuePairs);

        // Any result other than an XmlDom sets the shared error flag before throwing.
        // downloadAllRequiredPdfPublicationsForContentPackage and
        // downloadInformationForOptionalPublication clear the flag again, but
        // downloadPublicationPageForPublicationID checks it without clearing it.
        if (result == null || !(result instanceof XmlDom)) {
            mErrorOccured = true;
            TWUtils.log(mContext, "error parsing publication list! cpID:" + contentPackageID,
                    DownloadHelperParser.class, "downloadPublicationListForContentPackage()");
            throw new TWApiException("DownloadHelperParser - error parsing publication list");
        }

        TWUtils.log(mContext, "Parsing GetContentPackagePublications", DownloadHelperParser.class,
                "downloadPublicationListForContentPackage: " + result);

        XmlDom xmlResult = (XmlDom) result;
        // Each ContentPackagePublication element becomes one row. The Runnable below captures this
        // list.
        final List<XmlDom> contentPackagePublications = xmlResult.tags("ContentPackagePublication");

        // Requires the application object to be a TWApplication; its daoSession is the source of
        // every DAO in this class.
        final TWApplication application = (TWApplication) mContext.getApplicationContext();

        final ContentPackagePublicationDao publicationsDao = application.daoSession
                .getContentPackagePublicationDao();

        try {
            // An empty list ends the call with an exception before any row is written.
            if (contentPackagePublications != null && contentPackagePublications.size() == 0) {
                throw new TWApiException("DownloadHelperParser - no publications to download");
            }
            // All upserts run inside one runInTx call, so they are written together in one
            // transaction.
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "contentPackagePublications " + contentPackagePublications.size());

                    for (XmlDom entry : contentPackagePublications) {
                        // A missing or non-numeric PublicationID makes Long.valueOf throw
                        // NumberFormatException, a subclass of IllegalArgumentException. If it
                        // propagates out of runInTx, the catch below turns it into a
                        // TWApiException.
                        long publicationId = Long.valueOf(entry.text("PublicationID"));
                        if (publicationsDao.load(publicationId) != null) {
                            // publicationForXmlEntry overwrites only the fields carried in the
                            // XML, so an existing row keeps its downloaded flag and last page
                            // across refreshes.
                            ContentPackagePublication publicationToUpdate = publicationsDao.load(publicationId);
                            publicationToUpdate = publicationForXmlEntry(entry, publicationToUpdate);
                            // update
                            publicationsDao.update(publicationToUpdate);
                        } else {
                            ContentPackagePublication publication = new ContentPackagePublication();
                            publication = publicationForXmlEntry(entry, publication);
                            // New rows start as not downloaded and at page 0, since these fields
                            // are not part of the XML.
                            publication.setDownloaded(false);
                            publication.setLastPage(0);
                            publicationsDao.insert(publication);
                        }
                    }
                }
            };
            application.daoSession.runInTx(r);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new TWApiException("DownloadHelperParser - " + e.getMessage());
        }

        // Reaching this line means the list was non-empty and the transaction ended without an
        // exception.
        return true;
    }

    /**
     * Downloads all information about PDF publications belonging to the content package,
     * except those which have downloadOptional set as true
     *
     * @param contentPackageID content package id of the package to download
     * @return true if all pdf information has successfully downloaded
     */
    public boolean downloadAllRequiredPdfPublicationsForContentPackage(int contentPackageID)
            throws TWApiException {
        // Clears the error flag, then fetches and stores the page metadata of each required
        // replica publication of the package, one publication after another.
        TWUtils.log(mContext, "download for CPid: " + contentPackageID, DownloadHelperParser.class,
                "downloadAllRequiredPdfPublicationsForContentPackage()");
        mErrorOccured = false;

        TWApplication application = (TWApplication) mContext.getApplicationContext();

        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        // The package row is loaded from the local database, not fetched, and its publications
        // come from getPublications on that row.
        ContentPackage contentPackage = contentPackageDao.load((long) contentPackageID);

        List<ContentPackagePublication> publications = contentPackage.getPublications();

        for (ContentPackagePublication publication : publications) {
            boolean isOptional = publication.getOptional();
            String publicationType = publication.getPublicationType();
            // Only publications whose title format equals the configured replica format, ignoring
            // case, count as replicas here.
            boolean isNewsPaper = publication.getPublicationTitleFormat().equalsIgnoreCase(
                    TWAppManager.getReplicaPublicationTitleFormat(mContext));

            if (!isOptional && isNewsPaper) {

                boolean onlyDownloadMainReplica = TWAppManager.canOnlyDownloadMainReplica(mContext);

                // Reads as (onlyMain && type is main) || !onlyMain. With only-main on, a
                // publication typed "Main" passes and one typed "supplement" is skipped; with it
                // off, every required replica passes.
                if (onlyDownloadMainReplica && publicationType.equalsIgnoreCase("main") || (!onlyDownloadMainReplica)) {

                    // Once one call sets mErrorOccured, the following calls in this loop only log
                    // and skip their request.
                    downloadPdfInformation((int) publication.getPublicationID());
                }
            }
        }

        // False only when the shared flag is set. The steps shown set it immediately before
        // throwing, so their failures reach the caller as exceptions rather than as false.
        return !mErrorOccured;
    }

    /**
     * Download entire content information for an optional publication
     *
     * @param publicationId the publication id of the publication to download
     * @throws TWApiException
     */
    public void downloadInformationForOptionalPublication(int publicationId) throws TWApiException {
        // Clears mErrorOccured, so a flag left by an earlier call does not skip this request.
        mErrorOccured = false;
        // Unlike the required path, no optional, replica-format or main-only filter is applied;
        // the given id is processed as is.
        downloadPdfInformation(publicationId);
    }

    /**
     * Downloads all pdf files for Publications in the content package download queue
     *
     * @param contentPackageID
     * @throws TWApiException
     */

    public void downloadPdFFilesForContentPackage(final int contentPackageID)
            throws TWApiException {

        // Builds the file download queue with the same filter as
        // downloadAllRequiredPdfPublicationsForContentPackage, reports the pending page total and
        // hands the queue to CdnDownloadService.
        TWApplication application = (TWApplication) mContext.getApplicationContext();

        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        ContentPackage contentPackage = contentPackageDao.load((long) contentPackageID);

        List<ContentPackagePublication> publications = contentPackage.getPublications();

        // A fresh list replaces whatever queue an earlier call left behind.
        publicationsToDownload = new ArrayList<ContentPackagePublication>();

        for (ContentPackagePublication publication : publications) {
            boolean isOptional = publication.getOptional();
            String publicationType = publication.getPublicationType();
            boolean isNewsPaper = publication.getPublicationTitleFormat().toLowerCase().equalsIgnoreCase(
                    TWAppManager.getReplicaPublicationTitleFormat(mContext));

            if (!isOptional && isNewsPaper) {

                boolean onlyDownloadMainReplica = TWAppManager.canOnlyDownloadMainReplica(mContext);

                if (onlyDownloadMainReplica && publicationType.equalsIgnoreCase("main") || (!onlyDownloadMainReplica)) {
                    publicationsToDownload.add(publication);
                }
            }
        }

        // Retry state is reset for the new queue, and the cap derived from its size is taken
        // before any publication is removed from it.
        retryCount = 0;
        mNumberOfPublicationsToDownload = publicationsToDownload.size();

        // Also fires listener.onDownloadStarted with the total, before the zero check below runs.
        int pagesToDownload = calculateNumberOfPagesToDownload();

        // If every page of the selected publications is already marked downloaded, the total is 0
        // and the listener gets onDownloadFailed instead of a download. For example, two
        // publications with 0 and 0 pending pages end here.
        if (pagesToDownload > 0) {
            CdnDownloadService cdnDownloadService = createCdnDownloadServiceWithCallbacks();
            // The same list object used for counting is passed on to the service.
            cdnDownloadService.downloadContentForContentPackage(contentPackageID, publicationsToDownload);
        } else {
            listener.onDownloadFailed(new TWApiException("DownloadHelperParser - no pages to download"));

            Log.e(TAG, "No pages to download");
        }
    }

    /**
     * Wraps the listener for CdnDownloadService. A successful page becomes
     * onPDFFileDownloadComplete, overall success becomes onDownloadFinished, and overall failure
     * becomes onDownloadFailed with the retry message. A failed single page produces no callback.
     */
    private CdnDownloadService createCdnDownloadServiceWithCallbacks() {

        CdnDownloadService.PageDownloadListener<Boolean> pageDownloadListener = new CdnDownloadService.PageDownloadListener<Boolean>() {
            @Override
            public void onPageDownloadSuccess(Boolean result) {
                listener.onPDFFileDownloadComplete();
            }

            @Override
            public void onPageDownloadFailure() {
            }
        };
        CdnDownloadService.ContentDownloadListener<Boolean> contentDownloadListener = new CdnDownloadService.ContentDownloadListener<Boolean>() {
            @Override
            public void onContentDownloadSuccess(Boolean result) {
                listener.onDownloadFinished();
            }

            @Override
            public void onContentDownloadFailure() {
                listener.onDownloadFailed(
                        new TWApiException("DownloadHelperParser - exceeded number of retry's!!", false));
            }
        };
        CdnDownloadService cdnDownloadService = new CdnDownloadService(mContext, contentDownloadListener,
                pageDownloadListener);
        return cdnDownloadService;
    }

    /**
     * Drives the internal queue. The head publication is processed next, and a null or empty queue
     * means every publication is done, which is reported as onDownloadFinished.
     */
    private void downloadPublicationFilesInQueue() throws TWApiException {

        if (publicationsToDownload != null && publicationsToDownload.size() > 0) {
            downloadPdfFilesForPublication(publicationsToDownload.get(0));
        } else { // we're done downloading
            listener.onDownloadFinished();
        }
    }

    /**
     * Sums the pages still pending in the database for every queued publication and announces that
     * total through onDownloadStarted. For example, queued publications with 12 and 0 pending
     * pages give 12.
     */
    private int calculateNumberOfPagesToDownload() {
        ArrayList<PublicationPage> pagesToDownload = new ArrayList<PublicationPage>();

        for (ContentPackagePublication publication : publicationsToDownload) {
            Log.d(TAG, "calculate pages for  " + publication.getPublicationID());
            List<PublicationPage> pages = pagesNotDownloadedForPublicationID(publication.getPublicationID());
            Log.d(TAG, "pages " + pages.size());
            pagesToDownload.addAll(pages);
        }

        listener.onDownloadStarted(pagesToDownload.size());
        return pagesToDownload.size();
    }

    @SuppressWarnings("unused")
    private int numberOfPagesForPublications() {
        int pagesTotal = 0;
        for (ContentPackagePublication publication : publicationsToDownload) {
            pagesTotal += publication.getNumberOfPages();
        }
        return pagesTotal;
    }

    @SuppressWarnings("unused")
    private int calculateNumberOfPagesDownloaded() {

        ArrayList<PublicationPage> pagesToDownload = new ArrayList<>();

        for (ContentPackagePublication publication : publicationsToDownload) {
            List<PublicationPage> pages = pagesDownloadedForPublicationID(publication.getPublicationID());
            pagesToDownload.addAll(pages);
        }

        return pagesToDownload.size();
    }

    @SuppressWarnings("unused")
    public void downloadOptionalPublication(ContentPackagePublication publication) throws TWApiException {

        publicationsToDownload = new ArrayList<ContentPackagePublication>();
        publicationsToDownload.add(publication);
        calculateNumberOfPagesToDownload();
        CdnDownloadService cdnDownloadService = createCdnDownloadServiceWithCallbacks();
        cdnDownloadService.downloadContentForContentPackage((int) publication.getContentPackageID(),
                Arrays.asList(publication));
    }

    /**
     * Starts every pending page of one publication. Completion is tracked by the page callbacks,
     * which advance publicationPageDownloadedCounter until it equals the pending count taken here.
     */
    private void downloadPdfFilesForPublication(ContentPackagePublication publication)
            throws TWApiException {

        // Pending is decided by the database state, so pages flagged downloaded by earlier runs
        // are left out.
        List<PublicationPage> pages = pagesNotDownloadedForPublicationID(publication.getPublicationID());

        if (pages.size() > 0) {
            // Counters and the current publication are set before the first page request, so every
            // page callback compares against this publication's totals.
            publicationPageDownloadedCounter = 0;

            mPubliationDownloading = publication;
            numberOfPagesToDownloadForPublication = pages.size();

            for (PublicationPage page : pages) {
                int publicationID = (int) page.getPublicationID();
                int publicationPageID = (int) page.getPublicationPageID();

                downloadPublicationPageForPublicationID(publicationPageID, publicationID);

                // Article images are fetched only when the app configuration enables them. Their
                // results do not touch the page counters.
                if (TWAppManager.pdfArticleImagesAvailable(mContext)) {

                    List<ContentItem> contentItems = downloadContentItems(publicationID,
                            publicationPageID);
                    // Enrichment images are appended to the regular image items so both kinds are
                    // fetched the same way.
                    contentItems.addAll(downloadEnrichmentContentItems(publicationID, publicationPageID));

                    for (ContentItem contentItem : contentItems) {
                        // Each image is requested only if its file is missing; see
                        // downloadContentItemImage.
                        downloadContentItemImage((int) contentItem.getContentItemId(), publicationID);
                    }
                }
            }
        } else {
            // if no pages in publication need to be downloaded
            publicationsToDownload.remove(publication);
            // The publication is dropped first, so the queue step moves on to the next one. A
            // queue in which nothing is pending drains straight to onDownloadFinished.
            downloadPublicationFilesInQueue();
        }
    }

    /**
     * Queries the local database only. It returns image content items whose content is placed on
     * the given page, matched through PUBLICATION_PAGE_CONTENT, with the ids passed as bound
     * arguments.
     */
    private List<ContentItem> downloadContentItems(int publicationId, int publicationPageId) {
        TWApplication application = (TWApplication) mContext.getApplicationContext();

        ContentItemDao pagesDao = application.daoSession.getContentItemDao();

        String sql = "WHERE CONTENT_TYPE = 'ContentItemImage' AND CONTENT_ID IN "
                + "(SELECT CONTENT_ID FROM PUBLICATION_PAGE_CONTENT WHERE PUBLICATION_ID=? AND PUBLICATION_PAGE_ID =?)";

        String[] selectionArgs = {
                Integer.toString(publicationId), Integer.toString(publicationPageId)
        };

        List<ContentItem> contentItems = pagesDao.queryRaw(sql, selectionArgs);

        return contentItems;
    }

    /**
     * Same lookup as downloadContentItems, but for the ContentItemImageEnrichment type, which
     * contentItemForXmlEntry assigns to imageEnrichment/jpeg items.
     */
    private List<ContentItem> downloadEnrichmentContentItems(int publicationId, int publicationPageId) {
        TWApplication application = (TWApplication) mContext.getApplicationContext();

        ContentItemDao pagesDao = application.daoSession.getContentItemDao();

        String sql = "WHERE CONTENT_TYPE = 'ContentItemImageEnrichment' AND CONTENT_ID IN "
                + "(SELECT CONTENT_ID FROM PUBLICATION_PAGE_CONTENT WHERE PUBLICATION_ID=? AND PUBLICATION_PAGE_ID =?)";

        String[] selectionArgs = {
                Integer.toString(publicationId), Integer.toString(publicationPageId)
        };

        List<ContentItem> contentItems = pagesDao.queryRaw(sql, selectionArgs);

        Log.d(TAG, "enrichment images " + contentItems.size());

        return contentItems;
    }

    /**
     * Which pages count as pending is decided by PublicationHelper, not by this class.
     */
    private List<PublicationPage> pagesNotDownloadedForPublicationID(long publicationID) {
        return PublicationHelper.pagesNotDownloadedForPublicationID(publicationID, mContext);
    }

    private List<PublicationPage> pagesDownloadedForPublicationID(long publicationID) {
        return PublicationHelper.pagesDownloadedForPublicationID(publicationID, mContext);
    }

    /**
     * Fetches the XML documents of one publication through CdnXmlDownloadService, then stores
     * pages, page content, content items and, if enabled, extra content items, each in its own
     * transaction.
     */
    private void downloadPdfInformation(int publicationID) throws TWApiException {
        Log.e(TAG, "downloadPdfInformation " + publicationID);

        TWUtils.log(mContext, "downloadPdfInformation for publicationID: " + publicationID,
                DownloadHelperParser.class, "downloadPdfInformation()");
        if (!mErrorOccured) {

            // A new service is created per publication, and one call returns the pages, page
            // content, content item and extra item documents together.
            CdnXmlDownloadService cdnXmlDownloadService = new CdnXmlDownloadService(mContext);

            CdnXmlDownloadService.PublicationXmls publicationXmls = cdnXmlDownloadService.getPublicationXmls(publicationID);

            // Each later step also checks mErrorOccured, and a failing step throws, so an error
            // stops the steps after it.
            downloadPublicationPages(publicationID, publicationXmls.publicationPages);
            downloadPublicationPageContent(publicationID, publicationXmls.publicationPageContent);
            downloadPublicationPageContentItems(publicationID, publicationXmls.publicationPageContentItems);

            // Extra content items, whose parsing also writes ContentItemMapping rows, are stored
            // only when replica enrichment is enabled.
            if (TWAppManager.isReplicaEnrichmentAvailable(mContext)) {
                downloadPublicationPageExtraContentItems(publicationID,
                        publicationXmls.publicationPageExtraContentItems);
            }
        } else {

            // A flag left by an earlier step means this publication is skipped without a request.
            TWUtils.log(mContext, "stop downloader: error!, publicationID:" + publicationID,
                    DownloadHelperParser.class, "downloadPdfInformation()");
            Log.e(TAG, "stop downloader: error!");
        }
    }

    /**
     * download content item image
     */
    private void downloadContentItemImage(final int contentItemId, final int publicationID)
            throws TWApiException {
        // Nothing is requested when the image file already exists, so repeated runs only fetch
        // missing images.
        File f = ContentHelper.filePathForContentItemId(publicationID, contentItemId, mContext);
        boolean fileExists = f.exists();

        if (!fileExists) {
            TWApiClient apiContentItemClient = new TWApiClient(mContext);
            // Failures are only logged. Article images have no effect on page counters or
            // publication state.
            apiContentItemClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {

                @Override
                public void onFileFailed() {
                    Log.e(TAG, "content item image download failed: " + contentItemId);
                }

                @Override
                public void onFileDownload() {
                    // currently a dummy method!
                }
            });

            // Article images use their own light size, separate from the page preview size
            // requested in downloadPublicationPageForPublicationID.
            int lightWidth = ReplicaLightController.getInstance().getReplicaArticleImageLightWidth();
            int lightHeight = ReplicaLightController.getInstance().getReplicaArticleImageLightHeight();

            // Requests the item image with the fixed 1024 and 768 values and the current light
            // dimensions, and saves it to the item's file path.
            apiContentItemClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), "1024", "768", "" + lightWidth,
                    "" + lightHeight, String.valueOf(contentItemId), "image/", true, f, "image/");
        }
    }

    /**
     * private method used for downloading the image/pdf related to this publication page
     */
    private void downloadPublicationPageForPublicationID(final int publicationPageID, final int publicationID)
            throws TWApiException {
        // Skipped entirely once the shared error flag is set, in which case this page produces no
        // callback.
        if (!mErrorOccured) {
            File f = PublicationPageHelper.previewFilePathForPublicationPageID(publicationID, publicationPageID, mContext);
            File pdfOut = PublicationPageHelper.pdfFilePathForPublicationPageID(publicationID, publicationPageID, mContext);
            // Only the preview image's presence is checked. If it exists, the page is marked
            // downloaded at once without looking at the PDF file.
            boolean fileExists = f.exists();

            if (!fileExists) {

                // Separate clients for image and PDF, each with its own listener, so the two
                // results are handled differently.
                TWApiClient apiImageClient = new TWApiClient(mContext);
                TWApiClient apiPdfClient = new TWApiClient(mContext);

                // The PDF result settles the page: success marks it downloaded and failure marks
                // it failed, and both advance the page counter.
                apiPdfClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {

                    @Override
                    public void onFileFailed() {
                        Log.e(TAG, "page pdf download failed: " + publicationPageID);
                        try {
                            markPdfFileAsFailed(publicationID, publicationPageID);
                        } catch (TWApiException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFileDownload() {
                        Log.e(TAG, "page pdf download succefull: " + publicationPageID);
                        try {
                            markPdfFileDownloaded(publicationPageID);
                        } catch (TWApiException e) {
                            e.printStackTrace();
                        }
                    }
                });

                // The image is fetched first. A failed image settles the page as failed, and no
                // PDF is requested for it.
                apiImageClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {

                    @Override
                    public void onFileFailed() {
                        Log.e(TAG, "page image download failed: " + publicationPageID);
                        try {
                            markPdfFileAsFailed(publicationID, publicationPageID);
                        } catch (TWApiException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFileDownload() {

                        try {
                            // The thumbnail is produced on its own thread from the saved preview,
                            // so it runs alongside the PDF request. A failed resize is only logged
                            // and does not affect page state.
                            new Thread("resizer thread - publicationID, publicationPageID: " + publicationID + ","
                                    + publicationPageID) {
                                public void run() {
                                    try {
                                        // Thumbnails are 160 by 225 and saved as PNG.
                                        int width = 160, hight = 225;
                                        File thumbOutputFile = PublicationPageHelper
                                                .previewThumbnailFilePathForPublicationPageID(publicationID,
                                                        publicationPageID, mContext);
                                        ScalingUtilities.saveThumbnailToFile(f.getAbsolutePath(),
                                                thumbOutputFile.getAbsolutePath(), width, hight,
                                                Bitmap.CompressFormat.PNG);
                                    } catch (IOException e) {
                                        Log.e(TAG, "page image thumbnail creation failed: " + publicationPageID);
                                        e.printStackTrace();
                                    }
                                }
                            }.start();

                            // The PDF request starts only after the image has arrived, so each
                            // page makes its image request and then its PDF request, in that
                            // order.
                            apiPdfClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), "", "", "", "", String.valueOf(publicationPageID),
                                    "pdf/", true, pdfOut, "application/pdf");

                        } catch (TWApiException e) {
                            e.printStackTrace();
                        }
                    }
                });

                List<Integer> dimensions = new ArrayList<Integer>();

                if (!TWUtils.isHoneycombTablet(mContext)) {

                    if (TWPreferencesHelper.getPageQuality(mContext) != 0) {

                        if (TWPreferencesHelper.getPageQuality(mContext) == 2) {
                        }
                    }

                }

                // The preview image is requested at the replica light size held by
                // ReplicaLightController.
                int lightWidth = ReplicaLightController.getInstance().getReplicaLightWidth();
                int lightHeight = ReplicaLightController.getInstance().getReplicaLightHeight();

                apiImageClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), "", "", "" + lightWidth, "" + lightHeight,
                        String.valueOf(publicationPageID), "image/", true, f, "image/");
            } else {
                // An existing preview counts as success and advances the counter like a fresh
                // download.
                markPdfFileDownloaded(publicationPageID);
            }
        }
    }

    /**
     * Marks one page downloaded. When this is the last expected result for the current
     * publication, it either finishes the publication or retries it.
     */
    private void markPdfFileDownloaded(int publicationPageId) throws TWApiException {
        TWApplication application = (TWApplication) mContext.getApplicationContext();

        PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
        // The page row has to exist already, as written by downloadPublicationPages or
        // insertTOPublicationPages.
        PublicationPage page = pagesDao.load((long) publicationPageId);
        page.setPDFDownloaded(true);
        pagesDao.update(page);

        // Counts results, not successes; markPdfFileAsFailed advances the same counter for
        // failures.
        publicationPageDownloadedCounter++;

        if (numberOfPagesToDownloadForPublication == publicationPageDownloadedCounter) {

            // The database, not the counter, decides whether the publication is complete.
            List<PublicationPage> pagesNotDownloaded = pagesNotDownloadedForPublicationID(
                    mPubliationDownloading.getPublicationID());

            if (pagesNotDownloaded.size() == 0) {

                ContentPackagePublicationDao publicationDao = application.daoSession
                        .getContentPackagePublicationDao();
                // The row is updated through mPubliationDownloading, which is also the object
                // removed from the queue next.
                mPubliationDownloading.setDownloaded(true);

                publicationDao.update(mPubliationDownloading);
                // Removing it makes the next queue step start the following publication.
                publicationsToDownload.remove(mPubliationDownloading);

                downloadPublicationFilesInQueue();

            } else {

                // Pages still pending re-run the queue head, which is this publication, up to a
                // shared cap. With 2 publications the cap is 4: four incomplete passes raise
                // retryCount from 0 to 4 and each one retries, and the fifth finds 4 == 4 and
                // reports onDownloadFailed.
                if (retryCount == (this.mNumberOfPublicationsToDownload * 2)) {
                    listener.onDownloadFailed(
                            new TWApiException("DownloadHelperParser - exceeded number of retry's!!", false));
                } else {
                    retryCount++;
                    downloadPublicationFilesInQueue();
                }

            }

        }

        // Sent for every successful page, whether or not the publication or the queue finished
        // above.
        listener.onPDFFileDownloadComplete();
    }

    /**
     * Counterpart of markPdfFileDownloaded for a failed image or PDF. The page is flagged not
     * downloaded and counted, and the same completion and retry logic runs, but no
     * onPDFFileDownloadComplete is sent.
     */
    private void markPdfFileAsFailed(final int publicationId, final int publicationPageId) throws TWApiException {
        Log.e(TAG, "markPdfFileAsFailed: " + publicationPageId);
        TWApplication application = (TWApplication) mContext.getApplicationContext();

        PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
        PublicationPage page = pagesDao.load((long) publicationPageId);
        page.setPDFDownloaded(false);
        pagesDao.update(page);

        // Deleting the preview matters because downloadPublicationPageForPublicationID treats an
        // existing preview as a finished page; without this step a retry would skip the page.
        File f = PublicationPageHelper.previewFilePathForPublicationPageID(publicationId, publicationPageId, mContext);

        if (f.exists()) {
            Log.d(TAG, "delete file " + f.getAbsolutePath());
            f.delete();
        }

        publicationPageDownloadedCounter++;

        if (numberOfPagesToDownloadForPublication == publicationPageDownloadedCounter) {

            List<PublicationPage> pagesNotDownloaded = pagesNotDownloadedForPublicationID(
                    mPubliationDownloading.getPublicationID());

            if (pagesNotDownloaded.size() == 0) {
                ContentPackagePublicationDao publicationDao = application.daoSession
                        .getContentPackagePublicationDao();

                mPubliationDownloading.setDownloaded(true);
                publicationDao.update(mPubliationDownloading);
                publicationsToDownload.remove(mPubliationDownloading);

                downloadPublicationFilesInQueue();

            } else {

                Log.e(TAG,
                        "ERROR!! RETRY!! " + retryCount + " --> not all files downloaded in this publication!!");

                // Same shared cap and counting as in markPdfFileDownloaded.
                if (retryCount == (this.mNumberOfPublicationsToDownload * 2)) {
                    listener.onDownloadFailed(
                            new TWApiException("DownloadHelperParser - exceeded number of retry's!!", false));
                } else {
                    retryCount++;
                    downloadPublicationFilesInQueue();
                }
            }
        }
    }

    /**
     * Upserts one PublicationPage row per page element, keyed by PublicationPageID and tied to the
     * given publication.
     */
    private void downloadPublicationPages(final int publicationID, XmlDom xmlResult) throws TWApiException {

        Log.d(TAG, "downloadPublicationPages " + publicationID);

        TWUtils.log(mContext, "downloadPublicationPages publicationID:" + publicationID,
                DownloadHelperParser.class, "downloadPublicationPages()");

        if (!mErrorOccured) {

            try {
                // A null document sets the shared error flag and throws. The catch below rethrows
                // it with the message prefix added again.
                if (xmlResult == null || !(xmlResult instanceof XmlDom)) {
                    mErrorOccured = true;
                    throw new TWApiException("DownloadHelperParser - error parsing publication pages", false);
                }

                final List<XmlDom> pages = xmlResult.tags("page");

                final TWApplication application = (TWApplication) mContext.getApplicationContext();

                final PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();

                Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        for (XmlDom entry : pages) {
                            long publicationPageID = Long.valueOf(entry.text("PublicationPageID"));
                            PublicationPage page = publicationPageForXmlEntry(entry);
                            // The XML does not carry the publication id, so it is taken from the
                            // argument.
                            page.setPublicationID(publicationID);
                            if (pagesDao.load(publicationPageID) != null) {
                                pagesDao.update(page);
                            } else {
                                // Only new rows are explicitly set to not downloaded; existing
                                // rows are written from the freshly parsed object.
                                page.setPDFDownloaded(false);
                                pagesDao.insert(page);
                            }
                        }
                    }
                };

                application.daoSession.runInTx(r);

            } catch (Exception e) {
                // Any exception, including parse and database errors from the transaction, becomes
                // a TWApiException.
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage(), false);
            }
        }
    }

    /**
     * Upserts the page content placements (position, size, order) of one publication, keyed by
     * PublicationPageContentID.
     */
    private void downloadPublicationPageContent(final int publicationID, XmlDom xmlResult) throws TWApiException {
        TWUtils.log(mContext, "downloadPublicationPageContent publicationID:" + publicationID,
                DownloadHelperParser.class, "downloadPublicationPageContent()");

        if (!mErrorOccured) {
            if (xmlResult == null || !(xmlResult instanceof XmlDom)) {
                mErrorOccured = true;
                throw new TWApiException("DownloadHelperParser - error parsing page content");
            }

            // Entries here are publicationpage elements, not content elements.
            final List<XmlDom> pages = xmlResult.tags("publicationpage");

            final TWApplication application = (TWApplication) mContext.getApplicationContext();

            final PublicationPageContentDao pageContentDao = application.daoSession
                    .getPublicationPageContentDao();

            try {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        for (XmlDom entry : pages) {
                            // Long.valueOf on a missing or non-numeric id throws
                            // NumberFormatException, which the IllegalArgumentException handler
                            // below converts.
                            long publicationPageContentID = Long.valueOf(entry.text("PublicationPageContentID"));
                            PublicationPageContent pageContent = publicationPageContentForXmlEntry(entry);
                            pageContent.setPublicationID(publicationID);
                            if (pageContentDao.load(publicationPageContentID) != null) {
                                pageContentDao.update(pageContent);
                            } else {
                                pageContentDao.insert(pageContent);
                            }
                        }
                    }
                };
                application.daoSession.runInTx(r);
            } catch (IllegalArgumentException e) {
                // Number parse failures arrive as IllegalArgumentException and key clashes as
                // SQLiteConstraintException. Any other runtime exception leaves this method
                // unwrapped.
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());
            }
        }
    }

    /**
     * Upserts Content rows and their nested ContentItem rows for one publication in one
     * transaction.
     */
    private void downloadPublicationPageContentItems(final int publicationID, XmlDom xmlResult) throws TWApiException {

        TWUtils.log(mContext, "downloadPublicationPageContentItems publicationID:" + publicationID,
                DownloadHelperParser.class, "downloadPublicationPageContentItems()");

        if (!mErrorOccured) {

            if (xmlResult == null || !(xmlResult instanceof XmlDom)) {
                mErrorOccured = true;
                throw new TWApiException("DownloadHelperParser - error parsing page content items");
            }

            final List<XmlDom> pages = xmlResult.tags("content");

            final TWApplication application = (TWApplication) mContext.getApplicationContext();

            final ContentItemDao contentItemDao = application.daoSession.getContentItemDao();

            final ContentDao contentDao = application.daoSession.getContentDao();

            try {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {

                        for (XmlDom entry : pages) {
                            Content content = contentForXmlEntry(entry);
                            long contentID = content.getContentID();
                            content.setPublicationID(publicationID);

                            // Content rows are keyed by ContentID alone, so a content id seen
                            // again is updated and takes the publication id of the latest import.
                            if (contentDao.load(contentID) != null) {
                                contentDao.update(content);
                            } else {
                                contentDao.insert(content);
                            }

                            // ContentItem children are read from the same content element, and
                            // each is linked to the content id written just above.
                            List<XmlDom> contentItems = entry.tags("ContentItem");

                            for (XmlDom contentItemEntry : contentItems) {
                                ContentItem contentItem = contentItemForXmlEntry(contentItemEntry);
                                contentItem.setContentID(content.getContentID());
                                if (contentItemDao.load(contentItem.getContentItemId()) != null) {
                                    contentItemDao.update(contentItem);
                                } else {
                                    contentItemDao.insert(contentItem);
                                }
                            }
                        }
                    }
                };

                application.daoSession.runInTx(r);
            } catch (IllegalArgumentException e) {
                // SQLiteConstraintException is caught before SQLException, which it extends
                // through SQLiteException, so the more specific handler is reached first. All four
                // handlers produce the same message form.
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());
            } catch (NullPointerException e) {
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());
            } catch (SQLException e) {
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());

            }
        }
    }

    /**
     * Upserts PublicationPageContentItem rows, keyed by PublicationPageContentItemID. Its parser
     * also writes ContentItemMapping rows while this method's runInTx is running.
     */
    private void downloadPublicationPageExtraContentItems(final int publicationID, XmlDom xmlResult)
            throws TWApiException {
        if (!mErrorOccured) {
            if (xmlResult == null || !(xmlResult instanceof XmlDom)) {
                mErrorOccured = true;
                throw new TWApiException("DownloadHelperParser - error parsing page content");
            }

            final List<XmlDom> pages = xmlResult.tags("publicationpage");

            final TWApplication application = (TWApplication) mContext.getApplicationContext();

            final PublicationPageContentItemDao pageContentDao = application.daoSession
                    .getPublicationPageContentItemDao();

            try {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        for (XmlDom entry : pages) {
                            long publicationPageContentItemID = Long
                                    .valueOf(entry.text("PublicationPageContentItemID"));
                            PublicationPageContentItem pageContent = publicationPageContentItemForXmlEntry(entry,
                                    publicationID);
                            if (pageContentDao.load(publicationPageContentItemID) != null) {
                                pageContentDao.update(pageContent);
                            } else {
                                pageContentDao.insert(pageContent);
                            }
                        }
                    }
                };
                application.daoSession.runInTx(r);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());
            } catch (SQLiteConstraintException e) {
                e.printStackTrace();
                throw new TWApiException("DownloadHelperParser - " + e.getMessage());
            }
        }
    }


    public void downloadTOPublicationZipForContentPackage(final int contentPackageID) {
    }


    /**
     * Upserts pages from a JSON object that holds a PublicationPages array and a PublicationId, in
     * one transaction.
     */
    public void insertTOPublicationPages(final JSONObject json) throws TWApiException {
        final TWApplication application = (TWApplication) mContext.getApplicationContext();

        final PublicationPageDao pagesDao = application.daoSession.getPublicationPageDao();
        try {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    try {
                        // A JSONException is reported through onDownloadFailed and the Runnable
                        // then returns normally, so runInTx sees no exception and this method does
                        // not throw for it. Pages written before the bad entry are not undone by
                        // this code.
                        JSONArray array = json.getJSONArray("PublicationPages");
                        long publicationId = json.getLong("PublicationId");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            long publicationPageId = jsonObject.getLong("PublicationPageId");
                            PublicationPage page = publicationPageForTOJsonObject(jsonObject);
                            page.setPublicationID(publicationId);
                            // Same upsert rule as downloadPublicationPages: existing rows are
                            // overwritten, and new ones start not downloaded.
                            if (pagesDao.load(publicationPageId) != null) {
                                pagesDao.update(page);
                            } else {
                                page.setPDFDownloaded(false);
                                pagesDao.insert(page);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        listener.onDownloadFailed(new TWApiException("DownloadHelperParser - JSON Error, downloading publication pages"));
                    } catch (TWApiException e) {
                        e.printStackTrace();
                        // Runnable.run cannot throw the checked TWApiException, so it travels out
                        // as IllegalArgumentException and the outer catch turns it back into a
                        // TWApiException.
                        throw new IllegalArgumentException(e.getMessage());
                    }
                }
            };

            application.daoSession.runInTx(r);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new TWApiException("DownloadHelperParser - " + e.getMessage());
        }

    }

    /**
     * Parses pages from the PublicationPages array without touching the database. The returned
     * pages carry no publication id.
     */
    public ArrayList<PublicationPage> publicationPagesForContentpackageId(
            JSONObject json) throws TWApiException {
        try {
            JSONArray array = json.getJSONArray("PublicationPages");
            ArrayList<PublicationPage> publicationPages = new ArrayList<PublicationPage>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                PublicationPage page = publicationPageForTOJsonObject(jsonObject);
                publicationPages.add(page);
            }
            return publicationPages;
        } catch (JSONException e) {
            throw new TWApiException("DownloadHelperParser - " + e.getMessage());
        }

    }

    /**
     * Builds TWPublicationPage objects from the Pages array, pairing each PublicationPageId with
     * the Name of its PageTemplate object. A missing key fails the whole call with a
     * TWApiException.
     */
    public ArrayList<TWPublicationPage> pageTemplatesForContentPackageId(
            JSONObject json) throws TWApiException {
        try {
            JSONArray array = json.getJSONArray("Pages");
            ArrayList<TWPublicationPage> publicationPages = new ArrayList<TWPublicationPage>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject jsonObject = array.getJSONObject(i);
                TWPublicationPage publicationPage = new TWPublicationPage();
                publicationPage.setPublicationPageId(jsonObject.getInt("PublicationPageId"));
                publicationPage.setPageTemplateName(jsonObject.getJSONObject("PageTemplate").getString("Name"));
                publicationPages.add(publicationPage);
            }
            return publicationPages;
        } catch (JSONException e) {
            throw new TWApiException("DownloadHelperParser - " + e.getMessage());
        }
    }

    /**
     * Copies XML fields onto the given publication and returns that same object. An empty
     * NumberOfPages becomes 0, while the other numeric fields throw NumberFormatException when
     * their text is not a number.
     */
    private ContentPackagePublication publicationForXmlEntry(XmlDom entry, ContentPackagePublication publication) {
        publication.setContentPackageID(Integer.valueOf(entry.text("ContentPackageID")));
        publication.setPublicationID(Long.valueOf(entry.text("PublicationID")));
        publication.setPublicationName(entry.text("PublicationName"));
        publication.setPublicationType(entry.text("PublicationType"));
        publication.setPublicationPosition(Integer.valueOf(entry.text("PublicationPosition")));
        publication.setPublicationThumbnail(Integer.valueOf(entry.text("ThumbnailPublicationPageID")));
        // These flags are true only for the exact text true; see stringToBoolean.
        publication.setImagesAvailable(stringToBoolean(entry.text("ImagesAvailable")));
        publication.setTextAvailable(stringToBoolean(entry.text("TextAvailable")));
        publication.setOptional(stringToBoolean(entry.text("DownloadOptional")));
        if (!entry.text("NumberOfPages").equals("")) {
            publication.setNumberOfPages(Integer.valueOf(entry.text("NumberOfPages")));
        } else {
            publication.setNumberOfPages(0);
        }
        publication.setPublicationTitleFormat(entry.text("PublicationTitleFormat"));
        publication.setShelfDate(entry.text("ShelfDate"));
        return publication;
    }

    /**
     * Builds a page from XML without a publication id; callers set it afterwards.
     */
    private PublicationPage publicationPageForXmlEntry(XmlDom entry) {
        PublicationPage page = new PublicationPage();
        page.setPublicationPageID(Long.valueOf((entry.text("PublicationPageID"))));
        page.setPageNumber(Integer.valueOf(entry.text("PageNumber")));
        page.setPageLabel(entry.text("PageLabel"));
        page.setPagePositionType(entry.text("PagePositionType"));
        page.setPageCategory(entry.text("PageCategory"));
        page.setExternalPageReference(entry.text("ExternalPageReference"));
        return page;
    }

    /**
     * Only id, page number and category are read, and a missing key becomes a TWApiException.
     */
    private PublicationPage publicationPageForTOJsonObject(JSONObject jsonObject) throws TWApiException {
        PublicationPage page = new PublicationPage();

        try {
            page.setPublicationPageID(jsonObject.getLong("PublicationPageId"));
            page.setPageNumber(jsonObject.getInt("PageNumber"));
            page.setPageCategory(jsonObject.getString("PageCategory"));
        } catch (JSONException e) {
            throw new TWApiException("DownloadHelperParser - " + e.getMessage());
        }
        return page;
    }

    private PublicationPageContent publicationPageContentForXmlEntry(
            XmlDom entry) {
        PublicationPageContent pageContent = new PublicationPageContent();
        pageContent.setPublicationPageContentID(Long.valueOf(entry.text("PublicationPageContentID")));
        pageContent.setPublicationPageID(Long.valueOf(entry.text("PublicationPageID")));
        pageContent.setContentID(Integer.valueOf(entry.text("ContentID")));
        pageContent.setStartX(Integer.valueOf(entry.text("StartX")));
        pageContent.setStartY(Integer.valueOf(entry.text("StartY")));
        pageContent.setWidth(Integer.valueOf(entry.text("Width")));
        pageContent.setHeight(Integer.valueOf(entry.text("Height")));
        // A null Order falls back to 0; the other numeric fields have no fallback.
        pageContent.setOrder((entry.text("Order") != null ? Integer.valueOf(entry.text("Order")) : 0));
        return pageContent;
    }

    /**
     * Builds the item and, as a side effect, writes one ContentItemMapping per RelatedContent
     * element, tying the related item id to this placement and publication.
     */
    private PublicationPageContentItem publicationPageContentItemForXmlEntry(
            XmlDom entry, int publicationId) {
        PublicationPageContentItem pageContentItem = new PublicationPageContentItem();
        long publicationPageContentItemId = Long.valueOf(entry.text("PublicationPageContentItemID"));

        pageContentItem.setPublicationPageContentItemID(publicationPageContentItemId);
        pageContentItem.setPublicationPageID(Long.valueOf(entry.text("PublicationPageID")));
        pageContentItem.setContentItemID(Integer.valueOf(entry.text("ContentItemID")));
        pageContentItem.setContentID(Integer.valueOf(entry.text("ContentID")));
        pageContentItem.setStartX(Integer.valueOf(entry.text("StartX")));
        pageContentItem.setStartY(Integer.valueOf(entry.text("StartY")));
        pageContentItem.setWidth(Integer.valueOf(entry.text("Width")));
        pageContentItem.setHeight(Integer.valueOf(entry.text("Height")));
        pageContentItem.setPublicationID(publicationId);

        // With no RelatedContent elements, no mapping row is written.
        List<XmlDom> relatedContents = entry.tags("RelatedContent");

        for (XmlDom dom : relatedContents) {
            long contentItemId = Long.valueOf(dom.text("RelatedContentItemId"));
            // insert this in DB!
            TWApplication application = (TWApplication) mContext.getApplicationContext();

            ContentItemMappingDao contentItemMappingDao = application.daoSession.getContentItemMappingDao();

            ContentItemMapping contentItemMapping = mappingForContentItemId(contentItemId,
                    publicationPageContentItemId, publicationId);

            // insertOrReplace overwrites an existing mapping row with the same key instead of
            // failing, so a repeated import raises no constraint error for it.
            contentItemMappingDao.insertOrReplace(contentItemMapping);
        }

        return pageContentItem;
    }

    private ContentItemMapping mappingForContentItemId(long contentItemId,
                                                       long publicationPageContentItemId, long publicationId) {
        // Plain value builder for a mapping row; nothing is stored here.
        ContentItemMapping mapping = new ContentItemMapping();
        mapping.setContentItemID(contentItemId);
        mapping.setPublicationPageContentItemID(publicationPageContentItemId);
        mapping.setPublicationID(publicationId);
        return mapping;
    }

    private Content contentForXmlEntry(XmlDom entry) {
        // Only ContentID and Category are read; the caller adds the publication id.
        Content content = new Content();
        content.setContentID(Long.valueOf((entry.text("ContentID"))));
        content.setCategory(entry.text("Category"));
        return content;
    }

    private ContentItem contentItemForXmlEntry(XmlDom entry) {

        ContentItem contentItem = new ContentItem(Long.valueOf((entry.text("ContentItemID"))));
        // The ContentType attribute holds a MIME-like value that is rewritten into the type names
        // that downloadContentItems and downloadEnrichmentContentItems query for.
        String contentType = entry.attr("ContentType");

        Log.d(TAG, "contentType " + contentType);

        // The first four checks are case-sensitive and the last two ignore case. For example,
        // image/jpeg and graphic/jpeg both become ContentItemImage, IMAGEENRICHMENT/JPEG becomes
        // ContentItemImageEnrichment, and an unlisted value such as video/mp4 is stored unchanged.
        if (contentType.equals("text/xml")) {
            contentType = "ContentItemText";
        } else if (contentType.equals("text/advertise")) {
            contentType = "ContentItemAdvertise";
        } else if (contentType.equals("image/jpeg")) {
            contentType = "ContentItemImage";
        } else if (contentType.equals("graphic/jpeg")) {
            contentType = "ContentItemImage";
        } else if (contentType.equalsIgnoreCase("imageEnrichment/jpeg")) {
            contentType = "ContentItemImageEnrichment";

        } else if (contentType.equalsIgnoreCase("author/xml")) {
            contentType = "ContentItemAuthorText";
        }

        // All text fields are copied as the XML gives them; only ContentType is translated.
        contentItem.setContentItemUrl(entry.text("ContentItemUrl"));
        contentItem.setContentType(contentType);
        contentItem.setTitle(entry.text("Title"));
        contentItem.setShortText(entry.text("ShortText"));
        contentItem.setSubTitle(entry.text("SubTitle"));
        contentItem.setIntroText(entry.text("Introduction"));
        contentItem.setHtmlText(entry.text("HtmlText"));
        contentItem.setAuthor(entry.text("Author"));
        contentItem.setByline(entry.text("Byline"));
        contentItem.setExternalContentItemReference(entry.text("ExternalContentItemReference"));

        return contentItem;
    }

    private boolean stringToBoolean(String value) {
        // Exact, case-sensitive match: "true" gives true, "True" gives false, and a null value
        // throws NullPointerException.
        if (value.equals("true")) {
            return true;
        }
        return false;
    }

    /**
     * Callback contract used by the download paths. onDownloadStarted gets the pending page total,
     * onPDFFileDownloadComplete follows each successful page, and onDownloadFinished or
     * onDownloadFailed ends a run.
     */
    public static abstract class onDownloadHelperParserListener {

        public abstract void onDownloadFinished();

        public abstract void onDownloadFailed(TWApiException e);

        public abstract void onDownloadStarted(int totalPagesToDownload);

        public abstract void onPDFFileDownloadComplete();

    }


}
