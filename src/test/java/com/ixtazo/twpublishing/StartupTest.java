/*
 * Runs the app's start-up through AppDriver against the test backend that StartApplication brings
 * up. Each test first seeds the settings that choose a route: a download token and region name,
 * store credentials, no network or an old started version. It then launches, lets the looper run,
 * and takes the activity that was started next. A null from follow is read as nothing having been
 * started. The checks cover the next activity's class, the values left in TWPreferencesHelper, and
 * the cover fragment's coverContentPackageId argument.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.ui.TWBrandProductSelectionActivity;
import com.ixtazo.twpublishing.ui.TWRegioActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainPhoneActivity;
import com.ixtazo.twpublishing.ui.to.TWCoverFragment;
import com.ixtazo.twpublishing.ui.to.TWCoverKiosqueFragment;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

/**
 * The start-up: TWStartupActivity opens a backend session, fetches the edition list, may
 * show the splash advertise and routes by the settings (first start: region choice; a stored
 * region: home); offline it opens home only when an edition is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.PHONE)
public class StartupTest {

    /**
     * JUnit builds a new instance for each test method, so no driver state carries over from one
     * test to the next.
     */
    private final AppDriver driver = new AppDriver();

    /** A region chosen on an earlier start. */
    static void storeRegion(Context context, String token, String name) {
        // The routing tests treat a stored download token as a region already chosen. The
        // first-start test checks that the token stays null when this is not called.
        TWPreferencesHelper.setDownloadToken(context, token);
        TWPreferencesHelper.setRegioName(context, name);
    }

    @Test
    public void firstStartOpensSessionAndRoutesToRegionChoice() {
        driver.launch();
        driver.settle(3000);
        Activity next = driver.follow();

        assertTrue(next instanceof TWRegioActivity);
        // Non-zero user and session ids show that a session was opened with the backend.
        assertNotEquals(0, TWPreferencesHelper.getIntvalue(AppDriver.app(), "UD_USER_ID"));
        assertNotEquals(0, TWPreferencesHelper.getIntvalue(AppDriver.app(), "UD_SESSION_ID"));
        // No region was chosen, so no download token was stored.
        assertNull(TWPreferencesHelper.getDownloadToken(AppDriver.app()));
    }

    @Test
    public void storedRegionFetchesEditionsAndOpensHomeOnItsLatestCover() {
        storeRegion(AppDriver.app(), "demo", "National");
        Activity startup = driver.launch();
        driver.settle(3000);
        Activity home = driver.follow();
        driver.settle(3000);

        // The start-up activity finishes itself once it has routed.
        assertTrue(startup.isFinishing());
        assertTrue(home instanceof SideMenuMainPhoneActivity);
        ContentPackage latest = ContentPackageHelper.latestContentPackage(home);
        // 1001 is expected as the newest edition stored for the demo token.
        assertEquals(1001, latest.getContentPackageID());
        // The home shows its cover under the tag "cover", and that fragment's argument must name
        // the same edition as the latest stored package.
        TWCoverFragment cover = (TWCoverFragment) ((SideMenuMainActivity) home).getSupportFragmentManager().findFragmentByTag("cover");
        assertEquals(1001, cover.getArguments().getInt("coverContentPackageId"));
        assertTrue(driver.texts().contains("The Daily Demo"));
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    public void tabletWithStoredRegionOpensSideMenuHomeWithKioskCover() {
        storeRegion(AppDriver.app(), "demo-regional", "Region");
        driver.launch();
        driver.settle(3000);
        Activity home = driver.follow();
        driver.settle(3000);

        // An exact class check: the phone home is cast as a SideMenuMainActivity elsewhere, so
        // instanceof would also accept it.
        assertEquals(SideMenuMainActivity.class, home.getClass());
        TWCoverKiosqueFragment cover = (TWCoverKiosqueFragment) ((SideMenuMainActivity) home).getSupportFragmentManager().findFragmentByTag("cover");
        assertEquals(1006, cover.getArguments().getInt("coverContentPackageId"));
        // Passes the texts as the message so that a failure shows what was on screen.
        assertTrue(String.valueOf(driver.texts()), driver.texts().get(0).startsWith("Region - "));
    }

    @Test
    public void splashAdvertiseShowsForItsDurationThenHome() throws Exception {
        storeRegion(AppDriver.app(), "demo", "National");
        // With this set, the first home of this test restores the subscriptions. The count of 1 at
        // the end then shows that the second home did not restore them again.
        TWApplication.RUN_SUBSCRIPTION_RESTORE = true; // as in a new process
        // A first run: the home fetches the backend's splash advertise for the next start.
        driver.launch();
        driver.settle(3000);
        assertTrue(driver.follow() instanceof SideMenuMainPhoneActivity);
        driver.settle(2000);
        // The first run's home saved the advertise image and its duration of 3 seconds for the
        // next start.
        assertTrue(FileLocationHelper.splashAdvertiseImage(AppDriver.app()).exists());
        assertEquals(3, TWPreferencesHelper.getIntvalue(AppDriver.app(), "splashAdvertiseDuration"));

        // The main looper's clock moves only when told: the advertise waits its 3 seconds.
        Activity startup = driver.launch();
        View advertise = startup.findViewById(R.id.imgAdvertise);
        // Polls up to 250 times, 20 ms apart (about 5 seconds of wall time), running only the
        // main-looper work that is already due.
        for (int i = 0; i < 250 && !advertise.isShown(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // On screen: it and every parent visible, and laid out at the screen's size.
        assertTrue(advertise.isShown());
        // A width equal to the decor view's width means the advertise is laid out across the full
        // screen.
        assertEquals(startup.getWindow().getDecorView().getWidth(), advertise.getWidth());
        // 2900 ms is short of the 3 second duration, so no home may have started yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(driver.follow());
        // 200 ms more brings the total to 3100 ms, past the duration, so the home must now start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(driver.follow() instanceof SideMenuMainPhoneActivity);
        driver.settle(2000);

        // Of the two homes, the first restored the store's subscriptions: the store was asked once.
        assertEquals(1, storeLogs("getPurchases subs"));
    }

    /** How many times the store stand-in logged a call starting with this text. */
    private static int storeLogs(String call) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InAppBillingService")) {
            // A prefix match, so any arguments logged after the call name do not matter.
            if (item.msg.startsWith(call)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void brandChoiceReopensTheSessionAndLogsTheStoreAccountOut() {
        // Stores subscription 501 of the Google type, so the user counts as logged in before the
        // brand choice.
        TWLoginHelper.storeInAppSubscriptionCredentials(AppDriver.app(), 501, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
        assertTrue(TWLoginHelper.isLoggedIn(AppDriver.app()));
        // As TWStartupActivity opens it when the settings name several brands.
        Intent intent = new Intent(AppDriver.app(), TWBrandProductSelectionActivity.class);
        intent.putExtra("TWBrandProductSelectionActivity.STARTUP_MODE", true);
        driver.start(intent);
        driver.settle(2000);
        assertTrue(driver.texts().toString(), driver.texts().contains("The Daily Demo - Region"));
        // In start-up mode there is nothing to go back to: no back arrow.
        assertFalse(driver.current.findViewById(R.id.brandproductselection_imgBackButton).isShown());

        assertTrue(driver.tap("The Daily Demo - Region"));
        driver.settle(2000);

        assertTrue(driver.follow() instanceof TWRegioActivity);
        // Choosing the brand stores its prefix and logs out the store account, which leaves
        // subscription id 0.
        assertEquals("ddr", TWPreferencesHelper.getStringValue(AppDriver.app(), "UD_BRANDPREFIX"));
        assertFalse(TWLoginHelper.isLoggedIn(AppDriver.app()));
        assertEquals(0, TWLoginHelper.getSubscriptionID(AppDriver.app()));
    }

    @Test
    public void offlineStartOpensHomeOnlyWithAStoredEdition() {
        storeRegion(AppDriver.app(), "demo", "National");
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the app sees the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        Activity first = driver.launch();
        driver.settle(500);
        // With no edition stored, the start-up finishes itself, starts nothing, and shows the
        // connection toast.
        assertTrue(first.isFinishing());
        assertNull(driver.follow());
        assertEquals("Niet mogelijk om de applicatie te openen. Controleer uw internetverbinding!", AppDriver.latestToast());

        // An edition stored by an earlier online start.
        ContentPackage cp = new ContentPackage(1001L, "Daily", "The Daily Demo", "", "", "0", "demo",
                new Date(), null, "1", false, 0);
        ((TWApplication) AppDriver.app()).daoSession.getContentPackageDao().insert(cp);
        // The same offline launch now reaches home, because edition 1001 is in the database.
        driver.launch();
        driver.settle(500);
        assertTrue(driver.follow() instanceof SideMenuMainPhoneActivity);
    }

    @Test
    public void anUpgradeEmptiesTheCacheOnlyOnce() throws Exception {
        // A file in the external cache dir serves as a cached page that an upgrade should remove.
        File cached = new File(AppDriver.app().getExternalCacheDir(), "page.jpg");
        for (int upgrade = 1; upgrade <= 2; upgrade++) {
            FileUtils.writeStringToFile(cached, "page", StandardCharsets.UTF_8);
            // Both passes reset the stored version, so the second launch also looks like an
            // upgrade. The file must still survive that pass, so the emptying cannot depend on the
            // version alone.
            TWPreferencesHelper.setLastStartedVersion(AppDriver.app(), 0);
            driver.launch();
            driver.settle(3000);

            // The expected result is upgrade == 2. Pass 1 expects the file gone, and pass 2
            // expects it kept.
            assertEquals("after upgrade " + upgrade, upgrade == 2, cached.exists());
        }
    }
}
