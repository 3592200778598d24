/*
 * Maps Advertise entities to the thirteen-column ADVERTISE table for greenDAO, keyed by
 * ADVERTISE_ID. createTable and dropTable manage the schema. bindValues writes an entity into a
 * prepared statement, and the two readEntity forms and readKey read one back from a cursor row.
 * All of them depend on the same column order as Properties, so a column change must be made in
 * each place with matching indexes.
 */
package com.ixtazo.twpublishing.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "ADVERTISE".
*/
public class AdvertiseDao extends AbstractDao<Advertise, Long> {

    /**
     * Matches the quoted table name in createTable and dropTable.
     */
    public static final String TABLENAME = "ADVERTISE";

    /**
     * Properties of entity Advertise.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals must match the column order in createTable, the bind index minus one in
         * bindValues and the cursor offset in readEntity.
         */
        public final static Property AdvertiseID = new Property(0, long.class, "AdvertiseID", true, "ADVERTISE_ID");
        /**
         * Apart from the key, every column has a boxed or String type, so each can be null in the
         * entity and in the table.
         */
        public final static Property Duration = new Property(1, Integer.class, "Duration", false, "DURATION");
        public final static Property UrlPortrait = new Property(2, String.class, "UrlPortrait", false, "URL_PORTRAIT");
        public final static Property UrlLandscape = new Property(3, String.class, "UrlLandscape", false, "URL_LANDSCAPE");
        public final static Property Type = new Property(4, String.class, "Type", false, "TYPE");
        public final static Property Url = new Property(5, String.class, "Url", false, "URL");
        public final static Property BodyXhtml = new Property(6, String.class, "BodyXhtml", false, "BODY_XHTML");
        public final static Property BodyXhtmlPortrait = new Property(7, String.class, "BodyXhtmlPortrait", false, "BODY_XHTML_PORTRAIT");
        public final static Property TrackerUrl = new Property(8, String.class, "TrackerUrl", false, "TRACKER_URL");
        public final static Property TrackingUrl = new Property(9, String.class, "TrackingUrl", false, "TRACKING_URL");
        public final static Property CampaignName = new Property(10, String.class, "CampaignName", false, "CAMPAIGN_NAME");
        public final static Property BackgroundColor = new Property(11, String.class, "BackgroundColor", false, "BACKGROUND_COLOR");
        public final static Property UrlPortraitClickThrough = new Property(12, String.class, "UrlPortraitClickThrough", false, "URL_PORTRAIT_CLICK_THROUGH");
    };


    public AdvertiseDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * This form also hands the DaoSession to AbstractDao.
     */
    public AdvertiseDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL begins "CREATE TABLE IF NOT EXISTS 'ADVERTISE'", so
        // running it on a database that already has the table does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Only ADVERTISE_ID is NOT NULL. The other columns accept NULL, which matches the null
        // checks in bindValues and the isNull checks in readEntity.
        db.execSQL("CREATE TABLE " + constraint + "'ADVERTISE' (" + //
                "'ADVERTISE_ID' INTEGER PRIMARY KEY NOT NULL ," + // 0: AdvertiseID
                "'DURATION' INTEGER," + // 1: Duration
                "'URL_PORTRAIT' TEXT," + // 2: UrlPortrait
                "'URL_LANDSCAPE' TEXT," + // 3: UrlLandscape
                "'TYPE' TEXT," + // 4: Type
                "'URL' TEXT," + // 5: Url
                "'BODY_XHTML' TEXT," + // 6: BodyXhtml
                "'BODY_XHTML_PORTRAIT' TEXT," + // 7: BodyXhtmlPortrait
                "'TRACKER_URL' TEXT," + // 8: TrackerUrl
                "'TRACKING_URL' TEXT," + // 9: TrackingUrl
                "'CAMPAIGN_NAME' TEXT," + // 10: CampaignName
                "'BACKGROUND_COLOR' TEXT," + // 11: BackgroundColor
                "'URL_PORTRAIT_CLICK_THROUGH' TEXT);"); // 12: UrlPortraitClickThrough
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, execSQL throws when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'ADVERTISE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Advertise entity) {
        // Clearing first makes a skipped nullable field bind NULL rather than the previous
        // entity's value.
        stmt.clearBindings();
        // Always bound, because the key is a primitive long; bind index 1 is the ordinal 0 plus
        // one.
        stmt.bindLong(1, entity.getAdvertiseID());
 
        // For example, Duration 15 binds 15 at index 2, while a null Duration leaves index 2 NULL
        // because of clearBindings.
        Integer Duration = entity.getDuration();
        if (Duration != null) {
            stmt.bindLong(2, Duration);
        }
 
        // Each String column below follows the same pattern: bind index equals Property ordinal
        // plus one.
        String UrlPortrait = entity.getUrlPortrait();
        if (UrlPortrait != null) {
            stmt.bindString(3, UrlPortrait);
        }
 
        String UrlLandscape = entity.getUrlLandscape();
        if (UrlLandscape != null) {
            stmt.bindString(4, UrlLandscape);
        }
 
        String Type = entity.getType();
        if (Type != null) {
            stmt.bindString(5, Type);
        }
 
        String Url = entity.getUrl();
        if (Url != null) {
            stmt.bindString(6, Url);
        }
 
        String BodyXhtml = entity.getBodyXhtml();
        if (BodyXhtml != null) {
            stmt.bindString(7, BodyXhtml);
        }
 
        String BodyXhtmlPortrait = entity.getBodyXhtmlPortrait();
        if (BodyXhtmlPortrait != null) {
            stmt.bindString(8, BodyXhtmlPortrait);
        }
 
        String TrackerUrl = entity.getTrackerUrl();
        if (TrackerUrl != null) {
            stmt.bindString(9, TrackerUrl);
        }
 
        String TrackingUrl = entity.getTrackingUrl();
        if (TrackingUrl != null) {
            stmt.bindString(10, TrackingUrl);
        }
 
        String CampaignName = entity.getCampaignName();
        if (CampaignName != null) {
            stmt.bindString(11, CampaignName);
        }
 
        String BackgroundColor = entity.getBackgroundColor();
        if (BackgroundColor != null) {
            stmt.bindString(12, BackgroundColor);
        }
 
        String UrlPortraitClickThrough = entity.getUrlPortraitClickThrough();
        if (UrlPortraitClickThrough != null) {
            // The last index is 13 (ordinal 12); a new column needs its own bind at index 14.
            stmt.bindString(13, UrlPortraitClickThrough);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column, so it sits at offset itself; offset is where this entity's
        // columns begin in the cursor row.
        return cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Advertise readEntity(Cursor cursor, int offset) {
        // isNull is checked first so a NULL column becomes null in the entity instead of a number
        // or string.
        Advertise entity = new Advertise( //
            cursor.getLong(offset + 0), // AdvertiseID
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // Duration
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // UrlPortrait
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // UrlLandscape
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // Type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // Url
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // BodyXhtml
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // BodyXhtmlPortrait
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // TrackerUrl
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // TrackingUrl
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // CampaignName
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // BackgroundColor
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // UrlPortraitClickThrough
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Advertise entity, int offset) {
        // Refills an existing entity in place, using the same column mapping as the constructor
        // form above.
        entity.setAdvertiseID(cursor.getLong(offset + 0));
        entity.setDuration(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setUrlPortrait(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setUrlLandscape(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBodyXhtml(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBodyXhtmlPortrait(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTrackerUrl(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTrackingUrl(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCampaignName(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setBackgroundColor(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setUrlPortraitClickThrough(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Advertise entity, long rowId) {
        // ADVERTISE_ID is an INTEGER PRIMARY KEY, so rowId is the bound key.
        entity.setAdvertiseID(rowId);
        // The rowId is returned as the entity's key.
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Advertise entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getAdvertiseID();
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
