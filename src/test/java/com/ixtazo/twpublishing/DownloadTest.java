/*
 * Drives whole edition downloads through the app's helpers and checks what they store and what the
 * backend records. Each test opens a session and loads the edition list through
 * openSessionAndList, and the download tests then set the preferred reader (1 in the replica test,
 * 0 in the tablet-optimised one). download runs the initializer and, once it succeeds, the
 * download helper, and collects the listener callbacks as strings. Asynchronous work advances only
 * while driver.settle runs, so each helper polls in a bounded loop. confirmed reads the backend's
 * event log for the last confirmation status, and the before-hook clears the singletons so each
 * test starts fresh.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.component.reader.ReaderDataManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWLoginDialogFragment;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Download of an edition through the app's own helpers against the backend stand-in: session,
 * edition list, entitlement and authorisation (Request_Download), publication list, page files
 * through the CDN patterns or the TO zips, confirmation (Confirm_Download).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class DownloadTest {

    /**
     * Passed to the static helpers as a parameter, so HtmlReaderTest can reuse them with its own
     * driver; its settle calls are what let the asynchronous helpers make progress between checks.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void freshDownloadHelper() throws Exception {
        // Runs before every test, because the singletons outlive the Application of a single test.
        resetDownloadHelper();
    }

    /**
     * The download helper and the reader's data cache are process-wide singletons holding the
     * first Application and the last edition they saw: drop the last test's.
     */
    static void resetDownloadHelper() throws Exception {
        // Reflection nulls the private static instance field, so the next getInstance builds a
        // helper bound to the current test's Application instead of one holding an earlier test's.
        Field instance = TWDownloadHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // The reader cache is cleared the same way but is then initialised at once with the
        // current Application, rather than waiting for a later call.
        Field readerData = ReaderDataManager.class.getDeclaredField("sInstance");
        readerData.setAccessible(true);
        readerData.set(null, null);
        ReaderDataManager.initialize(AppDriver.app());
    }

    @Test
    public void replicaEditionThroughTheCdnPatterns() {
        Context app = AppDriver.app();
        openSessionAndList(driver, "demo");
        // Preferred reader 1 steers this download to the replica (PDF) pages; the TO test stores 0
        // instead.
        TWPreferencesHelper.saveIntValue(app, 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);

        // Edition 1001 carries publication 2001, whose pages are numbered 200101 onwards.
        List<String> outcome = download(driver, 1001);

        // The last event must be completed; on a failure a failed message would stand there,
        // because download stops polling at the first of either.
        assertEquals("completed", outcome.get(outcome.size() - 1));
        assertTrue(outcome.contains("pdf"));
        // Three pages and the replica interstitial advert the backend places at page 2.
        List<PublicationPage> pages = ContentPackageHelper.downloadedPublicationPagesForPublicationId(2001, app);
        assertEquals(4, pages.size());
        // Only the three content pages, 200101 to 200103, are checked for a PDF and a thumbnail;
        // the advert's page id is not asserted.
        for (int pageId = 200101; pageId <= 200103; pageId++) {
            assertTrue(PublicationPageHelper.pdfFilePathForPublicationPageID(2001, pageId, app).length() > 0);
            assertTrue(PublicationPageHelper.previewThumbnailFilePathForPublicationPageID(2001, pageId, app).length() > 0);
        }
        assertTrue(ContentPackageHelper.publicationForPublicationId(2001, app).getDownloaded());
        assertTrue(ContentPackageHelper.contentPackageForContentPackageId(1001, app).getContentPackageDownloaded());
        // The third word of the backend's last confirm event must be confirmed.
        assertTrue(confirmed("confirmed"));
    }

    @Test
    public void aFinishedDownloadIsNotReportedAbortedByTheNextOne() {
        Context app = AppDriver.app();
        openSessionAndList(driver, "demo");
        TWPreferencesHelper.saveIntValue(app, 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        List<String> first = download(driver, 1001);
        assertEquals("completed", first.get(first.size() - 1));
        assertTrue(confirmed("confirmed"));
        // Keeps the id from the last confirm event. Events read "confirm <id> <status>", so
        // split(" ")[1] is the id: "confirm 77 confirmed" gives 77. Other events leave the value
        // as it was.
        String downloadId = null;
        for (String event : StartApplication.backend().getEvents()) {
            downloadId = event.startsWith("confirm ") ? event.split(" ")[1] : downloadId;
        }

        // The next download resends the confirmations that are still saved.
        download(driver, 1003);
        // No event may report the first download's id as aborted. The second download's own result
        // is not checked.
        for (String event : StartApplication.backend().getEvents()) {
            assertFalse(event, event.startsWith("confirm " + downloadId + " aborted"));
        }
    }

    @Test
    public void tabletOptimizedEditionFromItsZips() throws Exception {
        Context app = AppDriver.app();
        openSessionAndList(driver, "demo");
        // Reader preference 0 selects the tablet-optimised path, so the to callback is expected as
        // well as pdf.
        TWPreferencesHelper.saveIntValue(app, 0, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);

        // This edition holds both versions: the TO zips come first, then the replica pages.
        List<String> outcome = download(driver, 1003);

        assertEquals("completed", outcome.get(outcome.size() - 1));
        assertTrue(outcome.contains("to"));
        // Publication 2004 is the TO part, and the file lookup with true must return a non-empty
        // path.
        assertTrue(ContentPackageHelper.publicationForPublicationId(2004, app).getDownloaded());
        assertTrue(ContentPackageHelper.publicationFileForContentPackageId(1003, app, true).length() > 0);
        // The page templates of the unzipped edition, without its puzzle page.
        assertEquals(2, ContentPackageHelper.pageTemplatesForTOContentPackageId(1003, app).size());
        // Then the replica publication of the same edition: two pages and the advert.
        assertTrue(outcome.contains("pdf"));
        // Publication 2005 is the replica part: two pages plus the advert make three.
        assertEquals(3, ContentPackageHelper.downloadedPublicationPagesForPublicationId(2005, app).size());
        assertTrue(ContentPackageHelper.contentPackageForContentPackageId(1003, app).getContentPackageDownloaded());
        assertTrue(confirmed("confirmed"));
    }

    @Test
    public void refusedDownloadOpensThePaywall() {
        Context app = AppDriver.app();
        openSessionAndList(driver, "demo");
        // A paper subscriber whose subscription covers only weekend editions asks for a paid daily.
        TWLoginHelper.storeUserEmailAndPassword(app, "paper1", "paper@example.com");
        TWLoginHelper.storeUserCredentials(app, 502, "Piet", "Paper", "PAPER", "DEFAULT", "SUB-502", "paper@example.com");
        TWLoginHelper.setLoggedIn(true, app);
        // The side menu home is started after the session, so openOrDownloadContentPackage runs on
        // a live activity; the settle lets its start-up finish.
        SideMenuMainActivity home = (SideMenuMainActivity) driver.start(new Intent(app, SideMenuMainActivity.class));
        driver.settle(1000);

        home.openOrDownloadContentPackage(1002, true);
        // The refusal arrives asynchronously, hence three seconds of settling before the checks.
        driver.settle(3000);

        // The paywall is the login dialog under tag login. The refusal must also log the user out,
        // clear the downloading flag and open no reader.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("login") instanceof TWLoginDialogFragment);
        assertFalse(TWLoginHelper.isLoggedIn(app));
        assertFalse(((TWApplication) app).isDownloading());
        // Boolean.TRUE.equals counts a null flag as not downloaded, instead of throwing on
        // unboxing.
        assertFalse(Boolean.TRUE.equals(ContentPackageHelper.contentPackageForContentPackageId(1002, app).getContentPackageDownloaded()));
        assertEquals(null, home.getHybridReaderFragment());
    }

    /** Logs the running download's outcome: "pdf", "to", then "completed" or "failed: message". */
    static List<String> download(AppDriver driver, int contentPackageId) {
        Context app = AppDriver.app();
        // Filled from the listener callbacks and read by the polling loop; final so the anonymous
        // classes can capture it.
        final List<String> outcome = new ArrayList<>();
        // Read from the stored edition list, so openSessionAndList must have run first.
        final ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, app);
        final TWDownloadHelper.onDownloadHelperListener<Object> listener = new TWDownloadHelper.onDownloadHelperListener<Object>(app) {
            @Override
            public void onDownloadProgress(float progress, int maximum, String progressText) {
            }

            @Override
            public void onDownloadFailed(TWApiException e) {
                outcome.add("failed: " + e.getMessage());
            }

            @Override
            public void onDownloadCompleted() {
                outcome.add("completed");
            }

            @Override
            public void onToDownloadComplete() {
                outcome.add("to");
            }

            @Override
            public void onPdfDownloadComplete() {
                outcome.add("pdf");
            }
        };
        // The initializer asks the backend for entitlement and authorisation first, and only its
        // success callback starts the actual download.
        TWDownloadInitializerHelper initializer = new TWDownloadInitializerHelper(app, contentPackageId);
        initializer.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
            @Override
            public void onInitizalierDidSucceed() {
                // getInstance is reached only inside the callback, after resetDownloadHelper
                // cleared the singleton, so the helper binds to this test's Application.
                TWDownloadHelper.getInstance(AppDriver.app()).startDownload(contentPackage, listener, true);
            }

            @Override
            public void onApiException(TWApiException exception) {
                // A null exception is still logged as "failed: null", so the polling loop ends.
                outcome.add("failed: " + (exception != null ? exception.getMessage() : null));
            }
        });
        initializer.prepareDownload();
        // At most 60 polls of 500 ms each, about 30 seconds of simulated time. On a timeout the
        // list is returned as it stands and the caller's assertions fail.
        for (int i = 0; i < 60 && !finished(outcome); i++) {
            driver.settle(500);
        }
        return outcome;
    }

    private static boolean finished(List<String> outcome) {
        for (String event : outcome) {
            // Either end event stops the wait; pdf and to are intermediate.
            if (event.equals("completed") || event.startsWith("failed")) {
                return true;
            }
        }
        return false;
    }

    /** Opens a backend session and stores the edition list of the download token. */
    static void openSessionAndList(AppDriver driver, String token) {
        Context app = AppDriver.app();
        // Token and region must both be stored before the session opens, because the edition list
        // is fetched for that token.
        TWPreferencesHelper.setDownloadToken(app, token);
        TWPreferencesHelper.setRegioName(app, "01_National");
        final List<String> done = new ArrayList<>();
        TWSessionHelper session = new TWSessionHelper(app);
        session.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            @Override
            public void onApiException(TWApiException exception) {
                done.add("session failed");
            }

            @Override
            public void onOpenNewSessionFinished() {
                // The list is requested only after the session is open, which chains the two
                // requests.
                TWContentPackageDownloaderHelper list = new TWContentPackageDownloaderHelper(AppDriver.app());
                list.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
                    @Override
                    public void onContentPackageListFinished() {
                        done.add("list");
                    }

                    @Override
                    public void onApiException(TWApiException exception) {
                        done.add("list failed");
                    }
                });
                list.downloadContentPackageList();
            }
        });
        session.openNewSession();
        // Up to 40 polls of 250 ms; the first entry, success or failure, ends the wait.
        for (int i = 0; i < 40 && done.isEmpty(); i++) {
            driver.settle(250);
        }
        // Only a single list entry passes. A failure in either step, or a timeout that leaves [],
        // fails here and shows what was recorded.
        assertEquals("[list]", done.toString());
    }

    /** Whether the backend's last Confirm_Download carried the given status. */
    static boolean confirmed(String status) {
        // Scans every event and keeps the last confirm one. An empty string or an event with fewer
        // than three words gives false; "confirm 77 confirmed" splits into three parts, and part 2
        // is confirmed.
        String last = "";
        for (String event : StartApplication.backend().getEvents()) {
            if (event.startsWith("confirm ")) {
                last = event;
            }
        }
        return last.split(" ").length > 2 && last.split(" ")[2].equals(status);
    }
}
