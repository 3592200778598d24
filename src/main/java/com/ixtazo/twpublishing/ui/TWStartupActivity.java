/*
 * Runs the app's launch sequence. onCreate locks the screen orientation, then checkForAppUpgrade
 * compares the stored version code with the installed one before initStartup runs. Online, a
 * session is opened, and its completion decides by home style, device and the stored download
 * token and region whether to show a region or brand-product picker, download the content package
 * list, or go to the splash advertisement; offline, startup relies on the latest stored content
 * package. The advertisement, when its image file exists, stays for a stored number of seconds
 * before openMain starts the home screen for the home style and finishes this activity. Session or
 * list errors close the screen.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.crashlytics.android.Crashlytics;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.api.TWHomeScreenCoverTypeEnum;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWSessionHelper;
import com.ixtazo.twpublishing.api.model.GtmTag;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.FileLocationHelper;
import com.ixtazo.twpublishing.ui.flanderstoday.FTHomeActivity;
import com.ixtazo.twpublishing.ui.to.DSAMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainPhoneActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.RemoveCacheUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class TWStartupActivity extends Activity {
	protected static final String TAG = "TWStartupActivity";
	/**
	 * Read by openDSAMain, openNB3Main and openNB3MainPhone, which start nothing while it is true;
	 * this class never sets it, but it is protected.
	 */
	protected boolean mStartupCancelled;
	/**
	 * Set true once initStartup runs and written to the saved state under STARTING_UP by
	 * onSaveInstanceState.
	 */
	private boolean mStartingUp;

	private final static String STARTING_UP = "STARTING_UP";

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
		// onResume stops the application's transition timer and onPause starts it; the instanceof
		// check skips both calls when the Application is not a TWApplication.
		if (this.getApplication() instanceof TWApplication) {
			((TWApplication) this.getApplication()).stopActivityTransitionTimer();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (this.getApplication() instanceof TWApplication) {
			((TWApplication) this.getApplication()).startActivityTransitionTimer();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Crashlytics is registered before the layout and the startup chain, so failures in the
		// rest of onCreate are reported.
		Fabric.with(this, new Crashlytics());

		setContentView(R.layout.startup_layout);

		Log.e(TAG, "onCreate startup!");
		
		if(TWAppManager.getHomeStyle(this) == 2) {
			if(TWUtils.isHoneycombTablet(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}

		if(TWAppManager.getHomeStyle(this) == 3 
				|| TWAppManager.getHomeStyle(this) == 4) {

			boolean landscapeCover = false;

			// getHomeScreenCoverType may throw; landscapeCover then stays false and the portrait
			// branch is taken.
			try {
				landscapeCover = (TWAppManager.getHomeScreenCoverType(this) == TWHomeScreenCoverTypeEnum.LANDSCAPE && TWUtils.isTablet(this));
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			if (landscapeCover) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			}
			else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}
		else {
			if(TWUtils.isHoneycombTablet(this)) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			}
		}

		// onCreate ends here; every later step is reached from this call or from session, download
		// and timer callbacks.
		checkForAppUpgrade();
	}

	private void initStartup() {
		Log.d(TAG, "initStartup!!");
		
		// The Startup page view is sent here only when analytics V2 is unavailable.
		if(!TWAppManager.analyticsV2Available(getApplicationContext())) {
			AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Startup");
		}
		
		mStartingUp = true;

		// A tablet with home style 0 that has no region screen goes straight to openMain, with no
		// network check and no session; every other case goes through startup.
		if (TWUtils.isHoneycombTablet(this)) {
			// tablet
			if ((TWAppManager.showRegionAfterFirstStartup(this) == false) && (TWAppManager.getHomeStyle(this) == 0)) {
				openMain();
			} else {
				startup();
			}
		} else {
			// phone
			startup();
		}
	}

	private void setupDefaultDownloadTokenAndDownloadContentPackageList() {
		// Defaults are written only when both token and region are missing; if either exists
		// nothing is written, and the list is downloaded in both cases.
		if ((TWPreferencesHelper.getDownloadToken(this) == null) && (TWPreferencesHelper.getRegioName(this) == null)) {
			TWPreferencesHelper.setRegioName(this, getResources().getString(R.string.default_regio_name));
			TWPreferencesHelper.setDownloadToken(this, getResources().getString(R.string.download_token));
		}
		downloadContentPackageList();
	}

	public void setupViews() {
	}

	private void startup() {
		// Online, a session is opened and push registration starts; offline, the app opens only if
		// a content package is already stored, otherwise a toast is shown and the activity closes.
		if (TWUtils.haveNetworkConnection(getApplicationContext())) {
			openNewSession();
			TWUtils.registerForPushNotifications(this);
		} else {
			ContentPackage latestContentPackage = ContentPackageHelper.latestContentPackage(this);
			if (latestContentPackage != null) {
				openMain();
			} else {
				Toast.makeText(this, "Niet mogelijk om de applicatie te openen. Controleer uw internetverbinding!", Toast.LENGTH_LONG).show();
				finish();
			}

		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STARTING_UP, mStartingUp);
	}

	private void openNewSession() {
		Log.e(TAG, "STARTUP - open session");
		TWSessionHelper helper = new TWSessionHelper(this);
		helper.setOnSessionHelperListener(new TWSessionHelper.onSessionHelperListener() {
			// Navigation via startupIsFinished starts first; the login event is logged afterwards,
			// only for a logged-in user, with promo and coupon codes parsed from the stored GtmTag
			// string.
			public void onOpenNewSessionFinished() {
				Log.d(TAG, "open new session finished");
				startupIsFinished();

				// Firebase Analytics: log_event LOGIN
				if (TWLoginHelper.isLoggedIn(getApplicationContext())) {
					String gtmTagString = TWPreferencesHelper.getStringValue(getApplicationContext(), "GtmTag");
					GtmTag gtmTag = GtmTag.from(gtmTagString);

					FirebaseManager.getInstance().logLogin("Arriv\u00e9e connect\u00e9e", gtmTag.getCodePromo(), gtmTag.getCodeCoupon(), TWLoginHelper.getSubscriptionReference(getApplicationContext()));
				}
			}

			// A null exception is tolerated; the activity closes either way.
			public void onApiException(TWApiException ex) {
				if (ex != null) {
					ex.printStackTrace();
				}
				finish();
			}
		});
		helper.openNewSession();
	}

	/**
	 * Chooses the step after a session by device and home style. Example: tablet, style 0, no
	 * download token, region screen enabled, single-brand app: showRegioActivity. Phone, style 1,
	 * token and region stored: downloadContentPackageList, then showAdvertise.
	 */
	private void startupIsFinished() {
		Log.e(TAG, "STARTUP - finished");
		if (TWUtils.isHoneycombTablet(this)) {
			// if startup page, then show or regio or advertise
			// else if archive page then do archive steps
			// if content package list, then show advertise
			if (TWAppManager.getHomeStyle(this) == 0) {
				if ((TWPreferencesHelper.getDownloadToken(this) != null) || (TWAppManager.showRegionAfterFirstStartup(this) == false)) {
					showAdvertise();
				} else {
					if (TWAppManager.isMultipleBrandProductApp(this)) {
						this.showBrandProductActivity();
					} else {
						this.showRegioActivity();
					}
				}
			} else if (TWAppManager.getHomeStyle(this) == 1) {
				if(TWUtils.isHoneycombTablet(this)) {
					TWSessionHelper sessionHelper = new TWSessionHelper(this);
					// Home publications are inserted before the next step is chosen.
					sessionHelper.insertToHomePublications();
					if ((TWPreferencesHelper.getDownloadToken(this) != null) || (TWAppManager.showRegionAfterFirstStartup(this) == false) || !TWUtils.isHoneycombTablet(this)) {
						showAdvertise();
					} else {
						if (TWAppManager.isMultipleBrandProductApp(this)) {
							this.showBrandProductActivity();
						} else {
							this.showRegioActivity();
						}
					}
				} else {
					if ((TWPreferencesHelper.getDownloadToken(this) != null) && (TWPreferencesHelper.getRegioName(this) != null)) {
						downloadContentPackageList();
					} else {
						if (TWAppManager.showRegionAfterFirstStartup(this) == false) {
							downloadContentPackageList();
						} else {
							// also setup default download token+regio
							setupDefaultDownloadTokenAndDownloadContentPackageList();
						}
					}
				}
			} else if (TWAppManager.getHomeStyle(this) == 2) {
				// if showRegioAfterFirstStartup then show regio
				if ((TWPreferencesHelper.getDownloadToken(this) == null) && (TWAppManager.showRegionAfterFirstStartup(this) == true) && (TWUtils.isHoneycombTablet(this))) {
					if (TWAppManager.isMultipleBrandProductApp(this)) {
						this.showBrandProductActivity();
					} else {
						this.showRegioActivity();
					}
				} else {
					if ((TWPreferencesHelper.getDownloadToken(this) != null) && (TWPreferencesHelper.getRegioName(this) != null)) {
						downloadContentPackageList();
					} else {
						setupDefaultDownloadTokenAndDownloadContentPackageList();
					}
				}
			} else if (TWAppManager.getHomeStyle(this) == 3) {
				// Home styles 3 and 4 share doNextStepAfterCopyResources, which branches on the
				// style again.
				doNextStepAfterCopyResources();
			} else if (TWAppManager.getHomeStyle(this) == 4) {
				doNextStepAfterCopyResources();
			} else if (TWAppManager.getHomeStyle(this) == 5) {

				downloadContentPackageList();

			}
		} else  {
			// On phones only style 3 goes through doNextStepAfterCopyResources; all other styles
			// download the list when token and region are both stored or the region screen is off,
			// otherwise a picker opens.
			if (TWAppManager.getHomeStyle(this) == 3) {
				doNextStepAfterCopyResources();
			} else {
				if ((TWPreferencesHelper.getDownloadToken(this) != null) && (TWPreferencesHelper.getRegioName(this) != null)) {
					downloadContentPackageList();
				} else {
					if (TWAppManager.showRegionAfterFirstStartup(this) == false) {
						downloadContentPackageList();
					} else {
						if (TWAppManager.isMultipleBrandProductApp(this)) {
							this.showBrandProductActivity();
						} else {
							this.showRegioActivity();
						}
					}
				}
			}
		}
	}

	/**
	 * Unlike openMain, this leaves the startup activity open underneath the picker.
	 */
	private void showRegioActivity() {
		Intent intent = new Intent(this, TWRegioActivity.class);
		startActivity(intent);
		// Zero for both animations turns off the transition.
		overridePendingTransition(0, 0);
	}

	private void showBrandProductActivity() {
		Intent intent = new Intent(this, TWBrandProductSelectionActivity.class);
		// The extra tells the picker it was opened from startup.
		intent.putExtra("TWBrandProductSelectionActivity.STARTUP_MODE", true);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Without a connection no listener is set and no next step follows. On an API error the
	 * exception is printed and this screen closes, as on a session error.
	 */
	private void downloadContentPackageList() {
		Log.e(TAG, "STARTUP - download contentpackage list");
		if (TWUtils.haveNetworkConnection(this)) {
			TWContentPackageDownloaderHelper helper = new TWContentPackageDownloaderHelper(this);
			helper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
				public void onContentPackageListFinished() {
					// Protected hook; here it only calls showAdvertise.
					doNextStepAfterContentPackageList();
				}

				public void onApiException(TWApiException ex) {
					if (ex != null) {
						ex.printStackTrace();
					}
					finish();
				}
			});
			helper.downloadContentPackageList();
		}
	}

	protected void doNextStepAfterContentPackageList() {
		showAdvertise();
	}

	/**
	 * With an advertisement image on disk, the startup layout is swapped for the advertisement
	 * layout, the image is loaded, the optional stored background colour is applied, tracking URLs
	 * are requested and openMain is scheduled; with no file, openMain runs at once.
	 */
	protected void showAdvertise() {
		File targetFile = FileLocationHelper.splashAdvertiseImage(this);
		Log.d(TAG, "showAdvertise");
		if (targetFile.exists()) {
			Log.d(TAG, "advertise exists");
			((RelativeLayout) findViewById(R.id.layoutStartup)).setVisibility(View.GONE);
			((RelativeLayout) findViewById(R.id.layoutAdvertise)).setVisibility(View.VISIBLE);

			ImageView imgAdvertise = (ImageView) findViewById(R.id.imgAdvertise);

			AQuery aq = new AQuery(this);
			aq.id(imgAdvertise).image(targetFile, 0);

			String splashBackgroundColor = TWPreferencesHelper.getStringValue(this, "splashBackgroundColor");
			if (splashBackgroundColor != null) {
				// Color.parseColor accepts forms such as #RRGGBB and throws on a string it cannot
				// parse.
				imgAdvertise.setBackgroundColor(Color.parseColor(splashBackgroundColor));
			}

			Handler handler = new Handler();
			int aDuration = TWPreferencesHelper.getIntvalue(this, "splashAdvertiseDuration");
			// The stored duration is in seconds: a value of 3 schedules mUpdateTimeTask after 3000
			// ms.
			handler.postDelayed(mUpdateTimeTask, aDuration * 1000);

			String aTrackUrl = TWPreferencesHelper.getStringValue(this, "splashAdvertiseTrackerUrl");
			String trackingUrl = TWPreferencesHelper.getStringValue(this, "splashAdvertiseTrackingUrl");
			TWGuaranteedHttpRequest helper = new TWGuaranteedHttpRequest(this);

			// The two stored URLs are tracked independently, so zero, one or both requests are
			// made.
			if (aTrackUrl != null) {
				helper.trackAdvertiseUrl(aTrackUrl);
			}
			if (trackingUrl != null) {
				helper.trackAdvertiseUrl(trackingUrl);
			}

		} else {
			Log.d(TAG, "no advertise at "+ targetFile);
			openMain();
		}
	}

	/**
	 * Style 3 opens a picker when the region screen is enabled and no token is stored, else the
	 * advertisement. Style 4 opens a picker only on a honeycomb tablet in that same state;
	 * otherwise it downloads the list directly when the app uses the default token or both token
	 * and region are stored, and writes defaults first when not. Other styles go to the
	 * advertisement.
	 */
	private void doNextStepAfterCopyResources() {
		if (TWAppManager.getHomeStyle(this) == 3) {
			if ((TWAppManager.showRegionAfterFirstStartup(this) == true) && (TWPreferencesHelper.getDownloadToken(this) == null)) {
				if (TWAppManager.isMultipleBrandProductApp(this)) {
					this.showBrandProductActivity();
				} else {
					this.showRegioActivity();
				}
			} else {
				showAdvertise();
			}

		} else if (TWAppManager.getHomeStyle(this) == 4) {
			if ((TWPreferencesHelper.getDownloadToken(this) == null) && (TWAppManager.showRegionAfterFirstStartup(this) == true) && (TWUtils.isHoneycombTablet(this))) {
				if (TWAppManager.isMultipleBrandProductApp(this)) {
					this.showBrandProductActivity();
				} else {
					this.showRegioActivity();
				}
			} else {
				if (TWAppManager.getUseDefaultDownloadToken(getApplicationContext()) || ((TWPreferencesHelper.getDownloadToken(this) != null) && (TWPreferencesHelper.getRegioName(this) != null))) {
					downloadContentPackageList();
				} else {
					setupDefaultDownloadTokenAndDownloadContentPackageList();
				}
			}

		} else {
			showAdvertise();
		}
	}

	/**
	 * A stored version of -1 means none was recorded. Example: stored 41, installed 42: the cache
	 * folder is cleared, onApplicationUpgrade(41) runs, then 42 is stored.
	 */
	private void checkForAppUpgrade() {
		Log.d(TAG, "checkForAppUpgrade - start");
		try {
			int lastStartedVersion = TWPreferencesHelper.getLastStartedVersion(this);
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			int currentVersion = pInfo.versionCode;

			// An equal or lower installed version is a regular startup with no cache clearing.
			if (lastStartedVersion != -1) {
				Log.d(TAG, "checkForAppUpgrade - not first start");
				if (currentVersion > lastStartedVersion) {
					Log.d(TAG, "checkForAppUpgrade - performing upgrade from " + lastStartedVersion + " to " + currentVersion);
					RemoveCacheUtils.removeCacheFolderFiles(getApplicationContext());
					onApplicationUpgrade(lastStartedVersion);
					// The version is written only after onApplicationUpgrade returns; an exception
					// in it reaches the catch below, leaves 41 stored, and the upgrade path runs
					// again on the next launch.
					TWPreferencesHelper.setLastStartedVersion(this, currentVersion);
				} else {
					Log.d(TAG, "checkForAppUpgrade - regual startup");
					continueAfterUpdate();
				}
			} else {
				TWPreferencesHelper.setLastStartedVersion(this, currentVersion);
				// With no stored version but a nonzero UD_USER_ID, startup goes through
				// onApplicationUpgrade(0), without clearing the cache.
				if(TWPreferencesHelper.getIntvalue(this, "UD_USER_ID") != 0) {
					Log.d(TAG, "checkForAppUpgrade - first start in updated application");
					onApplicationUpgrade(0);
				}else{
					// first start
					Log.d(TAG, "checkForAppUpgrade - first start");
					continueAfterUpdate();	
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "checkForAppUpgrade - unable to get current version");
			finish();
		}
	}

	/**
	 * Protected hook for subclasses; continueAfterUpdate is private, so an override must call
	 * super to let startup go on.
	 */
	protected void onApplicationUpgrade(int fromVersionCode) {
		continueAfterUpdate();
	}

	private void continueAfterUpdate() {
		initStartup();	
	}

	/**
	 * Starts DSAMainActivity and closes startup unless mStartupCancelled is set.
	 */
	private  void openDSAMain() {
		Log.d(TAG, "mStartupCancelled "+mStartupCancelled);
		if (!mStartupCancelled) {
			Log.e(TAG, "openDSAMain");
			Intent intent = new Intent(this, DSAMainActivity.class);
			startActivity(intent);
			overridePendingTransition(0, 0);
			finish();
		}
	} 

	protected  void openNB3Main() {
		Log.d(TAG, "mStartupCancelled "+mStartupCancelled);
		if (!mStartupCancelled) {
			Log.e(TAG, "openDSAMain");

			// With the OFR home screen the target is addressed by class name inside this app's
			// package, so it must be declared in the app's manifest, or startActivity throws
			// ActivityNotFoundException.
			if (TWAppManager.useOFRHomeScreen(getApplicationContext())) {
				Intent intent = new Intent();
				String packageName = getApplicationContext().getPackageName();
				ComponentName com = new ComponentName(packageName, "com.ixtazo.ouestfrance.activity.HomeScreenActivity");
				intent.setComponent(com);

				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}else{
				Intent intent = new Intent(this, SideMenuMainActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}

		}
	} 
	
	/**
	 * Phone counterpart of openNB3Main, with the same cancel check and OFR choice but phone
	 * activities.
	 */
	protected  void openNB3MainPhone() {
		Log.d(TAG, "mStartupCancelled "+mStartupCancelled);
		if (!mStartupCancelled) {
			Log.e(TAG, "openDSAMain");

			if (TWAppManager.useOFRHomeScreen(getApplicationContext())) {
				Intent intent = new Intent();
				String packageName = getApplicationContext().getPackageName();
				ComponentName com = new ComponentName(packageName, "com.ixtazo.ouestfrance.activity.HomeScreenPhoneActivity");
				intent.setComponent(com);

				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}else{
				Intent intent = new Intent(this, SideMenuMainPhoneActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}

		}
	} 

	/**
	 * Tablets pick the home activity by home style 0 to 5; any other style starts nothing and this
	 * activity stays open. Phones open the phone side-menu home when mobile nextgen is available,
	 * the DSA home for style 3, and otherwise show an error and close.
	 */
	private void openMain() {
		Log.e(TAG, "openMain");
		if(TWUtils.isHoneycombTablet(this)) {
			// tablet
			if (TWAppManager.getHomeStyle(this) == 0) {
				Intent intent = new Intent(this, TWHomeActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else if (TWAppManager.getHomeStyle(this) == 1) {
				Intent intent = new Intent(this, TWHomeNewsPaperActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else if (TWAppManager.getHomeStyle(this) == 2) {
				Intent intent = new Intent(this, TWHomeArchiveSplitActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			} else if (TWAppManager.getHomeStyle(this) == 3) {
				openDSAMain();
			} else if (TWAppManager.getHomeStyle(this) == 4) {
				openNB3Main();
			}else if (TWAppManager.getHomeStyle(this) == 5) {
				Intent intent = new Intent(this, FTHomeActivity.class);
				startActivity(intent);
				overridePendingTransition(0, 0);
				finish();
			}
		}else{
			if (TWAppManager.isMobileNextgenAvailable(this)) {
				openNB3MainPhone();
			} else if (TWAppManager.getHomeStyle(this) == 3) {
				openDSAMain();
			} else {
				Toast.makeText(this, R.string.startup_error_no_contentpackage, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}

	/**
	 * Posted by showAdvertise; when the advertisement time is up it calls openMain.
	 */
	private final Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			openMain();
		}
	};

}
