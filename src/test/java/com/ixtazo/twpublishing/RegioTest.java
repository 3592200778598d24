/*
 * Robolectric tests of the region screen, run on the tablet layout unless a test overrides it.
 * Each test reaches TWRegioActivity either through a first launch or by opening a backend session
 * and starting it directly. It then taps a region and "Verder" and checks the stored download
 * token and region name, the storeuserprofiles request in the backend log, and the edition on the
 * home cover. The refused case adds a region to the shared backend catalogue and removes it in a
 * finally block, so the addition never outlives that test.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWRegioActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneRegioActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.TWAbstractCoverFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Date;

import publisher.Catalogue;

/**
 * The region choice: the backend's regions are listed; choosing one sends the profile
 * update, stores its download token and name, archives the old editions and opens home on that
 * region's editions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class RegioTest {

    /**
     * JUnit makes a new instance for each test method, so each test drives its own activities from
     * a fresh driver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Reads the edition id from the arguments of the fragment tagged "cover". It returns 0 while
     * no cover fragment is attached, so the tests can use "not 0" as the sign that home has
     * loaded. The cast assumes home is a SideMenuMainActivity.
     */
    private static int coverContentPackageId(Activity home) {
        TWAbstractCoverFragment cover = (TWAbstractCoverFragment) ((SideMenuMainActivity) home).getSupportFragmentManager().findFragmentByTag("cover");
        return cover == null ? 0 : cover.getArguments().getInt(TWAbstractCoverFragment.COVER_CONTENTPACKAGE_ID);
    }

    @Test
    public void firstStartRegionChoiceOpensHomeOnThatRegionsEditions() {
        // A downloaded edition of an earlier region, archived by the choice.
        ContentPackage old = new ContentPackage(1002L, "Daily", "The Daily Demo", "", "", "0", "demo", new Date(), null, "1", true, 0);
        ((TWApplication) AppDriver.app()).daoSession.getContentPackageDao().insert(old);
        driver.launch();
        // With no region stored yet, the first launch must stop on the region screen before any
        // home.
        assertTrue(driver.next() instanceof TWRegioActivity);
        // Waits for the backend's region list to show. "National" must be listed alongside
        // "Region".
        LoginTest.waitFor(driver, () -> driver.texts().contains("Region"));
        assertTrue(driver.texts().contains("National"));

        // The first tap only selects the region; "Verder" confirms the choice and starts home.
        driver.tap("Region");
        driver.tap("Verder");
        Activity home = driver.next();
        // Checking before the cover fragment exists would read 0 instead of the edition id.
        LoginTest.waitFor(driver, () -> coverContentPackageId(home) != 0);

        assertEquals(SideMenuMainActivity.class, home.getClass());
        assertEquals("demo-regional", TWPreferencesHelper.getDownloadToken(home));
        assertEquals("Region", TWPreferencesHelper.getRegioName(home));
        assertTrue(StartApplication.backend().getRequestLog().toString().toLowerCase().contains("storeuserprofiles"));
        // The cover shows edition 1006 from the chosen region, not the inserted 1002.
        assertEquals(1006, coverContentPackageId(home));
        // The earlier region's edition still exists but is no longer marked downloaded, which is
        // how the archiving shows.
        assertFalse(ContentPackageHelper.contentPackageForContentPackageId(1002, home).getContentPackageDownloaded());
    }

    @Test
    public void continueWithoutTappingKeepsTheStoredRegion() {
        // storeRegion sets the token and name as an earlier run would. openSession supplies the
        // backend session that a launch would otherwise open.
        StartupTest.storeRegion(AppDriver.app(), "demo-regional", "Region");
        BackendLayerTest.openSession(driver);
        driver.start(new Intent(AppDriver.app(), TWRegioActivity.class));
        LoginTest.waitFor(driver, () -> driver.texts().contains("Region"));

        // No region is tapped, so the preselected stored one is confirmed.
        driver.tap("Verder");
        Activity home = driver.next();
        LoginTest.waitFor(driver, () -> coverContentPackageId(home) != 0);

        assertEquals("demo-regional", TWPreferencesHelper.getDownloadToken(AppDriver.app()));
        assertEquals("Region", TWPreferencesHelper.getRegioName(AppDriver.app()));
        assertEquals(1006, coverContentPackageId(home));
    }

    @Test
    public void refusedProfileUpdateKeepsTheScreenAndStoresNoToken() {
        // The screen shows this region as "Closed", without the "03_" part, so the waits and taps
        // use that text.
        Catalogue.Region closed = new Catalogue.Region();
        closed.name = "03_Closed";
        closed.token = "demo-closed";
        StartApplication.backend().getCatalogue().regions.add(closed);
        try {
            BackendLayerTest.openSession(driver);
            driver.start(new Intent(AppDriver.app(), TWRegioActivity.class));
            LoginTest.waitFor(driver, () -> driver.texts().contains("Closed"));
            driver.tap("Closed");
            driver.tap("Verder");
            // Gives the profile update time to be answered and refused before the checks.
            driver.settle(2000);

            // follow() finds no newly started activity, so the region screen stays.
            assertNull(driver.follow());
            assertEquals(AppDriver.app().getString(R.string.region_update_failed), AppDriver.latestToast());
            // Nothing was stored before this test, so the token is still null after the refusal.
            assertNull(TWPreferencesHelper.getDownloadToken(AppDriver.app()));
            // The refused region's name is not stored either.
            assertNotEquals("Closed", TWPreferencesHelper.getRegioName(AppDriver.app()));
        } finally {
            StartApplication.backend().getCatalogue().regions.remove(closed);
        }
    }

    /**
     * The method-level PHONE qualifier replaces the class's TABLET one. With "National" stored,
     * the launch goes straight to home, whose cover title then gains the region's name.
     */
    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void phoneRegionScreenFromHomeSwitchesTheCover() {
        StartupTest.storeRegion(AppDriver.app(), "demo", "National");
        driver.launch();
        SideMenuMainActivity home = (SideMenuMainActivity) driver.next();
        LoginTest.waitFor(driver, () -> driver.texts().contains("The Daily Demo"));

        home.openRegioSettings();
        assertTrue(driver.follow() instanceof TWPhoneRegioActivity);
        LoginTest.waitFor(driver, () -> driver.texts().contains("Region"));
        driver.tap("Region");
        // On the phone, tapping a region finishes the screen by itself, with no "Verder" step.
        // back() then returns the driver to home.
        LoginTest.waitFor(driver, () -> driver.current.isFinishing());
        driver.back();
        LoginTest.waitFor(driver, () -> driver.texts().contains("The Daily Demo - Region"));

        assertEquals("demo-regional", TWPreferencesHelper.getDownloadToken(home));
        assertEquals("Region", TWPreferencesHelper.getRegioName(home));
    }
}
