/*
 * Exposes per-app settings as static getters, each of which reads one resource through the passed
 * Context's Resources on every call, with no caching and no default values. Most getters return
 * the raw bool, integer or string as stored. Two getters parse a string into an enum by trimming
 * and uppercasing it, one widens an integer to float, and the advert and brand API getters pass
 * their string through resolveApiPath. resolveApiPath keeps absolute http or https values and
 * otherwise joins the path onto the API URL from TWApiClient, falling back to the api_url string
 * resource. A missing resource makes the lookup throw Resources.NotFoundException rather than
 * return a fallback.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;

import com.ixtazo.twpublishing.R;

/**
 * The per-app settings. Each getter reads the resource of the same name from res/values/config.xml
 * (bool, integer or string), so an app variant changes its behaviour there. Advert and brand API
 * values without a scheme are paths under the stored API URL (see TWApiClient.getApiUrl).
 */
public class TWAppManager {
    /**
     * Like every getter in this class, this one resolves against the given Context's current
     * configuration. A value overridden in a qualified resource folder, for example a tablet-width
     * one, wins over res/values on a device that matches it.
     */
    public static boolean addShadownToHomeCover(Context context) {
        return context.getResources().getBoolean(R.bool.addShadownToHomeCover);
    }

    public static boolean allowReplicaUrl(Context context) {
        return context.getResources().getBoolean(R.bool.allowReplicaUrl);
    }

    public static boolean alwaysShowMultiDaySupplements(Context context) {
        return context.getResources().getBoolean(R.bool.alwaysShowMultiDaySupplements);
    }

    public static boolean analyticsV2Available(Context context) {
        return context.getResources().getBoolean(R.bool.analyticsV2Available);
    }

    public static boolean archiveHorsSeries(Context context) {
        return context.getResources().getBoolean(R.bool.archiveHorsSeries);
    }

    public static boolean canChoosePreferredReaderInSettings(Context context) {
        return context.getResources().getBoolean(R.bool.canChoosePreferredReaderInSettings);
    }

    public static boolean canOnlyDownloadMainReplica(Context context) {
        return context.getResources().getBoolean(R.bool.canOnlyDownloadMainReplica);
    }

    public static boolean canOnlyDownloadPreferredReaderVersion(Context context) {
        return context.getResources().getBoolean(R.bool.canOnlyDownloadPreferredReaderVersion);
    }

    public static boolean copyFilesFromCacheOnUpdate(Context context) {
        return context.getResources().getBoolean(R.bool.copyFilesFromCacheOnUpdate);
    }

    public static boolean deleteContentPackagesAfterUpdate(Context context) {
        return context.getResources().getBoolean(R.bool.deleteContentPackagesAfterUpdate);
    }

    public static boolean displaySupplementPubDate(Context context) {
        return context.getResources().getBoolean(R.bool.displaySupplementPubDate);
    }

    public static boolean doShowInAppSubscriptionImmediately(Context context) {
        return context.getResources().getBoolean(R.bool.doShowInAppSubscriptionImmediately);
    }

    public static boolean enableDataOnReplicaInterstitial(Context context) {
        return context.getResources().getBoolean(R.bool.enableDataOnReplicaInterstitial);
    }

    public static boolean enableGooglePlusSharing(Context context) {
        return context.getResources().getBoolean(R.bool.enableGooglePlusSharing);
    }

    public static boolean enableLoginForceFresh(Context context) {
        return context.getResources().getBoolean(R.bool.enableLoginForceFresh);
    }

    public static boolean enableNextgenSharing(Context context) {
        return context.getResources().getBoolean(R.bool.enableNextgenSharing);
    }

    public static boolean enableWhatsappSharing(Context context) {
        return context.getResources().getBoolean(R.bool.enableWhatsappSharing);
    }

    public static boolean filterOutArticleWithoutBody(Context context) {
        return context.getResources().getBoolean(R.bool.filterOutArticleWithoutBody);
    }

