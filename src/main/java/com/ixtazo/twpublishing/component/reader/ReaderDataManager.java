package com.ixtazo.twpublishing.component.reader;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWKiosqueManager;
import com.ixtazo.twpublishing.api.TWNonExpiredShelfPublicationsManager;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.ui.hybrid.TWEnrichmentObject;
import com.ixtazo.twpublishing.ui.hybrid.TWEnrichmentObjects;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ReaderDataManager {

    /**
     * Lazily created by getInstance or initialize; both are synchronized on the class, so only one
     * instance is made.
     */
    private static ReaderDataManager sInstance;
    /**
     * Last publication returned by getContentPackagePublication, kept until a call asks for a
     * different publication ID; it becomes null when a lookup finds nothing, so the next call
     * searches again.
     */
    private ContentPackagePublication mContentPackagePublication;
    /**
     * Last package returned by getContentPackage, reused while the same package ID is requested;
     * getContentPackagePublication searches its publications first.
     */
    private ContentPackage mContentPackage;
    private List<PublicationPage> mPublicationPages;

    /**
     * Set only by initialize and cast to TWApplication in getContentPackage, so it must be the
     * application object; the page and package helpers also receive it.
     */
    private Context mContext;

    /**
     * Creates the instance on first use without a context; mContext stays null until initialize
     * runs.
     */
    public static synchronized ReaderDataManager getInstance() {
        if (sInstance == null) {
            sInstance = new ReaderDataManager();
        }
        return sInstance;
    }

    /**
     * Initialize this manager
     * Must be an instance of Application Context
     */
    public synchronized static void initialize(Context ctx) {
        // Rejects any context that is not the TWApplication object, because getContentPackage
        // casts mContext to it to reach the DAO session.
        if (!(ctx instanceof TWApplication)) {
            throw new IllegalArgumentException("Must be an istance of ApplicationContext");
        }

        if (sInstance == null) {
            sInstance = new ReaderDataManager();
        }

        // A later call replaces the context on the existing instance and keeps the cached package
        // and publication.
        sInstance.mContext = ctx;
    }

    /**
     * Returns one URI per page, in the order of the publication's page list; an unknown
     * publication gives an empty list.
     */
    public ArrayList<String> getPublicationPagesUris(long publicationId) {

        ContentPackagePublication populationlist = getInstance().getContentPackagePublication(publicationId);

        ArrayList<String> data = new ArrayList<String>();
        List<PublicationPage> pages = null;
        if (populationlist != null) {
            pages = populationlist.getPages();
            for (PublicationPage publicationPage : pages) {
                // Both IDs are narrowed from long to int before the path is built, so IDs above
                // Integer.MAX_VALUE would wrap.
                File pdfFile = PublicationPageHelper.pdfFilePathForPublicationPageID((int) populationlist.getPublicationID(),
                        (int) publicationPage.getPublicationPageID(), mContext);

                // The URI is added whether or not the file exists; the existence check only feeds
                // the debug log.
                data.add("file://" + pdfFile.getAbsolutePath());
                Log.d(ReaderDataManager.class.getSimpleName(), pdfFile.exists() + " " + pdfFile.getAbsolutePath());
            }
        }

        return data;
    }

    /**
     * Maps a zero-based page index to a JSONObject holding that page's enrichments and its
     * publication page ID. Pages with no enrichment get no entry, so callers must treat a missing
     * key as none. An unknown publication gives an empty map.
     */
    public Map<Integer, Object> getPublicationPagesEnrichment(long publicationId) {

        ContentPackagePublication populationlist = getInstance().getContentPackagePublication(publicationId);

        Map<Integer, Object> data = new HashMap<>();
        List<PublicationPage> pages = null;
        if (populationlist != null) {
            pages = populationlist.getPages();

            for (PublicationPage publicationPage : pages) {
               // Null entries in the page list are skipped instead of stopping the loop.
               if(publicationPage!=null){

                    // Map key start from zero
                   Integer key = publicationPage.getPageNumber() - 1;
                    ArrayList<TWEnrichmentObject> enrichments = new ArrayList<>();
                    // The three steps run in this order: content-level enrichments are collected,
                    // enrichments for single page content items are derived from them, and then
                    // the first list takes the rectangles of related ones that share a content
                    // item.
                    getPageContentEnrichment(enrichments, publicationPage);
                    ArrayList<TWEnrichmentObject> relatedEnrichments = getEnrichmentRelatedToContentItem(enrichments, publicationPage);
                    setPositionOfEnrichmentRelatedToContentItem(enrichments, relatedEnrichments);

                    if (enrichments != null && enrichments.size() > 0) {
                        TWEnrichmentObjects enrichmentObjects = new TWEnrichmentObjects();
                        enrichmentObjects.setEnrichments(enrichments);
                        enrichmentObjects.setPubPageId((int) publicationPage.getPublicationPageID());
                        Gson gson = new Gson();

                        String json = gson.toJson(enrichmentObjects);
                        try {
                            // The Gson output is parsed again as an org.json JSONObject so the map
                            // holds a structured object; a parse failure is logged and that page
                            // is left out.
                            JSONObject jsonOb = new JSONObject(json);
                            // Page number 1 is stored under key 0 and page number 5 under key 4.
                            data.put(key, jsonOb);

                        } catch (Exception e) {
                            Log.e("ContentValues", e.toString());
                        }
                    }
                }
            }
        }

        return data;
    }

    /**
     * Adds one enrichment for each page content that has at least one enrichment content item. The
     * enrichment uses the content's rectangle and a copy of all its items, and its item ID is that
     * of the first item. Contents with no items add nothing.
     */
    private void getPageContentEnrichment(ArrayList<TWEnrichmentObject> enrichments, PublicationPage publicationPage) {
        List<PublicationPageContent> contents = PublicationPageHelper.getPublicationPageContent(publicationPage.getPublicationPageID(), mContext);
        for (PublicationPageContent content : contents) {
            List<ContentItem> items = PublicationPageHelper.getEnrichmentContentItem(content.getContentID(), mContext);

            // Only the first item creates an enrichment; it carries all items of the content
            for (ContentItem item : items) {
                TWEnrichmentObject enrichment = new TWEnrichmentObject();
                enrichment.setPublicationPageContentItemId((int) item.getContentItemId());
                enrichment.setPublicationPageContentId(content.getContentID());
                ArrayList<ContentItem> contentItems = new ArrayList<>(items);
                enrichment.setContentItems(contentItems);
                enrichment.setStartX(content.getStartX());
                enrichment.setStartY(content.getStartY());
                enrichment.setWidth(content.getWidth());
                enrichment.setHeight(content.getHeight());
                enrichments.add(enrichment);
                break;
            }
        }
    }

    /**
     * Looks at the extra content items of each page content item, skipping items of type
     * ContentItemText. An item whose page content item ID matches an enrichment already in the
     * list is added to that enrichment if it is not there yet. Otherwise a new enrichment is built
     * with the page content item's own rectangle and returned in a separate list.
     */
    private ArrayList<TWEnrichmentObject> getEnrichmentRelatedToContentItem(ArrayList<TWEnrichmentObject> enrichments, PublicationPage publicationPage) {

        List<PublicationPageContentItem> pageContentItems = publicationPage.getPageContentItems();
        // Holds the content ID of the page content item last handled; it is set again before each
        // use.
        int pageContentId = 0;
        ArrayList<TWEnrichmentObject> relatedEnrichments = new ArrayList<>();
        for (PublicationPageContentItem item : pageContentItems) {
            int id = (int) item.getPublicationPageContentItemID();
            List<ContentItem> items = PublicationPageHelper.getExtraContentItemsForPublicationPageContentItemId(id, mContext);
            if (items != null && items.size() > 0) {
                for (ContentItem contentItem : items) {
                    if(!contentItem.getContentType().equals("ContentItemText")) {
                        pageContentId = item.getContentID();
                        TWEnrichmentObject enrichment = null;
                        boolean isVisited = false;
                        for (TWEnrichmentObject twEnrichmentObject : enrichments) {
                            // Compares with the item ID stored by getPageContentEnrichment, which
                            // is the first enrichment content item ID of a page content.
                            if (twEnrichmentObject.getPublicationPageContentItemId() == id) {
                                isVisited = true;
                                enrichment = twEnrichmentObject;
                                break;
                            }
                        }

                        if (!isVisited) {
                            boolean isExist = false;
                            enrichment = new TWEnrichmentObject();
                            enrichment.setStartX(item.getStartX());
                            enrichment.setStartY(item.getStartY());
                            enrichment.setWidth(item.getWidth());
                            enrichment.setHeight(item.getHeight());
                            enrichment.setPublicationPageContentItemId(id);
                            enrichment.setPublicationPageContentId(pageContentId);
                            ArrayList<ContentItem> last = new ArrayList<>();
                            last.add(contentItem);
                            enrichment.setContentItems(last);

                            // Any existing enrichment with exactly the same rectangle (all four
                            // values equal) also receives this item, unless it already has one
                            // with the same content item ID; so an item can end up both in the new
                            // enrichment and in an existing one.
                            for (TWEnrichmentObject twEnrichmentObject : enrichments) {
                                if (enrichment.getStartX() == twEnrichmentObject.getStartX() && enrichment.getStartY() == twEnrichmentObject.getStartY() &&
                                        enrichment.getHeight() == twEnrichmentObject.getHeight() && enrichment.getWidth() == twEnrichmentObject.getWidth()) {
                                    for (ContentItem contentItem1 : enrichment.getContentItems()) {
                                        isExist = false;
                                        for (ContentItem contentItem2 : twEnrichmentObject.getContentItems()) {
                                            if (contentItem2.getContentItemId() == contentItem1.getContentItemId()) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist) {
                                            twEnrichmentObject.getContentItems().add(contentItem1);
                                        }
                                    }
                                }
                            }

                            // The new enrichment goes only into the returned list, so a later item
                            // with the same page content item ID does not find it in the search
                            // above and builds another one.
                            relatedEnrichments.add(enrichment);
                        } else if (enrichment != null) {
                            ArrayList<ContentItem> items1 = enrichment.getContentItems();
                            // contains relies on ContentItem.equals, unlike the ID comparison used
                            // for the rectangle merge above.
                            if (!items1.contains(contentItem)) {
                                items1.add(contentItem);
                            }
                            enrichment.setContentItems(items1);
                        }
                    }
                }
            }
        }

        return relatedEnrichments;
    }

    /**
     * Gives an enrichment the rectangle of each related enrichment that shares an equal content
     * item; when several match, the last one in iteration order wins. Enrichments that share no
     * item keep their own rectangle.
     */
    private void setPositionOfEnrichmentRelatedToContentItem(ArrayList<TWEnrichmentObject> enrichments, ArrayList<TWEnrichmentObject> relatedEnrichments) {
        for (TWEnrichmentObject enrichment : enrichments) {
            for (TWEnrichmentObject relatedEnrichment : relatedEnrichments) {
                ArrayList<ContentItem> contentItems1 = enrichment.getContentItems();
                ArrayList<ContentItem> contentItems2 = relatedEnrichment.getContentItems();
                for (ContentItem contentItem1 : contentItems1) {
                    for (ContentItem contentItem2 : contentItems2) {
                        if (contentItem1.equals(contentItem2)) {
                            enrichment.setStartX(relatedEnrichment.getStartX());
                            enrichment.setStartY(relatedEnrichment.getStartY());
                            enrichment.setWidth(relatedEnrichment.getWidth());
                            enrichment.setHeight(relatedEnrichment.getHeight());
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the list index, not the page number, of the first page whose category equals the
     * given one, ignoring case; pages with a null category are skipped. -1 means there was no
     * match or the publication is unknown.
     */
    public int getPageIndexForCategory(long pubId, String category) {
        ContentPackagePublication currentPublication = getContentPackagePublication(pubId);


        if (currentPublication != null) {
            for (int i = 0; i < currentPublication.getPages().size(); i++) {
                String currentCategory = currentPublication.getPages().get(i).getPageCategory();

                if (currentCategory != null && currentCategory.equalsIgnoreCase(category)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * The package is queried again only when the cache is empty or holds another ID; if all three
     * sources return null, the cache stays null and the next call tries them again.
     */
    public synchronized ContentPackage getContentPackage(long contentPackageId) {

        if (mContentPackage == null || mContentPackage.getContentPackageID() != contentPackageId) {
            mContentPackage = ((TWApplication) mContext).daoSession.getContentPackageDao().queryBuilder()
                    .where(ContentPackageDao.Properties.ContentPackageID.eq(contentPackageId)).unique();
            // Falls back to the kiosk manager and then to the shelf of non-expired publications,
            // each tried only when the source before it gave null.
            mContentPackage = mContentPackage != null ? mContentPackage :
                    TWKiosqueManager.getInstance(mContext).getAsContentPackage(contentPackageId);
            mContentPackage = mContentPackage != null ? mContentPackage :
                    TWNonExpiredShelfPublicationsManager.getInstance(mContext).getAsContentPackage(contentPackageId);
        }

        return mContentPackage;
    }

    /**
     * Only the cached package is searched, so a publication from another package is found through
     * ContentPackageHelper instead; this method never changes the cached package.
     */
    public synchronized ContentPackagePublication getContentPackagePublication(long publicationId) {
        if (mContentPackagePublication == null || mContentPackagePublication.getPublicationID() != publicationId) {

            try {
                if (mContentPackage != null) {
                    List<ContentPackagePublication> publications = mContentPackage.getPublications();

                    for (ContentPackagePublication currentPublication : publications) {
                        if (currentPublication.getPublicationID() == publicationId) {
                            mContentPackagePublication = currentPublication;

                            return mContentPackagePublication;
                        }
                    }
                }
            } catch (Exception e) {
                // An exception here falls through to the helper lookup below.
                Log.e(ReaderDataManager.class.getSimpleName(), e.toString());
            }

            // Also reached when the cached package is null or has no match; the helper's result,
            // null included, replaces the cache.
            mContentPackagePublication = ContentPackageHelper.publicationForPublicationId(publicationId, mContext);
        }

        return mContentPackagePublication;
    }

    /**
     * Stores the page position on the publication and persists it with update(); an unknown
     * publication ID is ignored.
     */
    public synchronized void setLastPage(long publicationid, int publicationPagePosition) {
        ContentPackagePublication publicationlist = getContentPackagePublication(publicationid);
        if (publicationlist == null) {
            return;
        }
        publicationlist.setLastPage(publicationPagePosition);
        publicationlist.update();
    }

    /**
     * Never returns null: an unknown publication gives a new empty list.
     */
    public List<PublicationPage> getContentPackagePublicationPages(long publicationId) {
        ContentPackagePublication contentPackagePublication = getContentPackagePublication(publicationId);

        if (contentPackagePublication != null) {
            return contentPackagePublication.getPages();
        }

        return new ArrayList<>();
    }

    /**
     * Returns the first publication whose type is exactly "Main" (case-sensitive). It returns null
     * when there is none or the package cannot be found. This call can replace the cached package.
     */
    public synchronized ContentPackagePublication getMainContentPackagePublication(long contentPackageId) {
        ContentPackage currentContentPackage = getContentPackage(contentPackageId);
        if (currentContentPackage == null) {
            return null;
        }
        List<ContentPackagePublication> publications = currentContentPackage.getPublications();
        for (ContentPackagePublication pub : publications) {
            if (pub.getPublicationType().equals("Main")) {
                return pub;
            }
        }
        return null;
    }

    /**
     * A publication at position 1 is the main one; any other position counts as a supplement.
     */
    public synchronized boolean isSupplement(long publicationId) {
        ContentPackagePublication publication = getContentPackagePublication(publicationId);
        return publication.getPublicationPosition() != 1;
    }

    /**
     * 0 stands for an unknown publication.
     */
    public int getPublicationPosition(long publicationID) {
        ContentPackagePublication publication = getContentPackagePublication(publicationID);

        if (publication != null) {
            return publication.getPublicationPosition();
        }

        return 0;
    }

    /**
     * Returns the ID of the first publication at the given position in the package; 0 means the
     * package or the position was not found.
     */
    public long getPublicationId(long contentPackageId, int publicationPosition) {
        ContentPackage contentPackage = getContentPackage(contentPackageId);
        if (contentPackage == null) {
            return 0;
        }
        List<ContentPackagePublication> publications = contentPackage.getPublications();

        for (int i = 0; i < publications.size(); i++) {
            if (publications.get(i).getPublicationPosition() == publicationPosition) {
                return publications.get(i).getPublicationID();
            }
        }

        return 0;
    }
}
