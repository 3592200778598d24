/*
 * Shows the newest content package on the home cover (cover image, publication date, a download
 * button or progress bar, a PDF-or-tablet reading toggle) and optionally lets the user pick a
 * region. onCreateView wires the views and hands the download button to the landscape cover
 * listener, which then owns its text. onActivityCreated marks startup, shows the latest local
 * package and, if regions are enabled, downloads the region list, selects the saved one and
 * installs the selection listener. A region pick updates the user profile, stores the token and
 * name, reloads the content package list and then redraws the cover, with a blocking dialog once
 * startup is over.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWRegioDropdownAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWContentPackageDownloaderHelper;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.ui.preferences.TWPreferencesActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.ui.to.TWCoverLandscapeFragmentInterface;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.Date;
import java.util.List;

/**
 * Overlay on the home cover that shows the latest content package: cover image, publication date,
 * download button or progress, reading-version toggle and an optional region spinner. Create it
 * through newInstance, or as a child of the landscape cover, which is then its listener.
 */
public class TWHomeOverlayInternetFragment extends Fragment {
	
	private final static String TAG = "DSHomeOverlayInternetFragment";
	private Bitmap lastContentPackageBitmap;
	private ContentPackage currentContentPackage;
	private ProgressBar progressDownload;
	private Button btnDownload;
	private Button btnPref;
	private Spinner regionSpinner;
	private TextView txtDate;
	/**
	 * Created only in UpdateCurrentViewWithNewRegion, and dismissed by the cover image callback or
	 * when no package is found.
	 */
	private ProgressDialog refreshDialog;
	/**
	 * Set only when a non-null list arrives; spinner positions index straight into it.
	 */
	private List<TWRegio> mRegioList;
	/**
	 * True from onActivityCreated until the first content package list download calls back, so the
	 * first region refresh shows no progress dialog.
	 */
	private boolean mStartingApp;
	private TWCoverLandscapeFragmentInterface mLandscapeCoverListener;

	public void fireTrackerEvent(String value) {
		// Needs an attached activity; logs category "Home", action "Click", the given label and
		// value 0.
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Home", "Click", value, 0);
	}

	@Override
	public void onDestroy() {
		// Frees the bitmap's pixel memory at once instead of waiting for garbage collection.
		if (lastContentPackageBitmap != null)
			lastContentPackageBitmap.recycle();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.home_overlay_internet_layout, null);

		/* Regio spinner */
		if(TWAppManager.isRegioDropdownHomeAvailable(getActivity())) {
			regionSpinner = (Spinner) root.findViewById(R.id.home_region_spinner);
			regionSpinner.setVisibility(View.VISIBLE);
		}

		/* Settings */
        Button btnSettings = (Button) root.findViewById(R.id.btnSettings);
		if (!TWAppManager.isSettingsAvailable(getActivity())) {
			btnSettings.setVisibility(View.GONE);
		}

		/* Help */
		Button btnHelp  = (Button) root.findViewById(R.id.btnHelp);

		/* Progress bar */
		progressDownload = (ProgressBar) root.findViewById(R.id.progressDownload);

		/* Publication date */
		txtDate = (TextView) root.findViewById(R.id.txtDate);
		Typeface tf = Typefaces.get(getActivity(), "fonts/MDTWR___.ttf");
		txtDate.setTypeface(tf);

		/* Download button */
		btnDownload = (Button) root.findViewById(R.id.btnDownload);
		// The listener owns the download button's text. updateDownloadButtonText only forwards to
		// it. When the system recreates this fragment, the landscape cover that holds it is the listener.
		if (mLandscapeCoverListener == null)
			mLandscapeCoverListener = (TWCoverLandscapeFragmentInterface) getParentFragment();
		mLandscapeCoverListener.setDownloadButton(btnDownload);

		/* Pref button */
		btnPref = (Button) root.findViewById(R.id.btnPref);
		// Must come after btnPref and the listener are set, since it dereferences both.
		updatePrefReaderVersion();

