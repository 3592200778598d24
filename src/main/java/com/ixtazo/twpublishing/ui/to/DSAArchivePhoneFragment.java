/*
 * Shows the archive of content packages on phones as an ordinary fragment rather than a dialog.
 * onCreateView inflates the pager layout and reads the "DOWNLOAD_TOKEN" argument;
 * onActivityCreated then builds one grid page for that token's packages and, when allowed, a
 * second page of extra publications, and binds both to a ViewPager with a tab strip. Selection and
 * deletion events from ArchiveActionInterface are forwarded to an optional listener set with
 * setArchiveDialogListener.
 */
package com.ixtazo.twpublishing.ui.to;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.astuetz.PagerSlidingTabStrip;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWArchiveGridFragment;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment containing all the contentPackages, shown as a regular fragment on phones
 *
 */
public class DSAArchivePhoneFragment extends Fragment implements ArchiveActionInterface{
	public static final String ARCHIVE_TITLE = "archive_title";

	/**
	 * The debug tag
	 */
	protected final static String TAG = "DSAArchiveDialogFragment";
	
	/**
	 * Tab titles indexed by page position: page 0 uses the normal publication title and page 1 the
	 * hors-series title, matching the at most two pages built in onActivityCreated.
	 */
	protected final static int[] CONTENT = new int[] {R.string.archive_section_normal_publication, R.string.archive_section_hors_series};
	
	/**
	 * The downloadToken of the archives to show
	 */
	private String mDownloadToken;
	
	private GridView gridview;
	
	public PagerSlidingTabStrip mIndicator;
	private ViewPager awesomePager;
	private PagerAdapter pm;
	
	/**
	 * Tracks a click event in the archive
	 * @param label
	 */
	public void fireTrackerEvent(String label){
		// Needs an attached activity, since getActivity() is dereferenced directly; call it only
		// while the fragment is attached.
		AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archive", "Click", label, 0);
	}

	/**
	 * Archive listener
	 *
	 */
	public interface onArchiveListener {
		public void onContentPackageSelected(int position, boolean isDownloadToken);
		public void onContentPackageDeleted(int position);
	}

	/**
	 * The archive listener
	 */
	private onArchiveListener mListener;
	/**
	 * Set the archive listener
	 * @param listener
	 */
	public void setArchiveDialogListener(onArchiveListener listener) {
		// Replaces any earlier listener; passing null silences both forwarded events.
		mListener = listener;
	}

	/**
	 * Default listener fired when a content is selected
	 */
	@Override
	public void onContentPackageSelected(int position, boolean isDownloadToken) {
		// Without a listener the event is dropped.
		if (mListener != null) {
			mListener.onContentPackageSelected(position, isDownloadToken);
		}
	}
	/**
	 * Alert the listener that a content package has been deleted.
	 */
	@Override
	public void onContentPackageDeleted(final int id)
	{
		if (mListener != null) {
			mListener.onContentPackageDeleted(id);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	/**
	 * Create the view with the pager and its tabs
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout
		View v = inflater.inflate(R.layout.layout_archive_dialog, container, false);

		// The view was inflated without attaching it to the container; the fragment manager
		// attaches the returned view itself.
		awesomePager = (ViewPager) v.findViewById(R.id.pager);
		mIndicator = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
		
		// Set the view
		String dialogTitle = this.getResources().getString(R.string.archive);
		
		// Without arguments the token stays null, and onActivityCreated then builds no pages at
		// all.
		if (getArguments() != null)
		{
			mDownloadToken = getArguments().getString("DOWNLOAD_TOKEN");
			dialogTitle = getArguments().getString(ARCHIVE_TITLE) ;
		}
		
		return v;
	}
	
	/**
	 * Called once the activity has been created. 
	 * The pager is linked with the data (content packages)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// With no token the pager gets no adapter and the tab strip keeps its inflated state, so
		// the screen shows no archive.
		if (mDownloadToken != null) {
			// Load content packages
			List<ContentPackage> currentCps = ContentPackageHelper.getAllContentPackagesForDownloadToken(getActivity(), mDownloadToken);

			List<TWArchiveGridFragment> fragments = new ArrayList<TWArchiveGridFragment>();
			// The first page always holds the token's own packages, created with the flag false;
			// the extras page below uses true.
			TWArchiveGridFragment frag = new TWArchiveGridFragment(currentCps, false, getActivity());
			fragments.add(frag);

			List<ContentPackage> extraCps ;
			// Which set of extra publications is loaded depends on whether the supported-product
			// logic is enabled in the app configuration.
			if (TWAppManager.isSupportedProductLogicEnabledForExtraPublications(getActivity())){
				extraCps = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(getActivity());
			} else {
				extraCps = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(getActivity());
			}

			// A second page needs a non-null, non-empty list and the phone hors-series setting;
			// for example, three extras with the setting off still give a single page, and the tab
			// strip is hidden.
			if (extraCps != null && extraCps.size() > 0 && TWAppManager.isHorsSeriesEnabledOnPhone(getActivity())){
				TWArchiveGridFragment fra = new TWArchiveGridFragment(extraCps, true, getActivity());
				fragments.add(fra);
			} else {
				mIndicator.setVisibility(View.GONE);
			}

			// The child fragment manager is used because the grid pages are nested inside this
			// fragment.
			pm = new PagerAdapter(getChildFragmentManager(), fragments);
			awesomePager.setAdapter(pm);

			// The strip is bound even when hidden, so the pager always has an indicator attached.
			mIndicator.setViewPager(awesomePager);
			mIndicator.setIndicatorColorResource(R.color.download_button_color);
		}
	}

	/**
	 * The adapter
	 *
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {

		private List<TWArchiveGridFragment> fragments;

		@Override
		public CharSequence getPageTitle(int position) {
			return getString(CONTENT[position]);
		}

		public PagerAdapter(FragmentManager fm, List<TWArchiveGridFragment> fragments) {
			super(fm);
			this.fragments =  fragments;
		}

		@Override
		public Fragment getItem(int position) {

			// Returns the pre-built page instances rather than creating new ones, so each position
			// maps to the fragment made in onActivityCreated.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

}
