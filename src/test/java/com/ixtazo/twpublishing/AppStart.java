package com.ixtazo.twpublishing;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app from its LAUNCHER activity under Robolectric against the backend stand-in,
 * follows each activity that it starts, prints each screen's activity and visible texts and writes
 * a PNG of it under target/start/. Not a test (surefire's default includes don't match it):
 *   mvn -B test -Dtest='AppStart#phone'   or   -Dtest='AppStart#tablet'
 * -Dtaps="text;text" taps the views showing those texts, one per settled screen, in order;
 * "[home]" taps the action bar's home button, "hold:text" long-presses the view showing the text.
 * -DfreeDownloads=N sets the backend's free downloads for a new user.
 * "[launch]" starts the app again from its LAUNCHER activity, as a user reopening it.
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
        System.out.println("== last toast: " + LoginTest.toast());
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
