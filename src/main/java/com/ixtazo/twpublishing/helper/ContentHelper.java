package com.ixtazo.twpublishing.helper;

import android.content.Context;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * ArticleContent helper class to extract content items out of their database entities.
 *
 */
public class ContentHelper {

    /**
     * Get the content item of type <code>ContentItemText</code> for the given <code>contentID</code>.
     */
    static public ContentItem getTextContentItem(int contentID, Context context) {
        // The application context must be a TWApplication or this cast throws; a null context also
        // fails here, unlike the null-checked lookups below.
        TWApplication application = (TWApplication) context.getApplicationContext();
        // limit(1) keeps unique() from failing when several text items share this ContentID, but
        // which one is returned is not ordered. Returns null when none matches.
        return application.daoSession.getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentID), ContentItemDao.Properties.ContentType.eq("ContentItemText"))
                .limit(1).unique();
    }

    /**
     * Get the content item of type <code>ContentItemImage</code> for the given <code>contentID</code>.
     */
    static public ContentItem getImageContentItem(int contentID, Context context) {
        TWApplication application = (TWApplication) context.getApplicationContext();
        return application.daoSession.getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentID), ContentItemDao.Properties.ContentType.eq("ContentItemImage"))
                .limit(1).unique();
    }

    /**
     * Returns all content items for the given contentId. If contentType is a non-null String the result set is limited to this type of article.
     *
     * @param contentId   The id for the root content
     * @param contentType The type to filter or 'null' to receive all results
     * @param context     Application context to fetch the results from the database
     * @return An (optionally empty) list with content items
     */
    static public List<ContentItem> getContentItemsForContentType(int contentId, String contentType, Context context) {
        final TWApplication application = (TWApplication) context.getApplicationContext();
        final ContentItemDao contentItemDao = application.daoSession.getContentItemDao();
        final List<ContentItem> filteredContentItems = new ArrayList<ContentItem>();

        // Type filtering happens in memory and ignores case, so it can match rows that the exact
        // SQL type comparisons in the other lookups would miss.
        final List<ContentItem> contentItems = contentItemDao.queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentId))
                .list();

        if (contentItems != null) {
            for (ContentItem ci : contentItems) {
                // A null contentType keeps every item; an item whose own type is null never
                // matches a non-null filter.
                if (contentType == null || (contentType != null && contentType.equalsIgnoreCase(ci.getContentType()))) {
                    filteredContentItems.add(ci);
                }
            }
        }

        // Always a new list, empty when nothing matched, never null.
        return filteredContentItems;
    }

    /**
     * Returns a list of image content items for a given parent contentId or null if no context is given.
     */
    static public List<ContentItem> getImageContentItems(int contentId, Context context) {
        // Stays null when no context is given, so callers must check for null rather than for an
        // empty list.
        List<ContentItem> contentItems = null;
        if (context != null) {
            TWApplication application = (TWApplication) context.getApplicationContext();
            contentItems = application.daoSession.getContentItemDao().queryBuilder()
                    .where(ContentItemDao.Properties.ContentID.eq(contentId), ContentItemDao.Properties.ContentType.eq("ContentItemImage"))
                    .list();
        }
        return contentItems;
    }

    /**
     * Get the content item of type <code>ContentItemAuthorText</code> for the given <code>contentID</code>.
     */
    static public ContentItem getAuthorContentItem(int contentID, Context context) {
        TWApplication application = (TWApplication) context.getApplicationContext();
        return application.daoSession.getContentItemDao().queryBuilder()
                .where(ContentItemDao.Properties.ContentID.eq(contentID), ContentItemDao.Properties.ContentType.eq("ContentItemAuthorText"))
                .limit(1).unique();
    }

    /**
     * Get the content for the given <code>contentID</code>.
     */
    static public Content getContentForContentID(int contentID, Context context) {
        TWApplication application = (TWApplication) context.getApplicationContext();
        return application.daoSession.getContentDao().queryBuilder()
                .where(ContentDao.Properties.ContentID.eq(contentID))
                .limit(1).unique();
    }

    /**
     * Get the content for the given <code>page</code>
     */
    static public List<Content> getAllArticlesForPage(PublicationPage page, Context context) {
        // First get the mapping for the page and the article
        ArrayList<PublicationPageContent> mapping = PublicationPageHelper.getArticlesForPage(page, context);
        // Now fetch all the articles from the database
        ArrayList<Content> articles = new ArrayList<Content>();
        // Articles keep the order of the page mapping. A mapping whose ContentID has no Content
        // row adds a null element, so the result has one entry per mapping row.
        if (mapping != null && mapping.size() > 0) {
            for (PublicationPageContent map : mapping) {
                Content content = getContentForContentID(map.getContentID(), context);
                articles.add(content);
            }
        }
        return articles;
    }

    /**
     * Returns a reference to the application specific folder to store all content image files of type <code>ContentItemImage</code>.
     *
     * @param context   The application context.
     * @return File reference.
     */
    static public File contentItemsDirectory(Context context, int mAppId) {
        File minolixBaseDirectory = FileLocationHelper.minolixBaseDirectory(context);
        // Not created here; for mAppId 12 this is publication_12 under the base directory.
        File contentDirectory = new File(minolixBaseDirectory, "publication_" + mAppId);
        return contentDirectory;
    }

    /**
     * Returns the image file reference for a content image with the ID on external storage.
     *
     * @param contentId The ID of a content item defining which image we like to retrieve.
     * @param context   The application context.
     * @return File reference.
     */
    static public File filePathForContentItemId(int mAppId, int contentId, Context context) {
        File contentDirectory = contentItemsDirectory(context, mAppId);
        // Only builds the path, and the file may not exist. For mAppId 12 and contentId 345:
        // publication_12/contentImage_345.jpeg.
        File imageFile = new File(contentDirectory, "contentImage_" + contentId + ".jpeg");
        return imageFile;
    }

    static public ContentItem getShareUrlContentItem(int contentId, Context context) {
        ContentItem contentItem = null;
        if (context != null) {
            TWApplication application = (TWApplication) context.getApplicationContext();
            // Expects at most one share/url item per contentId: unique() without limit(1) throws
            // when several match, and returns null when none does.
            contentItem = application.daoSession.getContentItemDao().queryBuilder()
                    .where(ContentItemDao.Properties.ContentID.eq(contentId), ContentItemDao.Properties.ContentType.eq("share/url"))
                    .unique();
        }
        return contentItem;
    }
}
