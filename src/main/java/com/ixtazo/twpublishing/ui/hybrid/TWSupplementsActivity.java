/*
 * Shows the supplements of one content package as a grid of covers and hands the user's pick back
 * to the calling activity as a result code plus a publication id. onCreate reads the package id
 * from the intent, may merge in non-expired shelf publications, and sizes the grid from the item
 * count and the screen orientation. A tap sends analytics and makes sure the publication is in the
 * local database, fetching the package's publication list first if it is not, before
 * processPublicationClick sets the result and finishes. The inner adapter draws each cell's cover,
 * title and download state.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationExtendedForNonExpiredShelf;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.util.HashMap;
import java.util.List;

public class TWSupplementsActivity extends AppCompatActivity {

	/**
	 * Result codes for the caller, which reads the SELECTED_PUBLICATION and
	 * OPEN_IN_ISOLATED_READER extras from the returned intent.
	 */
	public static final int RESULT_OPEN = 1;
	public static final int RESULT_DOWNLOAD = 2;
	public static final String SELECTED_PUBLICATION = "SelectedPublication";
	public static final String OPEN_IN_ISOLATED_READER = "OPEN_IN_ISOLATED_READER";
	/**
	 * Key read as a long in onCreate; without any extras the grid is left empty.
	 */
	public static final String CONTENTPACKAGE_ID = "CONTENTPACKAGE_ID";

	private static final String TAG = "TWSupplementsActivity";
	private SupplementsAdapter mAdapter;
	private GridView mGridView;
	/**
	 * Cell sizes in dp, converted to pixels in getView; the width and height chosen always come
	 * from the same size class, so covers keep a 3:4 ratio.
	 */
	private static final int WIDTH_BIG = 360;
	private static final int WIDTH_MEDIUM = 300;
	private static final int WIDTH_SMALL = 240;
	private static final int HEIGHT_BIG = 480;
	private static final int HEIGHT_MEDIUM = 400;
	private static final int HEIGHT_SMALL = 320;
	public static final int SUPPLEMENT_SELECT = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_supplements);

		// The page view is tracked here only when analytics v2 is not available.
		if (!TWAppManager.analyticsV2Available(getApplicationContext())) {
			AnalyticsUtils.getInstance(getApplicationContext()).trackPageView("Supplements");
		}

		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		mAdapter = new SupplementsAdapter(this);
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setAdapter(mAdapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				// The list can mix plain publications and shelf-extended ones, so the type is
				// checked below.
				final ContentPackagePublication publication = (ContentPackagePublication) mAdapter.getItem(position);

				if (TWAnalyticsManager.getInstance(getApplicationContext()).hasAnalytics()) {

					HashMap<String, Object> params = new HashMap<String, Object>();

					params.put("tag", "EcranSupplements");
					params.put("name", publication.getPublicationName());
					params.put("type", "action");
					params.put("edition", TWPreferencesHelper.getDownloadToken(getApplicationContext()));

					ContentPackage relatedCP;
					// For shelf-extended items the content package is looked up in the local
					// database by id; for others the publication's own package is used. Without a
					// package, the date is sent as an empty string.
					if (publication instanceof ContentPackagePublicationExtendedForNonExpiredShelf) {
						relatedCP = ContentPackageHelper.contentPackageForContentPackageId(publication.getContentPackageID(), getApplicationContext());
					} else {
						relatedCP = publication.getContentPackage();
					}
					if (relatedCP != null) {
						params.put("date", relatedCP.getContentPackagePublicationDate() );
					} else {
						params.put("date","" );
					}

					TWAnalyticsManager.getInstance(getApplicationContext()).sendClick(params);
				}

				// Make sure to look in the local DB for a content package publication
				// that is NOT extended for non expired shelf
				ContentPackagePublication existingPublication = PublicationHelper.publicationForPublicationId(publication.getPublicationID(), TWSupplementsActivity.this);

				// The clicked object, not the one just loaded, is passed on, so its own downloaded
				// flag picks the result code; shelf items ask the caller for the isolated reader.
				if (existingPublication != null) {
					if (publication instanceof ContentPackagePublicationExtendedForNonExpiredShelf) {
						processPublicationClick(publication, true);
					} else {
						processPublicationClick(publication, false);
					}
				} else {
					// downloading the ContentPackage to save the database
					final TWDownloadHelper twDownloadHelper = new TWDownloadHelper(TWSupplementsActivity.this);
					twDownloadHelper.setOnDownloadContentPackagePublicationListener(new TWDownloadHelper.onDownloadContentPackagePublicationListener() {

						@Override
                        public void onDownloadFailed(TWApiException e) {
                            // On failure the error is only logged; the activity stays open and
                            // sets no result.
                            Log.e(TAG, e.getMessage());
						}

						@Override
                        public void onDownloadCompleted() {
                            // Make sure to have the correct publication that is NOT extended for non expired shelf
                            ContentPackagePublication reloadedPublicaiton = PublicationHelper.publicationForPublicationId(publication.getPublicationID(), TWSupplementsActivity.this);

                            if (publication instanceof ContentPackagePublicationExtendedForNonExpiredShelf) {
                                processPublicationClick(reloadedPublicaiton, true);
                            } else {
                                processPublicationClick(reloadedPublicaiton, false);
                            }
						}
					});
					// The long package id is narrowed to int for the helper.
					twDownloadHelper.downloadOnlyPublicationList((int) publication.getContentPackageID());
				}
			}
		});

		if (getIntent().getExtras() != null) {
			// getLong yields 0 if the key is absent from a non-null extras bundle.
			final long contentPackageId = getIntent().getExtras().getLong(CONTENTPACKAGE_ID);

			// Get supplements
			List<ContentPackagePublication> supplementPublications = PublicationHelper.getAllPdfSupplementsForContentPackageId(contentPackageId, this);

			// if (PDF) supplements are always shown:
			if (TWAppManager.alwaysShowMultiDaySupplements(this)) {
				// get non expired shelf publications
				List<TWNonExpiredShelfPublicationObject> nonExpiredShelfPublications = TWNonExpiredShelfPublicationsManager.getInstance(this).getNonExpiredShelfPublications();
				// Each shelf object becomes a shelf-extended publication: it wraps the database
				// copy when one exists, otherwise one is built from the shelf data.
				for (TWNonExpiredShelfPublicationObject publicationObject : nonExpiredShelfPublications) {
					// get the publication for this non expired shelf publication object
					ContentPackagePublication contentPackagePublication = PublicationHelper.publicationForPublicationId(publicationObject.publicationId, this);
                    ContentPackagePublication extPub = null;

					// If the publication is already in the database,
					// send out a ContentPackagePublicationExtendedForNonExpiredShelf object.
					if (contentPackagePublication != null) {
                        extPub = new ContentPackagePublicationExtendedForNonExpiredShelf(contentPackagePublication);
                    } else {
                        // Otherwise, the publication is NOT in the database.
                        // Build a ContentPackagePublication object from the shelf publication object.
                        extPub = PublicationHelper.getContentPackagePublicationFromNonExpiredShelfPublicationObject(publicationObject);
                    }

					// contains relies on the publication classes' equals to skip items already in
					// the list.
					if (!supplementPublications.contains(extPub)) {
						supplementPublications.add(extPub);
					}
				}
			}


			int orientation = getResources().getConfiguration().orientation;
			// Example: 3 items give 3 columns in landscape and 2 in portrait. With no items,
			// landscape asks for 0 columns.
			int nbSuppl = supplementPublications != null ? supplementPublications.size() : 0;
			// Landscape uses one column per item, capped at 4; portrait uses 1 column for 0 or 1
			// item, 2 for 2 to 4 items and 3 for 5 or more.
			int landscapeColumns = nbSuppl < 5 ? nbSuppl : 4;
			int portraitColumns = 3;
			if (nbSuppl <= 1) {
				portraitColumns = 1;
			} else if (nbSuppl < 5) {
				portraitColumns = 2;
			}
			int column = orientation == Configuration.ORIENTATION_LANDSCAPE ? landscapeColumns : portraitColumns;

			// Landscape width is 360 for fewer than 3 items, 300 for exactly 3 and 240 beyond;
			// portrait width is 360 for one item, 240 for more than 4 and 300 otherwise, 0
			// included. With 3 items both orientations give 300.
			int tmpWidthLandscape = WIDTH_SMALL;
			if (nbSuppl < 3) {
				tmpWidthLandscape = WIDTH_BIG;
			} else if (nbSuppl == 3) {
				tmpWidthLandscape = WIDTH_MEDIUM;
			}
			int tmpWidthPortrait = WIDTH_BIG;
			if (nbSuppl > 4) {
				tmpWidthPortrait = WIDTH_SMALL;
			} else if (nbSuppl != 1) {
				tmpWidthPortrait = WIDTH_MEDIUM;
			}

			int width = orientation == Configuration.ORIENTATION_LANDSCAPE ? tmpWidthLandscape : tmpWidthPortrait;

			// Heights use the same thresholds as the widths, giving 480, 400 or 320; with 3 items
			// that is 400.
			int tmpHeightLandscape = HEIGHT_SMALL;
			if (nbSuppl < 3) {
				tmpHeightLandscape = HEIGHT_BIG;
			} else if (nbSuppl == 3) {
				tmpHeightLandscape = HEIGHT_MEDIUM;
			}
			int tmpHeightPortrait = HEIGHT_BIG;
			if (nbSuppl > 4) {
				tmpHeightPortrait = HEIGHT_SMALL;
			} else if (nbSuppl != 1) {
				tmpHeightPortrait = HEIGHT_MEDIUM;
			}

			int height = orientation == Configuration.ORIENTATION_LANDSCAPE ? tmpHeightLandscape : tmpHeightPortrait;
			mGridView.setNumColumns(column);
			// Columns are set before the items, so the first layout already uses the final column
			// count.
			mAdapter.setItems(supplementPublications, width, height);
		}

	}

	/**
	 * Both branches return the same extras; only the result code and the analytics label depend on
	 * whether the publication is already downloaded. overridePendingTransition(0, 0) removes the
	 * closing animation.
	 */
	protected void processPublicationClick(ContentPackagePublication publicationExtended, boolean shouldOpenIsolatedReader) {
		if (publicationExtended.getDownloaded()) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(SELECTED_PUBLICATION, publicationExtended.getPublicationID());
			returnIntent.putExtra(OPEN_IN_ISOLATED_READER, shouldOpenIsolatedReader);
			setResult(RESULT_OPEN, returnIntent);
			finish();
			overridePendingTransition(0, 0);

			AnalyticsUtils.getInstance(this).trackEvent("Supplement", "Click", "Open", 0);
		} else {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(SELECTED_PUBLICATION, publicationExtended.getPublicationID());
			returnIntent.putExtra(OPEN_IN_ISOLATED_READER, shouldOpenIsolatedReader);
			setResult(RESULT_DOWNLOAD, returnIntent);
			finish();
			overridePendingTransition(0, 0);

			AnalyticsUtils.getInstance(this).trackEvent("Supplement", "Click", "Download", 0);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up button finishes without calling setResult, so the caller gets the default
		// cancelled result.
		case android.R.id.home:
			finish();
			overridePendingTransition(0, 0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		((TWApplication) getApplication()).stopActivityTransitionTimer();
	}

	@Override
	public void onPause() {
		super.onPause();

		((TWApplication) getApplication()).startActivityTransitionTimer();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Paired with activityStop in onStop so EasyTracker sees the visible span of this screen.
		EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	/**
	 * Holds the list as given (the reference is kept, not copied) and the dp cell size; setItems
	 * replaces all three together and refreshes the grid.
	 */
	public class SupplementsAdapter extends BaseAdapter {
		private Context mContext;
		private List<ContentPackagePublication> mSupplementsArray;
		private int mWidth;
		private int mHeight;

		/*
		 * Initialize with a Context
		 */
		public SupplementsAdapter(Context c) {
			mContext = c;
		}

		public void setItems(List<ContentPackagePublication> items, int width, int height) {
			mSupplementsArray = items;
			mWidth = width;
			mHeight = height;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return (mSupplementsArray != null) ? mSupplementsArray.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mSupplementsArray.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click listener works from the position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Views are recycled; a new row is inflated only when there is none to reuse, and its
			// child views are cached once in a Holder stored as the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.layout_supplement, parent, false);
				convertView.setTag(new Holder(convertView));
			}

			ContentPackagePublication supplement = (ContentPackagePublication) getItem(position);
			Holder holder = (Holder) convertView.getTag();
			boolean downloaded = supplement.getDownloaded();
			boolean optional = supplement.getOptional();
			boolean read = supplement.getRead();
			Typeface font = Typefaces.get(mContext, mContext.getString(R.string.category_unselected_font));
			holder.titleTextView.setTypeface(font);
			holder.titleTextView.setText(supplement.getPublicationName());

			// Set images
			int widthToUse = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, mWidth, TWSupplementsActivity.this
					.getResources().getDisplayMetrics());
			int heightToUse = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, mHeight, TWSupplementsActivity.this
					.getResources().getDisplayMetrics());

			ViewGroup.LayoutParams layoutParams = holder.supplementImageView
					.getLayoutParams();
			layoutParams.width = widthToUse;
			layoutParams.height = heightToUse;
			holder.supplementImageView.setLayoutParams(layoutParams);

			String imageDownloadUrl = PublicationHelper.getThumbnailUrlForPublication(supplement, mContext);
			// Loading the cover in background
			AQuery aq = new AQuery(mContext);
			// AQuery loads the cover in the background, with both its memory and file caches
			// enabled.
			aq.id(holder.supplementImageView).image(imageDownloadUrl, true, true);

			// Set the download icon image and the download button text
			if (holder.downloadImageView != null) {
				// Hidden when the item is downloaded, optional or read; otherwise the icon is the
				// white or dark drawable, depending on the app setting.
				holder.downloadImageView.setVisibility((downloaded || optional || read) ? View.GONE : View.VISIBLE);
				holder.downloadImageView
						.setBackgroundResource(downloaded ? 0
								: TWAppManager.getDownloadIconWhite(mContext) ? R.drawable.download_icon_cell_white
								: R.drawable.download_icon_cell_dark);
			}
			holder.buttonTextView.setText(downloaded ? R.string.read : R.string.download);
			// This later call sets the final visibility: the icon shows whenever the item is not
			// downloaded, which overrides the optional/read rule above.
			holder.downloadImageView.setVisibility(downloaded ? View.GONE : View.VISIBLE);

			// The red label is managed only when the app setting is on, and it shows for unread
			// items.
			if(holder.txtSupplementNameRedLabel != null && TWAppManager.isSupplementBadgeCountsOptionalSupplementToo(mContext)) {
				if(supplement.getRead()) {
					holder.txtSupplementNameRedLabel.setVisibility(View.GONE);
				} else {
					holder.txtSupplementNameRedLabel.setVisibility(View.VISIBLE);
				}
			}

			return convertView;
		}

		/**
		 * Caches the row's child views so findViewById runs once per inflated row; any field may
		 * be null if the layout lacks that id.
		 */
		private class Holder {

			TextView titleTextView;
			TextView buttonTextView;
			ImageView downloadImageView;
			ImageView supplementImageView;
			ImageView txtSupplementNameRedLabel;

			Holder(View v) {
				titleTextView = (TextView) v.findViewById(R.id.txtSupplementName);
				buttonTextView = (TextView) v.findViewById(R.id.btnSupplementDownloadText);
				downloadImageView = (ImageView) v.findViewById(R.id.btnSupplementDownloadIcon);
				supplementImageView = (ImageView) v.findViewById(R.id.imgSupplement);
				txtSupplementNameRedLabel = (ImageView) v.findViewById(R.id.txtSupplementNameRedLabel);
			}

		}

	}

}
