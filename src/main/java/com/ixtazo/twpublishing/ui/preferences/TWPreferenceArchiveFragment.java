/*
 * Shows the archive period as a list setting. On each resume it attaches click and change
 * listeners and sets the summary to the stored count, such as "1 day" or "7 days". A change is
 * logged to Firebase and, when enabled, to TWAnalyticsManager. It is then saved as an int through
 * TWPreferencesHelper, and the summary is rewritten.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.HashMap;

/**
 * Fragment configuring the archive period of the application
 */
public class TWPreferenceArchiveFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_archief);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listeners are set again on every resume, replacing the ones from earlier resumes.
        final ListPreference listPref = (ListPreference) findPreference("pref_archive");
        listPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                FirebaseManager.getInstance().logScreenSettings("Archives", listPref.getTitle().toString());
                return false;
            }
        });

        listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);

                // Analytics
                FirebaseManager.getInstance().logModifReglage("Changement période d'archivage", listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())].toString());
                if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                    HashMap<String, Object> analyticsMap = new HashMap<String, Object>();
                    analyticsMap.put("tag", "menu");
                    analyticsMap.put("name", "Parametres_Archives_" + newValue);
                    analyticsMap.put("type", "action");
                    TWAnalyticsManager.getInstance(getActivity()).sendClick(analyticsMap);
                }

                // Save int value
                int newArchiveValue = Integer.valueOf((String) newValue);
                TWPreferencesHelper.saveIntValue(getActivity(), newArchiveValue, preference.getKey());

                // Update summary
                if (newArchiveValue == 1) {
                    preference.setSummary(newArchiveValue + " " + getString(R.string.day));
                } else {
                    preference.setSummary(newArchiveValue + " " + getString(R.string.days));
                }
                // Returning true lets the ListPreference accept the new value.
                return true;
            }
        });

        // Init summary
        int value = TWPreferencesHelper.getArchiveIntValue(getActivity(), "pref_archive");
        if (value == 1) {
            listPref.setSummary(value + " " + getString(R.string.day));
        } else {
            listPref.setSummary(value + " " + getString(R.string.days));
        }
    }

}
