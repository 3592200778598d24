/*
 * Builds the readability settings screen with a font size list and a page quality list. onCreate
 * loads a tablet or phone preference layout. onResume selects the stored font size in the list and
 * attaches the listeners. Each change is sent to analytics when that is enabled, saved as an int
 * under the preference's key, and shown as the new summary. A font size change also broadcasts
 * UPDATE_FONT_SIZE so that other components can react to the new size.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.HashMap;

public class TWPreferenceFontSizeFragment extends PreferenceFragment {
    /**
     * Action string of the broadcast sent after each font size change; a receiver must filter on
     * this exact string to hear it.
     */
    public static final String UPDATE_FONT_SIZE = "com.ixtazo.twpublishing.ui.preferences.TWPreferenceFontSizeFragment.UPDATE_FONT_SIZE";
    /**
     * Value strings of the font size list for the current device type; empty until onResume fills
     * it, and refilled on every resume.
     */
    String[] sizeValues = new String[]{};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same device check in onResume picks the matching values array, so both layouts must
        // define the "pref_fontsize" list.
        if (TWUtils.isTablet(getActivity())) {
            addPreferencesFromResource(R.xml.preferences_leesbaarheid);
        } else {
            addPreferencesFromResource(R.xml.preferences_leesbaarheid_phone);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so the selected size is re-read from storage each time the
        // screen is shown again.
        ListPreference listPref = (ListPreference) findPreference("pref_fontsize");
        if (listPref != null) {

            int selectedValue = 0;
            if (TWUtils.isTablet(getActivity())) {
                sizeValues = getResources().getStringArray(R.array.pref_lettergrootte_tablet_values);
                selectedValue = TWPreferencesHelper.getFontSizeTablet(getActivity());
            } else {
                sizeValues = getResources().getStringArray(R.array.pref_lettergrootte_values);
                selectedValue = TWPreferencesHelper.getFontSize(getActivity());
            }

            // Index 1 is the fallback when the stored size matches no value: with values
            // {"12","14","16"} and a stored 18, the loop never breaks and "14" stays selected.
            int selectedIndex = 1;
            if (sizeValues != null && sizeValues.length > 0) {
                for (int i = 0; i < sizeValues.length; i++) {
                    String s = sizeValues[i];
                    // Matching is on the decimal text of the stored int, so a stored 14 matches
                    // "14" but would not match "014".
                    if (s != null && s.equalsIgnoreCase(String.valueOf(selectedValue))) {
                        selectedIndex = i;
                        break;
                    }
                }
            }

            // The values array comes from resources while the list's own entry values come from
            // the XML, so the index is applied only when it fits the list.
            if (selectedIndex < listPref.getEntryValues().length) {
                listPref.setValueIndex(selectedIndex);
            }

            listPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {

                    // Returning false leaves the default click handling in place, so the selection
                    // dialog still opens after the event is logged.
                    FirebaseManager.getInstance().logScreenSettings("Lisibilite", listPref.getTitle().toString());

                    return false;
                }
            });
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {



                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);
                    if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                        HashMap<String, Object> ind = new HashMap<>();
                        ind.put("tag", "menu");
                        ind.put("name", "Parametres_Lisibilite_Taille_" + newValue);
                        ind.put("type", "action");
                        TWAnalyticsManager.getInstance(getActivity()).sendClick(ind);
                    }
                    // Entry values must be integer strings, because Integer.valueOf parses the new
                    // value before it is saved under "pref_fontsize".
                    TWPreferencesHelper.saveIntValue(getActivity(), Integer.valueOf((String) newValue), preference.getKey());
                    // The label comes from the entry at the new value's index, so the new value
                    // must be one of the list's entry values.
                    listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(newValue.toString())]);


                    // The broadcast is sent after the save, so a receiver that reads the stored
                    // size gets the new one.
                    Intent i = new Intent(UPDATE_FONT_SIZE);
                    getActivity().sendBroadcast(i);

                    // Returning true accepts the change, so the list also records the new value as
                    // its own.
                    return true;
                }
            });
            // getEntry is null while no value is selected; in that case the summary is left as it
            // was.
            if (listPref.getEntry() != null) {
                listPref.setSummary(listPref.getEntry().toString());
            }
        }

        // The quality list is handled outside the font size null check, so it is expected in both
        // layouts.
        final ListPreference qualityPref = (ListPreference) findPreference("pref_pagequality");
        qualityPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                FirebaseManager.getInstance().logScreenSettings("Lisibilite", qualityPref.getTitle().toString());

                return false;
            }
        });
        qualityPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);

                if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                    String name = "";
                    int nameInt = Integer.valueOf((String) newValue);
                    // Stored values 0, 1 and 2 map to analytics labels; any other value leaves the
                    // name empty, and the event name then ends in "Qualite_".
                    switch (nameInt) {
                        case 0:
                            name = "Faible";
                            break;
                        case 1:
                            name = "Normal";
                            break;
                        case 2:
                            name = "Elevé";
                            break;
                    }

                    Log.d("Settings", "Changed: " + preference.getKey() + ", value: " + name);
                    HashMap<String, Object> ind = new HashMap<>();
                    ind.put("tag", "menu");
                    ind.put("name", "Parametres_Lisibilite_Qualite_" + name);
                    ind.put("type", "action");
                    TWAnalyticsManager.getInstance(getActivity()).sendClick(ind);
                }
                // Saved the same way as the font size, but no broadcast follows a quality change.
                TWPreferencesHelper.saveIntValue(getActivity(), Integer.valueOf((String) newValue), preference.getKey());
                qualityPref.setSummary(qualityPref.getEntries()[qualityPref.findIndexOfValue(newValue.toString())]);
                return true;
            }
        });
        qualityPref.setSummary(qualityPref.getEntry().toString());
    }
}