    public static boolean fontsizeInArticleEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.fontsizeInArticleEnabled);
    }

    public static boolean forceToNextgenAfterReplicaToNextgenUpgrade(Context context) {
        return context.getResources().getBoolean(R.bool.forceToNextgenAfterReplicaToNextgenUpgrade);
    }

    public static boolean forgetPasswordAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.forgetPasswordAvailable);
    }

    /**
     * Advert URL. A relative value becomes the API URL plus this path, so changing the stored API
     * URL moves the adverts with it. A full http or https value is used unchanged.
     */
    public static String getAdvertisePhoneBannerBottom(Context context) {
        return resolveApiPath(context, getString(context, R.string.getAdvertisePhoneBannerBottom));
    }

    public static String getAdvertisePhoneBannerTop(Context context) {
        return resolveApiPath(context, getString(context, R.string.getAdvertisePhoneBannerTop));
    }

    public static String getAdvertiseTabletBannerBottom(Context context) {
        return resolveApiPath(context, getString(context, R.string.getAdvertiseTabletBannerBottom));
    }

    /**
     * Resolved the same way as the other three banner getters. The resource keeps the lowercase t
     * of the method name, so the resource and the method must be renamed together.
     */
    public static String getAdvertisetabletBannerTop(Context context) {
        return resolveApiPath(context, getString(context, R.string.getAdvertisetabletBannerTop));
    }

    public static String getAfterCurrencySymbol(Context context) {
        return getString(context, R.string.getAfterCurrencySymbol);
    }

    /**
     * Returned exactly as stored in the resource, without trimming or validation.
     */
    public static String getAppId(Context context) {
        return getString(context, R.string.getAppId);
    }

    public static String getArchiveDateFont(Context context) {
        return getString(context, R.string.getArchiveDateFont);
    }

    public static String getArchiveDateFormat(Context context) {
        return getString(context, R.string.getArchiveDateFormat);
    }

    /**
     * The integer is passed through unchecked, so callers must cope with whatever style number the
     * variant sets. The same holds for the other integer style getters below.
     */
    public static int getArchiveStyle(Context context) {
        return context.getResources().getInteger(R.integer.getArchiveStyle);
    }

    public static String getBeforeCurrencySymbol(Context context) {
        return getString(context, R.string.getBeforeCurrencySymbol);
    }

    public static String getBillingPublicKey(Context context) {
        return getString(context, R.string.getBillingPublicKey);
    }

    public static String getBottomNavigationAdvertisementText(Context context) {
        return getString(context, R.string.getBottomNavigationAdvertisementText);
    }

    /**
     * Goes through resolveApiPath like the advert getters, so it may return an absolute URL or one
     * built on the stored API URL.
     */
    public static String getBrandProductMasterApi(Context context) {
        return resolveApiPath(context, getString(context, R.string.getBrandProductMasterApi));
    }

    public static int getCategoryStyle(Context context) {
        return context.getResources().getInteger(R.integer.getCategoryStyle);
    }

    public static int getChannelId(Context context) {
        return context.getResources().getInteger(R.integer.getChannelId);
    }

    public static String getDefaultLanguage(Context context) {
        return getString(context, R.string.getDefaultLanguage);
    }

    public static int getDefaultPhoneALBFontSizeIndex(Context context) {
        return context.getResources().getInteger(R.integer.getDefaultPhoneALBFontSizeIndex);
    }

    public static String getDefaultRegionName(Context context) {
        return getString(context, R.string.getDefaultRegionName);
    }

    public static int getDefaultTabletALBFontSizeIndex(Context context) {
        return context.getResources().getInteger(R.integer.getDefaultTabletALBFontSizeIndex);
    }

    /**
     * Reads a bool resource, not a string, even though the name starts with get.
     */
    public static boolean getDownloadIconWhite(Context context) {
        return context.getResources().getBoolean(R.bool.getDownloadIconWhite);
    }

    public static String getEnrichmentHorizontalPosition(Context context) {
        return getString(context, R.string.getEnrichmentHorizontalPosition);
    }

    public static String getEnrichmentVerticalPosition(Context context) {
        return getString(context, R.string.getEnrichmentVerticalPosition);
    }

    public static TWHomeScreenCoverTypeEnum getHomeScreenCoverType(Context context) {
        // The string is trimmed and uppercased before Enum.valueOf. For example, " landscape "
        // becomes "LANDSCAPE" and gives LANDSCAPE. Any text other than portrait or landscape makes
        // valueOf throw IllegalArgumentException.
        return TWHomeScreenCoverTypeEnum.valueOf(getString(context, R.string.getHomeScreenCoverType).trim().toUpperCase());
    }

    public static int getHomeStyle(Context context) {
        return context.getResources().getInteger(R.integer.getHomeStyle);
    }

    public static TWHorsSerieValidationEnum getHorsSerieValidation(Context context) {
        // Accepts inapp or both in any letter case, with surrounding spaces. Any other value
        // throws IllegalArgumentException from valueOf.
        return TWHorsSerieValidationEnum.valueOf(getString(context, R.string.getHorsSerieValidation).trim().toUpperCase());
    }

    public static float getImageViewerMaxZoomScale(Context context) {
        // The zoom scale is stored as an integer resource and cast to float, so only whole scales
        // can be configured. For example, 3 gives 3.0f.
        return (float) context.getResources().getInteger(R.integer.getImageViewerMaxZoomScale);
    }

    public static String getNewsAppPackageName(Context context) {
        return getString(context, R.string.getNewsAppPackageName);
    }

    public static int getNewspaperHeight(Context context) {
        // Raw integer from the resource. No unit or density conversion is applied here; the same
        // holds for getNewspaperWidth.
        return context.getResources().getInteger(R.integer.getNewspaperHeight);
    }

    public static int getNewspaperWidth(Context context) {
        return context.getResources().getInteger(R.integer.getNewspaperWidth);
    }

    public static int getPreferredPhoneReadingPreference(Context context) {
        // Returned as the raw integer. Its meaning is decided by the callers, and it is not
        // checked against any range here.
        return context.getResources().getInteger(R.integer.getPreferredPhoneReadingPreference);
    }

    public static int getPreferredTabletReadingPreference(Context context) {
        return context.getResources().getInteger(R.integer.getPreferredTabletReadingPreference);
    }

    public static String getRegionPrefix(Context context) {
        return getString(context, R.string.getRegionPrefix);
    }

    public static String getReplicaPublicationTitleFormat(Context context) {
        return getString(context, R.string.getReplicaPublicationTitleFormat);
    }

    public static String getSideMenuProfileType(Context context) {
        return getString(context, R.string.getSideMenuProfileType);
    }

    /**
     * Reads a bool resource, as getUseDefaultDownloadToken does, despite the get prefix.
     */
    public static boolean getSubscriptionAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.getSubscriptionAvailable);
    }

    public static String getSubscriptionClientType(Context context) {
        return getString(context, R.string.getSubscriptionClientType);
    }

    public static int getSupplementsStyle(Context context) {
        return context.getResources().getInteger(R.integer.getSupplementsStyle);
    }

    public static String getTabletLandscapeReadingPref(Context context) {
        return getString(context, R.string.getTabletLandscapeReadingPref);
    }

    public static boolean getUseDefaultDownloadToken(Context context) {
        return context.getResources().getBoolean(R.bool.getUseDefaultDownloadToken);
    }

    public static boolean hasArchiveInDays(Context context) {
        return context.getResources().getBoolean(R.bool.hasArchiveInDays);
    }

    public static boolean hasCustomImageDisplayOrientation(Context context) {
        return context.getResources().getBoolean(R.bool.hasCustomImageDisplayOrientation);
    }

    public static boolean hasEuroSignBeforePrice(Context context) {
        return context.getResources().getBoolean(R.bool.hasEuroSignBeforePrice);
    }

    public static boolean hasPublicationZipV2(Context context) {
        return context.getResources().getBoolean(R.bool.hasPublicationZipV2);
    }

    public static boolean hasTabletOptimizedSharing(Context context) {
        return context.getResources().getBoolean(R.bool.hasTabletOptimizedSharing);
    }

    public static boolean hasXiti(Context context) {
        return context.getResources().getBoolean(R.bool.hasXiti);
    }

    public static boolean hideCPNameInDownloadEditionScreen(Context context) {
        return context.getResources().getBoolean(R.bool.hideCPNameInDownloadEditionScreen);
    }

    public static String inAppSubscriptionPrefix(Context context) {
        return getString(context, R.string.inAppSubscriptionPrefix);
    }

    public static boolean isAppStartPortrait(Context context) {
        return context.getResources().getBoolean(R.bool.isAppStartPortrait);
    }

    public static boolean isArchiveDateShowWeekday(Context context) {
        return context.getResources().getBoolean(R.bool.isArchiveDateShowWeekday);
    }

    public static boolean isArchiveDateUppercase(Context context) {
        return context.getResources().getBoolean(R.bool.isArchiveDateUppercase);
    }

    public static boolean isArticleLightboxOrientationLockedOnPhone(Context context) {
        return context.getResources().getBoolean(R.bool.isArticleLightboxOrientationLockedOnPhone);
    }

    public static boolean isBottomBarHidingEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.isBottomBarHidingEnabled);
    }

    public static boolean isGCMAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isGCMAvailable);
    }

    public static boolean isHorsSeriesEnabledOnPhone(Context context) {
        return context.getResources().getBoolean(R.bool.isHorsSeriesEnabledOnPhone);
    }

    public static boolean isInAppBillingAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isInAppBillingAvailable);
    }

    public static boolean isInAppSubscriptionAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isInAppSubscriptionAvailable);
    }

    public static boolean isIsolatedModeEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.isIsolatedModeEnabled);
    }

    public static boolean isLiveNewsvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isLiveNewsvailable);
    }

    public static boolean isMobileNextgenAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isMobileNextgenAvailable);
    }

    public static boolean isMultipleBrandProductApp(Context context) {
        return context.getResources().getBoolean(R.bool.isMultipleBrandProductApp);
    }

    public static boolean isNewsstandEnabledByConfig(Context context) {
        return context.getResources().getBoolean(R.bool.isNewsstandEnabledByConfig);
    }

    public static boolean isNextgenPreferredOnPhone(Context context) {
        return context.getResources().getBoolean(R.bool.isNextgenPreferredOnPhone);
    }

    public static boolean isNightEdition(Context context) {
        return context.getResources().getBoolean(R.bool.isNightEdition);
    }

    public static boolean isPdfSpreadAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isPdfSpreadAvailable);
    }

    public static boolean isRegioDropdownAvailableOnCover(Context context) {
        return context.getResources().getBoolean(R.bool.isRegioDropdownAvailableOnCover);
    }

    public static boolean isRegioDropdownHomeAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isRegioDropdownHomeAvailable);
    }

    public static boolean isReplicaCategoryUppercase(Context context) {
        return context.getResources().getBoolean(R.bool.isReplicaCategoryUppercase);
    }

    public static boolean isReplicaEnrichmentAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isReplicaEnrichmentAvailable);
    }

    public static boolean isReplicaSpreadSwitchButtonAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isReplicaSpreadSwitchButtonAvailable);
    }

    public static boolean isSettingsAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isSettingsAvailable);
    }

    public static boolean isShowCoverReadingPreferenceEnabledOnPhone(Context context) {
        return context.getResources().getBoolean(R.bool.isShowCoverReadingPreferenceEnabledOnPhone);
    }

    public static boolean isShowCoverReadingPreferenceEnabledOnTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isShowCoverReadingPreferenceEnabledOnTablet);
    }

    public static boolean isSideMenuLinksEnabledOnPhone(Context context) {
        return context.getResources().getBoolean(R.bool.isSideMenuLinksEnabledOnPhone);
    }

    public static boolean isSideMenuProfileLinksEnabledOnPhone(Context context) {
        return context.getResources().getBoolean(R.bool.isSideMenuProfileLinksEnabledOnPhone);
    }

    public static boolean isSideMenuProfilesEnabledOnPhone(Context context) {
        return context.getResources().getBoolean(R.bool.isSideMenuProfilesEnabledOnPhone);
    }

    public static boolean isSideMenuViewModeChooserEnabledOnPhone(Context context) {
        return context.getResources().getBoolean(R.bool.isSideMenuViewModeChooserEnabledOnPhone);
    }

    public static boolean isSubscriptionValidateEmail(Context context) {
        return context.getResources().getBoolean(R.bool.isSubscriptionValidateEmail);
    }

    public static boolean isSupplementBadgeCountsOptionalSupplementToo(Context context) {
        return context.getResources().getBoolean(R.bool.isSupplementBadgeCountsOptionalSupplementToo);
    }

    public static boolean isSupportedProductLogicEnabledForExtraPublications(Context context) {
        return context.getResources().getBoolean(R.bool.isSupportedProductLogicEnabledForExtraPublications);
    }

    public static boolean isTabletAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.isTabletAvailable);
    }

    public static boolean markMainPublicationAsDownloadedWhenWeDownloadASupplementInNonIsolatedMode(Context context) {
        return context.getResources().getBoolean(R.bool.markMainPublicationAsDownloadedWhenWeDownloadASupplementInNonIsolatedMode);
    }

    public static boolean nextgenInPortraiOnly(Context context) {
        return context.getResources().getBoolean(R.bool.nextgenInPortraiOnly);
    }

    public static int numberOfContentPackages(Context context) {
        // Returned as is. Zero or a negative count is not rejected here.
        return context.getResources().getInteger(R.integer.numberOfContentPackages);
    }

    public static boolean oneSubscriptionTypeAllAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.oneSubscriptionTypeAllAvailable);
    }

    public static boolean pdfArticleImagesAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.pdfArticleImagesAvailable);
    }

    public static boolean pdfMultipleArticlesAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.pdfMultipleArticlesAvailable);
    }

    public static boolean phoneCoverShowHeaderText(Context context) {
        return context.getResources().getBoolean(R.bool.phoneCoverShowHeaderText);
    }

    public static boolean phoneNewsupdatesAppLinkAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.phoneNewsupdatesAppLinkAvailable);
    }

    public static boolean sendXitiUserRef(Context context) {
        return context.getResources().getBoolean(R.bool.sendXitiUserRef);
    }

    public static boolean shareInArticleEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.shareInArticleEnabled);
    }

    public static boolean shouldForcePhoneReadingPreference(Context context) {
        return context.getResources().getBoolean(R.bool.shouldForcePhoneReadingPreference);
    }

    public static boolean shouldForceTabletReadingPreference(Context context) {
        return context.getResources().getBoolean(R.bool.shouldForceTabletReadingPreference);
    }

    public static boolean showArticlesForCurrentPageOnly(Context context) {
        return context.getResources().getBoolean(R.bool.showArticlesForCurrentPageOnly);
    }

    public static boolean showBottomNavCategories(Context context) {
        return context.getResources().getBoolean(R.bool.showBottomNavCategories);
    }

    public static boolean showCategoriesReader(Context context) {
        return context.getResources().getBoolean(R.bool.showCategoriesReader);
    }

    public static boolean showDailySupplementsInShelfSidemenu(Context context) {
        return context.getResources().getBoolean(R.bool.showDailySupplementsInShelfSidemenu);
    }

    public static boolean showDownloadedArticlesInMenu(Context context) {
        return context.getResources().getBoolean(R.bool.showDownloadedArticlesInMenu);
    }

    public static boolean showFreeDownloadsNumber(Context context) {
        return context.getResources().getBoolean(R.bool.showFreeDownloadsNumber);
    }

    public static boolean showFullImageViewerCaption(Context context) {
        return context.getResources().getBoolean(R.bool.showFullImageViewerCaption);
    }

    public static boolean showItalicMoreCategoryInTopNav(Context context) {
        return context.getResources().getBoolean(R.bool.showItalicMoreCategoryInTopNav);
    }

    public static boolean showNotExpiredOrDownloadedHorsSeries(Context context) {
        return context.getResources().getBoolean(R.bool.showNotExpiredOrDownloadedHorsSeries);
    }

    public static boolean showRegionAfterFirstStartup(Context context) {
        return context.getResources().getBoolean(R.bool.showRegionAfterFirstStartup);
    }

    public static boolean tabletCoverShowHeaderText(Context context) {
        return context.getResources().getBoolean(R.bool.tabletCoverShowHeaderText);
    }

    public static boolean useBlurOnKiosqueCover(Context context) {
        return context.getResources().getBoolean(R.bool.useBlurOnKiosqueCover);
    }

    public static boolean useColorFilterOnDefaultALBNavigationImages(Context context) {
        return context.getResources().getBoolean(R.bool.useColorFilterOnDefaultALBNavigationImages);
    }

    public static boolean useFirebase(Context context) {
        return context.getResources().getBoolean(R.bool.useFirebase);
    }

    public static boolean useNameAsLabel(Context context) {
        return context.getResources().getBoolean(R.bool.useNameAsLabel);
    }

    public static boolean useOFRHomeScreen(Context context) {
        return context.getResources().getBoolean(R.bool.useOFRHomeScreen);
    }

    public static boolean useUpperCaseSecondCategoryOnSideMenu(Context context) {
        return context.getResources().getBoolean(R.bool.useUpperCaseSecondCategoryOnSideMenu);
    }

    /**
     * Every string getter goes through this helper. Resources.getString throws
     * Resources.NotFoundException for an unknown id and returns the text with any styling removed.
     */
    private static String getString(Context context, int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * A value with a scheme is returned as is; a path (or an empty value) is appended to the stored
     * API URL, so it reaches the backend the app is set to.
     */
    private static String resolveApiPath(Context context, String value) {
        if (value.startsWith("http://") || value.startsWith("https://")) {
            return value;
        }
        // The stored URL is looked up on each call rather than kept in a field, so every resolved
        // path follows whatever URL is current at call time.
        String apiUrl = TWApiClient.getApiUrl(context);
        // When no API URL is stored, the api_url string resource is used as the base.
        if (apiUrl == null) {
            apiUrl = getString(context, R.string.api_url);
        }
        // Together with the leading-slash strip on the return line, this leaves exactly one slash
        // at the join.
        if (!apiUrl.endsWith("/")) {
            apiUrl = apiUrl + "/";
        }
        // Example: with base "X/api", the value "/ads/top" and the value "ads/top" both give
        // "X/api/ads/top". An empty value gives "X/api/".
        return apiUrl + (value.startsWith("/") ? value.substring(1) : value);
    }
}
