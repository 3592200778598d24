package com.ixtazo.twpublishing;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Method;
import java.util.concurrent.ThreadPoolExecutor;

import publisher.PublisherBackend;

/**
 * The app's own TWApplication, started against the backend stand-in: the stand-in is brought up on
 * 127.0.0.1 first and the app is pointed at it through its own settings, UD_APIURL and the status
 * reports' UD_NOTIFICATION_QUEUE_URL.
 * After each test the main looper runs until the app's AsyncTasks have ended: their requests (AQuery's
 * sync) finish on the main looper, and one left waiting when the next test resets the looper would
 * hold the process-wide serial executor, and so every later test's tasks, for minutes.
 */
public class StartApplication extends TWApplication implements TestLifecycleApplication {

    private static PublisherBackend backend;

    public static synchronized PublisherBackend backend() {
        if (backend == null) {
            try {
                backend = new PublisherBackend();
                backend.start();
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
        return backend;
    }

    @Override
    public void onCreate() {
        TWPreferencesHelper.saveStringValue(this, backend().getBaseUrl(), "UD_APIURL");
        TWPreferencesHelper.saveStringValue(this, backend().getBaseUrl() + "MessageService/web/NewsstandFeedback/", "UD_NOTIFICATION_QUEUE_URL");
        // The device's storage: 1 GB free (Robolectric reports none unless told).
        ShadowStatFs.registerStats(getExternalFilesDir(null), 262144, 262144, 262144);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 60000;
        try {
            while (tasks.getActiveCount() > 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (InterruptedException | RuntimeException e) {
            System.out.println("after " + method.getName() + ": " + e);
        }
    }
}
