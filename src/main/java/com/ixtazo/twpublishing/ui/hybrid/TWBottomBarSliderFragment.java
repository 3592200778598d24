/*
 * Runs the reader's bottom navigation bar: a seek bar over the parent reader's pages, plus a
 * horizontal strip of page thumbnails that is shown only while the user drags. The parent
 * TWHybridReaderFragment supplies the page list and content package; createViews builds the strip
 * on the UI thread, sizes the seek bar and seeks to the current page, while reloadThumbViewAsync
 * rebuilds the strip in the background and swaps it in afterwards. Touch-down reveals the strip
 * and centres the current thumbnail, dragging moves the selection, and release hides the strip and
 * reports the new page to the listener if it changed. When bar hiding is enabled, a Timer fades
 * the bar out three seconds after the last interaction, and updateSelectedPosition fades it back
 * in.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class TWBottomBarSliderFragment extends Fragment implements TWBottomBarInterface  {

    private static final String TAG = "TWBottomBarSliderFragment";

    /**
     * Root of the bar; its alpha and visibility are what the show and hide animations change.
     */
    private RelativeLayout mBottomSliderRootLayout;
    /**
     * Timer and task for the pending auto-hide; both are replaced on each schedule and cancelled
     * together.
     */
    private Timer mAnimationTimer;
    private TimerTask mHidingTimerTask;

    /**
     * Container whose children are a leading placeholder, one thumbnail per page, then a trailing
     * placeholder, so page k is child k+1.
     */
    private LinearLayout mThumbHorizontalScrollViewContainerView;
    /**
     * Wrapper around the thumbnail strip, made visible only between start and stop of seek bar
     * tracking.
     */
    private LinearLayout mThumbHorizontalScrollViewParentView;
    private HorizontalScrollView mThumbHorizontalScrollView;
    private TextView mThumbSeekBarEndValue;
    private SeekBar mThumbSeekbar;
    private View mThumbShadowView;

    private TWBottomBarInterface.BottomBarSliderChangeListener mListener;
    private List<PublicationPage> mPublicationPagesList;
    /**
     * Last position passed to updateSelectedPosition, a 0-based page index in the same range as
     * the seek bar progress.
     */
    private int mCurrentPosition = 0;
    /**
     * Progress captured at touch start; on release, the listener is told only if the progress
     * differs from it.
     */
    private int mSeekBarPositionWhenUserTouched;
    /**
     * While false, each release of the seek bar triggers another background rebuild of the
     * thumbnails.
     */
    private boolean mIsDownloadFinished = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.to_bottom_slider_layout, null);

        // getDimension returns pixels, so this is the width of one thumbnail slot including both
        // margins, e.g. 100 + 2 * 8 = 116 px; the placeholder widths are derived from it.
        mWidth = getResources().getDimension(R.dimen.bottom_slider_image_width) + 2* getResources().getDimension(R.dimen.bottom_slider_image_margin);

        mBottomSliderRootLayout = (RelativeLayout)rootView.findViewById(R.id.bottomSliderRootLayout);

        mThumbHorizontalScrollViewContainerView = (LinearLayout)rootView.findViewById(R.id.thumbHorizontalScrollViewContentView);
        mThumbHorizontalScrollViewParentView = (LinearLayout)rootView.findViewById(R.id.thumbHorizontalScrollViewParentView);
        mThumbHorizontalScrollView = (HorizontalScrollView)rootView.findViewById(R.id.thumbHorizontalScrollView);
        mThumbSeekbar = (SeekBar)rootView.findViewById(R.id.pagerSeekBar);
        mThumbSeekBarEndValue = (TextView)rootView.findViewById(R.id.textViewSliderPageEndNumber);
        mThumbShadowView = rootView.findViewById(R.id.bottomSliderShadowView);

        // Add Listener for the click event on the seekbar
        mThumbSeekbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes ACTION_DOWN, so the SeekBar itself does not receive it
                // and the start-tracking setup runs directly instead; every other action returns
                // false and reaches the SeekBar as usual.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    seekBarChangeListener.onStartTrackingTouch(mThumbSeekbar);
                    return true;
                }
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Cancels a pending auto-hide so the timer task does not fire once the fragment is being
        // destroyed.
        cancelBottomBarHidingAnimation();
        super.onDestroy();
    }

    @Override
    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    @Override
    public void setDownloadFinished(boolean finished) {
        Log.d(TAG, "setDownloadFinished: "+finished);
        mIsDownloadFinished = finished;
        if(mIsDownloadFinished) {
            reloadThumbViewAsync();
        }
    }

    @Override
    public void createViews() {
        mPublicationPagesList = ((TWHybridReaderFragment)this.getParentFragment()).getPublicationPagesList();
        int publicationID = (int)((TWHybridReaderFragment)this.getParentFragment()).getContentPackage().getContentPackageID();
        boolean showSupplements = PublicationHelper.supplementsAvailable(publicationID, getActivity());

        if (mPublicationPagesList != null) {
            int totalNumber = mPublicationPagesList.size();
            // supplements style 2 adds one extra thumbnail
            if (TWAppManager.getSupplementsStyle(getActivity()) == 2 && showSupplements)
                totalNumber++;

            // Builds the strip synchronously on the UI thread; the loop there stops at the list
            // size, so a count raised for supplements adds no extra thumbnail.
            reloadThumbView(totalNumber);

            // Ads are left out of the shown page total, e.g. 20 pages with 2 ads under style 2
            // with supplements gives 21, a label of 19 and a seek bar max of 20.
            int expectedPagesNumberInEditionFromAPI = totalNumber - advertisementCount();
            mThumbSeekBarEndValue.setText(""+expectedPagesNumberInEditionFromAPI);

            // Progress is 0-based, so the last position is one below the count.
            mThumbSeekbar.setMax(totalNumber-1);
            mThumbSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);

            Log.e(TAG, "number of bottom views " + mThumbHorizontalScrollViewContainerView.getChildCount());

            // Seek to mCurrentPosition
            updateSelectedPosition(mCurrentPosition);

        }

        // postInvalidate queues a redraw of the strip after its children were replaced.
        mThumbHorizontalScrollViewContainerView.postInvalidate();
    }

    /**
     * Collects the new strip into viewList in doInBackground, then onPostExecute replaces the
     * container's children with it in one pass on the UI thread. The fragment can detach while the
     * task runs, which is why the background code checks isAdded and getActivity before each use
     * of the activity.
     */
    private void reloadThumbViewAsync() {
        Log.d(TAG, "reloadThumbViewAsync()");

        new AsyncTask<Void, Void, Void>() {
            ArrayList<View> viewList = new ArrayList<View>();

            @Override
            protected Void doInBackground(Void... params) {
                // If the fragment has lost its activity, nothing is built and onPostExecute
                // empties the container.
                if(getActivity() != null) {
                    // reload Thumb View
                    int publicationID = (int)((TWHybridReaderFragment)TWBottomBarSliderFragment.this.getParentFragment()).getContentPackage().getContentPackageID();
                    boolean showSupplements = PublicationHelper.supplementsAvailable(publicationID, getActivity());
                    if (mPublicationPagesList != null) {
                        int totalNumber = mPublicationPagesList.size();
                        if (TWAppManager.getSupplementsStyle(getActivity()) == 2 && showSupplements)
                            totalNumber++;
                        reloadThumbView(totalNumber);
                    }
                }
                return null;
            }

            // Builds the same layout as the synchronous reloadThumbView, but into viewList instead
            // of the live container.
            private void reloadThumbView(int totalNumber) {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                if(!isAdded()) {
                    return;
                }

                DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
                // Leading filler of half the screen minus half a slot, e.g. 1080 / 2 - 116 / 2 =
                // 540 - 58 = 482 px, so that the first thumbnail can sit at the screen centre.
                int topfiller = metrics.widthPixels / 2 - (int) (mWidth / 2);
                viewList.add(generatePlaceHolderView(topfiller));

                String lastCategory = "";
                int pageIndex = 0;
                // Both bounds apply, so the loop runs for the smaller of totalNumber and the list
                // size.
                for (int i = 0; i < totalNumber && i < mPublicationPagesList.size();  ++i) {
                    if(isAdded() && getActivity() != null) {
                        if (getActivity().getLayoutInflater() != null) {
                            LinearLayout bottomSliderChildLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottom_slider_thumbnail_view, null);
                            ImageView imageView = (ImageView) bottomSliderChildLayout.findViewById(R.id.thumbnailImageView);
                            TextView textView = (TextView) bottomSliderChildLayout.findViewById(R.id.thumbnailPageNumberTextView);
                            TextView textViewCategory = (TextView) bottomSliderChildLayout.findViewById(R.id.thumbnailPageCategoryTextView);

                            // Hide Category textview if show_bottom_nav_categories is off
                            if (isAdded() && getActivity() != null) {
                                if (!TWAppManager.showBottomNavCategories(getActivity()))
                                    textViewCategory.setVisibility(View.GONE);
                            }


                            AQuery aq = new AQuery(imageView);
                            PublicationPage publicationPage = mPublicationPagesList.get(i);

                            AQuery aqT = new AQuery(textView);
                            AQuery aqCategory = new AQuery(textViewCategory);

                            // Ad pages (category matched case-insensitively) show the configured
                            // advertisement text in place of a page number and load the ad
                            // thumbnail for their page label.
                            if (isAdded() && getActivity() != null && publicationPage.getPageCategory().equalsIgnoreCase("ad")) {
                                aqT.text(TWAppManager.getBottomNavigationAdvertisementText(getActivity()));

                                String advertiseId = publicationPage.getPageLabel();
                                int publicationId = (int) ((TWHybridReaderFragment) TWBottomBarSliderFragment.this.getParentFragment()).getContentPackage().getContentPackageID();
                                if (isAdded() && getActivity() != null) {
                                    File advertiseFile = ContentPackageHelper.getDeviceSpecificAdvertiseThumbFile(publicationId, advertiseId, getActivity());
                                    aq.image(advertiseFile, (int) (TWUtils.convertDpToPixel(getResources().getDimension(R.dimen.bottom_slider_image_width), getActivity())));
                                }
                            } else {
                                // Only non-ad pages advance the counter, so the numbers run 1, 2,
                                // 3 and skip ads, e.g. page, ad, page is labelled 1, ad text, 2.
                                pageIndex++;
                                aqT.text(new StringBuilder().append("").append(pageIndex).toString());

                                String currentCategory = publicationPage.getPageCategory();
                                // The category label is set only when it differs from the previous
                                // non-ad page's category, so it marks the first page of each run;
                                // ad pages leave lastCategory unchanged.
                                if (!lastCategory.equalsIgnoreCase(currentCategory)) {
                                    aqCategory.text(currentCategory);
                                    lastCategory = currentCategory;
                                }

                                if(getActivity() != null && isAdded()) {
                                    aq.image(PublicationPageHelper.previewThumbnailFilePathForPublicationPageID((int) publicationPage.getPublicationID(), (int) publicationPage.getPublicationPageID(), getActivity()),
                                            (int) (TWUtils.convertDpToPixel(getResources().getDimension(R.dimen.bottom_slider_image_width), getActivity())));
                                }
                            }
                            viewList.add(bottomSliderChildLayout);
                        }
                    }
                }

                // The trailing filler mirrors the leading one so that the last thumbnail can also
                // be scrolled to the centre.
                if(getActivity() != null) {
                    int bottomFiller = metrics.widthPixels / 2 - (int) (mWidth / 2);
                    viewList.add(generatePlaceHolderView(bottomFiller));
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Views are attached here because onPostExecute runs on the UI thread; the old
                // strip stays visible until the swap.
                mThumbHorizontalScrollViewContainerView.removeAllViews();
                for(View v : viewList) {
                    mThumbHorizontalScrollViewContainerView.addView(v);
                }
            }

        }.execute();

    }

    /**
     * Needs an attached activity, since getActivity is dereferenced without a check; it rebuilds
     * the container in place.
     */
    private void reloadThumbView(int totalNumber) {
        Log.d(TAG, "reloadThumbView()");
        // Clears the old children first, because otherwise the child index no longer maps to a
        // page.
        mThumbHorizontalScrollViewContainerView.removeAllViews();

        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        int topfiller = metrics.widthPixels / 2 - (int) (mWidth / 2);
        mThumbHorizontalScrollViewContainerView.addView(generatePlaceHolderView(topfiller));

        String lastCategory = "";
        int pageIndex = 0;
        for (int i = 0; i < totalNumber && i < mPublicationPagesList.size();  ++i) {
            LinearLayout bottomSliderChildLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.bottom_slider_thumbnail_view, null);
            ImageView imageView = (ImageView)bottomSliderChildLayout.findViewById(R.id.thumbnailImageView);
            TextView textView = (TextView)bottomSliderChildLayout.findViewById(R.id.thumbnailPageNumberTextView);
            TextView textViewCategory = (TextView)bottomSliderChildLayout.findViewById(R.id.thumbnailPageCategoryTextView);

            // Hide Category textview if show_bottom_nav_categories is off
            if (!TWAppManager.showBottomNavCategories(getActivity())) {
                textViewCategory.setVisibility(View.GONE);
            }

            AQuery aq = new AQuery(imageView);
            PublicationPage publicationPage = mPublicationPagesList.get(i);

            AQuery aqT = new AQuery(textView);
            AQuery aqCategory = new AQuery(textViewCategory);

            if(publicationPage.getPageCategory().equalsIgnoreCase("ad")) {
                aqT.text(TWAppManager.getBottomNavigationAdvertisementText(getActivity()));

                String advertiseId = publicationPage.getPageLabel();
                int publicationId = (int) ((TWHybridReaderFragment) TWBottomBarSliderFragment.this.getParentFragment()).getContentPackage().getContentPackageID();
                if (getActivity() != null) {
                    File advertiseFile = ContentPackageHelper.getDeviceSpecificAdvertiseThumbFile(publicationId, advertiseId, getActivity());
                    aq.image(advertiseFile, (int) (TWUtils.convertDpToPixel(getResources().getDimension(R.dimen.bottom_slider_image_width), getActivity())));
                }
            }
            else {
                pageIndex++;
                aqT.text(new StringBuilder().append("").append(pageIndex).toString());

                String currentCategory = publicationPage.getPageCategory();
                if (!lastCategory.equalsIgnoreCase(currentCategory)) {
                    aqCategory.text(currentCategory);
                    lastCategory = currentCategory;
                }

                if(getActivity() != null) {
                    aq.image(PublicationPageHelper.previewThumbnailFilePathForPublicationPageID((int)publicationPage.getPublicationID(),(int)publicationPage.getPublicationPageID(),getActivity()),
                            (int)(TWUtils.convertDpToPixel(getResources().getDimension(R.dimen.bottom_slider_image_width),getActivity())));
                }
            }
            mThumbHorizontalScrollViewContainerView.addView(bottomSliderChildLayout);
        }

        int bottomFiller = metrics.widthPixels / 2 - (int) (mWidth / 2);
        mThumbHorizontalScrollViewContainerView.addView(generatePlaceHolderView(bottomFiller));
    }


    /**
     * Returns a blank spacer of the given width and 1 px height, used to pad both ends of the
     * strip.
     */
    private View generatePlaceHolderView(int width){
        View v = new View(getActivity());
        ViewGroup.LayoutParams param = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        param.height  = 1;
        param.width  = width;
        v.setLayoutParams(param);
        return v;
    }


    /**
     * Scrolls the strip so that the thumbnail of page i is centred. It does nothing while child i
     * has no width yet, i.e. before layout, which is why the start of tracking posts this call
     * after showing the strip.
     */
    private void autoScrollMiddle(int i) {
        Log.v(TAG,"autoScrollMiddle: "+i);
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();

        int widthScreen = metrics.widthPixels;
        Log.v(TAG, "Width screen total = " + widthScreen);
        int widthContainer = mThumbHorizontalScrollViewContainerView.getWidth();
        Log.v(TAG, "Width container total = " + widthContainer);

        if (mThumbHorizontalScrollViewContainerView.getChildAt(i) != null && mThumbHorizontalScrollViewContainerView.getChildAt(i).getWidth() != 0) {
            int widthChild = mThumbHorizontalScrollViewContainerView.getChildAt(i).getWidth();
            Log.v(TAG, "Width child = " + widthChild);
            // Computed only for the log output; the scroll position does not use it.
            int nbChildInScreen = widthScreen / widthChild;
            Log.v(TAG, "Width screen total / Width child = " + nbChildInScreen);

            double newX = 0;

            View childView = mThumbHorizontalScrollViewContainerView.getChildAt(i);
            if (childView != null) {
                // Child i is the view just before page i's thumbnail (child 0 is the leading
                // placeholder), so its right edge is that thumbnail's left edge.
                double childLeft = childView.getRight();
                Log.v(TAG, "child left position = " + childLeft);

                // For page 0 the leading placeholder already centres the first thumbnail, so the
                // strip scrolls to 0.
                if(i==0) {
                    newX = 0;
                } else {
                    // Left edge of the thumbnail plus half a width minus half the screen, e.g.
                    // 1000 - 540 + 116 / 2 = 518; this centres the thumbnail when child i has the
                    // thumbnail's width.
                    newX = childLeft - widthScreen / 2 + childView.getWidth() / 2;
                }
            }
            mThumbHorizontalScrollView.scrollTo((int)newX, 0);
        }
    }

    /**
     * Counts pages whose category equals "Ad" exactly, with case counted, and returns that count.
     */
    private int advertisesInSpread() {

        List<Integer> adPos = new ArrayList<Integer>();
        if (mPublicationPagesList != null) {
            for (int i = 0; i< mPublicationPagesList.size(); ++i) {
                if (mPublicationPagesList.get(i).getPageCategory().equals("Ad")) {
                    adPos.add(i);
                }
            }
            return adPos.size();
        }
        else
            return 0;

    }

    /**
     * Counts pages whose category equals "Ad" exactly, with case counted; returns 0 for a null
     * list.
     */
    private int advertisementCount(){
        int adCount = 0;
        if (mPublicationPagesList != null) {
            for (int i = 0; i< mPublicationPagesList.size(); ++i) {
                if (mPublicationPagesList.get(i).getPageCategory().equals("Ad")) {
                    adCount++;
                }
            }
            return adCount;
        }
        else
            return 0;
    }


    /**
     * Slot width in pixels, set in onCreateView; the filler widths and scroll math read it.
     */
    private float mWidth = 0;

    /**
     * True from start to stop of a user drag; it routes progress changes into
     * updateSelectedPosition and stops that method from setting the progress back.
     */
    private boolean mIsSeekbarUpdatedByUser;

    @Override
    public void setBottomBarChangeListener(TWBottomBarInterface.BottomBarSliderChangeListener threadEndedListener)
    {
        this.mListener = threadEndedListener;
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
                                      boolean fromUser) {

            // Progress set in code while no drag is active, such as by updateSelectedPosition, is
            // ignored here, so there is no feedback loop.
            if(mIsSeekbarUpdatedByUser) {
                updateSelectedPosition(progress);
            }
        }

        // Toggles on each call: the call that does the setup sets it, and the next call only
        // clears it and returns, so when the setup has run from the touch listener, a further
        // start report from the SeekBar is skipped.
        private boolean mSeekbarStartTrackingEventWasCalled;
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            Log.d(TAG,"onStartTrackingTouch()");

            if(mSeekbarStartTrackingEventWasCalled) {
                Log.d(TAG,"onStartTrackingTouch() mSeekbarStartTrackingEventWasSimulated, return...");
                mSeekbarStartTrackingEventWasCalled = false;
                return;
            }

            if(mListener != null) {
                mListener.onSliderChangeStart();
            }

            // While the user drags, the bar must stay visible, so any pending fade-out is
            // cancelled.
            if(TWAppManager.isBottomBarHidingEnabled(getActivity())) {
                cancelBottomBarHidingAnimation();
            }

            mThumbShadowView.setVisibility(View.VISIBLE);

            mIsSeekbarUpdatedByUser = true;
            // Captured before tracking begins, so that the release can tell whether the page
            // actually changed.
            mSeekBarPositionWhenUserTouched = seekBar.getProgress();

            mThumbHorizontalScrollViewParentView.setVisibility(View.VISIBLE);
            mSeekbarStartTrackingEventWasCalled = true;
            // Posted so that the scroll runs after the strip, just made visible, has been laid out
            // and its children have widths.
            mThumbHorizontalScrollViewParentView.post(new Runnable() {
                @Override
                public void run() {
                    autoScrollMiddle(mCurrentPosition);
                }
            });

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d(TAG,"onStopTrackingTouch()");
            if(mListener != null) {
                mListener.onSliderChangeStop();
            }

            // The fade-out countdown restarts from the release.
            if(TWAppManager.isBottomBarHidingEnabled(getActivity())) {
                scheduleBottomBarHidingAnimation();
            }

            mThumbShadowView.setVisibility(View.GONE);

            mThumbHorizontalScrollViewParentView.setVisibility(View.GONE);

            // While downloads are still running, each release rebuilds the thumbnails so that
            // newly arrived previews appear next time.
            if (!mIsDownloadFinished) {
                reloadThumbViewAsync();
            }

            // A tap or drag that ends on the starting position does not report a change.
            if(mListener != null && mSeekBarPositionWhenUserTouched != seekBar.getProgress()) {
                mListener.onSliderChanged(seekBar.getProgress());
            }
            // Cleared last, so that updateSelectedPosition calls made by the listener above still
            // take the user-drag path and leave the seek bar alone.
            mIsSeekbarUpdatedByUser = false;
        }

    };

    @Override
    public void updateSelectedPosition(int position) {
        Log.d(TAG, "updateSelectedPosition " + position);
        mCurrentPosition = position;

        Log.d(TAG, "mIsSeekbarUpdatedByUser: " + mIsSeekbarUpdatedByUser);
        // During a user drag the seek bar already shows this value and the bar must stay up, so
        // both steps are skipped.
        if(!mIsSeekbarUpdatedByUser) {
            mThumbSeekbar.setProgress(position);

            if (!(getActivity() == null) && TWAppManager.isBottomBarHidingEnabled(getActivity())) {

                cancelBottomBarHidingAnimation();

                // Pre test alpha. 1.0f means fully visible, 0.0f means fully transparent
                if (mBottomSliderRootLayout.getAlpha() < 0.8f) {
                    // Made visible before fading in, because the hide animation leaves the root
                    // INVISIBLE.
                    mBottomSliderRootLayout.setVisibility(View.VISIBLE);
                    // Fades from 0 to 1 over 200 ms; once it ends, the next auto-hide is
                    // scheduled.
                    ObjectAnimator a = ObjectAnimator.ofFloat(mBottomSliderRootLayout, View.ALPHA, 0, 1);
                    a.setDuration(200);
                    a.start();
                    a.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            if (mBottomSliderRootLayout != null) {
                                mBottomSliderRootLayout.setVisibility(View.VISIBLE);
                                scheduleBottomBarHidingAnimation();
                            }
                        }
                    });
                } else {
                    // Already mostly visible, so only the three-second countdown restarts.
                    scheduleBottomBarHidingAnimation();
                }


            }
        }

        autoScrollMiddle(position);
    }


    /**
     * Cancels any earlier countdown and starts a new Timer, since a cancelled java.util.Timer
     * cannot take new tasks. After 3000 ms the task fades the root from alpha 1 to 0 over 1000 ms
     * and then sets it INVISIBLE.
     */
    protected void scheduleBottomBarHidingAnimation() {
        cancelBottomBarHidingAnimation();
        mAnimationTimer = new Timer("AnimationTimer");
        mHidingTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer's own thread, so the animation is handed to the UI
                // thread; if the fragment has no activity by then, nothing happens.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ObjectAnimator a = ObjectAnimator.ofFloat(mBottomSliderRootLayout, View.ALPHA, 1, 0);
                            a.setDuration(1000);
                            a.start();
                            a.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (mBottomSliderRootLayout != null) {
                                        mBottomSliderRootLayout.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    });
                }
            }
        };
        mAnimationTimer.schedule(mHidingTimerTask, 3000);
    }

    /**
     * Stops both the Timer and its task; any exception from either is logged and does not stop the
     * other cancel from running.
     */
    protected void cancelBottomBarHidingAnimation() {
        try {
            if (mAnimationTimer != null)
                mAnimationTimer.cancel();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        try {
            if (mHidingTimerTask != null)
                mHidingTimerTask.cancel();
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }
}
