package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.RedirectorManager;

/**
 * Help screen of the home overlay: the help page that the redirector names, in the web view
 * fragment of the webview_fragment layout.
 */
public class TWHelpDialogActivity extends AppCompatActivity {

	private final static String TAG = "TWHelpDialogActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview_fragment);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		String helpUrl = RedirectorManager.getRedirectorUrlForRedirectorType(RedirectorManager.RedirectorType.FAQ, null, this);
		Log.d(TAG, "help " + helpUrl);
		if (helpUrl != null) {
			TWWebviewFragment webviewFragment = (TWWebviewFragment) getSupportFragmentManager().findFragmentById(R.id.webview_fragment);
			webviewFragment.loadUrl(helpUrl);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			overridePendingTransition(0, 0);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(0, 0);
	}
}
