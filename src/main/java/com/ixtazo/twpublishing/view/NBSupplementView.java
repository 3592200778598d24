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
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Tile for one ContentPackagePublication: name, optional publication date, unread red label, cover
 * thumbnail, and a badge shown while the publication is unread.
 */
public class NBSupplementView extends RelativeLayout {

	// /////////////////////////////////////////////////////////////////////////
	// Member variables
	// /////////////////////////////////////////////////////////////////////////
	private static final String TAG = NBSupplementView.class.getSimpleName();

	private Context mContext;
    private ContentPackagePublication publication;

	// /////////////////////////////////////////////////////////////////////////
	// Initialize Custom View
	// /////////////////////////////////////////////////////////////////////////
	public NBSupplementView(Context context, boolean showInArchive) {
		super(context);
		mContext = context;

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.slide_supplement_layout, this, true);
	}

	public NBSupplementView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.slide_supplement_layout, this);
	}

	public NBSupplementView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.slide_supplement_layout, this, true);
	}

	// /////////////////////////////////////////////////////////////////////////
	// Publication setter and getter
	// /////////////////////////////////////////////////////////////////////////
	public ContentPackagePublication getPublication() {
		return publication;
	}

	/**
	 * pub is read directly and must not be null.
	 */
	public void setPublication(ContentPackagePublication pub) {

		this.publication = pub;

		TextView txtSupplementName = (TextView) findViewById(R.id.txtSupplementName);

		Typeface typeFace = Typefaces.get(getContext(), mContext.getResources().getString(R.string.default_font));
		txtSupplementName.setTypeface(typeFace);
		txtSupplementName.setText(pub.getPublicationName());

		if (TWAppManager.displaySupplementPubDate(mContext)) {
			String dateString = pub.getPublicationDate();
			// With no date, the date view is left as the layout set it.
			if (dateString != null) {
				TextView txtSupplementPubDate = (TextView) findViewById(R.id.txtSupplementPubDate);
				txtSupplementPubDate.setTypeface(typeFace);

				// Parses a local timestamp such as "2015-03-02T06:00:00" in the default time zone.
				// Text after the seconds is ignored, so "2015-03-02T06:00:00Z" parses to the same
				// value.
				SimpleDateFormat standardDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
				try {
					Date date = standardDateFormat.parse(dateString);

					Locale locale = TWUtils.getAppLocale(getContext());

					// The "EEEE" pattern is replaced by applyPattern; only the app locale is kept
					// for day and month names.
					SimpleDateFormat formatter = new SimpleDateFormat("EEEE", locale);
					String dateStringFormat = TWAppManager.getArchiveDateFormat(getContext());
					formatter.applyPattern(dateStringFormat);

					dateString = formatter.format(date);

					txtSupplementPubDate.setText(dateString);
					txtSupplementPubDate.setVisibility(View.VISIBLE);

				} catch (ParseException ex) {
					System.out.println("Exception " + ex);
				}
			}
		}

		ImageView txtSupplementNameRedLabel = (ImageView) findViewById(R.id.txtSupplementNameRedLabel);

		// With this option on, every unread publication gets the red label. Otherwise only unread
		// publications that are not optional get it.
		if (TWAppManager.isSupplementBadgeCountsOptionalSupplementToo(mContext)) {
			if (pub.getRead()) {
				txtSupplementNameRedLabel.setVisibility(View.GONE);
			} else {
				txtSupplementNameRedLabel.setVisibility(View.VISIBLE);
			}
		} else {
			if (!pub.getOptional() && !pub.getRead()) {
				txtSupplementNameRedLabel.setVisibility(View.VISIBLE);
			} else {
				txtSupplementNameRedLabel.setVisibility(View.GONE);
			}
		}

		int thumbnailId = pub.getPublicationThumbnail();

		// Any failure here is printed. The thumbnail and the badge are then left unchanged, since
		// the badge lines sit inside the same try.
		try {
			String imageDownloadUrl = CoverDownloadService.getCoverDownloadUrl(mContext, (int) pub.getContentPackageID(),
					thumbnailId, false);

			ImageView imgSupplement = (ImageView) findViewById(R.id.imgSupplement);
			int width = imgSupplement.getLayoutParams().width;
			Picasso.with(mContext).load(imageDownloadUrl).resize(width, 0).into(imgSupplement);

			ImageView downloadBadge = (ImageView) findViewById(R.id.imgDownloadBadge);
			// In this view the badge follows the read flag, not a downloaded flag.
			if (pub.getRead()) {
				downloadBadge.setVisibility(View.GONE);
			} else {
				downloadBadge.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setHidden() {
		RelativeLayout supplementLayout = (RelativeLayout) findViewById(R.id.supplementLayout);
		supplementLayout.setVisibility(View.GONE);
	}
}
