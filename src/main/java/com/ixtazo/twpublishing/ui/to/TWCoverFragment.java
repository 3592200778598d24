package com.ixtazo.twpublishing.ui.to;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.helper.UiHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;

/**
 * Class managing the cover view
 */
public class TWCoverFragment extends TWAbstractCoverFragment {

	private static final String TAG = "TWCoverFragment";

	/** Reference to the top bar view */
	private RelativeLayout mReaderHarBar;

	/** Reference to the bottom button view */
	private RelativeLayout mLayoutCoverBottomButtons;

	/** Reference to the preference status layout */
	private RelativeLayout mPrefLayout;

	/** Reference to the text on the top */
	private TextView txtCoverBarText;

	/** Reference to the cover picture */
	private ImageView mImgCover;

	private RelativeLayout mImgCoverParent;

	/** Reference to the download progress bar */
	private ProgressBar mCoverDownloadProgressBar;

	/** Reference to the download progress text */
	private TextView txtDownloadProgress;

	/**
	 * 0 means the parent has not been measured yet; scaleImage fills both on its first run and
	 * never resets them.
	 */
	private int mImgCoverParentHeight = 0, mImgCoverParentWidth = 0;
	private boolean isPortrait = true;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		RelativeLayout view = (RelativeLayout) inflater.inflate(
				R.layout.layout_nextgen_cover, null);
		isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;

		mPrefLayout = (RelativeLayout) view.findViewById(R.id.prefLayout);
		// Hide by default, will be enabled when the cover
		// will be ready
		setPrefLayoutVisibility(false);
		mImgCover = (ImageView) view.findViewById(R.id.imgCover);
		mImgCoverParent = (RelativeLayout) view
				.findViewById(R.id.imgCoverParent);
		mReaderHarBar = (RelativeLayout) view
				.findViewById(R.id.readerHeaderBar);
		mLayoutCoverBottomButtons = (RelativeLayout) view
				.findViewById(R.id.layoutCoverBottom);
		txtDownloadProgress = (TextView) view
				.findViewById(R.id.txtDownloadProgress);

		Button btnPref = (Button) view.findViewById(R.id.btnPref);
		btnPref.setOnClickListener(prefClickListener);

		mCoverDownloadButton = (Button) view
				.findViewById(R.id.coverDownloadButton);
		mCoverDownloadButton.setOnClickListener(downloadClickListener);
		mCoverDownloadProgressBar = (ProgressBar) view
				.findViewById(R.id.coverDownloadProgressBar);
		txtCoverBarText = (TextView) view.findViewById(R.id.txtCoverBarText);

		// Extend the touch area of the header text
		UiHelper.extendTouchAreaToRight(view, txtCoverBarText, 300);

