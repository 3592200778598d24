/*
 * Starts the app's home screens on a stored region and checks what they render. startHome stores
 * the demo region, launches the app and follows it to the side menu home. The other tests repeat
 * those launch steps and then start a different home directly, through an Intent or
 * Robolectric.buildActivity. Views are read back as text through AppDriver.textsOf or
 * driver.texts. One test changes the backend's catalogue in place and restores it in a finally
 * block.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Spinner;

import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.ui.TWHomeActivity;
import com.ixtazo.twpublishing.ui.TWHomeArchiveSplitActivity;
import com.ixtazo.twpublishing.ui.TWHomeNewsPaperActivity;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.TWCoverKiosqueFragment;
import com.ixtazo.twpublishing.ui.to.TWCoverLandscapeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import publisher.Catalogue;

/**
 * The home and its cover extras: the side menu home with the latest edition's cover, the
 * side menu's sections, the kiosk strip and the non-expired shelf, the service alert and the
 * update prompt that the session's AppData asks for. The other home styles and the landscape cover
 * are picked by the getHomeStyle and getHomeScreenCoverType resources, which a test cannot change:
 * they are started here as TWStartupActivity starts them, on the stored editions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class HomeTest {

    /**
     * Each test gets its own driver, and launch, settle and follow move it through app start-up.
     */
    private final AppDriver driver = new AppDriver();

    private SideMenuMainActivity startHome() {
        // The region is stored before launch so start-up runs with it in place. follow returns the
        // activity the launch moved on to and casts it to the side menu home, so any other screen
        // fails with a ClassCastException.
        StartupTest.storeRegion(AppDriver.app(), "demo", "National");
        driver.launch();
        driver.settle(3000);
        SideMenuMainActivity home = (SideMenuMainActivity) driver.follow();
        driver.settle(3000);
        return home;
    }

    @Test
    public void sideMenuListsRecentAndSpecialEditionsAndProfileLinks() {
        SideMenuMainActivity home = startHome();
        // Every row of the menu, as scrolling through it shows them.
        ListView list = (ListView) home.getSupportFragmentManager().findFragmentByTag("side_menu").getView().findViewById(R.id.list);
        List<String> rows = new ArrayList<>();
        // getView with a null convert view inflates every row, including those the ListView has
        // not laid out, so off-screen rows are read too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.addAll(AppDriver.textsOf(list.getAdapter().getView(i, null, list)));
        }

        // containsAll ignores order and extra rows, and the failure message prints every row
        // found.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("Recent verschenen", "Speciale edities", "Online", "Website", "Contact")));
    }

    @Test
    public void kioskStripAndNonExpiredShelfFillFromTheBackend() {
        SideMenuMainActivity home = startHome();
        // The cast assumes this tablet configuration shows the kiosk cover under the tag cover.
        TWCoverKiosqueFragment cover = (TWCoverKiosqueFragment) home.getSupportFragmentManager().findFragmentByTag("cover");

        // The emptiness check comes first so that a zero count on both sides cannot pass. The
        // strip's first child then needs one view per kiosk publication.
        assertFalse(TWKiosqueManager.getInstance(home).getKiosquePublicaitons().isEmpty());
        ViewGroup strip = (ViewGroup) cover.getView().findViewById(R.id.horizontalKiosqueScrollView);
        assertEquals(TWKiosqueManager.getInstance(home).getKiosquePublicaitons().size(), ((ViewGroup) strip.getChildAt(0)).getChildCount());
        assertFalse(TWNonExpiredShelfPublicationsManager.getInstance(home).getNonExpiredShelfPublications().isEmpty());
    }

    @Test
    public void sessionServiceAlertAndForcedUpdateShowOnHome() {
        // The catalogue object is the backend's own, so these fields are changed in place. The
        // minimum version is set to bring up the forced-update dialog that is looked for below.
        Catalogue catalogue = StartApplication.backend().getCatalogue();
        catalogue.serviceAlert = "Maintenance tonight";
        catalogue.minimumAppVersion = "2.0";
        try {
            SideMenuMainActivity home = startHome();

            assertTrue(driver.texts().toString(), driver.texts().contains("Maintenance tonight"));
            AlertDialog update = null;
            // Picks the shown AlertDialog whose message matches the forced-update string and
            // ignores any other dialog. If none matches, update stays null and the next line
            // fails.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && home.getString(R.string.core_update_message_force)
                        .equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    update = (AlertDialog) dialog;
                }
            }
            // A forced update must not be dismissible.
            assertFalse(shadowOf(update).isCancelable());
            // Pressing the positive button must finish the home and start an activity whose data
            // URI names the app's package.
            update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            driver.settle(300);
            assertTrue(home.isFinishing());
            assertTrue(shadowOf(home).getNextStartedActivity().getData().toString().contains(home.getPackageName()));
        } finally {
            // Runs even when an assertion fails, so later tests that share the catalogue do not
            // inherit these values.
            catalogue.serviceAlert = "";
            catalogue.minimumAppVersion = null;
        }
    }

    /** The side menu home of an app whose getHomeScreenCoverType setting is LANDSCAPE. */
    public static class LandscapeCoverHome extends SideMenuMainActivity {
        @Override
        protected Class<? extends Fragment> getCoverFragmentClass() {
            // Overriding the cover class gives the landscape cover without the resource setting,
            // which a test cannot change.
            return TWCoverLandscapeFragment.class;
        }
    }

    @Test
    public void landscapeCoverShowsTheLatestEditionWithItsOverlay() {
        StartupTest.storeRegion(AppDriver.app(), "demo", "National");
        driver.launch();
        driver.settle(3000);
        // The followed screen is not used; start-up runs only so the editions and region are
        // stored before this home is built on its own.
        driver.follow();

        // setup drives the activity through create, start and resume, so the cover's views exist
        // before they are read.
        ActivityController<LandscapeCoverHome> home = Robolectric.buildActivity(LandscapeCoverHome.class).setup();
        driver.settle(3000);
        // The overlay shows the latest edition's download button and the stored region.
        List<String> texts = AppDriver.textsOf(home.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Download de krant", "National")));
        // Its drop-down checks the stored region alone.
        Spinner regions = (Spinner) home.get().findViewById(R.id.home_region_spinner);
        // Each drop-down row must be checked exactly when its region's token is demo, and the
        // count must be 1. If two regions shared that token, this would fail.
        int checked = 0;
        for (int i = 0; i < regions.getAdapter().getCount(); i++) {
            CheckedTextView row = (CheckedTextView) regions.getAdapter().getDropDownView(i, null, regions).findViewById(R.id.checkedText);
            assertEquals(row.getText().toString(), "demo".equals(((TWRegio) regions.getAdapter().getItem(i)).getDownloadToken()), row.isChecked());
            checked += row.isChecked() ? 1 : 0;
        }
        assertEquals(1, checked);

        // The system recreates the screen, as on rotation: the overlay comes back.
        home.recreate();
        // home.get() returns the recreated activity, so the texts are read from the new instance.
        driver.settle(3000);
        texts = AppDriver.textsOf(home.get().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Download de krant", "National")));
    }

    @Test
    public void flandersAndStyle0To2HomesOpenOnTheLatestCover() {
        StartupTest.storeRegion(AppDriver.app(), "demo", "National");
        driver.launch();
        driver.settle(3000);
        driver.follow();

        // Each home is started on the same stored editions. An empty screen fails with the class
        // name and the texts in the message.
        for (Class<?> home : Arrays.asList(FTHomeActivity.class, TWHomeActivity.class, TWHomeNewsPaperActivity.class, TWHomeArchiveSplitActivity.class)) {
            driver.start(new Intent(AppDriver.app(), home));
            driver.settle(2000);
            assertTrue(home.getSimpleName() + " " + driver.texts(), !driver.texts().isEmpty() && driver.texts().get(0).startsWith("National - "));
        }
    }

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void dsaHomeOnPhoneShowsTheDownloadCover() {
        StartupTest.storeRegion(AppDriver.app(), "demo", "National");
        driver.launch();
        driver.settle(3000);
        driver.follow();

        // DSAMainActivity is started directly. On a phone, its cover fragment must be the download
        // fragment, and the region name must appear among the texts.
        DSAMainActivity home = (DSAMainActivity) driver.start(new Intent(AppDriver.app(), DSAMainActivity.class));
        driver.settle(2000);
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("cover") instanceof TWHomeDownloadFragment);
        assertTrue(driver.texts().toString(), driver.texts().contains("National"));
    }
}
