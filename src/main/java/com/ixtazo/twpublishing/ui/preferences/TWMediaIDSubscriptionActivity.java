/*
 * Hosts the Media ID login and logout fragment inside the fragment_container layout, with an Up
 * button that simply finishes the activity. The launching intent's extras are handed to the
 * fragment as its arguments. The fragment ends this activity itself after a successful login,
 * setting LOGIN_MEDIA_ID_OK as the result. The remaining lifecycle methods pair the application's
 * transition timer and the Google Analytics activity reports.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.FirebaseManager;

/**
 * Activity for Media ID subscriptions, allows the user to login/logout
 *
 */
public class TWMediaIDSubscriptionActivity extends AppCompatActivity {

    /**
     * Result codes shared with callers; the fragment sets LOGIN_MEDIA_ID_OK through setResult
     * before finishing this activity.
     */
    public static final int LOGIN_MEDIA_ID = 301;
    public static final int LOGIN_MEDIA_ID_OK = 302;
    public static final int LOGIN_MEDIA_ID_FAILED = 304;

    /**
     * Just start the related Fragment
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        getSupportActionBar().setTitle("Media ID");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // again would stack a second copy in the container.
        if (savedInstanceState == null) {
            TWMediaIDSubscriptionFragment fragment = new TWMediaIDSubscriptionFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment, "article")
                    .commit();
        }

        FirebaseManager.getInstance().logScreenSettings("Abonnement", "MediaIdSubscription");
    }

    @Override
    public void onResume() {
        super.onResume();
        TWApplication myApp = (TWApplication) getApplication();
        // Pairs with onPause: moving between activities pauses one and resumes the next, so the
        // timer runs only in the gap between them.
        myApp.stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {
        super.onPause();
        TWApplication myApp = (TWApplication) this.getApplication();
        myApp.startActivityTransitionTimer();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start the breadcrumb for Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stop the breadcrumb for Google Analytics
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    /**
     * Handle option menu button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here, so it reports true; every other item is left to the superclass.
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
}
