/*
 * Fetches the regional editions from the server, lets the user pick one, and then opens the home
 * screen that matches the configured home style. onCreate sets up the layout, orientation and
 * continue button, then starts downloadRegios, whose callback fills the list and preselects the
 * row whose download token matches the stored one. Continue either sends the choice to the user
 * profile through saveSelectedRegio, which stores it and then calls finishRegio, or goes straight
 * to finishRegio when nothing is selected. mSelectedRegio is the state shared between the list
 * callbacks and the button.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioAdapter;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWHomeScreenCoverTypeEnum;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainPhoneActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.List;

public class TWRegioActivity extends Activity {
	
	private static final String TAG = "TWRegioActivity";
	
	private ListView regioListView;
	
	/**
	 * Set by the download callback to the preselected row and replaced on each row tap; while it
	 * is null, continue skips the profile update.
	 */
	private TWRegio mSelectedRegio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.regio_layout);


		FirebaseManager.getInstance().logStaticScreen("Choix de l'édition");

		// The landscape lock applies only when the cover type is LANDSCAPE and the device is a
		// tablet; otherwise the default orientation is kept.
		if(TWAppManager.getHomeScreenCoverType(this) == TWHomeScreenCoverTypeEnum.LANDSCAPE && TWUtils.isTablet(this)){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		
		regioListView = (ListView)findViewById(R.id.regioList);
		// Single choice mode lets setItemChecked mark exactly one row, which
		// getCheckedItemPosition reports later.
		regioListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		// The older page tracking runs only when analytics v2 is not available.
		if(TWAppManager.analyticsV2Available(getApplicationContext()) == false){
			AnalyticsUtils analyticsUtils = AnalyticsUtils.getInstance(getApplicationContext());
			analyticsUtils.trackPageView("Regio");
		}
		
		Button btnRegioContinue = (Button)findViewById(R.id.btnRegioContinue);
		btnRegioContinue.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Stays null when the download failed or has not completed, so the user moves on
				// without a profile update.
				if(mSelectedRegio != null) {
					saveSelectedRegio(mSelectedRegio);
				} else {				
					finishRegio();
				}
			}
		});
		
		// The list stays empty until the helper calls back.
		downloadRegios();
	}
	
	private void downloadRegios() {

		TWRegioHelper regioHelper = new TWRegioHelper(this);
		regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
			
			@Override
			public void onCompleted(List<TWRegio> regioList) {
				TWRegioAdapter regioAdapter = new TWRegioAdapter(TWRegioActivity.this, false, regioListView);
				regioAdapter.setData(regioList);
				regioListView.setAdapter(regioAdapter);
				regioListView.setItemsCanFocus(true);
				regioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> adapter, View arg1, int position, long arg3) {
						// A tap replaces the stored choice and makes the continue button visible.
						TWRegio selectedRegio = (TWRegio)regioListView.getItemAtPosition(position);
						mSelectedRegio = selectedRegio;
						((Button)findViewById(R.id.btnRegioContinue)).setVisibility(View.VISIBLE);
					}
				});
				
				// Tokens are compared ignoring case; for example, with entries "a", "B", "c" and a
				// stored token "b", row 1 is checked. In single choice mode a later match unchecks
				// an earlier one.
				for(TWRegio regio : regioList){
					if(regio.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(TWRegioActivity.this))){
						regioListView.setItemChecked(regioList.indexOf(regio), true);
					}
				}
				
				// The saved choice starts as the checked row (the first entry when none matched);
				// tapping a row replaces it.
				TWRegio selectedRegio = (TWRegio)regioListView.getItemAtPosition(Math.max(regioListView.getCheckedItemPosition(), 0));
				mSelectedRegio = selectedRegio;


			}
			
			// Failures are ignored: the list stays empty and mSelectedRegio stays null, so
			// continue goes straight to finishRegio.
			@Override
			public void onApiException(TWApiException ex) {
				
			}
		});
		regioHelper.downloadRegios();
		
	}

	
	/**
	 * Local storage and navigation happen only after the server accepts the profile update; on
	 * failure a toast is shown and the user stays on this screen to retry.
	 */
	private void saveSelectedRegio(final TWRegio regio) {
		TWUserValidationHelper helper = new TWUserValidationHelper(TWRegioActivity.this);
		helper.setOnUserValidationHelperListener(
				new TWUserValidationHelper.onUserValidationHelperListener() {
					@Override
					public void onCompleted() {
						Log.d(TAG,"complete!!");
						// The token is stored only when the app is not set to use its default
						// download token; the name is stored in both cases.
						if(TWAppManager.getUseDefaultDownloadToken(TWRegioActivity.this) == false)
							TWPreferencesHelper.setDownloadToken(TWRegioActivity.this, regio.getDownloadToken());
						TWPreferencesHelper.setRegioName(TWRegioActivity.this, regio.getName());
						finishRegio();
					}

					@Override
					public void onApiException(TWApiException exception) {
						new TWToast(TWRegioActivity.this, R.string.region_update_failed).show();
					}
		});
		helper.updateUserProfileWithRegio(regio);
	}
	
	/**
	 * Maps the home style to the next screen: 0 opens TWHomeActivity, 1 inserts the home
	 * publications and then opens the newspaper home, 2 and 4 go through the content package
	 * download, and 3 opens DSAMainActivity. Any other value opens nothing.
	 */
	private void finishRegio() {
		if (TWAppManager.getHomeStyle(this) == 0) {
			openMain();
		} else if (TWAppManager.getHomeStyle(this) == 1) {
			TWSessionHelper sessionHelper = new TWSessionHelper(this);
			sessionHelper.insertToHomePublications();
			
			openNewspaperMain();
		} else if (TWAppManager.getHomeStyle(this) == 2 || TWAppManager.getHomeStyle(this) == 4) {
			System.out.println("__DOWNLOAD");
			downloadContentPackageList();
		} else if (TWAppManager.getHomeStyle(this) == 3) {
			openDSAMain();
		}
	}
	
	private void openNewspaperMain() {
		Intent intent = new Intent(this, TWHomeNewsPaperActivity.class);
		
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	private void openMain() {
		Intent intent = new Intent(this, TWHomeActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * With the OFR home screen flag, the home activity is started by class name inside this app's
	 * package. Otherwise the side menu screen starts with CLEAR_TASK and NEW_TASK, which clears
	 * the existing task, including this activity.
	 */
	private void openNB3Main() {
		if (TWAppManager.useOFRHomeScreen(getApplicationContext())) {
			Intent intent = new Intent();
			String packageName = getApplicationContext().getPackageName();
			ComponentName comp = new ComponentName(packageName, "com.ixtazo.ouestfrance.activity.HomeScreenActivity");
			intent.setComponent(comp);
			startActivity(intent);
		  	overridePendingTransition(0, 0);
		} else {
			Intent intent = new Intent(this, SideMenuMainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		  	overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * The phone counterpart of openNB3Main; in the non-OFR branch it also calls finish explicitly.
	 */
	private void openNB3MainPhone() {
		if (TWAppManager.useOFRHomeScreen(getApplicationContext())) {
			Intent intent = new Intent();
			String packageName = getApplicationContext().getPackageName();
			ComponentName comp = new ComponentName(packageName, "com.ixtazo.ouestfrance.activity.HomeScreenPhoneActivity");
			intent.setComponent(comp);
			startActivity(intent);
		  	overridePendingTransition(0, 0);
		} else {
			Intent intent = new Intent(this, SideMenuMainPhoneActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		  	overridePendingTransition(0, 0);
		  	finish();
		}
	}

	private void openDSAMain() {
		Intent i = new Intent(this, DSAMainActivity.class);
		startActivity(i);
		overridePendingTransition(0, 0);
	}
	
	private void openSplitMain() {
		Intent intent = new Intent(this, TWHomeArchiveSplitActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}
	
	/**
	 * The progress view replaces the edition list while this runs. Home style 4 then opens the NB3
	 * screen for a Honeycomb tablet or a phone, and style 2 opens the archive split screen.
	 */
	private void downloadContentPackageList() {
		Log.e(TAG, "STARTUP - download contentpackage list");
		((RelativeLayout)findViewById(R.id.layoutProgressRegio)).setVisibility(View.VISIBLE);
		((RelativeLayout)findViewById(R.id.layoutRegioEditions)).setVisibility(View.GONE);
		
		// Without a connection, the editions are shown again and no screen opens.
		if (TWUtils.haveNetworkConnection(this)) {
			ArchiveHelper archiveHelper = new ArchiveHelper(this);
			
			
			// The next screen is opened as soon as this call returns.
			archiveHelper.archiveAllContentPackages();
			
			if (TWAppManager.getHomeStyle(this) == 4) {
				if (TWUtils.isHoneycombTablet(this)) {
					openNB3Main();
				} else {
					openNB3MainPhone();
				}
			} else {
				openSplitMain();
			}
		} else {
			((RelativeLayout)findViewById(R.id.layoutProgressRegio)).setVisibility(View.GONE);
			((RelativeLayout)findViewById(R.id.layoutRegioEditions)).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Has the signature Android requires for onClick handlers declared in layout XML. It leaves
	 * without saving a choice.
	 */
	public void onClickButtonBackRegion(View v) {
		finish();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop, so the tracker sees this screen's visible period.
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStart(this);
	}
	
	@Override
    public void onStop() {
		super.onStop();  
		EasyTracker easyTracker = EasyTracker.getInstance(this);
		easyTracker.activityStop(this);
	}
	
	@Override
    public void onResume() {
        // Stops the application-wide transition timer that onPause starts, so each pause and
        // resume of this screen brackets one timer run.
        super.onResume();
        
        ((TWApplication)getApplication()).stopActivityTransitionTimer();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	
    	Log.e(TAG, "HOME ON PAUSE");
    	
    	((TWApplication)this.getApplication()).startActivityTransitionTimer();
    }


}
