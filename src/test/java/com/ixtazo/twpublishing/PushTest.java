/*
 * Exercises push handling end to end. Broadcasts are sent with the app's package and the main
 * looper is drained. The tests then read Robolectric's records of notifications, started services
 * and log lines alongside the backend's events. A service that a broadcast starts is only
 * recorded, so a test that needs the download builds NewsstandService itself from the recorded
 * intent. Connectivity is set through the shadow ConnectivityManager, and @After gives background
 * start-up work time to end.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Push: the device token from the start reaches the backend; a push broadcast (as the GCM service
 * delivers it to C2DMBroadcastReceiver) shows an alert that opens home, or starts NewsstandService,
 * which downloads the newest edition in the background. Runs with the analytics tests' web view
 * (same sandbox), away from other tests' left-over background work.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.PHONE, shadows = PageLoadingWebView.class)
public class PushTest {

    private final AppDriver driver = new AppDriver();

    /** Lets the app's start-up work end before the next test: a background task cut off here would block the next ones. */
    @After
    public void letBackgroundWorkEnd() {
        driver.settle(3000);
    }

    @Test
    public void startAndRegistrationBroadcastSendTheDeviceTokenToTheBackend() {
        driver.launch();
        // Six seconds lets the start register the device token and report it before it is read
        // from preferences.
        driver.settle(6000);
        int userId = TWPreferencesHelper.getIntvalue(AppDriver.app(), "UD_USER_ID");
        String token = TWPreferencesHelper.getRegistrationDeviceToken(AppDriver.app());
        assertNotNull(token);
        // The backend logs each token report as devicetoken, the user id and the token, separated
        // by spaces.
        assertTrue(StartApplication.backend().getEvents().contains("devicetoken " + userId + " " + token));

        // A registration broadcast with a new id must replace the stored token and send it again
        // for the same user.
        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(AppDriver.app().getPackageName())
                .putExtra("registration_id", "c2dm-token-7"));
        driver.settle(1000);
        assertEquals("c2dm-token-7", TWPreferencesHelper.getRegistrationDeviceToken(AppDriver.app()));
        assertTrue(StartApplication.backend().getEvents().contains("devicetoken " + userId + " c2dm-token-7"));
    }

    @Test
    public void alertPushShowsANotificationThatOpensHome() {
        // This test never launches the app: the receiver alone builds the notification from the
        // push extras.
        deliver(push().putExtra("Alert", "Harbour reopens after storm").putExtra("MessageId", "11").putExtra("mt", "1"));

        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        assertEquals("Harbour reopens after storm", String.valueOf(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The notification's PendingIntent is not fired; its saved intent is read and started
        // directly.
        Intent opens = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(SideMenuMainPhoneActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("Harbour reopens after storm", opens.getStringExtra(C2DMBroadcastReceiver.EXTRA_NOTIFICATION_TITLE));
        Activity home = driver.start(opens);
        driver.settle(1000);
        assertFalse(home.isFinishing());
    }

    @Test
    public void alertPushIsDroppedWhenExpiredOrItsAlertsAreOff() {
        // An expiration time in the past drops the push, and one far in the future lets it show.
        deliver(push().putExtra("Alert", "Old news").putExtra("MessageId", "12").putExtra("mt", "1")
                .putExtra("utcExpiration", "01/01/2020 10:00:00"));
        assertEquals(0, notifications().size());

        deliver(push().putExtra("Alert", "Still news").putExtra("MessageId", "13").putExtra("mt", "1")
                .putExtra("utcExpiration", "01/01/2099 10:00:00"));
        assertEquals(1, notifications().size());

        // With news_alert off, the mt 1 push is dropped and the mt 2 push still shows. One earlier
        // notification plus Service news makes 2, with Service news second.
        TWPreferencesHelper.saveBooleanValue(AppDriver.app(), false, "news_alert");
        deliver(push().putExtra("Alert", "Publisher news").putExtra("MessageId", "14").putExtra("mt", "1"));
        deliver(push().putExtra("Alert", "Service news").putExtra("MessageId", "15").putExtra("mt", "2"));
        assertEquals(2, notifications().size());
        assertEquals("Service news", String.valueOf(notifications().get(1).extras.getCharSequence(Notification.EXTRA_TEXT)));
    }

    @Test
    public void contentAvailablePushDownloadsTheNewestEditionInTheBackground() {
        startAndChooseRegion();
        onWifi(true);

        int eventsBefore = StartApplication.backend().getEvents().size();
        deliver(push().putExtra("Content-Available", "1").putExtra("MessageId", "21"));
        // The receiver's service start is recorded, not run, and the intent it used is taken from
        // the shadow application.
        Intent service = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(NewsstandService.class.getName(), service.getComponent().getClassName());
        // Creates the service with that intent and calls onStartCommand with flags 0 and start id
        // 1.
        Robolectric.buildService(NewsstandService.class, service).create().startCommand(0, 1);
        // Ten seconds of app time for the background download and its notifications.
        driver.settle(10000);

        ContentPackage edition = ContentPackageHelper.contentPackageForContentPackageId(1001, AppDriver.app());
        assertTrue(edition.getContentPackageDownloaded());
        assertEquals(1001, TWPreferencesHelper.getNewsstandCompletedContentPackageID(AppDriver.app()));
        assertTrue(titles().contains(AppDriver.app().getString(R.string.notification_newsstand_title)));
        assertTrue(titles().contains(AppDriver.app().getString(R.string.notification_newsstand_complete)));

        // Every status report that the receiver and the service sent reached the backend.
        List<String> reports = new ArrayList<>();
        // Only events after eventsBefore count, which leaves out reports sent during the start.
        for (String event : StartApplication.backend().getEvents().subList(eventsBefore, StartApplication.backend().getEvents().size())) {
            if (event.startsWith("feedback ")) {
                reports.add(event);
            }
        }
        int sent = 0;
        // Counts TWUtils log lines that begin with TWStatusReporter.reportStatus, one for each
        // report the app logged as sent.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TWUtils")) {
            sent += item.msg != null && item.msg.startsWith("TWStatusReporter.reportStatus") ? 1 : 0;
        }
        String token = TWPreferencesHelper.getRegistrationDeviceToken(AppDriver.app());
        System.out.println("== reports: " + reports);
        assertTrue(reports.contains("feedback " + token + " 21 100") && reports.contains("feedback " + token + " 21 800"));
        // Equal counts mean each logged report reached the backend, with none lost or doubled.
        assertEquals(sent, reports.size());
    }

    @Test
    public void contentAvailablePushWithoutMessageIdStillStartsTheNewsstandService() {
        deliver(push().putExtra("Content-Available", "1"));
        Intent service = shadowOf(AppDriver.app()).getNextStartedService();
        assertEquals(NewsstandService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void newsstandFailsWithoutWifiOrWhenSwitchedOff() {
        driver.launch();
        driver.settle(3000);
        onWifi(false);
        // On a mobile network the service must stop itself and log its status. The stored
        // completed id stays at -1, so no edition was completed.
        NewsstandService service = Robolectric.buildService(NewsstandService.class).create().startCommand(0, 1).get();
        driver.settle(500);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(logged("TWUtils", "status: 10171"));
        assertEquals(-1, TWPreferencesHelper.getNewsstandCompletedContentPackageID(AppDriver.app()));

        onWifi(true);
        // Wifi is on but the newsstand setting is off. This gives another self-stop with a
        // different status, and start id 2 marks a second start command.
        TWPreferencesHelper.saveNewsstandSettingValue(AppDriver.app(), false);
        service = Robolectric.buildService(NewsstandService.class).create().startCommand(0, 2).get();
        driver.settle(500);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(logged("TWUtils", "status: 10061"));
    }

    /**
     * A shorter form of LoginTest.toHome with fixed waits, which does not check the tap results.
     */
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
        // A RECEIVE action aimed at the app's own package, as push messages arrive.
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(AppDriver.app().getPackageName());
    }

    private static void deliver(Intent broadcast) {
        AppDriver.app().sendBroadcast(broadcast);
        // Idling the main looper runs the receiver, and anything it posts, before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (Notification notification : notifications()) {
            titles.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
        }
        return titles;
    }

    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // True when any message under the tag contains the text; null messages are skipped.
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification posted so far, as recorded by the shadow NotificationManager.
        return shadowOf(nm).getAllNotifications();
    }

    private static void onWifi(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected one of type wifi or mobile.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }
}
