/*
 * Base header fragment holding the shared views (category row, progress area, switch button) and
 * the behaviour that subclasses reuse or override. A subclass's onCreateView must assign the
 * protected view fields, because the methods here use them without null checks. selectCategory
 * restyles the labels in linLayout so that one matching label looks selected and the rest look
 * unselected, and it remembers the last category asked for. Several methods are empty hooks that
 * subclasses fill in.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.utils.Typefaces;

public class TWHeaderBaseFragment extends Fragment {
	private static final String TAG = "TWHeaderBaseFragment";
	public static final String ACTION_UPDATE_SUPPLEMENTS_BUTTON_BADGE = "udpate_supplements_button_badge";

	/**
	 * All five view fields stay null until a subclass's onCreateView assigns them.
	 */
	protected LinearLayout linLayout;
	protected LinearLayout progressLayout;
	protected ProgressBar progressDownload;
	protected TextView txtProgressDownload;
    protected ImageButton btnSwitchNewspaper;

    /**
     * Last category passed to selectCategory; null until the first call, and
     * unSelectedAllCategories does not reset it.
     */
    private String mCurrentCategory;

    public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {
		// not special version needed in base class
	}

	public String getCurrentCategory(){
        return mCurrentCategory;
    }

	/**
	 * Show download progress indicator (visible true/ hidden false)
	 * @param show
	 */
	public void showDownloadProgress(boolean show) {
		if (show) {
			progressLayout.setVisibility(View.VISIBLE);
			// A maximum of 100 makes the value passed to updateProgress a percentage:
			// updateProgress(42) fills the bar to 42 of 100 and shows "42%".
			progressDownload.setMax(100);
            btnSwitchNewspaper.setVisibility(View.GONE);
		} else {

			progressLayout.setVisibility(View.GONE);

            btnSwitchNewspaper.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Update progress based on the progress %
	 * 	@param progress
	 */
	public void updateProgress(int progress) {
        // Hides the switch button on every update, even if showDownloadProgress(true) was never
        // called. It does not make progressLayout visible itself.
        btnSwitchNewspaper.setVisibility(View.GONE);
		progressDownload.setProgress(progress);
		txtProgressDownload.setText(progress + "%");
	}

    /**
	 * Selects the given category, if any
	 * @param category
	 */
	public void selectCategory(String category){
		selectCategory(category, false);
	}

	/**
	 * Matches the category against each label's text, ignoring case. Only the first matching label
	 * is styled as selected; any later duplicate is left with whatever style it already had. Every
	 * non-matching label is reset to the unselected style, font and background.
	 */
	public void selectCategory(String category, boolean isSupplement) {
		Log.d(TAG, "selectCategory " + category);

        mCurrentCategory = category;

		boolean categorySelected = false;
		// Switches off background of previous selected category
		for (int i= 0; i< linLayout.getChildCount(); i++) {
			// Every child of linLayout must be a TextView, or this cast throws.
			TextView txtView = (TextView) linLayout.getChildAt(i);

			if (!txtView.getText().toString().equalsIgnoreCase(category)) {
				txtView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
				// Unselected and selected fonts come from string resources, so they can be changed
				// per build without touching this code.
				Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
				txtView.setTypeface(tf);
				txtView.setSelected(false);
				setupBackground(txtView, false);
			} else {
				// Switches on background of newly selected category
				if (!categorySelected){
					txtView.setTextAppearance(getActivity(), R.style.CategorySelectedTextViewStyle);
					Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_selected_font));
					txtView.setTypeface(tf);
					setupBackground(txtView, true);
					categorySelected = true;
				}
			}
		}
	}

    /**
     * Hook for subclasses to draw a selected or unselected background; it does nothing here.
     */
    protected void setupBackground(TextView textView, boolean active){}

    public void showSwitchButton(boolean b){
        if (b)
            btnSwitchNewspaper.setVisibility(View.VISIBLE);
        else
            btnSwitchNewspaper.setVisibility(View.GONE);

        // Forces a redraw of the button after its visibility changes.
        btnSwitchNewspaper.invalidate();
    }

    public void changeSwitchButtonImage(boolean showTo)
    {}

	/**
	 * Resets every label to the unselected style and font. Unlike selectCategory, it does not call
	 * setupBackground, so any background a subclass drew stays in place.
	 */
	public void unSelectedAllCategories() {
		Log.e(TAG, "UNSELECT ALL CATEGORIES!!");
		for (int i= 0; i< linLayout.getChildCount(); i++) {
			TextView txtView = (TextView) linLayout.getChildAt(i);

			txtView.setTextAppearance(getActivity(), R.style.SectionTextviewStyle);
			Typeface tf = Typefaces.get(getActivity(), getActivity().getString(R.string.category_unselected_font));
			txtView.setTypeface(tf);
			txtView.setSelected(false);
		}
	}

	/**
	 * Empty hooks in the base class; subclasses that care about page mode or orientation override
	 * them.
	 */
	public void updatePageModeButton(int pageMode) {

	}

	/**
	 * Adapt the header for the given orientation
	 * @param orientation
	 */
	public void updateForOrientation(int orientation) {

	}
}
