/*
 * Fills a list with content packages, one row per package showing a label, a downloaded or
 * not-downloaded status with a matching icon, and a cover image. Callers load the rows through
 * setData, which replaces the whole contents. getView reuses recycled rows and crops each loaded
 * cover to its top 100 pixels before showing it.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.service.CoverDownloadService;

import java.util.List;

public class TWArchiveListAdapter extends ArrayAdapter<ContentPackage> {
    private final Context mContext;
    private final LayoutInflater mInflater;

    public TWArchiveListAdapter(Context context) {
        super(context, R.layout.supplement_list_item);
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * A null list leaves the adapter empty. ArrayAdapter redraws on each clear and add unless
     * notify-on-change was turned off.
     */
    public void setData(List<ContentPackage> publicationList) {

        clear();
        if (publicationList != null) {
            for (ContentPackage appEntry : publicationList) {
                add(appEntry);
            }
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // First let the adapter inflate the view
        View view = null;

        // Inflating against the parent without attaching gives the row the parent's layout
        // parameters.
        if (convertView == null) {
            view = mInflater.inflate(R.layout.archive_list_item, parent, false);
        } else {
            view = convertView;
        }

        ContentPackage item = getItem(position);
        // The label is the package name or its formatted publication date, by the same app setting
        // the grid uses.
        if (TWAppManager.useNameAsLabel(mContext)) {
            ((TextView) view.findViewById(android.R.id.text1)).setText(item.getContentPackageName());
        } else {
            ((TextView) view.findViewById(android.R.id.text1)).setText(ContentPackageHelper.getFormattedPubicationDate(mContext,
                    item.getContentPackagePublicationDate(), false));
        }


        // Status text and the downloaded icon both follow the package's stored downloaded flag.
        if (item.getContentPackageDownloaded()) {
            ((TextView) view.findViewById(android.R.id.text2)).setText(R.string.archive_downloaded);
            ((ImageView) view.findViewById(R.id.imgDownloaded)).setVisibility(View.VISIBLE);
        } else {
            ((TextView) view.findViewById(android.R.id.text2)).setText(R.string.archive_notdownloaded);
            ((ImageView) view.findViewById(R.id.imgDownloaded)).setVisibility(View.GONE);
        }

        int thumbnailId = item.getThumbnailPublicationPageID();
        String imageDownloadUrl = CoverDownloadService.getCoverDownloadUrl(mContext,
                (int) item.getContentPackageID(), thumbnailId, false);

        AQuery aq = new AQuery(mContext);

        final ImageView img = (ImageView) view.findViewById(R.id.imgArchiveNewspaper);
        Log.d("Test", "img " + img);
        // The callback crops to at most the top 100 pixels: a 180x240 cover becomes 180x100, while
        // a 180x80 one stays whole.
        aq.id(img).image(imageDownloadUrl, true, true, 0, 0, new BitmapAjaxCallback() {
            @Override
            public void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                if (bm != null) {
                    if (bm != null) {
                        try {
                            Bitmap newBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), Math.min(100, bm.getHeight()));
                            img.setImageBitmap(newBitmap);
                        } catch (OutOfMemoryError err) {
                            err.printStackTrace();
                        }
                    }

                }
            }

        });
        return view;

    }
}
