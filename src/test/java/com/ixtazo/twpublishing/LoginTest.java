/*
 * Drives the app from its start through login, logout, MediaID, forgot-password and pay-wall flows
 * on phone and tablet layouts. The tests check what screens show, which toasts appear, what
 * TWLoginHelper stores, and which requests and events the backend records. Each test has its own
 * AppDriver, and the package-visible static helpers (toHome, openPayWall, payWall, requests,
 * waitFor) take that driver as an argument. Setup clears the download and authentication helpers'
 * self-typed fields and sets new users' free downloads to zero, so a paid edition meets the pay
 * wall. Teardown restores the count because the catalogue lives across tests.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAuthenticationProviderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWForgetPasswordDialogFragment;
import com.ixtazo.twpublishing.ui.TWLoginDialogFragment;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.phone.TWPhoneLoginActivity;
import com.ixtazo.twpublishing.ui.preferences.TWMediaIDSubscriptionActivity;
import com.ixtazo.twpublishing.ui.preferences.TWSubscriptionActivity;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import publisher.Catalogue;

/**
 * Log in and out, MediaID, forgot password and the pay wall, from the app's start against the
 * backend stand-in's users (reader@example.com / reader1, a digital subscriber).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.PHONE)
public class LoginTest {

    /**
     * JUnit makes a new instance for each test, so each test gets a fresh driver and no driver
     * state carries over.
     */
    private final AppDriver driver = new AppDriver();
    /**
     * The catalogue's newUserFreeDownloads value from before setup changed it, put back after each
     * test.
     */
    private int freeDownloads;

    @Before
    public void newUserWithoutFreeDownloads() throws Exception {
        // The helpers are process-wide singletons holding the first Application they saw.
        for (Class<?> singleton : new Class<?>[]{TWDownloadHelper.class, TWAuthenticationProviderHelper.class}) {
            // Clears each field whose type is the helper class itself, so no instance built for an
            // earlier test's Application stays reachable; set with a null target addresses static
            // fields.
            for (Field field : singleton.getDeclaredFields()) {
                if (field.getType() == singleton) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Saved before zeroing so that @After can restore it, because the catalogue belongs to the
        // backend held by StartApplication and outlives this test.
        freeDownloads = StartApplication.backend().getCatalogue().newUserFreeDownloads;
        StartApplication.backend().getCatalogue().newUserFreeDownloads = 0;
    }

    @After
    public void restoreFreeDownloads() {
        // @After runs even when the test fails, so a zero count never reaches later tests that
        // expect the backend's own value.
        StartApplication.backend().getCatalogue().newUserFreeDownloads = freeDownloads;
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    public void payWallOnTabletLogsInAndThePaidEditionDownloads() {
        Context app = AppDriver.app();
        // The side menu's edition list: yesterday's paid edition (0.99), then its cover's Download.
        View wall = openPayWall(driver, (SideMenuMainActivity) toHome(driver), 1002);
        // Prints the pay wall's texts to the test output, which shows what was on screen when one
        // of the text checks below fails.
        System.out.println("== pay wall: " + driver.texts());
        String banner = shadowOf((WebView) wall.findViewById(R.id.aboBannerWebview)).getLastLoadedUrl();
        // The banner web view must have loaded the backend's AboBanner page. The URL has to start
        // with the backend's base URL and end with that path, and it becomes the assertion message
        // when it does not.
        assertTrue(banner, banner.startsWith(StartApplication.backend().getBaseUrl()) && banner.endsWith("/AboBanner"));
        assertTrue(driver.texts().contains("\u20ac 0.99 per krant"));
        assertTrue(driver.texts().contains("Koop deze krant"));
        assertTrue(driver.texts().contains("Abonneer via Google Play"));

        // MediaID, which the backend's providers name, swaps the wall for its own form and back.
        assertTrue(driver.tap("Meld aan met Media ID"));
        // Visibility alone is not enough: isShown on the next line also needs every ancestor to be
        // visible, which proves the MediaID form really replaced the wall.
        assertEquals(View.VISIBLE, wall.findViewById(R.id.txtMediaIdEmail).getVisibility());
        assertTrue(wall.findViewById(R.id.txtMediaIdEmail).isShown());
        assertTrue(driver.tap("Terug"));
        assertTrue(wall.findViewById(R.id.txtEmail).isShown());

        ((EditText) wall.findViewById(R.id.txtEmail)).setText("reader@example.com");
        ((EditText) wall.findViewById(R.id.txtPassword)).setText("wrong");
        wall.findViewById(R.id.btnConfirm).performClick();
        // A wrong password must produce the app's error toast and leave the user logged out;
        // waitFor gives the background login call time to finish first.
        waitFor(driver, () -> "Wrong e-mail address or password.".equals(AppDriver.latestToast()));
        assertFalse(TWLoginHelper.isLoggedIn(app));

        // Download requests are counted before the good login, so the later wait passes only on a
        // download started after this point.
        int downloads = requests("Request_Download");
        ((EditText) wall.findViewById(R.id.txtPassword)).setText("reader1");
        wall.findViewById(R.id.btnConfirm).performClick();
        waitFor(driver, () -> "U bent aangemeld.".equals(AppDriver.latestToast()));
        assertTrue(TWLoginHelper.isLoggedIn(app));
        // The download of the edition starts, authorised by the subscription.
        waitFor(driver, () -> requests("Request_Download") > downloads);
        // The edition counts as downloaded only when its content package record says so, since the
        // request alone could still fail.
        waitFor(driver, () -> Boolean.TRUE.equals(ContentPackageHelper.contentPackageForContentPackageId(1002, app).getContentPackageDownloaded()));
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    public void subscriptionThatDoesNotCoverTheEditionIsRefusedAndTheWallReturns() {
        Context app = AppDriver.app();
        View wall = openPayWall(driver, (SideMenuMainActivity) toHome(driver), 1002);

        // A paper subscription covers the weekend edition only; 1002 is a daily one.
        int downloads = requests("Request_Download");
        ((EditText) wall.findViewById(R.id.txtEmail)).setText("paper@example.com");
        ((EditText) wall.findViewById(R.id.txtPassword)).setText("paper1");
        wall.findViewById(R.id.btnConfirm).performClick();
        // Waits for the download request that this login starts.
        waitFor(driver, () -> requests("Request_Download") > downloads);
        // Two more seconds so the refusal can come back, log the user out and reopen the wall
        // before the checks.
        driver.settle(2000);
        assertFalse("a refused download logs out", TWLoginHelper.isLoggedIn(app));
        // payWall looks the fragment up again, so these checks see whatever the activity now holds
        // under the login tag.
        assertNotNull("the pay wall opens again", payWall(driver));
        assertTrue(payWall(driver).isVisible());
        assertFalse(Boolean.TRUE.equals(ContentPackageHelper.contentPackageForContentPackageId(1002, app).getContentPackageDownloaded()));
    }

    @Test
    public void phoneLoginScreenWithMediaIdThenLogoutInTheSettings() {
        Context app = AppDriver.app();
        // The price is changed on the catalogue's edition and restored in finally whatever the
        // outcome, so tests that run later see the original price.
        Catalogue.Edition latest = StartApplication.backend().getCatalogue().edition(1001);
        String price = latest.price;
        // The login screen is expected to show the per-edition price text, which needs this price.
        latest.price = "0.99";
        try {
            phoneLoginWithMediaIdThenLogout(app);
        } finally {
            latest.price = price;
        }
    }

    /**
     * Runs the phone flow: DSA home, then the login screen, then the MediaID form with a wrong and
     * then the right password, then back to home where edition 1001 downloads, and last the logout
     * in the MediaID settings.
     */
    private void phoneLoginWithMediaIdThenLogout(Context app) {
        toHome(driver);
        // The phone login screen belongs to the DSA home (home style 3), which the start opens
        // in place of the next-gen home when the app's settings choose it.
        driver.start(new Intent(app, DSAMainActivity.class));
        driver.settle(2000);
        assertTrue(driver.tap("Download de krant"));
        driver.settle(1000);
        // The activity that driver.follow() returns must be the phone login screen, which proves
        // the tap led there.
        assertTrue(driver.follow() instanceof TWPhoneLoginActivity);
        driver.settle(2000);
        System.out.println("== login screen: " + driver.texts());
        assertTrue(driver.texts().contains("\u20ac 0.99 per krant"));

        // The backend's list of authentication providers names MEDIAID: its button shows.
        assertTrue(driver.tap("Meld aan met Media ID"));
        driver.settle(500);
        assertTrue(driver.follow() instanceof TWMediaIDSubscriptionActivity);
        driver.settle(1000);
        ((EditText) driver.current.findViewById(R.id.txtEmail)).setText("reader@example.com");
        ((EditText) driver.current.findViewById(R.id.txtPassword)).setText("reader2");
        driver.current.findViewById(R.id.btnConfirm).performClick();
        waitFor(driver, () -> "Wrong e-mail address or password.".equals(AppDriver.latestToast()));
        ((EditText) driver.current.findViewById(R.id.txtPassword)).setText("reader1");
        driver.current.findViewById(R.id.btnConfirm).performClick();
        // A successful MediaID login finishes the form, so isFinishing is the signal to stop
        // waiting; the toast is checked after.
        waitFor(driver, () -> driver.current.isFinishing());
        assertEquals("U bent aangemeld.", AppDriver.latestToast());
        assertTrue(TWLoginHelper.isLoggedInWithMediaId(app));

        // Back through the login screen to home, which downloads the edition.
        int downloads = requests("Request_Download");
        // The first back reaches the login screen, which is itself already finishing after the
        // login, so a second back reaches home.
        assertTrue(driver.back() instanceof TWPhoneLoginActivity);
        assertTrue(driver.current.isFinishing());
        assertTrue(driver.back() instanceof SideMenuMainActivity);
        // Home starts the download by itself once it is back on top; the baseline was taken just
        // before going back.
        waitFor(driver, () -> requests("Request_Download") > downloads);
        waitFor(driver, () -> Boolean.TRUE.equals(ContentPackageHelper.contentPackageForContentPackageId(1001, app).getContentPackageDownloaded()));

        // Log out where the settings show the MediaID account.
        driver.start(new Intent(app, TWMediaIDSubscriptionActivity.class));
        driver.settle(1000);
        // The settings screen shows the address of the logged-in MediaID account.
        assertTrue(driver.texts().contains("reader@example.com"));
        assertTrue(driver.tap("Afmelden"));
        assertEquals("U bent afgemeld.", AppDriver.latestToast());
        assertFalse(TWLoginHelper.isLoggedIn(app));
        assertTrue(driver.texts().contains("Meld aan met Media ID"));
    }

    @Test
    public void settingsLogInAndOutAndForgotPassword() throws Exception {
        Context app = AppDriver.app();
        toHome(driver);
        // The settings' subscription entry ("Abonnement") opens this screen.
        driver.start(new Intent(app, TWSubscriptionActivity.class).putExtra("aboType", "all"));
        driver.settle(1000);

        // Forgot password: the app's redirector URL, served by the backend.
        assertTrue(driver.tap("Wachtwoord vergeten?"));
        // Robolectric records started activities instead of running them; the next recorded intent
        // is the web view that the tap asked for.
        Intent web = shadowOf(driver.current).getNextStartedActivity();
        assertEquals(TWWebviewActivity.class.getName(), web.getComponent().getClassName());
        String url = web.getStringExtra(TWWebviewActivity.WEB_URL);
        assertTrue(url, url.startsWith(StartApplication.backend().getBaseUrl()) && url.endsWith("/PasswordForgotten"));
        // Fetches the URL from the backend, so the page the web view would show is checked too;
        // try-with-resources closes the stream.
        try (InputStream page = new URL(url).openStream()) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Reset your password"));
        }

        // The in-app way: the password is sent to a subscriber's address only.
        assertEquals("No subscription for nobody@example.com", forgotPassword("nobody@example.com"));
        assertEquals("Uw wachtwoord werd naar uw e-mailadres verstuurd.", forgotPassword("reader@example.com"));
        assertTrue(StartApplication.backend().getEvents().contains("password sent to reader@example.com"));

        ((EditText) driver.current.findViewById(R.id.txtEmail)).setText("reader@example.com");
        ((EditText) driver.current.findViewById(R.id.txtPassword)).setText("reader1");
        assertTrue(driver.tap("Aanmelden"));
        waitFor(driver, () -> "U bent aangemeld.".equals(AppDriver.latestToast()));
        assertTrue(driver.texts().contains("reader@example.com"));
        assertTrue(driver.tap("Afmelden"));
        assertEquals("U bent afgemeld.", AppDriver.latestToast());
        assertFalse(TWLoginHelper.isLoggedIn(app));
        // After logout the form is back and offers to log in again.
        assertTrue(driver.texts().contains("Aanmelden"));
    }

    /** Sends the forgot-password dialog for the address; returns the message the app shows. */
    private String forgotPassword(String email) {
        // Clears earlier toasts, so the wait below ends only on the answer to this request.
        ShadowToast.reset();
        new TWForgetPasswordDialogFragment().show(((FragmentActivity) driver.current).getSupportFragmentManager(), "forgetpassword");
        driver.settle(500);
        // The dialog fragment shows a platform AlertDialog, and the shadow hands back the last
        // dialog shown.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's input field is found by type, taking the first EditText in its view tree.
        EditText field = findEditText(dialog.getWindow().getDecorView());
        field.setText(email);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(driver, () -> AppDriver.latestToast() != null);
        return AppDriver.latestToast();
    }

    /**
     * Depth-first search in child order, starting with the view itself. Returns the first EditText
     * it meets, or null when the tree has none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Shows the edition's cover (as the side menu does) and taps its Download: a paid edition opens the pay wall. */
    static View openPayWall(AppDriver driver, SideMenuMainActivity home, int contentPackageId) {
        // Calls the home's click handler directly with the content package read from the device
        // database, then taps Download on the cover it shows.
        home.onContentPackageClicked(ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, AppDriver.app()));
        driver.settle(1000);
        assertTrue(driver.tap("Download"));
        driver.settle(2000);
        assertNotNull("pay wall shown", payWall(driver));
        // Returns the fragment's view, in which the tests find the wall's fields by id.
        return payWall(driver).getView();
    }

    static TWLoginDialogFragment payWall(AppDriver driver) {
        // The pay wall is the fragment tagged login in the current activity's support fragment
        // manager, or null when none is shown. The cast requires the current activity to be a
        // FragmentActivity.
        return (TWLoginDialogFragment) ((FragmentActivity) driver.current).getSupportFragmentManager().findFragmentByTag("login");
    }

    /** Runs the start: region choice (National), then home. */
    static Activity toHome(AppDriver driver) {
        driver.launch();
        boolean region = false;
        // Up to 30 rounds of half a second (15 s of app time), following each started activity
        // until a National option can be tapped.
        for (int i = 0; i < 30 && !region; i++) {
            driver.settle(500);
            driver.follow();
            region = driver.tap("National");
        }
        // On failure the message shows the current activity, its texts and the last toast.
        assertTrue("region choice: " + driver.current + " " + driver.texts() + " " + AppDriver.latestToast(), region);
        driver.settle(1000);
        assertTrue(driver.tap("Verder"));
        // Up to ten more seconds, following started activities until home is current.
        for (int i = 0; i < 10 && !(driver.current instanceof SideMenuMainActivity); i++) {
            driver.settle(1000);
            driver.follow();
        }
        assertTrue(String.valueOf(driver.current), driver.current instanceof SideMenuMainActivity);
        // Extra time for home's own loading before the test uses it.
        driver.settle(3000);
        return driver.current;
    }

    /** How many requests the backend stand-in got for the function (a path segment) so far. */
    static int requests(String function) {
        int count = 0;
        for (String request : StartApplication.backend().getRequestLog()) {
            // Case-insensitive match on the function as a path segment, so Request_Download
            // matches a logged request containing /request_download. Any matching path counts, so
            // tests take a baseline before an action and wait for the count to grow, which
            // isolates that action's requests.
            if (request.toLowerCase().contains("/" + function.toLowerCase())) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void loginHelperChecksThePasswordWithTheBackend() {
        Context app = AppDriver.app();
        driver.launch();
        // Waits until the start has stored a non-zero UD_SESSION_ID before calling the login
        // helper directly.
        waitFor(driver, () -> TWPreferencesHelper.getIntvalue(app, "UD_SESSION_ID") != 0);

        assertEquals("Wrong e-mail address or password.", login("reader@example.com", "wrong"));
        assertFalse(TWLoginHelper.isLoggedIn(app));

        assertEquals("ok", login("reader@example.com", "reader1"));
        assertTrue(TWLoginHelper.isLoggedIn(app));
        // These are the values the backend returns for this subscriber, as stored by the helper.
        assertEquals(501, TWLoginHelper.getSubscriptionID(app));
        assertEquals(TWLoginHelper.SUBSCRIPTIONTYPE_DIGITAL, TWLoginHelper.getSubscriptionType(app));
        assertEquals("Ann", TWLoginHelper.getUserFirstName(app));

        // A refused login (E21) logs out the user who was logged in.
        assertEquals("Wrong e-mail address or password.", login("reader@example.com", "reader2"));
        assertFalse(TWLoginHelper.isLoggedIn(app));
        // The subscription id goes back to zero along with the logout.
        assertEquals(0, TWLoginHelper.getSubscriptionID(app));
    }

    /** "ok", or the message that the app shows for the failure. */
    private String login(String email, String password) {
        // Filled by the listener callbacks; only the first entry is returned.
        final List<String> outcome = new ArrayList<>();
        TWLoginHelper helper = new TWLoginHelper(AppDriver.app());
        helper.setOnSubscriptionsHelperListener(new TWLoginHelper.onSubscriptionsHelperListener() {
            @Override
            public void onLoginResult() {
                outcome.add("ok");
            }

            @Override
            public void onApiException(TWApiException exception) {
                // String.valueOf turns a null message into the text null instead of failing.
                outcome.add(String.valueOf(TWUtils.getErrorMessageForException(exception, AppDriver.app())));
            }
        });
        // Authenticates with the backend's primary provider, as the app's own screens do.
        helper.authenticate(email, password, TWLoginHelper.getPrimaryAuthenticationProvider(AppDriver.app()), true);
        waitFor(driver, () -> !outcome.isEmpty());
        return outcome.get(0);
    }

    /** Lets the app run until the condition holds (at most 20 s). */
    static void waitFor(AppDriver driver, BooleanSupplier condition) {
        // 100 rounds of 200 ms give at most 20 s of app time, and the loop stops as soon as the
        // condition holds. The final check turns a timeout into a test failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            driver.settle(200);
        }
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
