/*
 * Shows one brand category as a titled horizontal row of brand tiles. setBrandProductCategory sets
 * the title and appends one TWBrandProductSectionElementView per brand into the horizontal
 * container. Each of those tiles starts loading its own preview. A tap on a tile is forwarded to
 * the listener set with setOnBrandProductClickListener, together with the category and that tile's
 * brand.
 */
package com.ixtazo.twpublishing.view;

import android.app.Activity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWBrandProductBrand;
import com.ixtazo.twpublishing.api.model.TWBrandProductCategory;

public class TWBrandProductSectionView extends RelativeLayout {

    private static final String TAG = TWBrandProductSectionView.class.getSimpleName();

    private Activity mActivity;
    private TWBrandProductCategory mBrandProductCategory;
    private OnBrandProductClickListener mListener;

    public TWBrandProductSectionView(Activity activity) {

        super(activity);
        mActivity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.layout_brandproduct_selection_sections, this, true);
    }

    public TWBrandProductSectionView(Activity activity, AttributeSet attrs) {

        super(activity, attrs);
        mActivity = activity;

        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.layout_brandproduct_selection_sections, this);
    }

    public TWBrandProductSectionView(Activity activity, AttributeSet attrs, int defStyle) {

        super(activity, attrs, defStyle);
        mActivity = activity;

        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.layout_brandproduct_selection_sections, this, true);
    }

    public void setOnBrandProductClickListener(OnBrandProductClickListener listener) {

        // The listener is read at click time, so it may be set before or after
        // setBrandProductCategory. While it is null, taps are ignored.
        mListener = listener;
    }

    /**
     * Callback for a tap on a brand tile. It receives the category this view currently holds and
     * the brand of the tapped tile.
     */
    public interface OnBrandProductClickListener {
        void onBrandProductClicked(TWBrandProductCategory category, TWBrandProductBrand brand);
    }

    public void setBrandProductCategory(TWBrandProductCategory category) {

        mBrandProductCategory = category;

        TextView categoryTitle = (TextView) findViewById(R.id.brandproductselection_sectionview_title);

        AQuery aq = new AQuery(mActivity);
        aq.id(categoryTitle).text(mBrandProductCategory.label);

        // Tiles are appended without clearing the container first. Binding two categories in turn
        // therefore shows the tiles of both, under the second title.
        LinearLayout horizontalViewContent = (LinearLayout) findViewById(R.id.brandproductselection_sectionview_horizontalScrollView_content);

        // A null or empty brand list leaves the title set but adds no tiles.
        if (category.brands != null && category.brands.size() > 0) {

            for (final TWBrandProductBrand brand : category.brands) {

                // Each tile is built with the activity it needs to post its image load back to the
                // UI thread.
                TWBrandProductSectionElementView elementView = new TWBrandProductSectionElementView(mActivity);
                elementView.setKiosquePublication(brand);

                elementView.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            // The category is read from the field at click time, not captured per
                            // tile. After a later setBrandProductCategory, an older tile reports
                            // the newer category together with its own brand.
                            mListener.onBrandProductClicked(mBrandProductCategory, brand);
                        }
                    }
                });

                horizontalViewContent.addView(elementView);
            }
        }
    }

    public void setHidden() {
        RelativeLayout supplementLayout = (RelativeLayout) findViewById(R.id.supplementLayout);
        supplementLayout.setVisibility(View.GONE);
    }
}
