/*
 * Black top bar for the reader that shows category labels and a supplements badge, and marks the
 * label of the current category as selected. Category labels are TextView children of
 * mCategoriesLayout; selectCategory styles the matching label as selected and the rest as
 * unselected, and unSelectedAllCategories resets all of them. Each method checks its views for
 * null first and returns without effect until those views exist.
 */
package com.ixtazo.twpublishing.component.reader;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.utils.Typefaces;

public class TopNavigationView extends FrameLayout {

    private static final String TAG = TopNavigationView.class.getSimpleName();

    private LinearLayout mCategoriesLayout;
    private Button mSupplementButton;
    private RelativeLayout mSupplementsLayout;
    /**
     * Shows the supplements count and is hidden when the count is negative.
     */
    private TextView mBadgeText;
    private String mCurrentCategory;

    public TopNavigationView(Context context) {
        this(context, null);
    }

    public TopNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.black);
    }

    public void createCategories(final TWDownloadHelper.DownloadMode downloadMode) {

    }

    public void updatePageModeButton(int showNecktieSetting) {

    }

    public void showSwitchButton(boolean show) {

    }

    /**
     * A count of 0 still shows the badge with "0"; only a negative count such as -1 hides it. The
     * whole supplements area is shown, or removed from the layout, according to show.
     */
    public void updateSupplements(boolean show, int supplemementsCounter) {
        if (mSupplementsLayout == null || mBadgeText == null) {
            return;
        }
        mSupplementsLayout.setVisibility(show ? VISIBLE : GONE);
        mBadgeText.setText(String.valueOf(supplemementsCounter));
        mBadgeText.setVisibility(supplemementsCounter < 0 ? GONE : VISIBLE);
    }

    public void updateForOrientation(int configurationOrientation) {

    }

    /**
     * The category is stored even when no label matches it.
     */
    public void selectCategory(String category) {

        Log.d(TAG, "selectCategory " + category);
        mCurrentCategory = category;

        // Every child is cast to TextView, so the layout must hold only TextViews. The match
        // ignores case, so "Sport" selects a label reading "SPORT".
        for (int i = 0; mCategoriesLayout != null && i < mCategoriesLayout.getChildCount(); i++) {
            TextView txtView = (TextView) mCategoriesLayout.getChildAt(i);

            boolean txtViewEqualsCategory = txtView.getText().toString().equalsIgnoreCase(category);

            // The selected and unselected fonts are named in string resources and loaded through
            // Typefaces.
            Typeface tf;
            if(txtViewEqualsCategory){
                tf = Typefaces.get(getContext(), getContext().getString(R.string.category_selected_font));
            }else{
                tf = Typefaces.get(getContext(),  getContext().getString(R.string.category_unselected_font));
            }
            txtView.setTypeface(tf);

            if (txtViewEqualsCategory) {
                txtView.setTextAppearance(getContext(), R.style.CategorySelectedTextViewStyle);
            } else {
                txtView.setTextAppearance(getContext(), R.style.SectionTextviewStyle);
            }
            txtView.setSelected(txtViewEqualsCategory);
        }

    }

    public void unSelectedAllCategories() {

        Log.e(TAG, "unSelectedAllCategories()");

        // Applies the unselected style and font to every label and clears its selected state;
        // mCurrentCategory is left as it was.
        for (int i = 0; mCategoriesLayout != null && i < mCategoriesLayout.getChildCount(); i++) {
            TextView txtView = (TextView) mCategoriesLayout.getChildAt(i);
            txtView.setTextAppearance(getContext(), R.style.SectionTextviewStyle);
            Typeface tf = Typefaces.get(getContext(),  getContext().getString(R.string.category_unselected_font));
            txtView.setTypeface(tf);
            txtView.setSelected(false);

        }

        reloadSpinnerAdapter();
    }

    private void reloadSpinnerAdapter() {

    }
}
