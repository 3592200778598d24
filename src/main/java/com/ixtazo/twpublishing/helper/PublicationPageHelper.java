/*
 * Looks up publication pages, the articles (PublicationPageContent rows) on them and the extra
 * content items tied to those articles, and builds the file paths for each page's preview,
 * thumbnail and PDF. Item lookups follow one chain: PublicationPageContentItem rows for a content,
 * then their ContentItemMapping rows, then the ContentItem rows. Some lookups catch failures or a
 * null context and return null. The rest let exceptions propagate, and a null context makes them
 * throw NullPointerException.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentItem;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static lookups over the DAO session held by TWApplication, plus path builders for
 * per-publication files under the minolix base directory. Every DAO lookup casts the application
 * context to TWApplication, so the context must come from that application.
 */
public class PublicationPageHelper {

	private static final String TAG = "PublicationPageHelper";
	
	/*
	 * Get candidate page for the given ID
	 */
	public static PublicationPage getPublicationPageForId(long pageID, Context context) {

		// Stays null both when no row has this PublicationPageID and when the cast or the query
		// throws, so callers cannot tell a missing page from a failed lookup except through the
		// log.
		PublicationPage publicationPage = null;
		try {
			TWApplication application = (TWApplication) context.getApplicationContext();
			PublicationPageDao dao = application.daoSession.getPublicationPageDao();
			publicationPage = dao.queryBuilder().where(PublicationPageDao.Properties.PublicationPageID.eq(pageID)).unique();
		} catch (Exception e) {
			Log.e(TAG, "Page lookup failed for page " + pageID, e);

		}
		return publicationPage;
	}

    /**
     * Return the preview file (of a page of a publication) in PNG format
     * @param publicationID
     * @param publicationPageID
     * @param context
     * @return
     */
	public static File previewFilePathForPublicationPageID(int publicationID, int publicationPageID, Context context) {
        // The File only names a path and nothing is created or checked on disk; for publication
        // 12, page 3 this is publication_12/preview_3.png under the base directory.
        File baseFile = FileLocationHelper.minolixBaseDirectory(context);
        File pubBaseFile = new File(baseFile, "publication_" + publicationID + "/preview_" + publicationPageID + ".png");
        return pubBaseFile;
    }

    /**
     * Return the pdf file (of a page of a publication) in PDF format
     * @param publicationID
     * @param publicationPageID
     * @param context
     * @return
     */
	public static File pdfFilePathForPublicationPageID(int publicationID, int publicationPageID, Context context) {
	    // Same folder as the preview; for publication 12, page 3 the name is
	    // publication_12/Pdf-3.pdf.
	    File baseFile = FileLocationHelper.minolixBaseDirectory(context);
	    File pubBaseFile = new File(baseFile, "publication_" + publicationID + "/Pdf-" + publicationPageID + ".pdf");
	    return pubBaseFile;
	}

    /**
     * Return the preview thumbnail file (of a page of a publication) in PNG format
     * @param publicationID
     * @param publicationPageID
     * @param context
     * @return
     */
    public static File previewThumbnailFilePathForPublicationPageID(int publicationID, int publicationPageID, Context context) {
        // For publication 12, page 3 this gives publication_12/preview_3_thumb.png, next to the
        // full-size preview.
        File baseFile = FileLocationHelper.minolixBaseDirectory(context);
        File pubBaseFile = new File(baseFile, "publication_" + publicationID + "/preview_" + publicationPageID + "_thumb.png");
        return pubBaseFile;
    }

    /**
     * Return the file of the publication repository directory
     * @param publicationID
     * @param context
     * @return
     */
	public static File publicationPath(int publicationID, Context context) {
		// The folder that the preview, thumbnail and PDF paths above sit in, returned without
		// creating it.
		File baseFile = FileLocationHelper.minolixBaseDirectory(context);

		File file = new File(baseFile, "publication_" + publicationID);
		return file;
	}

    /**
     * Return the list of articles refers to a page
     * @param publicationPage
     * @param context
     * @return
     */
	public static ArrayList<PublicationPageContent> getArticlesForPage(PublicationPage publicationPage, Context context) {
		// No try/catch here, so a null page, a null context or a query failure reaches the caller.
		TWApplication application = (TWApplication) context.getApplicationContext();
		PublicationPageContentDao dao = application.daoSession.getPublicationPageContentDao();
		// Rows are sorted by ContentID ascending and copied into a new ArrayList, which is the
		// declared return type.
		ArrayList<PublicationPageContent> publicationPageContentList = new ArrayList<>(dao.queryBuilder().where(
                PublicationPageContentDao.Properties.PublicationPageID.eq(publicationPage.getPublicationPageID())).orderAsc(
                PublicationPageContentDao.Properties.ContentID).list());
		return publicationPageContentList;
	}

