/*
 * Maps PublicationPage entities to rows of the PUBLICATION_PAGE table for the greenDAO AbstractDao
 * base class: bindValues writes an entity into an insert or update statement, and
 * readKey/readEntity rebuild it from a cursor. Properties, createTable, bindValues and readEntity
 * must keep one column order, with property ordinal n being cursor column offset + n and statement
 * parameter n + 1. When built with a DaoSession, the DAO hands that session to each entity it
 * attaches. _queryContentPackagePublication_Pages lists the pages of one publication through a
 * query built once and reused.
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

import java.util.List;

/** 
 * DAO for table "PUBLICATION_PAGE".
*/
public class PublicationPageDao extends AbstractDao<PublicationPage, Long> {

    public static final String TABLENAME = "PUBLICATION_PAGE";

    /**
     * Properties of entity PublicationPage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal must match the column's position in createTable and the indexes in
         * bindValues and readEntity; only PublicationPageID is flagged as the primary key.
         */
        public final static Property PublicationPageID = new Property(0, long.class, "PublicationPageID", true, "PUBLICATION_PAGE_ID");
        public final static Property PageNumber = new Property(1, int.class, "PageNumber", false, "PAGE_NUMBER");
        public final static Property PageLabel = new Property(2, String.class, "PageLabel", false, "PAGE_LABEL");
        public final static Property PagePositionType = new Property(3, String.class, "PagePositionType", false, "PAGE_POSITION_TYPE");
        public final static Property ExternalPageReference = new Property(4, String.class, "ExternalPageReference", false, "EXTERNAL_PAGE_REFERENCE");
        public final static Property PageCategory = new Property(5, String.class, "PageCategory", false, "PAGE_CATEGORY");
        /**
         * PDFDownloaded is a nullable Boolean kept in an INTEGER column as 1 or 0; see bindValues
         * and readEntity for the conversion.
         */
        public final static Property PDFDownloaded = new Property(6, Boolean.class, "PDFDownloaded", false, "PDFDOWNLOADED");
        public final static Property Template = new Property(7, String.class, "Template", false, "TEMPLATE");
        public final static Property Timestamp = new Property(8, String.class, "Timestamp", false, "TIMESTAMP");
        public final static Property PublicationID = new Property(9, long.class, "PublicationID", false, "PUBLICATION_ID");
    };

    /**
     * Stays null when the single-argument constructor is used, and attachEntity then passes null
     * on to every entity.
     */
    private DaoSession daoSession;

    /**
     * Built on the first call to _queryContentPackagePublication_Pages and kept for this DAO's
     * lifetime; it is only touched inside that synchronized method.
     */
    private Query<PublicationPage> contentPackagePublication_PagesQuery;

    public PublicationPageDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationPageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes in front of the table and its PUBLICATION_ID index, so with
        // ifNotExists true the method can run against an existing schema without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PUBLICATION_PAGE' (" + //
                "'PUBLICATION_PAGE_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: PublicationPageID
                "'PAGE_NUMBER' INTEGER NOT NULL ," + // 1: PageNumber
                "'PAGE_LABEL' TEXT," + // 2: PageLabel
                "'PAGE_POSITION_TYPE' TEXT," + // 3: PagePositionType
                "'EXTERNAL_PAGE_REFERENCE' TEXT," + // 4: ExternalPageReference
                "'PAGE_CATEGORY' TEXT NOT NULL ," + // 5: PageCategory
                "'PDFDOWNLOADED' INTEGER," + // 6: PDFDownloaded
                "'TEMPLATE' TEXT," + // 7: Template
                "'TIMESTAMP' TEXT," + // 8: Timestamp
                "'PUBLICATION_ID' INTEGER NOT NULL );"); // 9: PublicationID
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_PUBLICATION_ID ON PUBLICATION_PAGE" +
                " (PUBLICATION_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite removes the PUBLICATION_ID index together with the table; with ifExists false a
        // missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PUBLICATION_PAGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationPage entity) {
        // The statement is reused from row to row, so earlier bindings are cleared first; a
        // nullable field that is then skipped is written as NULL instead of the previous row's
        // value.
        stmt.clearBindings();
        // Parameter index is ordinal + 1; the key is always bound, so an insert stores the ID the
        // entity already carries.
        stmt.bindLong(1, entity.getPublicationPageID());
        stmt.bindLong(2, entity.getPageNumber());
 
        // PageLabel, PagePositionType, ExternalPageReference, Template and Timestamp are optional:
        // a null leaves the parameter unbound and the column NULL.
        String PageLabel = entity.getPageLabel();
        if (PageLabel != null) {
            stmt.bindString(3, PageLabel);
        }
 
        String PagePositionType = entity.getPagePositionType();
        if (PagePositionType != null) {
            stmt.bindString(4, PagePositionType);
        }
 
        String ExternalPageReference = entity.getExternalPageReference();
        if (ExternalPageReference != null) {
            stmt.bindString(5, ExternalPageReference);
        }
        // PageCategory is bound without a null check to match its NOT NULL column; Android's
        // bindString rejects null with an IllegalArgumentException, so every saved page needs a
        // category.
        stmt.bindString(6, entity.getPageCategory());
 
        Boolean PDFDownloaded = entity.getPDFDownloaded();
        if (PDFDownloaded != null) {
            // true is stored as 1 and false as 0; a null Boolean stores NULL, so the column has
            // three states.
            stmt.bindLong(7, PDFDownloaded ? 1l: 0l);
        }
 
        String Template = entity.getTemplate();
        if (Template != null) {
            stmt.bindString(8, Template);
        }
 
        String Timestamp = entity.getTimestamp();
        if (Timestamp != null) {
            stmt.bindString(9, Timestamp);
        }
        // PublicationID is a primitive long for a NOT NULL column and is always bound;
        // _queryContentPackagePublication_Pages filters on this column.
        stmt.bindLong(10, entity.getPublicationID());
    }

    @Override
    protected void attachEntity(PublicationPage entity) {
        // The base class attaches the entity first; the entity is then handed this DAO's session,
        // which is null if the DAO was built without one.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationPage readEntity(Cursor cursor, int offset) {
        // Any non-zero PDFDOWNLOADED value reads as true: 1 gives true, 0 gives false, NULL gives
        // null. PAGE_CATEGORY is read without a null check because its column is NOT NULL.
        PublicationPage entity = new PublicationPage( //
            cursor.getLong(offset + 0), // PublicationPageID
            cursor.getInt(offset + 1), // PageNumber
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // PageLabel
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // PagePositionType
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ExternalPageReference
            cursor.getString(offset + 5), // PageCategory
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // PDFDownloaded
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Template
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // Timestamp
            cursor.getLong(offset + 9) // PublicationID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationPage entity, int offset) {
        // Overwrites every field of an existing instance from the cursor, with the same column
        // order and conversions as the constructing readEntity above.
        entity.setPublicationPageID(cursor.getLong(offset + 0));
        entity.setPageNumber(cursor.getInt(offset + 1));
        entity.setPageLabel(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPagePositionType(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setExternalPageReference(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPageCategory(cursor.getString(offset + 5));
        entity.setPDFDownloaded(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setTemplate(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimestamp(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPublicationID(cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationPage entity, long rowId) {
        // Copies the row ID returned by the insert into the entity and returns it as the key;
        // PUBLICATION_PAGE_ID is an INTEGER PRIMARY KEY, so in SQLite it is the row ID.
        entity.setPublicationPageID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationPage entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getPublicationPageID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "pages" to-many relationship of ContentPackagePublication. */
    public synchronized List<PublicationPage> _queryContentPackagePublication_Pages(long PublicationID) {
        // The first call builds a query with this ID as its single where value; later calls reuse
        // it and replace only parameter 0. The method is synchronized because every caller of this
        // DAO shares the cached field.
        if (contentPackagePublication_PagesQuery == null) {
            QueryBuilder<PublicationPage> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.PublicationID.eq(PublicationID));
            contentPackagePublication_PagesQuery = queryBuilder.build();
        } else {
            // forCurrentThread returns the query's instance for the calling thread, so a query
            // built on one thread can be reused on another.
            contentPackagePublication_PagesQuery = contentPackagePublication_PagesQuery.forCurrentThread();
            contentPackagePublication_PagesQuery.setParameter(0, PublicationID);
        }
        // Returns the pages whose PUBLICATION_ID equals the argument, or an empty list; no orderBy
        // is added, so page order is not set by the query.
        return contentPackagePublication_PagesQuery.list();
    }

}
