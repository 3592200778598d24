/*
 * Shows a grid of content packages and lets the user either open one or select several and remove
 * them. A plain tap outside selection mode sends the tapped package's ID and the download-token
 * flag to the parent fragment, which must implement ArchiveActionInterface. During a long-press
 * selection, ModeCheckedListener keeps contentPackagesToDelete in step with the checked cells. The
 * delete action runs DeleteNewspapersTask, which removes each package's files and database rows
 * off the main thread and then reports each finished package to the parent. The grid is wired up
 * only when the fragment was built with the three-argument constructor, because onActivityCreated
 * checks the stored context.
 */
package com.ixtazo.twpublishing.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.adapter.CustomArchiveGridAdapter;
import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.dao.Content;
import com.ixtazo.twpublishing.dao.ContentDao;
import com.ixtazo.twpublishing.dao.ContentItem;
import com.ixtazo.twpublishing.dao.ContentItemDao;
import com.ixtazo.twpublishing.dao.ContentItemMapping;
import com.ixtazo.twpublishing.dao.ContentItemMappingDao;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.dao.ContentPackageDao;
import com.ixtazo.twpublishing.dao.ContentPackagePublication;
import com.ixtazo.twpublishing.dao.ContentPackagePublicationDao;
import com.ixtazo.twpublishing.dao.PublicationPage;
import com.ixtazo.twpublishing.dao.PublicationPageContent;
import com.ixtazo.twpublishing.dao.PublicationPageContentDao;
import com.ixtazo.twpublishing.dao.PublicationPageDao;
import com.ixtazo.twpublishing.helper.PublicationHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.to.ArchiveActionInterface;
import com.ixtazo.twpublishing.utils.AnalyticsUtils;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.CheckableCellLayout;
import com.ixtazo.twpublishing.view.TWToast;

