package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class ArticleLightBoxTest {

    private final AppDriver driver = new AppDriver();

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Context app = AppDriver.app();
        TWPreferencesHelper.setDownloadToken(app, "demo");
        TWPreferencesHelper.setRegioName(app, "01_National");
        TWPreferencesHelper.saveIntValue(app, 1, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        DownloadTest.openSessionAndList(driver, "demo");
        System.out.println("== dl " + DownloadTest.download(driver, 1001));
        android.content.Intent intent = new android.content.Intent(app, com.ixtazo.twpublishing.ui.hybrid.TWArticleLightBoxActivity.class);
        intent.putExtra("contentID", 2001012);
        intent.putExtra("publicationPageID", 200101L);
        intent.putExtra("publicationID", 2001L);
        driver.start(intent);
        Activity box = driver.current;
        driver.settle(3000);
        System.out.println("== box " + box + " " + driver.texts());
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) box.findViewById(com.ixtazo.twpublishing.R.id.view_pager);
        System.out.println("== current " + pager.getCurrentItem() + " count " + pager.getChildCount());
        for (int i = 0; i < pager.getChildCount(); i++) System.out.println("== page " + i + " " + shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data);
        System.out.println("== fwd " + box.findViewById(com.ixtazo.twpublishing.R.id.buttonForward).performClick());
        box.findViewById(com.ixtazo.twpublishing.R.id.buttonFontChange).performClick();
        driver.settle(2000);
        System.out.println("== current " + pager.getCurrentItem() + " texts " + driver.texts());
        for (int i = 0; i < pager.getChildCount(); i++) System.out.println("== page " + i + " " + shadowOf((WebView) pager.getChildAt(i)).getLastLoadDataWithBaseURL().data.replaceAll("(?s).*font-size", "font-size").substring(0, 40));
        driver.screenshot(new java.io.File("/tmp/jhtml/box.png"));
    }

    static void dump(View v, String indent) {
        String extra = "";
        if (v instanceof WebView) {
            extra = " url=" + shadowOf((WebView) v).getLastLoadedUrl() + " data=" + shadowOf((WebView) v).getLastLoadDataWithBaseURL();
            if (shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) extra += " DATA=" + shadowOf((WebView) v).getLastLoadDataWithBaseURL().data;
        }
        System.out.println("== " + indent + v.getClass().getSimpleName() + " id=" + v.getId() + " vis=" + v.getVisibility() + extra);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
