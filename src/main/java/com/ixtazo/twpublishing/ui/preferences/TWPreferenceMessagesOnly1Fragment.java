/*
 * A single "all_alerts" checkbox controls every notification setting. A toggle is sent to the
 * analytics manager when that is enabled, then the same boolean is saved under all_alerts and
 * under the marketing_alert, news_alert and service_alert keys. Without a network the no-internet
 * notice is shown and the box is disabled; with a network the notice is removed.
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
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.HashMap;

public class TWPreferenceMessagesOnly1Fragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_messages_only1);

		CheckBoxPreference newsCheckbox = (CheckBoxPreference) findPreference("all_alerts");
		newsCheckbox.setOnPreferenceChangeListener(checkboxChangeListener);
		// The box shows only the stored all_alerts value, not the three separate alert keys.
		newsCheckbox.setChecked(TWPreferencesHelper.getSettingsBooleanValue(getActivity(), "all_alerts"));


		PreferenceCategory category = (PreferenceCategory) findPreference("key_category_berichten");
		PreferenceScreen berichtenScreen = (PreferenceScreen) findPreference("key_berichten");
		
		// Connectivity is checked once, in onCreate, so a change in connection is seen only when
		// the fragment is created again.
		if (!TWUtils.haveNetworkConnection(getActivity())) {
			berichtenScreen.setTitle(getResources().getString(R.string.nointernet));
			berichtenScreen.setSummary(getResources().getString(R.string.messages_nointernet));
			newsCheckbox.setEnabled(false);
		} else {
			category.removePreference(berichtenScreen);
		}

	}

	Preference.OnPreferenceChangeListener checkboxChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			Log.e("Settings", "Changed: " + preference.getKey() + ", value: " + newValue);

			boolean newBooleanValue = (Boolean) newValue;

			if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
				String type = "retrait";
				if (newBooleanValue) {
					type = "ajout";
				}
				HashMap<String, Object> ind = new HashMap<String, Object>();
				ind.put("tag", "menu");
				// Checking the box, for example, gives the event name
				// "Parametres_Alertes_ajout_all_alerts".
				ind.put("name", "Parametres_Alertes_" + type + "_" + preference.getKey());
				ind.put("type", "action");
				TWAnalyticsManager.getInstance(getActivity()).sendClick(ind);
			}
			TWPreferencesHelper.saveBooleanValue(getActivity(), newBooleanValue, preference.getKey());
			// The value is copied to the three keys used by the separate per-type screen, so one
			// toggle sets every alert type to the same state.
			TWPreferencesHelper.saveBooleanValue(getActivity(), newBooleanValue, "marketing_alert");
			TWPreferencesHelper.saveBooleanValue(getActivity(), newBooleanValue, "news_alert");
			TWPreferencesHelper.saveBooleanValue(getActivity(), newBooleanValue, "service_alert");
			return true;
		}
	};


	@Override
	public void onResume() {
		super.onResume();
	}
}