		// Selected state of btnPref means PDF, unselected means the tablet-optimized version; the
		// choice is stored as the enum ordinal under "UD_PREFERED_READER".
		if (TWAppManager.isTabletAvailable(getActivity())) {
			btnPref.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Invert
					if (btnPref.isSelected())
					{
						// PDF -> TVO
						btnPref.setSelected(false);
						fireTrackerEvent("Switch-Versie-TO");
						TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(), "UD_PREFERED_READER");

					} else{
						// TVO -> PDF
						fireTrackerEvent("Switch-Versie-PDF");
						btnPref.setSelected(true);
						TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
					}
					// Lets the cover refresh the download button text for the new reading version.
					mLandscapeCoverListener.onReadingPreferenceChanged();
				}
			});
		} else{
			((RelativeLayout)root.findViewById(R.id.prefLayout)).setVisibility(View.GONE);
			((TextView) root.findViewById(R.id.txtVoorkeur)).setVisibility(View.GONE);
		}


		btnHelp.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				fireTrackerEvent("Help");

				Intent helpIntent = new Intent(getActivity(), TWHelpDialogActivity.class);
				startActivity(helpIntent);
				// Zero resources turn off the activity transition animation.
				getActivity().overridePendingTransition(0, 0);
			}
		});

		/* Archive button */
		Button btnArchive = (Button) root.findViewById(R.id.btnArchive);
		btnArchive.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				fireTrackerEvent("Archive");
				((SideMenuMainActivity)getActivity()).onArchiveClicked();
			}
		});

		/* Settings button */
		btnSettings.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				fireTrackerEvent("Settings");
				startActivity(new Intent(getActivity(), TWPreferencesActivity.class));

			}
		});

		RelativeLayout publicationLayout = (RelativeLayout) root.findViewById(R.id.layoutPublication);
		publicationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// callOnClick runs the download button's listener directly, so tapping anywhere on
				// the publication area acts as a download tap.
				btnDownload.callOnClick();
			}
		});
		return root;
	}

	private void setupRegioListDropdown() {
		downloadRegios();
	}

	private void downloadRegios() {
		TWRegioHelper regioHelper = new TWRegioHelper(getActivity());
		// The error callback is empty, so on failure the spinner keeps no adapter and mRegioList
		// stays unset.
		regioHelper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
			@Override
			public void onCompleted(List<TWRegio> regioList) {
				Log.e(TAG, "downloaded regio list " + regioList.size());
				setupRegioAdapter(regioList);
			}

			@Override
			public void onApiException(TWApiException exception) {
			}
		});
		regioHelper.downloadRegios();
	}

	private void setupRegioAdapter(List<TWRegio> regioList) {
		// A null list is ignored, leaving any earlier adapter in place.
		if (regioList != null) {
			mRegioList = regioList;
			TWRegioDropdownAdapter regioAdapter = new TWRegioDropdownAdapter(getActivity(), true);
			regioAdapter.setData(regioList);
			regionSpinner.setAdapter(regioAdapter);
			updateCurrentRegion();
		}

	}

	private void updateCurrentRegion() {
		// Every region is checked against the saved download token, ignoring case; if several
		// match, the last one's index wins.
		for (TWRegio regio : mRegioList) {
			if (regio.getDownloadToken().equalsIgnoreCase(TWPreferencesHelper.getDownloadToken(getActivity()))) {
				int index = mRegioList.indexOf(regio);
				regionSpinner.setSelection(index);
			}
		}
		// Each call sets a new selection listener, replacing the old one.
		setRegionClick();
	}

	private void setRegionClick() {
		regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TWApplication application = (TWApplication)getActivity().getApplicationContext();

				// While a download runs, the pick is undone by reselecting the saved region and a
				// toast explains why.
				if (!application.isDownloading()) {
					TWRegio region = mRegioList.get(position);

					saveSelectedRegio(region);
				} else {
					updateCurrentRegion();
					Activity activity = getActivity();
					if (activity != null) {
						TWToast.makeText(activity, getString(R.string.regio_download_busy), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
	}

	/**
	 * The profile is updated remotely first; the token and name are saved only when that succeeds.
	 */
	private void saveSelectedRegio(final TWRegio regio) {
		final Activity regioActivity = getActivity();
		TWUserValidationHelper helper = new TWUserValidationHelper(regioActivity);
		helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
			@Override
			public void onCompleted() {
				Log.d(TAG, "Update region succeeded");
				TWPreferencesHelper.setDownloadToken(regioActivity, regio.getDownloadToken());
				TWPreferencesHelper.setRegioName(regioActivity, regio.getName());
				// The callback may arrive after the fragment is detached, when getActivity() is
				// null.
				if (getActivity() != null) {
					UpdateCurrentViewWithNewRegion();
				}
			}

			@Override
			public void onApiException(TWApiException exception) {
				Activity activity = getActivity();
				if (activity != null) {
					TWToast.makeText(activity, R.string.region_update_failed, Toast.LENGTH_LONG).show();
				}
			}
		});
		helper.updateUserProfileWithRegio(regio);
	}

	private void UpdateCurrentViewWithNewRegion() {
		if (!mStartingApp) {
			// Non-cancelable indeterminate spinner that blocks input until the cover reloads.
			refreshDialog = new ProgressDialog(getActivity());
			refreshDialog.setCancelable(false);
			refreshDialog.setIndeterminate(true);
			refreshDialog.setMessage(getString(R.string.region_updating));
			refreshDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			refreshDialog.show();
		}
		TWContentPackageDownloaderHelper contentPackageHelper = new TWContentPackageDownloaderHelper(getActivity());
		contentPackageHelper.setOnContentPackageDownloaderHelperListener(new TWContentPackageDownloaderHelper.onContentPackageDownloaderHelperListener() {
			@Override
			public void onContentPackageListFinished() {
				// Success and failure both reset the startup flag and redraw from the newest local
				// package, so the dialog is closed either way when a package exists.
				mStartingApp = false;
				updateWithLatestContentPackage();
			}

			@Override
			public void onApiException(TWApiException exception) {
				mStartingApp = false;
				updateWithLatestContentPackage();
			}
		});
		contentPackageHelper.downloadContentPackageList();
	}

	@Override public void onResume() {
		super.onResume();

		// Reading preference and button text are re-read on every resume.
		updatePrefReaderVersion();
		updateDownloadButtonText();
	}

	public void updatePrefReaderVersion()
	{
		if (TWAppManager.isTabletAvailable(getActivity())) {
			btnPref.setSelected(TWPreferencesHelper.getPreferedReaderVersion(getActivity()) == TWDownloadHelper.DownloadMode.DownloadModePDF);
		}else{
			// Without tablet support the preference is forced to PDF on every call.
			TWPreferencesHelper.saveIntValue(getActivity(), TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), "UD_PREFERED_READER");
		}
		// Runs on both branches, so the listener refreshes the button text each time.
		mLandscapeCoverListener.onReadingPreferenceChanged();
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set before the first load so a region refresh during startup skips the dialog.
		mStartingApp = true;
		updateWithLatestContentPackage();
		if (TWAppManager.isRegioDropdownHomeAvailable(getActivity())) {
			setupRegioListDropdown();
		}
	}

	/**
	 * Sets mLandscapeCoverListener; a fragment that the system recreates takes its parent in
	 * onCreateView instead. onCreateView, updatePrefReaderVersion and updateDownloadButtonText all
	 * dereference it.
	 */
	public static TWHomeOverlayInternetFragment newInstance(TWCoverLandscapeFragmentInterface twCoverLandscapeFragment) {
		TWHomeOverlayInternetFragment mFragment = new TWHomeOverlayInternetFragment();
		mFragment.mLandscapeCoverListener = twCoverLandscapeFragment;
		return mFragment;
	}

	public void updateWithLatestContentPackage() {
		updateWithContentPackage(ContentPackageHelper.latestContentPackage(getActivity()));
	}

	public void updateWithContentPackage(long contentPackageId) {
		ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(contentPackageId, getActivity());
		updateWithContentPackage(cp);
	}

	public void updateWithContentPackage(ContentPackage contentPackage) {
		// Calls after detachment are ignored, since every step below needs the activity.
		if (getActivity() != null) {
			if (contentPackage != null) {
				currentContentPackage = contentPackage;

				setPackageDate(currentContentPackage.getContentPackagePublicationDate());

				AQuery aq = new AQuery(getActivity());

				// The package ID is narrowed to int when building the cover URL.
				String imageDownloadUrl = CoverDownloadService.getCoverDownloadUrl(getActivity(), (int)currentContentPackage.getContentPackageID(), currentContentPackage.getThumbnailPublicationPageID(), false);

				// AQuery loads the image with memory and file caching, target width 0 (no
				// downsampling) and no fallback image.
				aq.id(R.id.imgPublication).image(imageDownloadUrl, true, true, 0, 0, new BitmapAjaxCallback() {
					@Override
					public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
						// Buttons are reset only when a bitmap arrived; the dialog is closed even
						// when loading failed.
						if (bm != null) {
							iv.setImageBitmap(bm);

							resetButtons();
						}
						if (refreshDialog != null) {
							refreshDialog.dismiss();
							// Nulled so a later callback does not dismiss it twice.
							refreshDialog = null;
						}
					}
				});
				updatePrefReaderVersion();
			} else {
				// Unlike the image callback, this path leaves refreshDialog set after dismissing
				// it.
				if (refreshDialog != null) {
					refreshDialog.dismiss();
				}
				Log.e(TAG, "error getting latest contentpackage");
			}
		}
	}

	private void setPackageDate(Date date) {
		txtDate.setText(ContentPackageHelper.getFormattedPubicationDate(getActivity(), date, true));
	}

	public void startDownload() {
		// Starts the bar at 1 so some progress shows before the first update.
		progressDownload.setVisibility(View.VISIBLE);
		btnDownload.setVisibility(View.GONE);
		progressDownload.setProgress(1);
	}

	public void updateProgress(float progress, int numberOfPages) {
		// Null checks allow calls before onCreateView has created the views.
		if (progressDownload != null) {
			progressDownload.setVisibility(View.VISIBLE);
			// The float is truncated, so 42.9 shows as 42.
			progressDownload.setProgress((int) progress);
		}

		if (btnDownload != null)
			btnDownload.setVisibility(View.GONE);
	}

	/**
	 * Undoes startDownload and updateProgress: hides the bar, shows the button and asks the
	 * listener for fresh text.
	 */
	public void resetButtons() {
		if (progressDownload != null)
			progressDownload.setVisibility(View.GONE);

		if (btnDownload != null)
			btnDownload.setVisibility(View.VISIBLE);

		updateDownloadButtonText();
	}

	public void updateDownloadButtonText() {
		mLandscapeCoverListener.onReadingPreferenceChanged();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only hands the result to the base class; nothing is handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
