/*
 * Draws a row of weighted DSBottomBarView cells, one for each publication page of the parent
 * TWHybridReaderFragment, plus one extra when supplements style is 2 and supplements are
 * available. It highlights the cell at the selected position. createViews needs mBottomLayout from
 * onCreateView and the parent's page list, so it must run after the view exists.
 * updateSelectedPosition stores the position and restyles every cell; before the layout exists, it
 * only stores the position.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.view.DSBottomBarView;

import java.util.ArrayList;
import java.util.List;

public class TWBottomBarFragment extends Fragment implements TWBottomBarInterface {

	private static final String TAG = "DSBottomBarFragment";
	private LinearLayout mBottomLayout;
	private int mCurrentPosition;
	/**
	 * Taken from the parent on each createViews call; advertisesInSpread reads it.
	 */
	private List<PublicationPage> mPublicationPagesList;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.to_bottom_layout, null);
		mBottomLayout = (LinearLayout) root.findViewById(R.id.bottomLayout);
		return root;
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}


	@Override
	public int getCurrentPosition() {
		return mCurrentPosition;
	}


	
	@Override
	public void setDownloadFinished(boolean downloadFinished){
		
	}
	
	
	@Override
	public void setBottomBarChangeListener(BottomBarSliderChangeListener activity) {

	}


	@Override
	public void createViews() {
		// Clearing first makes repeated calls rebuild the row instead of appending to it.
		mBottomLayout.removeAllViews();
		mPublicationPagesList = ((TWHybridReaderFragment) getParentFragment()).getPublicationPagesList();
		int publicationId = (int) ((TWHybridReaderFragment) getParentFragment()).getContentPackage().getContentPackageID();

		boolean supplementsEnabled = PublicationHelper.supplementsAvailable(publicationId, getActivity());


		if (mPublicationPagesList != null) {
			// For example, 10 pages with style 2 and supplements available give 11 cells; with any
			// other style, the count stays 10.
			int childViews = mPublicationPagesList.size();
			//for supplements
			if (TWAppManager.getSupplementsStyle(getActivity()) == 2) {

				if (supplementsEnabled) {
					childViews++;
				}
			}
			for (int index = 0; index < childViews; index++) {
				DSBottomBarView view = new DSBottomBarView(getActivity());
				// Weight 1 lets every cell take an equal share of the row's spare width.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
				view.setLayoutParams(params);
				AQuery aQuery = new AQuery(view);
				aQuery.image(getResources().getDrawable(R.drawable.bottom_view_background));
				mBottomLayout.addView(view);
			}
			Log.e(TAG, "number of bottom views " + mBottomLayout.getChildCount());
		}
		mBottomLayout.postInvalidate();
	}

	
	/**
	 * Counts pages whose category equals "Ad" exactly, case-sensitively; it returns 0 before a
	 * page list has been loaded.
	 */
	private int advertisesInSpread() {
		ArrayList<Integer> adArray = new ArrayList<Integer>();
		if (mPublicationPagesList != null) {
			for (int i = 0; i < mPublicationPagesList.size(); i++) {
				if (mPublicationPagesList.get(i).getPageCategory().equals("Ad")) {
					adArray.add(i);
				}
			}
			return adArray.size();
		} else {
			return 0;
		}
	}


	/**
	 * Cell i is highlighted only when it equals position, so an out-of-range position leaves every
	 * cell unselected; the supplement cell, when present, is the last index.
	 */
	@Override
	public void updateSelectedPosition(int position) {
		Log.d(TAG, "updateSelectedPosition " + position);
		mCurrentPosition = position;
		if (mBottomLayout != null) {
			for (int i = 0; i < mBottomLayout.getChildCount(); i++) {
				DSBottomBarView view = (DSBottomBarView) mBottomLayout.getChildAt(i);
				if (i == position) {
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_view_background_selected));
				} else {
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bottom_view_background));
				}
			}
		}
	}



}
