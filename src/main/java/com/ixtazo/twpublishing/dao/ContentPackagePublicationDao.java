/*
 * Maps ContentPackagePublication objects to the CONTENT_PACKAGE_PUBLICATION SQLite table through
 * greenDAO's AbstractDao. Properties fixes each column's index, and createTable, bindValues and
 * both readEntity methods follow that same order; each binding index is the property index plus
 * one. Plain loads go through the inherited machinery. The deep methods instead build one LEFT
 * JOIN query that also reads the parent content package's columns and attaches the package to each
 * entity. The daoSession given at construction is handed to every attached entity, and the deep
 * queries need it as well.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;
import de.greenrobot.dao.internal.SqlUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for table "CONTENT_PACKAGE_PUBLICATION".
 */
public class ContentPackagePublicationDao extends AbstractDao<ContentPackagePublication, Long> {

    public static final String TABLENAME = "CONTENT_PACKAGE_PUBLICATION";
    /**
     * Null when built with the config-only constructor; attached entities then get no session, and
     * the deep queries cannot reach the package DAO.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity ContentPackagePublication.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives its column index, Java type, field name, primary-key flag and column
         * name. The index must match the column order in createTable and readEntity.
         */
        public final static Property PublicationID = new Property(0, long.class, "PublicationID", true, "PUBLICATION_ID");
        public final static Property PublicationName = new Property(1, String.class, "PublicationName", false, "PUBLICATION_NAME");
        public final static Property PublicationThumbnail = new Property(2, int.class, "PublicationThumbnail", false, "PUBLICATION_THUMBNAIL");
        public final static Property PublicationPosition = new Property(3, int.class, "PublicationPosition", false, "PUBLICATION_POSITION");
        public final static Property PublicationType = new Property(4, String.class, "PublicationType", false, "PUBLICATION_TYPE");
        public final static Property PublicationTitleFormat = new Property(5, String.class, "PublicationTitleFormat", false, "PUBLICATION_TITLE_FORMAT");
        public final static Property TextAvailable = new Property(6, boolean.class, "TextAvailable", false, "TEXT_AVAILABLE");
        public final static Property ImagesAvailable = new Property(7, boolean.class, "ImagesAvailable", false, "IMAGES_AVAILABLE");
        public final static Property Optional = new Property(8, boolean.class, "Optional", false, "OPTIONAL");
        public final static Property NumberOfPages = new Property(9, int.class, "NumberOfPages", false, "NUMBER_OF_PAGES");
        public final static Property Timestamp = new Property(10, String.class, "Timestamp", false, "TIMESTAMP");
        public final static Property Downloaded = new Property(11, Boolean.class, "Downloaded", false, "DOWNLOADED");
        public final static Property Read = new Property(12, boolean.class, "Read", false, "READ");
        public final static Property ContentPackageID = new Property(13, long.class, "ContentPackageID", false, "CONTENT_PACKAGE_ID");
        public final static Property ShelfDate = new Property(14, String.class, "ShelfDate", false, "SHELF_DATE");
        public final static Property LastPage = new Property(15, String.class, "LastPage", false, "LAST_PAGE");
    }

    /**
     * Built on first use, then reused with a new parameter value.
     */
    private Query<ContentPackagePublication> contentPackage_PublicationsQuery;
    /**
     * Deep SELECT text, built once and cached.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Entity columns come first under alias T, then the package columns under T0;
            // loadCurrentDeep relies on this order for its offsets.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getContentPackageDao().getAllColumns());
            builder.append(" FROM CONTENT_PACKAGE_PUBLICATION T");
            // A LEFT JOIN keeps publications whose package row is missing; their T0 columns come
            // back NULL.
            builder.append(" LEFT JOIN CONTENT_PACKAGE T0 ON T.'CONTENT_PACKAGE_ID'=T0.'CONTENT_PACKAGE_ID'");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }

    protected ContentPackagePublication loadCurrentDeep(Cursor cursor, boolean lock) {
        ContentPackagePublication entity = loadCurrent(cursor, 0, lock);
        // Package columns start right after this entity's columns. With the 16 columns listed in
        // Properties, the package starts at index 16.
        int offset = getAllColumns().length;

        ContentPackage contentPackage = loadCurrentOther(daoSession.getContentPackageDao(), cursor, offset);
        // Only a loaded package is attached, because setContentPackage throws on null. Otherwise
        // getContentPackage loads the package lazily later.
        if (contentPackage != null) {
            entity.setContentPackage(contentPackage);
        }

        return entity;    
    }

    public ContentPackagePublication loadDeep(Long key) {
        // Loading by key this way needs a single-column primary key.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Compares the key column under alias T with a ? placeholder, which is bound to the key's
        // text form.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();

        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row gives null. More than one row is treated as an error rather than taking the
            // first.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single row is read outside the batch locking that
            // loadAllDeepFromCursor uses.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed on every path, including the null return and exceptions.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ContentPackagePublication objects. */
    public List<ContentPackagePublication> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<ContentPackagePublication> list = new ArrayList<ContentPackagePublication>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and has room reserved for
            // count rows, which is why each row is read with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocks even if reading a row throws, so the scope does not stay locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<ContentPackagePublication> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ContentPackagePublication> queryDeep(String where, String... selectionArg) {
        // where is concatenated straight after the select text, so it must begin with WHERE or
        // another clause keyword. Each ? in it is bound from selectionArg in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }


    public ContentPackagePublicationDao(DaoConfig config) {
        // Leaves daoSession null.
        super(config);
    }
    
    public ContentPackagePublicationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same IF NOT EXISTS choice applies to both the table and its index.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This column order is the order Properties, bindValues and readEntity assume; changing
        // one means changing all of them.
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT_PACKAGE_PUBLICATION' (" + //
                "'PUBLICATION_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: PublicationID
                "'PUBLICATION_NAME' TEXT NOT NULL ," + // 1: PublicationName
                "'PUBLICATION_THUMBNAIL' INTEGER NOT NULL ," + // 2: PublicationThumbnail
                "'PUBLICATION_POSITION' INTEGER NOT NULL ," + // 3: PublicationPosition
                "'PUBLICATION_TYPE' TEXT NOT NULL ," + // 4: PublicationType
                "'PUBLICATION_TITLE_FORMAT' TEXT," + // 5: PublicationTitleFormat
                "'TEXT_AVAILABLE' INTEGER NOT NULL ," + // 6: TextAvailable
                "'IMAGES_AVAILABLE' INTEGER NOT NULL ," + // 7: ImagesAvailable
                "'OPTIONAL' INTEGER NOT NULL ," + // 8: Optional
                "'NUMBER_OF_PAGES' INTEGER NOT NULL ," + // 9: NumberOfPages
                "'TIMESTAMP' TEXT," + // 10: Timestamp
                "'DOWNLOADED' INTEGER," + // 11: Downloaded
                "'READ' INTEGER NOT NULL ," + // 12: Read
                "'CONTENT_PACKAGE_ID' INTEGER NOT NULL ," + // 13: ContentPackageID
                "'SHELF_DATE' TEXT ," + // 14: ShelfDate
                "'LAST_PAGE' INTEGER);"); // 15: LastPage
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_PUBLICATION_CONTENT_PACKAGE_ID" +
                " ON CONTENT_PACKAGE_PUBLICATION" +
                " (CONTENT_PACKAGE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT_PACKAGE_PUBLICATION'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ContentPackagePublication entity) {
        // The statement is reused, so clearing first makes any nullable value skipped below bind
        // as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
        // Bind indexes are the Properties index plus one.
        stmt.bindLong(1, entity.getPublicationID());
        // Name and type are bound without a null check, matching their NOT NULL columns, so they
        // must be set before insert or update.
        stmt.bindString(2, entity.getPublicationName());
        stmt.bindLong(3, entity.getPublicationThumbnail());
        stmt.bindLong(4, entity.getPublicationPosition());
        stmt.bindString(5, entity.getPublicationType());
 
        String PublicationTitleFormat = entity.getPublicationTitleFormat();
        if (PublicationTitleFormat != null) {
            stmt.bindString(6, PublicationTitleFormat);
        }
        // Booleans are stored as 1 or 0.
        stmt.bindLong(7, entity.getTextAvailable() ? 1L: 0L);
        stmt.bindLong(8, entity.getImagesAvailable() ? 1L: 0L);
        stmt.bindLong(9, entity.getOptional() ? 1L: 0L);
        stmt.bindLong(10, entity.getNumberOfPages());
 
        String Timestamp = entity.getTimestamp();
        if (Timestamp != null) {
            stmt.bindString(11, Timestamp);
        }
 
        Boolean Downloaded = entity.getDownloaded();
        if (Downloaded != null) {
            // A null Downloaded is left unbound, so the column stays NULL and reads back as null
            // rather than false.
            stmt.bindLong(12, Downloaded ? 1L: 0L);
        }
        stmt.bindLong(13, entity.getRead() ? 1L: 0L);
        stmt.bindLong(14, entity.getContentPackageID());
 
        String shelftDate = entity.getShelfDate();
        if (shelftDate != null) {
            stmt.bindString(15, shelftDate);
        }
        // Goes through getLastPage, so a negative value is written as 0.
        stmt.bindLong(16,entity.getLastPage());
    }

    @Override
    protected void attachEntity(ContentPackagePublication entity) {
        super.attachEntity(entity);
        // Gives each attached entity this session, so its relation getters and its update, delete
        // and refresh work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The primary key is the first column at the given offset.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentPackagePublication readEntity(Cursor cursor, int offset) {
        // The offset lets the same code read a publication from the start of a plain row or from a
        // joined row.
        ContentPackagePublication entity = new ContentPackagePublication( //
            cursor.getLong(offset + 0), // PublicationID
            cursor.getString(offset + 1), // PublicationName
            cursor.getInt(offset + 2), // PublicationThumbnail
            cursor.getInt(offset + 3), // PublicationPosition
            cursor.getString(offset + 4), // PublicationType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // PublicationTitleFormat
            cursor.getShort(offset + 6) != 0, // TextAvailable
            cursor.getShort(offset + 7) != 0, // ImagesAvailable
            cursor.getShort(offset + 8) != 0, // Optional
            cursor.getInt(offset + 9), // NumberOfPages
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // Timestamp
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // Downloaded
            cursor.getShort(offset + 12) != 0, // Read
            cursor.getLong(offset + 13), // ContentPackageID
            cursor.getString(offset + 14), // ShelfDate
            cursor.getInt(offset + 15) // LastPage
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentPackagePublication entity, int offset) {
        // Overwrites an existing instance in place from the cursor. A changed ContentPackageID
        // makes the next getContentPackage load again, while a cached page list stays until
        // resetPages.
        entity.setPublicationID(cursor.getLong(offset + 0));
        entity.setPublicationName(cursor.getString(offset + 1));
        entity.setPublicationThumbnail(cursor.getInt(offset + 2));
        entity.setPublicationPosition(cursor.getInt(offset + 3));
        entity.setPublicationType(cursor.getString(offset + 4));
        entity.setPublicationTitleFormat(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTextAvailable(cursor.getShort(offset + 6) != 0);
        entity.setImagesAvailable(cursor.getShort(offset + 7) != 0);
        entity.setOptional(cursor.getShort(offset + 8) != 0);
        entity.setNumberOfPages(cursor.getInt(offset + 9));
        entity.setTimestamp(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setDownloaded(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setRead(cursor.getShort(offset + 12) != 0);
        entity.setContentPackageID(cursor.getLong(offset + 13));
        entity.setShelfDate(cursor.getString(offset + 14));
        entity.setLastPage(cursor.getInt(offset + 15));
    }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentPackagePublication entity, long rowId) {
        // PUBLICATION_ID is the INTEGER PRIMARY KEY, so SQLite's row id is the key, and it is
        // copied back into the entity.
        entity.setPublicationID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentPackagePublication entity) {
        // A null entity has no key.
        if(entity != null) {
            return entity.getPublicationID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */    
    @Override
    protected boolean isEntityUpdateable() {
        // Allows update and refresh on these entities.
        return true;
    }
    
    /** Internal query to resolve the "publications" to-many relationship of ContentPackage. */
    public synchronized List<ContentPackagePublication> _queryContentPackage_Publications(long ContentPackageID) {
        // Synchronized so the lazy build runs once. The first call builds the query with this ID
        // as parameter 0. Later calls take the copy bound to the current thread and change only
        // that parameter, so a call for package 7 after one for package 3 lists package 7's rows.
        if (contentPackage_PublicationsQuery == null) {
            QueryBuilder<ContentPackagePublication> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.ContentPackageID.eq(ContentPackageID));
            contentPackage_PublicationsQuery = queryBuilder.build();
        } else {
            contentPackage_PublicationsQuery = contentPackage_PublicationsQuery.forCurrentThread();
            contentPackage_PublicationsQuery.setParameter(0, ContentPackageID);
        }
        return contentPackage_PublicationsQuery.list();
    }

}
