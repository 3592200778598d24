/*
 * Shows a full-screen, swipeable gallery of content items passed in the launch intent, one
 * zoomable image page per item, and closes with RESULT_CLOSE when the user taps. onCreate copies
 * the intent extras into static fields, and the static adapter and page fragments read those
 * fields, so they must be set before the adapter is attached. Each ImageFragment picks an image
 * source (remote URL, night edition file, unzipped content package or PDF path) and loads it with
 * Picasso into a PhotoView. Zooming a page hides its caption and calls back into the activity to
 * hide the page indicator. onResume and onPause report to the application for background tracking,
 * and onResume also chooses the screen orientation.
 */
package com.ixtazo.twpublishing.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;
import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWHomeScreenCoverTypeEnum;
import com.ixtazo.twpublishing.api.model.TWContentItem;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.HackyViewPager;
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.IconPagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Hosts a HackyViewPager backed by DSImageAdapter plus a CirclePageIndicator; its layout
 * background and every page close the activity on tap.
 */
public class TWImageViewerActivity extends FragmentActivity implements View.OnTouchListener, Handler.Callback {

    public static final int REQUEST_IMAGEVIEWER = 1000;
    /**
     * Set as the result by both close paths, the layout click here and
     * ImageFragment.finishActivity, just before finish.
     */
    public static final int RESULT_CLOSE = 1001;
    private static final String TAG = "TWImageViewerActivity";
    public static final String IMAGES = "images";
    public static final String OPEN_INDEX = "open_index";
    public static final String FROM_PDF = "from_pdf";
    public static final String FROM_NIGHT_EDITION = "from_nightedition";
    public static final String OPEN_LANDSCAPE = "open_landscape";
    public static final String CONTENTPACKAGE_ID = "contentpackage_id";
    private static final int CLICK_ON_WEBVIEW = 1;
    private static final int CLICK_ON_URL = 2;

    /**
     * Static so that the static DSImageAdapter can read it; getCount dereferences it without a
     * check, so it has to hold the list before setAdapter runs in onCreate.
     */
    private static ArrayList<TWContentItem> mContentItems;

    private final Handler handler = new Handler(this);

    /**
     * Public static so the page fragments can choose the image source; being static, the values
     * stay until the next onCreate with extras overwrites them, and a missing key reads as false.
     */
    public static boolean mFromPdf;
    public static boolean mFromNightEdition;
    private static boolean mOpenLandscape;
    /**
     * Only rewritten when the launch is not from a PDF, so a PDF launch keeps the value from an
     * earlier launch; the PDF load path does not read it.
     */
    private static int contentPackageId;

    private CirclePageIndicator mIndicator;

