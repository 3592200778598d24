package com.ixtazo.twpublishing;

import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.robolectric.shadows.ShadowStatFs;

import publisher.PublisherBackend;

/**
 * The app's own TWApplication, started against the backend stand-in: the stand-in is brought up on
 * 127.0.0.1 first and the app is pointed at it through its own settings, UD_APIURL and the status
 * reports' UD_NOTIFICATION_QUEUE_URL.
 */
public class StartApplication extends TWApplication {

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
}