    /**
     * Return the article named pageContentID related to a specific page
     * @param pageID
     * @param pageContentID
     * @param context
     * @return
     */
	public static PublicationPageContent getPublicationPageContent(int pageID, int pageContentID, Context context) {
		// Null is returned for a missing row and also for any exception, which is only logged.
		PublicationPageContent pageContent = null;
		try {
			TWApplication application = (TWApplication) context.getApplicationContext();
			PublicationPageContentDao dao = application.daoSession.getPublicationPageContentDao();
			// Both conditions must match, so the same ContentID on another page is not returned.
			pageContent = dao.queryBuilder().where(PublicationPageContentDao.Properties.PublicationPageID.eq(pageID),
                    PublicationPageContentDao.Properties.ContentID.eq(pageContentID)).unique();
		} catch (Exception e) {
			Log.e(TAG, "Page content lookup failed for page " + pageID + " content " + pageContentID, e);

		}
		return pageContent;
	}

    /**
     * Return the article of the publicationPage that contains the given coordinates, or null
     * @param x
     * @param y
     * @param publicationPage
     * @param context
     * @return
     */

	public static PublicationPageContent getArticleAtCoordinates(double x, double y, PublicationPage publicationPage, Context context) {
        PublicationPageContent pageContentSelected = null;
        if(context == null) {
            return null;
        } else {
            int newspaperWidth = TWAppManager.getNewspaperWidth(context);
            int newspaperHeight = TWAppManager.getNewspaperHeight(context);
            // The coordinates go into the query unchanged, so callers must pass them in the same
            // units as the stored START_X, START_Y, WIDTH and HEIGHT columns.
            double rescaledX = x ;
            double rescaledY = y;

            Log.e(TAG, "newspaperWidth " + newspaperWidth + " rescaledX " + rescaledX);
            Log.e(TAG, "newspaperHeight " + newspaperHeight + " rescaledY " + rescaledY);

            TWApplication application = (TWApplication) context.getApplicationContext();
            // Get Page Content associated with coordinates

            String whereClause = "WHERE "
                    + "PUBLICATION_ID = " + publicationPage.getPublicationID() + " AND "
                    + "PUBLICATION_PAGE_ID = " + publicationPage.getPublicationPageID() + " AND "
                    + "START_X < " + rescaledX + " AND "
                    + "START_Y < " + rescaledY + " AND "
                    + rescaledX + " < (START_X + WIDTH) AND "
                    + rescaledY + " < (START_Y + HEIGHT)";

            // All comparisons are strict, so a point exactly on an edge matches nothing; an
            // article with START_X 100 and WIDTH 200 matches only x strictly between 100 and 300.
            // The clause is passed whole as the WHERE part of the DAO's select with its values
            // already inlined, which is why it starts with WHERE and the argument array is null.
            try {
            	 PublicationPageContentDao dao = application.daoSession.getPublicationPageContentDao();
                List<PublicationPageContent> pageContents = dao.queryRaw(whereClause,(String[])null);
                Log.e(TAG, "articles found for coordinates --> " + pageContents.size());

                for (PublicationPageContent s : pageContents) {
                    Log.d(TAG, "x " + s.getStartX() + " y " + s.getStartY() + " width " + s.getWidth() + " height " + s.getHeight());
                }

                // With exactly two hits the narrower one wins: widths 300 and 120 select the
                // 120-wide article, and equal widths keep the first row. With one hit, or three or
                // more, the first row in query order is used.
                if (pageContents != null && pageContents.size() > 0) {
                    // If there are two articles at this point, pick the narrower one
                    if (pageContents.size() == 2 ) {
                        PublicationPageContent pageContent0 = pageContents.get(0);
                        PublicationPageContent pageContent1 = pageContents.get(1);
                        if (pageContent0.getWidth().intValue() <= pageContent1.getWidth().intValue()) {
                            pageContentSelected = pageContent0;
                        } else {
                            pageContentSelected = pageContent1;
                        }
                    } else {
                        // Otherwise get the first item of the array
                        pageContentSelected = pageContents.get(0);
                    }
                }
            } catch (SQLiteException sqlException) {
                // After an SQLiteException the selection stays null and null is returned; other
                // exceptions are not caught here.
                new TWApiException(sqlException.getMessage(), true);
            }
        }
        return pageContentSelected;
    }

    /**
     * A null context gives null rather than an empty list; otherwise every page-content-item row
     * with this ContentID is returned, from any page.
     */
    public static List<PublicationPageContentItem> getAllDrawableExtraContentForContentId(long contentId, Context context) {
        List<PublicationPageContentItem> pageContentItemList;
        if(context == null) {
            pageContentItemList = null;
        } else {
            TWApplication application = (TWApplication) context.getApplicationContext();
            PublicationPageContentItemDao dao = application.daoSession.getPublicationPageContentItemDao();
            pageContentItemList = dao.queryBuilder().where(PublicationPageContentItemDao.Properties.ContentID.eq(contentId)).list();
        }

        return  pageContentItemList;
    }



