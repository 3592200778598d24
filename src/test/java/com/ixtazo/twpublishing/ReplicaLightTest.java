package com.ixtazo.twpublishing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixtazo.twpublishing.api.TWSpeedDetectionHelper;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.Map;

/**
 * Replica-light mode: the speed detection settings come from the backend's profile values
 * (TWSpeedDetectionHelper); while a replica edition downloads, ReplicaLightController counts the
 * bytes the downloads report per time window and, when they come in slower than the setting, asks
 * on the home screen whether to continue with the light edition.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class ReplicaLightTest {

    private final AppDriver driver = new AppDriver();

    @Test
    public void slowDownloadOffersTheLightEditionOnlyWhenTheBackendAsksForIt() throws Exception {
        Context app = AppDriver.app();
        driver.launchHome();
        ReplicaLightController controller = ReplicaLightController.getInstance();

        // The backend's tablet setting (AndroidUseReplicaLight 0): no measurement at all.
        assertFalse(downloadIsSlow(controller, "1001", 1000));

        List<Map<String, String>> setting = StartApplication.backend().getCatalogue().profileValues.get("AndroidTabletSpeedDetection");
        try {
            value(setting, "AndroidUseReplicaLight", "1");
            value(setting, "AndroidConnectionTimeIntervalSeconds", "1");
            new TWSpeedDetectionHelper(app).getSpeedDetection();
            for (int i = 0; i < 20 && !TWPreferencesHelper.getReplicaLight(app).getAndroidUseReplicaLight(); i++) {
                driver.settle(250);
            }
            assertTrue(TWPreferencesHelper.getReplicaLight(app).getAndroidUseReplicaLight());

            // 512 kbit/s: 100 kB in a 1 s window is fast enough, 1 kB is not.
            assertFalse(downloadIsSlow(controller, "1002", 100000));
            assertFalse(driver.texts().contains(app.getString(R.string.replica_download_in_light_mode)));

            assertTrue(downloadIsSlow(controller, "1001", 1000));
            driver.settle(500);
            assertTrue(driver.texts().contains(app.getString(R.string.replica_download_in_light_mode)));
            assertTrue(driver.tap(app.getString(R.string.replica_yes)));
            driver.settle(200);
            assertTrue(controller.getLight());
            assertTrue(controller.isInLightMode("1001"));
            assertFalse(controller.isInLightMode("1002"));
            controller.stop("1001");
        } finally {
            value(setting, "AndroidUseReplicaLight", "0");
            value(setting, "AndroidConnectionTimeIntervalSeconds", "30");
        }
    }

    /** Starts a download's measurement, reports two chunks of the given size over 1.2 s and tells whether it was too slow. */
    private boolean downloadIsSlow(ReplicaLightController controller, String contentPackageId, int chunk) throws Exception {
        controller.start(contentPackageId);
        controller.registerDownloadedDataSize(chunk);
        Thread.sleep(1200);
        driver.settle(1200);
        controller.registerDownloadedDataSize(chunk);
        return controller.isBadConnection();
    }

    private static void value(List<Map<String, String>> rows, String description, String value) {
        for (Map<String, String> row : rows) {
            if (description.equals(row.get("Description"))) {
                row.put("Value", value);
            }
        }
    }
}
