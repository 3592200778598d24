/*
 * Shows the news, marketing and service notification checkboxes and loads each one's state from
 * stored settings. Each toggle is logged to Firebase, and also sent to the analytics manager when
 * that is enabled, then saved as a boolean under the checkbox's own key. The no-internet notice
 * screen is kept only when there is no network; otherwise it is removed from its category.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.HashMap;

public class TWPreferenceMessagesFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_messages);

        CheckBoxPreference newsCheckbox = (CheckBoxPreference) findPreference("news_alert");
        newsCheckbox.setOnPreferenceChangeListener(checkboxChangeListener);

        // The stored value is read with the same key that the listener saves to, so the loaded
        // state and the saved state stay tied to each box.
        newsCheckbox.setChecked(TWPreferencesHelper.getSettingsBooleanValue(getActivity(), "news_alert"));

        CheckBoxPreference marketingCheckbox = (CheckBoxPreference) findPreference("marketing_alert");
        marketingCheckbox.setOnPreferenceChangeListener(checkboxChangeListener);
        marketingCheckbox.setChecked(TWPreferencesHelper.getSettingsBooleanValue(getActivity(), "marketing_alert"));

        CheckBoxPreference serviceCheckbox = (CheckBoxPreference) findPreference("service_alert");
        serviceCheckbox.setOnPreferenceChangeListener(checkboxChangeListener);
        serviceCheckbox.setChecked(TWPreferencesHelper.getSettingsBooleanValue(getActivity(), "service_alert"));

        PreferenceCategory category = (PreferenceCategory) findPreference("key_category_berichten");
        PreferenceScreen berichtenScreen = (PreferenceScreen) findPreference("key_berichten");

        // Connectivity is checked only once, in onCreate: with no network the notice is retitled
        // and all three boxes are disabled, and with a network the notice is removed.
        if (!TWUtils.haveNetworkConnection(getActivity())) {
            berichtenScreen.setTitle(getResources().getString(R.string.nointernet));
            berichtenScreen.setSummary(getResources().getString(R.string.messages_nointernet));
            serviceCheckbox.setEnabled(false);
            newsCheckbox.setEnabled(false);
            marketingCheckbox.setEnabled(false);
        } else {
            category.removePreference(berichtenScreen);
        }

    }

    Preference.OnPreferenceChangeListener checkboxChangeListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);

            // Checkbox changes arrive as Boolean values, so this unboxing cast holds for every box
            // this listener is attached to.
            boolean newBooleanValue = (Boolean) newValue;

            // The action label depends on the new state, and the box title names which setting
            // changed.
            FirebaseManager.getInstance().logModifReglage((newBooleanValue ? "Autoriser les notifications" : "Refuser les notifications"), preference.getTitle().toString());

            if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                String type = "retrait";
                if (newBooleanValue) {
                    type = "ajout";
                }
                HashMap<String, Object> ind = new HashMap<>();
                ind.put("tag", "menu");
                // Unchecking "news_alert", for example, gives the event name
                // "Parametres_Alertes_retrait_news_alert".
                ind.put("name", "Parametres_Alertes_" + type + "_" + preference.getKey());
                ind.put("type", "action");
                TWAnalyticsManager.getInstance(getActivity()).sendClick(ind);
            }
            TWPreferencesHelper.saveBooleanValue(getActivity(), newBooleanValue, preference.getKey());
            // Returning true lets the checkbox keep its new state.
            return true;
        }
    };


    @Override
    public void onResume() {
        super.onResume();
    }
}
