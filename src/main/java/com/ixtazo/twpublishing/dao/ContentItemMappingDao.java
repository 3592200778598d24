/*
 * Maps ContentItemMapping entities to and from the CONTENT_ITEM_MAPPING table through greenDAO's
 * AbstractDao. Each row links a PublicationPageContentItemID, a PublicationID and a ContentItemID.
 * The key is a nullable, auto-incremented _id, so an entity with no id gets one from SQLite on
 * insert, and updateKeyAfterInsert copies it back. createTable indexes all three link columns.
 * bindValues and both readEntity methods use the same four column positions as Properties.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/**
 * DAO for table "CONTENT_ITEM_MAPPING".
*/
public class ContentItemMappingDao extends AbstractDao<ContentItemMapping, Long> {

    public static final String TABLENAME = "CONTENT_ITEM_MAPPING";

    /**
     * Properties of entity ContentItemMapping.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Long.class and column name _id, because the key may be null before insert; the other
         * three properties are declared long.class and map to NOT NULL columns.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PublicationPageContentItemID = new Property(1, long.class, "PublicationPageContentItemID", false, "PUBLICATION_PAGE_CONTENT_ITEM_ID");
        public final static Property PublicationID = new Property(2, long.class, "PublicationID", false, "PUBLICATION_ID");
        public final static Property ContentItemID = new Property(3, long.class, "ContentItemID", false, "CONTENT_ITEM_ID");
    };


    public ContentItemMappingDao(DaoConfig config) {
        super(config);
    }
    
    public ContentItemMappingDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite hand out ids that are never reused, even after rows are
        // deleted.
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT_ITEM_MAPPING' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'PUBLICATION_PAGE_CONTENT_ITEM_ID' INTEGER NOT NULL ," + // 1: PublicationPageContentItemID
                "'PUBLICATION_ID' INTEGER NOT NULL ," + // 2: PublicationID
                "'CONTENT_ITEM_ID' INTEGER NOT NULL );"); // 3: ContentItemID
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_MAPPING_PUBLICATION_PAGE_CONTENT_ITEM_ID ON CONTENT_ITEM_MAPPING" +
                " (PUBLICATION_PAGE_CONTENT_ITEM_ID);");
        // Each link column gets its own index, guarded by the same IF NOT EXISTS prefix as the
        // table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_MAPPING_PUBLICATION_ID ON CONTENT_ITEM_MAPPING" +
                " (PUBLICATION_ID);");
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_MAPPING_CONTENT_ITEM_ID ON CONTENT_ITEM_MAPPING" +
                " (CONTENT_ITEM_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT_ITEM_MAPPING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContentItemMapping entity) {
        stmt.clearBindings();
 
        // A null id is left unbound after clearBindings, so the insert writes NULL into _id and
        // SQLite assigns the next id. An id that is set is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound unconditionally, matching the NOT NULL columns at positions 2 to 4.
        stmt.bindLong(2, entity.getPublicationPageContentItemID());
        stmt.bindLong(3, entity.getPublicationID());
        stmt.bindLong(4, entity.getContentItemID());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Unlike the two DAOs above, this one may read the key as null, so isNull is checked
        // before getLong.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentItemMapping readEntity(Cursor cursor, int offset) {
        // With offset 0, id comes from column 0 and ContentItemID from column 3. A NULL id stays
        // null instead of going through getLong.
        ContentItemMapping entity = new ContentItemMapping( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // PublicationPageContentItemID
            cursor.getLong(offset + 2), // PublicationID
            cursor.getLong(offset + 3) // ContentItemID
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentItemMapping entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPublicationPageContentItemID(cursor.getLong(offset + 1));
        entity.setPublicationID(cursor.getLong(offset + 2));
        entity.setContentItemID(cursor.getLong(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentItemMapping entity, long rowId) {
        // Stores the id SQLite assigned, so an entity inserted with a null id holds its new key
        // afterwards. For example, if the largest id ever used in the table is 7, the new row gets
        // 8.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentItemMapping entity) {
        if(entity != null) {
            return entity.getId();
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
