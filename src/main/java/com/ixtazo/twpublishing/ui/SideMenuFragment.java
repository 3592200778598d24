/*
 * Builds and runs a side menu. A fixed block of home, archive, region and settings rows is wired
 * once when the view is inflated. Below it is a list whose rows are rebuilt from the current
 * content package, the profile links and the HTML links. setupAdapter does all of that rebuilding.
 * It runs from onResume after a fresh adapter is attached, and from each setter once an adapter
 * exists, so values set before the first resume are stored and used then. Each click, whether from
 * a fixed row, a list row or an adapter callback, is passed to the one SideMenuActionListener if
 * one is set, and dropped otherwise.
 */
package com.ixtazo.twpublishing.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.adapter.SideMenuAdapter;
import com.ixtazo.twpublishing.adapter.SideMenuObject;
import com.ixtazo.twpublishing.analytics.FirebaseManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.api.TWLoginHelper;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.model.HtmlLinks;
import com.ixtazo.twpublishing.model.ProfilesByType;
import com.ixtazo.twpublishing.ui.to.SideMenuMainActivity;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.utils.Typefaces;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Fragment used as the side menu
 */
public class SideMenuFragment extends Fragment implements SideMenuAdapter.SupplementClickListener {

    /**
     * Log tag for the debug and warning messages written while building the menu.
     */
    private final static String TAG = "SideMenuFragment";
    //used by other classes to differentiate which item has been clicked
    public interface SideMenuActionListener {
        void onHomeClicked();

        void onArchiveClicked();

        void onRegioClicked();

        void onSettingsClicked();

        void onReplicaClicked();

        void onNextGenClicked();

        void onContentPackageClicked(ContentPackage contentPackage);

        void onSpecialContentPackageClicked(ContentPackage contentPackage);

        void onSpecialContentPackagePriceClicked(ContentPackage contentPackage);

        /**
         * Called with only the supplement when the adapter reports a click without the extra flag.
         */
        void onOpenSupplementClicked(ContentPackagePublication supplement);

        /**
         * The flag is the second argument of the adapter's two-argument onSupplementClicked
         * callback, passed through unchanged.
         */
        void onOpenSupplementClicked(ContentPackagePublication supplement, boolean isExternalContentUrl);

        void onUrlClicked(String url);

        /**
         * Receives the page id carried by a "Go to" HTML link row.
         */
        void onPublicationPageIdClicked(int publicationPageId);

        void onAppClicked(String url);
    }

    /**
     * Result type of getPublicationState, which returns only NOT_PRESENT or DOWNLOADED.
     */
    private enum State {
        NOT_PRESENT,
        DOWNLOADING,
        DOWNLOADED
    }

    /**
     * Null until the first onResume, and replaced there on every resume; the setters test it to
     * decide whether to rebuild at once or wait.
     */
    private SideMenuAdapter mAdapter;

    /**
     * Shown only on tablets, or on phones with profiles enabled; null or empty skips the whole
     * online section.
     */
    private ProfilesByType mProfiles;

    private SideMenuActionListener mListener;

    /**
     * The default 0 means no package has been set yet, and setupAdapter then leaves the list
     * untouched.
     */
    private int mContentPackageId;

    /**
     * Source of the "Go to" section; null or an empty link list means no section.
     */
    private HtmlLinks mLinks;

    /**
     * Bound in onResume; setupAdapter replaces its item click listener on every rebuild.
     */
    private ListView mListView;

    /**
     * A null listener is allowed, and every click is then ignored.
     */
    public void setListener(SideMenuActionListener listener) {
        mListener = listener;
    }

    /**
     * Stores the links and rebuilds right away only if the list is already set up; otherwise the
     * next onResume picks them up.
     */
    public void setHtmlLinks(HtmlLinks links) {
        mLinks = links;
        if (mAdapter != null) {
            setupAdapter();
        }
    }

    /**
     * Same pattern as setHtmlLinks: store, then rebuild only when an adapter exists.
     */
    public void setProfilesByType(ProfilesByType profiles) {
        mProfiles = profiles;
        if (mAdapter != null) {
            setupAdapter();
        }
    }

