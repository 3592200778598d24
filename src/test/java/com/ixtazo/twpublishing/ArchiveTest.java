/*
 * Drives the app under Robolectric through AppDriver, from its launch to the archive, on phone and
 * tablet qualifiers, and then checks what it stored by reading the DAO session and the publication
 * files directly. home() goes through the region screen, and openArchiveFromTheSideMenu() reaches
 * the archive from whatever screen is current. Each test launches its own run, and the @Before
 * step runs ahead of each one.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.support.v4.app.ListFragment;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.TWPhoneArchiveGrid2Activity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;

/**
 * The archive, from the app's start: the stored editions with their dates, opening one, deleting
 * several (on the tablet, the one the cover shows), and the special editions' tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ArchiveTest {

    /**
     * JUnit creates a new instance for every test method, so each test gets its own driver with an
     * empty activity stack.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void freshDownloadHelper() throws Exception {
        // Runs before every test, so each test starts from the state that DownloadTest's reset
        // sets up.
        DownloadTest.resetDownloadHelper();
    }

    /** The start: region choice, then home. */
    private Activity home() {
        driver.launch();
        driver.settle(4000);
        // The first follow() starts whatever the launcher activity asked for within the 4 s, which
        // is the region choice. The second follow() returns the home activity, or null if none was
        // started by then.
        driver.follow();
        driver.settle(1000);
        driver.tap("National");
        driver.settle(500);
        driver.tap("Verder");
        driver.settle(3000);
        Activity home = driver.follow();
        driver.settle(4000);
        System.out.println("== home " + home + ": " + driver.texts());
        return home;
    }

    /** The action bar's home button opens the side menu, which holds the archive (from a reader it first goes back to the cover). */
    private void openArchiveFromTheSideMenu() {
        // Texts are read again before each tap, so no tap happens when "Archief" already shows. If
        // it is still missing after two taps, the assertion fails and prints the screen's texts.
        for (int tries = 0; tries < 2 && !driver.texts().contains("Archief"); tries++) {
            driver.tapHomeButton();
        }
        assertTrue("Archief in " + driver.texts(), driver.tap("Archief"));
    }

    /**
     * Formats the package's publication date the same way the archive rows show it, so the tests
     * can find and tap a row by that exact string.
     */
    private static String date(long contentPackageId) {
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, AppDriver.app());
        return ContentPackageHelper.getFormattedPubicationDate(AppDriver.app(), cp.getContentPackagePublicationDate(), false);
    }

    /**
     * Searches depth-first and returns the first GridView that is actually shown, which skips
     * grids on hidden tabs. It returns null if there is none.
     */
    private static GridView grid(View view) {
        if (view instanceof GridView && view.isShown()) {
            return (GridView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                GridView found = grid(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void phoneArchiveListsOpensAndDeletes() {
        home();
        openArchiveFromTheSideMenu();
        driver.settle(1000);
        // On the phone the archive is its own activity, so tapping it only queues an intent that
        // follow() then starts.
        Activity archive = driver.follow();
        driver.settle(2000);
        List<String> texts = driver.texts();
        System.out.println("== archive: " + texts);
        assertTrue(archive instanceof TWPhoneArchiveGrid2Activity);
        assertTrue(texts.contains(date(1001)) && texts.contains(date(1004)));
        assertTrue("special editions tab", texts.contains("Speciale edities"));

        assertTrue(driver.tap(date(1001)));
        driver.settle(500);
        // back() destroys the archive and passes any result it set to the activity below it. The
        // 15 s settle then gives the edition time to download before the asserts run.
        driver.back();
        driver.settle(15000);
        assertTrue("the reader shows the edition's first section", driver.texts().contains("Vooraan"));
        assertTrue(downloaded(1001));
        // The file path is taken while the pages exist, and the same File is checked again after
        // the delete.
        File pages = PublicationHelper.publicationFilePathForPublicationID(2001, AppDriver.app());
        assertTrue(pages.exists());

        // Several selected (as a long press does), then the action mode's delete.
        openArchiveFromTheSideMenu();
        driver.settle(1000);
        driver.follow();
        driver.settle(2000);
        GridView grid = grid(driver.current.getWindow().getDecorView());
        grid.setItemChecked(0, true);
        grid.setItemChecked(1, true);
        // actionMode() reads the grid's choice mode, which the two checked rows started, and its
        // delete item is run through the menu.
        assertTrue(actionMode(grid).getMenu().performIdentifierAction(R.id.menu_delete, 0));
        driver.settle(3000);
        assertFalse(downloaded(1001));
        assertFalse(pages.exists());
        // Zero link rows means the delete also removed the edition's publication records, not only
        // its downloaded flag.
        assertEquals(0, ((TWApplication) AppDriver.app()).daoSession.getContentPackagePublicationDao()._queryContentPackage_Publications(1001).size());
        // onBackPressed() finishes the archive, and back() then pops it, so the activity
        // underneath must come back without finishing.
        driver.current.onBackPressed();
        driver.back();
        driver.settle(2000);
        assertFalse(driver.current.isFinishing());
    }

    private static boolean downloaded(long contentPackageId) {
        ((TWApplication) AppDriver.app()).daoSession.clear();
        return ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, AppDriver.app()).getContentPackageDownloaded();
    }

    private static ActionMode actionMode(GridView grid) {
        try {
            // This is AbsListView's private field for its modal choice mode. It is null when no
            // mode has started, and the delete call above would then fail.
            Field mode = AbsListView.class.getDeclaredField("mChoiceActionMode");
            mode.setAccessible(true);
            return (ActionMode) mode.get(grid);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    public void tabletArchiveDialogOpensAnEdition() {
        home();
        openArchiveFromTheSideMenu();
        // On the tablet the archive opens inside the current activity, so nothing needs to be
        // followed.
        driver.settle(2000);
        List<String> texts = driver.texts();
        System.out.println("== tablet archive: " + texts);
        assertTrue(texts.contains(date(1002)) && texts.contains("Speciale edities"));
        assertTrue(driver.tap(date(1002)));
        driver.settle(15000);
        System.out.println("== tablet opened: " + driver.texts());
        assertTrue(downloaded(1002));

        // Deleted from the archive while the cover shows it: the cover offers its download again.
        driver.tapHomeButton();
        assertTrue("the reader closed to the cover in " + driver.texts(), driver.texts().contains("Lezen"));
        openArchiveFromTheSideMenu();
        driver.settle(2000);
        // hold() presses long enough for a long press. shown() then also looks in the newer
        // windows, which is where "Verwijderen" is found.
        assertTrue(driver.hold(date(1002)));
        assertTrue(driver.tap("Verwijderen"));
        driver.settle(3000);
        assertFalse(downloaded(1002));
        assertTrue("the cover in " + driver.texts(), driver.texts().contains("Download") && !driver.texts().contains("Lezen"));
    }

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void aNewStartArchivesEditionsOlderThanThePeriod() {
        // A later start: the region was chosen before, two editions were read, 3 weeks and 2 days ago.
        TWApplication app = (TWApplication) AppDriver.app();
        TWPreferencesHelper.setDownloadToken(app, "demo");
        TWPreferencesHelper.setRegioName(app, "National");
        // With a download token and region already stored, launch skips the region choice. The ids
        // come out as 921/1921 and 902/1902.
        TWPreferencesHelper.saveIntValue(app, 14, "pref_archive");
        for (int daysAgo : new int[]{21, 2}) {
            // The date subtracts daysAgo days in milliseconds, for example 21 × 86,400,000 =
            // 1,814,400,000 ms. The trailing 1000L makes the product a long.
            app.daoSession.getContentPackageDao().insert(new ContentPackage(900 + daysAgo, "The Daily Demo", "Daily", "", "", "0", "demo",
                    new Date(System.currentTimeMillis() - daysAgo * 24 * 3600 * 1000L), null, "1", true, 0));
            app.daoSession.getContentPackagePublicationDao().insert(new ContentPackagePublication(1900 + daysAgo, "The Daily Demo", 0, 1, "Main",
                    "newspaper", true, true, false, 1, "", true, false, 900 + daysAgo, null, 0));
        }
        driver.launch();
        driver.settle(4000);
        System.out.println("== later start: " + driver.follow());
        driver.settle(4000);
        // The test expects the 21-day-old edition, which is past the 14 stored under pref_archive,
        // to lose its download and publication rows, while the 2-day-old one keeps its download.
        assertFalse(downloaded(921));
        assertEquals(0, app.daoSession.getContentPackagePublicationDao()._queryContentPackage_Publications(921).size());
        assertTrue(downloaded(902));
    }

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void phoneArchiveListOfTheDownloadHome() throws Exception {
        TWPreferencesHelper.setDownloadToken(AppDriver.app(), "demo");
        TWPreferencesHelper.setRegioName(AppDriver.app(), "National");
        driver.launch();
        driver.settle(4000);
        // The empty loop drains every queued start intent, so a later follow() cannot start the
        // configured home and DSAMainActivity can be started in its place.
        while (shadowOf(AppDriver.app()).getNextStartedActivity() != null) {
            // home style 3 is started below instead of the configured one
        }
        driver.start(new Intent(AppDriver.app(), DSAMainActivity.class));
        driver.settle(3000);
        openArchiveFromTheSideMenu();
        driver.settle(2000);
        List<String> texts = driver.texts();
        assertTrue(texts.contains(date(1002)) && texts.contains("Niet gedownload"));

        assertTrue(driver.tap(date(1002)));
        driver.settle(15000);
        assertTrue(downloaded(1002));
        assertTrue("the reader shows the edition", driver.texts().contains("Vooraan"));

        openArchiveFromTheSideMenu();
        driver.settle(2000);
        ListFragment list = (ListFragment) ((DSAMainActivity) driver.current).getSupportFragmentManager().findFragmentByTag("archive_list");
        ListView rows = list.getListView();
        int position = 1;
        // Calling the row's long-click listener directly starts the fragment's own support action
        // mode, which it keeps in the private field mMode that is read below.
        rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
        Field mode = list.getClass().getDeclaredField("mMode");
        mode.setAccessible(true);
        assertTrue(((android.support.v7.view.ActionMode) mode.get(list)).getMenu().performIdentifierAction(R.id.cab_action_delete, 0));
        driver.settle(3000);
        assertFalse(downloaded(1002));
        // Both the downloaded flag and the page file of publication 2002 must be gone after the
        // list's delete.
        assertFalse(PublicationHelper.publicationFilePathForPublicationID(2002, AppDriver.app()).exists());
    }
}
