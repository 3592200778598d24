/*
 * Base home screen that turns a user's pick of a content package into either a download or an open
 * reader, and leaves the screen-specific UI to subclasses through empty hook methods. The flow
 * runs downloadOrOpenContentPackage, then downloadCP, then either prepareDownloadForContentpackage
 * or openPayWall, then startDownloadForContentPackage. From there the shared downloadListener
 * reports progress and completion and can open the reader through openContentPackageForReaderMode.
 * Which package is downloading, and whether any download is running, is read from the
 * TWApplication instance. mReaderOpened keeps the reader from being opened twice for one download.
 * The activity also refreshes on a broadcast or on return from background, receives EventBus
 * events while visible, and restores subscriptions once per process.
 */
package com.ixtazo.twpublishing.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAdvertiseHelper;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWAuthenticationProviderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper.DownloadMode;
import com.ixtazo.twpublishing.api.TWDownloadInitializerHelper;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.billing.BillingRestoreController;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.event.FreeDownloadEvent;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.UiHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.PlayMarketService;
import com.ixtazo.twpublishing.utils.ReplicaLightController;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.event.EventBus;

/**
 * Helper activity for all basic TWHome functionality
 */
public class TWHomeBaseActivity extends AppCompatActivity implements HomeInterface {

	/**
	 * Set by downloadCP only when a network connection exists, just before the eligibility check
	 * that reads it.
	 */
	protected ContentPackage mContentPackageToDownload;

	/**
	 * Guard so openReaderActivity runs at most once per download; prepareDownloadForContentpackage
	 * and openContentPackageOfPreferredMode clear it, and each successful reader open sets it.
	 */
	protected boolean mReaderOpened;
	
	/**
	 * Shared by every download started through startDownloadForContentPackage; its callbacks drive
	 * the progress hooks and may open the reader while pages are still arriving.
	 */
	protected final TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity> downloadListener = new TWDownloadHelper.onDownloadHelperListener<TWHomeBaseActivity>(
			this) {

		@Override
		public void onDownloadProgress(float completeness, int numberOfPages, String contentPackageTitle) {
			
			// Forwards completeness and page count unchanged to the updateProgress hook.
			updateProgress(completeness, numberOfPages);
		
			TWDownloadHelper.DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(TWHomeBaseActivity.this);
			
			// Early open applies only in PDF mode, once completeness reaches 100 and no reader is
			// open yet; the package is looked up by the id the application records, not by the
			// title argument.
			if (completeness >= 100 && !mReaderOpened && mode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
				Log.d(TAG,"PROGRESS "+completeness+" reader opened "+mReaderOpened);
				int contentpackageID = ((TWApplication)getApplicationContext()).getContentPackageIdDownloading();
				if (ContentPackageHelper.firstPagesAreDownloadedForContentPackageId(contentpackageID, TWHomeBaseActivity.this)) {
					new TWToast(TWHomeBaseActivity.this, R.string.progress_open_newspaper).show();
					ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentpackageID, TWHomeBaseActivity.this);
					// openContentPackageForReaderMode sets mReaderOpened after opening, so later
					// progress callbacks for the same download skip this branch.
					openContentPackageForReaderMode(contentPackage, mode);
				}
			} 
						
		}

		@Override
		public void onDownloadFailed(TWApiException e) {
			// A null exception falls back to the generic download_failed message.
			if (e != null) {
				new TWToast(getApplicationContext(), e.getMessage()).show();
			} else {
				new TWToast(TWHomeBaseActivity.this, R.string.download_failed).show();

			}
			resetDownloadProgressStatus();
		}

		@Override
		public void onDownloadCompleted() {
			new TWToast(getApplicationContext(), R.string.download_finished).show();
			resetDownloadProgressStatus();

		}

