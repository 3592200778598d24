/*
 * Manages two tablet landscape reading checkboxes, single page and double page. The code keeps
 * exactly one of them checked and mirrors the choice into the int "ReplicaPageMode", with 0 for
 * single page and 1 for double page. onCreate seeds a choice when neither box is checked. One
 * shared listener flips the other box and saves the mode. onResume re-applies the stored mode to
 * both boxes.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.constants.PreferredTabletReadingState;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

/**
 * Used for landscape reading preferences
 */
public class TWPreferenceLandscapeReadingFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_landscape_reading);

        boolean isTabletLandscapeReadingSinglePage = ((CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_single_page))).isChecked();

        boolean isTabletLandscapeReadingDoublePage = ((CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_double_page))).isChecked();

        // When neither box is checked, the choice comes from the app's tablet landscape reading
        // preference: SINGLE_PAGE gives mode 0 and any other value gives mode 1.
        if (!isTabletLandscapeReadingSinglePage && !isTabletLandscapeReadingDoublePage) {

            if (PreferredTabletReadingState.SINGLE_PAGE.toString().equals(TWAppManager.getTabletLandscapeReadingPref(getActivity()))) {
                TWPreferencesHelper.saveIntValue(getActivity(), 0, "ReplicaPageMode");
                ((CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_single_page))).setChecked(true);
            } else {
                TWPreferencesHelper.saveIntValue(getActivity(), 1, "ReplicaPageMode");
                ((CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_double_page))).setChecked(true);
            }

        }


        CheckBoxPreference checkboxSingelPage = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_single_page));
        checkboxSingelPage.setOnPreferenceChangeListener(checkboxChangeListener);

        CheckBoxPreference checkboxDoublePage = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_double_page));
        checkboxDoublePage.setOnPreferenceChangeListener(checkboxChangeListener);

    }

    /**
     * Shared by both boxes: checking single saves 0 and unchecks double, and unchecking single
     * saves 1 and checks double. The double box works the mirror way, so unchecking either box
     * always checks the other.
     */
    Preference.OnPreferenceChangeListener checkboxChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            Boolean isCheckboxChecked = (Boolean) newValue;

            // Boxes are told apart by key, so each key here must match the key of the box in the
            // XML.
            if (preference.getKey().equals(getString(R.string.pref_toggle_single_page))) {
                TWPreferencesHelper.saveIntValue(getActivity(), isCheckboxChecked ? 0 : 1, "ReplicaPageMode");
                ((CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_double_page))).setChecked(!isCheckboxChecked);
            } else {
                Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);
                TWPreferencesHelper.saveIntValue(getActivity(), isCheckboxChecked ? 1 : 0, "ReplicaPageMode");
                ((CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_single_page))).setChecked(!isCheckboxChecked);
            }
            // Returning true accepts the change, so the box that was clicked keeps its new state.
            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        // Only mode 1 shows double page; any other stored value, 0 included, shows single page.
        int currentPageMode = TWPreferencesHelper.getReplicaPageMode(getActivity());

        CheckBoxPreference checkboxSingelPage = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_single_page));
        CheckBoxPreference checkboxDoublePage = (CheckBoxPreference) getPreferenceManager().findPreference(getString(R.string.pref_toggle_double_page));
        // 1 is double page mode
        if (currentPageMode == 1) {
            checkboxDoublePage.setChecked(true);
            checkboxSingelPage.setChecked(false);
        } else {
            checkboxDoublePage.setChecked(false);
            checkboxSingelPage.setChecked(true);
        }

    }

    /**
     * Sends an analytics event with category "settings", action "Click", the given label and the
     * value 0.
     */
    public void fireTrackerEvent(String label){
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("settings", "Click", label, 0);
    }
}
