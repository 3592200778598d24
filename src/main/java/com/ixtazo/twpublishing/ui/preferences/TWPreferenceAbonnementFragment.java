/*
 * Keeps the subscription settings screen in step with the user's login state. Each time the
 * fragment resumes, refreshPrefScreen asks TWLoginHelper for that state and then enables,
 * disables, relabels or removes the media id, all, Google Play, paper and digital entries. When
 * in-app subscriptions are available, clicking the Google Play entry starts a
 * BillingRestoreController restore, and either result runs the same refresh again. Once logged in,
 * the subscription type string decides which single entry stays enabled, and the disabled entries
 * cannot be clicked.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.billing.BillingRestoreController;

/**
 * Holds no state of its own; every decision is read again from TWLoginHelper and TWAppManager on
 * each refresh.
 */
public class TWPreferenceAbonnementFragment extends PreferenceFragment {

    protected static final String TAG = "TWPreferenceAbonnementFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_abo);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so entries follow login or subscription changes made while this
        // fragment was in the background, such as on another screen.
        refreshPrefScreen();
    }

    /**
     * Refresh Pref Screen
     */
    private void refreshPrefScreen() {

        // getActivity() is null when the fragment is not attached, and every helper call below
        // needs a context, so the whole refresh is skipped then.
        if (getActivity()!=null) {
            // Login with Media Id
            boolean hasMediaId = TWLoginHelper.hasMediaId(getActivity());
            boolean isLoggedIn = TWLoginHelper.isLoggedIn(getActivity());
            // Comes from isLoggedInWithMediaId. It controls both the media id entry and the
            // all-subscriptions entry below.
            boolean isLoggedInWithSecondaryAuthenticationProvider = TWLoginHelper.isLoggedInWithMediaId(getActivity());
            final PreferenceScreen mediaIdPref = (PreferenceScreen) findPreference("pref_media_id");
            if (mediaIdPref != null) {
                // Truth table for the media id entry. With no media id, the entry is removed from
                // the screen, and later refreshes find null and skip it. If logged out, it is
                // enabled and asks to log in. If logged in through media id, it is enabled and
                // shows the logged-in summary. If logged in some other way, it is disabled.
                if (!hasMediaId) {
                    getPreferenceScreen().removePreference(mediaIdPref);

                } else {
                    //disable pref screen if connection using other authentication provider is active
                    mediaIdPref.setEnabled(!isLoggedIn || isLoggedInWithSecondaryAuthenticationProvider);
                    mediaIdPref.setSummary(isLoggedInWithSecondaryAuthenticationProvider ? getString(R.string.logged_in_with_media_id) : getString(R.string.log_in_with_media_id));
                }
            }

            // All abo
            if((PreferenceScreen) findPreference("pref_all_abo") != null){
                ((PreferenceScreen) findPreference("pref_all_abo")).setEnabled(!isLoggedInWithSecondaryAuthenticationProvider);
                ((PreferenceScreen) findPreference("pref_all_abo")).setSummary(R.string.notloggedin_all);
            }

            // Google
            if (findPreference("pref_googleplay_abo")!=null) {
                Preference googlePref = findPreference("pref_googleplay_abo");
                // If in-app subscriptions are unavailable, the entry is removed, and every later
                // lookup of this key returns null, so the null checks below skip it.
                if (TWAppManager.isInAppSubscriptionAvailable(getActivity())) {
                    googlePref.setEnabled(true);
                    googlePref.setSummary(R.string.notloggedin_googleplay);
                    // This restore listener stays attached unless the GOOGLE branch below replaces
                    // it. A Preference holds only one click listener.
                    googlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {


                            FirebaseManager.getInstance().logScreenSettings("Abonnement", preference.getTitle().toString());
                            // A new controller is made for each click. The listener is attached
                            // before restoreSubscriptions runs so that a result reported during
                            // that call still has a receiver.
                            BillingRestoreController controller = new BillingRestoreController(getActivity());
                            controller.setOnRestoreListener(new BillingRestoreController.OnRestoreListener() {

                                @Override
                                public void onRestoreSucceeded() {
                                    // The restore result can arrive after the fragment has been
                                    // detached. In that case getActivity() is null, and both the
                                    // toast and the refresh are skipped.
                                    if (getActivity()!=null) {
                                        Toast.makeText(getActivity(), R.string.subscription_restored, Toast.LENGTH_LONG).show();
                                        // Refreshes so the entries show any subscription state the
                                        // restore changed.
                                        refreshPrefScreen();
                                    }
                                }

                                @Override
                                public void onRestoreFailed() {
                                    if (getActivity()!=null) {
                                        Toast.makeText(getActivity(), R.string.restore_failed, Toast.LENGTH_LONG).show();
                                        refreshPrefScreen();
                                    }
                                }

                            });
                            controller.restoreSubscriptions();
                            // Returning true marks the click as handled, so the Preference does no
                            // default handling.
                            return true;
                        }
                    });
                } else {
                    getPreferenceScreen().removePreference(googlePref);
                }
            }


            // The subscription type chooses the branch, compared without case. For example,
            // "Digital" matches "digital": paper and Google Play are disabled, and digital is
            // enabled with its logged-in summary. A type that matches no branch leaves the entries
            // as the code above set them.
            if (isLoggedIn) {

                if (TWLoginHelper.getSubscriptionType(getActivity()).equalsIgnoreCase("digital")) {

                    if((PreferenceScreen) findPreference("pref_paper_abo")!=null)
                        ((PreferenceScreen) findPreference("pref_paper_abo")).setEnabled(false);

                    if (findPreference("pref_googleplay_abo")!=null)
                        findPreference("pref_googleplay_abo").setEnabled(false);

                    if((PreferenceScreen) findPreference("pref_digital_abo")!=null){
                        ((PreferenceScreen) findPreference("pref_digital_abo")).setSummary(R.string.loggedin_digital);
                        ((PreferenceScreen) findPreference("pref_digital_abo")).setEnabled(true);

                    }

                } else if (TWLoginHelper.getSubscriptionType(getActivity()).equalsIgnoreCase("paper")) {

                    if((PreferenceScreen) findPreference("pref_digital_abo")!=null)
                        ((PreferenceScreen) findPreference("pref_digital_abo")).setEnabled(false);

                    if (findPreference("pref_googleplay_abo")!=null)
                        findPreference("pref_googleplay_abo").setEnabled(false);

                    if((PreferenceScreen) findPreference("pref_paper_abo")!=null){
                        ((PreferenceScreen) findPreference("pref_paper_abo")).setSummary(R.string.loggedin_paper);
                        ((PreferenceScreen) findPreference("pref_paper_abo")).setEnabled(true);
                    }

                } else if (TWLoginHelper.getSubscriptionType(getActivity()).equalsIgnoreCase("GOOGLE")) {

                    // A Google subscriber gets the Google Play entry enabled, and its click now
                    // opens the store page instead of running a restore.
                    if(findPreference("pref_googleplay_abo")!=null) {
                        findPreference("pref_googleplay_abo").setEnabled(true);
                        findPreference("pref_googleplay_abo").setSummary(R.string.loggedin_googleplay);

                        Preference googlePref = findPreference("pref_googleplay_abo");
                        googlePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference preference) {


                                FirebaseManager.getInstance().logScreenSettings("Abonnement", preference.getTitle().toString());
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                                browserIntent.setData(Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName()));
                                startActivity(browserIntent);

                                return true;
                            }
                        });
                    }

                    // With a Google subscription, paper, digital and all are disabled and show
                    // their not-logged-in summaries.
                    disablePaperDigitalSubscription();

                }else if (TWLoginHelper.getSubscriptionType(getActivity()).equalsIgnoreCase("all")) {

                    // Only the all entry is touched here. This overrides the enabled state and
                    // not-logged-in summary set near the top of this pass, while paper and digital
                    // keep whatever state they already had.
                    if((PreferenceScreen) findPreference("pref_all_abo")!=null)
                        ((PreferenceScreen) findPreference("pref_all_abo")).setEnabled(true);
                    if((PreferenceScreen) findPreference("pref_all_abo")!=null)
                        ((PreferenceScreen) findPreference("pref_all_abo")).setSummary(R.string.loggedin_all);

                }


            } else {

                // Logged out: every remaining entry is re-enabled with its not-logged-in summary.
                // This undoes any disabling left over from an earlier pass made while logged in.
                if((PreferenceScreen) findPreference("pref_paper_abo")!=null){
                    ((PreferenceScreen) findPreference("pref_paper_abo")).setEnabled(true);
                    ((PreferenceScreen) findPreference("pref_paper_abo")).setSummary(R.string.notloggedin_paper);

                }
                if((PreferenceScreen) findPreference("pref_digital_abo")!=null){
                    ((PreferenceScreen) findPreference("pref_digital_abo")).setEnabled(true);
                    ((PreferenceScreen) findPreference("pref_digital_abo")).setSummary(R.string.notloggedin_digital);
                }
                if((PreferenceScreen) findPreference("pref_all_abo")!=null){
                    ((PreferenceScreen) findPreference("pref_all_abo")).setEnabled(true);
                    ((PreferenceScreen) findPreference("pref_all_abo")).setSummary(R.string.notloggedin_all);
                }
                if (findPreference("pref_googleplay_abo")!=null){
                    findPreference("pref_googleplay_abo").setEnabled(true);
                    findPreference("pref_googleplay_abo").setSummary(R.string.notloggedin_googleplay);
                }

            }
        }

    }

    /**
     * DigitalPaper subscription block disable
     */
    private void disablePaperDigitalSubscription(){
        // Each entry is null-checked because findPreference returns null for a key that is not on
        // the screen.
        if((PreferenceScreen) findPreference("pref_paper_abo")!=null) {
            ((PreferenceScreen) findPreference("pref_paper_abo")).setEnabled(false);
            ((PreferenceScreen) findPreference("pref_paper_abo")).setSummary(R.string.notloggedin_paper);
        }
        if((PreferenceScreen) findPreference("pref_digital_abo")!=null) {
            ((PreferenceScreen) findPreference("pref_digital_abo")).setEnabled(false);
            ((PreferenceScreen) findPreference("pref_digital_abo")).setSummary(R.string.notloggedin_digital);
        }
        if((PreferenceScreen) findPreference("pref_all_abo")!=null) {
            ((PreferenceScreen) findPreference("pref_all_abo")).setEnabled(false);
            ((PreferenceScreen) findPreference("pref_all_abo")).setSummary(R.string.notloggedin_all);
        }
    }
}
