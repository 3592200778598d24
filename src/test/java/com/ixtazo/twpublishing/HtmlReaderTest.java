package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

import com.ixtazo.twpublishing.ui.to.HtmlFragment;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class HtmlReaderTest {

    private final AppDriver driver = new AppDriver();

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        Context app = AppDriver.app();
        TWPreferencesHelper.setDownloadToken(app, "demo");
        TWPreferencesHelper.setRegioName(app, "01_National");
        TWPreferencesHelper.saveIntValue(app, 0, TWPreferencesHelper.UserPrefs.UD_PREFERED_READER);
        driver.launch();
        for (int i = 0; i < 10 && !(driver.current instanceof SideMenuMainActivity); i++) {
            driver.settle(1000);
            driver.follow();
        }
        System.out.println("== at " + driver.current + " " + driver.texts());
        SideMenuMainActivity home = (SideMenuMainActivity) driver.current;
        home.openOrDownloadContentPackage(1003, false);
        driver.settle(1000);
        System.out.println("== tap " + driver.tap("Download"));
        driver.settle(8000);
        System.out.println("== after " + driver.current + " " + driver.texts() + " toast " + AppDriver.latestToast());
        for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) driver.current).getSupportFragmentManager().getFragments()) {
            System.out.println("== fragment " + f);
            if (f instanceof HtmlFragment) System.out.println("== url " + shadowOf((WebView) f.getView().findViewById(com.ixtazo.twpublishing.R.id.htmlWebview)).getLastLoadedUrl());
        }
        driver.screenshot(new java.io.File("/tmp/jhtml/explore.png"));
    }
}
