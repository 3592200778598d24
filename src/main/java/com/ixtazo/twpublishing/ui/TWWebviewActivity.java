/*
 * Shows a web page in the TWWebviewFragment declared in the layout: onCreate takes the URL and
 * title from the intent extras, sets the title and asks the fragment to load the URL. The up
 * button closes the activity, and lifecycle hooks report to EasyTracker and toggle the
 * application's transition timer.
 */
package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

public class TWWebviewActivity extends AppCompatActivity {
	
	/**
	 * Keys of the intent extras that carry the page URL and the action bar title.
	 */
	public static String WEB_URL = "url";
	public static String WEB_TITLE = "webtitle";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.webview_fragment);

		if(!TWAppManager.analyticsV2Available(getApplicationContext())) {
			AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Web");
		}

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		String url = null;
		// Without extras the title is empty and nothing loads; with extras but no URL string, only
		// the title is set.
		if (getIntent().getExtras() != null){
			url = getIntent().getExtras().getString(WEB_URL);
			getSupportActionBar().setTitle(getIntent().getExtras().getString(WEB_TITLE));
		} else {
			getSupportActionBar().setTitle("");
		}

		if (url != null){
			// The cast expects the layout's fragment to be a TWWebviewFragment.
			TWWebviewFragment webviewFragment = (TWWebviewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
			webviewFragment.loadUrl(url);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(this).activityStart(this);
	}



	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Unlike TWStartupActivity, this casts without a check, so the Application must be a
		// TWApplication.
		TWApplication myApp = ((TWApplication) this.getApplication());
		myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		((TWApplication) this.getApplication()).startActivityTransitionTimer();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			// The up arrow closes this screen instead of navigating to a parent activity.
			case android.R.id.home:
				this.finish();
				processed = true;
				break;
			default:
				processed = super.onOptionsItemSelected(item);
				break;
		}
		return processed;
	}
	
}
