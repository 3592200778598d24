/*
 * Maps ContentPackage objects to rows of the CONTENT_PACKAGE table through greenDAO's AbstractDao.
 * createTable and dropTable manage the schema. bindValues turns an entity into statement
 * parameters for inserts and updates, and the two readEntity methods turn a cursor row back into
 * an entity, so the DDL column order, the bind indexes and the cursor offsets must all stay
 * aligned with the Properties ordinals. Dates travel as epoch milliseconds and the downloaded flag
 * as 0 or 1, with SQL NULL kept distinct from both. When the DAO is built with a session, it hands
 * that session to each entity it attaches.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Date;

/** 
 * DAO for table "CONTENT_PACKAGE".
*/
public class ContentPackageDao extends AbstractDao<ContentPackage, Long> {

    /**
     * The SQL strings below spell the table name out rather than reading this constant, so
     * renaming the table means changing both.
     */
    public static final String TABLENAME = "CONTENT_PACKAGE";

    /**
     * Properties of entity ContentPackage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals must match the column order in createTable, the bind index minus one in
         * bindValues and the cursor offset in readEntity. Dates are stored as milliseconds.
         */
        public final static Property ContentPackageID = new Property(0, long.class, "ContentPackageID", true, "CONTENT_PACKAGE_ID");
        public final static Property ContentPackageName = new Property(1, String.class, "ContentPackageName", false, "CONTENT_PACKAGE_NAME");
        public final static Property ContentPackageFormat = new Property(2, String.class, "ContentPackageFormat", false, "CONTENT_PACKAGE_FORMAT");
        public final static Property ContentPackageStatus = new Property(3, String.class, "ContentPackageStatus", false, "CONTENT_PACKAGE_STATUS");
        /**
         * The column is spelled CONTENT_PACKAGEI_TUNES_ID, and createTable uses the same spelling,
         * so the two must change together.
         */
        public final static Property ContentPackageiTunesID = new Property(4, String.class, "ContentPackageiTunesID", false, "CONTENT_PACKAGEI_TUNES_ID");
        public final static Property ContentPackagePrice = new Property(5, String.class, "ContentPackagePrice", false, "CONTENT_PACKAGE_PRICE");
        public final static Property DownloadToken = new Property(6, String.class, "DownloadToken", false, "DOWNLOAD_TOKEN");
        public final static Property ContentPackagePublicationDate = new Property(7, Date.class, "ContentPackagePublicationDate", false, "CONTENT_PACKAGE_PUBLICATION_DATE");
        public final static Property ContentPackageExpirationDate = new Property(8, Date.class, "ContentPackageExpirationDate", false, "CONTENT_PACKAGE_EXPIRATION_DATE");
        public final static Property Quality = new Property(9, String.class, "Quality", false, "QUALITY");
        /**
         * A boxed Boolean can be null, so this column is nullable and is stored as an INTEGER 0 or
         * 1.
         */
        public final static Property ContentPackageDownloaded = new Property(10, Boolean.class, "ContentPackageDownloaded", false, "CONTENT_PACKAGE_DOWNLOADED");
        /**
         * The primitive int cannot be null, which matches the NOT NULL column and the
         * unconditional bind in bindValues.
         */
        public final static Property ThumbnailPublicationPageID = new Property(11, int.class, "ThumbnailPublicationPageID", false, "THUMBNAIL_PUBLICATION_PAGE_ID");
    };

    /**
     * Handed to every attached ContentPackage. It stays null when the single-argument constructor
     * is used.
     */
    private DaoSession daoSession;


    /**
     * Entities attached through a DAO built this way receive a null session from attachEntity.
     */
    public ContentPackageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * This is the constructor DaoSession uses. It passes the session to the superclass and also
     * keeps its own reference for attachEntity.
     */
    public ContentPackageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix also guards the indexes.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // INTEGER PRIMARY KEY makes the ID column SQLite's rowid alias. Only the ID and thumbnail
        // page columns are NOT NULL, matching the two primitive fields, and every other column may
        // hold NULL.
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT_PACKAGE' (" + //
                "'CONTENT_PACKAGE_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: ContentPackageID
                "'CONTENT_PACKAGE_NAME' TEXT," + // 1: ContentPackageName
                "'CONTENT_PACKAGE_FORMAT' TEXT," + // 2: ContentPackageFormat
                "'CONTENT_PACKAGE_STATUS' TEXT," + // 3: ContentPackageStatus
                "'CONTENT_PACKAGEI_TUNES_ID' TEXT," + // 4: ContentPackageiTunesID
                "'CONTENT_PACKAGE_PRICE' TEXT," + // 5: ContentPackagePrice
                "'DOWNLOAD_TOKEN' TEXT," + // 6: DownloadToken
                "'CONTENT_PACKAGE_PUBLICATION_DATE' INTEGER," + // 7: ContentPackagePublicationDate
                "'CONTENT_PACKAGE_EXPIRATION_DATE' INTEGER," + // 8: ContentPackageExpirationDate
                "'QUALITY' TEXT," + // 9: Quality
                "'CONTENT_PACKAGE_DOWNLOADED' INTEGER," + // 10: ContentPackageDownloaded
                "'THUMBNAIL_PUBLICATION_PAGE_ID' INTEGER NOT NULL );"); // 11: ThumbnailPublicationPageID
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_CONTENT_PACKAGE_PUBLICATION_DATE ON CONTENT_PACKAGE" +
                " (CONTENT_PACKAGE_PUBLICATION_DATE);");
        // Each index covers a single column. With ifNotExists false, running this against a
        // database that already has the index makes execSQL throw.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_CONTENT_PACKAGE_EXPIRATION_DATE ON CONTENT_PACKAGE" +
                " (CONTENT_PACKAGE_EXPIRATION_DATE);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_DOWNLOAD_TOKEN ON CONTENT_PACKAGE" +
                " (DOWNLOAD_TOKEN);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_QUALITY ON CONTENT_PACKAGE" +
                " (QUALITY);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the table's indexes together with the table, so no separate DROP INDEX is
        // needed.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT_PACKAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContentPackage entity) {
        // Clearing first makes a skipped nullable field bind NULL rather than the previous
        // entity's value.
        stmt.clearBindings();
        // Bind indexes are the property ordinal plus one. The key is a primitive, so it is always
        // bound, and an entity whose ID was never set binds 0.
        stmt.bindLong(1, entity.getContentPackageID());
 
        String ContentPackageName = entity.getContentPackageName();
        if (ContentPackageName != null) {
            stmt.bindString(2, ContentPackageName);
        }
 
        String ContentPackageFormat = entity.getContentPackageFormat();
        if (ContentPackageFormat != null) {
            stmt.bindString(3, ContentPackageFormat);
        }
 
        String ContentPackageStatus = entity.getContentPackageStatus();
        if (ContentPackageStatus != null) {
            stmt.bindString(4, ContentPackageStatus);
        }
 
        String ContentPackageiTunesID = entity.getContentPackageiTunesID();
        if (ContentPackageiTunesID != null) {
            stmt.bindString(5, ContentPackageiTunesID);
        }
 
        String ContentPackagePrice = entity.getContentPackagePrice();
        if (ContentPackagePrice != null) {
            stmt.bindString(6, ContentPackagePrice);
        }
 
        String DownloadToken = entity.getDownloadToken();
        if (DownloadToken != null) {
            stmt.bindString(7, DownloadToken);
        }
 
        Date ContentPackagePublicationDate = entity.getContentPackagePublicationDate();
        if (ContentPackagePublicationDate != null) {
            // getTime() gives milliseconds since the epoch, the same unit readEntity passes back
            // to new Date, so the value round-trips exactly.
            stmt.bindLong(8, ContentPackagePublicationDate.getTime());
        }
 
        Date ContentPackageExpirationDate = entity.getContentPackageExpirationDate();
        if (ContentPackageExpirationDate != null) {
            stmt.bindLong(9, ContentPackageExpirationDate.getTime());
        }
 
        String Quality = entity.getQuality();
        if (Quality != null) {
            stmt.bindString(10, Quality);
        }
 
        Boolean ContentPackageDownloaded = entity.getContentPackageDownloaded();
        if (ContentPackageDownloaded != null) {
            // True binds 1 and false binds 0. Null is left unbound, so the column stays NULL and
            // all three states survive storage.
            stmt.bindLong(11, ContentPackageDownloaded ? 1l: 0l);
        }
        // Always bound because the field is a primitive, which satisfies the NOT NULL column.
        stmt.bindLong(12, entity.getThumbnailPublicationPageID());
    }

    @Override
    protected void attachEntity(ContentPackage entity) {
        super.attachEntity(entity);
        // Gives the entity its session so getPublications can resolve.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row, so with offset 0 the key
        // is column 0.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentPackage readEntity(Cursor cursor, int offset) {
        // Builds a new instance from one row. The isNull checks are needed because Cursor.getLong
        // and getShort return 0 for NULL, which would otherwise turn a missing date into the epoch
        // and a missing flag into false.
        ContentPackage entity = new ContentPackage( //
            cursor.getLong(offset + 0), // ContentPackageID
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // ContentPackageName
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // ContentPackageFormat
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // ContentPackageStatus
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ContentPackageiTunesID
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ContentPackagePrice
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // DownloadToken
            cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)), // ContentPackagePublicationDate
            cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)), // ContentPackageExpirationDate
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // Quality
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // ContentPackageDownloaded
            cursor.getInt(offset + 11) // ThumbnailPublicationPageID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentPackage entity, int offset) {
        // Overwrites every field of an existing instance with the row's values instead of creating
        // a new object. NULL columns set the matching fields back to null.
        entity.setContentPackageID(cursor.getLong(offset + 0));
        entity.setContentPackageName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setContentPackageFormat(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setContentPackageStatus(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setContentPackageiTunesID(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setContentPackagePrice(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setDownloadToken(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setContentPackagePublicationDate(cursor.isNull(offset + 7) ? null : new Date(cursor.getLong(offset + 7)));
        entity.setContentPackageExpirationDate(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
        entity.setQuality(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setContentPackageDownloaded(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setThumbnailPublicationPageID(cursor.getInt(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentPackage entity, long rowId) {
        // CONTENT_PACKAGE_ID is an INTEGER PRIMARY KEY, so rowId is the bound key.
        entity.setContentPackageID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentPackage entity) {
        // A null entity yields a null key instead of throwing. Otherwise the primitive ID is
        // boxed, so a real entity never yields null.
        if(entity != null) {
            return entity.getContentPackageID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
}
