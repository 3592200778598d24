/*
 * Shows a publication's pages in a ViewPager whose items are WebView replica pages (one page, or a
 * two-page spread in landscape spread mode), full-page advertisement images, or a trailing
 * supplements list. onAttach takes the host activity's hybrid reader fragment as listener;
 * onActivityCreated pulls the page list from it, derives advertisement indices, builds a
 * PdfAdapter and posts setupAdapter to the UI thread. The page list, advertisement indices, pager,
 * content package and listener are static, so the nested static fragments and the adapter read the
 * same state. Page selection maps pager positions back to page indices for the listener, analytics
 * and ad tracking. Rotation and page-mode changes recompute the open position and rebuild the
 * adapter, and a JavaScript bridge turns taps in the page script into article and enrichment
 * actions.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWArticlesPopupAdapter;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWGuaranteedHttpRequest;
import com.ixtazo.twpublishing.dao.Advertise;
import com.ixtazo.twpublishing.dao.AdvertiseDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ContentHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.TWWebviewActivity;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWSupplementsView;
import com.ixtazo.twpublishing.view.WebImage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;

public class OldReaderFragment extends Fragment {
	private static final String TAG = "TWPdfReaderFragment";
    public static final String OPEN_POSITION = "open_position";
    public static final String CONTENTPACKAGE_ID = "contentpackage";
    public static final String IS_SUPPLEMENT = "is_supplement";
    /**
     * Set in onActivityCreated before the adapter is built; with supplements style 2 it makes
     * PdfAdapter add a final supplements page to its count (on tablets) and return
     * ReplicaSupplementsFragment for it.
     */
    public static boolean mSupplementsAvaileble = false;
    
	protected static MotionEvent mLastOnDownEvent = null;
    
	/**
	 * Null until setupPagesArray runs and again after reset(); every nested fragment and the
	 * adapter index into this one shared list.
	 */
	private static List<PublicationPage> mPublicationPagesList;
	private PdfAdapter mAdapter;
	/**
	 * Static so that nested fragments' loadPage methods and the adapter callbacks can move the
	 * same pager.
	 */
	private static ViewPager mViewPager;
    /**
     * Last position passed to onPageSelected; the fling handler, ad tracking and getCurrentPage
     * read it.
     */
    private int currentPagePosition;
    /**
     * Sent by the page fragment at pager position 0 once its image load starts;
     * mPageLoadedMessageReceiver answers it with the first page-view analytics.
     */
    protected static final String ACTION_PAGE_LOADED = "TWPdfReaderFragment.ACTION_PAGE_LOADED";
    private static ContentPackage mContentPackage;
    /**
     * Pager item that setupAdapter selects; filled from arguments, rotation mapping or
     * updateForPublication, and clamped to 0 by the rotation methods.
     */
    private int mOpenPosition;
    private boolean mIsSupplement;
    private static int mContentPackageId;
	/**
	 * Indices into mPublicationPagesList whose category equals "ad" ignoring case, rebuilt by
	 * setupAdvertisePositionsArray; spread arithmetic and adapter item choice depend on them.
	 */
	private static ArrayList<Integer> advertisePositions;	
	private static OnPdfReaderListener mListener = null;
	/**
	 * Raised when the page script reports an enrichment tap; the next openArticleAtPoint call only
	 * clears it, so one tap does not both open an enrichment and search for an article.
	 */
	private static boolean mEnrichmentClicked;
	private static int mPageToTrack;

	/**
	 * Returns an instance with no arguments; the caller must set them before onCreateView,
	 * otherwise the content package id, supplement flag and open position keep their defaults.
	 */
	public static OldReaderFragment newInstance() {
		OldReaderFragment pageFragment = new OldReaderFragment();
		return pageFragment;
	}

	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Either cast can fail, the activity to SideMenuMainActivity or the returned fragment to
        // the listener; both end in the rethrown ClassCastException. The listener is static, so
        // the last attached instance wins for all fragments.
        try {
            mListener = (OnPdfReaderListener) ((SideMenuMainActivity) activity).getHybridReaderFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnPdfReaderListener");
        }
    }


	/**
	 * Callbacks into the hosting reader: the page list source, zoom and header updates, supplement
	 * navigation, and opening of articles and enrichments.
	 */
	public interface OnPdfReaderListener {
		List<PublicationPage> getPublicationPagesList();

		void onZoomReset();

		void onZoomIn();

		void updateBottomAndHeaderPosition(int newPosition);

		void showPreviousSupplement();

		void showNextSupplement();

		int getPublicationPosition();

		boolean nextPublicationAvailable();

		void openArticleLightBox(int contentId, Long publicationPageId, Long publicationId, String pageCategory);

		void setupCategoriesDropdown();

		void openEnrichment(int contentId);
	}

	@Override
    public void onResume() {
        super.onResume();
		// Honeycomb-class tablets get sensor orientation so the spread and single layouts follow
		// the device.
		if (TWUtils.isHoneycombTablet(getActivity())) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Dropping the list makes adapter and nested fragments see null; notifyDataSetChanged asks the
     * pager to re-query its items.
     */
    public void reset(){
		 Log.e(TAG, "PDF reset!");
		 mPublicationPagesList = null;
		 Log.e(TAG, "mAdapter " + mAdapter);
		 if (mAdapter != null){
			 mAdapter.notifyDataSetChanged();
		 }
	 }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.pdf_reader_viewpager_layout, null);
		mViewPager = (ViewPager) root.findViewById(R.id.pdfViewPager);
		// Keeps one neighbour on each side alive, so the adapter's fragment map normally holds the
		// current item and its neighbours.
		mViewPager.setOffscreenPageLimit(1);
		mViewPager.setOnPageChangeListener(mPdfPageChangeListener);
		if (getArguments() != null){
			// A zero argument leaves mOpenPosition untouched, so a value set earlier on this
			// instance is kept.
			if (getArguments().getInt(OPEN_POSITION) != 0){
				mOpenPosition = getArguments().getInt(OPEN_POSITION);
			}
			mContentPackageId = getArguments().getInt(CONTENTPACKAGE_ID);
			mIsSupplement = getArguments().getBoolean(IS_SUPPLEMENT);
			// Stored statically; ad tracking and page analytics read its publication date, and its
			// id locates advertisement files.
			mContentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
		}
		// Phones get the options menu, and the category dropdown only when this reader is not
		// showing a supplement.
		if (!TWUtils.isHoneycombTablet(getActivity())){
			setHasOptionsMenu(true);
			if (!mIsSupplement && mListener != null){
				mListener.setupCategoriesDropdown();
			}
		}
		return root;
	}

	/**
	 * Pager item listing the package's supplements, used as the last page when supplements style
	 * is 2.
	 */
	public static class ReplicaSupplementsFragment extends Fragment {
		private LinearLayout mRootView;

		/**
		 * The position is not stored; the fragment gets no arguments and always lists the
		 * supplements of the shared content package id.
		 */
		public static ReplicaSupplementsFragment newInstance(int position) {
			ReplicaSupplementsFragment pageFragment = new ReplicaSupplementsFragment();
			return pageFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {

			LinearLayout view = (LinearLayout) inflater.inflate(
				R.layout.reader_supplements_layout, container, false);
			mRootView = view;

			return view;
		}


		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			showSupplements();
		}

		private void showSupplements() {
			// One TWSupplementsView per supplement is appended to the inflated root, each with
			// layout weight 1; an empty list leaves the root empty.
			final List<ContentPackagePublication> supplementsArray = PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, getActivity());

			for (int i = 0; i < supplementsArray.size(); i++) {
				final int supplementIndex = i;

				final ContentPackagePublication publication = supplementsArray.get(supplementIndex);

				TWSupplementsView supplementsView = new TWSupplementsView(getActivity(), true);
				supplementsView.setPublication(publication);
				ViewGroup.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				supplementsView.setLayoutParams(param);
				mRootView.addView(supplementsView);

				// A tap logs an analytics event, then asks the parent fragment to open the
				// supplement when it is already downloaded or to download it otherwise.
				supplementsView.setOnAction(new Runnable() {
					@Override
					public void run() {
						if (publication.getDownloaded()) {
							AnalyticsUtils.getInstance(getActivity()).trackEvent("Supplement", "Click", "Open", 0);
							((TWHybridReaderFragment) getParentFragment()).openSupplementWithPublicationId(publication.getPublicationID());
						} else {
							AnalyticsUtils.getInstance(getActivity()).trackEvent("Supplement", "Click", "Download", 0);
							((TWHybridReaderFragment) getParentFragment()).downloadSupplementWithPublicationId(publication.getPublicationID());
						}
					}
				});
			}
		}
	}

	/**
	 * Full-page advertisement: shows a locally stored image, opens the click-through URL in
	 * TWWebviewActivity and reports impressions through trackAdvertise.
	 */
	public static class WebAdvertiseFragment extends Fragment {
		private ImageView advertiseImageView;
		private int mPage;
		private String url;
		private Advertise mAdvertise;
		/**
		 * The position is an index into mPublicationPagesList; onViewCreated reads it back under
		 * the "position" key.
		 */
		public static WebAdvertiseFragment newInstance(int position) {
			WebAdvertiseFragment pageFragment = new WebAdvertiseFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("position", position);
			pageFragment.setArguments(bundle);
			return pageFragment;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public void onDestroyView() {
			// Dropping the image view reference keeps a destroyed view from being held by this
			// fragment.
			advertiseImageView = null;
			super.onDestroyView();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			FrameLayout view = (FrameLayout) inflater.inflate(
				R.layout.pdf_advertise_layout, container, false);			
			advertiseImageView = (ImageView) view.findViewById(R.id.advertiseImageView);
			
			return view;
		}

        public void loadPage(int id) {
            OldReaderFragment.mViewPager.setCurrentItem(id);
        }

		/**
		 * Called from checkAdvertiseTrackForPosition when this page is selected; mAdvertise is set
		 * only when onViewCreated found the advertisement row, and that caller wraps the call in a
		 * catch-all.
		 */
		public void trackAdvertise(){

			Log.d(TAG, "track advertise!");
			// Both tracker and tracking URLs are requested, each only when present.
			TWGuaranteedHttpRequest request =  new TWGuaranteedHttpRequest(getActivity());
			if (mAdvertise.getTrackerUrl() != null){
				request.trackAdvertiseUrl(mAdvertise.getTrackerUrl());
			}
			if (mAdvertise.getTrackingUrl() != null){
				request.trackAdvertiseUrl(mAdvertise.getTrackingUrl());
			}
            
            // The version name stays null when the package lookup fails and then appears as "null"
            // in the page-view path.
            String version = null;
	        try {
	            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	            version = pInfo.versionName;
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
            
			String publicationDate = null;
			// Without a content package the date segment stays null as well.
			if (mContentPackage != null){
				publicationDate = ContentPackageHelper.getFormattedPubicationDateWithPattern(mContentPackage.getContentPackagePublicationDate(), "yyyy-MM-dd HH:mm:ss", getActivity());
			}
			String campaignName = mAdvertise.getCampaignName();
			if (campaignName == null){
				campaignName = "";
			}
			
			// Builds a slash-separated path; for page index 5 with no campaign name it ends in
			// "/5/" because a null campaign becomes an empty string.
			AnalyticsUtils.getInstance(getActivity()).trackPageView("AdvertisementInterstitial" + "/" + version + "/" + publicationDate + "/" + mPage + "/" + campaignName);
		}

		@Override
		@SuppressLint("SetJavaScriptEnabled")
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			int pageIndex = 0;
			if (getArguments() != null) {
				// The int stored by putInt comes back boxed, so the cast to Integer works; without
				// arguments the index stays 0.
				pageIndex = (Integer) getArguments().getSerializable("position");
			}
			mPage = pageIndex;
			if (mPublicationPagesList != null){
				PublicationPage pubPage = mPublicationPagesList.get(mPage);
				
				// Only pages of category "ad" get a click handler, an image and a URL; other pages
				// keep an empty image view.
				if (pubPage.getPageCategory().equalsIgnoreCase("ad")){
					advertiseImageView.setClickable(true);
					advertiseImageView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
                            // url stays null until the advertisement row is found, so taps before
                            // that do nothing.
                            if (url == null){
                                return;
                            }
                            StringBuilder urlBuilder = new StringBuilder(url);
                            Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                            intent.putExtra(TWWebviewActivity.WEB_URL, urlBuilder.toString());
                            intent.putExtra(TWWebviewActivity.WEB_TITLE, getResources().getString(R.string.advertise));
                            startActivity(intent);
						}
					});
					// The page label is used as the advertisement id; unique() yields the single
					// matching row or null, and null skips image and URL setup.
					String advertiseId = pubPage.getPageLabel();
					Log.d(TAG, "advertiseId " + advertiseId);
			        TWApplication application = (TWApplication) getActivity().getApplicationContext();
	                AdvertiseDao advertiseDao = application.daoSession.getAdvertiseDao();
	                Advertise advertise = advertiseDao.queryBuilder().where(AdvertiseDao.Properties.AdvertiseID.eq(advertiseId)).unique();
					if (advertise != null){
						mAdvertise = advertise;
						File advertiseFilePath = ContentPackageHelper.advertiseFilePathForContentPackageID(mContentPackageId, advertiseId, getActivity());
						Log.e(TAG, "advertiseFilePath " + advertiseFilePath);
						File imageFile = null;
						// Tablets in landscape load "advertise_<id>.jpg"; every other case loads
						// the portrait file "advertise_<id>_p.jpg", e.g. id 12 gives
						// advertise_12_p.jpg.
						int orientation = getResources().getConfiguration().orientation; 
						if (TWUtils.isHoneycombTablet(getActivity())){
							if (orientation == Configuration.ORIENTATION_LANDSCAPE){
								imageFile = new File(advertiseFilePath,
							    		"advertise_" + advertiseId + ".jpg");
							} else {
								imageFile = new File(advertiseFilePath,
							    		"advertise_" + advertiseId + "_p.jpg");
							}
						} else {
							imageFile = new File(advertiseFilePath,
						    		"advertise_" + advertiseId + "_p.jpg");
						}
						Log.e(TAG, "imageFile " + imageFile.getAbsolutePath());
						Log.e(TAG, "imageFile exists " + imageFile.exists());
						// A missing file leaves the view blank; an OutOfMemoryError while decoding
						// is caught so the page stays open without an image.
						if (imageFile.exists()){
                            try {
                                Picasso.with(getActivity()).load(imageFile).into(advertiseImageView);
                            } catch (OutOfMemoryError oom){
                                oom.printStackTrace();
                            }
						}
						
						// Landscape always uses the main URL; portrait prefers a non-empty
						// portrait click-through URL and falls back to the main one.
						if (orientation == Configuration.ORIENTATION_LANDSCAPE){
							url = advertise.getUrl();
			        	} else {
			        		String portraitUrl = advertise.getUrlPortraitClickThrough();
			        		if (portraitUrl != null && !(portraitUrl.equals(""))){
			        			url = portraitUrl;
			        		} else {
		                		url = advertise.getUrl();			        			
			        		}
			        	}
					}
				}
			}			
		}
	}

	/**
	 * Renders one page, or the left and right pages of a spread, into a WebView through WebImage,
	 * reports page views and handles taps sent back by the page script.
	 */
	public static class WebviewPageFragment extends Fragment{

	    private WebView mWebview;
		private ProgressBar mProgressbar;
		private int mPosition;
		private Button buttonBack;
		private Button buttonForward;
		private PublicationPage mPageLeft;
		private PublicationPage mPageRight;
		private float mOriginalScale;
		private MotionEvent mLastUpTouchEvent;
		private ImageView mImageViewNoArticleFound;
		private RelativeLayout mRootLayout;

		/**
		 * Returns false or the defaults for every gesture, so the touch listener below never
		 * consumes events through the detector.
		 */
		private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
            	return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
            	return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
            	return super.onDoubleTap(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
            	return false;
            }
        };

		public void fireTrackerEvent(String label){
            AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("PDF", "Click", label, 0);
		}

	    /**
	     * The position is a pager index: a page index in single mode, a spread index in spread
	     * mode.
	     */
	    public static WebviewPageFragment newInstance(int position) {
	    	WebviewPageFragment pageFragment = new WebviewPageFragment();
	    	Bundle bundle = new Bundle();
	    	bundle.putInt("position", position);
	    	pageFragment.setArguments(bundle);
	        return pageFragment;
	    }

		/**
		 * Shows only the forward button, which asks the listener for the next supplement;
		 * showLeftButton mirrors it for the previous one.
		 */
		public void showRightButton(){
			buttonBack.setVisibility(View.GONE);
			buttonForward.setVisibility(View.VISIBLE);
		}

		public void showLeftButton(){
			buttonForward.setVisibility(View.GONE);
			buttonBack.setVisibility(View.VISIBLE);
		}

		public void showArrowButtons(boolean show){
			buttonBack.setVisibility(show ? View.VISIBLE : View.GONE);
			buttonForward.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	    
	    @Override
	    public void onDetach() {
	    	super.onDetach();
	    	if (mWebview != null){
	    		mWebview.removeAllViews();
	    		mWebview.destroy();
	    		mWebview = null;
	    	}
	    	if (mRootLayout != null){
	    		mRootLayout.removeAllViews();
	    		mRootLayout.destroyDrawingCache();
	    		mRootLayout = null;
	    	}
	    }

		@Override
		public void onDestroyView() {
			mProgressbar = null;
			if (mWebview != null){
				mRootLayout.removeView(mWebview);
			}
			super.onDestroyView();
		}
		
		public void cancelWork(){
		}
	 
	    @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);

	        if (getArguments() != null) {
				mPosition = (Integer) getArguments().getSerializable("position");
	        }
	    }

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Loads the page as soon as the activity exists; position 0 also broadcasts
			// ACTION_PAGE_LOADED so the outer fragment can log the first page once.
			loadLargeImage();
			if (mPosition == 0 && getActivity() != null){
				Intent intent = new Intent(ACTION_PAGE_LOADED);
				getActivity().sendBroadcast(new Intent(ACTION_PAGE_LOADED));
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Resuming refreshes the previous/next publication buttons, which depend on the
			// position and the listener's state.
			checkPagePosition(mPosition);
		}

		/**
		 * In spread mode the left page is always reported; the right page only when it has a
		 * different number and the left page number differs from the page count. Example: left 2,
		 * right 3, 10 pages sends both and one goto-page event for the pair; a front page
		 * duplicated on both sides sends one.
		 */
		public void trackPage(){
			if (isInSpreadMode(getActivity())){
				boolean firstSent = false;
				if (mPageLeft != null){
					sendPageViewForPublicationPage(mPageLeft);
					firstSent = true;
				}
				if (mPageRight != null && firstSent && mPageLeft.getPageNumber() != mPageRight.getPageNumber() && mPageLeft.getPageNumber() != mPublicationPagesList.size()){
					sendPageViewForPublicationPage(mPageRight);
					sendGotoPageDreEventForPages(mPageLeft.getPublicationID(), mPageLeft, mPageRight);
				} else if (firstSent){
					sendGotoPageDreEventForPages(mPageLeft.getPublicationID(), mPageLeft);
				}
			} else {
				if (mPageLeft != null){
					sendPageViewForPublicationPage(mPageLeft);
					sendGotoPageDreEventForPages(mPageLeft.getPublicationID(), mPageLeft);
				}
			}
		}

		/**
		 * Logs a screen with the shared content package date formatted as "dd MMMM yyyy", then,
		 * when analytics are configured, sends a map whose pageId is the external page reference
		 * if non-empty, else the page number.
		 */
		private void sendPageViewForPublicationPage(PublicationPage page){
			SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");
			ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(page.getPublicationID(), getActivity());
			ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(publication.getContentPackageID(), getActivity());
			FirebaseManager.getInstance().logScreenJN(formatter.format(mContentPackage.getContentPackagePublicationDate()),TWPreferencesHelper.getRegioName(getActivity()), ""+ page.getPageNumber(), page.getPageCategory(), publication.getPublicationName());
			if (TWAnalyticsManager.getInstance(getActivity()).hasAnalytics()) {
				HashMap<String, Object> analyticsMap = new HashMap<String, Object>();
				analyticsMap.put("tag", page.getPageCategory());
				if (page.getExternalPageReference() != null && !page.getExternalPageReference().equals("")){
					analyticsMap.put("pageId", "" + page.getExternalPageReference());
				} else {
					analyticsMap.put("pageId", "" + page.getPageNumber());
				}
				analyticsMap.put("publicationName", "" + publication.getPublicationName());
				analyticsMap.put("pageNumber", "" + page.getPageNumber());
				analyticsMap.put("component", "PDF");
				analyticsMap.put("edition", TWPreferencesHelper.getDownloadToken(getActivity()));
	    		analyticsMap.put("date", mContentPackage.getContentPackagePublicationDate());
				TWAnalyticsManager.getInstance(getActivity()).sendPageView(analyticsMap);
			}
		}

		/**
		 * The event is sent only when DRE analytics are enabled; the callback stores the sent
		 * event so it can be resent later.
		 */
		private void sendGotoPageDreEventForPages(long publicationID, PublicationPage... pages) {
			if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(getActivity())){
				TWDreAnalyticsAsync.sendGotoPageDreEventForPages(new TWDreAnalyticsAsync.TWDreAnalyticsAsyncCallback() {
					@Override
					public void onAnalyticsCallback(EventData eventData) {
						TWDreAnalyticsAsync.setLastSentUsefulEventDataForResending(eventData);
					}
				}, getActivity(), mContentPackage.getContentPackageID(), publicationID, pages);
			}
		}

		/**
		 * size is the page count, or in spread mode the spread count: an even count n gives n/2+1
		 * and an odd count n/2, so 10 pages give 6 spreads.
		 */
		private void checkPagePosition(int position) {
			boolean isInIsolatedMode = ((TWApplication) getActivity().getApplicationContext()).shouldOpenInIsolatedReader();
			int publicationPosition = 0;
    		if (mListener != null){
    			publicationPosition = mListener.getPublicationPosition();
    		}
			if (mPublicationPagesList != null) {
				int size = mPublicationPagesList.size(); 
		    	if (isInSpreadMode(getActivity())){
		    		int numberOfSpreads = (mPublicationPagesList.size() % 2 == 0) ? mPublicationPagesList.size() /2 + 1 : mPublicationPagesList.size() /2;
		    		size = numberOfSpreads;
		    	}
		    	
				// The last position shows the forward button only with a next publication, outside
				// isolated mode, and not on tablets with supplements style 2, where the
				// supplements page follows instead.
				if (position == size-1) {
					/*
					 * We are on the last page and should show the "next publication starts here"
					 * button if this was not opened in isolated mode and if there actually is a
					 * "next publication" recognized by the reader.
					 */
					boolean nextPublicationAvailable = false;
					if (mListener != null){
						nextPublicationAvailable = mListener.nextPublicationAvailable();
					}
					
					// no next publication button when supplements are shown as pages on tablets
					if (TWUtils.isHoneycombTablet(getActivity())) {
						if (TWAppManager.getSupplementsStyle(getActivity()) == 2) {
							nextPublicationAvailable = false;
						}
					}
					
					if (nextPublicationAvailable && !isInIsolatedMode) {
						showRightButton();
					} else {
						showArrowButtons(false);
					}
				} 
				/*
				 * We are on the first page and should show the "prev publication starts here"
				 * button if this was not opened in isolated mode and if this publication 
				 * is not the first on the newstand.
				 */
				else if (position == 0 && publicationPosition != 1 && !isInIsolatedMode) {
					showLeftButton();
				}
				else {
					showArrowButtons(false);
				}
			}
			else {
				Log.e(TAG,"mPublicationPagesList is null");
			}
		}


		/**
		 * Counts advertisement indices strictly before position; with ads at 3 and 7, position 5
		 * gives 1 and position 8 gives 2.
		 */
		private int offsetForAdvertiseAtPosition(int position){
			int offset = 0;
			if (advertisePositions != null){
				for (int i = 0 ; i < advertisePositions.size() ; i++ ){
					if (advertisePositions.get(i) < position){
						offset++;
					}
				}
			}
			return offset;
		}
		
		public void loadLargeImage(){
	        try {
	        	if (mPublicationPagesList != null){
		    		if (isInSpreadMode(getActivity())){
		    			
		    			// Spread p starts at page 2p-1, except spread 0 which is page 0 alone;
		    			// with no ads spread 2 maps to pages 3 and 4, and spread 0 gives 0 for
		    			// both before the front-page check.
		    			int initialLeftPagePosition = mPosition == 0 ? 0 : mPosition * 2 - 1;
		    			int offsetLeft = offsetForAdvertiseAtPosition(initialLeftPagePosition);
		    			int leftPagePosition = initialLeftPagePosition - offsetLeft;

		    			int initialRightPagePosition = mPosition * 2;
		    			int offsetRight = offsetForAdvertiseAtPosition(leftPagePosition);
		    			
		    			int rightPagePosition = initialRightPagePosition - offsetRight;
		    			if (isAdvertisePosition(rightPagePosition)){
		    				rightPagePosition++;
		    			}

		    			// in spread mode the right page is shifted past an advertise position
		    			mPageLeft = mPublicationPagesList.get(leftPagePosition);
		    			// A right index past the end wraps to page 0, so mPageRight is never out
		    			// of range.
		    			mPageRight = mPublicationPagesList.get(rightPagePosition >= mPublicationPagesList.size() ? 0 : rightPagePosition);	
		    			
		    			boolean isFront = false;
		    			boolean isBack = false;

		    			// A "front" page is shown alone on the right half (right = left, left path
		    			// nulled below); a "back" page is shown alone on the left half (right path
		    			// nulled).
		    			if (mPageLeft != null && mPageLeft.getPageCategory() != null && mPageLeft.getPagePositionType() != null){

				    	    if (mPageLeft.getPagePositionType().equalsIgnoreCase("front")){
				    	    	mPageRight = mPageLeft;
				    	    	isFront = true;
				    	    } else if (mPageLeft.getPagePositionType().equalsIgnoreCase("back")){
				    	    	isBack = true;
				    	    }
				    	    
				    	    int publicationPageIdLeft = (int) mPageLeft.getPublicationPageID();
				    	    int publicationPageIdRight = (int) mPageRight.getPublicationPageID();

	    	            	int publicationId = (int)mPageLeft.getPublicationID();
			    	        
	    	            	// skip spreads where the left page is marked as right or the right page as left
	    	            	if (!mPageLeft.getPagePositionType().equalsIgnoreCase("right") && (mPageRight == null || mPageRight.getPagePositionType() == null || !mPageRight.getPagePositionType().equalsIgnoreCase("left"))){
	    		    	        boolean leftPageDownloaded = mPageLeft.getPDFDownloaded();
	    		    	        boolean rightPageDownloaded = mPageRight.getPDFDownloaded();
	    		    	        File pageFilePathLeft = PublicationPageHelper.previewFilePathForPublicationPageID(publicationId, publicationPageIdLeft, getActivity());
	    		    	        File pageFilePathRight = PublicationPageHelper.previewFilePathForPublicationPageID(publicationId, publicationPageIdRight, getActivity());
	    		    	        File publicationPath = PublicationPageHelper.publicationPath(publicationId, getActivity());
		    			        // Both pages must be flagged downloaded and all paths resolved; a
		    			        // path whose file does not exist is passed as null so WebImage
		    			        // leaves that half empty.
		    			        if (mWebview != null && pageFilePathLeft != null && leftPageDownloaded && pageFilePathRight != null && rightPageDownloaded && publicationPath != null){
			    	        		String leftFilePath = null;
			    	        		String rightFilePath = null;
			    	        		
			    	        		if (isFront){
			    	        			leftFilePath = null;
			    	        		} else if (pageFilePathLeft.exists()){
                                        leftFilePath = pageFilePathLeft.getAbsolutePath().toString();
			    	        		}
			    	        		
			    	        		if (isBack){
			    	        			rightFilePath = null;
			    	        		} else if (pageFilePathRight.exists()){
                                        rightFilePath = pageFilePathRight.getAbsolutePath().toString();
			    	        		}
			    	        		
			    	        		WebImage wi = replicaWebImage(leftFilePath, rightFilePath, publicationPath, publicationPageIdLeft, publicationPageIdRight);
						        	wi.load(); 
				        		} else {
				        			// Clearing the pages makes trackPage and getEnrichment ignore
				        			// this spread while an empty WebImage is shown.
				        			mPageLeft = null;
				        			mPageRight = null;
				        			
			    	        		WebImage wi = replicaWebImage(null, null, publicationPath, 0, 0);
						        	wi.load(); 
				        		} 
	    	            	}
				    	}
			    	} else {
			    		// we are not in spread mode so we know that we just have one page for a position
	    	            mPageLeft = mPublicationPagesList.get(mPosition);
			    	    int publicationPageIdLeft = (int) mPageLeft.getPublicationPageID();

            	        int publicationId = (int)mPageLeft.getPublicationID();
		    	        File pageFileLeft = PublicationPageHelper.previewFilePathForPublicationPageID(publicationId, publicationPageIdLeft, getActivity());
		    	        File publicationPath = PublicationPageHelper.publicationPath(publicationId, getActivity());
    			        if (mWebview != null && pageFileLeft != null && mPageLeft.getPDFDownloaded() && publicationPath != null && pageFileLeft.exists()){

		    	        	WebImage wi = replicaWebImage(pageFileLeft.getAbsolutePath(), null, publicationPath, publicationPageIdLeft, 0);
				        	wi.load(); 
		        		} else {
		    	        	WebImage wi = replicaWebImage(null, null, publicationPath, 0, 0);
				        	wi.load(); 
		        		} 
			    	}
	        	}
	        } catch (Exception e){
				e.printStackTrace();
	        }
		}
		
		/**
		 * All loads go through this with a white background; publicationPath must be non-null
		 * because its absolute path is taken here.
		 */
		private WebImage replicaWebImage(String leftFilePath, String rightFilePath,
				File publicationPath, int publicationPageIdLeft, int publicationPageIdRight) {
			return new WebImage(mWebview, leftFilePath, rightFilePath, publicationPath.getAbsolutePath().toString(),  publicationPageIdLeft, publicationPageIdRight, mProgressbar, true, false, android.R.color.white);
		}

	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	            Bundle savedInstanceState) {

	        mRootLayout = (RelativeLayout) inflater.inflate(
                R.layout.pdf_page_layout, container, false);
	        mWebview = (WebView) mRootLayout.findViewById(R.id.pagePreview);
	        mImageViewNoArticleFound = (ImageView) mRootLayout.findViewById(R.id.imgNoArticleFound);
	        // Lets file URLs read other file URLs, which the local replica page needs to reach
	        // page files; only set from Jelly Bean onward.
	        if (TWUtils.hasJellyBean()) {
	        	mWebview.getSettings().setAllowFileAccessFromFileURLs(true);
			}
            // Exposes JSBridge to the page script under the name "JSBridge"; its methods are what
            // the script calls on taps and enrichment requests.
            mWebview.addJavascriptInterface(new JSBridge(), "JSBridge");
            // Honeycomb and later, or tablets, get a transparent background with a software layer;
            // older phones keep white.
            if (TWUtils.isHoneycombTablet(getActivity()) || TWUtils.hasHoneycomb()) {
                mWebview.setBackgroundColor(Color.TRANSPARENT);
                mWebview.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
            } else {
                mWebview.setBackgroundColor(Color.WHITE);
            }
            
            mWebview.setWebChromeClient(new WebChromeClient() {
            	@Override
            	public boolean onConsoleMessage(ConsoleMessage cm) {
            		Log.d(TAG,"onConsoleMessage " + cm.message());
            		return true;
            	}
            });

	        mProgressbar = (ProgressBar) mRootLayout.findViewById(R.id.progress);
            final GestureDetector gestureDetector = new GestureDetector(getActivity(), simpleOnGestureListener);
            mWebview.setOnTouchListener(new View.OnTouchListener() {
            	@Override
            	public boolean onTouch(View v, MotionEvent event) {
            		boolean result;
            		// On finger up the event is copied with obtain so showNoArticleFoundImage can
            		// place its marker there later; returning false lets the WebView handle the
            		// touch itself.
            		if (event.getAction() == MotionEvent.ACTION_UP){
            			mLastUpTouchEvent = MotionEvent.obtain(event);
            			// a scale above the one before the last scale change means we are zoomed in
            			Log.d(TAG, "action up scale " + mWebview.getScale() + " original scale " + mOriginalScale);
            			boolean isZoomedIn = false;
            			// mOriginalScale is the old scale from the last onScaleChanged; after
            			// zooming 1.0 to 1.5 the current 1.5 exceeds 1.0, so the listener hears
            			// onZoomIn and the script gets hideEnrichment(true). Equal scales report
            			// onZoomReset.
            			if (mOriginalScale > 0 && mWebview.getScale() > mOriginalScale){
            				isZoomedIn = true;
            				if (mListener != null){
            					mListener.onZoomIn();
            				}
        	            } else if (mWebview.getScale() == mOriginalScale){
        	            	if (mListener != null){
        	            		mListener.onZoomReset();
        	            	}
        	            }
            			String javascriptString = "javascript:hideEnrichment(" + isZoomedIn + ")";
            			Log.d(TAG, "javascriptString " + javascriptString);
            			mWebview.loadUrl(javascriptString);
            			result = false;
            		} else {
            			result = gestureDetector.onTouchEvent(event);
            		}
                    return result;
            	}
        	});
	        
            mWebview.setWebViewClient(new WebViewClient() {
            	
                @Override
                public void onScaleChanged(WebView view, float oldScale, float newScale) {
                    super.onScaleChanged(view, oldScale, newScale);
                    Log.d(TAG, "onScaleChanged " + oldScale + " newScale " + newScale);
                    // Keeps the scale before the last change, the reference for the zoom test in
                    // the touch listener.
                    mOriginalScale = oldScale;
                }
            });

			buttonBack = (Button) mRootLayout.findViewById(R.id.buttonBack);
			buttonBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null){
						mListener.showPreviousSupplement();
					}
				}
			});

			buttonForward = (Button) mRootLayout.findViewById(R.id.buttonForward);
			buttonForward.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null){
						mListener.showNextSupplement();
					}
				}
			});
			
	        return mRootLayout;
	    }

        /**
         * Linear search over the shared list; returns null when no page has that id and needs the
         * list to be non-null.
         */
        private PublicationPage getPublicationPageForId(int publicationPageId){
        	for (PublicationPage page:mPublicationPagesList) {
				if (page.getPublicationPageID() == publicationPageId){
					return page;
				}
    		}
        	return null;
        }
        
	    /**
	     * Called from the page script on a WebView background thread, so each method moves its UI
	     * work onto the UI thread with runOnUiThread.
	     */
	    class JSBridge {
			@JavascriptInterface
	        public void openArticleAtPoint(String xString, String yString, String publicationPageId) {
            	if (mEnrichmentClicked){
            		mEnrichmentClicked = false;
            	} else {
		    		if (xString != null && yString != null){
						final double x = Double.valueOf(xString);
	    	            final double y = Double.valueOf(yString);
			        	final PublicationPage page = getPublicationPageForId(Integer.valueOf(publicationPageId));
	    	        	Activity activity = getActivity();
	    	        	if (page != null && activity != null){
	    	        		activity.runOnUiThread(new Runnable() {
	    	        			public void run() {
	    	        				if (getActivity() != null){
	    	        					searchArticleAtPoint(x, y, page);
	    	        				}
	    	        			}
	    	        		});
	    	        	}
		    		} else {
		    			showNoArticleFoundImage();
		    		}
		    	}
	    	}
			@JavascriptInterface
	        public void openEnrichmentForIdAndType(final String contentId, String type) {
	    		Log.e(TAG,"open enrichment " + contentId + " type " + type);
            	mEnrichmentClicked = true;
            	
            	if (contentId != null){
            		getActivity().runOnUiThread(new Runnable() {
	            		public void run() {
			            	List<ContentItem> urlContentItems = null;
			            	urlContentItems = ContentHelper.getContentItemsForContentType(Integer.valueOf(contentId), "ad/url", getActivity());
			            	if (urlContentItems != null && urlContentItems.size() > 0) {
			                    String url = urlContentItems.get(0).getContentItemUrl();
			                    Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
			                    intent.putExtra(TWWebviewActivity.WEB_URL, url);
			                    startActivity(intent);
			                } else {
			                	if (mListener != null){
			                		mListener.openEnrichment(Integer.valueOf(contentId));
			                	}
			                }
	            		}
			    	});
            	}
	        }

			
			@JavascriptInterface
	        public void getEnrichment(final String publicationPageId) {
    			// The condition reduces to: an activity exists and replica enrichment is available
    			// for it.
    			if (getActivity() != null && (getActivity() == null || (getActivity() != null && TWAppManager.isReplicaEnrichmentAvailable(getActivity())))){
    				getActivity().runOnUiThread(new Runnable() {
	            		public void run() {
			            	if (getActivity() != null){
			            		PublicationPage activePage = null;
			            		// Only the left or right page currently shown can answer; a
			            		// request for any other page id sends nothing back.
			            		if (mPageLeft != null && mPageLeft.getPublicationPageID() == Long.valueOf(publicationPageId).longValue()){
			            			activePage = mPageLeft;
			            		} else if (mPageRight != null && mPageRight.getPublicationPageID() == Long.valueOf(publicationPageId).longValue()){
			            			activePage = mPageRight;
			            		}
			            		if (activePage != null){
						    		ArrayList<TWEnrichmentObject> enrichmentsList = new ArrayList<TWEnrichmentObject>();
			            			
							    	List<PublicationPageContentItem> pageContentItems = activePage.getPageContentItems();
			
						    		List<PublicationPageContent> publicationPageContents = PublicationPageHelper.getPublicationPageContent(activePage.getPublicationPageID(), getActivity());
						    		// First pass: one object per page content, keyed by its first
						    		// enrichment item's id, carrying all its enrichment items and
						    		// the content's rectangle.
						    		for (PublicationPageContent publicationPageContent : publicationPageContents) {
			
						    			List<ContentItem> enrichmentContentItems = PublicationPageHelper.getEnrichmentContentItem(publicationPageContent.getContentID(), getActivity());
			
						    			// one enrichment object per page content, built from its first item
						    			for (ContentItem item : enrichmentContentItems) {
						    				TWEnrichmentObject object = new TWEnrichmentObject();
			
			
						    				object.setPublicationPageContentItemId((int) item.getContentItemId());
			
						    				object.setPublicationPageContentId(publicationPageContent.getContentID());
						    				object.setContentItems(new ArrayList<ContentItem>(enrichmentContentItems));
						    				
						    				object.setStartX(publicationPageContent.getStartX());
						    				object.setStartY(publicationPageContent.getStartY());
						    				object.setWidth(publicationPageContent.getWidth());
						    				object.setHeight(publicationPageContent.getHeight());
						    				
						    				enrichmentsList.add(object);
						    				break;
						    			}
						    		}
			
			
						    		// Second pass: extra items of each page content item are
						    		// merged into an object whose key equals that page content
						    		// item id, adding items not already in its list; otherwise a
						    		// new object is made with the rectangle of the matching page
						    		// content.
						    		for (PublicationPageContentItem pageContentItem:pageContentItems ) {
						    			int pageContentItemId = (int)pageContentItem.getPublicationPageContentItemID();
			
						    			List<ContentItem> contentItems = PublicationPageHelper.getExtraContentItemsForPublicationPageContentItemId(pageContentItemId, getActivity());
			
						    			if (contentItems != null && contentItems.size() > 0){
			
						    				for (ContentItem contentItem : contentItems) {
			
						    					int pageContentItemIdTest = pageContentItem.getContentID();
			
						    					boolean foundExistingPageContentItem = false;
			
						    					TWEnrichmentObject existingPageContentItemObject = null;
			
						    					for (TWEnrichmentObject pageContentItemTest:enrichmentsList) {
			
						    						if (pageContentItemTest.getPublicationPageContentItemId() == pageContentItemId){
						    							foundExistingPageContentItem = true;
						    							existingPageContentItemObject = pageContentItemTest;
						    							break;
						    						}
			
						    					}
			
						    					PublicationPageContent pageContent = PublicationPageHelper.getPublicationPageContent((int)pageContentItem.getPublicationPageID(), pageContentItemIdTest, getActivity());
			
						    					if (!foundExistingPageContentItem){
						    						TWEnrichmentObject object = new TWEnrichmentObject();
						    						object.setStartX(pageContent.getStartX());
						    	    				object.setStartY(pageContent.getStartY());
						    	    				object.setWidth(pageContent.getWidth());
						    	    				object.setHeight(pageContent.getHeight());
			
						    						object.setPublicationPageContentItemId(pageContentItemId);
						    						object.setPublicationPageContentId(pageContentItemIdTest);
			
						    						ArrayList<ContentItem> list = new ArrayList<ContentItem>();
						    						list.add(contentItem);
			
						    						object.setContentItems(list);
			
						    						enrichmentsList.add(object);
						    					} else if (existingPageContentItemObject != null){
						    						ArrayList<ContentItem> list = existingPageContentItemObject.getContentItems();
						    				
						    						if (!list.contains(contentItem)){
						    							list.add(contentItem);
						    						}
						    						existingPageContentItemObject.setContentItems(list);
			
						    					}
			
						    				}
			
						    			}
			
						    		}
			
						    		// The list is never null here; an empty list sends nothing, so
						    		// the script gets no callback for pages without enrichments.
						    		if (enrichmentsList != null && enrichmentsList.size() > 0){
			
						    			TWEnrichmentObjects enrichmentObjects = new TWEnrichmentObjects();
			
						    			enrichmentObjects.setEnrichments(enrichmentsList);
			
						    			enrichmentObjects.setPubPageId((int)activePage.getPublicationPageID());
										
						    			enrichmentObjects.setTablet(TWUtils.isHoneycombTablet(getActivity()));
			
						    			Gson gson = new Gson();
						    			String jsonResult = gson.toJson(enrichmentObjects);
						    			Log.e(TAG, "gotEnrichment " + enrichmentObjects.getEnrichments().size() + " page " + enrichmentObjects.getPubPageId());
			
						    			// The Gson JSON is escaped for a single-quoted JavaScript
						    			// string and passed to the script's gotEnrichment
						    			// function.
						    			String javascriptString = "javascript:gotEnrichment('" + StringEscapeUtils.escapeJavaScript(jsonResult) + "')";
						    			mWebview.loadUrl(javascriptString);
			
						    		}
			            		}
			            	}
	    				}
	    				});
    				}
	    		}
			}
		
		/**
		 * One article opens directly in the lightbox, several open a chooser dialog, and none does
		 * nothing.
		 */
		private void displayArticlesForPage(PublicationPage page) {
			ArrayList<PublicationPageContent> contentArticles = PublicationPageHelper.getArticlesForPage(page, getActivity());

			if (contentArticles != null && contentArticles.size() > 0) {
                if (contentArticles.size() == 1) {
                	openArticlePopupWithPageContent(contentArticles.get(0), page);
                } else {
                    showArticlesPopup(contentArticles);
                }
			}
		}
        
        /**
         * Only articles with a text content item are listed; the dialog is shown only if at least
         * one remains, and an empty or null article list shows the no-article marker.
         */
        public void showArticlesPopup(final ArrayList<PublicationPageContent> articles){
        	if (getActivity() != null){
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            
	            builder.setTitle(R.string.select_article);
	            ListView modeList = new ListView(getActivity());
            	modeList.setBackgroundColor(Color.TRANSPARENT);
            	modeList.setCacheColorHint(0);
                if (articles != null && articles.size() > 0){
                	
                	final ArrayList<ContentItem> contentItemsArray = new ArrayList<ContentItem>();
                	for (int i = 0 ; i < articles.size() ; i ++){
                		PublicationPageContent pageContent = articles.get(i);
                		ContentItem contentItem = ContentHelper.getTextContentItem(pageContent.getContentID(), getActivity());
                		if (contentItem != null){
                			contentItemsArray.add(contentItem);
                		}
                	}
                	if (contentItemsArray.size() != 0){
	                	TWArticlesPopupAdapter modeAdapter = new TWArticlesPopupAdapter(getActivity());
	                	modeAdapter.setData(contentItemsArray);
	                	modeList.setAdapter(modeAdapter);
	                    builder.setView(modeList);
	                    final Dialog dialog = builder.create();
	                    dialog.setCanceledOnTouchOutside(true);
	                    dialog.setCancelable(true);
	                    dialog.show();
	                    modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                        @Override
	                        public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
	                            dialog.dismiss();
	                            
	                            // The clicked row index is used to pick from the articles list,
	                            // and the page is looked up from that content's page id.
	                            PublicationPageContent pageContent = articles.get(position);
	                            if (pageContent != null){
	                                PublicationPage page = getPublicationPageForId((int)pageContent.getPublicationPageID());
	                                openArticlePopupWithPageContent(pageContent,page);
	                            }
	
	                        }
	                    });
                	}
                } else {
                	showNoArticleFoundImage();
                }
        	}
        }

        protected void showNoArticleFoundImage() {
        	// Needs a previous finger-up event for placement, so taps reported before any touch
        	// are ignored.
        	if (getActivity() != null && mLastUpTouchEvent != null &&  mImageViewNoArticleFound != null){
        		getActivity().runOnUiThread(new Runnable(){
        			@Override
        			public void run() {
    					// Centers the marker horizontally on the finger and puts it two heights
    					// above it, e.g. width 40 at raw x 300 gives translation x 280.
    					mImageViewNoArticleFound.setTranslationX(mLastUpTouchEvent.getRawX() - mImageViewNoArticleFound.getWidth() / 2);
    		        	mImageViewNoArticleFound.setTranslationY(mLastUpTouchEvent.getRawY() - mImageViewNoArticleFound.getHeight() * 2);
    		        	
    		        	
    		        	// Fades in over 100 ms, then becomes visible and fades out over 1500 ms,
    		        	// and is set GONE at the end unless the view reference was cleared.
    		        	ObjectAnimator setAlphaAnimation = ObjectAnimator.ofFloat(mImageViewNoArticleFound, View.ALPHA, 0f, 1f);
    		            setAlphaAnimation.setDuration(100);
    		            setAlphaAnimation.start();
    		            setAlphaAnimation.addListener(new AnimatorListenerAdapter() {

       			             @Override
       			             public void onAnimationEnd(Animator animation) {
       			            	if (mImageViewNoArticleFound != null){
       			            		mImageViewNoArticleFound.setVisibility(View.VISIBLE);
       			            		ObjectAnimator setAlphaAnimation = ObjectAnimator.ofFloat(mImageViewNoArticleFound, View.ALPHA, 1f, 0f);
       					            setAlphaAnimation.setDuration(1500);
       					            setAlphaAnimation.start();
       					            setAlphaAnimation.addListener(new AnimatorListenerAdapter() {

    				                    @Override
    				                    public void onAnimationEnd(Animator animation) {
    				                    	if (mImageViewNoArticleFound != null){
    				                    		mImageViewNoArticleFound.setVisibility(View.GONE);
    				                    	}
    				                    }
										});
       			            	}
    			             }
    		            });
        			}
        		});
        	}
        }

        /**
         * Resolves a tap in order: the article's text item, unless filtered for an empty body;
         * then its image item under the same rule; then the page's article list when multiple
         * articles are enabled; then the first "ad/url" item; else the no-article marker.
         */
        private void searchArticleAtPoint(double x, double y, PublicationPage page){
            PublicationPageContent pageContent = PublicationPageHelper.getArticleAtCoordinates(x, y, page, getActivity());

        	List<ContentItem> urlContentItems = null;
        	ContentItem textContentItem = null;
        	ContentItem imageContentItem = null;
        	if (pageContent != null){
            	urlContentItems = ContentHelper.getContentItemsForContentType(pageContent.getContentID(), "ad/url", getActivity());
            	textContentItem = ContentHelper.getTextContentItem(pageContent.getContentID(), getActivity());
            	imageContentItem = ContentHelper.getImageContentItem(pageContent.getContentID(), getActivity());
            }
        	boolean filterOutTextContent = false;
        	boolean filterOutImageContent = false;
        	if (textContentItem != null){
        		if (TWAppManager.filterOutArticleWithoutBody(getActivity()) && textContentItem.hasEmptyHtmlBody()){
            		filterOutTextContent = true;
            	}
        	}
        	
        	if (imageContentItem != null){
        		if (TWAppManager.filterOutArticleWithoutBody(getActivity()) && imageContentItem.hasEmptyHtmlBody()){
            		filterOutImageContent = true;
            	}
        	}
            
        	// Both article branches also require the content row itself to exist, so a coordinate
        	// hit on content without a row falls through to the later cases.
        	if (pageContent != null && ContentHelper.getContentForContentID(pageContent.getContentID(), getActivity()) != null && textContentItem != null && filterOutTextContent == false) {
                openArticlePopupWithPageContent(pageContent, page);
            } else if (pageContent != null && ContentHelper.getContentForContentID(pageContent.getContentID(), getActivity()) != null && imageContentItem != null && filterOutImageContent == false) {
            	openArticlePopupWithPageContent(pageContent, page);
            } else if (getActivity() != null && TWAppManager.pdfMultipleArticlesAvailable(getActivity())){
            	displayArticlesForPage(page);
            } else if (urlContentItems != null && urlContentItems.size() > 0) {
                String url = urlContentItems.get(0).getContentItemUrl(); 
                Intent intent = new Intent(getActivity(), TWWebviewActivity.class);
                intent.putExtra(TWWebviewActivity.WEB_URL, url);
                startActivity(intent);
            } else {
            	showNoArticleFoundImage();
            }

        }

        /**
         * Moves the shared static pager, so it affects whichever reader currently owns it.
         */
        public void loadPage(int id) {
            OldReaderFragment.mViewPager.setCurrentItem(id);
        }

        /**
         * Does nothing without a listener; otherwise passes the content and page ids and the page
         * category to the lightbox.
         */
        private void openArticlePopupWithPageContent(PublicationPageContent pageContent, PublicationPage page){
        	if (mListener != null){
        		mListener.openArticleLightBox(pageContent.getContentID(), page.getPublicationPageID(), page.getPublicationID(), page.getPageCategory());
        	}
        }

	}

	    /**
	     * COUNT is cached by calulcateNumberOfPages, called from the constructor and setupAdapter;
	     * array maps pager positions to fragments created in getItem so page selection can reach
	     * them.
	     */
	    private static class PdfAdapter extends FragmentStatePagerAdapter{
			private int COUNT = 0;
	    	public final SparseArray<Fragment> array;
	    	private final Context mContext;
	    	
	    	public Fragment getFragment(int position) {
	    		return array.get(position);
	    	}
	    	
			/**
			 * Spread counts: no ads gives n/2+1 for even n and n/2 for odd n; with ads, n/2+ads
			 * for even and n/2+1+ads for odd, so 10 pages with 1 ad give 6. Single mode uses n.
			 * Tablets with supplements style 2 and available supplements add one page in either
			 * mode.
			 */
			private void calulcateNumberOfPages(){
				if (mPublicationPagesList == null){
					Log.d(TAG, "PDF ADAPTER - COUNT 0");
					COUNT = 0;
					return;
				}
		    	if (isInSpreadMode(mContext)){
					int advertiseCount = (advertisePositions != null) ?  advertisePositions.size() : 0;
					int numberOfSpreads;
					if (advertiseCount == 0){
						numberOfSpreads = (mPublicationPagesList.size() % 2 == 0) ? mPublicationPagesList.size() /2 + 1 : mPublicationPagesList.size() /2;
					} else {
						numberOfSpreads = (mPublicationPagesList.size() % 2 == 0) ? mPublicationPagesList.size() /2 + advertiseCount : mPublicationPagesList.size() /2 + 1 + advertiseCount;
					}
					if (TWAppManager.getSupplementsStyle(mContext) == 2 && mSupplementsAvaileble) {
						if (TWUtils.isHoneycombTablet(mContext)){
							numberOfSpreads += 1;
						}
					}
					Log.d(TAG, "PDF ADAPTER - SPREAD COUNT " + numberOfSpreads + " this " + this);
				    COUNT = numberOfSpreads;
				} else {
					int count = mPublicationPagesList.size();
					if (TWAppManager.getSupplementsStyle(mContext) == 2 && mSupplementsAvaileble) {
						if (TWUtils.isHoneycombTablet(mContext)){
							count = mPublicationPagesList.size() + 1;
							Log.d(TAG, "PDF ADAPTER - SINGLE COUNT " + count);
	    				}
				    }
					Log.d(TAG, "PDF ADAPTER - SINGLE COUNT " + count + " this " + this);
				    COUNT = count;
				}
		
			}
	    	
	        public PdfAdapter(final FragmentManager fm, Context context) {
	            super(fm);
	    		
	    		Log.e(TAG, "create new PDF ADAPTER!");
	    		array = new SparseArray<Fragment>();
	    		mContext = context;
	    		calulcateNumberOfPages();
	        }
	
	        @Override
	        public int getCount() {
	            return COUNT;
	        }
	
	        @Override
	        public Fragment getItem(int position) {
	        	Log.d(TAG, "PDF ADAPTER getItem " + position);
	        	// The supplements page is checked first: in spread mode it is the last position,
	        	// in single mode the position equal to the page count.
	        	if (TWAppManager.getSupplementsStyle(mContext) == 2) {
		        	if (isInSpreadMode(mContext)){
	        			if (mSupplementsAvaileble && position == getCount() - 1){
	        				return ReplicaSupplementsFragment.newInstance(position);
	        			}
	        		} else {
	        			if (mPublicationPagesList != null){
	        				if (position == mPublicationPagesList.size()){
	        					return ReplicaSupplementsFragment.newInstance(position);
	        				}
	        			}
	        		}
	        	}
	    		
	        	if (isInSpreadMode(mContext)){
	                // we are in 2 page mode - but we must check if we show an ad on the left and not on the second one!
	        		int leftFragmentPosition = position * 2 - 1;
	        		int rightFragmentPosition = position * 2;
	        		// isAdvertisePosition here matches ad index + 1, so an ad at index 4 matches
	        		// left position 5 at spread 3, and subtracting 1 hands WebAdvertiseFragment
	        		// index 4, the ad's list index.
	        		boolean isLeftAdvertisement = isAdvertisePosition(leftFragmentPosition);
	        		boolean isRightAdvertisement = isAdvertisePosition(rightFragmentPosition);
	        		if(isLeftAdvertisement)
	        		{
	        			WebAdvertiseFragment fragment = WebAdvertiseFragment.newInstance(leftFragmentPosition - 1);
	            		array.put(position, fragment);
	        			return fragment;
	        		} else if (isRightAdvertisement){
	        			WebAdvertiseFragment fragment = WebAdvertiseFragment.newInstance(rightFragmentPosition - 1);
	            		array.put(position, fragment);
	        			return fragment;
	        		} else {
	        			WebviewPageFragment fragment = WebviewPageFragment.newInstance(position);
	            		array.put(position, fragment);
	        			return fragment;
	                }
	        	} else {
	        		Log.d(TAG, "mPublicationPagesList " + mPublicationPagesList.size());
	        		PublicationPage pubPage = mPublicationPagesList.get(position);
	        		// This matches "ad" in any case, as the ad positions do.
	        		if (pubPage.getPageCategory().equalsIgnoreCase("ad")){
	        			WebAdvertiseFragment fragment = WebAdvertiseFragment.newInstance(position);
	            		array.put(position, fragment);
	        			return fragment;
	        		} else {
	        			WebviewPageFragment fragment = WebviewPageFragment.newInstance(position);
	            		array.put(position, fragment);
	        			return fragment;
	        		}
	        	}
	        }
	        
	        /**
	         * Matches values one past an advertisement index, which lines up with the 2p-1 and 2p
	         * positions tested in getItem.
	         */
	        public boolean isAdvertisePosition(int position){
				if (advertisePositions != null){
					for(int i = 0 ; i < advertisePositions.size() ; i++){
						if (advertisePositions.get(i) + 1 == position){
							return true;
						}
					}
				}
				return false;
	        }
	        
	        /**
	         * Only the map entry is removed here.
	         */
	        @Override
	        public void destroyItem(View container, int position, Object object) {
	            array.remove(position);
	        }
	    }
		
		/**
		 * Spread mode needs landscape and spread support; when the spread switch button is
		 * available, a stored page mode other than 1 forces single pages. A null context counts as
		 * not in spread mode.
		 */
		public static boolean isInSpreadMode(Context context) {
			 if (context != null){
		        boolean isInSpreadMode = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
		        		&&	TWAppManager.isPdfSpreadAvailable(context);
		       	if (isInSpreadMode && TWAppManager.isReplicaSpreadSwitchButtonAvailable(context)
		       			&& TWPreferencesHelper.getReplicaPageMode(context) != 1){
		       		isInSpreadMode = false;
		       	}
		        return isInSpreadMode;
	    	} else {
	    		return false;
    		}
		 }
		 
	/**
	 * On the first or last pager position, a horizontal fling longer than 50 px and faster than
	 * 100 px/s asks the listener for the previous or next supplement; other flings go to the
	 * default handler.
	 */
	class PdfViewPagerGestureDetector extends GestureDetector.SimpleOnGestureListener {

		private static final int SWIPE_MIN_DISTANCE = 50;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (e1 == null || e2 == null){
				return false;
			}
			try {
				// at the ends of the pages a swipe switches to the next or previous supplement
				PdfAdapter adapter = (PdfAdapter) mViewPager.getAdapter();
				int count = adapter.getCount();
				
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
						&& currentPagePosition == count-1) {
					// right to left swipe on the last page
					if (mListener != null){
	    				mListener.showNextSupplement();
		    		}
					return false;
				}
				if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY
						&& currentPagePosition == 0) {
					// left to right swipe on the first page
					if (mListener != null){
						mListener.showPreviousSupplement();
		    		}
					return false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

	}
		
	/**
	 * Exact index match against the advertisement list, unlike the adapter's version which
	 * compares against index + 1.
	 */
	public static boolean isAdvertisePosition(int position){
		if (advertisePositions != null){
			for(int i = 0 ; i < advertisePositions.size() ; i++){
				if (advertisePositions.get(i) == position){
					return true;
				}
			}
		}
		return false;
	}
    
	/**
	 * Counts ads at or before position; with ads at 3 and 7, position 7 gives 2.
	 */
	protected int alreadySeenAdvertisementsUntilPosition(int position){
		int numberOfAlreadySeenAdvertisements = 0;
		if (advertisePositions != null){
			for (Integer advertisePos : advertisePositions ) {
				if (advertisePos <= position){
					numberOfAlreadySeenAdvertisements++;
				}
			}
		}
		return numberOfAlreadySeenAdvertisements;
	}
	 	
	 @Override
	    public void onViewCreated(View view, Bundle savedInstanceState) {
	        super.onViewCreated(view, savedInstanceState);
	    }

	    // called when the device is rotated to landscape mode
	    public void rotatedToLandscape(){
	    	if (mViewPager != null){
	    		Log.d(TAG, "rotatedToLandscape, currentItem:" + mViewPager.getCurrentItem());
				if (advertisePositions != null){  	    			
		    	    int position = mViewPager.getCurrentItem();
		    	    
		    	    // Both branches map a single-page index to a spread by rounding odd indices up
		    	    // and halving: page 5 becomes 6 then spread 3, page 4 spread 2.
		    	    if (position % 2 == 1){
		    	    	position++;
		    	    }
		        	mOpenPosition = position / 2;
	    		} else {
	    	    	int position = mViewPager.getCurrentItem();
	    	    	
	    	    	if (position % 2 == 1){
		    	    	position++;
		    	    }
	    	    	
	        		mOpenPosition = position / 2;
	    		}
	    	}
	    	
	    	Log.d(TAG, "rotatedToLandscape, toOpenPosition: " + mOpenPosition);
	    	if (mOpenPosition < 0){
	    		mOpenPosition = 0;
	    	}
	    	update();
	    }
		 
		// called when the device is rotated to portrait mode
	    public void rotatedToPortrait()
	    {
	    	if (mViewPager != null){
	    		Log.d(TAG, "rotatedToPortrait, currentItem: " + mViewPager.getCurrentItem());
	    		
	    		if (advertisePositions != null){  	    			
		    	    int openPosition = mViewPager.getCurrentItem();
		    	    
		    	    // Spread p maps to page 2p-1, so spread 3 opens page 5 and spread 0 gives -1,
		    	    // clamped to 0 below.
		    	    int leftFragmentPosition = openPosition * 2 - 1;
		        	mOpenPosition = leftFragmentPosition;
	    		} else {
	        		mOpenPosition = mViewPager.getCurrentItem() * 2 - 1;
	    		}
	    	}
	    	
	    	
	    	Log.d(TAG, "rotatedToPortrait, toOpenPosition: " + mOpenPosition);
	    	if (mOpenPosition < 0){
	    		mOpenPosition = 0;
	    	}
	    	update();
	    }

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			if (getActivity() != null){
				// The receiver must be registered before the first page loads, because page 0
				// broadcasts ACTION_PAGE_LOADED from its onActivityCreated.
				getActivity().registerReceiver(mPageLoadedMessageReceiver, new IntentFilter(ACTION_PAGE_LOADED));
				setupPagesArray();
				// The supplements flag is read before the adapter is built so the first count
				// includes the supplements page.
				mSupplementsAvaileble = PublicationHelper.supplementsAvailable(mContentPackageId, getActivity());
				if (mPublicationPagesList != null){
					mAdapter = new PdfAdapter(getChildFragmentManager(), getActivity());
					setupAdapterOnMainThread();
				}
			}
		}

	    /**
	     * Advertisement indices are rebuilt each time from the new list, so they always match the
	     * list the adapter reads.
	     */
	    private void setupPagesArray() {
	    	if (mListener != null){
	    		mPublicationPagesList = mListener.getPublicationPagesList();
	    	} else {
	    		mPublicationPagesList = null;
	    	}
        	setupAdvertisePositionsArray();
        }

		public void updateForPublication(int publication) 
		{
			setupPagesArray();
			// runOnUiThread runs setupAdapter at once when already on the UI thread; otherwise it
			// is posted and the setCurrentItem call below runs first on the current adapter.
			mOpenPosition = publication;
        	mAdapter = new PdfAdapter(getChildFragmentManager(), getActivity());
        	setupAdapterOnMainThread();
        	mViewPager.setCurrentItem(publication);
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();

			Log.e(TAG, "PDF FRAGMENT DESTROY");
		}

		private void setupAdapter() {
			try {
				if (getActivity() != null){
					Log.e(TAG, "SETUP ADAPTER");
					// Clearing the fragment map and recounting before setAdapter keeps the map and
					// count consistent with the freshly loaded list.
					mAdapter.array.clear();
					
					mAdapter.calulcateNumberOfPages();
					mViewPager.setAdapter(mAdapter);
			    	// Selecting without animation jumps straight to mOpenPosition; exceptions
			    	// anywhere in this setup are logged and swallowed.
			    	mViewPager.setCurrentItem(mOpenPosition, false);
			    	if (mAdapter != null){
		    			Log.e(TAG, "ADAPTER NOTIFY!");
						mAdapter.notifyDataSetChanged();
					}
					mPageToTrack = mOpenPosition;
				}
			} catch (Exception e) {
				Log.e(TAG, "" + e.getMessage(), e);
				TWApiException exception = new TWApiException(e.getMessage());
			}
		}
	    
		/**
		 * The list is replaced on every call and is empty, not null, when there are no pages.
		 */
		private void setupAdvertisePositionsArray(){
			advertisePositions = new ArrayList<Integer>();
			if (mPublicationPagesList != null){
	       		 for (int i = 0 ; i < mPublicationPagesList.size() ; i++) {
					 PublicationPage page = mPublicationPagesList.get(i);
					 if (page.getPageCategory().equalsIgnoreCase("ad")){
						 advertisePositions.add(i);
					 }
	       		 }
			}
		}
		 
		 public void moveToPage(int position){
        	if (getActivity() != null && isAdded()){
            	int originalNewIndex = position;
        		if (isInSpreadMode(getActivity())){
        			// In spread mode the page index is shifted by this class's offset (0 or 1) and
        			// then halved rounding up: page 5 with no ads becomes spread 3, while pages 0
        			// and 1 stay as they are.
        			int offset = offsetForAdvertiseAtPosition(position);
	    			position += offset;
        			// if this is right side of the spread we need to move left one (odd page) -> 1 3 5 7 9 11 13 15 17 19 ...
            		if (position > 1){
            			position = (int) Math.ceil((double)((double)position / (double)2));
            		}
        		}
            	// Marks the move as programmatic and keeps the requested page index before the
            	// pager moves without animation.
            	mPageMoved = true;
    			mNewPageIndex = originalNewIndex;
        		mViewPager.setCurrentItem(position, false);
        	}
		 }

		 /**
		  * Returns only 0 or 1: 1 when any advertisement index is at or before position.
		  */
		 private int offsetForAdvertiseAtPosition(int position){
			 if (advertisePositions != null){
				 for (int i = 0 ; i < advertisePositions.size() ; i++){
					 if (advertisePositions.get(i) <= position){
						 return 1;
					 }
				 }
			 }
			 return 0;
		 }

		 private boolean mPageMoved;
		 private int mNewPageIndex;
		 
		 public ViewPager.OnPageChangeListener mPdfPageChangeListener = new ViewPager.OnPageChangeListener() {
		    	
			 @Override
		        public void onPageSelected(int position) {

		        	 if (getActivity() != null){
			        	 // The raw pager index is kept for ad tracking; in spread mode
			        	 // originalPosition becomes spread index times 2 for sendAnalytics, which
			        	 // halves it again.
			        	 currentPagePosition = position;
			        	 int originalPosition = position;
			        	 AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackPageView("PDFPage");
			        	 if (getActivity() instanceof SideMenuMainActivity){
			        		 if (isInSpreadMode(getActivity())){
		        				 // Spread p becomes page (p - offset) * 2; with 10 pages and no
		        				 // ads spread 5 gives 10, clamped to the last index 9.
		        				 position = position - offsetForAdvertiseAtPosition(position);
		        				 position *=2;
		        				 originalPosition = currentPagePosition * 2;
		        				 if (position == mPublicationPagesList.size()){
		        					 position = position - 1;
		        				 }
		        			 }
		        			 // Both branches report the same position to the listener; a
		        			 // programmatic move additionally clears mPageMoved.
		        			 if (mPageMoved){
		        				 if (mListener != null){
		        					 mListener.updateBottomAndHeaderPosition(position);
		        				 }
		        				 mPageMoved = false;
		        			 } else {
		        				 if (mListener != null){
		        					 mListener.updateBottomAndHeaderPosition(position);
		        				 }
		        			 }
			        	 } else {
			        		 if (mListener != null){
			        			 mListener.updateBottomAndHeaderPosition(position);
			        		 }
			        	 }
			        	 
			        	 sendAnalytics(originalPosition);
			        	 checkAdvertiseTrackForPosition(currentPagePosition);
		        	 }
		        }
		 
		        @Override
		        public void onPageScrolled(int arg0, float arg1, int arg2) {
		        }
		 
		        @Override
		        public void onPageScrollStateChanged(int arg0) {
		        }
		 };

		/**
		 * Looks up the fragment at currentPagePosition in the adapter's map and tracks it if it is
		 * an advertisement; exceptions such as a missing adapter are printed.
		 */
		private void checkAdvertiseTrackForPosition(int position) {
			try {
				PdfAdapter adapter = (PdfAdapter) mViewPager.getAdapter();
				Fragment fragment = adapter.array.get(currentPagePosition);
				if (fragment != null){
					if (fragment instanceof WebAdvertiseFragment){
						WebAdvertiseFragment webFragment = (WebAdvertiseFragment) fragment;
						webFragment.trackAdvertise();
					} 
				}
			} catch (Exception e){
				e.printStackTrace();
			}
		}

		 /**
		  * Halving in spread mode turns the doubled position back into the pager index, e.g.
		  * spread 3 arrives as 6 and looks up entry 3; only fragments still in the map get
		  * tracked.
		  */
		 private void sendAnalytics(int position){
			if (isInSpreadMode(getActivity())){
				position = position / 2;
			}
			try {
				PdfAdapter adapter = (PdfAdapter) mViewPager.getAdapter();
				Fragment fragment = adapter.array.get(position);
				if (fragment != null){
					if (fragment instanceof WebviewPageFragment){
						WebviewPageFragment webFragment = (WebviewPageFragment) fragment;
						webFragment.trackPage();
					}
					
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			
		}

		protected BroadcastReceiver mPageLoadedMessageReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(Context context, Intent intent) {
		    	// The flag limits first-page analytics to one call per fragment instance, however
		    	// often the broadcast arrives.
		    	if (!mFirstPageOpeningLogged){
		    		sendAnalytics(0);
		    		mFirstPageOpeningLogged = true;
		    	}
		    }
		};

	    protected boolean mFirstPageOpeningLogged = false;

		@Override
		public void onDestroyView() {
			super.onDestroyView();
			
			// Unregistering when the receiver was never registered throws; that case is only
			// logged as a warning.
			if (mPageLoadedMessageReceiver != null && getActivity() != null){
				try {
					getActivity().unregisterReceiver(mPageLoadedMessageReceiver);
				} catch (Exception e) {
					Log.w(TAG, "" + e.getMessage());
				}
			}
			Log.e(TAG, "ON DESTROY VIEW = PDF FRAGMENT!!");

		}

		private void setupAdapterOnMainThread() {
			// Needs an attached activity; with none, getActivity() is null and the call fails.
			getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					OldReaderFragment.this.setupAdapter();
				}
			});
		}

		public void updateForPageMode(int pageMode) {
			// Mode 0 maps the current spread to a single page, any other value maps the current
			// page to a spread.
			if (pageMode == 0){
				rotatedToPortrait();
			} else {
				rotatedToLandscape();
			}
		}

		public void notifyDataSetChanged() {
           	Log.d(TAG, "adapter " + mAdapter);
			if (mAdapter != null){
				Log.e(TAG, "ADAPTER NOTIFY!");
				mAdapter.notifyDataSetChanged();
			} 
		}

		public void updateForRotation() {
			if (mViewPager != null){
				// Keeps the pager index unchanged across the rebuild, with no page/spread
				// conversion.
				mOpenPosition = mViewPager.getCurrentItem();
				update();
			}
		}

		/**
		 * Reloads pages and advertisement indices, then rebuilds the existing adapter on the UI
		 * thread.
		 */
		private void update() {
			setupPagesArray();
			setupAdapterOnMainThread();
		}

		public void articlePopupClosed() {
		}
		
		public void moveToSupplementsPage() {
			// The page count is the index of the supplements page in single mode, where getItem
			// returns it for position == size.
			mViewPager.setCurrentItem(mPublicationPagesList.size(), false);
		}
		
		public PublicationPage getCurrentPage() {
			// Indexes the page list with the last pager position, which in spread mode is a spread
			// index rather than a page index.
			return mPublicationPagesList == null ? null : mPublicationPagesList.get(currentPagePosition);
		}
		
}
