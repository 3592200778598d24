/*
 * Supplies the rows of a spinner from a list of TWSpinnerMenuItem held by the adapter itself:
 * getItem and getCount read that list, getView builds the closed spinner's label, and
 * getDropDownView builds each open-list row with a name and a page-number field. Both views take a
 * font from Typefaces and a text colour from resources, and
 * TWAppManager.showItalicMoreCategoryInTopNav decides how the font is applied; the drop-down
 * colour also depends on TWUtils.isTablet.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.ArrayList;

public class TWSpinnerDropdownAdapter extends ArrayAdapter<TWSpinnerMenuItem> {

    private final ArrayList<TWSpinnerMenuItem> mMenuItems;

    public TWSpinnerDropdownAdapter(Context context, int textViewResourceId, ArrayList<TWSpinnerMenuItem> menuItems) {
        // The list is not passed to super, so ArrayAdapter's own storage stays empty; the
        // overrides of getItem and getCount are what expose mMenuItems to the spinner.
        super(context, textViewResourceId);
        // The caller's list is kept by reference, not copied, so later changes to it are what the
        // adapter reads.
        this.mMenuItems = menuItems;
    }

    @Override
    public TWSpinnerMenuItem getItem(int position) {
        // A position outside 0..size-1 throws IndexOutOfBoundsException from ArrayList.get.
        return mMenuItems.get(position);
    }

    @Override
    public int getCount() {
        return mMenuItems.size();
    }

    /**
     * Return view for selection state.
     *
     * @param position    the selected position
     * @param convertView convertView
     * @param parent      parent of view
     * @return the inflated view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates a fresh spinner_item only when there is no recycled view; a recycled one still
        // gets all the styling below, since it runs on every call.
        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.spinner_item, parent, false);
        }
        TWSpinnerMenuItem menuitem = mMenuItems.get(position);
        // A null entry leaves the view as it is, showing whatever text the recycled or freshly
        // inflated view already had.
        if (menuitem != null) {
            TextView tv = (TextView) v.findViewById(R.id.text1);
            tv.setText(menuitem.getMenuName());
            Typeface tf = Typefaces.get(getContext(), getContext().getString(R.string.category_unselected_font));
            tv.setTextAppearance(getContext(), R.style.SectionTextviewStyle);
            tv.setTypeface(tf, R.style.SectionTextviewStyle);
            // The flag picks between applying the font as is and applying it with Typeface.NORMAL.
            if (TWAppManager.showItalicMoreCategoryInTopNav(getContext())) {
                tv.setTypeface(tf);
            } else {
                tv.setTypeface(tf, Typeface.NORMAL);
            }
            tv.setTextColor(getContext().getResources().getColor(R.color.selection_category_color));

        }
        return v;
    }

    /**
     * Return the views of the list.
     *
     * @param position    the selected position
     * @param convertView convertView
     * @param parent      parent of views
     * @return the inflated views
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Same recycle-or-inflate step as getView, but with spinner_dropdown_item, which must
        // contain both text1 and pageNumber1.
        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.spinner_dropdown_item, parent, false);
        }

        TWSpinnerMenuItem menuitem = mMenuItems.get(position);
        if (menuitem != null) {
            TextView tv = (TextView) v.findViewById(R.id.text1);
            tv.setText(menuitem.getMenuName());

            TextView pageNumber = (TextView) v.findViewById(R.id.pageNumber1);
            pageNumber.setText(menuitem.getPageNumber());

            Typeface tf = Typefaces.get(getContext(), getContext().getString(R.string.category_unselected_font));
            tv.setTextAppearance(getContext(), R.style.SectionTextviewStyle);
            tv.setTypeface(tf, R.style.SectionTextviewStyle);

            pageNumber.setTextAppearance(getContext(), R.style.SectionTextviewStyle);
            pageNumber.setTypeface(tf, R.style.SectionTextviewStyle);

            if (TWAppManager.showItalicMoreCategoryInTopNav(getContext())) {
                tv.setTypeface(tf);
                pageNumber.setTypeface(tf);
            } else {
                tv.setTypeface(tf, Typeface.NORMAL);
                pageNumber.setTypeface(tf, Typeface.NORMAL);
            }

            // Tablets and phones read different colour resources for both the name and the page
            // number.
            if (TWUtils.isTablet(getContext())) {
                tv.setTextColor(getContext().getResources().getColor(R.color.disabled_category_color));
                pageNumber.setTextColor(getContext().getResources().getColor(R.color.disabled_category_color));
            } else {
                tv.setTextColor(getContext().getResources().getColor(R.color.disabled_category_color_phone));
                pageNumber.setTextColor(getContext().getResources().getColor(R.color.disabled_category_color_phone));
            }

            if (getContext().getResources().getBoolean(R.bool.showTopNavCategoriesPageNumber)) {
                pageNumber.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE alone still reserves the view's space; a zero width keeps the hidden
                // page number from taking room beside the name.
                pageNumber.setWidth(0);
                pageNumber.setVisibility(View.INVISIBLE);
            }
        }

        return v;
    }
}