	/** 
	 * this function returns a list of ContentItems based on he publicationPageContentItemID 
	 * 
	 * @param publicationPageContentItemID
	 * @param context
	 * @return
	 */
	public static List<ContentItem> getExtraContentItemsForPublicationPageContentItemId(long publicationPageContentItemID, Context context) {

		// Null is returned only for a null context; otherwise the result is a list, empty when
		// nothing maps.
		List<ContentItem> extraContentItems = null;

		if (context == null) {
			extraContentItems = null;
		} else {

			TWApplication application = (TWApplication) context.getApplicationContext();
			ContentItemMappingDao dao = application.daoSession.getContentItemMappingDao();
			extraContentItems = new ArrayList<>();
			
			List<ContentItemMapping> contentItemMappings = dao.queryBuilder()
					.where(ContentItemMappingDao.Properties.PublicationPageContentItemID.eq(publicationPageContentItemID)).list();

			if (contentItemMappings != null) {
				ContentItem contentItem;
                ContentItemDao contentItemDao = application.daoSession.getContentItemDao();

				// Each mapping's ContentItemID is loaded by primary key; a mapping whose item no
				// longer exists is skipped, and repeated IDs are not collapsed.
				for (ContentItemMapping elem : contentItemMappings) {
					long contentItemID = elem.getContentItemID();
					contentItem = contentItemDao.load(contentItemID);
					if (contentItem != null) {
						extraContentItems.add(contentItem);
					}
				}
			}

		}

		return extraContentItems;
	}