    /**
     * Setting 0 stores the value, but any rebuild it triggers returns early and leaves the
     * previous rows on screen.
     */
    public void setContentPackageId(int currentContentPackageId) {
        Log.d(TAG, "update with CP " + currentContentPackageId);
        mContentPackageId = currentContentPackageId;
        if (mAdapter != null) {
            setupAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the fixed rows are wired here; the list adapter is created later, in onResume.
        View layout = inflater.inflate(R.layout.layout_side_menu, null, false);
        setupButtons(layout);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is the layout returned by onCreateView, which holds the list view.
        final View layout = getView();

        // A new adapter on each resume means the rows always reflect the helpers' state at the
        // time of resuming.
        mAdapter = new SideMenuAdapter(getActivity());
        mListView = (ListView) layout.findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        setupAdapter();
    }

    /**
     * Lets callers rebuild the list without changing any of the stored inputs.
     */
    public void refreshAdapter() {
        setupAdapter();
    }

    /**
     * Setup of the fixed buttons (home, archive, region and settings) in the side menu.
     * @param layout the inflated side menu layout
     */
    private void setupButtons(View layout) {
        // retrieve correct font
        Typeface tf = Typefaces.get(getActivity(), getResources().getString(R.string.default_font));

        // Each of the four blocks runs only when TWUtils.isResourceAvailable accepts the row's id
        // name and type "id"; when it does not, that row is left as the layout defines it.
        if (TWUtils.isResourceAvailable("layout_home", "id", getActivity())) {
            LinearLayout layoutHome = (LinearLayout) layout.findViewById(R.id.layout_home);
            //hide the separator
            View separator = layoutHome.findViewById(R.id.menuIconDivider);
            separator.setVisibility(View.GONE);
            // Unlike the other three rows, the home row gets no icon here and keeps whatever image
            // its layout provides.
            TextView titleHome = ((TextView) layoutHome.findViewById(R.id.text));
            titleHome.setText(getString(R.string.side_menu_home));
            layoutHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    homeClicked();
                }
            });
            titleHome.setTypeface(tf);

        }
        if (TWUtils.isResourceAvailable("layout_archive", "id", getActivity())) {
            LinearLayout layoutArchive = (LinearLayout) layout.findViewById(R.id.layout_archive);
            //hide the separator
            View separator = layoutArchive.findViewById(R.id.menuIconDivider);
            separator.setVisibility(View.GONE);
            TextView titleArchive = ((TextView) layoutArchive.findViewById(R.id.text));
            titleArchive.setText(getString(R.string.side_menu_archive));
            ImageView imageArchive = ((ImageView) layoutArchive.findViewById(R.id.image));
            imageArchive.setImageResource(R.drawable.menu_archive_icon);
            layoutArchive.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    archiveClicked();
                }
            });
            titleArchive.setTypeface(tf);


        }
        if (TWUtils.isResourceAvailable("layout_change_region", "id", getActivity())) {
            LinearLayout layoutChange = (LinearLayout) layout.findViewById(R.id.layout_change_region);
            //hide the separator
            View separator = layoutChange.findViewById(R.id.menuIconDivider);
            separator.setVisibility(View.GONE);
            TextView titleChange = ((TextView) layoutChange.findViewById(R.id.text));
            titleChange.setText(getString(R.string.side_menu_change_region));
            ImageView imageChange = ((ImageView) layoutChange.findViewById(R.id.image));
            imageChange.setImageResource(R.drawable.menu_regio_icon);
            layoutChange.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    regionClicked();
                }
            });
            titleChange.setTypeface(tf);

        }
        if (TWUtils.isResourceAvailable("layout_settings", "id", getActivity())) {
            LinearLayout layoutSettings = (LinearLayout) layout.findViewById(R.id.layout_settings);
            //hide the separator
            View separator = layoutSettings.findViewById(R.id.menuIconDivider);
            separator.setVisibility(View.GONE);
            TextView titleSettings = ((TextView) layoutSettings.findViewById(R.id.text));
            titleSettings.setText(getString(R.string.side_menu_settings));
            ImageView imageSettings = ((ImageView) layoutSettings.findViewById(R.id.image));
            imageSettings.setImageResource(R.drawable.menu_settings_icon);
            layoutSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    settingsClicked();
                }
            });
            titleSettings.setTypeface(tf);

        }
    }

    private void setupAdapter() {
        // With no content package set, nothing can be looked up, so the list keeps its current
        // rows.
        if (mContentPackageId == 0)
            return;

        Context context = getActivity();
        // getActivity is null while the fragment is detached, for example when a setter runs after
        // removal; the rebuild is then skipped.
        if(context == null)
            return ;

        // The active package is used only to fetch the recently published packages further down.
        ContentPackage activeContentPackage = ContentPackageHelper.contentPackageForContentPackageId(mContentPackageId,context);
        // Every section is added again on each call, so the old rows must be cleared first or
        // every section would appear twice.
        mAdapter.clear();
        mAdapter.setOnSupplementClickListener(this);

        // Availability and download flags for both modes feed the two view mode rows; availability
        // is passed to each row negated.
        boolean pdfPublicationsAvailable = ContentPackageHelper.isPublicationAvailable(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, context);
        boolean toPublicationsAvailable = ContentPackageHelper.isPublicationAvailable(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context);
        boolean pdfDownloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF, context);
        boolean toDownloaded = ContentPackageHelper.isPublicationDownloaded(mContentPackageId, TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized, context);

        // The cast requires the host activity to be a SideMenuMainActivity; any other host throws
        // ClassCastException.
        TWDownloadHelper.DownloadMode currentlyOpenedMode = ((SideMenuMainActivity) getActivity()).getCurrentlyOpenedPublicationType();

        // Exactly one of the two mode rows gets true as its third argument. The tablet row gets it
        // when the opened mode is TabletOptimized; the paper row gets it in every other case,
        // including a null mode.
        if(TWAppManager.isTabletAvailable(context) && (TWUtils.isTablet(context) || TWAppManager.isSideMenuViewModeChooserEnabledOnPhone(context))) { //show view mode switcher on tablets, or on phones when enabled
            mAdapter.add(new SideMenuObject(getString(R.string.side_menu_view_mode)));
            if (currentlyOpenedMode == TWDownloadHelper.DownloadMode.DownloadModeTabletOptimized) {
                mAdapter.add(new SideMenuObject(getString(R.string.side_menu_tablet_view), R.drawable.menu_tablet_icon, true, toDownloaded, !toPublicationsAvailable, SideMenuObject.Actions.ACTION_TABLET));
                mAdapter.add(new SideMenuObject(getString(R.string.side_menu_paper_view), R.drawable.menu_paper_icon, false, pdfDownloaded, !pdfPublicationsAvailable, SideMenuObject.Actions.ACTION_PAPER));
            } else {
                mAdapter.add(new SideMenuObject(getString(R.string.side_menu_tablet_view), R.drawable.menu_tablet_icon, false, toDownloaded, !toPublicationsAvailable, SideMenuObject.Actions.ACTION_TABLET));
                mAdapter.add(new SideMenuObject(getString(R.string.side_menu_paper_view), R.drawable.menu_paper_icon, true, pdfDownloaded, !pdfPublicationsAvailable, SideMenuObject.Actions.ACTION_PAPER));
            }
        }

        // The recently published list feeds both the "My editions" filter and its own section
        // below.
        List<ContentPackage> extraContentPackages = ContentPackageHelper.getLastContentPackages(context, activeContentPackage);
        //If enabled, collect the downloaded editions for 'My editions' and add them.
        List<ContentPackage> additionalContentPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(context);
        if(TWAppManager.showDownloadedArticlesInMenu(getActivity()))
        {
            // "My editions" starts as the downloaded packages from the recent list, kept in their
            // order.
            List<ContentPackage> myContentPackages = new ArrayList<>();

            if(extraContentPackages != null)
            {
                //Take downloaded content packages from the last content packages
                for(ContentPackage contentPackage : extraContentPackages) {
                    if(contentPackage.getContentPackageDownloaded())
                        myContentPackages.add(contentPackage);
                }
            }

            if(additionalContentPackages != null) {
                //Insert downloaded additional content packages, newest publication date first
                additional: for(ContentPackage contentPackage : additionalContentPackages) {
                    int i = 0;
                    if(contentPackage.getContentPackageDownloaded()) {
                        for(ContentPackage myContentPackage : myContentPackages) {
                            if(contentPackage.getContentPackagePublicationDate() != null && (myContentPackage.getContentPackagePublicationDate() == null || contentPackage.getContentPackagePublicationDate().after(myContentPackage.getContentPackagePublicationDate()))) {
                                myContentPackages.add(i, contentPackage);
                                continue additional;
                            }
                            i++;
                        }
                        // Reached only when no earlier slot was found, so the package goes last.
                        myContentPackages.add(i, contentPackage);
                    }
                }
            }

            // A section is a header row followed by one row that carries the whole package list,
            // with the title passed again.
            if(myContentPackages != null && myContentPackages.size() > 0 ) {
                //Add the editions to the side menu
                String title =  getResources().getString(R.string.my_editions);
                mAdapter.add(new SideMenuObject(title));
                mAdapter.add(new SideMenuObject(getResources().getString(R.string.my_editions), myContentPackages));
            }
        }

        // Unlike "My editions", this section holds every recent package, downloaded or not.
        if(extraContentPackages != null && extraContentPackages.size() > 0 ) {

            //Add the editions to the side menu
            String title =  getResources().getString(R.string.recently_published);
            mAdapter.add(new SideMenuObject(title));
            mAdapter.add(new SideMenuObject(getResources().getString(R.string.recently_published), extraContentPackages));
        }

        // The unread count is handed to the supplements row along with both lists.
        int numberOfUnreadNonOptionalPublications = PublicationHelper.getUnreadAndNonOptionalSupplementsForContentPackageId(mContentPackageId, context);
        // Both lists start empty, so a disabled feature counts as having nothing to show in the
        // check below.
        List<TWNonExpiredShelfPublicationObject> nonExpiredShelfPublications = new ArrayList<>();
        List<ContentPackagePublication> dailySupplements = new ArrayList<>();


        if(TWAppManager.alwaysShowMultiDaySupplements(getActivity())) {
            nonExpiredShelfPublications = TWNonExpiredShelfPublicationsManager.getInstance(getActivity()).getNonExpiredShelfPublications();
        }

        if(TWAppManager.showDailySupplementsInShelfSidemenu(getActivity())) {
            dailySupplements = PublicationHelper.getAllPdfSupplementsForContentPackageId(mContentPackageId, context);
        }


        // The section appears when either list has entries, and both lists are passed into a
        // single row.
        if((dailySupplements != null && dailySupplements.size() > 0) || (nonExpiredShelfPublications != null && nonExpiredShelfPublications.size() > 0)) {
            mAdapter.add(new SideMenuObject(getString(R.string.side_menu_supplements)));
            mAdapter.add(new SideMenuObject(dailySupplements, numberOfUnreadNonOptionalPublications, nonExpiredShelfPublications));
        }

        // The condition reduces to tablet or phone flag. The helper used depends on the
        // supported-products flag, and the title is upper-cased when configured.
        if (TWUtils.isTablet(context) || (!(TWUtils.isTablet(context)) && TWAppManager.isHorsSeriesEnabledOnPhone(context))) //show special editions on tablets, or on phones when enabled
        {
            List<ContentPackage> additionaCps;

            if(TWAppManager.isSupportedProductLogicEnabledForExtraPublications(getActivity())){
                additionaCps = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic(getActivity());
            } else {
                additionaCps = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(getActivity());
            }

            if (additionaCps != null && additionaCps.size() > 0) {
                String title = getResources().getString(R.string.menu_special_edition_title);
                if(TWAppManager.useUpperCaseSecondCategoryOnSideMenu(context))
                    title = title.toUpperCase();
                mAdapter.add(new SideMenuObject(title));
                mAdapter.add(new SideMenuObject(additionaCps));
            }
        }

        // The online header appears only when its string is non-empty. The links have a separate
        // phone flag, so a phone can show the header with no links under it.
        if (TWUtils.isTablet(context) || (!(TWUtils.isTablet(context)) && TWAppManager.isSideMenuProfilesEnabledOnPhone(context))) { 			//show profiles on tablets, or on phones when enabled
            if (mProfiles != null && mProfiles.size() > 0) {
                if (getString(R.string.side_menu_online).length() > 0) {
                    mAdapter.add(new SideMenuObject(getString(R.string.side_menu_online)));
                }
                if (TWUtils.isTablet(context) || (!(TWUtils.isTablet(context)) && TWAppManager.isSideMenuProfileLinksEnabledOnPhone(context))) {
                    for (ProfilesByType.ProfileByType profile : mProfiles) {
                        if (profile.Description != null && profile.Description.startsWith("app://")) { // URI contains Third-party app
                            try {
                                URI uri = URI.create(profile.Description);

                                String appUrlScheme = uri.getUserInfo();
                                String appPackageName = uri.getHost();
                                String additionalLink = uri.getPath();

                                Log.d(TAG, "app: " + appUrlScheme + ", " + appPackageName + ", " + additionalLink);

                                PackageManager manager = getActivity().getPackageManager();
                                // An app counts as installed when the package manager returns a
                                // launch intent for its package.
                                boolean isAppInstalled = manager.getLaunchIntentForPackage(appPackageName) != null;

                                // A link row needs both an installed app and a non-empty path.
                                // Every other case becomes an app row carrying the package name.
                                if (isAppInstalled && additionalLink != null && !"".equals(additionalLink)) {
                                    mAdapter.add(new SideMenuObject(profile.Key, appUrlScheme + "://" + additionalLink, SideMenuObject.Actions.ACTION_URL));
                                } else if (isAppInstalled){
                                    mAdapter.add(new SideMenuObject(profile.Key, appPackageName, SideMenuObject.Actions.ACTION_APP));
                                } else { // App is not installed
                                    mAdapter.add(new SideMenuObject(profile.Key, appPackageName, SideMenuObject.Actions.ACTION_APP));
                                }

                            } catch (IllegalArgumentException e) {
                                // URI.create throws IllegalArgumentException for a malformed
                                // string; only this profile is skipped, and the loop goes on with
                                // the rest.
                                Log.w(TAG, "Profile is not added to the list, parsing failed, " + e.getMessage());
                            }

                        } else { // Web link, placeholders are filled in
                            // Placeholder tokens are replaced literally with String.replace, every
                            // occurrence; tokens missing from the description leave it unchanged.
                            String cEmail = "{email}";
                            String cSubscription = "{subscriptionreference}";
                            String cApp = "{app}";
                            String cOs = "{os}";
                            String cPlatform = "{platform}";
                            String cDevice = "{device}";
                            String appversion = "";
                            try {
                                // Any failure while reading the version name leaves the {app}
                                // value empty.
                                appversion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                            }
                            catch (Exception e) {
                                // app version stays empty
                            }
                            String s;
                        // A missing email is replaced by an empty string rather than left as a
                        // token.
                        if(TWLoginHelper.getEmail(getActivity()) != null)
                            s = TWLoginHelper.getEmail(getActivity());
                        else
                            s = "";
                        String url = profile.Description;
                        url = url.replace(cEmail, s);
                        // Concatenating with an empty string turns the reference into text, so a
                        // null reference becomes the word null.
                        url = url.replace(cSubscription, ""+TWLoginHelper.getSubscriptionReference(getActivity()));
                        url = url.replace(cApp, appversion);
                        // The SDK level is inserted as a number, for example 28.
                        url = url.replace(cOs, ""+android.os.Build.VERSION.SDK_INT);
                        url = url.replace(cPlatform, "android");
                        // The device value joins the manufacturer, model, device name and SDK
                        // level into one string.
                        url = url.replace(cDevice, android.os.Build.MANUFACTURER + "-" + android.os.Build.MODEL + "-" + android.os.Build.DEVICE + "-an- droid-v"+android.os.Build.VERSION.SDK_INT);

                        // The row is titled with the profile key and opens the completed URL.
                        mAdapter.add(new SideMenuObject(profile.Key, url, SideMenuObject.Actions.ACTION_URL));
                        }
                    }
                }
            }
        }

        if ((TWUtils.isTablet(context) || (!(TWUtils.isTablet(context)) && TWAppManager.isSideMenuLinksEnabledOnPhone(context)))) { 			//show Go to section on tablets, or on phones when enabled
            if (mLinks != null && mLinks.htmlLinks != null && mLinks.htmlLinks.size() > 0) {
                mAdapter.add(new SideMenuObject(getString(R.string.side_menu_go_to)));
                for (HtmlLinks.HtmlLink link : mLinks.htmlLinks) {
                    // Each link title is upper-cased, and the row carries the target page id and
                    // the link's own text and background colours.
                    mAdapter.add(new SideMenuObject(link.displayName.toUpperCase(), link.publicationPageId, link.textColor, link.bgColor));
                }
            }
        }
        // Called once after all sections are added, so the list redraws a single time per rebuild.
        mAdapter.notifyDataSetChanged();


        // Registered again on every rebuild. Actions that the switch does not list do nothing
        // here.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                SideMenuObject object = mAdapter.getItem(position);

                switch (object.mAction) {
                    case ACTION_URL:
                        // URL taps are logged with the row title before being forwarded.
                        FirebaseManager.getInstance().logClicBurger(object.mTitle);
                        urlClicked(object.mUrl);
                        break;

                    // Paper rows map to the replica callback and tablet rows to the next-gen
                    // callback.
                    case ACTION_PAPER:
                        replicaClicked();
                        break;

                    case ACTION_TABLET:
                        nextGenClicked();
                        break;

                    case ACTION_PUBLICATION_PAGE:
                        publicationPageIdClicked(object.mPublicationPageId);
                        break;

                    case ACTION_APP:
                        appClicked(object.mUrl);
                        break;
                }
            }
        });
    }

    /**
     * Returns DOWNLOADED whenever a main publication record exists for the current package and
     * mode, and NOT_PRESENT otherwise.
     */
    private State getPublicationState(TWDownloadHelper.DownloadMode mode) {
        ContentPackagePublication cpp = ContentPackageHelper.mainPublicationForContentPackage(mContentPackageId, mode, getActivity());
        if (cpp != null) {
            return State.DOWNLOADED;
        }
        return State.NOT_PRESENT;
    }

    @Override
    public void onSupplementClicked(ContentPackagePublication supplement) {
        if (mListener != null) {
            mListener.onOpenSupplementClicked(supplement);
        }
    }

    @Override
    public void onSupplementClicked(ContentPackagePublication supplement, boolean openInIsolatedReader) {
        if (mListener != null) {
            mListener.onOpenSupplementClicked(supplement, openInIsolatedReader);
        }
    }

    @Override
    public void onContentPackageClicked(ContentPackage contentPackage) {
        if (mListener != null) {
            mListener.onContentPackageClicked(contentPackage);
        }
    }

    @Override
    public void onSpecialContentPackageClicked(ContentPackage contentPackage) {
        if (mListener != null) {
            mListener.onSpecialContentPackageClicked(contentPackage);
        }
    }

    @Override
    public void onSpecialContentPackagePriceClicked(ContentPackage contentPackage) {
        if (mListener != null) {
            mListener.onSpecialContentPackagePriceClicked(contentPackage);
        }
    }

    /**
     * The private helpers below each guard against a null listener before calling the matching
     * listener method.
     */
    private void homeClicked() {
        if (mListener != null) {
            mListener.onHomeClicked();
        }
    }

    private void archiveClicked() {
        if (mListener != null) {
            mListener.onArchiveClicked();
        }
    }

    private void regionClicked() {
        if (mListener != null) {
            mListener.onRegioClicked();
        }
    }

    private void settingsClicked() {
        if (mListener != null) {
            mListener.onSettingsClicked();
        }
    }

    private void replicaClicked() {
        if (mListener != null) {
            mListener.onReplicaClicked();
        }
    }

    private void nextGenClicked() {
        if (mListener != null) {
            mListener.onNextGenClicked();
        }
    }

    private void urlClicked(String url) {
        if (mListener != null) {
            mListener.onUrlClicked(url);
        }
    }

    private void appClicked(String url) {
        if (mListener != null) {
            mListener.onAppClicked(url);
        }
    }

    private void publicationPageIdClicked(int publicationPageId) {
        if (mListener != null) {
            mListener.onPublicationPageIdClicked(publicationPageId);
        }
    }
}
