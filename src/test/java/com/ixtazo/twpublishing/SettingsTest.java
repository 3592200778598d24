/*
 * Robolectric tests of the settings screens on the phone layout, reached through the home's side
 * menu. openSettings launches once per test instance with a region already stored and keeps the
 * home activity. Its later calls press back until that home is current again. open taps a label,
 * follows any activity it starts and returns the visible texts. The tests then check what each
 * choice stores through TWPreferencesHelper, the checked row of the reopened dialog, broadcasts,
 * the backend request log, and enabled states, with connectivity changed through the
 * ConnectivityManager shadow.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;

import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.preferences.TWPreferenceFontSizeFragment;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Settings (TWPreferencesActivity and its fragments), opened after the app's start has opened its
 * backend session, as the side menu opens them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.PHONE)
public class SettingsTest {

    private final AppDriver driver = new AppDriver();

    /**
     * Null until the first openSettings call; from then on it is the screen every later call
     * navigates back to.
     */
    private Activity home;

    /**
     * Opens the settings from the side menu of the home; the first call runs a later start of the
     * app (the region was chosen before), the next ones go back to the home first.
     */
    private Activity openSettings() {
        // Only the first call launches. Storing a token and name beforehand makes the launch skip
        // the region screen and land on home.
        if (home == null) {
            TWPreferencesHelper.setDownloadToken(AppDriver.app(), "demo");
            TWPreferencesHelper.setRegioName(AppDriver.app(), "National");
            driver.launch();
            driver.settle(4000);
            home = driver.follow();
            driver.settle(3000);
        }
        // Each pass leaves the current screen: onBackPressed is called only when the screen is not
        // already finishing, then driver.back() moves driver.current to the screen below. The loop
        // ends only when home is reached.
        while (driver.current != home) {
            if (!driver.current.isFinishing()) {
                driver.current.onBackPressed();
            }
            driver.back();
            driver.settle(300);
        }
        // Taps the home button at most twice, stopping as soon as the side menu shows
        // "Instellingen".
        for (int tries = 0; tries < 2 && !driver.texts().contains("Instellingen"); tries++) {
            driver.tapHomeButton();
        }
        assertTrue(driver.tap("Instellingen"));
        driver.settle(500);
        Activity settings = driver.follow();
        driver.settle(500);
        assertTrue(settings instanceof TWPreferencesActivity);
        return settings;
    }

    /** Taps a header or a preference, then follows the screen it opens. */
    private List<String> open(String text) {
        // The failure message lists the visible texts, so a missing label can be told apart from a
        // label that was not tapped.
        assertTrue(text + " shown in " + driver.texts(), driver.tap(text));
        driver.settle(1500);
        driver.follow();
        driver.settle(1500);
        System.out.println("== " + text + ": " + driver.texts());
        return driver.texts();
    }

    /**
     * Looks for the key on the activity itself first. Failing that, it searches the first fragment
     * of the activity's fragment manager, where screens opened from a header keep their
     * preferences.
     */
    private Preference preference(String key) {
        return ((PreferenceActivity) driver.current).findPreference(key) != null
                ? ((PreferenceActivity) driver.current).findPreference(key)
                : ((android.preference.PreferenceFragment) driver.current.getFragmentManager().getFragments().get(0)).findPreference(key);
    }

    /**
     * Each setting is opened twice, first its header and then the preference inside it. Traced:
     * "14 dagen" stores 14 and the reopened dialog checks row 1; "Groot" stores 18 and sends
     * UPDATE_FONT_SIZE; "Laag" stores 0, the readability screen then shows "Laag", and its dialog
     * checks row 0.
     */
    @Test
    public void archivePeriodFontSizeAndPageQuality() {
        openSettings();
        System.out.println("== settings: " + driver.texts());
        open("Archiveren");
        open("Archiveren");
        open("14 dagen");
        assertEquals(14, TWPreferencesHelper.getArchiveIntValue(AppDriver.app(), "pref_archive"));
        assertTrue(driver.texts().contains("14 dagen"));
        openSettings();
        open("Archiveren");
        open("Archiveren");
        assertEquals("the dialog checks the stored period", 1, checkedInDialog());

        openSettings();
        open("Leesbaarheid");
        open("Lettergrootte");
        open("Groot");
        assertEquals(18, TWPreferencesHelper.getFontSize(AppDriver.app()));
        // Takes the last intent broadcast on the app context, which is the one the font choice
        // just sent.
        Intent broadcast = shadowOf(AppDriver.app()).getBroadcastIntents().get(shadowOf(AppDriver.app()).getBroadcastIntents().size() - 1);
        assertEquals(TWPreferenceFontSizeFragment.UPDATE_FONT_SIZE, broadcast.getAction());
        assertTrue("nothing chosen shows the highest level", driver.texts().contains("Hoog"));
        open("Paginakwaliteit");
        open("Laag");
        assertEquals(0, TWPreferencesHelper.getPageQuality(AppDriver.app()));

        openSettings();
        assertTrue(open("Leesbaarheid").contains("Laag"));
        open("Paginakwaliteit");
        assertEquals("the dialog checks the stored level", 0, checkedInDialog());
    }

    /**
     * Reads the checked row of the most recently shown dialog. ListView gives -1 when no row is
     * checked.
     */
    private static int checkedInDialog() {
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCheckedItemPosition();
    }

    /**
     * Online, the messages screen has no "Geen internet" line, and tapping "Nieuwsberichten"
     * leaves publisher messages off. Leaving the screen must send a profile update. With the
     * active network then set to null, the screen reports "Geen internet" and disables the news
     * alert box.
     */
    @Test
    public void alertsAreOffWhenOfflineAndLeavingSendsTheProfile() {
        openSettings();
        open("Berichten");
        assertFalse(driver.texts().contains("Geen internet"));
        open("Nieuwsberichten");
        assertFalse(TWPreferencesHelper.getSettingsBooleanValue(AppDriver.app(), TWPreferencesHelper.UserPrefs.UD_ALLOW_PUBLISHER_MESSAGES));

        // Only requests logged after this point are searched, so profile updates sent during
        // startup do not count.
        int before = StartApplication.backend().getRequestLog().size();
        driver.current.onBackPressed();
        driver.settle(2000);
        String update = null;
        for (String request : StartApplication.backend().getRequestLog().subList(before, StartApplication.backend().getRequestLog().size())) {
            if (request.toLowerCase().contains("storeuserprofiles")) {
                update = request;
            }
        }
        assertNotNull("profile update sent on leaving", update);

        shadowOf((ConnectivityManager) AppDriver.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openSettings();
        List<String> offline = open("Berichten");
        assertTrue(offline.contains("Geen internet"));
        assertFalse(((CheckBoxPreference) preference("news_alert")).isEnabled());
    }

    @Test
    public void aboutShowsDeviceIdAndOpensLinksThroughTheRedirector() {
        // A fixed ANDROID_ID set before opening the screen must appear verbatim on the "Over"
        // screen.
        Settings.Secure.putString(AppDriver.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c01d2e4b678");
        openSettings();
        assertTrue(open("Over").contains("5f3a9c01d2e4b678"));
        assertTrue(driver.tap("Veelgestelde vragen"));
        driver.settle(500);
        // getNextStartedActivity consumes the recorded intent, so each tap below is matched
        // against the intent it started itself.
        Intent faq = shadowOf(driver.current).getNextStartedActivity();
        assertEquals(TWWebviewActivity.class.getName(), faq.getComponent().getClassName());
        assertTrue(faq.getStringExtra(TWWebviewActivity.WEB_URL).startsWith(StartApplication.backend().getBaseUrl()));
        // Each pair holds the tapped label and the path that the opened page's URL must end with.
        for (String[] entry : new String[][]{{"Uitgever", "/ContactClient"}, {"Ontwikkelaar", "/ContactMinolix"}}) {
            assertTrue(driver.tap(entry[0]));
            driver.settle(500);
            Intent page = shadowOf(driver.current).getNextStartedActivity();
            assertNotNull(entry[0] + " opens a page", page);
            assertTrue(page.getStringExtra(TWWebviewActivity.WEB_URL).endsWith(entry[1]));
        }
    }

    /**
     * Without a store subscription, the screen says so and restoring purchases ends in the failure
     * toast. After storing in-app credentials of the Google type, reopening shows the Google Play
     * line.
     */
    @Test
    public void subscriptionStateAndRestore() {
        openSettings();
        List<String> abo = open("Abonnement");
        assertTrue(abo.contains("Geen abonnement via Google Play"));
        open("Google Play-abonnement");
        driver.settle(3000);
        assertEquals("Herstellen van aankopen is mislukt.", AppDriver.latestToast());

        // The state a store subscription leaves: the other subscriptions are off, "all" says not logged in.
        TWLoginHelper.storeInAppSubscriptionCredentials(AppDriver.app(), 9, TWLoginHelper.SUBSCRIPTIONTYPE_GOOGLE);
        openSettings();
        abo = open("Abonnement");
        assertTrue(abo.contains("Abonnement via Google Play"));
        assertEquals("Niet aangemeld", String.valueOf(preference("pref_all_abo").getSummary()));
        assertFalse(preference("pref_all_abo").isEnabled());
    }

    /**
     * First both backend regions must be listed. Then an altered session id makes the profile
     * update fail, and restoring the id lets the same tap succeed.
     */
    @Test
    public void regionFromTheBackendThenTheProfileUpdate() {
        openSettings();
        List<String> regions = open("Regio");
        assertTrue(regions.contains("National") && regions.contains("Region"));

        // A refused profile update (the session ran out) keeps the screen and the region; the stored name stays a name.
        int session = TWPreferencesHelper.getIntvalue(AppDriver.app(), "UD_SESSION_ID");
        // Adding 100 makes the stored session id differ from the one the backend opened. The
        // original value is kept in session to put back below.
        TWPreferencesHelper.saveIntValue(AppDriver.app(), session + 100, "UD_SESSION_ID");
        open("Region");
        assertFalse(driver.current.isFinishing());
        assertEquals("demo", TWPreferencesHelper.getDownloadToken(AppDriver.app()));
        assertTrue(Arrays.asList("National", "Region").contains(TWPreferencesHelper.getRegioName(AppDriver.app())));

        TWPreferencesHelper.saveIntValue(AppDriver.app(), session, "UD_SESSION_ID");
        open("Region");
        driver.settle(2000);
        // On success the region screen finishes itself, and the new token and name are stored.
        assertTrue(driver.current.isFinishing());
        assertEquals("demo-regional", TWPreferencesHelper.getDownloadToken(AppDriver.app()));
        assertEquals("Region", TWPreferencesHelper.getRegioName(AppDriver.app()));
        assertTrue(String.valueOf(StartApplication.backend().getRequestLog()).toLowerCase().contains("storeuserprofiles"));
    }

    /**
     * With a connected Wi-Fi network and one free download left, the newsstand switch is enabled,
     * and tapping it leaves the setting off. Once both free downloads and credits are 0, the
     * switch is disabled and its summary says new editions are not downloaded automatically.
     */
    @Test
    public void newsstandAutoDownloadNeedsEntitlementAndWifi() {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // A CONNECTED network of TYPE_WIFI becomes the active network for the checks below.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        openSettings();
        // The value is saved after openSettings but before the screen opens, so the newsstand
        // screen reads it when it opens.
        TWPreferencesHelper.saveIntValue(AppDriver.app(), 1, "UD_NUMBER_FREE_DOWNLOADS");
        open("Automatisch downloaden");
        assertTrue(preference("key_newsstand_enabled").isEnabled());
        open("Nieuwe krant automatisch downloaden");
        assertFalse(TWPreferencesHelper.isNewsstandSettingEnabled(AppDriver.app()));

        openSettings();
        // The free downloads used up, no subscription: no newsstand download.
        TWPreferencesHelper.saveIntValue(AppDriver.app(), 0, "UD_NUMBER_FREE_DOWNLOADS");
        TWPreferencesHelper.saveIntValue(AppDriver.app(), 0, "UD_NUMBER_CREDITS");
        assertTrue(open("Automatisch downloaden").contains("Nieuwe kranten worden niet automatisch gedownload"));
        assertFalse(preference("key_newsstand_enabled").isEnabled());
    }
}
