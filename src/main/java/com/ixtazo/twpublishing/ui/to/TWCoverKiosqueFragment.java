/*
 * Shows a content package's cover image, its download controls and a horizontally scrolling strip
 * of kiosque publications. onCreateView binds the views; onResume draws the cover and the strip
 * from the data already at hand, registers a change listener on the TWKiosqueManager singleton and
 * then asks it to refresh. onPause clears that listener. The updateCover override refreshes the
 * header text, bottom buttons and download progress state, then the strip, and finally notifies
 * the inherited mListener. The strip is rebuilt from scratch unless the views already shown share
 * at least one publication with the manager's list.
 */
package com.ixtazo.twpublishing.ui.to;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWHorsSerieValidationEnum;
import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.model.TWKiosquePublication;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.helper.UiHelper;
import com.ixtazo.twpublishing.utils.ScalingUtilities;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWKiosquePublicationView;
import com.ixtazo.twpublishing.view.TWToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TWCoverKiosqueFragment extends TWAbstractCoverFragment {

    private static final String TAG = "TWCoverKiosqueFragment";

    private RelativeLayout mLayoutCoverBottomButtons;
    private RelativeLayout mCoverLayout;
    private ProgressBar mCoverDownloadProgressBar;
    private TextView txtDownloadProgress;
    private ImageView mImgCover;
    private RelativeLayout mImgCoverParent; //parent layout for image cover used to calculate scaling factor
    private RelativeLayout mReaderHarBar;
    private TextView txtCoverBarText;

    private TextView txtKiosqueMainPublicationName;
    private HorizontalScrollView mHorizontalScrollView;
    private ProgressBar mKiosqueUpdateProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the inflater does not apply the root's own layout_*
        // attributes; the system attaches the returned view afterwards.
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.layout_nextgen_cover_kiosque, null);

        mImgCover = (ImageView) rootView.findViewById(R.id.imgCover);
        mImgCoverParent = (RelativeLayout) rootView.findViewById(R.id.imgCoverParent);
        mReaderHarBar = (RelativeLayout) rootView.findViewById(R.id.readerHeaderBar);
        mLayoutCoverBottomButtons = (RelativeLayout) rootView.findViewById(R.id.layoutCoverBottom);
        mCoverLayout = (RelativeLayout) rootView.findViewById(R.id.coverLayout);
        mCoverDownloadButton = (Button) rootView.findViewById(R.id.coverDownloadButton);
        txtDownloadProgress = (TextView) rootView.findViewById(R.id.txtDownloadProgress);
        // mCoverDownloadButton and downloadClickListener are inherited from the superclass, so the
        // button is driven by shared download logic.
        mCoverDownloadButton.setOnClickListener(downloadClickListener);
        mCoverDownloadProgressBar = (ProgressBar) rootView.findViewById(R.id.coverDownloadProgressBar);

        txtCoverBarText = (TextView) rootView.findViewById(R.id.txtCoverBarText);
        // Widens the header text's tap target to the right, so taps beside a short label still
        // reach it.
        UiHelper.extendTouchAreaToRight(rootView, txtCoverBarText, 300);

        // Both the header text and the dropdown icon open the region settings; the casts assume
        // the host activity is a SideMenuMainActivity and throw ClassCastException otherwise.
        if (TWAppManager.isRegioDropdownAvailableOnCover(getActivity())) {
            txtCoverBarText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((SideMenuMainActivity) getActivity()).openRegioSettings();
                }
            });
            ImageView regioDropDownIcon = (ImageView) rootView.findViewById(R.id.kiosqueRegioDropdownIcon);
            // Guarded because the layout in use may not contain this icon.
            if (regioDropDownIcon != null) {
                regioDropDownIcon.setVisibility(View.VISIBLE);
                UiHelper.extendTouchAreaToRight((View) regioDropDownIcon.getParent(), regioDropDownIcon, 300);
                regioDropDownIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SideMenuMainActivity) getActivity()).openRegioSettings();
                    }
                });
            }
        }

        txtKiosqueMainPublicationName = (TextView) rootView.findViewById(R.id.txtKiosqueMainPublicationName);
        mKiosqueUpdateProgressBar = (ProgressBar) rootView.findViewById(R.id.kisosqueUpdateProgressBar);

        mReaderHarBar.setVisibility(View.VISIBLE);
        mHorizontalScrollView = (HorizontalScrollView) rootView.findViewById(R.id.horizontalKiosqueScrollView);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cached cover and strip are drawn first. The listener is registered before
        // refreshKiosquePublications so that the started, updated and failed callbacks of this
        // refresh reach this fragment.
        updateCoverImage();
        updateKiosque();

        TWKiosqueManager.getInstance(getActivity()).setKisoqueChangeListener(new TWKiosqueManager.KiosqueChangeListener() {
            @Override
            public void onKiosqueUpdateStarted() {
                showKiosqueUpdateProgressbar(true);
            }

            @Override
            public void onKiosqueUpdated() {
                Log.d(TAG, "kiosquePublications: " + TWKiosqueManager.getInstance(getActivity()).getKiosquePublicaitons().size());
                updateKiosque();
                showKiosqueUpdateProgressbar(false);
            }

            @Override
            public void onKiosqueUpdateFailed(TWApiException exception) {
                showKiosqueUpdateProgressbar(false);
            }
        });

        TWKiosqueManager.getInstance(getActivity()).refreshKiosquePublications();
    }

    @Override
    public void onPause() {
        // Cleared before the fragment pauses, so later manager callbacks no longer touch this
        // fragment's views.
        TWKiosqueManager.getInstance(getActivity()).setKisoqueChangeListener(null);
        super.onPause();
    }

    @Override
    protected void updateCover() {
        // A null txtCoverBarText means onCreateView has not bound the views yet, so there is
        // nothing to update.
        if (getActivity() == null || txtCoverBarText == null)
            return;

        showCoverButtons();
        updateCoverImage();
        // The progress views are shown exactly when the inherited mShowDownloadButton flag is
        // false.
        showDownloadProgress(!mShowDownloadButton);


        // Tablet text needs both the flag and a tablet device; a tablet with the tablet flag off
        // can still fall into the phone branch. Tablet: header reads "region name - date". Phone:
        // header holds the package name and the date goes into txtKiosqueMainPublicationName.
        if (TWAppManager.tabletCoverShowHeaderText(getActivity()) && TWUtils.isTablet(getActivity())) {
            ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            String date = ContentPackageHelper.getFormattedPubicationDate(getActivity(), cp.getContentPackagePublicationDate(),false);
            txtCoverBarText.setText(TWPreferencesHelper.getRegioName(getActivity()) + " - " + date);
        } else if (TWAppManager.phoneCoverShowHeaderText(getActivity())) {
            ContentPackage cp = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId, getActivity());
            txtCoverBarText.setText(cp.getContentPackageName());
            String date = ContentPackageHelper.getFormattedPubicationDate(getActivity(), cp.getContentPackagePublicationDate(),false);
            txtKiosqueMainPublicationName.setText(date);
        }

        // The strip is refreshed here too, so badge states follow cover changes.
        updateKiosque();

        // The listener is told only after text, image and strip have been updated.
        if (mListener != null)
            mListener.onCoverReady();
    }

    @Override
    protected void updateCover(boolean bool) {
        // The flag is ignored; both overloads do the same work.
        updateCover();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The parent's size can change with orientation, so the fitted cover size is computed
        // again.
        updateCoverImage();
    }

    private void updateCoverImage() {
        //Updating cover image with content package thumb
        final File coverFile = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(mContentPackageId,
                getActivity());

        // With no thumbnail file, nothing is loaded and any image already shown stays.
        if (coverFile == null)
            return;

        if (mImgCover != null) {
            // Picasso loads off the main thread and calls back on the main thread, so the view
            // changes in the callback are made on the UI thread.
            Picasso.with(getActivity()).load(coverFile).into(mImgCover, new Callback() {
                @Override
                public void onSuccess() {

                    // Posted so scaling runs after the view has laid out the new drawable; before
                    // layout, width or height is 0 and scaleCoverImage returns early.
                    mImgCover.post(new Runnable() {
                        @Override
                        public void run() {
                            scaleCoverImage();
                            if (mImgCover != null)
                                mImgCover.setBackgroundResource(R.drawable.background_border);
                        }
                    });
                    // The blurred background decodes the file a second time, independently of the
                    // bitmap Picasso put into mImgCover.
                    if (getActivity() != null && TWAppManager.useBlurOnKiosqueCover(getActivity()) && mCoverLayout != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // inSampleSize 8 divides each dimension by 8, so a 1600x2400 thumbnail
                        // decodes to 200x300, keeping the blur input small.
                        options.inSampleSize = 8;
                        options.outHeight = 1000;
                        options.outWidth = 2000;

                        Bitmap blurTemplate = BitmapFactory.decodeFile(coverFile.getAbsolutePath(), options);
                        Bitmap bmp = ScalingUtilities.fastblur(blurTemplate, 1f, 10);
                        Drawable d = new BitmapDrawable(getResources(), bmp);
                        // An alpha of 90 out of 255 makes the blurred cover roughly 35% opaque
                        // behind the layout.
                        d.setAlpha(90);
                        // setBackground exists only from Jelly Bean on; older releases use the
                        // deprecated setBackgroundDrawable.
                        if (TWUtils.hasJellyBean()) {
                            mCoverLayout.setBackground(d);
                        } else {
                            mCoverLayout.setBackgroundDrawable(d);
                        }
                    }
                }

                @Override
                public void onError() {
                    // do nothing
                }
            });
        }
    }

    private void scaleCoverImage() {

        // Returns while the view has no drawable or has not been measured yet; a zero size would
        // make the scale meaningless.
        if (mImgCover == null || mImgCover.getDrawable() == null || mImgCover.getHeight() == 0 || mImgCover.getWidth() == 0)
            return;

        Bitmap b = ((BitmapDrawable) mImgCover.getDrawable()).getBitmap();

        int bitmapWidth = b.getWidth();
        int bitmapHeight = b.getHeight();

        // The ratios use the parent's size, not the ImageView's, so the image fills the space the
        // parent offers.
        float xScale = ((float) mImgCoverParent.getWidth()) / bitmapWidth;
        float yScale = ((float) mImgCoverParent.getHeight()) / bitmapHeight;

        float scale;

        // The smaller ratio wins, so the whole bitmap fits. A 600x800 parent and a 300x500 bitmap
        // give xScale 2.0 and yScale 1.6, so the scale is 1.6 and the result is 480x800.
        if (xScale <= yScale) {
            scale = xScale;
        } else {
            scale = yScale;
        }

        // Create a matrix for the scaling and add the scaling data
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        // A new bitmap is made from the current drawable, so a later call rescales the previous
        // result; the ratio is computed afresh from its size each time. The true argument enables
        // filtering for smoother edges.
        Bitmap scaledBitmap = Bitmap.createBitmap(b, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        mImgCover.setImageDrawable(new BitmapDrawable(scaledBitmap));
        mImgCover.setScaleType(ImageView.ScaleType.FIT_CENTER);

        RelativeLayout.LayoutParams parms;
        // The cast assumes mImgCover sits in a RelativeLayout. Its size is then fixed to the
        // scaled bitmap so the border background hugs the image.
        parms = (RelativeLayout.LayoutParams) mImgCover.getLayoutParams();
        parms.width = scaledBitmap.getWidth();
        parms.height = scaledBitmap.getHeight();
        mImgCover.setLayoutParams(parms);
    }

    @Override
    public void showDownloadProgress(boolean show) {
        Log.e(TAG, "showDownloadProgress " + show);
        if (mCoverDownloadProgressBar == null)
            return;

        // The progress bar and progress text replace the download button; the two are never
        // visible together.
        mCoverDownloadProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
        mCoverDownloadButton.setVisibility(show ? View.GONE : View.VISIBLE);
        txtDownloadProgress.setVisibility(show ? View.VISIBLE : View.GONE);

        // On hide, progress and text are reset so the next download starts from zero, and
        // updateButton refreshes the button's state. On show, a gradient is placed behind the
        // bottom area.
        if (!show) {
            mCoverDownloadProgressBar.setProgress(0);
            txtDownloadProgress.setText("");
            updateButton();
            if (mLayoutCoverBottomButtons != null) {
                if (TWUtils.hasJellyBean()) {
                    mLayoutCoverBottomButtons.setBackground(null);
                } else {
                    mLayoutCoverBottomButtons.setBackgroundDrawable(null);
                }
            }
        } else if (mLayoutCoverBottomButtons != null) {
            if (TWUtils.hasJellyBean()) {
                mLayoutCoverBottomButtons.setBackground(getResources().getDrawable(R.drawable.cover_button_gradient_backgorund));
            } else {
                mLayoutCoverBottomButtons.setBackgroundDrawable(getResources().getDrawable(R.drawable.cover_button_gradient_backgorund));
            }
        }

        if (!TWAppManager.isTabletAvailable(getActivity())) {

        }
    }

    @Override
    public void updateDownloadProgress(int progress, final String txt) {
        // progress bar is updated on its own UI thread
        final int value = progress;
        // Posting to the progress bar runs the update on the UI thread, so this method can be
        // called from a download thread. The progress value is captured in a final local for the
        // Runnable, and a null txt leaves the previous text unchanged.
        mCoverDownloadProgressBar.post(new Runnable() {
            @Override
            public void run() {
                mCoverDownloadProgressBar.setProgress(value);
                if (txt != null) {
                    txtDownloadProgress.setText(txt);
                }
            }
        });
    }

    @Override
    public void showReadButton(boolean bool) {
    }

    @Override
    public void setDownloadButtonState(String inText) {
    }

    /**
     * Method used to show cover bottom buttons.
     */
    private void showCoverButtons() {
        if (mLayoutCoverBottomButtons != null)
            mLayoutCoverBottomButtons.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideCoverButtons() {
        // INVISIBLE keeps the buttons' space in the layout, unlike GONE.
        mLayoutCoverBottomButtons.setVisibility(View.INVISIBLE);
    }

    private void updateKiosque() {
        if (getActivity() == null) {
            Log.w(TAG, "Activity is null, kiosque is not updated!");
            return;
        }
        // The list may be null, in which case the strip ends up hidden and empty.
        ArrayList<TWKiosquePublication> kiosquePubs = TWKiosqueManager.getInstance(getActivity()).getKiosquePublicaitons();
        // The fast path applies only when the strip's single LinearLayout already holds as many
        // views as there are publications. Publications are compared by their toString values.
        if (kiosquePubs != null && kiosquePubs.size() > 0 && mHorizontalScrollView.getChildCount() > 0 && kiosquePubs.size() == (((ViewGroup) mHorizontalScrollView.getChildAt(0)).getChildCount())) {
            List<String> olds = new ArrayList<String>();
            for (TWKiosquePublication pub : kiosquePubs) {
                olds.add(pub.toString());
            }
            List<String> news = new ArrayList<String>();
            for (int i = 0; i < (((ViewGroup) mHorizontalScrollView.getChildAt(0)).getChildCount()); i++) {
                TWKiosquePublicationView supplementsView = (TWKiosquePublicationView) (((ViewGroup) mHorizontalScrollView.getChildAt(0)).getChildAt(i));
                // Badges on the existing views are refreshed on every pass, even when a full
                // rebuild follows.
                supplementsView.updateBadge();

                // Views without a publication add nothing to the comparison list.
                if (supplementsView.getPublication() != null) {
                    news.add(supplementsView.getPublication().toString());
                }
            }

            // removeAll returns true when at least one entry is removed, so the existing views are
            // kept when any publication string appears on both sides. For example, [A,B] against
            // [A,B] keeps the views, while [A,B] against [C,D] leads to a rebuild.
            if (olds.removeAll(news)) {
                return;
            }
        }

        // Returning false leaves every touch to the scroll view's own scrolling handling.
        mHorizontalScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent arg1) {
                return false;
            }
        });
        // The old strip is cleared and hidden before rebuilding; it becomes visible again only if
        // the list is non-null. An empty list still shows an empty row.
        mHorizontalScrollView.removeAllViews();
        mHorizontalScrollView.setVisibility(View.GONE);

        if (kiosquePubs != null) {
            LinearLayout linearLayout = new LinearLayout(getActivity());
            linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout.setGravity(Gravity.BOTTOM);

            for (final TWKiosquePublication pub : kiosquePubs) {
                // Both lookups happen while the strip is built, and their results are captured by
                // the click listener below, so a tap uses the data from build time.
                final ContentPackage contentPackage = ContentPackageHelper.contentPackageForContentPackageId(pub.contentPackageId, getActivity());
                final ContentPackagePublication publication = PublicationHelper.publicationForPublicationId(pub.publicationId, getActivity());

                TWKiosquePublicationView supplementsView = new TWKiosquePublicationView(getActivity(), false);
                supplementsView.setKiosquePublication(pub, publication);

                // Weight 1.0 with WRAP_CONTENT lets the items share any extra width in the row.
                supplementsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));


                supplementsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // While any download is running, a tap only shows a toast and opens
                        // nothing.
                        if (((TWApplication) getActivity().getApplicationContext()).isDownloading()) {
                            new TWToast(getActivity(), R.string.downloading_in_progress).show();
                        } else {
                            // The type is matched case-insensitively. "main" opens the content
                            // package; with BOTH validation and format "Extra", the special
                            // handler is used instead. Other types do nothing.
                            if (pub.publicationType.equalsIgnoreCase("main")) {
                                if (TWAppManager.getHorsSerieValidation(getActivity()) == TWHorsSerieValidationEnum.BOTH
                                        && contentPackage.getContentPackageFormat() != null && contentPackage.getContentPackageFormat().equals("Extra")) {
                                    ((SideMenuMainActivity) getActivity()).onSpecialContentPackageClicked(contentPackage);
                                } else {
                                    ((SideMenuMainActivity) getActivity()).onContentPackageClicked(contentPackage, false, true);
                                }

                            } else if (pub.publicationType.equalsIgnoreCase("supplement")) {

                                // If the supplement's publication is stored locally it opens at
                                // once. Otherwise the package's publication list is downloaded
                                // first, then the publication is looked up again and opened. A
                                // failure is only logged.
                                if (publication != null) {
                                    ((SideMenuMainActivity) getActivity()).onOpenSupplementClicked(publication, true);
                                } else {
                                    TWDownloadHelper dhp = new TWDownloadHelper(getActivity());
                                    dhp.setOnDownloadContentPackagePublicationListener(new TWDownloadHelper.onDownloadContentPackagePublicationListener() {
                                        @Override
                                        public void onDownloadFailed(TWApiException ex) {
                                            Log.e(TAG, ex.getMessage());
                                        }

                                        @Override
                                        public void onDownloadCompleted() {
                                            ContentPackagePublication reloadedPublicaiton = PublicationHelper.publicationForPublicationId(pub.publicationId, getActivity());
                                            ((SideMenuMainActivity) getActivity()).onOpenSupplementClicked(reloadedPublicaiton, true);
                                        }
                                    });
                                    // The package id is narrowed with an int cast for the download
                                    // call.
                                    dhp.downloadOnlyPublicationList((int) pub.contentPackageId);

                                }
                            }
                        }
                    }
                });
                linearLayout.addView(supplementsView);
            }
            // The scroll view gets exactly one child row; the fast path above depends on
            // getChildAt(0) being this LinearLayout.
            mHorizontalScrollView.addView(linearLayout);
            mHorizontalScrollView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Null-guarded because a manager callback can arrive before onCreateView has bound the
     * spinner.
     */
    private void showKiosqueUpdateProgressbar(boolean bool) {
        if (mKiosqueUpdateProgressBar == null)
            return;

        if (bool) {
            mKiosqueUpdateProgressBar.setVisibility(View.VISIBLE);
        } else {
            mKiosqueUpdateProgressBar.setVisibility(View.GONE);
        }
    }

}
