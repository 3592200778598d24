/*
 * Drives the app's session and edition-list helpers directly and checks what they leave in
 * preferences and in the database. openSession attaches a listener that writes into a one-element
 * array, starts the request and lets Robolectric run in 100 ms steps until a callback has
 * answered. Both tests go through it. The edition-list test then sets the download token and asks
 * for the lists of two tokens in one call, so it always runs with a session already open.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The backend layer the start-up rests on, against the backend stand-in: opening a session stores
 * its ids, and the edition list of a download token is stored in the database.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class BackendLayerTest {

    private final AppDriver driver = new AppDriver();

    /** Opens a session through the app's helper and waits for its answer; returns the error, if any. */
    static TWApiException openSession(AppDriver driver) {
        // The single outcome: null while waiting, Boolean.TRUE on success, or the exception. It is
        // an array so the anonymous listener can write into it.
        final Object[] result = new Object[1];
        TWSessionHelper helper = new TWSessionHelper(AppDriver.app());
        helper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
            @Override
            public void onOpenNewSessionFinished() {
                result[0] = Boolean.TRUE;
            }

            @Override
            public void onApiException(TWApiException exception) {
                // A null exception is still stored as an error, so the wait below ends and the
                // caller gets a non-null failure.
                result[0] = exception != null ? exception : new TWApiException("session refused");
            }
        });
        helper.openNewSession();
        // At most 100 settles of 100 ms each, stopping as soon as either callback has filled
        // result.
        for (int i = 0; i < 100 && result[0] == null; i++) {
            driver.settle(100);
        }
        // Boolean.TRUE and a still-empty result both give null; only a stored exception is
        // returned.
        return result[0] instanceof TWApiException ? (TWApiException) result[0] : null;
    }

    @Test
    public void sessionStoresItsIdsAndKeepsTheUserOnTheNextOne() {
        assertNull(openSession(driver));
        // Both ids must have been written by the first session, so neither may still read 0.
        int userId = TWPreferencesHelper.getIntvalue(AppDriver.app(), "UD_USER_ID");
        int sessionId = TWPreferencesHelper.getIntvalue(AppDriver.app(), "UD_SESSION_ID");
        assertNotEquals(0, userId);
        assertNotEquals(0, sessionId);

        // A second session on the same install keeps the user id but must store a new session id.
        assertNull(openSession(driver));
        assertEquals(userId, TWPreferencesHelper.getIntvalue(AppDriver.app(), "UD_USER_ID"));
        assertNotEquals(sessionId, TWPreferencesHelper.getIntvalue(AppDriver.app(), "UD_SESSION_ID"));
    }

    @Test
    public void editionListIsStoredPerDownloadToken() {
        assertNull(openSession(driver));
        TWPreferencesHelper.setDownloadToken(AppDriver.app(), "demo");
        final List<String> outcome = new ArrayList<>();
        TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(AppDriver.app());
        helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            @Override
            public void onContentPackageListFinished() {
                outcome.add("finished");
            }

            @Override
            public void onApiException(TWApiException exception) {
                outcome.add("error " + exception);
            }
        });
        // Two tokens in one request; the checks below expect a single finished callback and each
        // token's editions stored under that token.
        helper.downloadContentPackageListForDownloadTokens(new ArrayList<>(Arrays.asList("demo", "demo-secondary")));
        for (int i = 0; i < 100 && outcome.isEmpty(); i++) {
            driver.settle(100);
        }

        // Exactly one entry, so the listener heard finished once and never an error.
        assertEquals(Arrays.asList("finished"), outcome);
        ContentPackage latest = ContentPackageHelper.latestContentPackage(AppDriver.app());
        assertEquals(1001, latest.getContentPackageID());
        assertEquals("The Daily Demo", latest.getContentPackageName());
        assertEquals("The Daily Demo Weekend", ContentPackageHelper.contentPackageForContentPackageId(1004, AppDriver.app()).getContentPackageName());
        // Four editions are stored for demo and only 1005 for demo-secondary, while 1001 is the
        // latest of all.
        assertEquals(4, ContentPackageHelper.getAllContentPackagesForDownloadToken(AppDriver.app(), "demo").size());
        List<ContentPackage> specials = ContentPackageHelper.getAllContentPackagesForDownloadToken(AppDriver.app(), "demo-secondary");
        assertEquals(1, specials.size());
        assertEquals(1005, specials.get(0).getContentPackageID());
    }
}
