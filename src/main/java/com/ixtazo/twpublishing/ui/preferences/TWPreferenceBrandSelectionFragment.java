/*
 * A settings fragment with only base PreferenceFragment setup: it loads no preference XML and adds
 * no entries.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Fragment responsible for brand selection preference
 */
public class TWPreferenceBrandSelectionFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