    private boolean mCaptionHidden;
    private HackyViewPager mViewPager;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.imageviewer_layout);
        if(!TWAppManager.analyticsV2Available(getApplicationContext())){
            AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("FullScreenImageBrowser");
        }

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

        RelativeLayout imageViewerLayout = (RelativeLayout) findViewById(R.id.imageViewerLayout);
        // Taps on the area around the pager close the viewer; overridePendingTransition(0, 0)
        // after finish suppresses the exit animation.
        imageViewerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CLOSE);
                finish();
                overridePendingTransition(0, 0);
            }
        });

        mViewPager = (HackyViewPager) findViewById(R.id.imageViewPager);
        // Keeps one page on each side alive, so the neighbouring image is already loading before
        // the user swipes.
        mViewPager.setOffscreenPageLimit(1);

        int openIndex = 0;
        if (getIntent().getExtras() != null) {
            mContentItems = (ArrayList<TWContentItem>) getIntent().getExtras().getSerializable(IMAGES);
            mFromPdf = getIntent().getExtras().getBoolean(FROM_PDF);
            mFromNightEdition = getIntent().getExtras().getBoolean(FROM_NIGHT_EDITION);
            mOpenLandscape = getIntent().getExtras().getBoolean(OPEN_LANDSCAPE);
            if (!mFromPdf) {
                contentPackageId = getIntent().getExtras().getInt(CONTENTPACKAGE_ID);
            }
            // A missing OPEN_INDEX reads as 0, and an explicit -1 also leaves the viewer on the
            // first page.
            int newIndex = getIntent().getExtras().getInt(OPEN_INDEX);
            if (newIndex != -1) {
                openIndex = newIndex;
            }
        }

        DSImageAdapter mAdapter = new DSImageAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);

        // Passing the index makes the indicator highlight the right dot from the start.
        mIndicator.setViewPager(mViewPager, openIndex);

        // A single image needs no page dots; hideScrollIndicator keeps them hidden in that case
        // too.
        if (mContentItems != null && mContentItems.size() == 1) {
            mIndicator.setVisibility(View.GONE);
        }

        final int index = openIndex;
        // Posted so the page change runs after the pager has been laid out; false jumps straight
        // there without a swipe animation.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mViewPager.setCurrentItem(index, false);
            }
        });

        // Either branch dims the system bars to low-profile mode while the images are shown.
        if (android.os.Build.VERSION.SDK_INT >= 14) {
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else if (TWUtils.hasHoneycomb()) {
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Analytics
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the app comes back from the background, the refresh broadcast lets receivers of
        // that action reload their data; stopActivityTransitionTimer pairs with
        // startActivityTransitionTimer in onPause.
        TWApplication myApp = ((TWApplication) getApplication());
        if (myApp.wasInBackground) {
            Log.d(TAG, "APP WAS IN BACKGROUND!!");
            Intent in = new Intent();

            in.setAction(TWUtils.actionRefreshFilter(getApplicationContext()));
            sendBroadcast(in);

        }
        myApp.stopActivityTransitionTimer();

        // The checks run in order: a landscape home cover on a tablet unlocks all rotations;
        // otherwise a custom orientation setting decides, and if neither holds the orientation is
        // left unchanged. On a Honeycomb tablet a PDF launch wins, then open_landscape, then night
        // edition, so a night edition launch without open_landscape gets sensor portrait.
        if (TWAppManager.getHomeScreenCoverType(getApplicationContext()) ==
                TWHomeScreenCoverTypeEnum.LANDSCAPE &&
                TWUtils.isTablet(getApplicationContext())) {
            // Let the image viewer rotate freely on tablets with a landscape cover
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        } else if(TWAppManager.hasCustomImageDisplayOrientation(getApplicationContext())){
            if(TWUtils.isHoneycombTablet(this)){
                if(mFromPdf){ // PDF rotates freely
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                } else if(mOpenLandscape){ // open landscape
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else if(mFromNightEdition){ // Nightedition portrait
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                }
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DSImageAdapter adapter = (DSImageAdapter) mViewPager.getAdapter();
        int currentItem = mViewPager.getCurrentItem();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((TWApplication) getApplication()).startActivityTransitionTimer();
    }

    /**
     * Called by the fragments through hideCaption with true while an image is zoomed; a
     * single-item list keeps the indicator hidden whatever the argument.
     */
    public void hideScrollIndicator(boolean hide) {
        Log.e(TAG, "hideScrollIndicator " + hide);
        if (mContentItems != null && mContentItems.size() == 1) {
            mIndicator.setVisibility(View.GONE);
        } else {
            mIndicator.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * Builds one ImageFragment per entry of the static item list and records each live fragment by
     * position in mPageReferenceMap, so getFragment returns null for pages that were never built
     * or have been destroyed.
     */
    public static class DSImageAdapter extends FragmentStatePagerAdapter implements IconPagerAdapter {

        SparseArray<ImageFragment> mPageReferenceMap = new SparseArray<ImageFragment>();

        public DSImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mContentItems.size();
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentStatePagerAdapter calls this when it needs a new fragment for a position;
            // the item is handed over through the fragment's arguments.
            ImageFragment imageFragment = ImageFragment.newInstance(mContentItems.get(position));
            mPageReferenceMap.put(position, imageFragment);
            return imageFragment;
        }

        @Override
        public int getIconResId(int i) {
            return R.drawable.image_indicator;
        }

        public ImageFragment getFragment(int key) {
            return mPageReferenceMap.get(key);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            Log.d(TAG, "destroyItem group " + position);
            Log.d(TAG, "destroyItem mPageReferenceMap " + mPageReferenceMap);
            // After the base class has detached the page, the map entry is dropped and a separate
            // transaction removes the fragment from its FragmentManager.
            mPageReferenceMap.remove(position);
            // Delete from the FragmentManager as well.
            if(position <= getCount()){
                Log.e(TAG, "remove fragment " + position);
                FragmentManager manager = ((Fragment)object).getFragmentManager();
                FragmentTransaction trans = manager.beginTransaction();
                trans.remove((Fragment)object);
                trans.commit();
            }
        }

        /**
         * This overload only drops the map entry and does not call the base implementation.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            Log.d(TAG, "destroyItem " + position);
            mPageReferenceMap.remove(position);
        }
    }

    /**
     * One pager page: a PhotoView showing the item's image, a caption from the item's HTML text,
     * and tap handlers that either reset the zoom or close the viewer.
     */
    public static class ImageFragment extends Fragment {

        private static final String PICTURE_INFO = "picture_info";
        private static final int MAX_NUM_RETRIES = 3;
        private PhotoView imageView;
        private TextView captionTextView;
        private int retryCount = 0;
        private ProgressBar progressSpinner;
        private boolean mFullCaptionShowed;
        private RelativeLayout mLayoutCaption;
        private Picasso imageLoader;
        TWContentItem mContentItem;
        PhotoViewAttacher mAttacher;
        private Picasso mPicasso;

        /**
         * Storing the item in the arguments bundle lets the fragment get it back in onCreate,
         * including when the framework recreates the fragment.
         */
        static ImageFragment newInstance(TWContentItem contentItem) {
            ImageFragment fragment = new ImageFragment();

            Bundle args = new Bundle();
            args.putSerializable(PICTURE_INFO, contentItem);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if(TWAppManager.showFullImageViewerCaption(getActivity())){
                mFullCaptionShowed = true;
            } else {
                mFullCaptionShowed = false;
            }

            // Without arguments the page falls back to an empty TWContentItem rather than null, so
            // onCreateView can still call methods on it.
            mContentItem = getArguments() != null ?
                    (TWContentItem) getArguments().getSerializable(PICTURE_INFO) : new TWContentItem();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The private loader is rebuilt in every onCreateView, so each view's loader is shut
            // down when that view is destroyed.
            if (imageLoader != null) {
                imageLoader.shutdown();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.e(TAG, "pause cancel request!");
            // Cancels any load still pending for this page's image view when the page pauses.
            imageLoader.cancelRequest(imageView);
            if (mPicasso != null) {
                mPicasso.cancelRequest(imageView);
            }
        }

        /**
         * A separate Picasso instance on a single-thread executor, so its work runs one task at a
         * time.
         */
        private Picasso getImageLoader(Context context) {
            Picasso.Builder picasso = new Picasso.Builder(context);
            picasso.executor(Executors.newSingleThreadExecutor());

            return picasso.build();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.picturelayout, container, false);

            RelativeLayout mainPictureViewLayout = (RelativeLayout) v.findViewById(R.id.mainPictureViewLayout);
            mainPictureViewLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }
            });

            final boolean isOnlineImage = mContentItem.isOnlineImage();
            imageView = (PhotoView) v.findViewById(R.id.imageView);

            try {
                imageLoader = getImageLoader(getActivity());

                // Remote images load from the item URL; both branches skip Picasso's memory cache
                // and report to imageLoadFinished.
                if (isOnlineImage) {
                    Picasso.with(getActivity())
                            .load(mContentItem.getContentItemUrl())
                            .skipMemoryCache()
                            .into(imageView, imageLoadFinished);
                } else {
                    // Night edition is checked first, so a launch flagged as both night edition
                    // and PDF reads getFileName. A content-package image is named after its item
                    // id inside the unzipped package folder, so id 42 gives Image-0-0-42.jpg.
                    File target = null;
                    if(mFromNightEdition){ // Night Edition is loaded from its own file
                      target = new File(mContentItem.getFileName());
                    } else if (!mFromPdf) { // NOT from PDF is loaded from the unzipped content package
                      File file = ContentPackageHelper.unzipFilePathForContentPackageID(contentPackageId, getActivity(), false);
                      target = new File(file, "Image-0-0-" + mContentItem.getContentItemId() + ".jpg");
                    } else {
                      target = new File(mContentItem.getContentItemPath());
                    }
                    Picasso.with(getActivity())
                            .load(target)
                            .skipMemoryCache()
                            .into(imageView, imageLoadFinished);

                  // Logs Picasso's cache and download statistics after queuing a local load.
                  Log.d(TAG, "loadimage()-> " + Picasso.with(getActivity()).getSnapshot().toString());

                }

                imageView.setZoomable(true);
                // The attacher is created after the load starts; onSuccess in imageLoadFinished
                // calls update so it can rescale for the loaded drawable.
                mAttacher = new PhotoViewAttacher(imageView);

                mAttacher.setMaximumScale(TWAppManager.getImageViewerMaxZoomScale(getActivity()));
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getActivity() != null) {
                            finishActivity();
                        }
                    }
                });
                mAttacher.setOnMatrixChangeListener(new PhotoViewAttacher.OnMatrixChangedListener() {
                    @Override
                    public void onMatrixChanged(RectF rectF) {
                        Log.e(TAG, "matrix changed " + rectF + " zoom scale " + mAttacher.getScale());
                        // Any scale other than exactly 1 counts as zoomed and hides the caption
                        // and page dots; returning to 1 shows them again.
                        if (mAttacher.getScale() != 1) { // magnified view
                            hideCaption(true);
                        } else {
                            hideCaption(false);
                        }
                    }
                });
                mAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View v, float x, float y) {
                        // While zoomed, the first tap on the photo animates back to scale 1 and a
                        // second tap closes the viewer.
                        if (mAttacher.getScale() != 1) {
                            mAttacher.setScale(1f, true);
                        } else if (getActivity() != null) {
                            // Leave viewer
                            finishActivity();
                        }
                    }
                });
                // A tap outside the image bounds closes the viewer at once.
                mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                    @Override
                    public void onViewTap(View v, float x, float y) {
                        if (getActivity() != null) {
                            finishActivity();
                        }
                    }
                });

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

            captionTextView = (TextView) v.findViewById(R.id.captionTextView);
            // Long captions are cut off with an ellipsis at the end instead of overflowing.
            captionTextView.setEllipsize(TextUtils.TruncateAt.END);
            if (mContentItem.getHtmlText() != null) {
                captionTextView.setText(Html.fromHtml(mContentItem.getHtmlText()));
            }

            mLayoutCaption = (RelativeLayout) v.findViewById(R.id.layoutCaption);
            return v;
        }

        /**
         * Needs the fragment to be attached, because getActivity is dereferenced three times.
         */
        protected void finishActivity() {
            getActivity().setResult(RESULT_CLOSE);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }

        /**
         * Logs the outcome of each load; on success it refreshes the attacher, but only once
         * onCreateView has created both the view and the attacher.
         */
        private com.squareup.picasso.Callback.EmptyCallback imageLoadFinished = new com.squareup.picasso.Callback.EmptyCallback() {
            @Override
            public void onSuccess() {
                super.onSuccess();
                Log.d(TAG, "image loaded!");
                if (imageView != null && mAttacher != null) {
                    mAttacher.update();
                }
            }

            @Override
            public void onError() {
                super.onError();
                Log.d(TAG, "image load failed");
            }
        };

        // Helper method: number of lines the text needs at the given size and width
        public static int neededLines(TextPaint paint, String text,
                                      float textSize, int avail) {
            int neededlines;

            // Null or empty text needs 0 lines.
            if (TextUtils.isEmpty(text)) {
                neededlines = 0;
            }
            else {
                // Sizing a copy leaves the caller's paint unchanged; the StaticLayout wraps the
                // text at avail pixels with normal spacing (multiplier 1.0, extra 0) and no font
                // padding, and its line count is the result.
                TextPaint pntCopy = new TextPaint();
                pntCopy.set(paint);
                pntCopy.setTextSize(textSize);
                StaticLayout layout = new StaticLayout(text, pntCopy,
                        avail, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

                neededlines = layout.getLineCount();
            }

            return neededlines;
        }

        /**
         * Despite its name, the flag is the hide switch: true hides the caption and the indicator
         * and false shows them. The call to the activity is skipped while the fragment is
         * detached.
         */
        private void hideCaption(boolean invalidateViews) {
            if (invalidateViews) { // hide caption
                mLayoutCaption.setVisibility(View.GONE);
            } else { // show caption
                mLayoutCaption.setVisibility(View.VISIBLE);
            }
            TWImageViewerActivity activity = (TWImageViewerActivity) getActivity();
            if (activity != null){
                activity.hideScrollIndicator(invalidateViews);
            }
        }
    }

}
