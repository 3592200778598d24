/*
 * Runs the app under Robolectric with PageLoadingWebView, and before each test goes through the
 * start screens to the region choice. The tests check results from outside: logged() searches
 * ShadowLog by tag and text, and awaitScript polls the last URL loaded into a WebView found by its
 * JavaScript interface name until a script with the expected prefix appears. One test drives the
 * event builders directly and checks that their copies and custom properties survive serialisation
 * with Gson.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.lib.ersdk.elements.bundle.Article;
import com.ixtazo.lib.ersdk.elements.bundle.Bundle;
import com.ixtazo.lib.ersdk.elements.bundle.Page;
import com.ixtazo.lib.ersdk.elements.bundle.Publication;
import com.ixtazo.lib.ersdk.elements.userdata.UserData;
import com.ixtazo.lib.ersdk.js.DreNativeJavascriptBridge;
import com.ixtazo.lib.ersdk.js.DreSurveyJavascriptBridge;
import com.ixtazo.lib.ersdk.survey.SurveyActivity;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.dao.PublicationPage;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;

/**
 * Analytics and surveys from the start: the page views of the start screens reach the Google Analytics
 * and Firebase stand-ins, a reader page view through TWAnalyticsManager reaches the Xiti (AT Internet)
 * stand-in, a DRE event reaches the ErSDK page, and a survey that the page asks for opens
 * SurveyActivity whose answer goes back to the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.PHONE, shadows = PageLoadingWebView.class)
public class AnalyticsTest {

    /**
     * JUnit makes a new test object for each test, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    @Before
    public void startAndChooseRegion() {
        // ShadowLog is shared by all tests in the run, so it is cleared first; logged() then sees
        // only this test's messages.
        ShadowLog.clear();
        driver.launch();
        // Each settle gives the previous step's background work time to finish before the next tap
        // looks for its label.
        driver.settle(3000);
        driver.follow();
        driver.settle(2000);
        driver.tap("National");
        driver.settle(1000);
        driver.tap("Verder");
        driver.settle(4000);
    }

    /** Lets the app's start-up work end before the next test: a background task cut off here would block the next ones. */
    @After
    public void letBackgroundWorkEnd() {
        driver.settle(3000);
    }

    @Test
    public void startScreensAndATrackedScreenReachAnalytics() {
        // These four entries come from the setup's screens and choice, not from this test's own
        // steps.
        assertTrue(logged("EasyTracker", "&cd=Startup"));
        assertTrue(logged("EasyTracker", "&cd=Regio"));
        assertTrue(logged("FirebaseAnalytics", "screenStatique=Choix de l'\u00e9dition"));
        assertTrue(logged("FirebaseAnalytics", "modifReglageLibelle=National"));

        // Keys and values of one reader page view, sent straight through the manager without
        // opening the reader.
        HashMap<String, Object> page = new HashMap<>();
        page.put(TWAnalyticsManager.ANALYTICS_KEY_TAG, "Sport");
        page.put(TWAnalyticsManager.ANALYTICS_KEY_PAGE, "3");
        page.put(TWAnalyticsManager.ANALYTICS_PUBLICATION_NAME, "The Daily Demo");
        page.put(TWAnalyticsManager.ANALYTICS_KEY_PAGE_NUMBER, "3");
        page.put(TWAnalyticsManager.ANALYTICS_KEY_COMPONENT, TWAnalyticsManager.ANALYTICS_PAGE_TYPE_PDF);
        page.put(TWAnalyticsManager.ANALYTICS_KEY_EDITION, "demo");
        TWAnalyticsManager.getInstance(AppDriver.app()).sendPageView(page);

        assertTrue(logged("ATParams", "site 500001"));
        // The expected page name joins the component, the publication name with its spaces turned
        // to underscores, the tag and 3 with "::".
        assertTrue(logged("ATParams", "p=PDF::The_Daily_Demo::Sport::3"));
    }

    @Test
    public void dreEventReachesTheSdkPage() {
        // The WebView that carries the "ERNative" interface; it is where the tracking scripts are
        // loaded.
        WebView sdk = PageLoadingWebView.withInterface("ERNative");
        assertNotNull(sdk);
        // the edition list, as the home fetches it
        TWContentPackageDownloaderHelper list = new TWContentPackageDownloaderHelper(AppDriver.app());
        // An empty listener: the test needs only the edition list fetched, not its result.
        list.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
            @Override
            public void onContentPackageListFinished() {
            }

            @Override
            public void onApiException(TWApiException exception) {
            }
        });
        list.downloadContentPackageList();
        driver.settle(2000);

        // Passes null for the first argument and for the page, so the event is built from the ids
        // and the fetched list alone.
        TWDreAnalyticsAsync.sendDreEvent(null, AppDriver.app(), "gotoPage", "replicareader", 1001, 2001, (PublicationPage) null);
        String script = awaitScript(sdk, "javascript:MinolixER.track(");

        // The title checked here comes only from the edition list fetched above.
        assertTrue(script, script.contains("\"VIEWSTATE\""));
        assertTrue(script, script.contains("\"gotoPage\""));
        assertTrue(script, script.contains("1001"));
        assertTrue(script, script.contains("The Daily Demo"));
    }

    @Test
    public void editedEventElementsKeepTheOriginalsAndEveryCustomProperty() {
        WebView sdk = PageLoadingWebView.withInterface("ERNative");
        // The nextgen reader's event: its bundle is completed through a copy that keeps its properties.
        Bundle.Builder given = new Bundle.Builder("edited", new Date(), "The Daily Demo", "demo");
        given.addCustomProperty("zone", "top");
        TWDreAnalyticsAsync.extendAndSendNextgenDreEventData(null, AppDriver.app(), "gotoPage", "nextgenreader", 1001, 2001,
                new EventData.Builder(given.build()).build());
        // Waits for a track call whose bundle reference is "edited", so a script for another
        // bundle does not count.
        String script = awaitScript(sdk, "javascript:MinolixER.track(\"VIEWSTATE\", {\"bundle\":{\"bundleReference\":\"edited\"");
        assertTrue(script, script.contains("\"zone\":\"top\""));

        Page.Builder pageBuilder = new Page.Builder("p1", 1, "Sport").addArticle(new Article.Builder("a1", "One").build());
        pageBuilder.addCustomProperty("zone", "top");
        Page page = pageBuilder.build();
        // A page built from another page copies it: adding an article to the copy leaves the
        // original with one, while the copy keeps the custom property.
        Page edited = new Page.Builder(page).addArticle(new Article.Builder("a2", "Two").build()).build();
        assertEquals(1, page.getArticles().size());
        assertEquals(2, edited.getArticles().size());
        assertTrue(new Gson().toJson(edited), new Gson().toJson(edited).contains("\"zone\":\"top\""));
        Publication publication = new Publication.Builder("2001", "Demo").addPage(page).build();
        // A builder made from a publication and given a page leaves that publication's own page
        // list unchanged, as the next assertion checks.
        new Publication.Builder(publication).addPage(edited);
        assertEquals(1, publication.getPages().size());
        EventData.Builder event = new EventData.Builder(given.build());
        event.addCustomProperty("origin", "push");
        assertTrue(new Gson().toJson(event.build()).contains("\"origin\":\"push\""));
        UserData.Builder user = new UserData.Builder();
        user.addCustomProperty("plan", "digital");
        assertTrue(new Gson().toJson(user.build()).contains("\"plan\":\"digital\""));
    }

    @Test
    public void surveyAskedByThePageOpensAndItsAnswerGoesBack() throws Exception {
        WebView sdk = PageLoadingWebView.withInterface("ERNative");
        // The survey file is written under the files folder of the WebView's own application, so
        // SurveyActivity can find it there.
        Application sdkApp = (Application) sdk.getContext().getApplicationContext();
        // the survey page, as the SDK's update download leaves it
        FileUtils.writeStringToFile(new File(sdkApp.getFilesDir(), "sdk/survey/index.html"), "<html></html>", StandardCharsets.UTF_8);

        DreNativeJavascriptBridge page = (DreNativeJavascriptBridge) shadowOf(sdk).getJavascriptInterface("ERNative");
        page.showSurvey(42, "{\"title\":\"Do you like the app?\"}", true);
        // Null when the call above started no activity, which the next assertion reports.
        Intent opened = shadowOf(sdkApp).getNextStartedActivity();
        assertNotNull(opened);
        SurveyActivity survey = (SurveyActivity) driver.start(opened);
        driver.settle(500);

        WebView surveyView = PageLoadingWebView.withInterface("SurveyNative");
        // The survey's JSON is handed to the page inside the loaded URL's script.
        assertTrue(shadowOf(surveyView).getLastLoadedUrl(), shadowOf(surveyView).getLastLoadedUrl().contains("Survey.newSurvey({\"title\":\"Do you like the app?\"})"));

        ((DreSurveyJavascriptBridge) shadowOf(surveyView).getJavascriptInterface("SurveyNative")).submitSurvey("{\"answer\":\"yes\"}");
        // The answer travels back to the SDK WebView as a script, and submitting also ends the
        // survey activity.
        String script = awaitScript(sdk, "javascript:MinolixER.submitSurvey(");
        assertTrue(script, script.contains("answer"));
        assertTrue(survey.isFinishing());
    }

    /**
     * Tries up to 50 times with 100 ms of settling in between, about five seconds of app time in
     * all.
     */
    private String awaitScript(WebView view, String prefix) {
        for (int i = 0; i < 50; i++) {
            String url = shadowOf(view).getLastLoadedUrl();
            if (url != null && url.startsWith(prefix)) {
                return url;
            }
            driver.settle(100);
        }
        // Returns the last URL anyway, or "null" when none was loaded, so the caller's assertion
        // fails with that text as its message instead of a NullPointerException.
        return String.valueOf(shadowOf(view).getLastLoadedUrl());
    }

    /**
     * A substring match on the messages under one tag; entries with a null message are skipped.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
