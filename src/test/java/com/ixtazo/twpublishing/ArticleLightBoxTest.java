package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;

import com.ixtazo.twpublishing.component.reader.ReaderDataManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.model.ReplicaShareUrl;
import com.ixtazo.twpublishing.model.ShareAlert;
import com.ixtazo.twpublishing.model.SharingTemplate;
import com.ixtazo.twpublishing.ui.hybrid.TWArticleLightBoxActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * Tapping an article of a downloaded replica edition: the reader starts TWArticleLightBoxActivity
 * (the rule tests start it with the reader's intent), which shows the articles of the edition
 * from the article template in assets, with the backend's banners, a font size button, previous
 * and next buttons and sharing through the backend's replica share URL.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class ArticleLightBoxTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void freshDownloadHelper() throws Exception {
        DownloadTest.resetDownloadHelper();
    }

    @Test
    public void tapAnArticleAndReadItWithBannersFontSizeAndNextArticle() {
        Activity box = tapArticleInTheReader(2001012);

        ViewPager pager = (ViewPager) box.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(driver.texts().contains("Vooraan"));
        String page = article(box, "City council backs new bridge");
        assertTrue(page, page.contains("<h1 id=\"title\">City council backs new bridge</h1>"));
        assertTrue(page.contains("A vote of 21 to 8 clears the way.") && page.contains("Work on the footbridge starts in spring")
                && page.contains("B. Reporter"));
        // The top and bottom banners of the backend.
        assertTrue(page.indexOf("advert/7301/") < page.indexOf("id=\"title\"") && page.indexOf("advert/7302/") > page.indexOf("B. Reporter"));
        assertTrue(page.contains("font-size: 18px;"));

        // The font size button steps to the next size and shows the article again.
        box.findViewById(R.id.buttonFontChange).performClick();
        driver.settle(1000);
        assertTrue(article(box, "City council backs new bridge").contains("font-size: 20px;"));

        // The next article is the first one of the next page.
        box.findViewById(R.id.buttonForward).performClick();
        driver.settle(1000);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(driver.texts().contains("Nieuws"));
        assertTrue(article(box, "Schools test four-day week").contains("font-size: 20px;"));
        box.findViewById(R.id.buttonBack).performClick();
        driver.settle(1000);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(driver.texts().contains("Vooraan"));
    }

    @Test
    public void shareAnArticleThroughTheReplicaShareUrl() {
        Activity box = openLightBox(2001012, 200101L);
        HtmlReaderTest.addShareTarget("com.android.email");

        box.findViewById(R.id.buttonShare).performClick();
        driver.settle(500);
        assertTrue(driver.tap("com.android.email"));
        driver.settle(1000);

        Intent sent = shadowOf(box).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The mail gets the title and introduction, then the link without them.
        assertTrue(text, text.startsWith("City council backs new bridge"));
        assertTrue(text, text.contains(StartApplication.backend().getBaseUrl() + "share/replica?cp=1001&pub=2001&page=1&content=2001012&pageid=200101&t="));
        assertTrue(sent.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - City council backs new bridge"));
        assertTrue(HtmlReaderTest.sharingEventSent());
    }

    @Test
    public void sharingTemplateFillsEachArticleAndKeepsQuotes() {
        SharingTemplate template = new SharingTemplate();
        template.ReturnMessage = "{\"title\":\"[!title!]\",\"url\":\"[!url!]\"}";
        ShareAlert alert = new ShareAlert();
        alert.shareArticle = new ShareAlert.ShareArticle();
        alert.shareArticle.title = "Mayor says \"yes\"";
        alert.shareArticle.url = "first";
        assertEquals("Mayor says \"yes\"", template.getReturnMessage(alert).title);

        alert.shareArticle.title = "Second";
        alert.shareArticle.url = "second";
        assertEquals("second", template.getReturnMessage(alert).url);
    }

    @Test
    public void buttonRules() {
        Context app = AppDriver.app();
        // The first article of the edition: nothing before it.
        Activity box = openLightBox(2001011, 200101L);
        assertFalse(box.findViewById(R.id.buttonBack).isEnabled());
        assertTrue(box.findViewById(R.id.buttonForward).isEnabled());
        assertEquals(View.VISIBLE, box.findViewById(R.id.buttonShare).getVisibility());

        // Without a share URL from the backend (and no share link in the article) there is no share button.
        app.getSharedPreferences(ReplicaShareUrl.NAME_TEMLPATES, Context.MODE_PRIVATE).edit().clear().commit();
        // The last article of the edition (the interstitial advert page has none).
        box = openLightBox(2001031, 200103L);
        assertEquals(View.GONE, box.findViewById(R.id.buttonShare).getVisibility());
        assertFalse(box.findViewById(R.id.buttonForward).isEnabled());
        assertTrue(box.findViewById(R.id.buttonBack).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens edition 1001 in the replica reader from the tablet home and taps the middle of the article. */
    private Activity tapArticleInTheReader(int contentId) {
        Context app = AppDriver.app();
        TWPreferencesHelper.saveIntValue(app, 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        SideMenuMainActivity home = driver.launchHome();
        home.openOrDownloadContentPackage(1001, true);
        for (int i = 0; i < 40 && (home.getHybridReaderFragment() == null || ((TWApplication) app).isDownloading()); i++) {
            driver.settle(500);
        }
        driver.settle(1000);
        while (shadowOf(home).getNextStartedActivity() != null) {
        }

        PublicationPageContent article = ((TWApplication) app).daoSession.getPublicationPageContentDao().queryBuilder()
                .where(PublicationPageContentDao.Properties.ContentID.eq(contentId)).unique();
        List<PublicationPage> pages = ReaderDataManager.getInstance().getContentPackagePublication(2001).getPages();
        int index = 0;
        while (pages.get(index).getPublicationPageID() != article.getPublicationPageID()) {
            index++;
        }
        // The reader reports taps in page coordinates, y from the top; the article boxes have y from the bottom.
        PointF size = new PointF(app.getResources().getInteger(R.integer.getNewspaperWidth), app.getResources().getInteger(R.integer.getNewspaperHeight));
        PointF tap = new PointF(article.getStartX() + article.getWidth() / 2f, size.y - (article.getStartY() + article.getHeight() / 2f));
        home.getHybridReaderFragment().onPageClicked(index, tap, size);
        Activity box = driver.follow();
        assertTrue(box instanceof TWArticleLightBoxActivity);
        driver.settle(2000);
        return box;
    }

    /** Downloads edition 1001 (once) and opens the light box on the article as the reader does. */
    private Activity openLightBox(int contentId, long publicationPageId) {
        Context app = AppDriver.app();
        if (driver.current == null) {
            DownloadTest.openSessionAndList(driver, "demo");
            TWPreferencesHelper.saveIntValue(app, 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
            assertEquals("completed", DownloadTest.download(driver, 1001).get(1));
        }
        Intent intent = new Intent(app, TWArticleLightBoxActivity.class);
        intent.putExtra(TWArticleLightBoxActivity.CONTENT_ID, contentId);
        intent.putExtra(TWArticleLightBoxActivity.PUBLICATION_PAGE_ID, publicationPageId);
        intent.putExtra(TWArticleLightBoxActivity.PUBLICATION_ID, 2001L);
        Activity box = driver.start(intent);
        driver.settle(2000);
        return box;
    }

    /** The page of the light box that shows the article with this title, or "". */
    private static String article(Activity box, String title) {
        ViewPager pager = (ViewPager) box.findViewById(R.id.view_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof WebView && shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL() != null) {
                String data = shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data;
                if (data.contains("<h1 id=\"title\">" + title + "</h1>")) {
                    return data;
                }
            }
        }
        return "";
    }
}
