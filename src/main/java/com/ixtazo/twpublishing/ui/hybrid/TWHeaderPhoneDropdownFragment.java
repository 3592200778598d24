/*
 * Phone header that puts the open publication's sections into a dropdown spinner instead of a row
 * of tabs. createCategories collects one section per distinct page category, then adds either
 * supplement and shelf entries (for the main publication) or a link back to the main publication
 * (for any other). It pairs each section with its first page number and hands the list to
 * reloadSpinnerAdapter. Two flags separate the spinner's own selection callbacks from real user
 * picks, so that only the latter call back into the parent reader. selectCategory moves the
 * spinner to a named entry after a short delay; the download progress, switch button and page-mode
 * hooks do nothing here.
 */
package com.ixtazo.twpublishing.ui.hybrid;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.TWSpinnerWithIconDropdownAdapter;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.api.model.TWSection;
import com.ixtazo.twpublishing.api.model.TWSpinnerMenuItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.UiHelper;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWWrappedDefaultSpinner;

import java.util.ArrayList;
import java.util.List;

public class TWHeaderPhoneDropdownFragment extends TWHeaderBaseFragment {
	private static final String TAG = "TWHeaderPhoneDropdownFragment";
	
	/**
	 * Null when the layout has no such view; createCategories checks it before setting the title.
	 */
	private TextView topNavTitle;
	private ContentPackage mContentPackage;

	// Handle the spinner with all categories for the content package
	private TWWrappedDefaultSpinner mSpinnerMore;
	/**
	 * Items shown in the spinner, rebuilt on each createCategories run from sectionsList and
	 * sectionsPageNumbers, which are matched by index.
	 */
	private ArrayList<TWSpinnerMenuItem> mMoreCategories;
	private List<TWSection> sectionsList;
	/**
	 * First page number per page-derived section, as text. Supplement and main-publication entries
	 * added later have no entry here and show "0".
	 */
	private List<String> sectionsPageNumbers;

	/**
	 * Reset to 0 on each rebuild.
	 */
	protected float categoriesWidth;

