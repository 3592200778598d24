package com.ixtazo.twpublishing.ui.to;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.api.TWDownloadHelper;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.ui.phone.TWArchiveListFragment;
import com.ixtazo.twpublishing.ui.phone.TWHomeDownloadFragment;
import com.ixtazo.twpublishing.utils.TWUtils;
import com.ixtazo.twpublishing.view.TWToast;

/**
 * Home style 3. On tablets it is the side menu home; on phones its home is the download screen of
 * the latest edition (TWHomeDownloadFragment) and its archive the list TWArchiveListFragment,
 * both of which open the replica reader through OnDownloadFragmentListener.
 */
public class DSAMainActivity extends SideMenuMainActivity implements TWHomeDownloadFragment.OnDownloadFragmentListener {

    private static final String TAG = "DSAMainActivity";
    private static final String ARCHIVE_LIST_TAG = "archive_list";

    @Override
    protected Class<? extends Fragment> getCoverFragmentClass() {
        if (!TWUtils.isTablet(this)) {
            return TWHomeDownloadFragment.class;
        }
        return super.getCoverFragmentClass();
    }

    @Override
    public void openArchive(int index) {
        if (TWUtils.isTablet(this)) {
            super.openArchive(index);
            return;
        }
        Log.d(TAG, "openArchive " + index);
        if (((TWApplication) getApplicationContext()).isDownloading()) {
            new TWToast(this, R.string.downloading_in_progress).show();
            return;
        }
        closeSideMenu();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.side_menu_content_frame, new TWArchiveListFragment(), ARCHIVE_LIST_TAG)
                .addToBackStack(ARCHIVE_LIST_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void initPagesForContentPackage(ContentPackage contentPackage) {
        mCurrentContentPackageId = (int) contentPackage.getContentPackageID();
        mIsOpenPublicationFromClick = true;
    }

    @Override
    public void openPdfFragment(int contentPackageId) {
        // The archive list is left first, so that the reader replaces the home.
        getSupportFragmentManager().popBackStackImmediate(ARCHIVE_LIST_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        openReaderActivity(contentPackageId, TWDownloadHelper.DownloadMode.DownloadModePDF.ordinal(), 0);
    }
}
