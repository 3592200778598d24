package com.ixtazo.twpublishing;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app from its LAUNCHER activity under Robolectric against the backend stand-in,
 * follows each activity that it starts, prints each screen's activity and visible texts and writes
 * a PNG of it under target/start/. Not a test (surefire's default includes don't match it):
 *   mvn -B test -Dtest='AppStart#phone'   or   -Dtest='AppStart#tablet'
 * -Dtaps="text;text" taps the views showing those texts, one per settled screen, in order;
 * "[home]" taps the action bar's home button, "hold:text" long-presses the view showing the text.
 * -DfreeDownloads=N sets the backend's free downloads for a new user.
 * "[launch]" starts the app again from its LAUNCHER activity, as a user reopening it; "[push]" delivers a
 * content-available push on Wi-Fi and prints the status reports that reached the backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @Config(qualifiers = AppDriver.PHONE)
    public void phone() throws Exception {
        run("phone");
    }

    @Test
    @Config(qualifiers = AppDriver.TABLET)
    public void tablet() throws Exception {
        run("tablet");
    }

    private void run(String device) throws Exception {
        String taps = System.getProperty("taps", "");
        String[] steps = taps.isEmpty() ? new String[0] : taps.split(";");
        AppDriver driver = new AppDriver();
        if (System.getProperty("freeDownloads") != null) {
            StartApplication.backend().getCatalogue().newUserFreeDownloads = Integer.getInteger("freeDownloads");
        }
        int screen = 0;
        report(driver, driver.launch(), device, screen++);
        int step = 0;
        for (int round = 0; round < 30; round++) {
            driver.settle(3000);
            Activity next = driver.follow();
            if (next != null) {
                report(driver, next, device, screen++);
                continue;
            }
            if (step >= steps.length) {
                break;
            }
            String s = steps[step];
            if ("[launch]".equals(s)) {
                step++;
                report(driver, driver.launch(), device, screen++);
                continue;
            }
            if ("[push]".equals(s)) {
                step++;
                push(driver);
                continue;
            }
            boolean done = true;
            if ("[home]".equals(s)) {
                driver.tapHomeButton();
            } else {
                done = s.startsWith("hold:") ? driver.hold(s.substring(5)) : driver.tap(s);
            }
            System.out.println("-- tap \"" + s + "\": " + (done ? "done" : "not found"));
            step++;
            driver.settle(3000);
            report(driver, driver.current, device, screen++);
        }
        System.out.println("== last toast: " + AppDriver.latestToast());
    }

    /** A content-available push as the GCM service delivers it, on Wi-Fi; runs the service that it starts. */
    @SuppressWarnings("unchecked")
    private static void push(AppDriver driver) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) AppDriver.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        int events = StartApplication.backend().getEvents().size();
        AppDriver.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(AppDriver.app().getPackageName())
                .putExtra("Content-Available", "1").putExtra("MessageId", "21"));
        driver.settle(1000);
        Intent service = shadowOf(AppDriver.app()).getNextStartedService();
        System.out.println("-- push: started " + service);
        if (service != null) {
            Robolectric.buildService((Class<? extends Service>) Class.forName(service.getComponent().getClassName()), service).create().startCommand(0, 1);
            driver.settle(10000);
        }
        for (String event : StartApplication.backend().getEvents().subList(events, StartApplication.backend().getEvents().size())) {
            if (event.startsWith("feedback ")) {
                System.out.println("== backend: " + event);
            }
        }
    }

    private static void report(AppDriver driver, Activity activity, String device, int screen) throws Exception {
        driver.settle(3000);
        System.out.println("== screen " + screen + " (" + device + "): " + activity.getClass().getName()
                + (activity.isFinishing() ? " [finishing]" : ""));
        for (String text : driver.texts()) {
            System.out.println("   | " + text.replace('\n', ' '));
        }
        File png = new File(System.getProperty("start.dir", "target/start"), device + "-" + screen + "-" + activity.getClass().getSimpleName() + ".png");
        driver.screenshot(png);
        System.out.println("   png: " + png);
    }
}