		if (TWAppManager.isRegioDropdownAvailableOnCover(getActivity())) {
			txtCoverBarText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((SideMenuMainActivity) getActivity()).openRegioSettings();
				}
			});
			ImageView dropDownIcon = (ImageView) view
					.findViewById(R.id.kiosqueRegioDropdownIcon);
			if (dropDownIcon != null) {
				dropDownIcon.setVisibility(View.VISIBLE);
				UiHelper.extendTouchAreaToRight(
						(View) dropDownIcon.getParent(), dropDownIcon, 300);
				dropDownIcon.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((SideMenuMainActivity) getActivity())
								.openRegioSettings();
					}
				});
			}
		}

		// The header bar stays hidden only when the product offers tablet mode and the device is a
		// tablet.
		if (!(TWAppManager.isTabletAvailable(getActivity()) && TWUtils
				.isTablet(getActivity()))) {

			// Hides the preference if tablet is not available on the product
			setPrefLayoutVisibility(false);

			// Display header bar
			mReaderHarBar.setVisibility(View.VISIBLE);

		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The reader preference is refreshed before the cover image, and it calls updateButton so
		// the button matches the stored mode.
		updatePrefReaderVersion();
		updateCoverImage();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// checks orientation
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
		  isPortrait = false;
		   // Both orientations rescale the cover; isPortrait must be set first because scaleImage
		   // reads it.
		   updateCoverImage();
		}else{
			isPortrait = true;
			updateCoverImage();
			
		}
	}

	@Override
	protected void updateCover() {
		if (getActivity() != null) {
			showCoverButtons();
			updateCoverImage();
			// The progress bar shows only while the download button is hidden, and the two swap
			// visibility.
			showDownloadProgress(!mShowDownloadButton);

			// Update label according to flavor Tablet
			if (txtCoverBarText != null && TWAppManager.tabletCoverShowHeaderText(getActivity())
					&& TWUtils.isTablet(getActivity())) {
				ContentPackage cp = ContentPackageHelper
						.contentPackageForContentPackageId(mContentPackageId,
								getActivity());
				String cpDate = ContentPackageHelper.getFormattedPubicationDate(
						getActivity(),
						cp.getContentPackagePublicationDate(), false);
				txtCoverBarText.setText(TWPreferencesHelper
						.getRegioName(getActivity()) + " - " + cpDate);
				if (mReaderHarBar != null) {
					mReaderHarBar.setVisibility(View.VISIBLE);
				}
			}
			// Update the label according to flavor
			// Phone
			else if (txtCoverBarText != null && TWAppManager.phoneCoverShowHeaderText(getActivity())
					&& !TWUtils.isTablet(getActivity())) {
				ContentPackage cp = ContentPackageHelper
						.contentPackageForContentPackageId(mContentPackageId,
								getActivity());
				txtCoverBarText.setText(cp.getContentPackageName());
			}
			if (mListener != null) {
				// Listeners are told only after buttons, image and header text are set.
				mListener.onCoverReady();
			}
		}
	}
	
	@Override
	protected void updateCover(boolean sendHomeEvent) {
		if (getActivity() != null) {
			showCoverButtons();
			updateCoverImage();
			showDownloadProgress(!mShowDownloadButton);

			// Update label according to flavor Tablet
			if (txtCoverBarText != null && TWAppManager.tabletCoverShowHeaderText(getActivity())
					&& TWUtils.isTablet(getActivity())) {
				ContentPackage cp = ContentPackageHelper
						.contentPackageForContentPackageId(mContentPackageId,
								getActivity());
				String cpDate = ContentPackageHelper.getFormattedPubicationDate(
						getActivity(),
						cp.getContentPackagePublicationDate(), false);
				txtCoverBarText.setText(TWPreferencesHelper
						.getRegioName(getActivity()) + " - " + cpDate);
				if (mReaderHarBar != null) {
					mReaderHarBar.setVisibility(View.VISIBLE);
				}
			}
			// Update the label according to flavor
			// Phone
			else if (txtCoverBarText != null && TWAppManager.phoneCoverShowHeaderText(getActivity())
					&& !TWUtils.isTablet(getActivity())) {
				ContentPackage cp = ContentPackageHelper
						.contentPackageForContentPackageId(mContentPackageId,
								getActivity());
				txtCoverBarText.setText(cp.getContentPackageName());
			}
			if (mListener != null) {
				// Same as updateCover(), but passes sendHomeEvent through to the listener.
				mListener.onCoverReady(sendHomeEvent);
			}
		}
	}

	private void updateCoverImage() {

		File target = TWDownloadFileManager
				.getContentPackageCoverThumbPathWithID(mContentPackageId,
						getActivity());
		if (target != null) {
			// Update the cover
			Picasso.with(getActivity()).load(target);
			if (mImgCover != null) {
				Picasso.with(getActivity()).load(target).into(mImgCover, new Callback() {
					
					@Override
					public void onSuccess() {
						// Using post so the UI thread is done creating views and making things invisible/visible.
						mImgCover.post(new Runnable() {
			                @Override
			                public void run() {
			                  // Scaling reads view sizes, so it runs after the current layout
			                  // pass; the border is set only after scaling.
			                  scaleImage(mImgCover);
			                  if(mImgCover!=null){
			                	  mImgCover.setBackgroundResource(R.drawable.background_border);
			                  }
			                }
			            });
						// Add border on cover if
						// current model is phone
						if (!TWUtils.isTablet(getActivity())) {
							if (mImgCoverParent != null) {

								if (TWAppManager
										.addShadownToHomeCover(getActivity())) {
									mImgCoverParent
											.setBackgroundResource(R.drawable.shadow_black);
								} else {
									mImgCoverParent
											.setBackgroundResource(R.drawable.phone_cover_border);
								}

							}
						}
					}
					
					@Override
					public void onError() {}
				});
				
			}
		}

	}
	
	private void scaleImage(ImageView view) {
		// Parent size is captured once, on the first scale after layout, while both cached values
		// are still 0. Later calls compare against it so that a parent that grew on rotation does
		// not enlarge the cover.
		if (mImgCoverParentHeight == 0 && mImgCoverParentWidth == 0) {
			// Stored as the portrait size, so a landscape measure is swapped.
			mImgCoverParentHeight = isPortrait ? mImgCoverParent.getHeight() : mImgCoverParent.getWidth();
			mImgCoverParentWidth = isPortrait ? mImgCoverParent.getWidth() : mImgCoverParent.getHeight();
		}
	    // Get bitmap from the the ImageView.
	    Bitmap bitmap = null;

	    Drawable drawing = view.getDrawable();
	    if (drawing == null) {
	        return;
	    }
        // The ImageView must hold a BitmapDrawable here; any other drawable type fails the cast.
        bitmap = ((BitmapDrawable)drawing).getBitmap();

	    // Get current dimensions AND the desired bounding box
	    int width = bitmap.getWidth();
	    int height = bitmap.getHeight();


	    // Determine how much to scale: the dimension requiring less scaling is
	    // closer to the its side. This way the image always stays inside your
	    // bounding box AND either x/y axis touches it.  

	    if( view.getHeight() == 0 || view.getWidth() == 0) {
	      // Sizes read before layout are 0, which would scale the bitmap to nothing.
	      return; // View is not layed out yet. return.
	    }
	    int parentHeight, parentWidth;
	    parentHeight = mImgCoverParent.getHeight();
	    parentWidth = mImgCoverParent.getWidth();
	    
	    if(isPortrait){
	    	// In portrait, a parent wider than the first measured width falls back to that first
	    	// width and height.
	    	if(parentWidth > mImgCoverParentWidth){
	    		parentHeight = mImgCoverParentHeight;
	    		parentWidth = mImgCoverParentWidth;
	    	}
	    }else{
	    	// In landscape the first measured size is used with width and height swapped. For
	    	// example, first 400x700 becomes 700x400 once the current width exceeds 700.
	    	if(parentWidth > mImgCoverParentHeight){
	    		parentHeight = mImgCoverParentWidth;
	    		parentWidth = mImgCoverParentHeight;
	    	}
	    }
	    
	    float xScale = (float) parentWidth / width;
	    float yScale = (float) parentHeight / height;
	    // The smaller factor keeps the whole image inside the box with one axis touching it. For a
	    // 600x800 bitmap in a 300x500 box, xScale 0.5 and yScale 0.625 give 0.5, so the result is
	    // 300x400.
	    float scale = (xScale <= yScale) ? xScale : yScale;

	    // Create a matrix for the scaling and add the scaling data

	    Matrix matrix = new Matrix();
	    matrix.postScale(scale, scale);

	    // Create a new bitmap and convert it to a format understood by the ImageView 

	    Bitmap scaledBitmap = null;
	    scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	    width = scaledBitmap.getWidth(); // re-use
	    height = scaledBitmap.getHeight(); // re-use
	    BitmapDrawable result = new BitmapDrawable(scaledBitmap);

	    // Apply the scaled bitmap

	    view.setImageDrawable(result);

	    // Now change ImageView's dimensions to match the scaled image

	    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams(); 
	    // The ImageView is resized to the scaled bitmap so it wraps it exactly and the border
	    // background fits the image.
	    params.width = width;
	    params.height = height;
	    view.setLayoutParams(params);

	}

	/**
	 * Show (true)/hide(false) the download progress bar according to current
	 * status
	 * 
	 * @param show
	 *            if true, progress bar is shown. If false, progress bar is
	 *            hidden
	 */
	@Override
	public void showDownloadProgress(boolean show) {
		Log.e(TAG, "showDownloadProgress " + show);
		// Cover download progress
		if (mCoverDownloadProgressBar != null) {
			mCoverDownloadProgressBar.setVisibility(show ? View.VISIBLE
					: View.GONE);
		}

		// Preference layout
		setPrefLayoutVisibility(!show);

		// Download button
		if (mCoverDownloadButton != null)
			mCoverDownloadButton.setVisibility(show ? View.GONE : View.VISIBLE);

		// Download text
		if (txtDownloadProgress != null)
			txtDownloadProgress.setVisibility(show ? View.VISIBLE : View.GONE);

		// On hiding, progress and label reset to 0 and empty so the next download starts clean.
		if (!show) {
			if (mCoverDownloadProgressBar != null)
				mCoverDownloadProgressBar.setProgress(0);

			if (txtDownloadProgress != null)
				txtDownloadProgress.setText("");

			// Update the state of the button (open, read, ...)
			updateButton();

		}

		// Hides the preference if tablet is not available on the product
		if (!TWAppManager.isTabletAvailable(getActivity())) {
			// Runs last so it overrides the earlier visibility call when the product has no tablet
			// mode.
			setPrefLayoutVisibility(false);
		}
	}

	/**
	 * Set the percentage of completion of the download
	 * 
	 * @param progress
	 *            the progress
	 * @param labelText
	 *            the progress status
	 */
	@Override
	public void updateDownloadProgress(int progress, String labelText) {

		mCoverDownloadProgressBar.setProgress(progress);

		// A null label keeps the previous text; only the bar is updated.
		if (labelText != null) {
			txtDownloadProgress.setText(labelText);
		}
	}

	@Override
	public void showReadButton(boolean show) {
	}

	@Override
	public void setDownloadButtonState(String state) {
	}
	
	/**
	 * Update the reader version flag & display
	 */
	private final View.OnClickListener prefClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// Get the subordinated fields
			TextView txtSwitchTablet = (TextView) mPrefLayout
					.findViewById(R.id.txtSwitchTablet);
			TextView txtSwitchPaper = (TextView) mPrefLayout
					.findViewById(R.id.txtSwitchPaper);

			// Selected means the paper (PDF) reader; each click toggles between PDF and
			// tablet-optimized.
			if (v.isSelected()) {

				// Update state
				v.setSelected(false);

				// Update subordinated fields
				txtSwitchTablet
						.setTextColor(getResources().getColor(
								R.color.switch_active_color));
				txtSwitchPaper.setTextColor(getResources().getColor(
						R.color.switch_inactive_color));
				// The enum ordinal is stored, so reordering DownloadMode changes what saved values
				// mean.
				TWPreferencesHelper.saveIntValue(
						getActivity(),
						TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized.ordinal(),
						"UD_PREFERED_READER");
			} else {

				// Update state
				v.setSelected(true);

				// Update subordinated fields
				txtSwitchPaper.setTextColor(getResources().getColor(
						R.color.switch_active_color));
				txtSwitchTablet.setTextColor(getResources().getColor(
						R.color.switch_inactive_color));
				TWPreferencesHelper.saveIntValue(getActivity(),
						TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(),
						"UD_PREFERED_READER");
			}
			// The download or read button depends on the stored mode, so it is refreshed after
			// every toggle.
			updateButton();
		}
	};

	/**
	 * Update the preference of reader to display the correct information and
	 * the correct preference state button
	 */
	private void updatePrefReaderVersion() {

		Button btnPref = (Button) mPrefLayout.findViewById(R.id.btnPref);
		TextView txtSwitchPaper = (TextView) mPrefLayout
				.findViewById(R.id.txtSwitchPaper);
		TextView txtSwitchTablet = (TextView) mPrefLayout
				.findViewById(R.id.txtSwitchTablet);

		// Check if tablet is available
		if (TWAppManager.isTabletAvailable(getActivity())) {

			boolean paper = TWPreferencesHelper.getPreferedReaderVersion(
					getActivity()) == TWDownloadHelper.DownloadMode.DownloadModePDF;

			// The button is selected exactly when the stored mode is PDF, matching the click
			// listener's convention.
			btnPref.setSelected(!paper ? false : true);
			txtSwitchPaper
					.setTextColor(paper ? getResources().getColor(
							R.color.switch_active_color) : getResources()
							.getColor(R.color.switch_inactive_color));
			txtSwitchTablet.setTextColor(paper ? getResources().getColor(
					R.color.switch_inactive_color) : getResources().getColor(
					R.color.switch_active_color));
		}
		// Specify default
		else {
			// Without tablet mode, PDF is stored as the preference on every call, whatever was
			// saved before.
			TWPreferencesHelper.saveIntValue(getActivity(),
					TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(),
					"UD_PREFERED_READER");
		}

		updateButton();
	}

	/**
	 * Show the buttons when the download of the issue is completed
	 */
	private void showCoverButtons() {
		if (mLayoutCoverBottomButtons != null) {
			mLayoutCoverBottomButtons.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hide the cover buttons
	 */
	@Override
	public void hideCoverButtons() {
		if (mLayoutCoverBottomButtons != null) {
			// INVISIBLE keeps the space the buttons take, so the layout does not shift when they
			// come back.
			mLayoutCoverBottomButtons.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hide or display the preference layout
	 */
	private void setPrefLayoutVisibility(boolean display) {

		if (mPrefLayout != null) {
			// The product flag for the current device type wins; the display argument only matters
			// when that flag allows the layout.
			if (!TWUtils.isTablet(getActivity())
					&& !TWAppManager
							.isShowCoverReadingPreferenceEnabledOnPhone(getActivity())) {
				mPrefLayout.setVisibility(View.GONE);
			} else if (TWUtils.isTablet(getActivity())
					&& !TWAppManager
							.isShowCoverReadingPreferenceEnabledOnTablet(getActivity())) {
				mPrefLayout.setVisibility(View.GONE);
			} else if (display) {
				mPrefLayout.setVisibility(View.VISIBLE);
			} else {
				mPrefLayout.setVisibility(View.GONE);
			}
		}

	}
}