	/**
	 * Set to true just before the code changes the spinner selection itself. The next
	 * onItemSelected reads it and then clears it, so it covers one callback only.
	 */
	private boolean mSpinnerCategorySelected;
	/**
	 * Set by the touch listener when the user touches the spinner, and cleared after each
	 * selection callback and before each programmatic change.
	 */
	private boolean mSelectionWasByUser;
	/**
	 * True when the open publication counts as the main one; it decides which extra entries are
	 * added and whether the two-item rule in onItemSelected applies.
	 */
	private boolean isMain;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.to_header_phone_dropdown_layout, null);
		this.linLayout = (LinearLayout) root.findViewById(R.id.catLayout);
		// Catches NoSuchFieldError, which is thrown at run time when the R.id field referenced
		// here does not exist; topNavTitle then stays null.
		try {
	        this.topNavTitle = (TextView) root.findViewById(R.id.topNavTitle);
		} catch (NoSuchFieldError e) {
			Log.e(TAG, "topNavTitle not found!");
		}

		this.mSpinnerMore = (TWWrappedDefaultSpinner) root.findViewById(R.id.spinnerMore);
        // Widens the spinner's tap area to the right by 50 so that it is easier to hit on a phone.
        UiHelper.extendTouchAreaToRight(root, mSpinnerMore, 50);

        // Increase touch area for up button
        View mainContentView = getActivity().findViewById(R.id.rootHeaderPhoneDropdownLayout);
        View homeButton = getActivity().findViewById(R.id.imgHomeUpIndicator);
        if ( (mainContentView != null) && (homeButton != null) ) {
            UiHelper.extendTouchAreaAround(mainContentView, homeButton, 50);
        }

		return root;
	}

	@Override
	public void showSwitchButton(boolean b) {
		// do nothing
	}

	@Override
	public void updatePageModeButton(int pageMode) {
		// Do nothing
	}

	@Override
	public void updateForOrientation(int orientation) {
		// Do nothing
	}

	@Override
	public void createCategories(TWDownloadHelper.DownloadMode downloadMode) {
        // Without a parent reader fragment, nothing is built.
        if (((TWHybridReaderFragment)getParentFragment()) != null) {
            final TWHybridReaderFragment activity = ((TWHybridReaderFragment) getParentFragment());
            ContentPackagePublication publication = activity.getPublication();
            // A missing publication is treated as id 0, and the next line stops on that value, so
            // no later step sees a null publication.
            final long publicationId = publication == null ? 0 : publication.getPublicationID();

            if (publicationId == 0) return;

            mContentPackage = ((TWHybridReaderFragment) getParentFragment()).getContentPackage();
            if (mContentPackage == null) return;

            // Title
            String titleText = mContentPackage.getContentPackageName();

            // Fallback name for publications, use date
            if (titleText == null || titleText.equals("")) {
                // An empty or null package name falls back to the formatted publication date as
                // the title.
                titleText = ContentPackageHelper.getFormattedPubicationDate(getActivity(), mContentPackage.getContentPackagePublicationDate(), false);
            }
            if (topNavTitle != null) {
                topNavTitle.setText(titleText);
            }

            // Reset first, so a publication that no longer qualifies does not keep an earlier true
            // value.
            isMain = false;

            //Check if the loaded Publication is the main publication or a tabletOptimized issue
            String publicationTitleFormat = (((TWHybridReaderFragment) getParentFragment()).getPublication()).getPublicationTitleFormat();
            // Main means type "main" (any case) and either position 1 or title format
            // "tabletoptimized". For example, a main publication at position 2 with format
            // "tabletoptimized" qualifies, but one at position 2 with any other format does not.
            if (((TWHybridReaderFragment) getParentFragment()).getPublication().getPublicationType().equalsIgnoreCase("main")
                    && (((TWHybridReaderFragment) getParentFragment()).getPublication().getPublicationPosition() == 1 || publicationTitleFormat.equalsIgnoreCase("tabletoptimized")))
                        isMain = true;

            // When categories are switched off, only the spinner is hidden; the lists from an
            // earlier build are left untouched.
            if (!TWAppManager.showCategoriesReader(getActivity())) {
                mSpinnerMore.setVisibility(View.GONE);
            } else {
                List<PublicationPage> pages;

                if (downloadMode == TWDownloadHelper.DownloadMode.DownloadModePDF) {
                    // Load the first page of every non-ad category of this publication
                    TWApplication application = (TWApplication) getActivity().getApplicationContext();

                    // Ad pages are excluded. Grouping by PAGE_CATEGORY gives one row per category,
                    // and the categories are ordered by their lowest page number; the id is bound
                    // as a parameter rather than pasted into the SQL.
                    String pagesWhere = "PUBLICATION_ID=? AND PAGE_CATEGORY != 'Ad'";
                    String[] pagesWhereArgs = new String[]{String.valueOf(publicationId)};

                    pages = application.daoSession.getPublicationPageDao().
                            queryRaw("WHERE " + pagesWhere + " GROUP BY PAGE_CATEGORY ORDER BY MIN(PAGE_NUMBER)", pagesWhereArgs);
                } else {
                    // Outside PDF mode, the parent's full page list is used, and duplicate
                    // categories are filtered out in the loop below.
                    pages = ((TWHybridReaderFragment) getParentFragment()).getPublicationPagesList();
                }

                // Clears every piece of per-build state so that a rebuild does not append to the
                // previous lists.
                linLayout.removeAllViews();
                categoriesWidth = 0;
                sectionsList = new ArrayList<TWSection>();
                sectionsPageNumbers = new ArrayList<String>();
                mMoreCategories = new ArrayList<TWSpinnerMenuItem>();

                for (PublicationPage page : pages) {
                    String categoryName = page.getPageCategory();
                    // The name is upper-cased only when the uppercase setting is on and the device
                    // is a tablet. The duplicate check compares while ignoring case, so
                    // upper-casing does not change which pages are kept.
                    TWSection section = new TWSection(TWAppManager.isReplicaCategoryUppercase(getActivity()) && TWUtils.isTablet(getActivity()) ? categoryName.toUpperCase() : categoryName);

                    // Keeps the first page of each category. For pages in the order Nieuws p1,
                    // Nieuws p2, Sport p5, the result is sections [Nieuws, Sport] with page
                    // numbers ["1", "5"].
                    if (!listContainsCategory(categoryName)) {
                        sectionsList.add(section);
                        sectionsPageNumbers.add(String.valueOf(page.getPageNumber()));
                    }
                }

                long contentPackageId = ((TWHybridReaderFragment) getParentFragment()).getContentPackage().getContentPackageID();
                // get the PDF supplements of this content package
                List<ContentPackagePublication> publications = PublicationHelper.getAllPdfSupplementsForContentPackageId(contentPackageId, getActivity());

                // Logged at error level although nothing has failed.
                Log.e(TAG, "publications " + publications);

                if (isMain) {
                    // add supplement sections unless the content package is hors serie
                    if (!ContentPackageHelper.isContentPackageHorsSerie(getActivity(), mContentPackage)){
                        // PDF supplements are appended after the page sections and get no page
                        // number, so their spinner items show "0".
                        for (ContentPackagePublication pub : publications) {
                            TWSection section = new TWSection(pub.getPublicationName(), pub.getDownloaded(), true, pub.getPublicationID());
                            sectionsList.add(section);
                        }


                        // Also add the non expired shelf publications that are not in the list yet
                        if (TWAppManager.alwaysShowMultiDaySupplements(getActivity())) {
                            ArrayList<TWNonExpiredShelfPublicationObject> nonExpiredShelfPublications = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getNonExpiredShelfPublications();

                            // Adds each non-expired shelf supplement that is not already in the
                            // supplements list. When no local publication exists for it, the
                            // duplicate check is skipped, so it is always added and marked as not
                            // downloaded.
                            for (TWNonExpiredShelfPublicationObject supplement : nonExpiredShelfPublications) {

                                // Get the ContentPackagePublication for this supplement
                                // It can be null if this publication is not yet downloaded
                                ContentPackagePublication nonExpiredShelfPub = PublicationHelper.publicationForPublicationId(supplement.publicationId, getActivity());

                                // Check if this publication is already counted because it was downloaded
                                boolean wasAlreadyCounted = false;
                                if (nonExpiredShelfPub != null)
                                    for (ContentPackagePublication relatedUnreadPublication : publications) {
                                        if (relatedUnreadPublication.getPublicationID() == supplement.publicationId) {
                                            wasAlreadyCounted = true;
                                            break;
                                        }
                                    }

                                if (!wasAlreadyCounted) {
                                    TWSection section = new TWSection(supplement.publicationName, nonExpiredShelfPub != null ? nonExpiredShelfPub.getDownloaded() : false, true, true, supplement.publicationId, supplement.contentPackageId);
                                    sectionsList.add(section);
                                }
                            }
                        }
					}
                } else {

                    // If there is at most one section in the list, rebuild it with a single
                    // section named after the publication (or its date)
                    if (sectionsList.size() <= 1) {
                        sectionsList.clear();
                        String reviewName = ((TWHybridReaderFragment) getParentFragment()).getPublication().getPublicationName();
                        if (reviewName == null || reviewName.equals(""))
                            reviewName = ContentPackageHelper.getFormattedPubicationDate(getActivity(), mContentPackage.getContentPackagePublicationDate(), false);

                        TWSection section = new TWSection(reviewName);
                        sectionsList.add(section);
                    }

                    // The activity must be a SideMenuMainActivity, or this cast fails. When no
                    // main publication was opened before, the package's PDF main publication is
                    // looked up instead; the package id is narrowed to int for that call.
                    ContentPackagePublication mainPublication = ((SideMenuMainActivity) getActivity()).getPreviousOpenedMainPublication();

                    if (mainPublication == null)
                        mainPublication = ContentPackageHelper.mainPublicationForContentPackage((int) mContentPackage.getContentPackageID(), TWDownloadHelper.DownloadMode.DownloadModePDF, getActivity());


                    boolean shouldBeInIsolatedMode = ((TWApplication) getActivity().getApplicationContext()).shouldOpenInIsolatedReader();

                    // The link back to the main publication goes last, and only when the reader is
                    // not in isolated mode.
                    if (mainPublication != null && !shouldBeInIsolatedMode) {
                        TWSection section = new TWSection(getString(R.string.reader_main), mainPublication.getDownloaded(), true, mainPublication.getPublicationID());
                        sectionsList.add(section);
                    }

                }


				new ArrayList<TWSpinnerMenuItem>();

				for (int i = 0; i < sectionsList.size(); i++){
					TWSection section = sectionsList.get(i);
					// Pairs each section with the page number at the same index, or with "0" when
					// there is none. For sections [Nieuws, Sport, Supplement] and page numbers
					// ["1", "5"], the supplement gets "0".
					mMoreCategories.add(new TWSpinnerMenuItem(section, sectionsPageNumbers.size() > i ? sectionsPageNumbers.get(i) : "0"));
				}
				
				// An empty list hides the spinner instead of showing an empty dropdown.
				if (mMoreCategories.size() > 0){
					this.mSpinnerMore.setVisibility(View.VISIBLE);
					reloadSpinnerAdapter();
				} else {
					this.mSpinnerMore.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Compares names while ignoring case, so "SPORT" and "Sport" count as the same category.
	 */
	private boolean listContainsCategory(String category) {
		for (TWSection section : sectionsList) {
			if (section.getName().equalsIgnoreCase(category))
				return true;
		}
		return false;
	}
	
	/**
	 * Detaches the selection listener and clears the user flag before setting the new adapter, so
	 * nothing left over from the previous adapter counts as a user pick.
	 */
	private void reloadSpinnerAdapter(){
		mSpinnerMore.setOnItemSelectedListener(null);
		mSelectionWasByUser = false;

		if (mMoreCategories != null) {
			// isMain is passed through to the adapter, which receives it alongside the menu items.
			TWSpinnerWithIconDropdownAdapter adapter = new TWSpinnerWithIconDropdownAdapter(getActivity(), R.layout.spinner_item_with_icon, mMoreCategories, isMain);
			adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
			// The spinner selects its first item on its own after a new adapter is set; that
			// callback must not navigate.
			if (!mMoreCategories.isEmpty())
				mSpinnerCategorySelected = true;
			mSpinnerMore.setAdapter(adapter);
		}
		
		// Returning false lets the spinner still handle the touch and open its dropdown; the
		// listener only records that the user was involved.
		mSpinnerMore.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mSelectionWasByUser = true;
				return false;
			}
		});

		mSpinnerMore.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long arg3) {

				// Navigation happens when the selection was not flagged as programmatic, or when
				// the user touched the spinner.
				if (!mSpinnerCategorySelected || mSelectionWasByUser) {

					// Ignore the first item when a non-main publication only has two items
					if (isMain || mSpinnerMore.getAdapter().getCount() != 2 || pos != 0) {
                        TWSpinnerMenuItem menuItem = (TWSpinnerMenuItem) parent.getItemAtPosition(pos);
                        ((TWHybridReaderFragment)getParentFragment()).categoryClicked(menuItem.getSection());
					}
				}

				// Both flags are cleared after every callback, whether or not it navigated.
				mSpinnerCategorySelected = false;
				mSelectionWasByUser = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// do nothing
			}

		});
		 
	}

	@Override
	public void showDownloadProgress(boolean show) {
		// not used for phones in hybrid mode
	}

	@Override
	public void updateProgress(int progress) {
		// not used for phones in hybrid mode
	}

	@Override
	public void unSelectedAllCategories() {
		super.unSelectedAllCategories();

		reloadSpinnerAdapter();
	}

	@Override
	public void selectCategory(String category) {

		mSelectionWasByUser = false;

		// An "ad" category, in any case, returns before the base class runs, so the header styling
		// and the remembered category stay as they were.
		if (category.equalsIgnoreCase("ad"))
			return;

		boolean moreSelected = false;

		if (mMoreCategories != null && mMoreCategories.size() > 0) {

			// The loop does not stop at the first match, so when several items share the name,
			// each one schedules its own selection.
			for (TWSpinnerMenuItem menuItem : mMoreCategories) {
				if (menuItem.getMenuName().equalsIgnoreCase(category)){
					moreSelected = true;
					mSpinnerCategorySelected = true;
					final int index = mMoreCategories.indexOf(menuItem);

					// Select the item after a short delay
					mSpinnerMore.postDelayed(new Runnable() {
						public void run() {
							if (mSpinnerMore.getSelectedItemPosition() != index)
								mSpinnerMore.setSelection(index);
						};
					}, 300);
				}
			}
		}
		
		// Reset spinner to default if category not found in the spinner
		if (!moreSelected) {
			reloadSpinnerAdapter();
		}
		
		 // selecting category will change color of the category so we check
		 // here if this in More 
		 super.selectCategory(category);
	 }

}
