/*
 * Archives downloaded content packages: it deletes their unzipped, HTML, advertising and
 * publication files and the matching greenDAO rows on a background AsyncTask, and leaves each
 * package row in place with its downloaded flag set to false. Each public entry point chooses the
 * packages first, by download token, by a publication-date cutoff, or by a keep-count rule
 * computed with ContentPackageHelper. It can then drop packages with a valid shelf date and, for
 * hors series tokens, packages that are not expired. The entry point stores the result in the
 * shared list and starts one of four task classes. Each task's onPostExecute resets that list, may
 * set the upgrade_to_102 preference, and calls onArchived on the optional listener. Whether
 * DeleteNewspapersTask and DeleteNewspapersOnlyTask notify is decided by mIsAutoArchiving, which
 * the most recent entry point that sets it leaves behind.
 */
package com.ixtazo.twpublishing.helper;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.util.Log;

import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageContentItemDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Removes downloaded content packages from the device, both their files and their database rows,
 * and marks them as not downloaded. Every public entry point fills the shared
 * contentPackagesToDelete field and then starts a task. DeleteNewspapersTask takes the list when
 * it is created. The other tasks read that field in doInBackground, so they delete whatever list
 * is stored there at that moment.
 */
public class ArchiveHelper {

    private static final String TAG = "ArchiveHelper";
    /**
     * Shared hand-off between an entry point and the task it starts. Each task's onPostExecute
     * replaces it with a new empty list. Replacing the reference does not affect a loop that is
     * already iterating the old list.
     */
    private List<ContentPackage> contentPackagesToDelete;
    /**
     * Each method casts getApplicationContext() to TWApplication to reach daoSession, so the
     * application class must be TWApplication or those casts throw ClassCastException.
     */
    private final Context mContext;
    /**
     * Optional; every call to onArchived is guarded by a null check.
     */
    private onArchiveHelperListener listener;
    public static final String PAYMENT_SUBSCRIPTION = "Subscription";
    public static final String PAYMENT_FREE = "Free";

    /**
     * Only the onPostExecute methods of DeleteNewspapersTask and DeleteNewspapersOnlyTask read it.
     * archiveContentPackages sets it to true and archiveLiveNewsContentPackages sets it to false;
     * the other entry points keep whatever value was last set, which starts as false.
     */
    private boolean mIsAutoArchiving; // flag to know if the user triggered the archiving or if it was triggered automatically


    /**
     * Single callback. It is invoked either synchronously from an entry point, on the caller's
     * thread, or from a task's onPostExecute, which AsyncTask runs on the main thread.
     */
    public abstract static class onArchiveHelperListener {
        /**
         * The Archive method was used to archive one or more Content Packages successfully
         */
        public abstract void onArchived();
    }

    public ArchiveHelper(Context context) {
        mContext = context;
    }

    public void setOnArchiveHelperListener(onArchiveHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Archives exactly one package through DeleteNewspapersTask. A null argument is ignored with
     * no callback. mIsAutoArchiving is left unchanged, so whether the listener hears about it
     * depends on the last entry point that set the flag.
     */
    public void archiveContentPackage(ContentPackage contentPackage) {
        if (contentPackage != null) {
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            contentPackagesToDelete.add(contentPackage);
            if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
                new DeleteNewspapersTask().execute((Void) null);
            }

        }
    }

