package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.to.DSAArchiveDialogFragment;
import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;

/**
 * The HTML5 ("tablet optimised") edition: downloaded from its cover on the tablet home and read in
 * HtmlFragment, whose page talks to the app through alert() messages. There is no JavaScript
 * engine here: the tests play the page's side by sending its alerts to the web view's chrome
 * client, and read the scripts the app sends back (javascript: URLs).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class HtmlReaderTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void freshDownloadHelper() throws Exception {
        DownloadTest.resetDownloadHelper();
    }

    @Test
    public void readTheHtml5EditionAndFollowItsLinks() {
        HtmlFragment reader = openHtml5Edition(1003);

        File index = new File(TWDownloadFileManager.getHtml5TODirectory(AppDriver.app()), "1003/html/index.html");
        assertTrue(index.exists());
        // The page is loaded first, then talked to through javascript: URLs; the app logs the page it loads.
        assertTrue(logged("HtmlFragment", "urlString file://" + index.getAbsolutePath() + "#package/1003/pub/2004"));

        // Links open in the app's web view screen.
        alert(reader, "{\"openUrl\":\"http://example.com/more\"}");
        Intent web = shadowOf(driver.current).getNextStartedActivity();
        assertEquals(TWWebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://example.com/more", web.getStringExtra(TWWebviewActivity.WEB_URL));

        // The image viewer gets the images from the edition's own content folder.
        alert(reader, "{\"openImageViewer\":{\"index\":1,\"images\":[{\"Id\":1,\"FileName\":\"a.jpg\",\"Caption\":\"A\"},"
                + "{\"Id\":2,\"FileName\":\"b.jpg\",\"Caption\":\"B\"}]}}");
        Intent viewer = shadowOf(driver.current).getNextStartedActivity();
        assertEquals(TWImageViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, viewer.getIntExtra(TWImageViewerActivity.OPEN_INDEX, -1));
        @SuppressWarnings("unchecked")
        ArrayList<TWContentItem> images = (ArrayList<TWContentItem>) viewer.getSerializableExtra(TWImageViewerActivity.IMAGES);
        assertEquals(new File(TWDownloadFileManager.getContentDirectoryForContentPackageId(AppDriver.app(), 1003), "b.jpg").getAbsolutePath(),
                images.get(1).getFileName());

        // The archive opens over the reader.
        alert(reader, "{\"openArchive\":0}");
        driver.settle(1000);
        assertTrue(((SideMenuMainActivity) driver.current).getSupportFragmentManager().findFragmentByTag("archive") instanceof DSAArchiveDialogFragment);
    }

    @Test
    public void bridgeRules() {
        Context app = AppDriver.app();
        HtmlFragment reader = openHtml5Edition(1003);
        WebView webView = webView(reader);

        // The page's web storage lives with the edition, so it goes when the edition is deleted.
        assertEquals(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(app, 1003).getAbsolutePath(),
                webView.getSettings().getDatabasePath());

        // Only the locally stored reader may use the bridge: an alert from a web page does nothing.
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, "http://example.com/", "{\"openUrl\":\"http://example.com/x\"}", result()));
        assertNull(shadowOf(driver.current).getNextStartedActivity());

        // Only "nextgen" (in any case) picks the HTML5 reader; any other value picks the replica.
        alert(reader, "{\"updateReaderPreference\":\"replica\"}");
        assertEquals(1, TWPreferencesHelper.getIntvalue(app, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER));
        alert(reader, "{\"updateReaderPreference\":\"NextGen\"}");
        assertEquals(0, TWPreferencesHelper.getIntvalue(app, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER));

        // The page asks for the environment and gets it back with the edition's date.
        alert(reader, "getSubscriptionReference");
        String reply = shadowOf(webView).getLastLoadedUrl();
        assertTrue(reply, reply.startsWith("javascript:app.platform.gotEnvironmentData("));
        assertTrue(reply, reply.contains("\"DeviceType\"") && reply.contains("\"PublicationDate\""));

        // The supplements are sent as a JSON list.
        alert(reader, "getSupplementList");
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:app.platform.setSupplementList([{\"title\":\"The Daily Demo\""));
    }

    @Test
    public void shareAnArticleThroughTheNextgenShareUrl() {
        HtmlFragment reader = openHtml5Edition(1003);
        addShareTarget("com.android.email");

        alert(reader, "{\"nextgenSharing\":{\"ContentPackageId\":\"1003\",\"PageNumber\":\"2\",\"PublicationDate\":\"2026-12-15\","
                + "\"PublicationID\":\"2004\",\"ContentId\":\"2004021\",\"Title\":\"New tram line opens\","
                + "\"Introduction\":\"Line 9 links the station and the airport.\",\"ImageUrl\":null}}");
        driver.settle(500);
        assertTrue(driver.tap("com.android.email"));
        driver.settle(1000);

        Intent sent = shadowOf(AppDriver.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains(StartApplication.backend().getBaseUrl() + "share/nextgen?cp=1003&pub=2004&page=2&content=2004021"));
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - New tram line opens"));
        assertTrue(sharingEventSent());
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app on the tablet home, shows the edition's cover and taps its download button. */
    private HtmlFragment openHtml5Edition(int contentPackageId) {
        Context app = AppDriver.app();
        TWPreferencesHelper.saveIntValue(app, 0, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        SideMenuMainActivity home = driver.launchHome();
        home.openOrDownloadContentPackage(contentPackageId, false);
        driver.settle(500);
        assertTrue(driver.tap("Download"));
        HtmlFragment reader = null;
        for (int i = 0; i < 40 && reader == null; i++) {
            driver.settle(500);
            reader = (HtmlFragment) home.getSupportFragmentManager().findFragmentByTag("html_reader");
        }
        assertNotNull("HTML5 reader not shown", reader);
        // The reader opens with the HTML5 part; the replica part of the edition follows.
        for (int i = 0; i < 40 && ((TWApplication) app).isDownloading(); i++) {
            driver.settle(500);
        }
        // What the download and the reader started is not part of the tests.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
        return reader;
    }

    private static WebView webView(HtmlFragment reader) {
        return (WebView) reader.getView().findViewById(R.id.htmlWebview);
    }

    /** Sends an alert() of the reader page (a file: URL) to the app. */
    private void alert(HtmlFragment reader, String message) {
        WebView webView = webView(reader);
        String page = "file://" + new File(TWDownloadFileManager.getHtml5TODirectory(AppDriver.app()), "1003/html/index.html").getAbsolutePath();
        assertTrue(shadowOf(webView).getWebChromeClient().onJsAlert(webView, page, message, result()));
    }

    private static JsResult result() {
        return new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult result) {
            }
        });
    }

    private static boolean logged(String tag, String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (message.equals(item.msg)) {
                return true;
            }
        }
        return false;
    }

    /** Installs an app that takes shared text, as a mail app does. */
    static void addShareTarget(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ComposeActivity";
        shadowOf(AppDriver.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /** Whether the backend received the app's social sharing event. */
    static boolean sharingEventSent() {
        for (String request : StartApplication.backend().getRequestLog()) {
            if (request.startsWith("POST /trackevent")) {
                return true;
            }
        }
        return false;
    }
}
