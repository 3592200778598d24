/*
 * Runs a tablet session on the demo token. Edition 1002 is opened in the reader, its supplement
 * 2003 is found through the header dialog and the supplements grid, and then it is downloaded and
 * read. The home activity must stay alive while the grid starts and is left with back, because the
 * download and the reader switch both happen in it. ContentPackageHelper reads the app's database
 * to tell whether 2003 was downloaded.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderFragment;
import com.ixtazo.twpublishing.ui.hybrid.TWSupplementsActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Supplements of an edition: the supplements grid, a supplement downloaded through the edition
 * dialog and opened in the replica reader.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class SupplementsTest {

    private final AppDriver driver = new AppDriver();

    /**
     * Runs before every test, so each one starts from the download helper that DownloadTest
     * resets.
     */
    @Before
    public void freshDownloadHelper() throws Exception {
        DownloadTest.resetDownloadHelper();
    }

    @Test
    public void downloadASupplementFromTheGridAndReadIt() throws Exception {
        DownloadTest.openSessionAndList(driver, "demo");
        // Stored before the home starts, so that opening an edition leads to the reader this test
        // checks.
        TWPreferencesHelper.saveIntValue(AppDriver.app(), 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        SideMenuMainActivity home = (SideMenuMainActivity) driver.start(new Intent(AppDriver.app(), SideMenuMainActivity.class));
        driver.settle(1000);
        // Yesterday's edition, which has a weekend guide to download apart.
        home.openOrDownloadContentPackage(1002, true);
        // Waits up to 30 one-second settles for the edition's download to bring up the reader
        // fragment.
        for (int i = 0; i < 30 && home.getHybridReaderFragment() == null; i++) {
            driver.settle(1000);
        }
        driver.settle(1000);
        assertEquals(2002, home.getHybridReaderFragment().getPublication().getPublicationID());
        // The guide is not part of the edition's download, so it is still missing here.
        assertFalse(ContentPackageHelper.publicationForPublicationId(2003, home).getDownloaded());

        // The header's supplements entry lists it in a dialog.
        assertTrue(driver.tap("Bijlagen"));
        driver.settle(200);
        assertTrue(driver.texts().contains("Weekend Guide"));
        ShadowDialog.getLatestDialog().dismiss();

        // The supplements grid: the guide is still to download.
        home.openSupplements();
        Activity grid = driver.follow();
        driver.settle(1000);
        assertTrue(grid instanceof TWSupplementsActivity);
        assertTrue(driver.texts().containsAll(Arrays.asList("Weekend Guide", "Download")));
        assertTrue(driver.tap("Weekend Guide"));
        // Tapping an entry finishes the grid, and back returns to the home, where the download
        // continues.
        assertTrue(grid.isFinishing());
        driver.back();
        // The edition dialog downloads it, then the replica reader shows it.
        for (int i = 0; i < 20 && home.getHybridReaderFragment().getPublication().getPublicationID() != 2003; i++) {
            driver.settle(500);
        }
        assertEquals(2003, home.getHybridReaderFragment().getPublication().getPublicationID());
        assertTrue(ContentPackageHelper.publicationForPublicationId(2003, home).getDownloaded());
        // The supplement's two pages are stored once its download has finished.
        assertEquals(2, ContentPackageHelper.downloadedPublicationPagesForPublicationId(2003, home).size());
        assertTrue(driver.texts().contains("Cultuur"));
    }
}
