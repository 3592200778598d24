/*
 * Defines the greenDAO schema at version 32 over nine entity tables and binds it to an SQLite
 * database. createAllTables and dropAllTables run each DAO's table statement in one fixed order.
 * The constructor registers the same nine DAO classes so their configs reach every DaoSession. The
 * OpenHelper classes tie the Android open callbacks to this version: a fresh database gets every
 * table through onCreate, and an existing one opened through DevOpenHelper below version 32 is
 * patched in place by onUpgrade rather than dropped. Sessions are then opened with newSession on a
 * DaoMaster built over the opened database.
 */
package com.ixtazo.twpublishing.dao;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/** 
 * Master of DAO (schema version 32): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed both to the base DAO master and to SQLiteOpenHelper, so raising it is what makes the
     * platform run onUpgrade on a database stored at a lower version; at an equal version neither
     * onCreate nor onUpgrade runs.
     */
    public static final int SCHEMA_VERSION = 32;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        // ifNotExists is forwarded unchanged to every DAO; onCreate passes false because a
        // brand-new database has no tables yet, while onUpgrade uses true for tables that may
        // already exist.
        ContentPackageDao.createTable(db, ifNotExists);
        ContentPackagePublicationDao.createTable(db, ifNotExists);
        PublicationPageDao.createTable(db, ifNotExists);
        PublicationPageContentDao.createTable(db, ifNotExists);
        PublicationPageContentItemDao.createTable(db, ifNotExists);
        ContentDao.createTable(db, ifNotExists);
        ContentItemDao.createTable(db, ifNotExists);
        ContentItemMappingDao.createTable(db, ifNotExists);
        AdvertiseDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        // Removes the nine tables and all their rows; the database holds no entity tables again
        // until createAllTables runs.
        ContentPackageDao.dropTable(db, ifExists);
        ContentPackagePublicationDao.dropTable(db, ifExists);
        PublicationPageDao.dropTable(db, ifExists);
        PublicationPageContentDao.dropTable(db, ifExists);
        PublicationPageContentItemDao.dropTable(db, ifExists);
        ContentDao.dropTable(db, ifExists);
        ContentItemDao.dropTable(db, ifExists);
        ContentItemMappingDao.dropTable(db, ifExists);
        AdvertiseDao.dropTable(db, ifExists);
    }
    
    /**
     * Concrete helper for opening the database; its upgrade keeps existing rows and only adds the
     * columns, indexes and tables that are missing, and its downgrade does nothing.
     */
    public static class DevOpenHelper extends DaoMaster.OpenHelper {
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        /**
         * oldVersion and newVersion are only logged, so every step runs on each upgrade. Each
         * ALTER TABLE sits in its own try: a column that already exists raises SQLException, which
         * is logged, and the next column is still attempted. For example, a database that already
         * has INTRO_TEXT still receives any later columns it lacks. The new columns have no
         * default, so existing rows read them as null, except ARTICLE_ORDER below.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion);

             try {
                db.execSQL("ALTER TABLE CONTENT_ITEM ADD COLUMN INTRO_TEXT text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "INTRO_TEXT exists");
            }
             try {
                db.execSQL("ALTER TABLE CONTENT_ITEM ADD COLUMN CONTENT_ITEM_URL text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "CONTENT_ITEM_URL exists");
            }
             try {
                db.execSQL("ALTER TABLE CONTENT_PACKAGE_PUBLICATION ADD COLUMN READ integer;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "READ exists");
            }

            try {
                db.execSQL("ALTER TABLE ADVERTISE ADD COLUMN TRACKER_URL integer;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "TRACKER_URL exists");
            }

            try {
                db.execSQL("ALTER TABLE ADVERTISE ADD COLUMN TRACKING_URL integer;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "TRACKING_URL exists");
            }

            try {
                db.execSQL("ALTER TABLE ADVERTISE ADD COLUMN CAMPAIGN_NAME integer;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "CAMPAIGN_NAME exists");
            }
            try {
                db.execSQL("ALTER TABLE CONTENT_ITEM ADD COLUMN SUB_TITLE text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "SUB_TITLE exists");
            }
            try {
                db.execSQL("ALTER TABLE CONTENT_ITEM ADD COLUMN BYLINE text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "BYLINE exists");
            }

            try {
                db.execSQL("ALTER TABLE ADVERTISE ADD COLUMN BACKGROUND_COLOR text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "BACKGROUND_COLOR exists");
            }

            try {
                db.execSQL("ALTER TABLE PUBLICATION_PAGE ADD COLUMN EXTERNAL_PAGE_REFERENCE text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "EXTERNAL_PAGE_REFERENCE exists");
            }
            try {
                db.execSQL("ALTER TABLE CONTENT_PACKAGE_PUBLICATION ADD COLUMN SHELF_DATE text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "EXTERNAL_PAGE_REFERENCE exists");
            }

            try {
                db.execSQL("ALTER TABLE CONTENT_PACKAGE_PUBLICATION ADD COLUMN LAST_PAGE integer;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "EXTERNAL_PAGE_REFERENCE exists");
            }

            try {
                db.execSQL("ALTER TABLE ADVERTISE ADD COLUMN URL_PORTRAIT_CLICK_THROUGH text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "URL_PORTRAIT_CLICK_THROUGH exists");
            }

            try {
                db.execSQL("ALTER TABLE CONTENT_ITEM ADD COLUMN EXTERNAL_CONTENT_ITEM_REFERENCE text;");
            } catch (SQLException e) {
                Log.e(DaoMaster.TAG, "EXTERNAL_CONTENT_ITEM_REFERENCE exists");
            }

            // DEFAULT 0 makes rows that predate this column hold 0 rather than null.
            try {
                db.execSQL("ALTER TABLE PUBLICATION_PAGE_CONTENT ADD COLUMN ARTICLE_ORDER integer DEFAULT 0;");
            } catch (SQLException e) {
                e.printStackTrace();
                Log.e(DaoMaster.TAG, "ORDER exists");
            }

            // Runs after the column changes with ifNotExists false, so an index that already
            // exists raises an error that addMissingIndexes catches and logs instead of aborting
            // the upgrade.
            addMissingIndexes(db, false);
            // Passing true lets these two statements run on databases that already have the
            // tables, while databases without them gain the tables here.
            ContentItemMappingDao.createTable(db, true);
            PublicationPageContentItemDao.createTable(db, true);
        }


        /**
         * Left empty so that opening a database stored at a version above SCHEMA_VERSION does not
         * reach SQLiteOpenHelper's default downgrade, which throws; the schema and data stay as
         * they are.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
    /**
     * Log tag for the upgrade and index steps; the create and upgrade start messages use the
     * separate "greenDAO" tag.
     */
    public static final String TAG = "DaoMaster";


    /**
     * Creates lookup indexes on id and filter columns, with one try block per table group. Inside
     * a block the statements run in order and the first SQLException ends that block. For example,
     * in the CONTENT_ITEM block an existing IDX_CONTENT_ITEM_CONTENT_TYPE means
     * IDX_CONTENT_ITEM_CONTENT_ID is not attempted on that call, while the later blocks still run.
     */
    private static void addMissingIndexes(SQLiteDatabase db, boolean ifNotExists) {
        // With true, the prefix makes SQLite skip an existing index silently; with false, as
        // onUpgrade passes, an existing index is an error for the surrounding catch. The trailing
        // space keeps the keyword apart from the index name.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        
//        ContentDao
        try {
            Log.d(TAG, "CREATE INDEX IDX_CONTENT_PUBLICATION_ID");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PUBLICATION_ID ON CONTENT (PUBLICATION_ID);");
        } catch (SQLException e) {
            Log.e(TAG, "CREATE INDEX IDX_CONTENT_PUBLICATION_ID failed: " + e.getMessage());
        }
        
//        ContentItemDao
        try {
            Log.d(TAG, "CREATE INDEX IDX_CONTENT_ITEM_CONTENT_TYPE");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_CONTENT_TYPE ON CONTENT_ITEM (CONTENT_TYPE);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_CONTENT_ID ON CONTENT_ITEM (CONTENT_ID);");
        } catch (SQLException e) {
            Log.e(TAG, "CREATE INDEX IDX_CONTENT_ITEM_ failed: " + e.getMessage());
        }
        
//        ContentItemMappingDao
        try {
            Log.d(TAG, "CREATE INDEX IDX_CONTENT_ITEM_MAPPING_");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_MAPPING_PUBLICATION_PAGE_CONTENT_ITEM_ID ON CONTENT_ITEM_MAPPING (PUBLICATION_PAGE_CONTENT_ITEM_ID);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_MAPPING_PUBLICATION_ID ON CONTENT_ITEM_MAPPING (PUBLICATION_ID);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_ITEM_MAPPING_CONTENT_ITEM_ID ON CONTENT_ITEM_MAPPING (CONTENT_ITEM_ID);");
        } catch (SQLException e) {
            Log.e(TAG, "CREATE INDEX IDX_CONTENT_ITEM_MAPPING_ failed: " + e.getMessage());
        }
        
//        ContentPackagePublicationDao, ContentPackageDao
        try {
            Log.d(TAG, "CREATE INDEX IDX_CONTENT_PACKAGE_PUBLICATION_CONTENT_PACKAGE_ID");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_PUBLICATION_CONTENT_PACKAGE_ID ON CONTENT_PACKAGE_PUBLICATION (CONTENT_PACKAGE_ID);");
        } catch (SQLException e) {
            Log.e(TAG, "CREATE INDEX IDX_CONTENT_PACKAGE_PUBLICATION_CONTENT_PACKAGE_ID failed: " + e.getMessage());
        }
        try {
            Log.d(TAG, "CREATE INDEX IDX_CONTENT_PACKAGE_");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_CONTENT_PACKAGE_PUBLICATION_DATE ON CONTENT_PACKAGE (CONTENT_PACKAGE_PUBLICATION_DATE);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_CONTENT_PACKAGE_EXPIRATION_DATE ON CONTENT_PACKAGE (CONTENT_PACKAGE_EXPIRATION_DATE);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_DOWNLOAD_TOKEN ON CONTENT_PACKAGE (DOWNLOAD_TOKEN);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_CONTENT_PACKAGE_QUALITY ON CONTENT_PACKAGE (QUALITY);");
        } catch (SQLException e) {
            Log.e(TAG, "CREATE INDEX IDX_CONTENT_PACKAGE_ failed: " + e.getMessage());
        }

//        PublicationPageContentDao
        try {
            Log.d(TAG, "CREATE INDEX IDX_PUBLICATION_PAGE_CONTENT_");
            db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_CONTENT_ID ON PUBLICATION_PAGE_CONTENT (CONTENT_ID);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_PUBLICATION_ID ON PUBLICATION_PAGE_CONTENT (PUBLICATION_ID);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_PUBLICATION_PAGE_ID ON PUBLICATION_PAGE_CONTENT (PUBLICATION_PAGE_ID);");
        } catch (SQLException e) {
            Log.e(TAG, "CREATE INDEX IDX_PUBLICATION_PAGE_CONTENT_ failed: " + e.getMessage());
        }

//        PublicationPageContentItemDao
        try {
            Log.d(TAG, "CREATE INDEX IDX_PUBLICATION_PAGE_CONTENT_ITEM_");
            db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_ITEM_CONTENT_ID ON PUBLICATION_PAGE_CONTENT_ITEM (CONTENT_ID);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_ITEM_CONTENT_ITEM_ID ON PUBLICATION_PAGE_CONTENT_ITEM (CONTENT_ITEM_ID);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_ITEM_PUBLICATION_ID ON PUBLICATION_PAGE_CONTENT_ITEM (PUBLICATION_ID);");
            db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_CONTENT_ITEM_PUBLICATION_PAGE_ID ON PUBLICATION_PAGE_CONTENT_ITEM (PUBLICATION_PAGE_ID);");
        } catch (SQLException e) {
            Log.e(TAG, "CREATE INDEX IDX_PUBLICATION_PAGE_CONTENT_ITEM_ failed: " + e.getMessage());
        }

//        PublicationPageDao
        try {
            Log.d(TAG, "CREATE INDEX IDX_PUBLICATION_PAGE_PUBLICATION_ID");
            db.execSQL("CREATE INDEX " + constraint + "IDX_PUBLICATION_PAGE_PUBLICATION_ID ON PUBLICATION_PAGE (PUBLICATION_ID);");
        } catch (SQLException e) {
            Log.e(TAG, "CREATE INDEX IDX_PUBLICATION_PAGE_PUBLICATION_ID failed: " + e.getMessage());
        }
    }
    

    /**
     * Registration order matches createAllTables. Each registered class contributes a config to
     * daoConfigMap, which every session from newSession receives, so a DAO left out here cannot be
     * reached from a session.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ContentPackageDao.class);
        registerDaoClass(ContentPackagePublicationDao.class);
        registerDaoClass(PublicationPageDao.class);
        registerDaoClass(PublicationPageContentDao.class);
        registerDaoClass(PublicationPageContentItemDao.class);
        registerDaoClass(ContentDao.class);
        registerDaoClass(ContentItemDao.class);
        registerDaoClass(ContentItemMappingDao.class);
        registerDaoClass(AdvertiseDao.class);
    }
    
    /**
     * Defaults to session identity scope, so loading the same row twice within one session yields
     * the same entity object.
     */
    @Override
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    /**
     * Lets the caller choose the identity scope, for example IdentityScopeType.None to get a new
     * object on each load; the session still shares this master's database and DAO configs.
     */
    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
    /**
     * Calls {@link #createAllTables(SQLiteDatabase, boolean)} in {@link #onCreate(SQLiteDatabase)}.
     */
    public static abstract class OpenHelper extends SQLiteOpenHelper {

        /**
         * Always registers SCHEMA_VERSION with the platform, which compares it to the version
         * stored in the file when the database is first opened and then picks onCreate, onUpgrade
         * or onDowngrade.
         */
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        /**
         * Called only when the file has no stored version, meaning a new database, which is why
         * createAllTables can run with ifNotExists false.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, false);
        }
    }
    
}
