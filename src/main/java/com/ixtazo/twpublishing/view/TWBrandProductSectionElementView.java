/*
 * Shows one brand as a tile with its label and a cover preview fetched over the network.
 * setKiosquePublication sets the label through AQuery and starts a background thread. That thread
 * requests the brand's content package list, builds a preview URL from the first entry's
 * ThumbnailId, and posts a Picasso load back onto the UI thread. The activity and brand fields are
 * read by both the calling thread and the worker thread. API and JSON errors are only printed,
 * which leaves the image as the layout defines it.
 */
package com.ixtazo.twpublishing.view;

import android.app.Activity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.model.TWBrandProductBrand;
import com.ixtazo.twpublishing.api.parser.TWContentPackageDownloaderParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TWBrandProductSectionElementView extends RelativeLayout {

    private static final String TAG = TWBrandProductSectionElementView.class.getSimpleName();

    private Activity mActivity;
    private TWBrandProductBrand mBrand;

    public TWBrandProductSectionElementView(Activity activity) {
        super(activity);
        mActivity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.layout_brandproduct_selection_section_element, this, true);
    }

    public TWBrandProductSectionElementView(Activity activity, AttributeSet attrs) {

        super(activity, attrs);
        mActivity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.layout_brandproduct_selection_section_element, this);
    }

    public TWBrandProductSectionElementView(Activity activity, AttributeSet attrs, int defStyle) {
        super(activity, attrs, defStyle);
        mActivity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        inflater.inflate(R.layout.layout_brandproduct_selection_section_element, this, true);
    }

    public void setKiosquePublication(TWBrandProductBrand brand) {

        mBrand = brand;

        TextView title = (TextView) findViewById(R.id.cell_supplement_title);

        AQuery aq = new AQuery(mActivity);
        aq.id(title).text(mBrand.label);

        // The download runs only after mBrand is assigned, because the worker thread reads the
        // brand's url and token from that field.
        downloadThumbImage();
    }

    private void downloadThumbImage() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {

                    // This network call runs on the worker thread, which keeps it off the UI
                    // thread.
                    JSONArray cpArray = TWContentPackageDownloaderParser.downloadContentpackageListOnly(mActivity,
                                                                                                        mBrand.url,
                                                                                                        mBrand.defaultdownloadtoken,
                                                                                                        1);

                    // A null or empty list returns without loading anything, so the tile keeps its
                    // label and no preview.
                    if (cpArray != null && cpArray.length() > 0) {
                        JSONObject json = cpArray.getJSONObject(0);
                        // The ID arrives as a JSON string and is parsed as a long. A non-numeric
                        // value raises NumberFormatException, which neither catch clause handles.
                        long thumbnailId = Long.valueOf(json.getString("ThumbnailId"));
                        // The ID is appended directly to the brand URL. For example, a url of
                        // "base/" and an ID of 42 give "base/preview/199/245/42", so the url must
                        // already end with a slash.
                        final String thumbUrl = mBrand.url + "preview/199/245/" + thumbnailId;

                        Log.d(TAG, "ThumbUrl: " + thumbUrl);

                        final ImageView iv = (ImageView) findViewById(R.id.imgSupplement);

                        if (mActivity != null && iv != null) {
                            // Picasso's into must be called on the main thread, so the load is
                            // posted there from the worker.
                            mActivity.runOnUiThread(new Runnable() {
                                public void run() {
                                    Picasso.with(mActivity).load(thumbUrl).into(iv);
                                }
                            });
                        }
                    }
                } catch (TWApiException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        };
        // Each call starts a new thread. Binding the same view twice therefore runs two downloads,
        // and either result may end up in the image.
        thread.start();
    }

    public void setHidden() {
        // Only the inner container with the supplementLayout ID is hidden.
        RelativeLayout supplementLayout = (RelativeLayout) findViewById(R.id.supplementLayout);
        supplementLayout.setVisibility(View.GONE);
    }
}