		@Override
		public void onToDownloadComplete() {
			// Opens the finished package in the user's preferred mode unless the reader was
			// already opened during progress.
			if (!mReaderOpened) {
				int contentpackageID = ((TWApplication)getApplicationContext()).getContentPackageIdDownloading();
				ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentpackageID, TWHomeBaseActivity.this);
				// openContentPackageOfPreferredMode clears mReaderOpened first, so this open is
				// not blocked by the check above.
				openContentPackageOfPreferredMode(contentPackage);
                ((TWHomeBaseActivity)getParent()).mReaderOpened = true;
			}
		}
		
		@Override
		public void onPdfDownloadComplete() {
			// Same handling as onToDownloadComplete, used when the PDF part of the download
			// finishes.
			if (!mReaderOpened) {
				int contentpackageID = ((TWApplication)getApplicationContext()).getContentPackageIdDownloading();
				ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(contentpackageID, TWHomeBaseActivity.this);
				openContentPackageOfPreferredMode(contentPackage);
                ((TWHomeBaseActivity)getParent()).mReaderOpened = true;
			}
		}

	};
	private final static String TAG = "TWHomeBaseActivity";
	private BroadcastReceiver mReceiver;

    /**
     * Every home tracking event uses category "Home", action "Click" and value 0; only the label
     * varies.
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils analytics = AnalyticsUtils.getInstance(getApplicationContext());

        analytics.trackEvent("Home", "Click", label, 0);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter();
		// The action name comes from TWUtils.actionRefreshFilter, so only broadcasts carrying that
		// action trigger refreshFromBackground.
		filter.addAction(TWUtils.actionRefreshFilter(this));

		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.e(TAG, "onReceive " + intent);
				refreshFromBackground();
			}
		};

		// Registered once per onCreate and unregistered in onDestroy, so the receiver lives as
		// long as the activity instance.
		registerReceiver(mReceiver, filter);

		// The store's subscriptions are restored once per process, by the first home created.
		if (TWApplication.RUN_SUBSCRIPTION_RESTORE) {
			// The static flag is cleared before the restore runs, so another home created later in
			// the same process skips it even if this restore fails.
			TWApplication.RUN_SUBSCRIPTION_RESTORE = false;
			restoreSubscriptions();
		}
	}

	public void restoreSubscriptions() {
		// A new controller is built on each call; nothing here keeps a reference to it.
		BillingRestoreController billingController = new BillingRestoreController(this);
		billingController.restoreSubscriptions();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.e(TAG, "HOME ON START");

		// onPause unregisters and onResume registers again if needed, so EventBus events reach
		// this activity mainly while it is in the foreground.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(TAG, "HOME ON STOP");

		EventBus.getDefault().unregister(this);
	}

	public void onEventMainThread(FreeDownloadEvent event) {

		// With freeDownloads 3 and counting enabled, the remaining count shown is 2; with 1, or
		// with counting disabled, the message without a number is used.
		Toast.makeText(getApplicationContext(), event.freeDownloads > 1 && TWAppManager.showFreeDownloadsNumber(getApplicationContext())
				? getString(R.string.this_download_was_free_of_charge_remaining, event.freeDownloads - 1) :
				getString(R.string.this_download_was_free_of_charge),  Toast.LENGTH_LONG).show();

	}

	@Override
	protected void onDestroy() {
        super.onDestroy();

		Log.e(TAG, "DESTROY!!");
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		Log.e(TAG, "HOME ON RESUME");

		// Requests the authentication providers on every resume; the return value is not used
		// here.
		TWAuthenticationProviderHelper.getInstance(getApplicationContext()).getAuthenticationProviders();

		UiHelper.showServiceAlert(this);
		
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		
		Log.e(TAG, "ON RESUME FRAGMENTS");
		
		// wasInBackground is read before the transition timer is stopped; the timer is started in
		// onPause, so the pair spans the gap between leaving and returning to an activity.
		TWApplication myApp = (TWApplication)getApplication();
		if (myApp.wasInBackground)
        {
			Log.d(TAG, "APP WAS IN BACKGROUND!!");
            refreshFromBackground();
        }

        myApp.stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e(TAG, "HOME ON PAUSE");
		
		if (EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().unregister(this);
		}

        ((TWApplication) this.getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		Log.e(TAG, "HOME ON RESTART");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.e(TAG, "HOME CONFIG CHANGE " + newConfig);
	}
	
	public void onEventMainThread(ReplicaLightController.DownloadSpeedLimitExceededEvent event) {
		// Handling is handed entirely to the ReplicaLightController singleton, passing this
		// activity as context.
		ReplicaLightController.getInstance().handleDownloadSpeedLimitEvent(this, event);
	}
	
	/**
	 * Empty hook for subclasses, called by the refresh broadcast and after the app returns from
	 * background.
	 */
	protected void refreshFromBackground() {
		
	}
	
	public void downloadOrOpenContentPackage(ContentPackage contentPackage) {
		// The event is tracked before the null check, so it fires even for a null package.
		fireTrackerEvent("Download");

		if (contentPackage != null) {
			
			int contentPackageId = ((TWApplication) getApplicationContext()).getContentPackageIdDownloading();
			boolean downloading = ((TWApplication) getApplicationContext()).isDownloading();
			
			// A null downloaded flag counts as not downloaded.
			boolean isCpDownloaded = contentPackage.getContentPackageDownloaded() != null
					&& contentPackage.getContentPackageDownloaded().booleanValue() ? true : false;
			
			// Download only when the package is not downloaded and it is not the one already
			// downloading. Example: package 42 not downloaded while 42 is downloading opens it
			// instead; while package 17 is downloading it goes to downloadCP, where
			// prepareDownloadForContentpackage shows the one-download-at-a-time toast.
			if (!isCpDownloaded
					&& (!downloading || (int) contentPackage
							.getContentPackageID() != contentPackageId)) {
				
				downloadCP(contentPackage);
				
			} else {
				openContentPackageOfPreferredMode(contentPackage);
			}
		}
	}
	
	public void downloadCP(ContentPackage contentPackage) {
		
		// Without a network the downloadFailed hook runs and neither the eligibility check nor the
		// paywall is reached.
		if (!TWUtils.haveNetworkConnection(this)) {
			new TWToast(this,
					R.string.no_internet).show();
			downloadFailed();
		} else {
			mContentPackageToDownload = contentPackage;

			boolean canDownload = TWDownloadHelper.isAbleToDownloadContentPackage(mContentPackageToDownload, this);

			// Eligible packages go straight to download preparation; otherwise the login or
			// purchase dialog is shown.
			if (canDownload){
				prepareDownloadForContentpackage(contentPackage);
			} else { // Login
				openPayWall(contentPackage);
			}
		}
	}

	/**
	 * Called when the download cannot be started because there is no network connection
	 */
	protected void downloadFailed() {
		
	}

	/**
	 * Empty hook run right after the paywall dialog is shown.
	 */
	protected void payWallOpened() {
		
	}
	
	/**
	 * Empty hook run when the paywall reports it was closed.
	 */
	protected void payWallClosed() {
		
	}
	
	public void openPayWall(final ContentPackage contentPackage) {

		// The dialog is shown with tag "login", which onActivityResult uses to find it again.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		final TWLoginDialogFragment overlayFragment = new TWLoginDialogFragment();

		Bundle b = new Bundle();
		b.putLong("contentPackageId", contentPackage.getContentPackageID());
		overlayFragment.setArguments(b);

		overlayFragment.setOnLoginDialogListener(new TWLoginDialogFragment.OnLoginDialogListener() {

			@Override
			public void onLoginSuccess() {
				if (overlayFragment != null) {
					overlayFragment.dismissAllowingStateLoss();
				}
				
				// After login, the normal preparation runs again, including the network and
				// already-downloading checks and the initializer.
				prepareDownloadForContentpackage(contentPackage);
			}

			@Override
			public void onApiException(TWApiException e) {
                Log.e(TAG, "exception "+e);
			}

			@Override
			public void onInAppPurchaseSuccess() {
				
				Log.e(TAG, "onInAppPurchaseSuccess!!");
				if (overlayFragment != null) {
					overlayFragment.dismissAllowingStateLoss();
				}

				((TWApplication)getApplicationContext()).setDownloading(true);
				((TWApplication)getApplicationContext()).setContentPackageIdDownloading((int)contentPackage.getContentPackageID());
				
				// After a purchase, the downloading flag and package id are set directly and the
				// initializer is skipped; setting the id lets downloadListener callbacks, which
				// read it from the application, find this package.
				startDownloadForContentPackage(contentPackage);
			}

			@Override
			public void onPayWallClosed() {
				Log.e(TAG, "paywall closed --> STOP DOWNLOAD!");
				// Only the payWallClosed hook runs; no download state is changed here.
				payWallClosed();				
			}
		});

		overlayFragment.show(ft, "login");
		
		fireTrackerEvent("Login");
		
		// The hook runs after the dialog is shown and the event tracked.
		payWallOpened();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult!");

		FragmentManager fm = getSupportFragmentManager();
		Fragment frag = fm.findFragmentByTag("login");
		Fragment frag2 = fm.findFragmentByTag("new_edition_dialog");

		// Results go to the login dialog if it is present, otherwise to the new-edition dialog;
		// when both exist only the login dialog receives them.
		if (frag != null) { //PayWall
			TWLoginDialogFragment loginFragment = (TWLoginDialogFragment) frag;
			loginFragment.onActivityResult(requestCode, resultCode, data);
		} else if (frag2 != null) {
			TWDownloadEditionDialogFragment downloadEditionDialogFragment = (TWDownloadEditionDialogFragment) frag2;
			downloadEditionDialogFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected void openContentPackageOfPreferredMode(ContentPackage contentPackage) {

		// Clearing the guard lets openContentPackageForReaderMode open the reader even if an
		// earlier open set it.
		mReaderOpened = false;
		TWDownloadHelper.DownloadMode mode = TWPreferencesHelper.getPreferedReaderVersion(this);

		openContentPackageForReaderMode(contentPackage, mode);

	}

	protected void openContentPackageForReaderMode(ContentPackage contentPackage, DownloadMode mode) {

		int contentPackageID =  (int) contentPackage.getContentPackageID();
		ContentPackagePublication publication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, mode, this);

		// A PDF publication only has to exist, while other modes also need isPublicationViewable.
		// The open is reported and tracked even when the reader is already open; only
		// openReaderActivity is guarded.
		if (publication != null && (mode == DownloadMode.DownloadModePDF || ContentPackageHelper.isPublicationViewable(publication, this))) {
			TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
			httpRequest.reportOpenNewspaper(mode, contentPackageID, publication.getPublicationID());

			if (mode == DownloadMode.DownloadModePDF) {
				fireTrackerEvent("Open-PDF");
			} else {
				fireTrackerEvent("Open-TO");
			}
			
			Log.e(TAG, "OPEN READER "+mReaderOpened);
			if (!mReaderOpened) {
				
				// The mode travels as its enum ordinal, with 0 as the extra id.
				openReaderActivity(contentPackageID, mode.ordinal(), 0);
				
				resetDownloadProgressStatus();
				mReaderOpened = true;
			}


		} else {

			// Failover swaps modes. Example: preferred PDF with no PDF publication, a viewable
			// tablet-optimized one and a tablet available shows paper_version_not_available and
			// opens the tablet-optimized reader.
			DownloadMode failoverMode = (mode == DownloadMode.DownloadModePDF) ? DownloadMode.DownloadModeTabletOptimized : DownloadMode.DownloadModePDF;
			ContentPackagePublication failoverPublication = ContentPackageHelper.mainPublicationForContentPackage(contentPackageID, failoverMode, this);

			// The tablet-availability check applies whichever mode is the failover, so failover
			// fails whenever it returns false.
			if (failoverPublication == null || !ContentPackageHelper.isPublicationViewable(failoverPublication, this) || !TWAppManager.isTabletAvailable(getApplicationContext())){
				Log.e(TAG, "No PDF nor TabletOptimized publication available, marking as not downloaded!");
				// With neither mode usable, the package is marked not downloaded and only its
				// database row is rewritten, so the next selection starts a download again.
				contentPackage.setContentPackageDownloaded(false);

				TWApplication application = (TWApplication) getApplicationContext();
				ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();                // just update the db object without going through whole cycle
				contentPackageDao.update(contentPackage);
			} else {
				if (mode == DownloadMode.DownloadModePDF) {
					new TWToast(this, R.string.paper_version_not_available).show();
				} else {
					new TWToast(this, R.string.digital_version_not_available).show();
				}

				if (failoverMode == DownloadMode.DownloadModePDF) {
					fireTrackerEvent("Open-PDF");
				} else {
					fireTrackerEvent("Open-TO");
				}

				TWGuaranteedHttpRequest httpRequest = new TWGuaranteedHttpRequest(this);
				httpRequest.reportOpenNewspaper(failoverMode, contentPackageID, failoverPublication.getPublicationID());

				if (!mReaderOpened) {
				    openReaderActivity(contentPackageID, failoverMode.ordinal(), 0);
                    mReaderOpened = true;
					resetDownloadProgressStatus();
				}
			}
		}
	}

	/**
	 * Empty hook that subclasses override to launch the reader; mode is a DownloadMode ordinal.
	 */
	protected void openReaderActivity(long contentPackageID, int mode, long customExtraId) {
		
	}

	/**
	 * Checks network availability and whether a download is already running,
	 * then initializes the download of the given content package
	 * 
	 * @param contentPackage the content package to download
	 */
	protected void prepareDownloadForContentpackage(
			final ContentPackage contentPackage) {
		
		if (!TWUtils.haveNetworkConnection(TWHomeBaseActivity.this)) {
			new TWToast(
					TWHomeBaseActivity.this,
					R.string.no_internet).show();
		} else if (((TWApplication)getApplicationContext()).isDownloading()) {
			new TWToast(
					TWHomeBaseActivity.this,
					R.string.downloading_only1).show();
		} else {
			// Cleared so that callbacks of this new download may open the reader.
			mReaderOpened = false;
			TWDownloadHelper.DownloadMode mode = TWPreferencesHelper
					.getPreferedReaderVersion(TWHomeBaseActivity.this);
			if (mode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
				fireTrackerEvent("Download-PDF");
			} else {
				fireTrackerEvent("Download-TO");
			}
			
			// A new initializer is created for each preparation, keyed by the package id narrowed
			// to int.
			TWDownloadInitializerHelper initialzier = new TWDownloadInitializerHelper(this, (int) contentPackage.getContentPackageID());
			initialzier.setOnDownloadInitializerListener(new TWDownloadInitializerHelper.onDownloadInitializerHelperListener() {
				
				@Override
				public void onInitizalierDidSucceed() {
					startDownloadForContentPackage(contentPackage);
				}
				
				@Override
				public void onApiException(TWApiException e) {
					 if (e != null) {
						 // An exception whose message is exactly "download refused" sends the user
						 // to the paywall instead of showing a toast.
						 if (e.getMessage().equals("download refused"))
							 openPayWall(contentPackage);
						 else {
							 // The server's custom status message is preferred over the exception
							 // message when present.
							 final String message = e.getCustomStatusMessage() != null ? e.getCustomStatusMessage() : e.getMessage();
							 new TWToast(TWHomeBaseActivity.this, message).show();
						 }
					 } else {
						 new TWToast(TWHomeBaseActivity.this, R.string.download_failed).show();
					 }
					 
					 // Runs after every initializer error, including the paywall case.
					 resetDownloadProgressStatus();
				}
			});
			
			// Called before prepareDownload, so the start state is shown before any initializer
			// callback can reset it.
			updateForStartDownload();
			
			initialzier.prepareDownload();
			
		}

	}

	protected void startDownloadForContentPackage(ContentPackage contentPackage) {
		TWDownloadHelper downloadHelper = TWDownloadHelper.getInstance(getApplicationContext());
		// Every download uses the same downloadListener instance, so its callbacks always report
		// to this activity.
		downloadHelper.startDownload(contentPackage, downloadListener, true);
	}



	// App UPDATE

	protected void checkAppUpdate() {
		Log.d(TAG, "app Update force "+TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE")+" suggest "+TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE"));
		// Forcing takes precedence: the suggest flag is only checked when UD_FORCE_UPDATE is
		// false, and neither flag means no version check.
		if (TWPreferencesHelper.getBooleanValue(this, "UD_FORCE_UPDATE")) {
			PlayMarketService ms = new PlayMarketService(this);
			ms.level(0).force(true).checkVersion();	
			
		} else if (TWPreferencesHelper.getBooleanValue(this, "UD_SUGGEST_UPDATE")) {
			PlayMarketService ms = new PlayMarketService(this);
			ms.level(0).suggest(true).checkVersion();
		}
	}
	
	// HOME FUNCTIONS
	
	@Override
	public void updateForStartDownload() {
	}

	@Override
	public void resetDownloadProgressStatus() {
	}

	@Override
	public void updateProgress(float value, int cpID) {
	}
	

	protected void downloadSplashAdvertise() {
		Log.d(TAG, "download splash advertise");
		TWAdvertiseHelper advertiseHelper = new TWAdvertiseHelper(this);
		// Both the fetched advertise and any failure are only logged here; nothing is shown or
		// stored.
		advertiseHelper.setOnAdvertiseHelperListener(new TWAdvertiseHelper.onAdvertiseHelperListener() {
			@Override
			public void onAdvertiseResult(Advertise advertise) {
				Log.e(TAG, "advertise splash "+advertise);
			}
			
			@Override
			public void onApiException(TWApiException e) {
				Log.e(TAG, "advertise splash failed");
			}
		});
		
		advertiseHelper.getStartupAdvertise();

	}

}
