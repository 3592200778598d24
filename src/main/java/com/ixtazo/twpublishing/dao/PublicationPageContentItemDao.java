/*
 * Maps PublicationPageContentItem objects to rows of PUBLICATION_PAGE_CONTENT_ITEM through
 * greenDAO's AbstractDao, in the same way as the other DAOs in this package. bindValues writes an
 * entity into statement parameters and the readEntity methods rebuild it from a cursor row, so the
 * DDL column order, the bind indexes and the cursor offsets must follow the Properties ordinals.
 * The DAO also serves PublicationPage's pageContentItems relation: it builds one cached query
 * filtered by page ID and reuses it with a new parameter on each call. It keeps no session
 * reference of its own and gives its entities none.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "PUBLICATION_PAGE_CONTENT_ITEM".
*/
public class PublicationPageContentItemDao extends AbstractDao<PublicationPageContentItem, Long> {

    /**
     * The SQL strings spell the table name out rather than reading this constant.
     */
    public static final String TABLENAME = "PUBLICATION_PAGE_CONTENT_ITEM";

    /**
     * Properties of entity PublicationPageContentItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals must match the column order in createTable, the bind index minus one in
         * bindValues and the cursor offset in readEntity.
         */
        public final static Property PublicationPageContentItemID = new Property(0, long.class, "PublicationPageContentItemID", true, "PUBLICATION_PAGE_CONTENT_ITEM_ID");
        /**
         * This is the column the pageContentItems relation query filters on.
         */
        public final static Property PublicationPageID = new Property(1, long.class, "PublicationPageID", false, "PUBLICATION_PAGE_ID");
        public final static Property ContentItemID = new Property(2, int.class, "ContentItemID", false, "CONTENT_ITEM_ID");
        public final static Property ContentID = new Property(3, int.class, "ContentID", false, "CONTENT_ID");
        public final static Property StartX = new Property(4, Integer.class, "StartX", false, "START_X");
        public final static Property StartY = new Property(5, Integer.class, "StartY", false, "START_Y");
        public final static Property Width = new Property(6, Integer.class, "Width", false, "WIDTH");
        public final static Property Height = new Property(7, Integer.class, "Height", false, "HEIGHT");
        public final static Property PublicationID = new Property(8, int.class, "PublicationID", false, "PUBLICATION_ID");
    };

    /**
     * Built on the first relation lookup and reused afterwards, with only its parameter replaced.
     */
    private Query<PublicationPageContentItem> publicationPage_PageContentItemsQuery;

    public PublicationPageContentItemDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session goes only to the superclass. Unlike ContentPackageDao, this class keeps no field
     * for it and does not override attachEntity.
     */
    public PublicationPageContentItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards the indexes, so DaoMaster's upgrade can call this on an existing
        // database.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The five NOT NULL columns correspond to the five primitive fields. The four box
        // coordinates are the only nullable columns.
        db.execSQL("CREATE TABLE " + constraint + "'PUBLICATION_PAGE_CONTENT_ITEM' (" + //
                "'PUBLICATION_PAGE_CONTENT_ITEM_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: PublicationPageContentItemID
                "'PUBLICATION_PAGE_ID' INTEGER NOT NULL ," + // 1: PublicationPageID
                "'CONTENT_ITEM_ID' INTEGER NOT NULL ," + // 2: ContentItemID
                "'CONTENT_ID' INTEGER NOT NULL ," + // 3: ContentID
                "'START_X' INTEGER," + // 4: StartX
                "'START_Y' INTEGER," + // 5: StartY
                "'WIDTH' INTEGER," + // 6: Width
                "'HEIGHT' INTEGER," + // 7: Height
                "'PUBLICATION_ID' INTEGER NOT NULL );"); // 8: PublicationID
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_ITEM_CONTENT_ID ON PUBLICATION_PAGE_CONTENT_ITEM" +
                " (CONTENT_ID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_ITEM_CONTENT_ITEM_ID ON PUBLICATION_PAGE_CONTENT_ITEM" +
                " (CONTENT_ITEM_ID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_ITEM_PUBLICATION_ID ON PUBLICATION_PAGE_CONTENT_ITEM" +
                " (PUBLICATION_ID);");
        // This index covers the column in the WHERE clause of
        // _queryPublicationPage_PageContentItems.
        db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_ITEM_PUBLICATION_PAGE_ID ON PUBLICATION_PAGE_CONTENT_ITEM" +
                " (PUBLICATION_PAGE_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the table's indexes together with the table.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PUBLICATION_PAGE_CONTENT_ITEM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PublicationPageContentItem entity) {
        // Clearing first makes a skipped nullable field bind NULL rather than the previous
        // entity's value.
        stmt.clearBindings();
        // All four primitive values are always bound, and the int values are widened to long for
        // bindLong.
        stmt.bindLong(1, entity.getPublicationPageContentItemID());
        stmt.bindLong(2, entity.getPublicationPageID());
        stmt.bindLong(3, entity.getContentItemID());
        stmt.bindLong(4, entity.getContentID());
 
        Integer StartX = entity.getStartX();
        if (StartX != null) {
            // The Integer is unboxed only after the null check, so unboxing cannot throw here.
            stmt.bindLong(5, StartX);
        }
 
        Integer StartY = entity.getStartY();
        if (StartY != null) {
            stmt.bindLong(6, StartY);
        }
 
        Integer Width = entity.getWidth();
        if (Width != null) {
            stmt.bindLong(7, Width);
        }
 
        Integer Height = entity.getHeight();
        if (Height != null) {
            stmt.bindLong(8, Height);
        }
        // Always bound because the field is a primitive, which matches the NOT NULL column.
        stmt.bindLong(9, entity.getPublicationID());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PublicationPageContentItem readEntity(Cursor cursor, int offset) {
        // The isNull checks are needed because Cursor.getInt returns 0 for NULL, which would
        // otherwise make a missing box coordinate indistinguishable from a real 0.
        PublicationPageContentItem entity = new PublicationPageContentItem( //
            cursor.getLong(offset + 0), // PublicationPageContentItemID
            cursor.getLong(offset + 1), // PublicationPageID
            cursor.getInt(offset + 2), // ContentItemID
            cursor.getInt(offset + 3), // ContentID
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // StartX
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // StartY
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // Width
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // Height
            cursor.getInt(offset + 8) // PublicationID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PublicationPageContentItem entity, int offset) {
        // Overwrites every field of an existing instance in place, and NULL box columns set their
        // fields back to null.
        entity.setPublicationPageContentItemID(cursor.getLong(offset + 0));
        entity.setPublicationPageID(cursor.getLong(offset + 1));
        entity.setContentItemID(cursor.getInt(offset + 2));
        entity.setContentID(cursor.getInt(offset + 3));
        entity.setStartX(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStartY(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setWidth(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setHeight(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setPublicationID(cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PublicationPageContentItem entity, long rowId) {
        // PUBLICATION_PAGE_CONTENT_ITEM_ID is an INTEGER PRIMARY KEY, so rowId is the bound key.
        entity.setPublicationPageContentItemID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PublicationPageContentItem entity) {
        // A null entity yields a null key. Otherwise the primitive ID is boxed and is never null.
        if(entity != null) {
            return entity.getPublicationPageContentItemID();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "pageContentItems" to-many relationship of PublicationPage. */
    public synchronized List<PublicationPageContentItem> _queryPublicationPage_PageContentItems(long PublicationPageID) {
        // synchronized keeps one thread's setParameter and list() together.
        if (publicationPage_PageContentItemsQuery == null) {
            // On the first call the query is built with the current argument as its initial
            // parameter value, so this branch needs no setParameter.
            QueryBuilder<PublicationPageContentItem> queryBuilder = queryBuilder();
            // This single eq condition becomes parameter index 0, which the reuse branch
            // overwrites.
            queryBuilder.where(Properties.PublicationPageID.eq(PublicationPageID));
            publicationPage_PageContentItemsQuery = queryBuilder.build();
        } else {
            // forCurrentThread returns the Query instance belonging to the calling thread, and the
            // field is reassigned to it before the parameter is changed.
            publicationPage_PageContentItemsQuery = publicationPage_PageContentItemsQuery.forCurrentThread();
            publicationPage_PageContentItemsQuery.setParameter(0, PublicationPageID);
        }
        // Runs the query and loads every row whose PUBLICATION_PAGE_ID equals the argument. A page
        // with no items gives an empty list.
        return publicationPage_PageContentItemsQuery.list();
    }

}
