package com.ixtazo.twpublishing.ui.phone;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.ixtazo.twpublishing.view.TWToast;

import java.util.HashMap;
import java.util.List;

/**
 * Fragment design for phone view which allow the user to choose his desired regio.
 * At the creation of the fragment, it will try to download the list of regios via [TWRegioHelper]
 * It populates the list via TWRegioAdapter.
 * On click on a given regio, the fragment will into a { @link com.ixtazo.twpublishing.api.TWUserValidationHelper } call.
 * At the end of the call, it will store the datas and trigger analytics if needed.
 */
public class TWPhoneRegioFragment extends Fragment {

    private static final String TAG = "TWPhoneRegioFragment";

    private ListView regioListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.preferences_regio_layout, null);
        regioListView = (ListView) root.findViewById(android.R.id.list);
        TextView txtHeaderRegio = (TextView) root.findViewById(R.id.txtHeaderRegio);
        TWApplication application = (TWApplication) getActivity().getApplicationContext();
        // Regios are fetched only when no download is running and a network connection exists;
        // otherwise the list is hidden and the header shows why.
        if (application.isDownloading()) {
            regioListView.setVisibility(View.GONE);
            txtHeaderRegio.setVisibility(View.VISIBLE);
            txtHeaderRegio.setText(R.string.regio_download_busy);
        } else if (!TWUtils.haveNetworkConnection(getActivity())) {
            regioListView.setVisibility(View.GONE);
            txtHeaderRegio.setVisibility(View.VISIBLE);
            txtHeaderRegio.setText(R.string.regio_nointernet);
        } else {
            downloadRegios();
        }

        return root;
    }

    /**
     * Sends a "Regio" / "Click" event with the given label and a value of 0.
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils analyticsUtils = AnalyticsUtils.getInstance(getActivity().getApplicationContext());
        analyticsUtils.trackEvent("Regio", "Click", label, 0);
    }

    private void downloadRegios() {
        TWRegioHelper regioHelper = new TWRegioHelper(this.getActivity());
        regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {

            @Override
            public void onCompleted(final List<TWRegio> regioList) {
                if (getActivity() == null) {
                    return;
                }
                // The adapter is built inside the callback because it needs the downloaded list.
                TWRegioAdapter regioAdapter = new TWRegioAdapter(getActivity(), true, regioListView);
                regioAdapter.setData(regioList);
                regioListView.setAdapter(regioAdapter);
                // Single choice mode must be set before the setItemChecked calls below, or no
                // checked state is kept.
                regioListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                regioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TWRegio selectedRegio = (TWRegio) regioListView.getItemAtPosition(position);
                        Log.d(TAG, "selectedRegio " + selectedRegio.getName());
                        saveSelectedRegio(selectedRegio);
                        fireTrackerEvent("RegioChange");
                    }
                });
                // Checks the regio whose download token matches the stored one, ignoring case, and
                // unchecks every other. In single choice mode only one item stays checked, so if
                // several tokens match, the last one wins.
                for (TWRegio regio : regioList) {
                    if (regio.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(getActivity()))) {
                        Log.e(TAG, "check item " + regioList.indexOf(regio) + " for region " + regio.getName());
                        regioListView.setItemChecked(regioList.indexOf(regio), true);
                    } else {
                        regioListView.setItemChecked(regioList.indexOf(regio), false);
                    }
                }
            }

            @Override
            public void onApiException(TWApiException exception) {
                // On failure only the list is hidden; the header keeps whatever text the layout
                // gives it.
                regioListView.setVisibility(View.GONE);
            }
        });
        regioHelper.downloadRegios();
    }

    /**
     * Shows a progress dialog, then asks for a profile update. The download token and regio name
     * are stored and the activity finished only when that update succeeds.
     */
    private void saveSelectedRegio(final TWRegio regio) {

        // process the selection
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.show();
        Log.d(TAG, "regio " + regio.getName() + " token " + regio.getDownloadToken());

        // The update may end after the fragment was detached, so its results are stored through
        // the application.
        final Context context = getActivity().getApplicationContext();
        TWUserValidationHelper helper = new TWUserValidationHelper(this.getActivity());
        helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {

            @Override
            public void onCompleted() {
                Log.d(TAG, "complete!!");
                progressDialog.dismiss();

                // When the app uses the default download token, the chosen regio's token is not
                // stored; only its name is.
                if (!TWAppManager.getUseDefaultDownloadToken(context)) {
                    TWPreferencesHelper.setDownloadToken(context, regio.getDownloadToken());
                }

                TWPreferencesHelper.setRegioName(context, regio.getName());

                // Xiti tracking
                if (TWAnalyticsManager.getInstance(context).hasAnalytics()) {
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    map.put("tag", "menu");
                    // The event name is "Parametres_Edition_" followed by the region formatted
                    // from the download token.
                    map.put("name", "Parametres_Edition_" + XitiAnalyticsUtils.formatRegion(regio.getDownloadToken(), context));
                    map.put("type", "action");

                    TWAnalyticsManager.getInstance(context).sendClick(map);
                }
                if (getActivity() != null) {
                    getActivity().finish();
                }

            }

            @Override
            public void onApiException(TWApiException exception) {
                // On failure the dialog closes and the user is told: the activity stays open, and
                // neither the token nor setRegioName is stored.
                progressDialog.dismiss();
                new TWToast(context, R.string.region_update_failed).show();
            }
        });
        helper.updateUserProfileWithRegio(regio);
    }
}
