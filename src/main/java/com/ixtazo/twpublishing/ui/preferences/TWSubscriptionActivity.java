/*
 * Hosts the subscription login screen by placing a TWSubscriptionFragment in the fragment
 * container and handing it the launching intent's extras as arguments. onStart and onStop pair the
 * EasyTracker start and stop calls, and onResume and onPause stop and restart the application's
 * activity transition timer, so each visible period is bracketed by both. The Up button closes the
 * activity.
 */
package com.ixtazo.twpublishing.ui.preferences;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.FirebaseManager;

public class TWSubscriptionActivity extends AppCompatActivity {

    public static String WEB_URL ="url";
    public static String WEB_TITLE ="webtitle";

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_container);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Only on first creation: after a configuration change the fragment manager restores the
        // existing fragment, and adding another would stack a second copy in the same container.
        if (savedInstanceState == null) {
			TWSubscriptionFragment fragment = new TWSubscriptionFragment();
			// The fragment reads "aboType" from these extras to choose its description text, so
			// callers pass it on the intent.
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment, "article").commit();
		}
        FirebaseManager.getInstance().logScreenSettings("Abonnement", "Connexion");

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Start the analytics tracking
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		// Stop the analytics tracking
		EasyTracker.getInstance(this).activityStop(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TWApplication myApp = (TWApplication)this.getApplication(); 
		// Paired with the start call in onPause, so the timer only runs between leaving this
		// screen and the next screen resuming.
		myApp.stopActivityTransitionTimer();

	}

	@Override
	public void onPause() {
		super.onPause();
		((TWApplication)this.getApplication()).startActivityTransitionTimer();	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

		switch (item.getItemId()) {
			case android.R.id.home:
				// The Up button closes this activity
				finish();
				result = true;
				break;

			default:
                // Any item other than Up falls through to the default handling, which reports
                // whether it was consumed.
                result = super.onOptionsItemSelected(item);
		}
		return result;
	}


}
