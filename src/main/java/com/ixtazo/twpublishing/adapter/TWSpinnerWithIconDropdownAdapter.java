/*
 * Feeds a spinner from a caller-supplied list of TWSpinnerMenuItem, using spinner_item_with_icon
 * for the closed label and spinner_dropdown_item for each open-list row. Each view is styled once,
 * when first inflated, and a TwSpinnerHolder stored as the view's tag caches its text1 TextView,
 * so a recycled view only gets new text for its position. The closed label uses the phone section
 * style and selection colour; drop-down rows use the section style and a colour chosen by
 * TWUtils.isTablet.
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

public class TWSpinnerWithIconDropdownAdapter extends ArrayAdapter<TWSpinnerMenuItem> {

    private final ArrayList<TWSpinnerMenuItem> mMenuItems;
    private boolean mIsMain = true;

    public TWSpinnerWithIconDropdownAdapter(Context context, int textViewResourceId, ArrayList<TWSpinnerMenuItem> menuItems, boolean isMain) {
        // ArrayAdapter gets no items here; getItem and getCount read mMenuItems instead.
        super(context, textViewResourceId);
        mMenuItems = menuItems;
        mIsMain = isMain;
    }

    @Override
    public TWSpinnerMenuItem getItem(int position) {
        return mMenuItems.get(position);
    }

    @Override
    public int getCount() {
        return mMenuItems.size();
    }


    /**
     * Return the view for selection state.
     *
     * @param position    the selected position
     * @param convertView convertView
     * @param parent      parent of the view
     * @return the inflated view
     */
    @Override
    public View
    getView(int position, View convertView, ViewGroup parent) {
        TwSpinnerHolder holder;
        // Font, style and colour are applied only on first inflation; the tag lets later calls
        // skip findViewById and the restyling, which works because none of these settings vary per
        // item.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_item_with_icon, null);
            holder = new TwSpinnerHolder(convertView);
            convertView.setTag(holder);
            Typeface tf = Typefaces.get(getContext(), getContext().getString(R.string.category_unselected_font));
            holder.menuText.setTextAppearance(getContext(), R.style.SectionPhoneTextviewStyle);
            holder.menuText.setTypeface(tf, R.style.SectionPhoneTextviewStyle);
            if (TWAppManager.showItalicMoreCategoryInTopNav(getContext())) {
                holder.menuText.setTypeface(tf);
            } else {
                holder.menuText.setTypeface(tf, Typeface.NORMAL);
            }
            holder.menuText.setTextColor(getContext().getResources().getColor(R.color.selection_category_color_phone));
        } else {
            // Assumes the recycled view was built by this same method, so its tag is a
            // TwSpinnerHolder; any other object in the tag throws ClassCastException.
            holder = (TwSpinnerHolder) convertView.getTag();
        }

        TWSpinnerMenuItem menuitem = mMenuItems.get(position);
        // A null entry keeps the text left by the previous item shown in this recycled view.
        if (menuitem != null) {
            holder.menuText.setText(menuitem.getMenuName());
        }
        return convertView;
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
        TwSpinnerHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.spinner_dropdown_item, null);
            holder = new TwSpinnerHolder(convertView);
            convertView.setTag(holder);
            Typeface tf = Typefaces.get(getContext(), getContext().getString(R.string.category_unselected_font));
            holder.menuText.setTextAppearance(getContext(), R.style.SectionTextviewStyle);
            holder.menuText.setTypeface(tf, R.style.SectionTextviewStyle);
            if (TWAppManager.showItalicMoreCategoryInTopNav(getContext())) {
                holder.menuText.setTypeface(tf);
            } else {
                holder.menuText.setTypeface(tf, Typeface.NORMAL);
            }

            // Tablets and phones read different colour resources for the row text.
            if (TWUtils.isTablet(getContext())) {
                holder.menuText.setTextColor(getContext().getResources().getColor(R.color.disabled_category_color));
            } else {
                holder.menuText.setTextColor(getContext().getResources().getColor(R.color.disabled_category_color_phone));
            }

        } else {
            holder = (TwSpinnerHolder) convertView.getTag();
        }


        TWSpinnerMenuItem menuitem = mMenuItems.get(position);
        if (menuitem != null) {
            holder.menuText.setText(menuitem.getMenuName());
        }

        return convertView;
    }

    /**
     * Holds only the text1 view, looked up once per inflated layout; if a layout lacks text1,
     * menuText is null.
     */
    class TwSpinnerHolder {
        TextView menuText;

        public TwSpinnerHolder(View view) {
            menuText = (TextView) view.findViewById(R.id.text1);
        }
    }
}
