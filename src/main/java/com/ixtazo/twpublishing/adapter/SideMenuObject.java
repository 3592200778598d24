package com.ixtazo.twpublishing.adapter;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;

import java.util.ArrayList;
import java.util.List;

/**
 * One side-menu row. Each public constructor fixes menuType, and the other fields only matter for
 * the type that constructor sets.
 */
public class SideMenuObject {

    public boolean openUrl;
    public List<ContentPackage> mContentPackages;
    public List<ContentPackage> mSpecialEditionContentPackage = new ArrayList<ContentPackage>();
    public String mTitle = null;
    public boolean isHeader;
    /**
     * -1 means no icon resource; only the quicklink and icon-text constructors set one.
     */
    public int mImage = -1;
    public boolean mDisabled = false;
    public boolean mChecked = false;
    public String mUrl = null;
    /**
     * Stays -1 unless the quicklink constructor sets a page id.
     */
    public int mPublicationPageId = -1;
    public Actions mAction = Actions.ACTION_NONE;
    public List<ContentPackagePublication> mSupplements = null;
    public List<Integer> mTextColor = null;
    public List<Integer> mBackgroundColor = null;
    public int mActiveSupplements = 0;
    public boolean isDownloaded;
    public MenuTypes menuType;
    public boolean mOpenPageInNextGen;
    public List<TWNonExpiredShelfPublicationObject> mNonExpiredShelfSupplements;

    /**
     * Types of different Menu displayed
     */
    public static enum MenuTypes {
        /* Header */
        MENU_TYPE_HEADER,
        /* Static Menu with icon */
        MENU_TYPE_ICON_TEXT,
        /* the supplement */
        MENU_TYPE_SUPPLEMENT,
        /* Menu from online website */
        MENU_TYPE_ONLINE,
        /* Quicklinks */
        MENU_TYPE_QUICKLINK,
        /* The "last editions" menu */
        MENU_TYPE_LAST_EDITIONS,
        /*The special supplement list*/
        MENU_TYPE_SPECIAL_EDITION;
    }

    /**
     * Every public constructor chains here before overriding the field defaults above.
     */
    private SideMenuObject() {
    }

    /**
     * A header row is disabled so it cannot be selected.
     */
    public SideMenuObject(String title) {
        this();
        this.mTitle = title;
        this.mDisabled = true;
        this.isHeader = true;
        menuType = MenuTypes.MENU_TYPE_HEADER;
    }

    /**
     * Online Tablet Menu Object
     *
     * @param title
     * @param appPackageName the url of the website
     * @param action
     */
    public SideMenuObject(String title, String appPackageName, Actions action) {
        this();
        this.mTitle = title;
        // The package-name argument is stored as the row's URL.
        this.mUrl = appPackageName;
        this.mAction = action;
        isDownloaded = true;
        menuType = MenuTypes.MENU_TYPE_ONLINE;
    }

    /**
     * Menu Object for Quicklinks
     *
     * @param title
     * @param publicationPageId  the page id for the quicklinks
     * @param textColor          the text color of the quicklinks
     * @param backgroundColor    the background color of the quicklinks
     */
    public SideMenuObject(String title,  int publicationPageId, List<Integer> textColor,
                          List<Integer> backgroundColor) {
        this();
        this.mTitle = title;
        this.mPublicationPageId = publicationPageId;
        this.mAction = Actions.ACTION_PUBLICATION_PAGE;
        this.mTextColor = textColor;
        this.mBackgroundColor = backgroundColor;
        mImage = R.drawable.menu_subcategory_icon;
        isDownloaded = true;
        menuType = MenuTypes.MENU_TYPE_QUICKLINK;
    }

    /**
     * Constructor used for the last editions
     *
     * @param title
     * @param lastFourEditions
     */
    public SideMenuObject(String title, List<ContentPackage> lastFourEditions) {
        // This row is marked both header and disabled, yet it carries the content packages to list
        // under it.
        this();
        this.mTitle = title;
        this.isHeader = true;
        this.mContentPackages = lastFourEditions;
        this.mDisabled = true;
        menuType = MenuTypes.MENU_TYPE_LAST_EDITIONS;
    }

    /**
     * Constructor for Supplements
     *
     * @param supplements            the list with supplements
     * @param activeSupplements      the number of active supplements
     * @param upcomingSupplementList the list of upcoming supplements
     */
    public SideMenuObject(final List<ContentPackagePublication> supplements,
                          final int activeSupplements, final List<TWNonExpiredShelfPublicationObject> upcomingSupplementList) {
        // No title is set; the row is described by its supplement lists and active count.
        this();
        this.mSupplements = supplements;
        this.mNonExpiredShelfSupplements = upcomingSupplementList;
        this.mActiveSupplements = activeSupplements;
        menuType = MenuTypes.MENU_TYPE_SUPPLEMENT;
    }

    /**
     * Constructor for Special Edition
     *
     * @param specialEdition            the list with special editions
     */
    public SideMenuObject(List<ContentPackage> specialEdition) {
        this();
        // Replaces the empty default list with the caller's list as given.
        this.mSpecialEditionContentPackage = specialEdition;
        menuType = MenuTypes.MENU_TYPE_SPECIAL_EDITION;
    }

    /**
     * Icon-text row. Unlike the other constructors, the caller decides whether it is enabled,
     * checked and downloaded.
     */
    public SideMenuObject(String title, int image, boolean checked, final boolean isDownloaded,
                          final boolean disabled,
                          Actions action) {
        this();
        this.mTitle = title;
        this.mImage = image;
        this.mChecked = checked;
        this.isDownloaded = isDownloaded;
        this.mAction = action;
        this.mDisabled = disabled;
        menuType = MenuTypes.MENU_TYPE_ICON_TEXT;
    }

    public enum Actions {
        ACTION_NONE, ACTION_TABLET, ACTION_PAPER, ACTION_URL, ACTION_PUBLICATION_PAGE, ACTION_APP

    }
}
