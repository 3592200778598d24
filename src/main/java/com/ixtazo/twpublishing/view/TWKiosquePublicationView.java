/*
 * Shows one kiosk publication cover with a download badge. setKiosquePublication stores the
 * publication records and asks CoverDownloadService for a cover URL built from the package ID and
 * thumbnail page ID. It then loads that URL with Picasso at the image view's layout width and
 * caches the badge view. updateBadge can be called again whenever the stored publication's
 * downloaded or read state changes; until the badge is cached, it does nothing.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWKiosquePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.service.CoverDownloadService;

public class TWKiosquePublicationView extends RelativeLayout {

    // /////////////////////////////////////////////////////////////////////////
    // Member variables
    // /////////////////////////////////////////////////////////////////////////
    private static final String TAG = TWKiosquePublicationView.class.getSimpleName();

    private Context mContext;
    private TWKiosquePublication kiosquePublicaiton;
    /**
     * This is the record whose downloaded and read flags drive the badge, and it is also what
     * getPublication returns.
     */
    private ContentPackagePublication publication;
    /**
     * Cached by setKiosquePublication. It stays null until then, which is the signal updateBadge
     * checks.
     */
    private ImageView downloadBadge;

    // /////////////////////////////////////////////////////////////////////////
    // Initialize Custom View
    // /////////////////////////////////////////////////////////////////////////
    public TWKiosquePublicationView(Context context, boolean showInArchive) {
        super(context);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_kiosque_bottom_element, this, true);
    }

    public TWKiosquePublicationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_kiosque_bottom_element, this);
    }

    public TWKiosquePublicationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.layout_kiosque_bottom_element, this, true);
    }

    // /////////////////////////////////////////////////////////////////////////
    // Publication setter and getter
    // /////////////////////////////////////////////////////////////////////////
    public ContentPackagePublication getPublication() {
        return publication;
    }

    public void setKiosquePublication(TWKiosquePublication pub, ContentPackagePublication contentPkgPublication) {

        this.kiosquePublicaiton = pub;
        this.publication = contentPkgPublication;

        // Both IDs are narrowed to int before the cover URL is built.
        String imageDownloadUrl = CoverDownloadService.getCoverDownloadUrl(mContext,
                                                                           (int) pub.contentPackageId,
                                                                           (int) pub.thumbnailPublicationPageId,
                                                                           false);

        ImageView imgSupplement = (ImageView) findViewById(R.id.imgSupplement);
        // resize(width, 0) keeps the aspect ratio. The layout must give the image a fixed,
        // non-negative pixel width for Picasso to accept it.
        int width = imgSupplement.getLayoutParams().width;
        Picasso.with(mContext).load(imageDownloadUrl).resize(width, 0).into(imgSupplement);

        downloadBadge = (ImageView) findViewById(R.id.imgDownloadBadge);
        // Applies the badge state once at bind time. Later state changes need an explicit
        // updateBadge call.
        updateBadge();
    }

    public void updateBadge() {

        // Nothing to update before the badge view has been looked up
        if (downloadBadge == null) {
            return;
        }

        // A null publication shows the badge. A publication that is downloaded, read, or both
        // hides it. For example, one that is read but not downloaded shows no badge.
        if (publication != null && (publication.getDownloaded() || publication.getRead())) {
            downloadBadge.setVisibility(View.GONE);
        } else {
            downloadBadge.setVisibility(View.VISIBLE);
        }
    }

    public void setHidden() {
        // Only the inner container with the supplementLayout ID is hidden.
        RelativeLayout supplementLayout = (RelativeLayout) findViewById(R.id.supplementLayout);
        supplementLayout.setVisibility(View.GONE);
    }
}
