/*
 * Maps ContentItem entities to and from the CONTENT_ITEM table through greenDAO's AbstractDao.
 * createTable builds the table with indexes on CONTENT_TYPE and CONTENT_ID, bindValues writes
 * fields into statements by position, and readEntity rebuilds entities from a cursor row at a
 * column offset. It also answers the lookup of every item that belongs to one Content, filtering
 * on CONTENT_ID with a cached, reused query. The twelve column positions in Properties,
 * createTable, bindValues and both readEntity methods must agree.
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
 * DAO for table "CONTENT_ITEM".
*/
public class ContentItemDao extends AbstractDao<ContentItem, Long> {

    public static final String TABLENAME = "CONTENT_ITEM";

    /**
     * Properties of entity ContentItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Only this property carries the primary-key flag. Ordinals 0 to 11 follow the CREATE
         * TABLE column order, which puts ContentID at 10, ahead of ExternalContentItemReference at
         * 11.
         */
        public final static Property ContentItemId = new Property(0, long.class, "ContentItemId", true, "CONTENT_ITEM_ID");
        public final static Property ContentType = new Property(1, String.class, "ContentType", false, "CONTENT_TYPE");
        public final static Property Title = new Property(2, String.class, "Title", false, "TITLE");
        public final static Property SubTitle = new Property(3, String.class, "SubTitle", false, "SUB_TITLE");
        public final static Property ShortText = new Property(4, String.class, "ShortText", false, "SHORT_TEXT");
        public final static Property IntroText = new Property(5, String.class, "IntroText", false, "INTRO_TEXT");
        public final static Property HtmlText = new Property(6, String.class, "HtmlText", false, "HTML_TEXT");
        public final static Property Author = new Property(7, String.class, "Author", false, "AUTHOR");
        public final static Property ContentItemUrl = new Property(8, String.class, "ContentItemUrl", false, "CONTENT_ITEM_URL");
        public final static Property Byline = new Property(9, String.class, "Byline", false, "BYLINE");
        /**
         * Long.class rather than long.class because the column is nullable; this is the property
         * _queryContent_Contentitems filters on.
         */
        public final static Property ContentID = new Property(10, Long.class, "ContentID", false, "CONTENT_ID");
        public final static Property ExternalContentItemReference = new Property(11, String.class, "ExternalContentItemReference", false, "EXTERNAL_CONTENT_ITEM_REFERENCE");
    };

    /**
     * Built on the first call of _queryContent_Contentitems and reused after that. Calls from
     * different threads share it, which is why that method is synchronized.
     */
    private Query<ContentItem> content_ContentitemsQuery;

    public ContentItemDao(DaoConfig config) {
        super(config);
    }
    
    public ContentItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the same prefix goes in front of the table and both index
        // statements, so rerunning against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTENT_ITEM' (" + //
                "'CONTENT_ITEM_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: ContentItemId
                "'CONTENT_TYPE' TEXT NOT NULL ," + // 1: ContentType
                "'TITLE' TEXT," + // 2: Title
                "'SUB_TITLE' TEXT," + // 3: SubTitle
                "'SHORT_TEXT' TEXT," + // 4: ShortText
                "'INTRO_TEXT' TEXT," + // 5: IntroText
                "'HTML_TEXT' TEXT," + // 6: HtmlText
                "'AUTHOR' TEXT," + // 7: Author
                "'CONTENT_ITEM_URL' TEXT," + // 8: ContentItemUrl
                "'BYLINE' TEXT," + // 9: Byline
                "'CONTENT_ID' INTEGER," + // 10: ContentID
                "'EXTERNAL_CONTENT_ITEM_REFERENCE' TEXT);"); // 11: ExternalContentItemReference
        // Add Indexes
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_CONTENT_TYPE ON CONTENT_ITEM" +
                " (CONTENT_TYPE);");
        // Indexing CONTENT_ID serves the lookup of a Content's items in
        // _queryContent_Contentitems.
        db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_CONTENT_ID ON CONTENT_ITEM" +
                " (CONTENT_ID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTENT_ITEM'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ContentItem entity) {
        // Clearing is needed because the statement is reused. Each nullable field below is bound
        // only when non-null, so an index that is skipped must end up NULL rather than keep the
        // previous entity's value.
        stmt.clearBindings();
        stmt.bindLong(1, entity.getContentItemId());
        // No null check here: ContentType maps to a NOT NULL column and Android's bindString
        // rejects null, so the entity must carry a type before it is inserted or updated.
        stmt.bindString(2, entity.getContentType());
 
        String Title = entity.getTitle();
        if (Title != null) {
            stmt.bindString(3, Title);
        }
 
        String SubTitle = entity.getSubTitle();
        if (SubTitle != null) {
            stmt.bindString(4, SubTitle);
        }
 
        String ShortText = entity.getShortText();
        if (ShortText != null) {
            stmt.bindString(5, ShortText);
        }
 
        String IntroText = entity.getIntroText();
        if (IntroText != null) {
            stmt.bindString(6, IntroText);
        }
 
        String HtmlText = entity.getHtmlText();
        if (HtmlText != null) {
            stmt.bindString(7, HtmlText);
        }
 
        String Author = entity.getAuthor();
        if (Author != null) {
            stmt.bindString(8, Author);
        }
 
        String ContentItemUrl = entity.getContentItemUrl();
        if (ContentItemUrl != null) {
            stmt.bindString(9, ContentItemUrl);
        }
 
        String Byline = entity.getByline();
        if (Byline != null) {
            stmt.bindString(10, Byline);
        }
 
        // Bound with bindLong after unboxing. A null ContentID is left unbound and written as
        // NULL, so the equality filter in _queryContent_Contentitems never matches the item.
        Long ContentID = entity.getContentID();
        if (ContentID != null) {
            stmt.bindLong(11, ContentID);
        }
 
        String ExternalContentItemReference = entity.getExternalContentItemReference();
        if (ExternalContentItemReference != null) {
            stmt.bindString(12, ExternalContentItemReference);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key column is NOT NULL, so it is read without an isNull check.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ContentItem readEntity(Cursor cursor, int offset) {
        // Offsets are relative: with offset 12, ContentItemId is read from column 12 and ContentID
        // from column 22. ContentType is read without an isNull check because its column is NOT
        // NULL.
        ContentItem entity = new ContentItem( //
            cursor.getLong(offset + 0), // ContentItemId
            cursor.getString(offset + 1), // ContentType
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // Title
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // SubTitle
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // ShortText
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // IntroText
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // HtmlText
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // Author
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ContentItemUrl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // Byline
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // ContentID
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11) // ExternalContentItemReference
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ContentItem entity, int offset) {
        // Fills an existing instance from the same column positions as the constructor form above.
        // Every field is replaced, and nullable fields whose column is NULL become null.
        entity.setContentItemId(cursor.getLong(offset + 0));
        entity.setContentType(cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSubTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setShortText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIntroText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHtmlText(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAuthor(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setContentItemUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setByline(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setContentID(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setExternalContentItemReference(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ContentItem entity, long rowId) {
        // CONTENT_ITEM_ID is an INTEGER PRIMARY KEY, so it is the rowid alias. The insert's row id
        // is that key, and it is stored on the entity.
        entity.setContentItemId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ContentItem entity) {
        if(entity != null) {
            return entity.getContentItemId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "contentitems" to-many relationship of Content. */
    public synchronized List<ContentItem> _queryContent_Contentitems(Long ContentID) {
        // On the first call, the where clause creates the query's only parameter, index 0, holding
        // this ContentID. Later calls reuse the cached query and replace parameter 0. For example,
        // a call with 5 builds and runs the query for 5, and a later call with 9 reruns it for 9.
        if (content_ContentitemsQuery == null) {
            QueryBuilder<ContentItem> queryBuilder = queryBuilder();
            queryBuilder.where(Properties.ContentID.eq(ContentID));
            content_ContentitemsQuery = queryBuilder.build();
        } else {
            // greenDAO queries check the thread that owns them, so this step takes the instance
            // for the calling thread before the parameter is set. Reusing the cached instance from
            // another thread without it would fail.
            content_ContentitemsQuery = content_ContentitemsQuery.forCurrentThread();
            content_ContentitemsQuery.setParameter(0, ContentID);
        }
        // Returns the loaded list; an empty list means no row has this CONTENT_ID.
        return content_ContentitemsQuery.list();
    }

}
