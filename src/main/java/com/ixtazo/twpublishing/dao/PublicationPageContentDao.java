/*
 * Maps PublicationPageContent entities to rows of the PUBLICATION_PAGE_CONTENT table for the
 * greenDAO AbstractDao base class, which calls bindValues to write a row and readKey/readEntity to
 * rebuild one from a cursor. Properties, createTable, bindValues and readEntity share one column
 * order. Property ordinal n is cursor column offset + n and statement parameter n + 1, so all four
 * must change together. Rows point at a page through PUBLICATION_PAGE_ID.
 * _queryPublicationPage_Pagecontent lists the rows for one page through a query that is built once
 * and then reused.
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
 * DAO for table "PUBLICATION_PAGE_CONTENT".
*/
public class PublicationPageContentDao extends AbstractDao<PublicationPageContent, Long> {

    public static final String TABLENAME = "PUBLICATION_PAGE_CONTENT";

    /**
     * Properties of entity PublicationPageContent.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property's first argument is its ordinal, which must match the column's position in
         * createTable and the indexes used in bindValues and readEntity; the fourth argument marks
         * PublicationPageContentID as the primary key.
         */
        public final static Property PublicationPageContentID = new Property(0, long.class, "PublicationPageContentID", true, "PUBLICATION_PAGE_CONTENT_ID");
        public final static Property ContentID = new Property(1, int.class, "ContentID", false, "CONTENT_ID");
        public final static Property PublicationID = new Property(2, int.class, "PublicationID", false, "PUBLICATION_ID");
        public final static Property StartX = new Property(3, Integer.class, "StartX", false, "START_X");
        public final static Property StartY = new Property(4, Integer.class, "StartY", false, "START_Y");
        public final static Property Width = new Property(5, Integer.class, "Width", false, "WIDTH");
        public final static Property Height = new Property(6, Integer.class, "Height", false, "HEIGHT");
        public final static Property PublicationPageID = new Property(7, long.class, "PublicationPageID", false, "PUBLICATION_PAGE_ID");
        /**
         * The entity's Order value is stored in the ARTICLE_ORDER column, so raw SQL must use that
         * column name (or this Property), not Order.
         */
        public final static Property Order = new Property(8, Integer.class, "Order", false, "ARTICLE_ORDER");
    };

    /**
     * Built on the first call to _queryPublicationPage_Pagecontent and kept for this DAO's
     * lifetime; it is only touched inside that synchronized method.
     */
    private Query<PublicationPageContent> publicationPage_PagecontentQuery;

    public PublicationPageContentDao(DaoConfig config) {
        super(config);
    }
    
    public PublicationPageContentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes in front of the table and all three indexes, so with ifNotExists
        // true the whole method can run against an existing schema without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'PUBLICATION_PAGE_CONTENT' (" + //
                "'PUBLICATION_PAGE_CONTENT_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: PublicationPageContentID
                "'CONTENT_ID' INTEGER NOT NULL ," + // 1: ContentID
                "'PUBLICATION_ID' INTEGER NOT NULL ," + // 2: PublicationID
                "'START_X' INTEGER," + // 3: StartX
                "'START_Y' INTEGER," + // 4: StartY
                "'WIDTH' INTEGER," + // 5: Width
                "'HEIGHT' INTEGER," + // 6: Height
                "'PUBLICATION_PAGE_ID' INTEGER NOT NULL ," + // 7: PublicationPageID
                "'ARTICLE_ORDER' INTEGER );"); // 8: Order
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_CONTENT_ID ON PUBLICATION_PAGE_CONTENT" +
                " (CONTENT_ID);");
        // The PUBLICATION_PAGE_ID index serves the filter in _queryPublicationPage_Pagecontent;
        // CONTENT_ID and PUBLICATION_ID each get their own single-column index.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_PUBLICATION_ID ON PUBLICATION_PAGE_CONTENT" +
                " (PUBLICATION_ID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_PUBLICATION_PAGE_ID ON PUBLICATION_PAGE_CONTENT" +
                " (PUBLICATION_PAGE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops a table's indexes along with it, so no separate DROP INDEX is needed; with
        // ifExists false a missing table makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PUBLICATION_PAGE_CONTENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationPageContent entity) {
        // The statement is reused from row to row, so earlier bindings are cleared first; a
        // nullable field that is then skipped is written as NULL instead of the previous row's
        // value.
        stmt.clearBindings();
        // Parameter index is ordinal + 1; the key is always bound, so an insert stores the ID the
        // entity already carries.
        stmt.bindLong(1, entity.getPublicationPageContentID());
        stmt.bindLong(2, entity.getContentID());
        stmt.bindLong(3, entity.getPublicationID());
 
        // StartX, StartY, Width, Height and Order are Integer objects: a null leaves its parameter
        // unbound and the column NULL, e.g. Width null and Height 40 write NULL to WIDTH and 40 to
        // HEIGHT.
        Integer StartX = entity.getStartX();
        if (StartX != null) {
            stmt.bindLong(4, StartX);
        }
 
        Integer StartY = entity.getStartY();
        if (StartY != null) {
            stmt.bindLong(5, StartY);
        }
 
        Integer Width = entity.getWidth();
        if (Width != null) {
            stmt.bindLong(6, Width);
        }
 
        Integer Height = entity.getHeight();
        if (Height != null) {
            stmt.bindLong(7, Height);
        }
        // PublicationPageID is a primitive long for a NOT NULL column, so it is always bound.
        stmt.bindLong(8, entity.getPublicationPageID());
 
        Integer Order = entity.getOrder();
        if (Order != null) {
            stmt.bindLong(9, Order);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, which starts at offset when the
        // cursor also holds columns of other tables.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationPageContent readEntity(Cursor cursor, int offset) {
        // Reads columns in ordinal order; a NULL in a nullable column becomes a null Integer,
        // while NOT NULL columns are read straight into primitives.
        PublicationPageContent entity = new PublicationPageContent( //
            cursor.getLong(offset + 0), // PublicationPageContentID
            cursor.getInt(offset + 1), // ContentID
            cursor.getInt(offset + 2), // PublicationID
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // StartX
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // StartY
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // Width
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // Height
            cursor.getLong(offset + 7), // PublicationPageID
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // Order
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationPageContent entity, int offset) {
        // Overwrites every field of an existing instance from the cursor, with the same column
        // order and null handling as the constructing readEntity above.
        entity.setPublicationPageContentID(cursor.getLong(offset + 0));
        entity.setContentID(cursor.getInt(offset + 1));
        entity.setPublicationID(cursor.getInt(offset + 2));
        entity.setStartX(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setStartY(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setWidth(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setHeight(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setPublicationPageID(cursor.getLong(offset + 7));
        entity.setOrder(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationPageContent entity, long rowId) {
        // Copies the row ID returned by the insert into the entity and returns it as the key;
        // PUBLICATION_PAGE_CONTENT_ID is an INTEGER PRIMARY KEY, so in SQLite it is the row ID.
        entity.setPublicationPageContentID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationPageContent entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getPublicationPageContentID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "pagecontent" to-many relationship of PublicationPage. */
    public synchronized List<PublicationPageContent> _queryPublicationPage_Pagecontent(long PublicationPageID) {
        // The first call builds a query with this ID as its single where value; later calls reuse
        // it and replace only parameter 0. The method is synchronized because every caller of this
        // DAO shares the cached field.
        if (publicationPage_PagecontentQuery == null) {
            QueryBuilder<PublicationPageContent> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.PublicationPageID.eq(PublicationPageID));
            publicationPage_PagecontentQuery = queryBuilder.build();
        } else {
            // forCurrentThread returns the query's instance for the calling thread, so a query
            // built on one thread can be reused on another; that instance is stored back into the
            // shared field.
            publicationPage_PagecontentQuery = publicationPage_PagecontentQuery.forCurrentThread();
            publicationPage_PagecontentQuery.setParameter(0, PublicationPageID);
        }
        // Returns the content rows whose PUBLICATION_PAGE_ID equals the argument, or an empty list
        // if there are none; no orderBy is added, so the order is not set by the query.
        return publicationPage_PagecontentQuery.list();
    }

}
