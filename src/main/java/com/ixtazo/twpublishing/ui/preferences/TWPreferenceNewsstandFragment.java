/*
 * Shows the newsstand status and one enable checkbox. The summaries report whether Wi-Fi is
 * connected and whether TWDownloadHelper allows downloads, and both are checked once in onCreate.
 * The checkbox can be changed only when both conditions hold. Its checked state is read from and
 * saved through TWPreferencesHelper's newsstand setting.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

public class TWPreferenceNewsstandFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_newsstand);

        boolean connectedToWifi = TWUtils.haveWifiNetworkConnection(getActivity());
        // The download check decides the subscription summary below and helps decide whether the
        // checkbox is enabled.
        boolean loggedIn = TWDownloadHelper.isAbleToDownload(getActivity());

        PreferenceScreen newsstandWifiCheckBox = (PreferenceScreen) findPreference("key_newsstand_wifi");
        if (connectedToWifi) {
            newsstandWifiCheckBox.setSummary(getResources().getString(R.string.preferences_newsstand_wifi_on));
        } else {
            newsstandWifiCheckBox.setSummary(getResources().getString(R.string.preferences_newsstand_wifi_off));
        }

        PreferenceScreen newsstandSubscriptionCheckBox = (PreferenceScreen) findPreference("key_newsstand_subscription");
        if (loggedIn) {
            newsstandSubscriptionCheckBox.setSummary(getResources().getString(R.string.preferences_newsstand_subscription_on));
        } else {
            newsstandSubscriptionCheckBox.setSummary(getResources().getString(R.string.preferences_newsstand_subscription_off));
        }

        CheckBoxPreference serviceCheckbox = (CheckBoxPreference) findPreference("key_newsstand_enabled");

        //Get statues from preferences manager
        boolean isNewsstandManuallyDisabled = TWPreferencesHelper.isNewsstandSettingEnabled(getActivity());

        // Both conditions are needed: a device that can download but is on mobile data, for
        // example, gets a disabled checkbox.
        if (loggedIn && connectedToWifi) {

            serviceCheckbox.setEnabled(true);

        } else {
            serviceCheckbox.setEnabled(false);
        }

        //get status from preference manager
        serviceCheckbox.setChecked(isNewsstandManuallyDisabled);

        serviceCheckbox.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Saved through the dedicated newsstand setter rather than by key; returning true
                // lets the box take its new state.
                TWPreferencesHelper.saveNewsstandSettingValue(getActivity(), (Boolean) newValue);
                return true;
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
