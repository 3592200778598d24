/*
 * Lets the user choose a regio from a list fetched over the network and saves the choice to their
 * profile. onCreateView shows a message instead of the list if a download is running or there is
 * no connection; otherwise downloadRegios fills a single-choice list through TWRegioHelper's
 * listener. A row tap goes to saveSelectedRegio, which shows a progress dialog while
 * TWUserValidationHelper updates the profile. Both helpers report back through listeners, which
 * update preferences, analytics and the list.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioAdapter;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.analytics.XitiAnalyticsUtils;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.util.HashMap;
import java.util.List;

public class TWPreferenceRegioFragment extends PreferenceFragment {
    private static final String TAG = "TWPreferenceRegioFragment";

    /**
     * Assigned in onCreateView before downloadRegios runs, so both listener callbacks can reach
     * the list through this field.
     */
    private ListView regioListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout params from the XML are not applied
        // against the container.
        View view = inflater.inflate(R.layout.preferences_regio_layout, null);
        // PreferenceFragment expects its list to have the id android.R.id.list, so the layout must
        // keep that id.
        regioListView = ((ListView) view.findViewById(android.R.id.list));
        TextView txtHeaderRegio = (TextView) view.findViewById(R.id.txtHeaderRegio);
        TWApplication app = ((TWApplication) getActivity().getApplicationContext());

        // The busy check comes before the connectivity check; in either message case the list is
        // hidden and no request is made.
        if (app.isDownloading()) {
            regioListView.setVisibility(View.GONE);
            txtHeaderRegio.setVisibility(View.VISIBLE);
            txtHeaderRegio.setText(R.string.regio_download_busy);
        } else {
            boolean bConnected = TWUtils.haveNetworkConnection(getActivity());
            if (!bConnected) {
                regioListView.setVisibility(View.GONE);
                txtHeaderRegio.setVisibility(View.VISIBLE);
                txtHeaderRegio.setText(R.string.regio_nointernet);
            } else {
                txtHeaderRegio.setVisibility(View.GONE);
                //Launching call to download Regios.
                downloadRegios();
            }
        }

        return view;
    }

    /**
     * Sends category "Regio", action "Click", the given label and value 0.
     */
    public void fireTrackerEvent(String capture) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Regio", "Click", capture, 0);
    }

    private void downloadRegios() {
        TWRegioHelper helper = new TWRegioHelper(getActivity());
        helper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
            @Override
            public void onCompleted(final List<TWRegio> regios) {
                // Single choice mode makes each setItemChecked call replace any earlier check, so
                // at most one row is ever checked.
                TWRegioAdapter adapter = new TWRegioAdapter(getActivity(), true, regioListView);
                adapter.setData(regios);
                regioListView.setAdapter(adapter);
                regioListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

                regioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads the row from the adapter set above and casts it to TWRegio.
                        TWRegio selectedRegio = (TWRegio) regioListView.getItemAtPosition(position);
                        Log.d(TAG, "selectedRegio " + selectedRegio.getName());
                        saveSelectedRegio(selectedRegio);

                        //Add Tracking Action
                        TWPreferenceRegioFragment.this.fireTrackerEvent("RegioChange");
                    }
                });

                // restore previous selection
                for (TWRegio regio : regios) {
                    // The match ignores case. If two entries match, for example tokens "ab" and
                    // "AB" with "ab" stored, the later one is checked last and stays checked.
                    // indexOf returns the first element equal to the regio, so duplicate entries
                    // resolve to the first position.
                    if (regio.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(getActivity()))) {
                        regioListView.setItemChecked(regios.indexOf(regio), true);
                    }
                }
            }

            @Override
            public void onApiException(TWApiException e) {
                // The header text was already set to GONE, so a failed download leaves the screen
                // blank.
                regioListView.setVisibility(View.GONE);
            }
        });

        helper.downloadRegios();
    }

    private void saveSelectedRegio(final TWRegio regio) {
        // Dismissed in both listener callbacks, so it never outlives the request.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();

        TWUserValidationHelper validationHelper = new TWUserValidationHelper(getActivity());

        validationHelper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "complete!!");
                progressDialog.dismiss();
                // When the default token is in use, the stored token is left as it is; only the
                // name changes.
                if (!TWAppManager.getUseDefaultDownloadToken(getActivity())) {
                    TWPreferencesHelper.setDownloadToken(getActivity(), regio.getDownloadToken());
                }
                TWPreferencesHelper.setRegioName(getActivity(), regio.getName());
                if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
                    HashMap<String, Object> options = new HashMap<>();
                    options.put("tag", "menu");
                    // The event name is "Parametres_Edition_" followed by the region formatted
                    // from the regio's download token.
                    options.put("name", "Parametres_Edition_" + XitiAnalyticsUtils.formatRegion(regio.getDownloadToken(), getActivity()));
                    options.put("type", "action");
                    TWAnalyticsManager.getInstance(getActivity()).sendClick(options);
                }

                // Closes the host activity only after a successful update. On failure the screen
                // stays open with the previously saved row checked again.
                getActivity().finish();
            }

            @Override
            public void onApiException(TWApiException e) {
                progressDialog.dismiss();
                // The stored token is still the old value, because it is only written on success.
                // The loop therefore checks the previously saved row and unchecks all the others,
                // including the row the user just tapped.
                String token = TWPreferencesHelper.getDownloadToken(regioListView.getContext());
                for (int i = 0; i < regioListView.getCount(); i++) {
                    TWRegio item = (TWRegio) regioListView.getItemAtPosition(i);
                    regioListView.setItemChecked(i, item.getDownloadToken().equalsIgnoreCase(token));
                }
            }
        });

        // The regio name is written to preferences only once this update succeeds.
        // The result arrives through the listener set above.
        validationHelper.updateUserProfileWithRegio(regio);
    }
}
