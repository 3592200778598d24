package com.ixtazo.twpublishing.ui.to;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.astuetz.PagerSlidingTabStrip;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.ui.TWArchiveGridFragment;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment containing all the contentPackages. It is displayed into a dialog fragment
 *
 */
public class DSAArchiveDialogFragment extends DialogFragment implements ArchiveActionInterface{
	public static final String ARCHIVE_TITLE = "archive_title";

	/**
	 * The debug tag
	 */
	protected final static String TAG = "DSAArchiveDialogFragment";
	
	/**
	 * Tab titles by page index: 0 is the regular publications and 1 the extra ones. This array
	 * must stay at least as long as the adapter's fragment list.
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
		// Call only while attached, because this reads getActivity().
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
		mListener = listener;
	}

	/**
	 * Default listener fired when a content is selected
	 */
	@Override
	public void onContentPackageSelected(int position, boolean isDownloadToken) {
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

	/**
	 * Build the dialog fragment
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Get the dialog theme
        int theme = R.style.MyDialog;
		
        // Set the style
	    setStyle(DialogFragment.STYLE_NORMAL, theme);
	    
	    FirebaseManager.getInstance().logStaticScreen("Archives");

	}
	
	/**
	 * Create the view with the pager and its tabs
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout
		View v = inflater.inflate(R.layout.layout_archive_dialog, container);
		awesomePager = (ViewPager) v.findViewById(R.id.pager);
		mIndicator = (PagerSlidingTabStrip) v.findViewById(R.id.tabs);
		
		// Set the view
		String dialogTitle = this.getResources().getString(R.string.archive);
		
		if (getArguments() != null)
		{
			mDownloadToken = getArguments().getString("DOWNLOAD_TOKEN");
			// When arguments exist, their title replaces the default string as given.
			dialogTitle = getArguments().getString(ARCHIVE_TITLE) ;
		}
		
		getDialog().setTitle(dialogTitle);
		
		// The platform title divider is looked up by name. Where it does not exist, no view is
		// found and the colour is left alone.
		int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
		
		View divider = getDialog().findViewById(dividerId);
		
		
		if (divider != null)
		{
			divider.setBackgroundColor(getResources().getColor(R.color.dialog_title_color));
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
			
		// Load content packages
		List<ContentPackage> currentCps = ContentPackageHelper.getAllContentPackagesForDownloadToken(getActivity(), mDownloadToken);

		// The first page always exists and holds the packages for the download token.
		List<TWArchiveGridFragment> fragments = new ArrayList<TWArchiveGridFragment>();
		TWArchiveGridFragment frag = new TWArchiveGridFragment(currentCps, false, getActivity());
		fragments.add(frag);

		List<ContentPackage> extraCps ;
		if (TWAppManager.isSupportedProductLogicEnabledForExtraPublications(getActivity())){
			extraCps = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(getActivity());	
		} else {
			extraCps = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(getActivity());			
		}
		
		// A second page is added only when extra packages exist. With a single page the tab strip
		// is hidden.
		if (extraCps != null && extraCps.size() > 0){
			TWArchiveGridFragment fra = new TWArchiveGridFragment(extraCps, true, getActivity());
			fragments.add(fra);
		} else {
			mIndicator.setVisibility(View.GONE);
		}

		// The child fragment manager is used because the pages are nested inside this fragment.
		pm = new PagerAdapter(getChildFragmentManager(), fragments);
		awesomePager.setAdapter(pm);

		// Called after setAdapter, since the strip builds its tabs from the pager's adapter.
		mIndicator.setViewPager(awesomePager);
		mIndicator.setIndicatorColorResource(R.color.download_button_color);
	}
	
	/**
	 * Logs the cancellation of the dialog
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		Log.e(TAG, "on cancel");
	}
	
	/**
	 * The adapter
	 *
	 */
	private class PagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * Pages are kept in list order. Index 0 is the token's packages and index 1, if present,
		 * the extra ones.
		 */
		private List<TWArchiveGridFragment> fragments;

		@Override
		public CharSequence getPageTitle(int position) {
			// position indexes CONTENT, so it is valid only for 0 and 1.
			return getString(CONTENT[position]);
		}

		public PagerAdapter(FragmentManager fm, List<TWArchiveGridFragment> fragments) {
			super(fm);
			this.fragments =  fragments;
		}

		@Override
		public Fragment getItem(int position) {

			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

}
