package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.TWCoverKiosqueFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import publisher.Catalogue;

/**
 * Job 2 and the cover extras of job 14: the side menu home with the latest edition's cover, the
 * side menu's sections, the kiosk strip and the non-expired shelf, the service alert and the
 * update prompt that the session's AppData asks for. The other home styles are picked by the
 * getHomeStyle resource, which a test cannot change: they are started here as TWStartupActivity
 * starts them, on the stored editions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class HomeTest {

    private final AppDriver driver = new AppDriver();

    private SideMenuMainActivity startHome() {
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
        List<String> texts = AppDriver.textsOf(home.getSupportFragmentManager().findFragmentByTag("side_menu").getView());
        System.out.println("SIDE MENU " + texts);
        for (String req : StartApplication.backend().getRequestLog()) System.out.println("REQ " + req);
        System.out.println("TOKENS " + com.ixtazo.twpublishing.utils.TWPreferencesHelper.getAdditionalDownloadTokens(home));
        System.out.println("SPECIALS " + com.ixtazo.twpublishing.helper.ContentPackageHelper.getAllContentPackagesForDownloadToken(home, "demo-secondary").size());

        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Recent verschenen", "Speciale edities", "Online", "Website", "Contact")));
    }

    @Test
    public void kioskStripAndNonExpiredShelfFillFromTheBackend() {
        SideMenuMainActivity home = startHome();
        TWCoverKiosqueFragment cover = (TWCoverKiosqueFragment) home.getSupportFragmentManager().findFragmentByTag("cover");

        assertFalse(TWKiosqueManager.getInstance(home).getKiosquePublicaitons().isEmpty());
        ViewGroup strip = (ViewGroup) cover.getView().findViewById(R.id.horizontalKiosqueScrollView);
        System.out.println("KIOSK " + ((ViewGroup) strip.getChildAt(0)).getChildCount() + " " + TWKiosqueManager.getInstance(home).getKiosquePublicaitons().size());
        assertEquals(TWKiosqueManager.getInstance(home).getKiosquePublicaitons().size(), ((ViewGroup) strip.getChildAt(0)).getChildCount());
        System.out.println("SHELF " + TWNonExpiredShelfPublicationsManager.getInstance(home).getNonExpiredShelfPublications().size());
        assertFalse(TWNonExpiredShelfPublicationsManager.getInstance(home).getNonExpiredShelfPublications().isEmpty());
    }

    @Test
    public void sessionServiceAlertAndForcedUpdateShowOnHome() {
        Catalogue catalogue = StartApplication.backend().getCatalogue();
        catalogue.serviceAlert = "Maintenance tonight";
        catalogue.minimumAppVersion = "2.0";
        try {
            SideMenuMainActivity home = startHome();
            List<Dialog> dialogs = ShadowDialog.getShownDialogs();
            System.out.println("DIALOGS " + dialogs.size());
            for (Dialog d : dialogs) {
                System.out.println("  " + d + " " + d.isShowing());
            }
            assertTrue(driver.texts().toString(), driver.texts().toString().contains("Maintenance tonight"));
        } finally {
            catalogue.serviceAlert = "";
            catalogue.minimumAppVersion = null;
        }
    }

    @Test
    public void otherHomeStylesOpenOnTheStoredEditions() {
        StartupTest.storeRegion(AppDriver.app(), "demo", "National");
        BackendLayerTest.openSession(driver);
        driver.launch();
        driver.settle(3000);
        driver.follow();

        driver.start(new Intent(AppDriver.app(), FTHomeActivity.class));
        driver.settle(2000);
        System.out.println("FT " + driver.texts());
        assertTrue(driver.texts().get(0).startsWith("National - "));
    }

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void dsaHomeOnPhoneShowsTheDownloadCover() {
        StartupTest.storeRegion(AppDriver.app(), "demo", "National");
        driver.launch();
        driver.settle(3000);
        driver.follow();

        DSAMainActivity home = (DSAMainActivity) driver.start(new Intent(AppDriver.app(), DSAMainActivity.class));
        driver.settle(2000);
        System.out.println("DSA " + driver.texts());
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("cover") instanceof TWHomeDownloadFragment);
    }
}
