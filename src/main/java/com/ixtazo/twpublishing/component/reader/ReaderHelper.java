/*
 * Finds the page content (article) under a touch point on a rendered page. It rescales the point
 * to newspaper coordinates and queries the page contents whose rectangle contains it. A shared
 * instance keeps the application context, which supplies the newspaper size and the DAO session.
 */
package com.ixtazo.twpublishing.component.reader;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.PointF;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;

import java.util.List;

public class ReaderHelper {

    private static ReaderHelper sInstance;
    private static final String TAG = ReaderHelper.class.getSimpleName();
    private Context mContext;

    public ReaderHelper(Context context) {
        mContext = context;
    }

    /**
     * The first caller's context decides the instance, and only its application context is kept;
     * contexts passed later are ignored.
     */
    public static synchronized ReaderHelper getInstance(Context context) {
        return sInstance != null ? sInstance : (sInstance = new ReaderHelper(context.getApplicationContext()));
    }

    public void showNoArticleFoundImage() {

    }

    public PublicationPageContent getArticleAtCoordinates(PointF pos,
                                                          PointF page_size, PublicationPage pubPage) {

        int newspaperWidth = TWAppManager.getNewspaperWidth(mContext);
        int newspaperHeight = TWAppManager.getNewspaperHeight(mContext);

        // Rescale the touch position to newspaper coordinates, with the Y axis flipped
        double scaledX = (pos.x) * (newspaperWidth / page_size.x);
        // For a 1000x1400 newspaper shown as a 500x700 page, a touch at (100, 100) gives scaledX
        // 200 and scaledY 1400 - 200 = 1200, so Y counts up from the bottom edge.
        double scaledY = (newspaperHeight)
                - ((pos.y) * (newspaperHeight / page_size.y));

        Log.e(TAG, "newspaperWidth " + newspaperWidth + " scaledX " + scaledX);
        Log.e(TAG, "newspaperHeight " + newspaperHeight + " scaledY " + scaledY);

        TWApplication application = (TWApplication) mContext
                .getApplicationContext();

        // The comparisons are strict, so a point lying exactly on an edge matches no rectangle.
        String params = "WHERE PUBLICATION_ID = "
                + pubPage.getPublicationID() + " AND PUBLICATION_PAGE_ID = "
                + pubPage.getPublicationPageID() + " AND START_X < "
                + scaledX + " AND START_Y < " + scaledY + " AND " + scaledX
                + " < (START_X + WIDTH)"
                + " AND " + scaledY + " < (START_Y + HEIGHT)";

        List<PublicationPageContent> articles = null;
        try {
            articles = application.daoSession
                    .getPublicationPageContentDao()
                    .queryRaw(params, (String[]) null);

            Log.e(TAG, "articles found for coordinates --> " + articles.size());

            for (PublicationPageContent a : articles) {
                Log.d(TAG, "x " + a.getStartX() +  " y " + a.getStartY() + " width " + a.getWidth() + " height " + a.getHeight());
            }

            // With exactly two hits the narrower one is returned, or the first if both are the
            // same width. With three or more hits the first row is returned. No hits or an SQLite
            // error give null.
            if (articles != null && articles.size() > 0) {
                if (articles.size() == 2) {
                    /** When two rectangles are detected we take the one with the smaller width */
                    PublicationPageContent a1 = articles.get(0);
                    PublicationPageContent a2 = articles.get(1);

                    return a1.getWidth() <= a2.getWidth() ? a1 : a2;
                }

                return articles.get(0);
            }
        } catch (SQLiteException e) {
            new TWApiException(e.getMessage(), true);
        }


        return null;
    }

}
