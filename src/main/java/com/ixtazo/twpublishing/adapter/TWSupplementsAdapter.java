/*
 * Backs a list of publication supplements with the platform's two-line row, text1 holding the name
 * and text2 the download state; setData swaps the whole contents and getView binds each row,
 * reusing recycled views.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.List;

/**
 * Supplement list of the reader's supplement dialog: the supplement's name, and whether it is
 * downloaded (a tap opens it) or not (a tap downloads it).
 */
public class TWSupplementsAdapter extends ArrayAdapter<ContentPackagePublication> {
    private final LayoutInflater mInflater;

    public TWSupplementsAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_2);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(List<ContentPackagePublication> publicationList) {
        // Clearing first makes each call a full replacement, so a null or empty list leaves the
        // adapter empty.
        clear();
        if (publicationList != null) {
            for (ContentPackagePublication appEntry : publicationList) {
                add(appEntry);
            }
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            // A new row is inflated without attaching it to the parent, because the list attaches
            // the returned view itself.
            view = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        } else {
            view = convertView;
        }

        ContentPackagePublication item = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(item.getPublicationName());
        // getDownloaded gives a Boolean that may be null, which counts as not downloaded instead
        // of failing on unboxing.
        boolean downloaded = item.getDownloaded() != null && item.getDownloaded();
        ((TextView) view.findViewById(android.R.id.text2)).setText(downloaded ? R.string.supplement_downloaded : R.string.supplement_not_downloaded);
        return view;
    }
}
