/*
 * Tests the replica reader at two levels. First, the reader component is hosted alone and fed PDF
 * pages written from the backend's media. Second, the full tablet and phone home screens download
 * an edition and read it. The tests drive views with synthetic touch events, read the PDF
 * fragment's page index and layout mode, and check the reading position stored for each
 * publication. Before each test the download helper is reset through DownloadTest. Fragments,
 * views and drawables are found with the recursive find helpers and reflection at the end of the
 * class.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWImageViewerActivity;
import com.ixtazo.twpublishing.ui.hybrid.TWHtmlReaderFragment;
import com.ixtazo.twpublishing.ui.hybrid.TWHybridReaderFragment;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainPhoneActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;


import com.pspdfkit.configuration.page.PageLayoutMode;
import com.pspdfkit.document.PdfDocument;
import com.pspdfkit.ui.PdfFragment;
import com.pspdfkit.ui.drawable.PdfDrawable;
import com.pspdfkit.ui.drawable.PdfDrawableProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import be.minolix.pdfreader.EnrichmentDrawable;
import be.minolix.pdfreader.ReplicaReaderComponent;
import be.minolix.pdfreader.ReplicaReaderComponentFragment;
import publisher.Media;

/**
 * Reading a replica edition: the Kotlin reader component on the PDF engine stand-in, and the
 * reader as the home screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ReaderTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void freshDownloadHelper() throws Exception {
        // The download helper is reset through DownloadTest, so nothing from an earlier test's
        // download run carries over.
        DownloadTest.resetDownloadHelper();
    }

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void componentOpensTwoPagesAndReportsPageChanges() throws Exception {
        RecordingController controller = new RecordingController();
        // Opens two pages in single-page mode.
        ReplicaReaderComponentFragment component = openComponent(controller, 2, ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE);
        List<String> events = controller.events;

        PdfFragment pdf = (PdfFragment) component.getChildFragmentManager().findFragmentById(be.minolix.pdfreader.R.id.fragment);
        // Loading the document reports only loaded, with no page callback yet.
        assertEquals("[loaded]", events.toString());
        controller.openPage(1);
        driver.settle(200);

        // After openPage, the controller, the PDF fragment and the event list must all agree on
        // page 1.
        assertEquals(1, controller.getCurrentPage());
        assertEquals(1, pdf.getPageIndex());
        assertEquals("[loaded, page 1]", events.toString());
        assertEquals(ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE, controller.getPageMode());
        assertTrue(pdf.getView().isShown());
    }

    @Test
    public void componentOpensAOnePagePublicationSideBySide() throws Exception {
        RecordingController controller = new RecordingController();
        // One page in double-page mode: the document must still load, with no page callback.
        openComponent(controller, 1, ReplicaReaderComponentFragment.Controller.PageMode.DOUBLE_PAGE);
        assertEquals("[loaded]", controller.events.toString());
    }

    /** Records the component's document and page callbacks. */
    private static class RecordingController extends ReplicaReaderComponentFragment.Controller {
        /**
         * Callbacks in the order received, compared as the list's string form.
         */
        final List<String> events = new ArrayList<>();

        @Override
        public void onDocumentLoaded() {
            events.add("loaded");
        }

        @Override
        public void onPageIndexOpened(int page) {
            events.add("page " + page);
        }
    }

    /** Opens the first pages of publication 2005 in a new replica component in a plain activity. */
    private ReplicaReaderComponentFragment openComponent(ReplicaReaderComponentFragment.Controller controller, int pageCount,
            ReplicaReaderComponentFragment.Controller.PageMode mode) throws Exception {
        // setup takes the host activity through creation to resumed, so the fragment can be
        // committed right away.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReplicaReaderComponentFragment component = ReplicaReaderComponent.Companion.getInstance().newReader();
        // commitNow attaches the component synchronously, before the controller takes control of
        // it.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, component).commitNow();
        controller.control(component);

        List<Uri> pages = new ArrayList<>();
        File dir = new File(host.getFilesDir(), "publication_2005");
        dir.mkdirs();
        // Writes one PDF per page, named by page number. With a page count of 2 the files are
        // Pdf-200501.pdf and Pdf-200502.pdf, holding pages 0 and 1 of publication 2005.
        for (int i = 0; i < pageCount; i++) {
            File page = new File(dir, "Pdf-20050" + (i + 1) + ".pdf");
            Files.write(page.toPath(), Media.pagePdf(StartApplication.backend().getCatalogue().publication(2005), i));
            pages.add(Uri.fromFile(page));
        }
        // Width and height are passed to the component as the publication's JSON data.
        JSONObject data = new JSONObject().put("width", 1200).put("height", 1700);
        // Starts at page 0, with empty maps and false as the last argument.
        controller.displayPublication(pages, mode, 0, new HashMap<String, Bitmap>(), new HashMap<Integer, Object>(), data, false);
        driver.settle(500);
        return component;
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    public void downloadFromTheCoverReadAndResume() throws Exception {
        // Opens a session with the demo list through DownloadTest, then sets UD_PREFERED_READER to
        // 1 before home starts.
        DownloadTest.openSessionAndList(driver, "demo");
        TWPreferencesHelper.saveIntValue(AppDriver.app(), 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        SideMenuMainActivity home = (SideMenuMainActivity) driver.start(new Intent(AppDriver.app(), SideMenuMainActivity.class));
        driver.settle(1000);

        assertTrue(driver.tap("Download"));
        // The cover shows the download's progress, then the reader opens.
        ProgressBar progress = (ProgressBar) home.findViewById(R.id.coverDownloadProgressBar);
        // The progress bar shows as soon as the download starts.
        assertTrue(progress.isShown());
        // The main thread's tasks run one at a time, so a progress update is seen even when the
        // download's reset follows it in the same instant.
        int shown = 0;
        TWHybridReaderFragment reader = null;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Runs the main looper one task at a time and samples the progress after each task, until
        // home holds a reader. Each of at most 750 rounds moves the clock 100 ms, for at most 75 s
        // of app time. Each round also sleeps 20 ms of real time so background threads can
        // advance.
        for (int i = 0; i < 750 && reader == null; i++) {
            while (!main.isIdle() && reader == null) {
                main.runOneTask();
                shown = Math.max(shown, progress.getProgress());
                reader = home.getHybridReaderFragment();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // shown keeps the highest progress seen, so a reset to zero at the end of the download
        // does not hide it.
        assertTrue(shown > 0);
        driver.settle(1000);
        // The spread layout on the landscape tablet: a blank before the front page and after the last.
        PdfFragment pdf = find(reader.getChildFragmentManager(), PdfFragment.class);
        // On the tablet the reader opens in spreads, with the front page at index 1.
        assertEquals(PageLayoutMode.DOUBLE, pdf.getConfiguration().getLayoutMode());
        assertEquals(1, pdf.getPageIndex());
        assertTrue(driver.texts().contains("Vooraan"));

        // The bottom slider: three pages (the advert is not counted), a thumbnail per page between
        // two fillers; drag to the third page (News).
        SeekBar slider = (SeekBar) reader.getView().findViewById(R.id.pagerSeekBar);
        // The slider's end number shows three pages.
        assertEquals("3", ((TextView) reader.getView().findViewById(R.id.textViewSliderPageEndNumber)).getText().toString());
        assertEquals(6, ((ViewGroup) reader.getView().findViewById(R.id.thumbHorizontalScrollViewContentView)).getChildCount());
        // Slider position 2 is the third page, which in spreads is PDF index 3. The stored last
        // page of publication 2001 becomes 2.
        drag(slider, 2);
        driver.settle(500);
        assertEquals(3, pdf.getPageIndex());
        assertEquals(2, ContentPackageHelper.publicationForPublicationId(2001, home).getLastPage());

        // The section bar of the tablet header: Sport is the fourth page, after the advert.
        assertTrue(driver.tap("Sport"));
        driver.settle(500);
        // Tapping Sport moves the PDF to index 4. The slider is then dragged back to position 2,
        // so the resume check has a known page.
        assertEquals(4, pdf.getPageIndex());
        drag(slider, 2);
        driver.settle(500);

        // Back to the cover and open the edition again: it resumes at the last page read.
        home.showCover();
        driver.settle(1000);
        assertTrue(driver.tap("Lezen"));
        driver.settle(2000);
        reader = home.getHybridReaderFragment();
        pdf = find(reader.getChildFragmentManager(), PdfFragment.class);
        // Reopening from the cover resumes at index 3 with the slider at 2, the page set before
        // leaving.
        assertEquals(3, pdf.getPageIndex());
        assertEquals(2, ((SeekBar) reader.getView().findViewById(R.id.pagerSeekBar)).getProgress());

        // Single page chosen in the settings: the edition reopens on the same page, one page at a time.
        TWPreferencesHelper.setReplicaPageMode(0, home);
        home.showCover();
        driver.settle(1000);
        assertTrue(driver.tap("Lezen"));
        driver.settle(2000);
        reader = home.getHybridReaderFragment();
        pdf = find(reader.getChildFragmentManager(), PdfFragment.class);
        assertEquals(PageLayoutMode.SINGLE, pdf.getConfiguration().getLayoutMode());
        assertEquals(2, pdf.getPageIndex());

        // The header's page mode button goes back to spreads, on the same page.
        assertTrue(driver.tap("Pagina's"));
        driver.settle(1000);
        pdf = find(reader.getChildFragmentManager(), PdfFragment.class);
        assertEquals(PageLayoutMode.DOUBLE, pdf.getConfiguration().getLayoutMode());
        assertEquals(3, pdf.getPageIndex());
        // The button also stores 1, spreads, as the replica page mode.
        assertEquals(1, TWPreferencesHelper.getReplicaPageMode(home));
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    public void liveNewsButtonDownloadsTheLiveEditionOnceAndOpensIt() throws Exception {
        SideMenuMainActivity home = openInTheReplicaReader(1001);
        assertTrue(driver.tap(home.getString(R.string.live_news)));
        // Waits up to 40 rounds of half a second for the reader to switch to edition 1007.
        for (int i = 0; i < 40 && home.getHybridReaderFragment().getContentPackage().getContentPackageID() != 1007; i++) {
            driver.settle(500);
        }
        assertEquals(1007, home.getHybridReaderFragment().getContentPackage().getContentPackageID());
        // The live edition opens in the tablet-optimised mode, not as PDF.
        assertEquals(DownloadMode.DownloadModeTabletOptimized, home.getHybridReaderFragment().getOpenMode());

        // From another edition again: the live edition on the device opens without a new download.
        home.openOrDownloadContentPackage(1001, true);
        driver.settle(2000);
        assertTrue(driver.tap(home.getString(R.string.live_news)));
        driver.settle(3000);
        assertEquals(1007, home.getHybridReaderFragment().getContentPackage().getContentPackageID());
        int zips = 0;
        // Counts requests for the live edition's zip. Exactly one across both taps proves the
        // second open used the copy on the device.
        for (String request : StartApplication.backend().getRequestLog()) {
            zips += request.contains("/HTMLZip/1007/") ? 1 : 0;
        }
        assertEquals(1, zips);
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    public void switchButtonOpensTheOtherVersionAndBack() throws Exception {
        SideMenuMainActivity home = openInTheReplicaReader(1003);
        // The view mode button toggles between two versions. The tablet-optimised one is shown by
        // an HTML reader fragment, and the other is the PDF version.
        assertTrue(driver.tap(home.getString(R.string.side_menu_view_mode)));
        driver.settle(2000);
        TWHybridReaderFragment reader = home.getHybridReaderFragment();
        assertEquals(DownloadMode.DownloadModeTabletOptimized, reader.getOpenMode());
        assertTrue(find(reader.getChildFragmentManager(), TWHtmlReaderFragment.class) != null);

        assertTrue(driver.tap(home.getString(R.string.side_menu_view_mode)));
        driver.settle(2000);
        reader = home.getHybridReaderFragment();
        assertEquals(DownloadMode.DownloadModePDF, reader.getOpenMode());
        assertTrue(find(reader.getChildFragmentManager(), PdfFragment.class) != null);
    }

    /** Downloads the edition, starts the tablet home and opens the edition in the replica reader. */
    private SideMenuMainActivity openInTheReplicaReader(int contentPackageId) {
        DownloadTest.openSessionAndList(driver, "demo");
        // Downloaded with the tablet version preferred: an edition with both versions gets both.
        TWPreferencesHelper.saveIntValue(AppDriver.app(), 0, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        // The text that DownloadTest.download returns must report completion.
        assertTrue(DownloadTest.download(driver, contentPackageId).contains("completed"));
        TWPreferencesHelper.saveIntValue(AppDriver.app(), 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        SideMenuMainActivity home = (SideMenuMainActivity) driver.start(new Intent(AppDriver.app(), SideMenuMainActivity.class));
        driver.settle(1000);
        home.openOrDownloadContentPackage(contentPackageId, true);
        driver.settle(2000);
        assertEquals(DownloadMode.DownloadModePDF, home.getHybridReaderFragment().getOpenMode());
        return home;
    }

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void sectionJumpAndEnrichmentOnThePhone() throws Exception {
        DownloadTest.openSessionAndList(driver, "demo");
        TWPreferencesHelper.saveIntValue(AppDriver.app(), 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        SideMenuMainActivity home = (SideMenuMainActivity) driver.start(new Intent(AppDriver.app(), SideMenuMainPhoneActivity.class));
        driver.settle(1000);
        assertTrue(driver.tap("Download"));
        TWHybridReaderFragment reader = null;
        // Polls for up to 30 s for the reader to appear after the download.
        for (int i = 0; i < 30 && reader == null; i++) {
            driver.settle(1000);
            reader = home.getHybridReaderFragment();
        }
        driver.settle(1000);
        PdfFragment pdf = find(reader.getChildFragmentManager(), PdfFragment.class);
        // The phone reads one page at a time, starting at index 0.
        assertEquals(PageLayoutMode.SINGLE, pdf.getConfiguration().getLayoutMode());
        assertEquals(0, pdf.getPageIndex());

        // The section dropdown: Sport is the fourth page (after the advert on page 2).
        Spinner sections = (Spinner) reader.getView().findViewById(R.id.spinnerMore);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < sections.getCount(); i++) {
            names.add(String.valueOf(((TWSpinnerMenuItem) sections.getItemAtPosition(i)).getMenuName()));
        }
        assertEquals("[Vooraan, Nieuws, Sport]", names.toString());
        // A touch-down goes to the spinner before setSelection, so the selection follows a touch
        // as a user's would.
        long now = android.os.SystemClock.uptimeMillis();
        sections.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        sections.setSelection(2);
        driver.settle(500);
        // Sport, item 2, lands on index 3, and here the stored last page equals the index.
        assertEquals(3, pdf.getPageIndex());
        assertEquals(3, ContentPackageHelper.publicationForPublicationId(2001, home).getLastPage());

        // A tap on the advert page, which has no article, leaves the reader where it is.
        SeekBar slider = (SeekBar) reader.getView().findViewById(R.id.pagerSeekBar);
        // Slider position 1 is the advert page, index 1.
        drag(slider, 1);
        driver.settle(500);
        assertEquals(1, pdf.getPageIndex());
        View page = ((ViewGroup) pdf.getView()).getChildAt(0);
        // Taps the centre of the page. Since the page has no article nothing starts, and follow
        // returns null.
        tap(page, page.getWidth() / 2f, page.getHeight() / 2f);
        driver.settle(500);
        assertEquals(null, driver.follow());
        assertEquals(1, pdf.getPageIndex());

        // Back to the front page; its article with a picture carries an enrichment icon.
        now = android.os.SystemClock.uptimeMillis();
        sections.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        sections.setSelection(0);
        driver.settle(500);
        assertEquals(0, pdf.getPageIndex());
        // Draws the page once into an offscreen bitmap before the icon's position is read.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        EnrichmentDrawable icon = enrichmentIconOnPage(pdf, 0);
        // A tap on the upper part of the icon opens the enrichment: a chooser, then the images.
        tap(page, icon.getIconPosition().x + icon.getIconWidth() / 2f, icon.getIconPosition().y + 4);
        driver.settle(500);
        assertTrue(driver.texts().contains(home.getString(R.string.enrichmet_dialog_title)));
        ListView chooser = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // The chooser lists two entries, and the second opens the image viewer with one image in
        // its pager.
        assertEquals(2, chooser.getCount());
        chooser.performItemClick(chooser.getChildAt(1), 1, 0);
        driver.settle(500);
        Activity viewer = driver.follow();
        driver.settle(1000);
        assertTrue(viewer instanceof TWImageViewerActivity);
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) viewer.findViewById(R.id.imageViewPager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(find(pager, uk.co.senab.photoview.PhotoView.class) != null);
    }

    /** The enrichment icon that the reader placed on a page, as the PDF engine holds it. */
    private static EnrichmentDrawable enrichmentIconOnPage(PdfFragment pdf, int pageIndex) throws Exception {
        // Reads PdfFragment's private drawableProviders and document fields by reflection and asks
        // each provider for the page's drawables. Returns the first drawable of the first provider
        // that has any, cast to EnrichmentDrawable, or null when none has drawables.
        java.lang.reflect.Field providers = PdfFragment.class.getDeclaredField("drawableProviders");
        java.lang.reflect.Field document = PdfFragment.class.getDeclaredField("document");
        providers.setAccessible(true);
        document.setAccessible(true);
        for (PdfDrawableProvider provider : (List<PdfDrawableProvider>) providers.get(pdf)) {
            List<? extends PdfDrawable> drawables = provider.getDrawablesForPage(pdf.getContext(), (PdfDocument) document.get(pdf), pageIndex);
            if (drawables != null && !drawables.isEmpty()) {
                return (EnrichmentDrawable) drawables.get(0);
            }
        }
        return null;
    }

    private static void tap(View view, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, well under the long-press
        // timeout.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search, starting with the view itself. Returns the first instance of the
        // type, or null.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void drag(SeekBar bar, int position) {
        // Maps a slider position to an x inside the padded track. With left and right padding 10,
        // width 310 and max 3, position 2 gives 10 + 290 × 2 / 3 ≈ 203.3. The product is an int,
        // but dividing by a float keeps the fraction.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * position / (float) bar.getMax();
        long now = android.os.SystemClock.uptimeMillis();
        // A down and an up at that x, in the bar's vertical middle, move the thumb there.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }

    @SuppressWarnings("unchecked")
    private static <T> T find(FragmentManager manager, Class<T> type) {
        // Searches fragments in manager order, going into their children depth-first. Children are
        // searched only for fragments that are added.
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) {
                return (T) fragment;
            }
            T inner = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }
}
