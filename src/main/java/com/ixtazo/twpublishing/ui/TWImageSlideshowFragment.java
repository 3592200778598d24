package com.ixtazo.twpublishing.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixtazo.twpublishing.helper.HomeImagesHelper;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

/**
 * Left half of the landscape cover: shows the home (front list) images that HomeImagesHelper
 * downloaded, one after the other.
 */
public class TWImageSlideshowFragment extends Fragment {

	private final static String TAG = "TWImageSlideshowFragment";

	/**
	 * Time each image stays on screen.
	 */
	private static final long SLIDE_DURATION = 5000;

	private ImageView mImageView;
	private File[] mImages;
	private int mCurrentImage = -1;
	private final Handler mHandler = new Handler();

	private final Runnable mNextImageTask = new Runnable() {
		@Override
		public void run() {
			showNextImage();
			mHandler.postDelayed(this, SLIDE_DURATION);
		}
	};

	public static TWImageSlideshowFragment newInstance() {
		return new TWImageSlideshowFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mImageView = new ImageView(getActivity());
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return mImageView;
	}

	/**
	 * (Re)reads the downloaded images and starts showing them in turn.
	 */
	public void startAnimation() {
		if (getActivity() == null || mImageView == null) {
			return;
		}
		File directory = HomeImagesHelper.frontListImageDirectory(getActivity());
		mImages = directory.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				return filename.startsWith("front-");
			}
		});
		Log.d(TAG, "startAnimation " + (mImages != null ? mImages.length : 0));
		mHandler.removeCallbacks(mNextImageTask);
		if (mImages != null && mImages.length > 0) {
			Arrays.sort(mImages);
			mHandler.post(mNextImageTask);
		}
	}

	private void showNextImage() {
		if (mImageView == null || mImages == null || mImages.length == 0) {
			return;
		}
		mCurrentImage = (mCurrentImage + 1) % mImages.length;
		Picasso.with(getActivity()).load(mImages[mCurrentImage]).into(mImageView);
	}

	@Override
	public void onDestroyView() {
		mHandler.removeCallbacks(mNextImageTask);
		mImageView = null;
		super.onDestroyView();
	}
}
