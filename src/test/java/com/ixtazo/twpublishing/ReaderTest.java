package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.pspdfkit.ui.PdfFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void componentOpensTwoPagesAndReportsPageChanges() throws Exception {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ReplicaReaderComponentFragment component = ReplicaReaderComponent.Companion.getInstance().newReader();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, component).commitNow();
        final List<String> events = new ArrayList<>();
        ReplicaReaderComponentFragment.Controller controller = new ReplicaReaderComponentFragment.Controller() {
            @Override
            public void onDocumentLoaded() {
                events.add("loaded");
            }

            @Override
            public void onPageIndexOpened(int page) {
                events.add("page " + page);
            }
        };
        controller.control(component);

        List<Uri> pages = new ArrayList<>();
        File dir = new File(host.getFilesDir(), "publication_2005");
        dir.mkdirs();
        for (int i = 0; i < 2; i++) {
            File page = new File(dir, "Pdf-20050" + (i + 1) + ".pdf");
            Files.write(page.toPath(), Media.pagePdf(StartApplication.backend().getCatalogue().publication(2005), i));
            pages.add(Uri.fromFile(page));
        }
        JSONObject data = new JSONObject().put("width", 1200).put("height", 1700);
        controller.displayPublication(pages, ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE, 0,
                new HashMap<String, Bitmap>(), new HashMap<Integer, Object>(), data, false);
        driver.settle(500);

        PdfFragment pdf = (PdfFragment) component.getChildFragmentManager().findFragmentById(be.minolix.pdfreader.R.id.fragment);
        assertEquals("[loaded]", events.toString());
        controller.openPage(1);
        driver.settle(200);

        assertEquals(1, controller.getCurrentPage());
        assertEquals(1, pdf.getPageIndex());
        assertEquals("[loaded, page 1]", events.toString());
        assertEquals(ReplicaReaderComponentFragment.Controller.PageMode.SINGLE_PAGE, controller.getPageMode());
        assertTrue(pdf.getView().isShown());
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void explore() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DownloadTest.openSessionAndList(driver, "demo");
        com.ixtazo.twpublishing.utils.TWPreferencesHelper.saveIntValue(AppDriver.app(), 1, com.ixtazo.twpublishing.utils.TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        android.content.Intent intent = new android.content.Intent(AppDriver.app(), com.ixtazo.twpublishing.ui.to.SideMenuMainActivity.class);
        driver.start(intent);
        driver.settle(3000);
        System.out.println("TEXTS1 " + driver.texts());
        driver.screenshot(new File("/tmp/jread-shot1.png"));
    }
}
