/*
 * Renders one content package as a tile. Every constructor inflates the same layout into this
 * view, and setContentPackage then fills in the label, the cover thumbnail and the download badge
 * from the package. The label shows either the package name or its formatted publication date,
 * depending on an app-level setting. The cover is read from a local thumbnail file whose path is
 * derived from the package ID. setContentPackage and setHidden look up children of the inflated
 * layout, so they only work after construction.
 */
package com.ixtazo.twpublishing.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.io.File;

public class NBContentPackageView extends RelativeLayout {

	// /////////////////////////////////////////////////////////////////////////
	// Member variables
	// /////////////////////////////////////////////////////////////////////////
	private static final String TAG = NBSupplementView.class.getSimpleName();
	private Context mContext;
    private ContentPackage mContentPackage;

	// /////////////////////////////////////////////////////////////////////////
	// Initialize Custom View
	// /////////////////////////////////////////////////////////////////////////
	public NBContentPackageView(Context context) {
		super(context);
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.slide_supplement_layout, this, true);
	}

	public NBContentPackageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		LayoutInflater inflater = LayoutInflater.from(context);
		// With a non-null root, the two-argument inflate also attaches the layout to this view.
		// All three constructors therefore build the same hierarchy.
		inflater.inflate(R.layout.slide_supplement_layout, this);
	}

	public NBContentPackageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.slide_supplement_layout, this, true);
	}

// /////////////////////////////////////////////////////////////////////////
    // Content Package setter and getter
    // /////////////////////////////////////////////////////////////////////////
    public ContentPackage getContentPackage() {
        return mContentPackage;
    }

	public void setContentPackage(ContentPackage cp) {

        mContentPackage = cp;

		TextView txtSupplementName = (TextView) findViewById(R.id.txtSupplementName);
		// The typeface is looked up by the font name stored in the default_font string resource.
		Typeface typeFace = Typefaces.get(getContext(), mContext.getResources().getString(R.string.default_font));
		txtSupplementName.setTypeface(typeFace);

        if (TWAppManager.useNameAsLabel(mContext)) {
            txtSupplementName.setText(cp.getContentPackageName());
        } else {
            txtSupplementName.setText(ContentPackageHelper.getFormattedPubicationDateWithPattern(cp.getContentPackagePublicationDate(),
									getContext().getString(R.string.archive_date_format),
									mContext));
        }

		ImageView txtSupplementNameRedLabel = (ImageView) findViewById(R.id.txtSupplementNameRedLabel);
		// This tile never shows the red label, so it is hidden every time a package is bound.
		txtSupplementNameRedLabel.setVisibility(View.GONE);

		ImageView imgSupplement = (ImageView) findViewById(R.id.imgSupplement);

		// The package ID is narrowed to int before it is used to build the thumbnail path.
		File croppedFileTarget = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int)cp.getContentPackageID(), mContext);
		// resize(width, 0) lets Picasso derive the height from the aspect ratio. The layout must
		// therefore give the image a fixed pixel width, because MATCH_PARENT and WRAP_CONTENT are
		// negative values that Picasso rejects.
		int width = imgSupplement.getLayoutParams().width;
		Picasso.with(mContext).load(croppedFileTarget).resize(width, 0).into(imgSupplement);


		ImageView downloadBadge = (ImageView) findViewById(R.id.imgDownloadBadge);
        // The badge is visible only while the package has not been downloaded. For example, a
        // package that is already downloaded shows no badge.
        if (cp.getContentPackageDownloaded()) {
			downloadBadge.setVisibility(View.GONE);
		} else {
			downloadBadge.setVisibility(View.VISIBLE);
		}
	}

//  /////////////////////////////////////////////////////////////////////////
// Hide content package
// /////////////////////////////////////////////////////////////////////////
	public void setHidden() {
		// Only the inner container with the supplementLayout ID is hidden. The view itself keeps
		// its own visibility.
		RelativeLayout supplementLayout = (RelativeLayout) findViewById(R.id.supplementLayout);
		supplementLayout.setVisibility(View.GONE);
	}
}
