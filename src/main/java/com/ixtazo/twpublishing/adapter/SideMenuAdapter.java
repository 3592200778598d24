/*
 * Builds side menu rows from SideMenuObject items. Each item's menuType decides the row layout.
 * Icon-text types get a text row with an optional icon, check or download mark, and colours.
 * Headers show a title and a count badge. Supplement, last-edition and special-edition types build
 * horizontal strips of publication or package views on each bind, or a single special-edition card
 * with a price button. Every click in those strips and cards is forwarded to the one
 * SupplementClickListener set through setOnSupplementClickListener, so the listener should be set
 * before rows are shown.
 */
package com.ixtazo.twpublishing.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWHorsSerieValidationEnum;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.utils.Typefaces;
import com.ixtazo.twpublishing.view.NBContentPackageView;
import com.ixtazo.twpublishing.view.NBSupplementView;

import java.io.File;
import java.util.HashSet;

/**
 * Items are added through the ArrayAdapter methods. The layout passed to super is not used for
 * rows, because getView inflates its own layouts.
 */
public class SideMenuAdapter extends ArrayAdapter<SideMenuObject> {

	private static final String TAG = SideMenuAdapter.class.getSimpleName();
	private final LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Stays null until setOnSupplementClickListener is called. The content package and special
	 * edition handlers check it before calling.
	 */
	private SupplementClickListener mListener;

	/**
	 * The two onSupplementClicked overloads differ by the flag that says whether the publication
	 * must be downloaded before it opens.
	 */
	public interface SupplementClickListener {
		void onSupplementClicked(ContentPackagePublication publication);

		void onContentPackageClicked(ContentPackage contentPackage);

		void onSpecialContentPackageClicked(ContentPackage contentPackage);

		void onSpecialContentPackagePriceClicked(ContentPackage contentPackage);

		void onSupplementClicked(ContentPackagePublication publication, boolean shouldDownloadFirst);
	}

