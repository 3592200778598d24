/*
 * Checks that buying through the pay wall and the day purchase helper, and restoring, reach the
 * backend only as orders and never as a subscription, a download or a login, both when the store
 * is unpaid and when its purchases are signed with another key. Before each test the LoginTest
 * fixture sets up a new user without free downloads. After each test the PaidStore switch is
 * turned off and the free downloads are given back. Each purchase or restore step waits until the
 * Request_Order counter has grown by one more than its value at the start, then settles a second
 * before the checks.
 */
package com.ixtazo.twpublishing;

import static com.ixtazo.twpublishing.LoginTest.openPayWall;
import static com.ixtazo.twpublishing.LoginTest.payWall;
import static com.ixtazo.twpublishing.LoginTest.requests;
import static com.ixtazo.twpublishing.LoginTest.toHome;
import static com.ixtazo.twpublishing.LoginTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.android.vending.billing.PaidStore;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.billing.TWDayInAppPurchaseHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Store purchases and restore (IabHelper on the store stand-in, Request_Order, Request_Subscription),
 * from the tablet home's pay wall on a paid edition for a new user without free downloads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class BillingTest {

    private final AppDriver driver = new AppDriver();
    /**
     * Used only for its set-up and tear-down of the user's free downloads.
     */
    private final LoginTest fixture = new LoginTest();

    @Before
    public void newUserWithoutFreeDownloads() throws Exception {
        fixture.newUserWithoutFreeDownloads();
    }

    @After
    public void unpaidStore() {
        // Runs after every test, so the store installed by the paid test never carries over to the
        // next one.
        PaidStore.uninstall();
        fixture.restoreFreeDownloads();
    }

    @Test
    public void unpaidStoreBuysNothingAndRestoresNothing() {
        Context app = AppDriver.app();
        SideMenuMainActivity home = (SideMenuMainActivity) toHome(driver);
        View wall = openPayWall(driver, home, 1002);

        // The counters are read once before any tap, so each wait compares with a fixed base. In
        // this test the buy tap makes orders + 1, the subscribe tap + 2, the helper + 3 and the
        // restore + 4.
        int orders = requests("Request_Order");
        int downloads = requests("Request_Download");
        int subscriptions = requests("Request_Subscription");
        assertTrue(driver.tap("Koop deze krant"));
        waitFor(driver, () -> requests("Request_Order") == orders + 1);
        driver.settle(1000);
        // The waiting overlay is hidden again once the unpaid order has come back.
        assertEquals(View.GONE, wall.findViewById(R.id.layoutWaiting).getVisibility());
        assertTrue(driver.tap("Abonneer via Google Play"));
        waitFor(driver, () -> requests("Request_Order") == orders + 2);
        driver.settle(1000);
        assertEquals(View.GONE, wall.findViewById(R.id.layoutWaiting).getVisibility());
        assertNotNull("the pay wall stays", payWall(driver));
        // The unpaid subscribe tap sends an order but no Request_Subscription.
        assertEquals(subscriptions, requests("Request_Subscription"));

        List<String> outcome = buyWithDayHelper(home, 1004);
        waitFor(driver, () -> requests("Request_Order") == orders + 3);
        driver.settle(1000);
        // The listener hears loading then loaded and never onInAppPurchaseSuccess, so no "bought"
        // entry is logged.
        assertEquals("[loading, loaded]", outcome.toString());

        // Restore from home: the store owns nothing, so no subscription is registered.
        home.restoreSubscriptions();
        waitFor(driver, () -> requests("Request_Order") == orders + 4);
        driver.settle(1000);
        assertEquals(subscriptions, requests("Request_Subscription"));
        assertEquals(downloads, requests("Request_Download"));
        // With nothing bought, neither the purchases nor the restore have logged the user in.
        assertFalse(TWLoginHelper.isLoggedIn(app));
    }

    @Test
    public void paidStorePurchasesSignedWithAnotherKeyAreRefused() throws Exception {
        Context app = AppDriver.app();
        // From here the store grants purchases; the @After method uninstalls it again.
        PaidStore.install();
        SideMenuMainActivity home = (SideMenuMainActivity) toHome(driver);

        // A single edition: ordered and granted by the store, but its signature doesn't verify
        // against the app's billing key, so nothing is consumed or downloaded.
        int orders = requests("Request_Order");
        int downloads = requests("Request_Download");
        // This is the first order of this test, so the wait below looks for orders + 1.
        List<String> outcome = buyWithDayHelper(home, 1002);
        waitFor(driver, () -> requests("Request_Order") == orders + 1);
        driver.settle(1000);
        assertEquals("[loading, loaded]", outcome.toString());

        // A subscription from the pay wall: refused in the purchase flow, then left out of the
        // restore's inventory although the store owns it.
        int subscriptions = requests("Request_Subscription");
        // The pay wall opens on edition 1004, while the helper above bought 1002.
        openPayWall(driver, home, 1004);
        assertTrue(driver.tap("Abonneer via Google Play"));
        waitFor(driver, () -> requests("Request_Order") == orders + 2);
        driver.settle(1000);
        assertNotNull("the pay wall stays", payWall(driver));
        // The restore is the third order of this test, after the helper and the subscribe tap.
        home.restoreSubscriptions();
        waitFor(driver, () -> requests("Request_Order") == orders + 3);
        driver.settle(1000);
        // Although the store owns the subscription, no subscription, download or login follows.
        assertEquals(subscriptions, requests("Request_Subscription"));
        assertEquals(downloads, requests("Request_Download"));
        assertFalse(TWLoginHelper.isLoggedIn(app));
    }

    /** Buys the edition through TWDayInAppPurchaseHelper; the list logs what its listener hears. */
    private List<String> buyWithDayHelper(SideMenuMainActivity home, int contentPackageId) {
        // The order of entries is what the tests compare, as a string such as "[loading, loaded]".
        final List<String> outcome = new ArrayList<>();
        TWDayInAppPurchaseHelper helper = new TWDayInAppPurchaseHelper(home);
        helper.setOnPurchaseDayProductListener(new TWDayInAppPurchaseHelper.onPurchaseDayProductListener() {
            @Override
            public void onShowLoading(boolean show) {
                // Repeated calls with the same state are folded, so show, show, hide is logged as
                // [loading, loaded].
                String state = show ? "loading" : "loaded";
                if (outcome.isEmpty() || !outcome.get(outcome.size() - 1).equals(state)) {
                    outcome.add(state);
                }
            }

            @Override
            public void onInAppPurchaseSuccess(ContentPackage contentPackage) {
                outcome.add("bought " + contentPackage.getContentPackageID());
            }
        });
        // The edition is looked up by id in the app's database, so it must already be stored there
        // when the purchase starts.
        helper.purchaseDayContentPackage(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, AppDriver.app()));
        return outcome;
    }
}
