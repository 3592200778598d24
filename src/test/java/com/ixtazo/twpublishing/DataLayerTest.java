/*
 * Seeds editions, publications and page contents straight into the greenDAO tables and checks what
 * the app's helpers read back from them. It covers the token and expiry filters, supplements and
 * neighbouring publications, the article hit test, archiving by period and by count, and the
 * creation and upgrade of the schema. setUp makes demo the main download token and demo-secondary
 * the additional one, and the token and special-edition checks depend on that. All dates are set
 * relative to the current clock in whole days. Archiving works in the background, so those tests
 * poll the database, clearing the session's cache before each read.
 */
package com.ixtazo.twpublishing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.DaoMaster;
import com.ixtazo.twpublishing.dao.DaoSession;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.helper.ArchiveHelper;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.PublicationPageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The data rules of the greenDAO layer, through the app's own helpers on Robolectric's SQLite. Rows
 * are inserted as the app's parsers store them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DataLayerTest {

    /**
     * One day in milliseconds. The L keeps the product a long, and day counts multiplied by it
     * stay long.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private TWApplication app;
    private DaoSession dao;

    @Before
    public void setUp() {
        app = (TWApplication) AppDriver.app();
        dao = app.daoSession;
        TWPreferencesHelper.setDownloadToken(app, "demo");
        TWPreferencesHelper.saveAdditionalDownloadTokens(app, Arrays.asList("demo-secondary"));
    }

    /**
     * Inserts an edition published daysAgo days before now. A null expiresInDays stores no expiry
     * date and a negative one puts it in the past. For example, edition(1002, "demo", 1, -1, true,
     * "1") was published yesterday, expired a day ago and is marked downloaded.
     */
    private ContentPackage edition(long id, String token, int daysAgo, Integer expiresInDays, boolean downloaded, String quality) {
        Date published = new Date(System.currentTimeMillis() - daysAgo * DAY);
        Date expires = expiresInDays == null ? null : new Date(System.currentTimeMillis() + expiresInDays * DAY);
        ContentPackage cp = new ContentPackage(id, "Daily", "Daily", "", "", "0", token, published, expires, quality, downloaded, 0);
        dao.getContentPackageDao().insert(cp);
        return cp;
    }

    /**
     * Inserts a publication of edition cpId at the given position, with 4 pages. shelfDate is
     * either null or text in the format built by shelfDate below.
     */
    private ContentPackagePublication publication(long id, long cpId, int position, String type, String format, boolean downloaded, String shelfDate) {
        ContentPackagePublication pub = new ContentPackagePublication(id, "Pub " + id, 0, position, type, format, true, true, false, 4, "",
                downloaded, false, cpId, shelfDate, 0);
        dao.getContentPackagePublicationDao().insert(pub);
        return pub;
    }

    /**
     * Local time without a zone, as yyyy-MM-dd'T'HH:mm:ss; shelfDate(3) is three days from now and
     * shelfDate(-1) a day ago.
     */
    private static String shelfDate(int daysFromNow) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date(System.currentTimeMillis() + daysFromNow * DAY));
    }

    /**
     * Maps rows to their ids and keeps their order, so the checks also test the order the helpers
     * return. Any row that is neither an edition nor a publication is cast to a page content.
     */
    private static List<Long> ids(Collection<?> rows) {
        List<Long> out = new ArrayList<>();
        for (Object row : rows) {
            out.add(row instanceof ContentPackage ? ((ContentPackage) row).getContentPackageID()
                    : row instanceof ContentPackagePublication ? ((ContentPackagePublication) row).getPublicationID()
                    : ((PublicationPageContent) row).getPublicationPageContentID());
        }
        return out;
    }

    @Test
    public void editionsPerDownloadTokenHideExpiredOnes() {
        edition(1001, "demo", 0, 30, false, "1");
        edition(1002, "demo", 1, -1, true, "1");
        edition(1003, "demo", 2, -1, false, "1");
        edition(1004, "demo", 0, 30, false, "2");
        edition(1101, "demo-secondary", 3, 10, false, "1");
        edition(1102, "demo-secondary", 4, -2, false, "1");

        // All three quality "1" demo editions are listed whatever their expiry; 1004 and both
        // demo-secondary editions are not.
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), ids(ContentPackageHelper.getAllContentPackagesForDownloadToken(app, "demo")));
        // Of the demo editions listed above, only 1001 has an expiry date still in the future.
        assertEquals(Arrays.asList(1001L), ids(ContentPackageHelper.getAllNonExpiredContentPackagesForDownloadToken(app, "demo")));
        // Downloaded editions stay listed after their expiry; expired ones not downloaded are hidden.
        assertEquals(Arrays.asList(1001L, 1002L), ids(ContentPackageHelper.getAllDownloadedOrNotExpiredContentPackagesForDownloadToken(app, "demo")));
        // 1102 expired two days ago and is not downloaded, so only 1101 is left of the additional
        // token's editions.
        assertEquals(Arrays.asList(1101L), ids(ContentPackageHelper.getAdditionalDownloadedOrNotExpiredContentPackages(app)));
        // The demo-secondary editions are left out of this list.
        assertEquals(Arrays.asList(1001L, 1002L, 1003L), ids(ContentPackageHelper.getAllContentPackagesWithoutHorsSeries(app)));
    }

    @Test
    public void supplementsAndNextOrPreviousPublication() {
        ContentPackage today = edition(1, "demo", 0, 30, true, "1");
        publication(11, 1, 1, "Main", "newspaper", true, null);
        publication(12, 1, 2, "Supplement", "newspaper", true, null);
        publication(13, 1, 3, "Supplement", "newspaper", false, null);
        publication(14, 1, 1, "Main", "TabletOptimized", true, null);
        edition(2, "demo", 2, 30, true, "1");
        publication(21, 2, 2, "Supplement", "newspaper", true, shelfDate(3));
        publication(22, 2, 3, "Supplement", "newspaper", true, shelfDate(-1));

        // Own supplements by position, then a still-valid supplement of an earlier downloaded edition of the same name.
        assertEquals(Arrays.asList(12L, 13L, 21L), ids(PublicationHelper.getAllPdfSupplementsForContentPackageId(1, app)));
        // With false, only edition 1's own supplements come back, and the undownloaded 13 is
        // included.
        assertEquals(Arrays.asList(12L, 13L), ids(PublicationHelper.supplementPublicationsForContentPackage(today, false)));
        assertTrue(PublicationHelper.supplementsAvailable(1, app));

        // Neighbours are found by position within edition 1: after position 1 comes 12 at position
        // 2.
        assertEquals(12L, PublicationHelper.nextPublication(1, 1, app).getPublicationID());
        assertNull("position 3 is not downloaded", PublicationHelper.nextPublication(1, 2, app));
        assertEquals(11L, PublicationHelper.previousPublication(1, 2, app).getPublicationID());
        assertNull(PublicationHelper.previousPublication(1, 1, app));
        // The pages before position 2 are the 4 pages of the position-1 publication.
        assertEquals(4, PublicationHelper.getNumberOfPagesBeforeCurrentPublication(1, 2, app));
    }

    @Test
    public void articleHitTestAtXY() {
        PublicationPage page = new PublicationPage(501, 1, "1", "", "", "Front", true, "", "", 11);
        dao.getPublicationPageDao().insert(page);
        PublicationPageContentSeed.insert(dao, 1, 11, 100, 100, 400, 300, 501);
        PublicationPageContentSeed.insert(dao, 2, 11, 150, 150, 100, 100, 501);
        // Article 3 covers every point but belongs to page 502, so it never matches on page 501.
        PublicationPageContentSeed.insert(dao, 3, 11, 0, 0, 1000, 1000, 502);

        // Point (200, 200) lies in both article 1 (x 100 to 500, y 100 to 400) and article 2 (150
        // to 250). The 100-wide article 2 wins over the 400-wide article 1.
        assertEquals("the narrower of two overlapping articles", 2L,
                PublicationPageHelper.getArticleAtCoordinates(200, 200, page, app).getPublicationPageContentID());
        // (120, 380) is inside article 1 but left of article 2's x of 150, so only article 1
        // matches.
        assertEquals(1L, PublicationPageHelper.getArticleAtCoordinates(120, 380, page, app).getPublicationPageContentID());
        // x = 100 is exactly article 1's left edge, and a point on the edge does not count as
        // inside.
        assertNull("on the border", PublicationPageHelper.getArticleAtCoordinates(100, 200, page, app));
        assertNull("outside every article of this page", PublicationPageHelper.getArticleAtCoordinates(600, 600, page, app));
        assertEquals(Arrays.asList(1L, 2L), ids(PublicationPageHelper.getArticlesForPage(page, app)));
    }

    /** Page contents as the publication parser stores them. */
    private static class PublicationPageContentSeed {
        static void insert(DaoSession dao, long id, int publicationId, int x, int y, int w, int h, long pageId) {
            // The content id is the row id cast to int, and the page id ties the box to its page.
            dao.getPublicationPageContentDao().insert(new PublicationPageContent(id, (int) id, publicationId, x, y, w, h, pageId, 0));
        }
    }

    @Test
    public void archivingByPeriodKeepsValidSupplementsAndUnexpiredSpecials() throws Exception {
        edition(1, "demo", 0, 30, true, "1");
        edition(2, "demo", 5, 30, true, "1");
        publication(21, 2, 1, "Main", "newspaper", true, null);
        edition(3, "demo", 6, 30, true, "1");
        publication(31, 3, 2, "Supplement", "newspaper", true, shelfDate(2));
        edition(4, "demo-secondary", 10, -1, true, "1");
        edition(5, "demo-secondary", 10, 20, true, "1");
        // Creates a file in publication 21's folder so the test can check that archiving deletes
        // the folder.
        File pubDir = PublicationHelper.publicationFilePathForPublicationID(21, app);
        assertTrue(new File(pubDir, "page.pdf").getParentFile().mkdirs() && new File(pubDir, "page.pdf").createNewFile());
        // Archive period setting 3. Edition 2, published 5 days ago, is archived, and edition 1,
        // published today, is kept.
        TWPreferencesHelper.saveIntValue(app, 3, "pref_archive");

        // The archive finishes in the background, hence the polling below.
        new ArchiveHelper(app).archiveContentPackages();
        waitUntilNotDownloaded(2);

        assertFalse(pubDir.exists());
        // The publications of the archived edition are deleted as well.
        assertEquals(0, dao.getContentPackagePublicationDao()._queryContentPackage_Publications(2).size());
        assertTrue("newer than the period", downloaded(1));
        assertTrue("holds a supplement still on the shelf", downloaded(3));
        // Special edition 4 expired a day ago, so it is archived despite being downloaded.
        waitUntilNotDownloaded(4);
        assertTrue("special edition not yet expired", downloaded(5));
    }

    @Test
    public void archivingByCountKeepsTheNewestSpecials() {
        // Published 1 to 5 days ago: 4, 5 and 6 are expired and downloaded, 7 is not yet expired
        // and 8 is not downloaded.
        edition(4, "demo-secondary", 1, -1, true, "1");
        edition(5, "demo-secondary", 2, -1, true, "1");
        edition(6, "demo-secondary", 3, -1, true, "1");
        edition(7, "demo-secondary", 4, 5, true, "1");
        edition(8, "demo-secondary", 5, -1, false, "1");
        // The anonymous subclass exposes getDeletableHorsSerieList through byCount, so the test
        // can read the list without deleting anything.
        List<ContentPackage> toDelete = new ArchiveHelper(app) {
            List<ContentPackage> byCount(int count) {
                return getDeletableHorsSerieList(count);
            }
        }.byCount(2);
        // The two newest are kept, the unexpired one and the one not downloaded are left alone.
        assertEquals(Arrays.asList(6L), ids(toDelete));
    }

    private boolean downloaded(long cpId) {
        // Clears the session's cache so that load reads the row as the background archive left it,
        // not an older cached object.
        dao.clear();
        return dao.getContentPackageDao().load(cpId).getContentPackageDownloaded();
    }

    private void waitUntilNotDownloaded(long cpId) {
        AppDriver driver = new AppDriver();
        // Up to 50 checks 100 ms apart; the assert then fails if the edition is still marked
        // downloaded.
        for (int i = 0; i < 50 && downloaded(cpId); i++) {
            driver.settle(100);
        }
        assertFalse("edition " + cpId + " archived", downloaded(cpId));
    }

    @Test
    public void schemaIsCreatedAndUpgradedKeepingRows() {
        // A new file is created straight at the current schema version and already has the newest
        // columns.
        SQLiteDatabase fresh = new DaoMaster.DevOpenHelper(app, "fresh.db", null).getWritableDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, fresh.getVersion());
        assertTrue(columns(fresh, "CONTENT_PACKAGE_PUBLICATION").containsAll(Arrays.asList("SHELF_DATE", "LAST_PAGE", "READ")));
        fresh.close();

        // A version 31 database whose tables lack the later columns and tables.
        File path = app.getDatabasePath("old.db");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        DaoMaster.createAllTables(old, false);
        // Recreates the table without SHELF_DATE, LAST_PAGE and READ, and CONTENT_ITEM_MAPPING is
        // dropped below, so the upgrade has to add both.
        old.execSQL("DROP TABLE CONTENT_PACKAGE_PUBLICATION");
        old.execSQL("CREATE TABLE CONTENT_PACKAGE_PUBLICATION (PUBLICATION_ID INTEGER PRIMARY KEY NOT NULL, PUBLICATION_NAME TEXT,"
                + " PUBLICATION_THUMBNAIL INTEGER, PUBLICATION_POSITION INTEGER, PUBLICATION_TYPE TEXT, PUBLICATION_TITLE_FORMAT TEXT,"
                + " TEXT_AVAILABLE INTEGER, IMAGES_AVAILABLE INTEGER, OPTIONAL INTEGER, NUMBER_OF_PAGES INTEGER, TIMESTAMP TEXT,"
                + " DOWNLOADED INTEGER, CONTENT_PACKAGE_ID INTEGER)");
        old.execSQL("DROP TABLE CONTENT_ITEM_MAPPING");
        ContentValues row = new ContentValues();
        row.put("PUBLICATION_ID", 77);
        row.put("PUBLICATION_NAME", "Kept");
        row.put("PUBLICATION_POSITION", 1);
        row.put("DOWNLOADED", 1);
        row.put("CONTENT_PACKAGE_ID", 7);
        old.insert("CONTENT_PACKAGE_PUBLICATION", null, row);
        // Marking the file as version 31 makes DevOpenHelper run its upgrade when the file is
        // opened again.
        old.setVersion(31);
        old.close();

        SQLiteDatabase upgraded = new DaoMaster.DevOpenHelper(app, "old.db", null).getWritableDatabase();
        assertEquals(DaoMaster.SCHEMA_VERSION, upgraded.getVersion());
        assertTrue(columns(upgraded, "CONTENT_PACKAGE_PUBLICATION").containsAll(Arrays.asList("SHELF_DATE", "LAST_PAGE", "READ")));
        assertTrue(columns(upgraded, "CONTENT_ITEM_MAPPING").size() > 0);
        // The row inserted before the upgrade survives it, and the new LAST_PAGE column reads 0
        // for that row.
        ContentPackagePublication kept = new DaoMaster(upgraded).newSession().getContentPackagePublicationDao().load(77L);
        assertEquals("Kept", kept.getPublicationName());
        assertEquals(0, kept.getLastPage());
        upgraded.close();
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return out;
    }
}