	public SideMenuAdapter(Context context) {
		super(context, R.layout.layout_menu_icon_text);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setOnSupplementClickListener(SupplementClickListener listener) {
		this.mListener = listener;
	}

	@Override
	public boolean isEnabled(int position) {
		// Disabled objects become rows the list will not treat as clickable.
		SideMenuObject object = getItem(position);
		if (object.mDisabled) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int getViewTypeCount() {
		// ListView requires every value from getItemViewType to be below this count, so MenuTypes
		// may have at most seven constants.
		return 7;
	}

	/**
	 * The view type is the enum ordinal, so a recycled convertView always comes from a row of the
	 * same menu type. Reordering MenuTypes changes the type numbers.
	 */
	public int getItemViewType(int position) {
		SideMenuObject object = getItem(position);
		int menuType = object.menuType.ordinal();
		return menuType;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		SideMenuObject object = getItem(position);

		// Online, quicklink and icon-text items share one layout and one binding path.
		if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_ONLINE.ordinal() || getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_QUICKLINK.ordinal() || getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_ICON_TEXT.ordinal()) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_menu_icon_text, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.text);
			// Typeface, text, size and colour are set on every bind because the row may be
			// recycled from another item.
			Typeface tf = Typefaces.get(getContext(), mContext.getResources().getString(R.string.default_font));
			textView.setTypeface(tf, Typeface.NORMAL);

			textView.setText(object.mTitle);
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

			if (object.mTextColor != null) {
				// mTextColor holds red, green and blue at indices 0, 1 and 2, each 0 to 255, for
				// example [255, 0, 0] for red.
				int text = Color.rgb(object.mTextColor.get(0), object.mTextColor.get(1), object.mTextColor.get(2));
				textView.setTextColor(text);
			} else {
				// With no explicit colour, the colour is chosen in this order: header white, then
				// the disabled colour, then the default online colour.
				if(object.isHeader)
					textView.setTextColor(Color.WHITE);
				else if (object.mDisabled) {
					textView.setTextColor(mContext.getResources().getColor(R.color.sidemenu_disabled_text_color));
				} else {
					textView.setTextColor(mContext.getResources().getColor(R.color.slide_menu_online_text_color));
				}
			}

			ImageView imageIcon = (ImageView) convertView.findViewById(R.id.image);
			ImageView imageCheck = (ImageView) convertView.findViewById(R.id.check);

			// A checked row gets the checkmark, and an unchecked row that is not downloaded gets
			// the download icon. An unchecked downloaded row keeps its old drawable, but the
			// visibility rules below hide it.
			if (object.mChecked) {
				imageCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.checkmark_icon));
			} else {
				if (!object.isDownloaded) {
					imageCheck.setImageDrawable(getContext().getResources().getDrawable(R.drawable.download_icon_cell_white));
				}
			}

			// Disabled rows never show the mark. Downloaded rows show it only when checked. Rows
			// not downloaded always show it, as a checkmark if checked and as the download icon
			// otherwise.
			if (object.mDisabled) {
				imageCheck.setVisibility(View.GONE);
			} else {
				if (object.isDownloaded) {
					imageCheck.setVisibility(object.mChecked ? View.VISIBLE : View.GONE);
				} else {
					imageCheck.setVisibility(View.VISIBLE);
				}
			}

			// Any mImage of zero or below means no icon; the view is cleared to transparent and
			// hidden.
			imageIcon.setImageResource(object.mImage > 0 ? object.mImage : android.R.color.transparent);
			imageIcon.setVisibility(object.mImage > 0 ? View.VISIBLE : View.GONE);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textView.getLayoutParams();
			// The layout's own margins are saved in a tag on the first bind. A recycled row that
			// had an icon, and so a 5 pixel left margin, can then get its original margins back.
			if (textView.getTag(R.id.text) == null) {
				textView.setTag(R.id.text, new int[]{params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin});
			}
			int[] defaultMargins = (int[]) textView.getTag(R.id.text);
			if (object.mImage > 0) {
				params.setMargins(5, 0, 0, 0);
			} else {
				params.setMargins(defaultMargins[0], defaultMargins[1], defaultMargins[2], defaultMargins[3]);
			}
			textView.setLayoutParams(params);

			LinearLayout backgroundLayout = (LinearLayout) convertView.findViewById(R.id.layout);
			// mBackgroundColor uses the same three-component RGB layout as mTextColor. Without it,
			// the row falls back to the list selector drawable.
			if (object.mBackgroundColor != null) {
				int background = Color.rgb(object.mBackgroundColor.get(0), object.mBackgroundColor.get(1), object.mBackgroundColor.get(2));
				backgroundLayout.setBackgroundColor(background);
			} else {
				backgroundLayout.setBackgroundResource(R.drawable.selector_side_menu_list_element);
			}

			// Disabling the background lets the selector show its disabled state for rows that
			// isEnabled reports as not clickable.
			backgroundLayout.setEnabled(!object.mDisabled);

		} else if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_SUPPLEMENT.ordinal()) {
			convertView = getSupplementView(object, convertView, parent);
		} else if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_LAST_EDITIONS.ordinal()) {
			convertView = getLastEditionsView(object, convertView, parent);
		} else if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_HEADER.ordinal()) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_menu_header, null);
			}

			TextView textView = (TextView) convertView.findViewById(R.id.text);
			Typeface tf = Typefaces.get(getContext(), mContext.getResources().getString(R.string.default_font_header));
			textView.setTypeface(tf,Typeface.BOLD);
			// Uppercasing is an app-wide setting; the stored title itself is not changed.
			if (TWAppManager.useUpperCaseSecondCategoryOnSideMenu(getContext())) {
				textView.setText(object.mTitle.toUpperCase());
			}
			else {
				textView.setText(object.mTitle);
			}
			// Disabled headers take their size from an integer resource, and others use 19 sp.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, object.mDisabled ? mContext.getResources().getInteger(R.integer.menu_header_font_size) : 19);

			final TextView textViewBadge = (TextView) convertView.findViewById(R.id.badge);
			// The badge shows the supplement count only when it is positive. For zero it is
			// emptied and hidden, so a recycled header shows no stale count.
			textViewBadge.setText(object.mActiveSupplements > 0 ? "" + object.mActiveSupplements : "");
			textViewBadge.setVisibility(object.mActiveSupplements > 0 ? View.VISIBLE : View.GONE);

		} else if (getItemViewType(position) == SideMenuObject.MenuTypes.MENU_TYPE_SPECIAL_EDITION.ordinal()) {

			// The in-app card is used only when validation mode is INAPP and at least one special
			// package exists. Otherwise a subscription strip is built. Both share one view type,
			// so each builder checks that convertView has its own layout.
			if (TWAppManager.getHorsSerieValidation(mContext) == TWHorsSerieValidationEnum.INAPP && object.mSpecialEditionContentPackage != null && object.mSpecialEditionContentPackage.size() > 0) {
				convertView = getSpecialEditionInAppView(object, convertView, parent);
			} else {
				convertView = getSpecialEditionSubscriptionView(object, convertView, parent);
			}

		} else {
			// Any other menu type gets a bare icon-text layout with nothing bound to it.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.layout_menu_icon_text, null);
			}
		}

		return convertView;
	}

	private View getSpecialEditionSubscriptionView(SideMenuObject object, View convertView, ViewGroup parent) {

		// A recycled view of this type may be the in-app card layout, which has no scroll view, so
		// it is inflated again.
		if (convertView == null || convertView.findViewById(R.id.horizontalScrollView) == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_supplements, null);
		}

		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) convertView.findViewById(R.id.horizontalScrollView);
		// Returning false leaves normal scrolling and clicks untouched; it also replaces any touch
		// listener left from an earlier bind.
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});


		// A HorizontalScrollView accepts only one child, so the previous bind's strip must be
		// removed before a new one is added. The strip stays hidden until content is added.
		horizontalScrollView.removeAllViews();
		horizontalScrollView.setVisibility(View.GONE);

		// A null list hides the strip. An empty list still makes it visible, with no children.
		if (object.mSpecialEditionContentPackage != null) {
			LinearLayout supplementLayout = new LinearLayout(getContext());
			supplementLayout.setOrientation(LinearLayout.HORIZONTAL);

			for (int counter = 0; counter < object.mSpecialEditionContentPackage.size(); counter++) {

				final ContentPackage contentPackage = object.mSpecialEditionContentPackage.get(counter);

				NBContentPackageView supplementsView = new NBContentPackageView(getContext());
				supplementsView.setContentPackage(contentPackage);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				supplementsView.setLayoutParams(params);

				supplementsView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onContentPackageClicked(contentPackage);
						}
					}
				});

				supplementLayout.addView(supplementsView);
			}

			horizontalScrollView.addView(supplementLayout);
			horizontalScrollView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * This type has its own view type, so any convertView already uses the supplements layout and
	 * is not checked.
	 */
	private View getSupplementView(SideMenuObject object, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_supplements, null);
		}

		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) convertView.findViewById(R.id.horizontalScrollView);

		horizontalScrollView.removeAllViews();
		horizontalScrollView.setVisibility(View.GONE);

		// The strip appears when either the local supplements or the shelf supplements are
		// non-empty.
		if ((object.mSupplements != null && object.mSupplements.size() > 0) || (object.mNonExpiredShelfSupplements != null && object.mNonExpiredShelfSupplements.size() > 0)) {
			LinearLayout supplementLayout = new LinearLayout(getContext());
			supplementLayout.setOrientation(LinearLayout.HORIZONTAL);
			supplementLayout.setGravity(Gravity.BOTTOM);

			// Publication IDs of the local supplements are collected so that shelf entries for the
			// same publication are skipped below.
			HashSet<Long> supplementIDs = new HashSet<Long>();

			if (object.mSupplements != null) {
				for (int counter = 0; counter < object.mSupplements.size(); counter++) {

					final ContentPackagePublication publication = object.mSupplements.get(counter);

					NBSupplementView supplementsView = new NBSupplementView(getContext(), false);
					supplementsView.setPublication(publication);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
					supplementsView.setLayoutParams(params);

					supplementsView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// At click time, the supplement opens directly if the package's main
							// PDF or tablet-optimized publication is already downloaded. Otherwise
							// it is passed on with the download-first flag.
							ContentPackagePublication mainPDFPublication = ContentPackageHelper.mainPublicationForContentPackage((int) publication.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, mContext);
							ContentPackagePublication mainTOPublication = ContentPackageHelper.mainPublicationForContentPackage((int) publication.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, mContext);

							if ((mainPDFPublication != null && mainPDFPublication.getDownloaded()) || (mainTOPublication != null && mainTOPublication.getDownloaded())) {
								mListener.onSupplementClicked(publication);
							} else {
								mListener.onSupplementClicked(publication, true);
							}

						}
					});

					supplementLayout.addView(supplementsView);
					supplementIDs.add(publication.getPublicationID());
				}
			}

			if (object.mNonExpiredShelfSupplements != null) {
				for (final TWNonExpiredShelfPublicationObject nonExpiredShelfPublicationObject : object.mNonExpiredShelfSupplements) {

					if (!supplementIDs.contains(nonExpiredShelfPublicationObject.publicationId)) {

						// The local store is tried first. If it has no entry, the publication is
						// built from the shelf object and marked as not yet parsed.
						ContentPackagePublication nonExpiredShelfPub = PublicationHelper.publicationForPublicationId(nonExpiredShelfPublicationObject.publicationId, mContext);

						boolean isSupplementAlreadyParsed = true;
						if (nonExpiredShelfPub == null) {
							nonExpiredShelfPub = PublicationHelper.getContentPackagePublicationFromNonExpiredShelfPublicationObject(nonExpiredShelfPublicationObject);
							isSupplementAlreadyParsed = false;
						}

						final ContentPackagePublication finalNonExpiredShelfPub = nonExpiredShelfPub;
						final boolean finalIsAlreadyParsed = isSupplementAlreadyParsed;

						NBSupplementView supplementsView = new NBSupplementView(getContext(), false);
						supplementsView.setPublication(finalNonExpiredShelfPub);

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
						supplementsView.setLayoutParams(params);

						supplementsView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {

								// A parsed shelf publication opens with download-first set. An
								// unparsed one first has its package's publication list fetched;
								// then it is read again from the local store and passed on. A
								// failure is only logged, and the listener is not called.
								if (finalIsAlreadyParsed) {
									mListener.onSupplementClicked(finalNonExpiredShelfPub, true);
								} else {
									final TWDownloadHelper twDownloadHelper = new TWDownloadHelper(mContext);
									twDownloadHelper.setOnDownloadContentPackagePublicationListener(new TWDownloadHelper.onDownloadContentPackagePublicationListener() {
										@Override
										public void onDownloadFailed(TWApiException twApiException) {
											Log.e(TAG, twApiException.getMessage());
										}

										@Override
										public void onDownloadCompleted() {
											ContentPackagePublication reloadedPublicaiton = PublicationHelper.publicationForPublicationId(finalNonExpiredShelfPub.getPublicationID(), mContext);
											mListener.onSupplementClicked(reloadedPublicaiton, true);
										}
									});
									// The package ID is narrowed to int for the download helper.
									twDownloadHelper.downloadOnlyPublicationList((int) finalNonExpiredShelfPub.getContentPackageID());
								}

							}
						});

						supplementLayout.addView(supplementsView);
					}
				}
			}

			horizontalScrollView.addView(supplementLayout);
			horizontalScrollView.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Builds a strip of content package views, one per item in mContentPackages, each forwarding
	 * its click as onContentPackageClicked.
	 */
	private View getLastEditionsView(SideMenuObject object, View convertView, ViewGroup parent) {

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_supplements, null);
		}

		HorizontalScrollView horizontalScrollView = (HorizontalScrollView) convertView.findViewById(R.id.horizontalScrollView);
		horizontalScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});

		horizontalScrollView.removeAllViews();
		horizontalScrollView.setVisibility(View.GONE);

		// As with special editions, a null list hides the strip, while an empty list shows an
		// empty strip.
		if (object.mContentPackages != null) {
			LinearLayout supplementLayout = new LinearLayout(getContext());
			supplementLayout.setOrientation(LinearLayout.HORIZONTAL);
			for (int i = 0; i < object.mContentPackages.size(); i++) {
				final ContentPackage contentPackage = object.mContentPackages.get(i);
				NBContentPackageView supplementsView = new NBContentPackageView(getContext());
				supplementsView.setContentPackage(contentPackage);

				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
				supplementsView.setLayoutParams(params);

				supplementsView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mListener != null) {
							mListener.onContentPackageClicked(contentPackage);
						}
					}
				});

				supplementLayout.addView(supplementsView);
			}
			horizontalScrollView.addView(supplementLayout);
			horizontalScrollView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	private View getSpecialEditionInAppView(SideMenuObject objectAtPosition, View convertView, ViewGroup parent) {
		// A recycled view of the special-edition type may be a strip layout, detected by the
		// missing date view, and is then replaced with the card layout.
		if (convertView == null || convertView.findViewById(R.id.txtSpecialEditionDate) == null) {
			convertView = mInflater.inflate(R.layout.layout_menu_special_edition, null);
		}

		// Only the first special package is shown. getView reaches this method only when the list
		// has at least one entry.
		final ContentPackage contentPackage = objectAtPosition.mSpecialEditionContentPackage.get(0);

		TextView txtSpecialEditionDate = (TextView) convertView.findViewById(R.id.txtSpecialEditionDate);

		Typeface tf = Typefaces.get(getContext(), mContext.getResources().getString(R.string.default_font));
		txtSpecialEditionDate.setTypeface(tf);

		if (TWAppManager.useNameAsLabel(mContext))  {
			txtSpecialEditionDate.setText(contentPackage.getContentPackageName());
		}
		else {
			txtSpecialEditionDate.setText(ContentPackageHelper.getFormattedPubicationDate(mContext, contentPackage.getContentPackagePublicationDate(), true));
		}

		ImageView imgSpecialEdition = (ImageView) convertView.findViewById(R.id.imgSpecialEdition);
		imgSpecialEdition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mListener != null) {
					mListener.onSpecialContentPackageClicked(contentPackage);
				}

			}
		});

		File croppedFileTarget;
		croppedFileTarget = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID((int) contentPackage.getContentPackageID(), mContext);
		// The width comes from the image's layout params. Passing 0 as the height to Picasso's
		// resize keeps the aspect ratio.
		int width = imgSpecialEdition.getLayoutParams().width;
		Picasso
				.with(mContext)
				.load(croppedFileTarget)
				.resize(width, 0)
				.into(imgSpecialEdition);

		Button btnPrice = (Button) convertView.findViewById(R.id.btnSpecialEditionPrice);

		// The price string is parsed even for downloaded packages, so a non-numeric price throws
		// NumberFormatException here.
		float price = Float.parseFloat(contentPackage.getContentPackagePrice());
		btnPrice.setTypeface(tf);

		// A downloaded package shows the read label in place of the price. Otherwise a price such
		// as "3.5" becomes "3.50" in the default locale, with the configured currency symbol
		// placed before or after it and passed through Html.fromHtml.
		if (contentPackage.getContentPackageDownloaded()) {
			btnPrice.setText(R.string.read);
		} else {
			if (TWAppManager.hasEuroSignBeforePrice(mContext)) {
				btnPrice.setText(Html.fromHtml(TWAppManager.getBeforeCurrencySymbol(mContext) + String.format("%.2f", price)));
			} else {
				btnPrice.setText(Html.fromHtml(String.format("%.2f", price) + TWAppManager.getAfterCurrencySymbol(mContext)));
			}
		}

		// The same price callback fires whether the button shows the price or the read label; the
		// listener decides what to do.
		btnPrice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mListener != null) {
					mListener.onSpecialContentPackagePriceClicked(contentPackage);
				}
			}
		});

		return convertView;
	}

	public static class RowViewHolder {

		public LinearLayout mLinearLayout;
		public TextView mTextView;
		public TextView mTextViewBadge;
		public ImageView mImageViewCheck;
		public ImageView mImageViewIcon;
		public ProgressBar mProgressBar;
		public HorizontalScrollView mContent;

	}
}