    /**
     * Return the non-text content items related to a content, without duplicates,
     * followed by its image enrichment items.
     * @param contentID
     * @param contentType
     * @param context
     * @return
     */
    public static List<ContentItem> getExtraContentItemsForContentID(int contentID, String contentType, Context context) {

        // The contentType argument plays no part in the queries below; only contentID selects
        // rows.
        TWApplication application = (TWApplication) context.getApplicationContext();
        PublicationPageContentItemDao pageContentItemDao = application.daoSession.getPublicationPageContentItemDao();
        ContentItemMappingDao contentItemMappingDao = application.daoSession.getContentItemMappingDao();
        ContentItemDao contentItemDao = application.daoSession.getContentItemDao();

        // Page-content-item rows for this content on every page, each pointing to one ContentItem
        // and possibly to mapped ones.
        List<PublicationPageContentItem> pageContentItems = pageContentItemDao.queryBuilder().where(
                PublicationPageContentItemDao.Properties.ContentID.eq(contentID)).list();
        List<ContentItem> contentItems = new ArrayList<>();
        if (pageContentItems != null) {
            ContentItem contentItem;
            List<ContentItemMapping> itemsMapping = new ArrayList<>();
            long itemPageContentID;
            List<ContentItemMapping> contentItemMappings = null;

            for (PublicationPageContentItem item : pageContentItems) {
                itemPageContentID = item.getPublicationPageContentItemID();
                // The directly referenced item is fetched only when its type is not
                // ContentItemImage, so an image-typed reference yields null here and is left out.
                contentItem = contentItemDao.queryBuilder()
                        .where(ContentItemDao.Properties.ContentItemId.eq(item.getContentItemID()), ContentItemDao.Properties.ContentType.notEq("ContentItemImage")).unique();
                contentItemMappings = contentItemMappingDao.queryBuilder().where(ContentItemMappingDao.Properties.PublicationPageContentItemID.eq(itemPageContentID)).list();

                if (contentItemMappings != null) {
                    ContentItem contentJsItem;
                    for (ContentItemMapping mapping : contentItemMappings) {
                        long contentItemID = mapping.getContentItemID();
                        contentJsItem = contentItemDao.load(contentItemID);
                        if (contentJsItem != null) {
                            // Mapped items are filtered only for ContentItemText, so a mapped
                            // ContentItemImage is kept even though a directly referenced one is
                            // not. Duplicates are removed with List.contains, which compares with
                            // ContentItem.equals.
                            if (!contentJsItem.getContentType().equals("ContentItemText")) {
                                if (!contentItems.contains(contentJsItem)) {
                                    contentItems.add(contentJsItem);
                                }
                            }
                        }
                    }
                }

                // For each page item, its mapped items are added before the item itself: if item 7
                // (video) maps to 9 (text) and 11 (image), the list grows by 11 and then 7.
                if (contentItem != null) {
                    if (!contentItem.getContentType().equals("ContentItemText")) {
                        if (!contentItems.contains(contentItem)) {
                            contentItems.add(contentItem);
                        }
                    }
                }
            }
        }

        // Image enrichment items of the content come last, skipping any already present, so they
        // follow every page item's entries.
        List<ContentItem> contentItemsImageEnrichement = new ArrayList<ContentItem>();
        contentItemsImageEnrichement.addAll(contentItemDao.queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentID),
                        ContentItemDao.Properties.ContentType.eq("ContentItemImageEnrichment")).list());

        for (ContentItem contentItem : contentItemsImageEnrichement) {
            if (!contentItems.contains(contentItem))
                contentItems.add(contentItem);
        }

        return contentItems;
    }

    /**
     * Return the non-text content items related to a content on a given page, without duplicates,
     * followed by the image enrichment items of the content.
     * @param contentID
     * @param contentType
     * @param context
     * @param pageID
     * @return
     */
    public static List<ContentItem> getExtraContentItemsForContentID(int contentID, String contentType, Context context, long pageID) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        PublicationPageContentItemDao pageContentItemDao = application.daoSession.getPublicationPageContentItemDao();
        ContentItemMappingDao contentItemMappingDao = application.daoSession.getContentItemMappingDao();
        ContentItemDao contentItemDao = application.daoSession.getContentItemDao();

        // Same walk as the overload above, but the page-content-item rows are limited to the given
        // page.
        List<PublicationPageContentItem> pageContentItems = pageContentItemDao.queryBuilder().where(
                PublicationPageContentItemDao.Properties.ContentID.eq(contentID),
                PublicationPageContentItemDao.Properties.PublicationPageID.eq(pageID)).list();
        List<ContentItem> contentItems = new ArrayList<>();
        if (pageContentItems != null) {
            ContentItem contentItem;
            List<ContentItemMapping> itemsMapping = new ArrayList<>();
            long itemPageContentID;
            List<ContentItemMapping> contentItemMappings = null;

            for (PublicationPageContentItem item : pageContentItems) {
                itemPageContentID = item.getPublicationPageContentItemID();
                contentItem = contentItemDao.queryBuilder()
                        .where(ContentItemDao.Properties.ContentItemId.eq(item.getContentItemID()), ContentItemDao.Properties.ContentType.notEq("ContentItemImage")).unique();
                contentItemMappings = contentItemMappingDao.queryBuilder().where(ContentItemMappingDao.Properties.PublicationPageContentItemID.eq(itemPageContentID)).list();

                if (contentItemMappings != null) {
                    ContentItem contentJsItem;
                    for (ContentItemMapping mapping : contentItemMappings) {
                        long contentItemID = mapping.getContentItemID();
                        contentJsItem = contentItemDao.load(contentItemID);
                        if (contentJsItem != null) {
                            if (!contentJsItem.getContentType().equals("ContentItemText")) {
                                if (!contentItems.contains(contentJsItem)) {
                                    contentItems.add(contentJsItem);
                                }
                            }
                        }
                    }
                }

                if (contentItem != null) {
                    if (!contentItem.getContentType().equals("ContentItemText")) {
                        if (!contentItems.contains(contentItem)) {
                            contentItems.add(contentItem);
                        }
                    }
                }
            }
        }

        // The enrichment query is keyed by ContentID only, so these items are added whatever
        // pageID was given.
        List<ContentItem> contentItemsImageEnrichement = new ArrayList<ContentItem>();
        contentItemsImageEnrichement.addAll(contentItemDao.queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentID),
                        ContentItemDao.Properties.ContentType.eq("ContentItemImageEnrichment")).list());

        for (ContentItem contentItem : contentItemsImageEnrichement) {
            if (!contentItems.contains(contentItem))
                contentItems.add(contentItem);
        }

        return contentItems;
    }
    
    /**
     * Returns items of three types (image enrichment, ad/url and video/url) in query order, with
     * no filtering for duplicates.
     */
    public static List<ContentItem> getEnrichmentContentItem(int contentID, Context context) {

        TWApplication application = (TWApplication) context.getApplicationContext();
        ContentItemDao contentItemDao = application.daoSession.getContentItemDao();
        
        List<ContentItem> list = contentItemDao.queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentID),
                        ContentItemDao.Properties.ContentType.in("ContentItemImageEnrichment","ad/url","video/url")).list();


        return list;
    }

    /**
     * Same rows as getArticlesForPage, but keyed by a raw page ID, with no ordering and without
     * copying the list.
     */
    public static List<PublicationPageContent> getPublicationPageContent(long publicationPageID, Context context) {
        TWApplication application = (TWApplication) context.getApplicationContext();
        PublicationPageContentDao pageContentDao = application.daoSession.getPublicationPageContentDao();
        List<PublicationPageContent> pageContent = pageContentDao.queryBuilder().where(PublicationPageContentDao.Properties.PublicationPageID.eq(publicationPageID)).list();

        return pageContent;
    }

}
