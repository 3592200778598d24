package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.model.TWNonExpiredShelfPublicationObject;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationExtendedForNonExpiredShelf;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.service.CoverDownloadService;

import de.greenrobot.dao.query.QueryBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PublicationHelper {

    private static final String TAG = "PublicationHelper";

    /**
     * Retrieve a publication from the database for a given publicationID
     *
     * @param publicationId The ID of the publication to retrieve
     * @return A {@link ContentPackagePublication} object representing the
     * publication or null if none are found.
     */
    public static ContentPackagePublication publicationForPublicationId(long publicationId, Context context) {
        ContentPackagePublication publication = null;
        try {
            TWApplication application = (TWApplication) context.getApplicationContext();
            // greenDAO unique() returns null for no match and throws for several. Both that and
            // any other failure end as null here.
            publication = application.daoSession.getContentPackagePublicationDao()
                    .queryBuilder().where(ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)).unique();
        } catch (Exception e) {
            // Do Nothing.
        }
        return publication;
    }

    /**
     * Retrieve a publication from the database for a given contentPackageID
     *
     * @param contentPackageId The ID of content package to which the publication is assigned
     * @return A {@link ContentPackagePublication} object representing the
     * publication or null if none are found.
     */
    public static ContentPackagePublication publicationForContentPackageId(long contentPackageId, Context context) {
        ContentPackagePublication publication = null;
        try {
            TWApplication application = (TWApplication) context.getApplicationContext();
            // Same rule as publicationForPublicationId: no match, several matches or any failure
            // all give null.
            publication = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId)).unique();
        } catch (Exception e) {
            // Do Nothing.
        }
        return publication;
    }

    /**
     * Returns the folder on the file system holding the files of a publication.
     *
     * @param publicationId the publication ID
     * @return the publication directory
     */
    public static File publicationFilePathForPublicationID(int publicationId, Context context) {
        File baseDirectory = FileLocationHelper.minolixBaseDirectory(context);
        // For example, ID 42 maps to a folder named "publication_42" under the base directory.
        return new File(baseDirectory, "publication_" + publicationId);
    }

    /**
     * Obtains the named, non tablet-optimized publications of a content package, leaving out
     * some editions depending on fromTO (the main publication is left out if fromTO is false).
     *
     * @param fromTO whether the caller comes from the tablet-optimized view
     * @return the matching publications in the content package's order
     */
    public static ArrayList<ContentPackagePublication> supplementPublicationsForContentPackage(final ContentPackage contentPackage, final boolean fromTO) {

        List<ContentPackagePublication> allPublications = contentPackage.getPublications();

        ArrayList<ContentPackagePublication> supPublications = new ArrayList<ContentPackagePublication>();

        for (ContentPackagePublication pub : allPublications) {
            // Tablet-optimized entries are skipped by an exact, case-sensitive format match.
            // Publications with a null name are never returned.
            if (pub.getPublicationTitleFormat().equals("TabletOptimized")) continue;

            if (pub.getPublicationName() != null) {
                if (fromTO) {
                    // From the tablet-optimized view, these three names are left out.
                    if (!pub.getPublicationName().equals("DS2") &&
                            !pub.getPublicationName().equals("De Standaard") &&
                            !pub.getPublicationName().equals("Regionaal"))
                        supPublications.add(pub);
                } else {
                    // Otherwise "DS2" and any publication whose type is main, in any letter case,
                    // are left out.
                    if (!pub.getPublicationName().equals("DS2") && !pub.getPublicationType().equalsIgnoreCase("main"))
                        supPublications.add(pub);
                }
            }
        }

        return supPublications;
    }


    public static List<ContentPackagePublication> getAllPdfSupplementsForContentPackageId(final long contentPackageId, final Context context) {
        List<ContentPackagePublication> finalList = new ArrayList<>();

        List<ContentPackagePublication> results = getAllPdfPublicationsForContentPackageIdIncludingOthersWithShelfDate(contentPackageId, context);

        //Remove the main publications
        if (results != null) {
            for (ContentPackagePublication cpb : results) {
                // Position 1 is treated as the main publication. Any borrowed supplement that also
                // sits at position 1 in its own package is dropped as well.
                if (cpb.getPublicationPosition() != 1) {
                    finalList.add(cpb);
                }
            }
        }

        return finalList;
    }



    /**
     * Own-package replica publications come first, ordered by position, followed by same-named
     * supplements from other packages, newest first. Positions of the second group come from their
     * own packages, so they can repeat positions of the first group.
     */
    private static List<ContentPackagePublication> getAllPdfPublicationsForContentPackageIdIncludingOthersWithShelfDate(final long contentPackageId, final Context context) {
        TWApplication appData = ((TWApplication) context.getApplicationContext());
        List<ContentPackagePublication> publications = appData.daoSession.getContentPackagePublicationDao()
                .queryBuilder()
                .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                        ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context))
                )
                .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition)
                .list();

        List<ContentPackagePublication> additionalPublications = getAllPdfSupplementsWithValidShelfDateFromOtherDownloadedPublicationsWithinTheSameRegionForNonAdditionalPackages(contentPackageId, context);

        if (additionalPublications != null) {
            if (publications == null) {
                publications = additionalPublications;
            } else {
                // Appends to the list the query returned, so the own-package order stays ahead of
                // the borrowed supplements.
                publications.addAll(additionalPublications);
            }
        }

        return publications;
    }

    /**
     * Collects "Supplement" publications from other packages that are downloaded, have a valid
     * shelf date and share the current package's name, sorted newest first. Returns null when the
     * context is null, when the current package is itself an additional package, when it is not in
     * the database, or when any step throws.
     */
    public static List<ContentPackagePublication> getAllPdfSupplementsWithValidShelfDateFromOtherDownloadedPublicationsWithinTheSameRegionForNonAdditionalPackages(final long contentPackageId, final Context context) {

        try {

            if (context != null) {

                final TWApplication appData = ((TWApplication) context.getApplicationContext());


                List<ContentPackage> additionalContentPackages = null;

                if(TWAppManager.isSupportedProductLogicEnabledForExtraPublications(context)){
                    additionalContentPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackagesForSupportedProductsLogic((context));
                } else {
                    additionalContentPackages = ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(context);
                }

                // If the current package is an additional package, return null.
                if (additionalContentPackages != null) {
                    for (ContentPackage possibleMatchingCP : additionalContentPackages) {
                        // An additional package never borrows supplements from others, so callers
                        // get null, the same as "none found".
                        if (possibleMatchingCP.getContentPackageID() == contentPackageId) {
                            // if the current package ID matches one of the additional ones, ignore it!
                            return null;
                        }
                    }
                }


                List<ContentPackage> allPackages = appData.daoSession.getContentPackageDao().queryBuilder().list();

                if(allPackages == null){
                    return null;
                }

                ContentPackage currentPackage = null;

                // First find the package with this ID
                for (ContentPackage cp : allPackages) {
                    if (cp.getContentPackageID() == contentPackageId) {
                        currentPackage = cp;
                    }
                }

                // If we don't find it in the list of packages that we have, something is wrong.  Return null.
                if (currentPackage == null) {
                    return null;
                }

                // Now fetch all supplements belonging to other packages.
                List<ContentPackagePublication> foundPublications = appData.daoSession.getContentPackagePublicationDao().queryBuilder().where(
                        ContentPackagePublicationDao.Properties.ContentPackageID.notEq(contentPackageId),
                        ContentPackagePublicationDao.Properties.PublicationType.eq("Supplement")).list();


                List<ContentPackagePublication> validPublications = new ArrayList<ContentPackagePublication>();

                for (ContentPackagePublication pub : foundPublications) {
                    // If it has a valid shelf date, it should be added.
                    if (pub.hasValidShelfDate()) {
                        // check if the contentpackage to which it belongs is downloaded
                        ContentPackage matchingPackage = null;
                        for (ContentPackage cp : allPackages) {
                            // Only downloaded packages count. With duplicate IDs the last
                            // downloaded match wins, as the loop does not break.
                            if (cp.getContentPackageID() == pub.getContentPackageID() && Boolean.TRUE.equals(cp.getContentPackageDownloaded())) {
                                matchingPackage = cp;
                            }
                        }
                        if (matchingPackage != null) {
                            // Packages are matched by name, not ID, so supplements from earlier
                            // downloaded issues with the same package name carry over to this one.
                            // A package with a null name makes this throw, which ends in the null
                            // return below.
                            if (matchingPackage.getContentPackageName().equals(currentPackage.getContentPackageName())) {
                                // If its package is downloaded and has the same name, add it to the valid list.
                                validPublications.add(pub);
                            }
                        }
                    }
                }

                // Now sort them by contentpackage publication date, newest first.
                Collections.sort(validPublications, new Comparator<ContentPackagePublication>() {
                    @Override
                    public int compare(ContentPackagePublication cpb1, ContentPackagePublication cpb2) {
                        // Sorts by the owning package's publication date, newest first. A null
                        // package or date throws, and the whole call then returns null.
                        return cpb2.getContentPackage().getContentPackagePublicationDate().compareTo(cpb1.getContentPackage().getContentPackagePublicationDate());
                    }
                });

                return validPublications;
            }

        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Counts unread, non-optional, non-main replica publications of the package plus matching
     * borrowed supplements. Returns 0 for a null context.
     */
    public static int getUnreadAndNonOptionalSupplementsForContentPackageId(final long contentPackageId, final Context context) {

        int unreadMandatorySupplementCount = 0;

        if (context != null) {
            final TWApplication appData = ((TWApplication) context.getApplicationContext());
            List<ContentPackagePublication> publications = appData.daoSession.getContentPackagePublicationDao()
                    .queryBuilder()
                    .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                            ContentPackagePublicationDao.Properties.Optional.eq(false),
                            ContentPackagePublicationDao.Properties.Read.eq(false),
                            ContentPackagePublicationDao.Properties.PublicationType.notEq("Main"),
                            ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context))
                    )
                    .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition)
                    .list();

            List<ContentPackagePublication> otherPublications = getAllPdfSupplementsWithValidShelfDateFromOtherDownloadedPublicationsWithinTheSameRegionForNonAdditionalPackages(contentPackageId, context);

            // Borrowed supplements are counted only when the own-package query returned a list.
            // They are filtered here because the helper does not filter on optional or read.
            if (publications != null && otherPublications != null) {
                for (ContentPackagePublication publication : otherPublications) {
                    if (!publication.getOptional() && !publication.getRead()) {
                        unreadMandatorySupplementCount++;
                    }
                }
            }

            // The total is the own-package unread mandatory count plus the borrowed ones. For
            // example, 2 own and 1 borrowed give 3.
            unreadMandatorySupplementCount += (publications != null ? publications.size() : 0);

        }

        return unreadMandatorySupplementCount;
    }

    /**
     * Gets the list of unread, non-optional supplements for a package
     */
    public static List<ContentPackagePublication> getListOfUnreadAndNonOptionalSupplementsForContentPackageId(final long contentPackageId, final Context context) {

        List<ContentPackagePublication> allPublications = new ArrayList<>();

        if (context != null) {
            final TWApplication appData = ((TWApplication) context.getApplicationContext());
            List<ContentPackagePublication> publications = appData.daoSession.getContentPackagePublicationDao()
                    .queryBuilder()
                    .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                            ContentPackagePublicationDao.Properties.Optional.eq(false),
                            ContentPackagePublicationDao.Properties.Read.eq(false),
                            ContentPackagePublicationDao.Properties.PublicationType.notEq("Main"),
                            ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context))
                    )
                    .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition)
                    .list();

            // Own-package publications come first in position order, followed by borrowed ones
            // newest first.
            if (publications != null) {
                allPublications.addAll(publications);
            }

            List<ContentPackagePublication> otherPublications = getAllPdfSupplementsWithValidShelfDateFromOtherDownloadedPublicationsWithinTheSameRegionForNonAdditionalPackages(contentPackageId, context);

            if (otherPublications != null) {
                for (ContentPackagePublication publication : otherPublications) {
                    if (!publication.getOptional() && !publication.getRead()) {
                        allPublications.add(publication);
                    }
                }
            }
        }

        return allPublications;
    }

    /**
     * Same as the unread, non-optional list, except optional publications are kept as well.
     */
    public static List<ContentPackagePublication> getListOfUnreadSupplementsForContentPackageId(final long contentPackageId, final Context context) {

        List<ContentPackagePublication> allPublications = new ArrayList<>();

        if (context != null) {
            final TWApplication appData = ((TWApplication) context.getApplicationContext());
            List<ContentPackagePublication> publications = appData.daoSession.getContentPackagePublicationDao()
                    .queryBuilder()
                    .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId),
                            ContentPackagePublicationDao.Properties.Read.eq(false),
                            ContentPackagePublicationDao.Properties.PublicationType.notEq("Main"),
                            ContentPackagePublicationDao.Properties.PublicationTitleFormat.like(TWAppManager.getReplicaPublicationTitleFormat(context))
                    )
                    .orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition)
                    .list();

            if (publications != null) {
                allPublications.addAll(publications);
            }

            List<ContentPackagePublication> otherPublications = getAllPdfSupplementsWithValidShelfDateFromOtherDownloadedPublicationsWithinTheSameRegionForNonAdditionalPackages(contentPackageId, context);

            if (otherPublications != null) {
                for (ContentPackagePublication publication : otherPublications) {
                    if (!publication.getRead()) {
                        allPublications.add(publication);
                    }
                }
            }
        }

        return allPublications;
    }

    /**
     * Checks if publications, other than the main are available for a given contentpackage
     *
     * @param contentPackageId the content package ID
     * @return true if they are, false if not
     */
    public static boolean supplementsAvailable(long contentPackageId, Context context) {
        List<ContentPackagePublication> results = getAllPdfSupplementsForContentPackageId(contentPackageId, context);
        // This also counts supplements borrowed from other downloaded packages, not only this
        // package's own.
        return results != null && results.size() > 0;
    }

    /**
     * Returns the publication of a content package with the given name
     *
     * @param contentPackage the content package
     * @param name           the publication name
     * @return the publication, or null if none matches
     */
    public static ContentPackagePublication publicationWithName(final ContentPackage contentPackage, final String name) {
        if (contentPackage == null) {
            return null;
        }
        List<ContentPackagePublication> publications = contentPackage.getPublications();
        for (ContentPackagePublication publication : publications) {
            // The first publication in the package's order with this name is returned.
            if (publication.getPublicationName() != null && publication.getPublicationName().equals(name)) {
                return publication;
            }
        }
        return null;
    }

    /**
     * Returns the next downloaded publication pub, based on its current position
     *
     * @param contentPackageId the associated content package
     * @param currentPosition  the position of the publication object to resolve
     * @return the ContentPackagePublication for the currentPosition + 1 if downloaded, null otherwise
     */
    public static ContentPackagePublication nextPublication(long contentPackageId, int currentPosition, Context context) {
        List<ContentPackagePublication> results = getAllPdfPublicationsForContentPackageIdIncludingOthersWithShelfDate(contentPackageId, context);
        // The first downloaded match in list order wins, so an own-package publication is chosen
        // over a borrowed supplement with the same position.
        for (ContentPackagePublication pub : results) {
            if (pub.getPublicationPosition() == currentPosition + 1 && Boolean.TRUE.equals(pub.getDownloaded())) {
                return pub;
            }
        }

        return null;
    }

    /**
     * Returns the previous downloaded publication pub, based on its current position
     *
     * @param contentPackageId the associated content package
     * @param currentPosition  the position of the publication object to resolve
     * @return the ContentPackagePublication for the currentPosition - 1 if downloaded, null otherwise
     */
    public static ContentPackagePublication previousPublication(long contentPackageId, int currentPosition, Context context) {
        List<ContentPackagePublication> results = getAllPdfPublicationsForContentPackageIdIncludingOthersWithShelfDate(contentPackageId, context);
        // Same rule as nextPublication, one position back.
        for (ContentPackagePublication pub : results) {
            if (pub.getPublicationPosition() == currentPosition - 1 && Boolean.TRUE.equals(pub.getDownloaded())) {
                return pub;
            }
        }
        return null;
    }

    /**
     * Based on a currentPosition, returns the total number of pages before current,
     * to be used to add a global page offset in the Viewer
     */
    public static int getNumberOfPagesBeforeCurrentPublication(long contentPackageId, int currentPosition, Context context) {
        List<ContentPackagePublication> results = getAllPdfPublicationsForContentPackageIdIncludingOthersWithShelfDate(contentPackageId, context);
        int numberOfPages = 0;
        for (ContentPackagePublication pub : results) {
            // Only downloaded publications before the current position add pages. With positions
            // 1, 2, 3 holding 12, 4 and 8 pages, all downloaded, position 3 gives 16. Borrowed
            // supplements with lower positions are included too.
            if (pub.getPublicationPosition() < currentPosition && Boolean.TRUE.equals(pub.getDownloaded())) {
                numberOfPages += pub.getNumberOfPages();
            }
        }
        return numberOfPages;
    }

    public static boolean toHomePublicationDownloaded(final Context context, int publicationId) {
        final TWApplication appData = ((TWApplication) context.getApplicationContext());
        ContentPackagePublication publication = appData.daoSession.getContentPackagePublicationDao()
                .queryBuilder()
                .where(
                        ContentPackagePublicationDao.Properties.PublicationTitleFormat.like("hometo"),
                        ContentPackagePublicationDao.Properties.PublicationID.eq(publicationId)
                )
                .unique();
        // A missing publication reads as not downloaded.
        return publication != null && Boolean.TRUE.equals(publication.getDownloaded());
    }

    /**
     * Retrieve a list of the PublicationPages not yet downloaded in the database for a given publicationID
     *
     * @param publicationID The ID of the publication
     * @return A {@link List} of {@link PublicationPage}s whose PDF is not downloaded.
     */
    public static List<PublicationPage> pagesNotDownloadedForPublicationID(long publicationID, Context context) {
        TWApplication appData = ((TWApplication) context.getApplicationContext());
        PublicationPageDao pagesDao = appData.daoSession.getPublicationPageDao();
        QueryBuilder<PublicationPage> qb = pagesDao.queryBuilder();
        List<PublicationPage> pages = qb.where(PublicationPageDao.Properties.PublicationID.eq(publicationID)).list();

        ArrayList<PublicationPage> notDownloadedPages = new ArrayList<PublicationPage>();

        for (PublicationPage page : pages) {
            // A null download flag counts as not downloaded.
            if (page.getPDFDownloaded() != null && page.getPDFDownloaded()) {
                continue;
            }
            notDownloadedPages.add(page);
        }

        return notDownloadedPages;
    }

    /**
     * Retrieve a list of all PublicationPages already downloaded in the database for a given publicationID
     *
     * @param publicationID The ID of the publication
     * @return A {@link List} of {@link PublicationPage}s whose PDF is downloaded.
     */
    public static List<PublicationPage> pagesDownloadedForPublicationID(long publicationID, Context context) {
        TWApplication appData = ((TWApplication) context.getApplicationContext());
        PublicationPageDao pagesDao = appData.daoSession.getPublicationPageDao();
        QueryBuilder<PublicationPage> qb = pagesDao.queryBuilder();
        // Only pages with PDFDownloaded stored as true are returned. Null flags are left out,
        // unlike the not-downloaded query, which includes them.
        List<PublicationPage> pages = qb.where(PublicationPageDao.Properties.PublicationID.eq(publicationID),
                PublicationPageDao.Properties.PDFDownloaded.eq(true)
        ).list();

        return pages;
    }



    /**
     * Retrieve the ContentPackagePublicationId of the TO publication of a given ContentPackage
     *
     * @param contentPackageId The ID of the ContentPackage
     * @return The publicationId for the TO Publication, or 0 if there is none
     */
    public static int getTabletOptimizedPublicationIdForContentPackage(Context context, int contentPackageId) {
        int contentPackagePublicationId = 0;
        TWApplication appData = ((TWApplication) context.getApplicationContext());

        List<ContentPackagePublication> publications = appData.daoSession.getContentPackagePublicationDao().queryBuilder().where(
                ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackageId)
        ).orderAsc(ContentPackagePublicationDao.Properties.PublicationPosition).list();

        for (ContentPackagePublication pub : publications) {
            boolean isMain = pub.getPublicationType().equalsIgnoreCase("main");
            // Both checks ignore case, unlike the exact "TabletOptimized" match in
            // supplementPublicationsForContentPackage.
            boolean isTO = pub.getPublicationTitleFormat().equalsIgnoreCase("tabletoptimized");

            if (isMain && isTO) {
                // The first main tablet-optimized publication by position wins. 0 stays the "none"
                // value.
                contentPackagePublicationId = (int) pub.getPublicationID();
                break;
            }
        }

        return contentPackagePublicationId;
    }


    /**
     * Returns the cover download URL of the thumbnail of a publication
     *
     * @param publication - The ContentPackagePublication for which we desire a thumbnail URL
     * @return the URL for the thumbnail
     */
    public static String getThumbnailUrlForPublication(ContentPackagePublication publication, Context context) {

        int thumbnailId = publication.getPublicationThumbnail();
        // The final true is passed on to the cover service unchanged.
        String imageDownloadUrl = CoverDownloadService.getCoverDownloadUrl(context, (int) publication.getContentPackageID(), thumbnailId, true);
        return imageDownloadUrl;
    }


    public static boolean isNewsPaper(ContentPackagePublication publication, Context context) {
        return (publication.getPublicationTitleFormat().toLowerCase().equalsIgnoreCase(TWAppManager.getReplicaPublicationTitleFormat(context)));
    }

    /**
     * Returns a ContentPackagePublicationExtendedForNonExpiredShelf based on a TWNonExpiredShelfPublicationObject
     */
    public static ContentPackagePublicationExtendedForNonExpiredShelf getContentPackagePublicationFromNonExpiredShelfPublicationObject(final TWNonExpiredShelfPublicationObject nonExpiredShelfPublicationObject) {
        ContentPackagePublicationExtendedForNonExpiredShelf nonExpiredShelfPub = new ContentPackagePublicationExtendedForNonExpiredShelf();
        nonExpiredShelfPub.setContentPackageID(nonExpiredShelfPublicationObject.contentPackageId);
        nonExpiredShelfPub.setPublicationID(nonExpiredShelfPublicationObject.publicationId);
        nonExpiredShelfPub.setPublicationName(nonExpiredShelfPublicationObject.publicationName);
        nonExpiredShelfPub.setPublicationType(nonExpiredShelfPublicationObject.publicationType);
        // The page ID is narrowed to int to fit the thumbnail field.
        nonExpiredShelfPub.setPublicationThumbnail((int) nonExpiredShelfPublicationObject.thumbnailPublicationPageId);
        nonExpiredShelfPub.setShelfDate(nonExpiredShelfPublicationObject.shelfDate);
        nonExpiredShelfPub.setPublicationDate(nonExpiredShelfPublicationObject.publicationDate);
        // Objects built this way always start as mandatory, not downloaded and unread. The flag
        // below marks them as not loaded from the database.
        nonExpiredShelfPub.setOptional(false);
        nonExpiredShelfPub.setDownloaded(false);
        nonExpiredShelfPub.setRead(false);
        nonExpiredShelfPub.setGeneratedFromNonExpiredShelfPublicationObject(true);

        return nonExpiredShelfPub;
    }


}
