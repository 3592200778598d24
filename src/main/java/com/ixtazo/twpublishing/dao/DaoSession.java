/*
 * Builds one DAO per entity type from a shared map of configurations, giving each DAO a cloned
 * config with its own identity scope. Each DAO is then registered under its entity class with the
 * AbstractDaoSession base, so the base's class-based calls reach the right DAO. The order in the
 * constructor matters: each config is cloned and given its scope before its DAO is built, because
 * the DAO takes the scope from the config. The getters hand out these DAOs, and clear empties all
 * nine identity scopes at once.
 */
package com.ixtazo.twpublishing.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Kept as fields so clear() can reach each DAO's identity scope after construction.
     */
    private final DaoConfig contentPackageDaoConfig;
    private final DaoConfig contentPackagePublicationDaoConfig;
    private final DaoConfig publicationPageDaoConfig;
    private final DaoConfig publicationPageContentDaoConfig;
    private final DaoConfig publicationPageContentItemDaoConfig;
    private final DaoConfig contentDaoConfig;
    private final DaoConfig contentItemDaoConfig;
    private final DaoConfig contentItemMappingDaoConfig;
    private final DaoConfig advertiseDaoConfig;

    /**
     * Created once per session and never replaced, so callers of the getters always share the same
     * instances.
     */
    private final ContentPackageDao contentPackageDao;
    private final ContentPackagePublicationDao contentPackagePublicationDao;
    private final PublicationPageDao publicationPageDao;
    private final PublicationPageContentDao publicationPageContentDao;
    private final PublicationPageContentItemDao publicationPageContentItemDao;
    private final ContentDao contentDao;
    private final ContentItemDao contentItemDao;
    private final ContentItemMappingDao contentItemMappingDao;
    private final AdvertiseDao advertiseDao;

    /**
     * daoConfigMap must hold an entry for each of the nine DAO classes. A missing one makes get
     * return null and the clone call throw NullPointerException. type selects what kind of
     * identity scope initIdentityScope sets up.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Each session works on its own copy of the configs, so each has its own identity scope.
        contentPackageDaoConfig = daoConfigMap.get(ContentPackageDao.class).clone();
        // The scope must be set on the clone before the DAO is constructed from it, since
        // AbstractDao reads the identity scope from its config in its constructor.
        contentPackageDaoConfig.initIdentityScope(type);

        contentPackagePublicationDaoConfig = daoConfigMap.get(ContentPackagePublicationDao.class).clone();
        contentPackagePublicationDaoConfig.initIdentityScope(type);

        publicationPageDaoConfig = daoConfigMap.get(PublicationPageDao.class).clone();
        publicationPageDaoConfig.initIdentityScope(type);

        publicationPageContentDaoConfig = daoConfigMap.get(PublicationPageContentDao.class).clone();
        publicationPageContentDaoConfig.initIdentityScope(type);

        publicationPageContentItemDaoConfig = daoConfigMap.get(PublicationPageContentItemDao.class).clone();
        publicationPageContentItemDaoConfig.initIdentityScope(type);

        contentDaoConfig = daoConfigMap.get(ContentDao.class).clone();
        contentDaoConfig.initIdentityScope(type);

        contentItemDaoConfig = daoConfigMap.get(ContentItemDao.class).clone();
        contentItemDaoConfig.initIdentityScope(type);

        contentItemMappingDaoConfig = daoConfigMap.get(ContentItemMappingDao.class).clone();
        contentItemMappingDaoConfig.initIdentityScope(type);

        advertiseDaoConfig = daoConfigMap.get(AdvertiseDao.class).clone();
        advertiseDaoConfig.initIdentityScope(type);

        // Passing this gives each DAO the session. ContentPackageDao also stores it to hand on to
        // its entities.
        contentPackageDao = new ContentPackageDao(contentPackageDaoConfig, this);
        contentPackagePublicationDao = new ContentPackagePublicationDao(contentPackagePublicationDaoConfig, this);
        publicationPageDao = new PublicationPageDao(publicationPageDaoConfig, this);
        publicationPageContentDao = new PublicationPageContentDao(publicationPageContentDaoConfig, this);
        publicationPageContentItemDao = new PublicationPageContentItemDao(publicationPageContentItemDaoConfig, this);
        contentDao = new ContentDao(contentDaoConfig, this);
        contentItemDao = new ContentItemDao(contentItemDaoConfig, this);
        contentItemMappingDao = new ContentItemMappingDao(contentItemMappingDaoConfig, this);
        advertiseDao = new AdvertiseDao(advertiseDaoConfig, this);

        // Registration maps each entity class to its DAO for the base class's generic methods. An
        // entity class left out here has no DAO for those methods to route to.
        registerDao(ContentPackage.class, contentPackageDao);
        registerDao(ContentPackagePublication.class, contentPackagePublicationDao);
        registerDao(PublicationPage.class, publicationPageDao);
        registerDao(PublicationPageContent.class, publicationPageContentDao);
        registerDao(PublicationPageContentItem.class, publicationPageContentItemDao);
        registerDao(Content.class, contentDao);
        registerDao(ContentItem.class, contentItemDao);
        registerDao(ContentItemMapping.class, contentItemMappingDao);
        registerDao(Advertise.class, advertiseDao);
    }
    
    /** Empties the identity scope of every DAO, so the next loads read the rows again. */
    public void clear() {
        // Database rows are untouched and only cached objects are dropped. Instances already held
        // elsewhere are therefore no longer the ones that later loads return.
        contentPackageDaoConfig.getIdentityScope().clear();
        contentPackagePublicationDaoConfig.getIdentityScope().clear();
        publicationPageDaoConfig.getIdentityScope().clear();
        publicationPageContentDaoConfig.getIdentityScope().clear();
        publicationPageContentItemDaoConfig.getIdentityScope().clear();
        contentDaoConfig.getIdentityScope().clear();
        contentItemDaoConfig.getIdentityScope().clear();
        contentItemMappingDaoConfig.getIdentityScope().clear();
        advertiseDaoConfig.getIdentityScope().clear();
    }

    public ContentPackageDao getContentPackageDao() {
        return contentPackageDao;
    }

    public ContentPackagePublicationDao getContentPackagePublicationDao() {
        return contentPackagePublicationDao;
    }

    public PublicationPageDao getPublicationPageDao() {
        return publicationPageDao;
    }

    public PublicationPageContentDao getPublicationPageContentDao() {
        return publicationPageContentDao;
    }

    public PublicationPageContentItemDao getPublicationPageContentItemDao() {
        return publicationPageContentItemDao;
    }

    public ContentDao getContentDao() {
        return contentDao;
    }

    public ContentItemDao getContentItemDao() {
        return contentItemDao;
    }

    public ContentItemMappingDao getContentItemMappingDao() {
        return contentItemMappingDao;
    }

    public AdvertiseDao getAdvertiseDao() {
        return advertiseDao;
    }

}
