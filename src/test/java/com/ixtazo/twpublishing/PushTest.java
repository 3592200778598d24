package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.NewsstandService;
import com.ixtazo.twpublishing.ui.to.SideMenuMainPhoneActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/**
 * Push: the device token from the start reaches the backend; a push broadcast (as the GCM service
 * delivers it to C2DMBroadcastReceiver) shows an alert that opens home, or starts NewsstandService,
 * which downloads the newest edition in the background.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.PHONE, shadows = PageLoadingWebView.class)
public class PushTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void logs() {
        ShadowLog.stream = System.out;
    }

    @Test
    public void explore() throws Exception {
        startAndChooseRegion();
        System.out.println("EVENTS " + StartApplication.backend().getEvents());
        onWifi(true);
        deliver(push().putExtra("Content-Available", "1").putExtra("MessageId", "8"));
        Intent service = shadowOf(AppDriver.app()).getNextStartedService();
        System.out.println("SERVICE " + service);
        Robolectric.buildService(NewsstandService.class, service).create().startCommand(0, 1);
        driver.settle(15000);
        System.out.println("NOTIFS " + notifications());
        for (Notification n : notifications()) {
            System.out.println("N " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(1001, AppDriver.app());
        System.out.println("CP " + cp + " " + (cp == null ? null : cp.getContentPackageDownloaded()));
        System.out.println("EVENTS " + StartApplication.backend().getEvents());
        System.out.println("REQS " + StartApplication.backend().getRequestLog());
    }

    private void startAndChooseRegion() {
        driver.launch();
        driver.settle(3000);
        driver.follow();
        driver.settle(2000);
        driver.tap("National");
        driver.settle(1000);
        driver.tap("Verder");
        driver.settle(4000);
    }

    private static Intent push() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(AppDriver.app().getPackageName());
    }

    private static void deliver(Intent broadcast) {
        AppDriver.app().sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    private static void onWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }
}