import de.greenrobot.dao.query.DeleteQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TWArchiveGridFragment extends Fragment {

    private GridView gridview;
    /**
     * Backs the adapter; set only by the three-argument constructor and left null by the
     * no-argument one.
     */
    private List<ContentPackage> gridItems;
    /**
     * Passed unchanged as the second argument of onContentPackageSelected for every plain tap.
     */
    private final boolean mIsAdditionalDownloadToken;

    /**
     * Packages checked in the current selection, shared by the listener that fills it and the
     * background task that iterates it. It is replaced by a new empty list when the grid is set
     * up, when selection mode starts and after each delete finishes.
     */
    ArrayList<ContentPackage> contentPackagesToDelete;
    /**
     * Non-null only after the three-argument constructor; onActivityCreated uses it solely as the
     * condition for building the grid.
     */
    private Context context;
    /**
     * Checked in the tap handler to choose between toggling a cell and opening its package.
     */
    private ActionMode mActionMode;
    /**
     * Created in the delete task's onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog mDeleteDialog;

    /**
     * Leaves gridItems and context null, so onActivityCreated skips all grid setup and only the
     * inflated layout is shown.
     */
    public TWArchiveGridFragment() {
        mIsAdditionalDownloadToken = false;
    }

    /**
     * Keeps the given list reference, which is handed directly to the adapter, and the context
     * whose presence enables grid setup.
     */
    public TWArchiveGridFragment(List<ContentPackage> _gridItems, boolean isAdditionalDownloadToken, Context activity) {
        gridItems = _gridItems;
        context = activity;
        mIsAdditionalDownloadToken = isAdditionalDownloadToken;
    }

    /**
     * Records an event under category "Archive" and action "Click" with the given label and value
     * 0; the fragment must be attached because getActivity() is used.
     */
    public void fireTrackerEvent(String label) {
        AnalyticsUtils.getInstance(getActivity().getApplicationContext()).trackEvent("Archive", "Click" , label, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, so the fragment manager adds the view to the container
        // itself.
        View view = inflater.inflate(R.layout.layout_archive_grid, container, false);
        gridview = (GridView) view.findViewById(R.id.gridview);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (context != null) {
            CustomArchiveGridAdapter adapter = new CustomArchiveGridAdapter(getActivity(), gridItems);
            if (gridview != null) {
                gridview.setAdapter(adapter);
                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                        // In selection mode a tap flips the cell's checked state instead of
                        // opening the package; the cast requires every cell view from the adapter
                        // to be a CheckableCellLayout.
                        if (mActionMode != null) {
                            ((CheckableCellLayout) v).toggle();
                            ((CheckableCellLayout) v).invalidate();
                        } else {
                            ContentPackage contentPackage = ((CustomArchiveGridAdapter) gridview.getAdapter()).getItem(position);

                            // The parent fragment must implement ArchiveActionInterface; the long
                            // package ID is narrowed to int before it is passed on.
                            ArchiveActionInterface parentFragment = (ArchiveActionInterface)getParentFragment();
                            parentFragment.onContentPackageSelected((int)contentPackage.getContentPackageID(), mIsAdditionalDownloadToken);
                        }
                    }
                });

                // Multiple-modal choice makes a long press start an action mode whose callbacks go
                // to ModeCheckedListener.
                gridview.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
                gridview.setMultiChoiceModeListener(new ModeCheckedListener());
                contentPackagesToDelete = new ArrayList<>();
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }



    /**
     * Drives the contextual delete mode: it starts an empty selection list, adds and removes
     * packages as cells are checked, and starts the delete when the delete item is chosen.
     */
    public class ModeCheckedListener implements AbsListView.MultiChoiceModeListener {

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Each selection starts from an empty list, so packages checked in an earlier
            // selection are not deleted again.
            contentPackagesToDelete = new ArrayList<>();
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_archive_menu, menu);
            mode.setTitle(R.string.archive_delete_title);
            mode.setSubtitle(R.string.archive_delete_subtitle);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode,
                                           MenuItem item) {

            boolean result = false;
            // Only the delete item is handled. Finishing the mode does not clear the list, because
            // onDestroyActionMode does nothing, so the task still reads the selection later on its
            // own thread.
            if (item.getItemId() == R.id.menu_delete) {

                fireTrackerEvent("Remove");
                deleteSelectedItems();
                mode.finish();
                result = true;
            }

            return result;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {


            // The grid counts every checked cell, including one skipped below while it is
            // downloading.
            final int selectCount = gridview.getCheckedItemCount();

            // The subtitle resource is used as a format string; with three cells checked, the
            // count 3 is filled in.
            mode.setSubtitle(String.format(getResources().getString(R.string.archive_delete_subtitle),
                    selectCount));

            // Covers a call that arrives before the list has been created.
            if (contentPackagesToDelete == null) {
                contentPackagesToDelete = new ArrayList<>();
            }

            ContentPackage contentPackage = ((CustomArchiveGridAdapter)gridview.getAdapter()).getItem(position);

            // do not consider the cp that is downloading.
            if(contentPackage.getContentPackageID() == ((TWApplication)getActivity().getApplicationContext()).getContentPackageIdDownloading() && ((TWApplication)getActivity().getApplicationContext()).isDownloading()){
                // When the package is the one the application reports as downloading and a
                // download is running, the list is left untouched even though the cell still shows
                // as checked.
                return;
            }



            if (checked) {
                contentPackagesToDelete.add(contentPackage);
            } else {
                // Unchecking a package that was never added, such as one skipped above, leaves the
                // list unchanged.
                contentPackagesToDelete.remove(contentPackage);
            }


        }

    }

    /**
     * A new task is made for each delete, because an AsyncTask instance runs only once; execute is
     * called here on the main thread.
     */
    private void deleteSelectedItems() {
        new DeleteNewspapersTask().execute((Void)null);
    }


    /**
     * Handles each selected package in turn. For each publication it removes the publication
     * directory and, in one transaction, the pages, page contents, content items, contents and
     * item mappings, then resets the publication's flags. It then removes the package's HTML5
     * directory and its publication rows, and clears the package's downloaded flag.
     */
    private class DeleteNewspapersTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * Set when a TWApiException stops the loop; packages finished before that stay in
         * mDeletedPackages and are still reported.
         */
        TWApiException mException;
        List<ContentPackage> mDeletedPackages = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // ProgressDialog.show already displays the indeterminate dialog on the main thread
            // before the background work starts.
            mDeleteDialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.deleting_newspaper), true);
            mDeleteDialog.show();
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                // Iterates the shared field directly, so the selection listener must not replace
                // or change the list while this runs.
                for (ContentPackage contentPackage : contentPackagesToDelete) {

                    int cpId = (int) contentPackage.getContentPackageID();
                    if (contentPackage.getPublications() != null) {
                        for (final ContentPackagePublication publication : contentPackage.getPublications()) {

                            /**
                             * Delete the files from the Local Storage
                             */
                            File publicationFilePath = PublicationHelper.publicationFilePathForPublicationID((int) publication.getPublicationID(), getActivity());

                            // Removes the whole directory tree located by publication ID, outside
                            // the database transaction.
                            TWUtils.deleteRecursive(publicationFilePath);

                            /**
                             * Delete the data from the db
                             */
                            final TWApplication application = (TWApplication)getActivity().getApplicationContext();

                            // Everything in this runnable runs through runInTx, so all changes for
                            // this publication are committed together or not at all.
                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    DeleteQuery<PublicationPage> deleteQuery = application.daoSession.getPublicationPageDao().queryBuilder().where(PublicationPageDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    // greenDAO's executeDeleteWithoutDetachingEntities deletes
                                    // rows in SQL and leaves cached entities in the session; the
                                    // daoSession.clear() at the end of the runnable drops those
                                    // caches.
                                    deleteQuery.executeDeleteWithoutDetachingEntities();

                                    DeleteQuery<PublicationPageContent> pageContentDeleteQuery = application.daoSession.getPublicationPageContentDao().queryBuilder().where(PublicationPageContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    pageContentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    // Content rows are loaded first so that their IDs can select
                                    // the content items; the contents themselves are deleted only
                                    // after all their items.
                                    List<Content> contentArray = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).list();
                                    for(Content content : contentArray) {
                                        DeleteQuery<ContentItem> contentItemDeleteQuery = application.daoSession.getContentItemDao().queryBuilder().where(ContentItemDao.Properties.ContentID.eq(content.getContentID())).buildDelete();
                                        contentItemDeleteQuery.executeDeleteWithoutDetachingEntities();
                                    }

                                    DeleteQuery<Content> contentDeleteQuery = application.daoSession.getContentDao().queryBuilder().where(ContentDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    contentDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    DeleteQuery<ContentItemMapping> contentItemMappingDeleteQuery = application.daoSession.getContentItemMappingDao().queryBuilder().where(ContentItemMappingDao.Properties.PublicationID.eq(publication.getPublicationID())).buildDelete();
                                    contentItemMappingDeleteQuery.executeDeleteWithoutDetachingEntities();

                                    /**
                                     * Mark the Publication table flags
                                     */
                                    ContentPackagePublicationDao publicationDao = application.daoSession.getContentPackagePublicationDao();


                                    publication.setDownloaded(false);
                                    publication.setLastPage(0);

                                    // Writes the reset download flag and last page 0 for this
                                    // publication before the session cache is cleared.
                                    publicationDao.update(publication);

                                    //Clear the cached objects of Dao
                                    application.daoSession.clear();

                                }
                            };

                            application.daoSession.runInTx(r);

                        }
                    }

                    TWApplication application = (TWApplication)getActivity().getApplicationContext();

                    // The HTML5 directory is found by package ID, so it is removed once per
                    // package, after all of that package's publications.
                    TWUtils.deleteRecursive(TWDownloadFileManager.getHtml5TODirectoryForContentPackageId(getActivity(), cpId));

                    DeleteQuery<ContentPackagePublication> contentPackageDeleteQuery = application.daoSession.getContentPackagePublicationDao().queryBuilder().where(ContentPackagePublicationDao.Properties.ContentPackageID.eq(contentPackage.getContentPackageID())).buildDelete();
                    // Removes every publication row of this package, matched by package ID.
                    contentPackageDeleteQuery.executeDeleteWithoutDetachingEntities();

                    // The package row itself is kept and only its downloaded flag is cleared.
                    contentPackage.setContentPackageDownloaded(false);
                    ContentPackageDao contentPackageDao = application.daoSession.getContentPackageDao();
                    contentPackageDao.update(contentPackage);
                    // Added only after every step for this package has completed.
                    mDeletedPackages.add(contentPackage);

                }
            }
            catch(TWApiException exception) {
                // The loop stops at the first TWApiException, so packages not yet reached keep
                // their files and rows.
                mException = exception;
                return false;
            }



            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread after doInBackground, whether it returned true or false.
            super.onPostExecute(result);


            mDeleteDialog.dismiss();


            // Each package whose deletion completed is reported to the parent as deleted. A fresh
            // list is then started for the next selection.
            for (ContentPackage cp : mDeletedPackages) {

                ArchiveActionInterface parentFragment = (ArchiveActionInterface)getParentFragment();
                parentFragment.onContentPackageDeleted((int) cp.getContentPackageID());

            }

            contentPackagesToDelete = new ArrayList<>();

            ((CustomArchiveGridAdapter) gridview.getAdapter()).notifyDataSetChanged();

            // The error message is shown after any packages finished before the failure have been
            // reported.
            if(mException != null) {
                new TWToast(getActivity(), mException.getMessage()).show();
            }

        }
    }
}
