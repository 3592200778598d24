/*
 * Maps Content entities to and from the CONTENT table through greenDAO's AbstractDao. createTable
 * and dropTable manage the schema, and bindValues writes an entity's fields into statements by
 * column position. readKey and both readEntity methods rebuild entities from cursor rows, starting
 * at a given column offset. Column positions in Properties, the CREATE TABLE statement, bindValues
 * and readEntity must all stay in the same order. The DAO session passed to the constructor is
 * kept and handed to each entity when it is attached.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.Property;

/**
 * DAO for table "CONTENT".
*/
public class ContentDao extends AbstractDao<Content, Long> {

    public static final String TABLENAME = "CONTENT";

    /**
     * Properties of entity Content.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag make this the entity key; every ordinal must match
         * the column order in createTable.
         */
        public final static Property ContentID = new Property(0, long.class, "ContentID", true, "CONTENT_ID");
        public final static Property PublicationID = new Property(1, int.class, "PublicationID", false, "PUBLICATION_ID");
        public final static Property Category = new Property(2, String.class, "Category", false, "CATEGORY");
    };

    /**
     * Stays null when the one-argument constructor is used, and in that case attachEntity passes
     * null to the entity.
     */
    private DaoSession daoSession;


    public ContentDao(DaoConfig config) {
        super(config);
    }
    
    public ContentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix guards both the table and the index. With ifNotExists true a repeated
        // call does nothing; with false it fails once the table exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT' (" + //
                "'CONTENT_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: ContentID
                "'PUBLICATION_ID' INTEGER NOT NULL ," + // 1: PublicationID
                "'CATEGORY' TEXT);"); // 2: Category
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PUBLICATION_ID ON CONTENT" +
                " (PUBLICATION_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Content entity) {
        // The statement is reused across rows, so clearing it first stops a null Category from
        // inheriting the previous row's value. An index left unbound is written as NULL.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getContentID());
        stmt.bindLong(2, entity.getPublicationID());
 
        String Category = entity.getCategory();
        if (Category != null) {
            stmt.bindString(3, Category);
        }
    }

    @Override
    protected void attachEntity(Content entity) {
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
    public Content readEntity(Cursor cursor, int offset) {
        // offset is where this table's columns begin in the cursor row. With offset 3, the key is
        // read from column 3, PublicationID from column 4 and Category from column 5. A NULL
        // Category becomes null rather than a string.
        Content entity = new Content( //
            cursor.getLong(offset + 0), // ContentID
            cursor.getInt(offset + 1), // PublicationID
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // Category
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Content entity, int offset) {
        entity.setContentID(cursor.getLong(offset + 0));
        entity.setPublicationID(cursor.getInt(offset + 1));
        entity.setCategory(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Content entity, long rowId) {
        // CONTENT_ID is declared INTEGER PRIMARY KEY, which makes it SQLite's rowid. The row id
        // returned by the insert is therefore the key itself, and it is written back to the
        // entity.
        entity.setContentID(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Content entity) {
        if(entity != null) {
            return entity.getContentID();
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
