/*
 * Robolectric test of the tablet settings screen, started directly without a launch. It checks
 * that the landscape page boxes and the stored replica page mode move together: mode 1 goes with
 * the spread box ticked and mode 0 with it unticked.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tablet's settings: the landscape reading mode that the replica reader follows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = AppDriver.TABLET)
public class SettingsTabletTest {

    @Test
    public void landscapeReadingModeFollowsTheTickedBox() {
        // Traced steps: tapping "Liggend lezen" stores 1 with the spread box ticked; "Eén pagina"
        // stores 0 and unticks it; tapping "Eén pagina" again stores 1 with only the spread box
        // ticked.
        AppDriver driver = new AppDriver();
        driver.start(new Intent(AppDriver.app(), TWPreferencesActivity.class));
        driver.settle(500);
        assertTrue(driver.tap("Liggend lezen"));
        driver.settle(500);
        // Looks for the preference fragment in the list container first and falls back to the
        // first fragment of the manager when none sits there.
        PreferenceFragment fragment = (PreferenceFragment) driver.current.getFragmentManager().findFragmentById(android.R.id.list_container) != null
                ? (PreferenceFragment) driver.current.getFragmentManager().findFragmentById(android.R.id.list_container)
                : (PreferenceFragment) driver.current.getFragmentManager().getFragments().get(0);
        // The boxes are held by key, so later checks read their live state after each tap.
        CheckBoxPreference single = (CheckBoxPreference) fragment.findPreference("pref_toggle_single_page");
        CheckBoxPreference spread = (CheckBoxPreference) fragment.findPreference("pref_toggle_double_page");
        System.out.println("== landscape: " + driver.texts());
        assertEquals(1, TWPreferencesHelper.getReplicaPageMode(AppDriver.app()));
        assertTrue(spread.isChecked());

        assertTrue(driver.tap("Eén pagina"));
        driver.settle(300);
        assertEquals(0, TWPreferencesHelper.getReplicaPageMode(AppDriver.app()));
        assertFalse(spread.isChecked());

        // Unticking the single page box ticks the spread box: the reader shows spreads again.
        assertTrue(driver.tap("Eén pagina"));
        driver.settle(300);
        assertTrue(spread.isChecked() && !single.isChecked());
        assertEquals(1, TWPreferencesHelper.getReplicaPageMode(AppDriver.app()));
    }
}
