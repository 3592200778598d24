package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.Typefaces;

/**
 * Row view for one supplement publication. The layout is chosen at construction and filled in by
 * setPublication.
 */
public class TWSupplementsView extends RelativeLayout {

    private static final String TAG = "TWSupplementsView";
    private Context mContext;
    private ContentPackagePublication publication;

    public ContentPackagePublication getPublication() {
        return publication;
    }

    /**
     * showInReplica picks the replica layout. Both layouts must contain txtSupplementName,
     * imgSupplement and btnSupplementDownloadText, which setPublication uses without null checks.
     * The icon, red label and download button may be absent.
     */
    public TWSupplementsView(Context context, boolean showInReplica) {
        super(context);
        mContext = context;
        if(showInReplica) {
            LayoutInflater.from(context).inflate(R.layout.layout_supplement_replica, this, true);
        }else {
            LayoutInflater.from(context).inflate(R.layout.layout_supplement, this, true);
        }
    }

    public TWSupplementsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.layout_supplement, this);
    }

    public TWSupplementsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(context).inflate(R.layout.layout_supplement, this, true);
    }

    /**
     * Call once inflated, with a non-null publication. Calling it again on the same view
     * re-applies every visibility, so recycled rows pick up the new state.
     */
    public void setPublication(ContentPackagePublication publication) {
        this.publication = publication;
        TextView txtSupplementName = (TextView) findViewById(R.id.txtSupplementName);

        Typeface tf = Typefaces.get(getContext(), getContext().getString(R.string.category_unselected_font));
        txtSupplementName.setTypeface(tf);
        txtSupplementName.setText(publication.getPublicationName());

        String imageDownloadUrl = PublicationHelper.getThumbnailUrlForPublication(publication, mContext);

        ImageView imgSupplement = (ImageView) findViewById(R.id.imgSupplement);
        AQuery aq = new AQuery(mContext);
        // The two flags turn on AQuery's memory and file caches for the thumbnail.
        aq.id(imgSupplement).image(imageDownloadUrl, true, true);

        TextView btnSupplementDownloadText = findViewById(R.id.btnSupplementDownloadText);
        ImageView btnSupplementDownloadIcon = (ImageView) findViewById(R.id.btnSupplementDownloadIcon);
        ImageView btnSupplementRedLabel = findViewById(R.id.txtSupplementNameRedLabel);


        // A downloaded publication shows "read". Its icon background is cleared and the icon and
        // red label are hidden.
        if(publication.getDownloaded()) {
            btnSupplementDownloadText.setText(R.string.read);
            if(btnSupplementDownloadIcon!=null) {
                btnSupplementDownloadIcon.setBackgroundResource(0);
                btnSupplementDownloadIcon.setVisibility(View.GONE);
            }
            if(btnSupplementRedLabel != null) {
                btnSupplementRedLabel.setVisibility(View.GONE);
            }
        }else {
            btnSupplementDownloadText.setText(R.string.download);
            if(btnSupplementDownloadIcon!=null) {
                // An app setting picks the white or dark icon variant.
                if(TWAppManager.getDownloadIconWhite(mContext)) {
                    btnSupplementDownloadIcon.setBackgroundResource(R.drawable.download_icon_cell_white);
                }else {
                    btnSupplementDownloadIcon.setBackgroundResource(R.drawable.download_icon_cell_dark);
                }
                btnSupplementDownloadIcon.setVisibility(View.VISIBLE);
            }

            // With this setting on, every unread, not-downloaded publication gets the red label.
            // With it off, optional ones never do. For example, an optional unread supplement
            // shows the label only when the setting is on.
            if(TWAppManager.isSupplementBadgeCountsOptionalSupplementToo(mContext)) {
                if(btnSupplementRedLabel != null && publication.getRead()) {
                    btnSupplementRedLabel.setVisibility(View.GONE);
                }else if(btnSupplementRedLabel != null) {
                    btnSupplementRedLabel.setVisibility(View.VISIBLE);
                }
            }else {
                if(btnSupplementRedLabel != null && (publication.getOptional() || publication.getRead())) {
                    btnSupplementRedLabel.setVisibility(View.GONE);
                }else if(btnSupplementRedLabel != null) {
                    btnSupplementRedLabel.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void setOnAction(final Runnable action) {
        OnClickListener onClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                action.run();
            }
        };

        // The click goes to the download button when the layout has one, otherwise to the whole
        // row.
        View view = findViewById(R.id.btnSupplementDownload);
        if (view != null) {
            view.setOnClickListener(onClick);
        } else {
            setOnClickListener(onClick);
        }
    }

    /**
     * Only the inner supplementLayout is hidden. This view keeps its own visibility and space.
     */
    public void setHidden() {
        RelativeLayout lytSupplement = (RelativeLayout) findViewById(R.id.supplementLayout);
        lytSupplement.setVisibility(GONE);
    }
}
