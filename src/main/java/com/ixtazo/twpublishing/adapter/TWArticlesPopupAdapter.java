/*
 * A list of articles for a popup: setData replaces the rows, and getView shows each item's title
 * as plain text in a simple_list_item_1 row. Rows are recycled when the list passes back an old
 * view.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.dao.ContentItem;

import java.util.List;

/**
 * Article chooser of a page with several articles: one row per article text item, showing its title.
 */
public class TWArticlesPopupAdapter extends ArrayAdapter<ContentItem> {
    private final LayoutInflater mInflater;

    public TWArticlesPopupAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_1);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Replaces all rows; a null list leaves the adapter empty.
     */
    public void setData(List<ContentItem> contentItems) {
        // Clearing first keeps earlier rows from mixing with the new list. Each add notifies the
        // list unless change notification has been turned off.
        clear();
        if (contentItems != null) {
            for (ContentItem appEntry : contentItems) {
                add(appEntry);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A new row is inflated only when the list has none to recycle.
        if (convertView == null) {
            view = mInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        } else {
            view = convertView;
        }

        ContentItem item = getItem(position);
        // A missing title shows as an empty row. Titles may contain HTML, so fromHtml and toString
        // drop the tags and decode entities; for example, "<b>A &amp; B</b>" appears as "A & B".
        String title = item.getTitle() != null ? item.getTitle() : "";
        ((TextView) view.findViewById(android.R.id.text1)).setText(Html.fromHtml(title).toString());
        return view;
    }
}