    /**
     * Selects every downloaded package whose DownloadToken equals the live-news token from
     * preferences, regardless of publication date or keep count.
     */
    public void archiveLiveNewsContentPackages() {

        mIsAutoArchiving = false; // by calling this method from outside the user triggered the
        // archivation

        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
        // The query result replaces the shared list before the task is created, which matters
        // because DeleteNewspapersTask copies the field in its constructor.
        contentPackagesToDelete = contentPackageDao.queryBuilder()
                .where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true),
                        ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper
                                .getLiveNewsDownloadToken(mContext))).list();

        // With a listener set, each selected row is saved as not downloaded and the listener is
        // told right away, before any file is removed. Because mIsAutoArchiving is false here, the
        // task's onPostExecute calls onArchived a second time. Without a listener the rows are
        // only flagged later by the task.
        if (listener != null) {
            /*
             * notify listener that contentpackages have been deleted
             */
            for (ContentPackage contentPackage : contentPackagesToDelete) {
                contentPackage.setContentPackageDownloaded(false);
                contentPackageDao.update(contentPackage);
            }
            listener.onArchived();
        }

        // When nothing matched, no task runs, so the upgrade_to_102 flag that onPostExecute would
        // set is set here instead. The listener gets no extra call beyond the one above.
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            // delete data who are not downloaded off the phone
            new DeleteNewspapersTask().execute((Void) null);
        } else {
            // upgrade
            if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {

                TWPreferencesHelper
                        .saveBooleanValue(mContext, true, "upgrade_to_102");
            }
        }

    }

    /**
     * Returns the downloaded packages for one token that are not in the keep set
     * ContentPackageHelper computes for that token and count. Example: packages A, B, C and D,
     * keep set C and D, and B not downloaded gives a result of A only.
     */
    private ArrayList<ContentPackage> getContentPackagesToDeleteForDownloadToken(String downloadToken,
                                                                              int archiveContentPackages) {
        Context context = mContext;

        List<ContentPackage> allContentpackages = ContentPackageHelper
                .getAllContentPackagesForDownloadToken(context, downloadToken);
        List<ContentPackage> contentPackagesToKeep = ContentPackageHelper
                .getAllContentPackagesToKeepForDownloadToken(context, downloadToken,
                        archiveContentPackages);
        int totalNumberOfContentpackages = allContentpackages.size();

        /*
         * Copy all
         */
        List<ContentPackage> contentPackagesToDelete = new ArrayList<ContentPackage>();
        // Works on a copy so that removals do not shift the indices of the list being looped over.
        contentPackagesToDelete.addAll(allContentpackages);

        /*
         * Determine which package to delete.
         */
        for (int i = 0; i < totalNumberOfContentpackages; i++) {
            ContentPackage cpToLoop = allContentpackages.get(i);
            for (int j = 0; j < contentPackagesToKeep.size(); j++) {
                ContentPackage cpToKeep = contentPackagesToKeep.get(j);
                // Matching is by ID, so keep-set entries loaded as separate objects still exclude
                // the package. The removal then takes the looped object itself out of the copy.
                if (cpToKeep.getContentPackageID() == cpToLoop.getContentPackageID()) {
                    contentPackagesToDelete.remove(cpToLoop);
                }
            }
            /*
             * Don't delete if it's not downloaded.
             */
            if (!Boolean.TRUE.equals(cpToLoop.getContentPackageDownloaded())) {
                // A package in the keep set and also not downloaded is removed twice. The second
                // remove finds nothing and leaves the list unchanged.
                contentPackagesToDelete.remove(cpToLoop);
            }
        }

        Log.e("ArchiveHelper", "contentPackagesToDelete " + contentPackagesToDelete);

        // The cast holds because the list was created as an ArrayList above.
        return (ArrayList<ContentPackage>) contentPackagesToDelete;

    }

    /**
     * Full per-package cleanup used by the newspaper entry points, with the result reported
     * through the listener.
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {
        TWApiException mException;
        /**
         * The field initializer runs when the task is constructed, so this holds the list the
         * entry point stored just before execute(). Later reassignments of the shared field do not
         * change what this task deletes.
         */
        private final List<ContentPackage> mPackagesToDelete = contentPackagesToDelete;

        @Override
        protected void onPreExecute() {
            Log.e(TAG, "ArchiveHelper - onPreExceute");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Works through the packages in list order. A TWApiException or SQLiteException stops
            // the loop and returns false; packages processed before the failure stay deleted, and
            // the failing one may be left half cleaned.
            Log.e(TAG, "ArchiveHelper - doInBackground " + mPackagesToDelete.size());
            try {
                // delete the files, one by one
                for (ContentPackage contentPackage : mPackagesToDelete) {

                    // delete the content package
                    boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                    // cpId is used only for the HTML5 directory below; the other path helpers
                    // receive the same ID cast again.
                    int cpId = (int) contentPackage.getContentPackageID();
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID((int) contentPackage
                            .getContentPackageID(), mContext, isNightEdition);

                    File fileUnzip = ContentPackageHelper
                            .unzipHTMLFilePathForContentPackageID((int) contentPackage.getContentPackageID(), mContext, isNightEdition);

                    File fileAdvertise = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage
                            .getContentPackageID(), mContext);

                    // Final so the per-publication Runnable below can capture it.
                    final TWApplication application = (TWApplication) mContext.getApplicationContext();

                    // A package without publications skips straight to removing its own
                    // directories and rows.
                    if (contentPackage.getPublications() != null) {
                        for (final ContentPackagePublication publication : contentPackage
                                .getPublications()) {
                            // delete publication files
                            File publicationFilePath = PublicationHelper
                                    .publicationFilePathForPublicationID((int) publication.getPublicationID(), mContext);

                            // Publication files are removed before the transaction starts, so a
                            // failed transaction leaves the rows without their files.
                            TWUtils.deleteRecursive(publicationFilePath);
                            // The order inside matters. Pages, page contents, page content items
                            // and item mappings are removed by PublicationID first. The Content
                            // rows are then listed so their ContentItem rows can be removed by
                            // ContentID. The Content rows themselves go last, because deleting
                            // them earlier would lose the IDs needed for the item delete.
                            Runnable r = new Runnable() {
                                public void run() {
                                    application.daoSession.getPublicationPageDao()
                                            .queryBuilder()
                                            .where(PublicationPageDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    application.daoSession.getPublicationPageContentDao()
                                            .queryBuilder()
                                            .where(PublicationPageContentDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    application.daoSession.getPublicationPageContentItemDao()
                                            .queryBuilder()
                                            .where(PublicationPageContentItemDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    application.daoSession.getContentItemMappingDao()
                                            .queryBuilder()
                                            .where(ContentItemMappingDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    // Loaded as entities because ContentItem rows are keyed by
                                    // ContentID, not PublicationID.
                                    List<Content> contentArray = application.daoSession.getContentDao().queryBuilder()
                                            .where(ContentDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .list();
                                    for (Content content : contentArray) {
                                        application.daoSession.getContentItemDao()
                                                .queryBuilder()
                                                .where(ContentItemDao.Properties.ContentID
                                                        .eq(content.getContentID()))
                                                .buildDelete().executeDeleteWithoutDetachingEntities();
                                    }
                                    application.daoSession.getContentDao()
                                            .queryBuilder()
                                            .where(ContentDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    // The publication row is reset rather than deleted here:
                                    // downloaded becomes false and the last page becomes 0. The
                                    // row is removed in the package-level delete further down.
                                    publication.setDownloaded(false);
                                    publication.setLastPage(0);
                                    // The bulk deletes run straight in SQL without detaching
                                    // cached entities, so the session is cleared after the update
                                    // to drop stale objects from its cache.
                                    application.daoSession.getContentPackagePublicationDao().update(publication);

                                    /*
                                     * Clear current session.
                                     */
                                    application.daoSession.clear();
                                }
                            };

                            // greenDAO runs the Runnable inside one database transaction per
                            // publication. An exception rolls that publication back and propagates
                            // out of this loop to the catch blocks.
                            application.daoSession.runInTx(r);
                        }
                    }

                    // The package's own directories are removed after all of its publications are
                    // handled. The night-edition flag chosen above decides which unzip paths are
                    // targeted.
                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(fileAdvertise);
                    // After the files, every ContentPackagePublication row of this package is
                    // deleted outside any explicit transaction.
                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mContext,
                            cpId));

                    // delete all related publications
                    application.daoSession.getContentPackagePublicationDao().queryBuilder()
                            .where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackage.getContentPackageID()))
                            .buildDelete().executeDeleteWithoutDetachingEntities();

                    // The package row itself is kept and only flagged as not downloaded, so it can
                    // still be listed and downloaded again.
                    contentPackage.setContentPackageDownloaded(false);
                    application.daoSession.getContentPackageDao().update(contentPackage);

                }

            } catch (TWApiException e) {
                // The exception is stored in mException, and the false result is handed to
                // onPostExecute.
                mException = e;
                return false;
            } catch (SQLiteException e) {
                // Wraps the SQLite failure in a TWApiException carrying only its message.
                mException = new TWApiException(e.getMessage());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            Log.e(TAG, "ArchiveHelper - onPostExecute");

            // Runs whatever the result was: it clears the shared list, sets the upgrade flag and
            // may notify the listener.
            contentPackagesToDelete = new ArrayList<ContentPackage>();

            // upgrade
            if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {

                // Set once; later runs find the flag already true and skip the write.
                TWPreferencesHelper
                        .saveBooleanValue(mContext, true, "upgrade_to_102");
            }

            // Auto archiving already notified synchronously before the task started, so only the
            // other callers get this call.
            if (listener != null && !mIsAutoArchiving) {
                // notify that contentpackages have been deleted
                listener.onArchived();
            }

        }

    }

    /**
     * Removes files and TabletOptimized publication rows for downloaded packages of the main
     * download token. When none match, the listener is told at once, since no task will run.
     */
    public void archiveTabletOptimizedPublications() {
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
        contentPackagesToDelete = contentPackageDao.queryBuilder()
                .where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true),
                        ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(mContext)))
                .list();
        Log.d(TAG, "contentPackagesToDelete  " + contentPackagesToDelete);
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            // delete data who are not downloaded off the phone
            new DeleteTabletOptimizedPublicationsTask().execute((Void) null);
        } else if (listener != null) {
            listener.onArchived();
        }
    }
    /**
     * Same selection as archiveTabletOptimizedPublications, but the publication delete is limited
     * to the selected packages and runs one transaction per package.
     */
    public void archiveTabletOptimizedPublicationsEnhanced() {
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
        contentPackagesToDelete = contentPackageDao.queryBuilder()
                .where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true),
                        ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(mContext)))
                .list();
        Log.d(TAG, "contentPackagesToDelete  " + contentPackagesToDelete);
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            // delete data who are not downloaded off the phone
            new DeleteTabletOptimizedPublicationsEnhancedTask().execute((Void) null);
        } else if (listener != null) {
            listener.onArchived();
        }
    }

    /**
     * Same selection of main-token downloaded packages, passed to the task that removes only
     * PDF-format publication rows.
     */
    public void archiveReplicaPublications() {
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
        contentPackagesToDelete = contentPackageDao.queryBuilder()
                .where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true),
                        ContentPackageDao.Properties.DownloadToken.eq(TWPreferencesHelper.getDownloadToken(mContext)))
                .list();
        Log.d(TAG, "contentPackagesToDelete  " + contentPackagesToDelete);
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            // delete data who are not downloaded off the phone
            new DeleteNewspapersOnlyTask().execute((Void) null);
        } else if (listener != null) {
            listener.onArchived();
        }
    }

    /**
     * Selects every downloaded package of any token, with no date or keep rule.
     */
    public void archiveAllContentPackages() {
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
        // Get data to delete
        contentPackagesToDelete = contentPackageDao.queryBuilder()
                .where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true)).list();
        Log.d(TAG, "archiveAllContentPackages --> contentPackagesToDelete  " + contentPackagesToDelete);
        // With no packages, the listener is told here; otherwise DeleteNewspapersTask tells it,
        // subject to mIsAutoArchiving.
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            // delete data who are not downloaded off the phone
            new DeleteNewspapersTask().execute((Void) null);
        } else {
            if (listener != null) {
                /*
                 * notify listener that contentpackages have been deleted
                 */
                listener.onArchived();
            }
        }

        ContentPackagePublicationDao contentPackagePublicationDao = application.daoSession.getContentPackagePublicationDao();

        // Every ContentPackagePublication row is loaded, with no filter on package or download
        // state, and all of them are passed to DeleteSupplementsTask.
        List<ContentPackagePublication> supplements = contentPackagePublicationDao.queryBuilder().list();

        // Started whether or not DeleteNewspapersTask was started above.
        new DeleteSupplementsTask().execute(supplements);


    }

    /**
     * Reads the shared list in doInBackground, deletes each package's unzip, HTML and HTML5
     * directories, then removes that package's TabletOptimized publication rows. Package rows are
     * not flagged as not downloaded.
     */
    private class DeleteTabletOptimizedPublicationsEnhancedTask extends
            AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {

            try {

                // delete the files, one by one
                for (final ContentPackage contentPackage : contentPackagesToDelete) {
                    // delete the content package
                    boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                    int cpId = (int) contentPackage.getContentPackageID();
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID(cpId, mContext, isNightEdition);
                    File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(cpId, mContext, isNightEdition);

                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mContext,
                            cpId));

                    // delete all related publications
                    final TWApplication application = (TWApplication) mContext.getApplicationContext();

                    // One transaction per package. Unlike the other tasks, the session is not
                    // cleared afterwards.
                    Runnable r = new Runnable() {
                        public void run() {
                            application.daoSession.getContentPackagePublicationDao().queryBuilder()
                                    .where(ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq("TabletOptimized"),
                                            ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackage.getContentPackageID()))
                                    .buildDelete().executeDeleteWithoutDetachingEntities();
                        }
                    };
                    application.daoSession.runInTx(r);
                }


            } catch (TWApiException e) {
                // Only logged; the false result is not examined by onPostExecute, which always
                // notifies the listener.
                Log.d(TAG, "exception " + e.getClass().getSimpleName() + " orccured in DeleteTabletOptimizedPublicationsTask");
                return false;
            } catch (SQLiteException e) {
                Log.d(TAG, "exception " + e.getClass().getSimpleName() + " orccured in DeleteTabletOptimizedPublicationsTask");
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            // mIsAutoArchiving is not checked, so the listener is always called when set.
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            if (listener != null) {
                listener.onArchived();
            }

        }

    }
    /**
     * Deletes the directories of every listed package, then in one transaction removes every
     * TabletOptimized publication row in the database, not only the rows of the listed packages.
     * Package rows keep their downloaded flag.
     */
    private class DeleteTabletOptimizedPublicationsTask extends
            AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {

            try {

                // delete the files, one by one
                for (ContentPackage contentPackage : contentPackagesToDelete) {
                    // delete the content package
                    boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                    int cpId = (int) contentPackage.getContentPackageID();
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID(cpId, mContext, isNightEdition);
                    File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID(cpId, mContext, isNightEdition);

                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(mContext,
                            cpId));
                }

                // delete all related publications
                final TWApplication application = (TWApplication) mContext.getApplicationContext();

                // Runs once after the file loop; a failure while deleting files skips this row
                // delete entirely.
                Runnable r = new Runnable() {
                    public void run() {
                        application.daoSession.getContentPackagePublicationDao().queryBuilder()
                                .where(ContentPackagePublicationDao.Properties.PublicationTitleFormat.eq("TabletOptimized"))
                                .buildDelete().executeDeleteWithoutDetachingEntities();
                        application.daoSession.clear();
                    }
                };
                // The session is cleared inside the transaction so cached publication entities do
                // not outlive the SQL delete.
                application.daoSession.runInTx(r);

            } catch (TWApiException e) {
                Log.d(TAG, "exception " + e.getClass().getSimpleName() + " orccured in DeleteTabletOptimizedPublicationsTask");
                return false;
            } catch (SQLiteException e) {
                Log.d(TAG, "exception " + e.getClass().getSimpleName() + " orccured in DeleteTabletOptimizedPublicationsTask");
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);

            contentPackagesToDelete = new ArrayList<ContentPackage>();
            if (listener != null) {
                listener.onArchived();
            }

        }

    }

    /**
     * Asynchronous task for deleting data off the phone.
     */
    private class DeleteNewspapersOnlyTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Like DeleteNewspapersTask, except that it reads the shared field at run time, does not
         * remove the HTML5 directory, and deletes only the PDF-format publication rows of each
         * package.
         */
        TWApiException mException;

        @Override
        protected void onPreExecute() {
            Log.e(TAG, "ArchiveHelper - onPreExceute");
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Reads the shared field on the background thread, so it sees whatever list is stored
            // there when the task starts.
            Log.e(TAG, "ArchiveHelper - doInBackground " + contentPackagesToDelete.size());
            try {
                // delete the files, one by one
                for (ContentPackage contentPackage : contentPackagesToDelete) {

                    // delete the content package
                    boolean isNightEdition = TWAppManager.isNightEdition(mContext);
                    int cpId = (int) contentPackage.getContentPackageID();
                    File filePath = ContentPackageHelper.unzipFilePathForContentPackageID((int) contentPackage
                            .getContentPackageID(), mContext, isNightEdition);
                    File fileUnzip = ContentPackageHelper.unzipHTMLFilePathForContentPackageID((int) contentPackage
                            .getContentPackageID(), mContext, isNightEdition);
                    File fileAdvertise = ContentPackageHelper.advertiseFilePathForContentPackageID((int) contentPackage
                            .getContentPackageID(), mContext);

                    // Not final, so the Runnable below fetches the application again instead of
                    // capturing this variable.
                    TWApplication application = (TWApplication) mContext.getApplicationContext();

                    if (contentPackage.getPublications() != null) {
                        for (final ContentPackagePublication publication : contentPackage
                                .getPublications()) {
                            // delete publication files
                            File publicationFilePath = PublicationHelper
                                    .publicationFilePathForPublicationID((int) publication.getPublicationID(), mContext);

                            TWUtils.deleteRecursive(publicationFilePath);
                            Runnable r = new Runnable() {
                                public void run() {
                                    TWApplication application = (TWApplication) mContext
                                            .getApplicationContext();
                                    application.daoSession.getPublicationPageDao()
                                            .queryBuilder()
                                            .where(PublicationPageDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    application.daoSession.getPublicationPageContentDao()
                                            .queryBuilder()
                                            .where(PublicationPageContentDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    application.daoSession.getPublicationPageContentItemDao()
                                            .queryBuilder()
                                            .where(PublicationPageContentItemDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    application.daoSession.getContentItemMappingDao()
                                            .queryBuilder()
                                            .where(ContentItemMappingDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    List<Content> contentArray = application.daoSession.getContentDao().queryBuilder()
                                            .where(ContentDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .list();
                                    for (Content content : contentArray) {
                                        application.daoSession.getContentItemDao()
                                                .queryBuilder()
                                                .where(ContentItemDao.Properties.ContentID
                                                        .eq(content.getContentID()))
                                                .buildDelete().executeDeleteWithoutDetachingEntities();
                                    }
                                    application.daoSession.getContentDao()
                                            .queryBuilder()
                                            .where(ContentDao.Properties.PublicationID
                                                    .eq(publication.getPublicationID()))
                                            .buildDelete().executeDeleteWithoutDetachingEntities();
                                    publication.setDownloaded(false);
                                    publication.setLastPage(0);
                                    application.daoSession.getContentPackagePublicationDao().update(publication);

                                    /*
                                     * Clear current session.
                                     */
                                    application.daoSession.clear();

                                }
                            };

                            // One transaction per publication, with the same delete order and
                            // rollback behaviour as in DeleteNewspapersTask.
                            application.daoSession.runInTx(r);
                        }
                    }

                    // Only the unzip, HTML and advertise paths are removed here; the HTML5
                    // directory stays.
                    TWUtils.deleteRecursive(filePath);
                    TWUtils.deleteRecursive(fileUnzip);
                    TWUtils.deleteRecursive(fileAdvertise);

                    // delete the PDF publications of the content package
                    application.daoSession.getContentPackagePublicationDao().queryBuilder()
                            .where(ContentPackagePublicationDao.Properties.PublicationTitleFormat
                                            .like(ContentPackageHelper
                                                    .stringForDownloadMode(TWDownloadHelper.DownloadMode.DownloadModePDF, mContext)),
                                    ContentPackagePublicationDao.Properties.ContentPackageID
                                            .eq(contentPackage.getContentPackageID()))
                            .buildDelete().executeDeleteWithoutDetachingEntities();

                    // Before this flag is set, the publication rows whose PublicationTitleFormat
                    // matches the PDF download-mode string through SQL LIKE are deleted for this
                    // package. Publications of other formats keep their rows.
                    contentPackage.setContentPackageDownloaded(false);
                    application.daoSession.getContentPackageDao().update(contentPackage);

                }

            } catch (TWApiException e) {
                mException = e;
                return false;
            } catch (SQLiteException e) {
                mException = new TWApiException(e.getMessage());
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            super.onPostExecute(result);
            Log.e(TAG, "ArchiveHelper - onPostExecute");

            // Same end-of-run steps as DeleteNewspapersTask: the shared list is cleared, the
            // upgrade flag is set once, and the listener is called only when not auto archiving.
            contentPackagesToDelete = new ArrayList<ContentPackage>();

            // upgrade
            if (!TWPreferencesHelper.getBooleanValue(
                    mContext, "upgrade_to_102")) {

                TWPreferencesHelper
                        .saveBooleanValue(mContext, true, "upgrade_to_102");
            }

            if (listener != null && !mIsAutoArchiving) {
                // notify that contentpackages have been deleted
                listener.onArchived();
            }

        }

    }

    /**
     * Every exception is caught and logged. A failure ends the loop, and publications
     * processed before it stay deleted.
     */
    private class DeleteSupplementsTask extends AsyncTask<List<ContentPackagePublication>, Void, Void> {

        /**
         * For each publication given, it removes the content items directory, its PublicationPage
         * rows and its ContentPackagePublication row. These are separate statements with no
         * transaction.
         */
        @Override
        protected Void doInBackground(List<ContentPackagePublication>... params) {

            // Only the first argument list is used; execute() in archiveAllContentPackages passes
            // exactly one.
            List<ContentPackagePublication> supplements = params[0];

            try {
                for (ContentPackagePublication supplement : supplements) {
                    supplement.getContentPackageID();


                    TWApplication application = (TWApplication) mContext
                            .getApplicationContext();

                    // The directory is removed before the rows, so a later database failure leaves
                    // rows whose files are gone.
                    TWUtils.deleteRecursive(
                            ContentHelper.contentItemsDirectory(mContext, (int) supplement.getPublicationID()));

                    // delete all pages
                    application.daoSession.getPublicationPageDao()
                            .queryBuilder()
                            .where(PublicationPageDao.Properties.PublicationID
                                    .eq(supplement.getPublicationID()))
                            .buildDelete().executeDeleteWithoutDetachingEntities();

                    // delete the publication
                    application.daoSession.getContentPackagePublicationDao()
                            .queryBuilder()
                            .where(ContentPackagePublicationDao.Properties.PublicationID.eq(supplement.getPublicationID()))
                            .buildDelete().executeDeleteWithoutDetachingEntities();

                }
            } catch(Exception e) {
                Log.w(TAG, e);
            }

            return null;

        }

    }

    /**
     * Automatic archive run: it chooses packages either by age in days or by a keep count, both
     * read from the pref_archive setting, and then deletes them with DeleteNewspapersTask.
     */
    public void archiveContentPackages() {


        // set auto archiving to true
        mIsAutoArchiving = true;

        // The same number is used as days in the date mode and as an edition count in the keep
        // mode.
        int archiveContentpackages = TWPreferencesHelper.getArchiveIntValue(mContext, "pref_archive");

        // When upgrade_to_102 is not yet set and the app id equals "ds", the value is forced to 0.
        // In date mode that makes the cutoff the current moment, so every main-token package dated
        // up to now qualifies.
        if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")
                && TWAppManager.getAppId(mContext).equals(("ds"))) {
            archiveContentpackages = 0;
        }

        Log.e(TAG, "archiveContentpackages " + archiveContentpackages);
        TWApplication application = (TWApplication) mContext.getApplicationContext();

        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();

        /*
         * Delete content packages depending on whether the app has the hasArchiveInDays option
         * turned on
         */
        if (TWAppManager.hasArchiveInDays(mContext)) {
            // Cutoff is now minus the setting in days. Example: with a setting of 7, a run at noon
            // on day 10 gives noon on day 3, and packages published at or before it are selected.
            final Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.DATE, -archiveContentpackages);
            Date newDate = cal.getTime();

            // Main-token packages only; packages of the additional hors series tokens are excluded
            // by the query and handled separately below.
            contentPackagesToDelete = getAllContentPackagesToDeleteFromDateInclusive(newDate);
            // Main packages with a downloaded publication that has a valid shelf date are kept.
            // Hors series are added after this step and are filtered by expiry instead.
            removeValidShelfDatePublicationContentPackagesFromList(contentPackagesToDelete);
            if (TWAppManager.archiveHorsSeries(mContext)) {
                // Hors series qualify only if they are past the cutoff and also expired.
                contentPackagesToDelete.addAll(getDeletableHorsSeriesFromDateInclusive(newDate));
            }
        } else {
            /*
             * Delete content packages keeping only a specific amount of editions depending on
             * process if hors series should be included
             */
            contentPackagesToDelete = new ArrayList<ContentPackage>();
            // The keep-count result is copied into a new list so the filtering below and the
            // addAll can change it.
            contentPackagesToDelete.addAll(getAllContentPackagesToDelete(archiveContentpackages));
            removeValidShelfDatePublicationContentPackagesFromList(contentPackagesToDelete);


            // include archive of hors series
            if (TWAppManager.archiveHorsSeries(mContext)) {
                // Hors series qualify only if they are outside their token's keep set and also
                // expired.
                contentPackagesToDelete.addAll(getDeletableHorsSerieList(archiveContentpackages));
            }
        }



        // With a listener, each selected row is flagged and saved as not downloaded, and the
        // listener is told before any file is removed. Since mIsAutoArchiving is true, the task
        // will not notify again.
        if (listener != null) {
            /*
             * notify listener that contentpackages have been deleted
             */
            for (ContentPackage contentPackage : contentPackagesToDelete) {

                Log.e(TAG, "cp to delete " + contentPackage.getContentPackagePublicationDate());
                contentPackage.setContentPackageDownloaded(false);
                contentPackageDao.update(contentPackage);
            }
            listener.onArchived();
        }

        // An empty selection skips the task, so the upgrade flag is set here instead.
        if (contentPackagesToDelete != null && contentPackagesToDelete.size() > 0) {
            // delete data who are not downloaded off the phone
            new DeleteNewspapersTask().execute((Void) null);
        } else {
            // upgrade
            if (!TWPreferencesHelper.getBooleanValue(mContext, "upgrade_to_102")) {

                TWPreferencesHelper
                        .saveBooleanValue(mContext, true, "upgrade_to_102");
            }
        }


    }

    /**
     * Collects the keep-count deletions for each additional download token and then keeps only
     * expired packages. Example: if one token yields A expired and B not expired, only A is
     * returned.
     */
    protected List<ContentPackage> getDeletableHorsSerieList(int archiveContentPackages) {

        List<ContentPackage> horsSerieList = new ArrayList<ContentPackage>();

        for(String token : TWPreferencesHelper.getAdditionalDownloadTokens(mContext)) {
            horsSerieList.addAll(getContentPackagesToDeleteForDownloadToken(token, archiveContentPackages));
        }
        removeNotExpiredContentPackagesFromList(horsSerieList);

        return horsSerieList;
    }

    /**
     * Date-cutoff version of getDeletableHorsSerieList, with the same expiry filter applied after
     * collecting every token's packages.
     */
    protected List<ContentPackage> getDeletableHorsSeriesFromDateInclusive(Date newDate) {

        List<ContentPackage> horsSerieList = new ArrayList<ContentPackage>();

        for(String token : TWPreferencesHelper.getAdditionalDownloadTokens(mContext)) {
            horsSerieList.addAll(getContentPackagesToDeleteForDownloadTokenFromDateInclusive(token, newDate));
        }
        removeNotExpiredContentPackagesFromList(horsSerieList);

        return horsSerieList;
    }

    /**
     * Removes from the given list every package that has at least one publication both downloaded
     * and holding a valid shelf date. The list is changed in place.
     */
    protected void removeValidShelfDatePublicationContentPackagesFromList(List<ContentPackage> contentPackageList) {
        final TWApplication application = (TWApplication) mContext.getApplicationContext();
        List<ContentPackage> contentPackagesWithShelfDates = new ArrayList<ContentPackage>();
        if (contentPackageList != null) {
            for(ContentPackage contentPackage : contentPackageList) {
                ContentPackagePublicationDao contentPackagePublicationDao = application.daoSession.getContentPackagePublicationDao();
                // Uses greenDAO's generated to-many query to load this package's publications by
                // package ID.
                List<ContentPackagePublication> contentPackagePublicationsWithShelfDate = contentPackagePublicationDao._queryContentPackage_Publications(contentPackage.getContentPackageID());
                if (contentPackagePublicationsWithShelfDate != null) {
                    for (ContentPackagePublication contentPackagePublication : contentPackagePublicationsWithShelfDate) {
                        if (Boolean.TRUE.equals(contentPackagePublication.getDownloaded()) && contentPackagePublication.hasValidShelfDate()) {
                            // A package with several qualifying publications is added more than
                            // once; removeAll below still removes it completely.
                            contentPackagesWithShelfDates.add(contentPackage);
                        }
                    }
                }
            }
        }

        // removeAll drops every element equal to any collected package, duplicates included.
        contentPackageList.removeAll(contentPackagesWithShelfDates);
    }

    /**
     * Keeps only packages for which isExpired() is true, changing the list in place.
     */
    protected void removeNotExpiredContentPackagesFromList(List<ContentPackage> contentPackageList) {
        List<ContentPackage> notExpiredContentPackages = new ArrayList<ContentPackage>();
        if (contentPackageList != null) {
            for(ContentPackage contentPackage : contentPackageList) {
                if (!contentPackage.isExpired()) {
                    notExpiredContentPackages.add(contentPackage);
                }
            }
        }

        contentPackageList.removeAll(notExpiredContentPackages);
    }

    /**
     * Downloaded packages of one token published at or before the given date; the comparison is
     * le, so the boundary date is included.
     */
    protected List<ContentPackage> getContentPackagesToDeleteForDownloadTokenFromDateInclusive(String downloadToken, Date newDate) {
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
        List<ContentPackage> contentPackageList = new ArrayList<ContentPackage>();
        try {
            contentPackageList = contentPackageDao.queryBuilder()
                    .where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true),
                            ContentPackageDao.Properties.DownloadToken.eq(downloadToken),
                            ContentPackageDao.Properties.ContentPackagePublicationDate.le(newDate)).list();

        }catch(Exception e) {
            // Any query failure is logged and an empty list is returned, so that token contributes
            // nothing.
            Log.w(TAG,e);
        }

        return contentPackageList;

    }

    /**
     * Downloaded packages with a publication date at or before the cutoff whose token is not one
     * of the additional tokens.
     */
    protected List<ContentPackage> getAllContentPackagesToDeleteFromDateInclusive(Date newDate) {
        TWApplication application = (TWApplication) mContext.getApplicationContext();
        ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
        return contentPackageDao.queryBuilder()
                .where(ContentPackageDao.Properties.ContentPackageDownloaded.eq(true),
                        ContentPackageDao.Properties.DownloadToken.notIn(TWPreferencesHelper.getAdditionalDownloadTokens(mContext)),
                        ContentPackageDao.Properties.ContentPackagePublicationDate.le(newDate)).list();
    }

    /**
     * Keep-count selection for the main packages. It starts from every package without hors
     * series, removes the keep set computed for the main download token and the given count, then
     * removes packages not downloaded.
     */
    private ArrayList<ContentPackage> getAllContentPackagesToDelete(int archiveContentPackages) {
        Context context = mContext;
        List<ContentPackage> allContentpackages =
            ContentPackageHelper.getAllContentPackagesWithoutHorsSeries(context);
        // The keep set is computed only for the main download token, so a package of another
        // non-hors-series token in the full list can never match it.
        List<ContentPackage> contentPackagesToKeep =
            ContentPackageHelper.getAllContentPackagesToKeepForDownloadToken(context,
                TWPreferencesHelper.getDownloadToken(mContext),
                archiveContentPackages);
        int totalNumberOfContentpackages = allContentpackages.size();

        /*
         * Copy all
         */
        List<ContentPackage> contentPackagesToDelete = new ArrayList<ContentPackage>();
        // Copy so removals do not disturb the index-based loop over the full list.
        contentPackagesToDelete.addAll(allContentpackages);

        /*
         * Determine which package to delete.
         */
        for (int i = 0; i < totalNumberOfContentpackages; i++) {
            ContentPackage cpToLoop = allContentpackages.get(i);
            for (int j = 0; j < contentPackagesToKeep.size(); j++) {
                ContentPackage cpToKeep = contentPackagesToKeep.get(j);
                // Matched by ID, as in getContentPackagesToDeleteForDownloadToken, so distinct
                // entity objects with the same ID still count as kept.
                if (cpToKeep.getContentPackageID() == cpToLoop.getContentPackageID()) {
                    contentPackagesToDelete.remove(cpToLoop);
                }
            }
            /*
             * Don't delete if it's not downloaded.
             */
            if (!Boolean.TRUE.equals(cpToLoop.getContentPackageDownloaded())) {
                // Packages not downloaded have nothing on disk to remove, so they are dropped; a
                // repeated remove of an absent package changes nothing.
                contentPackagesToDelete.remove(cpToLoop);
            }
        }

        Log.e("ArchiveHelper", "contentPackagesToDelete " + contentPackagesToDelete);

        // Safe cast in practice because the list was built as an ArrayList above.
        return (ArrayList<ContentPackage>) contentPackagesToDelete;
    }
}
