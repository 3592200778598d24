/*
 * Phone variant of the side-menu activity: it locks the screen to sensor portrait and, when the
 * archive style is 1, opens a phone archive grid for a result instead of using the parent's
 * archive handling. The grid answers through onActivityResult with one of three result codes.
 * These open a content package, open a special package, or process deleted packages. Both open
 * paths hop to a short-lived thread that posts back to the UI thread, so the open runs on the UI
 * thread after the current result callback has returned.
 */
package com.ixtazo.twpublishing.ui.to;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.TWDreAnalyticsAsync;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;
import com.ixtazo.twpublishing.view.TWToast;

import java.util.ArrayList;

public class SideMenuMainPhoneActivity extends SideMenuMainActivity {
    // The qualifying class name.
    private static final String TAG = "SideMenuMainPhoneActivity";
    /**
     * Request code for the archive grid; onActivityResult handles only this code itself and passes
     * every other code to the parent.
     */
    private static int ARCHIVE_REQUEST_CODE = 10;
    /**
     * Result codes the archive grid may return: open a package, delete packages, or open a special
     * package.
     */
    private static int ARCHIVE_CP_OPEN = 11;
    private static int ARCHIVE_CP_DELETE = 12;
    private static int ARCHIVE_CP_OPEN_SPECIAL = 13;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    public void openArchive(int index) {
        Log.e(TAG, "openArchive " + index);
        // Style 1 uses the phone grid; any other style goes to the parent's openArchive, and the
        // index is then used only there and in the log.
        if (TWAppManager.getArchiveStyle(this) == 1) {
            boolean isDownloading = ((TWApplication) getApplicationContext()).isDownloading();
            Log.d(TAG, "openArchive " + isDownloading);
            // The archive is not opened while the application reports a download in progress; a
            // toast is shown instead.
            if (!isDownloading) {
                toggle();
                Log.e(TAG, "open archive smartphone");
                Intent archiveCPGridIntent = new Intent(this,
                        TWPhoneArchiveGrid2Activity.class);
                archiveCPGridIntent.putExtra("archive_title", getResources().getString(R.string.archive));
                archiveCPGridIntent.putExtra("DOWNLOAD_TOKEN", TWPreferencesHelper.getDownloadToken(this));
                startActivityForResult(archiveCPGridIntent, ARCHIVE_REQUEST_CODE);

                // Analytics for dre analytics
                if (TWDreAnalyticsAsync.isDreAnalyticsEnabled(this) && null != this.mCurrentOpenedPublication) {
                    String fileType;
                    // The event is labelled by reader type, depending on whether the currently
                    // opened publication is a replica.
                    if (TWDreAnalyticsAsync.isReplica(this, mCurrentOpenedPublication)) {
                        fileType = "replicareader";
                    } else {
                        fileType = "nextgenreader";
                    }

                    TWDreAnalyticsAsync.resendLastSentUsefulEventDataForResending(this, "openArchive", fileType);
                }
            } else {
                new TWToast(this, R.string.downloading_in_progress)
                        .show();
            }
        } else {
            super.openArchive(index);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e(TAG, "requestCode " + requestCode + " resultCode " + resultCode + " data " + data);

        if (requestCode == ARCHIVE_REQUEST_CODE) {
            // Unknown result codes, such as a plain cancel, fall through every branch and change
            // nothing.
            if (resultCode == ARCHIVE_CP_OPEN) {
                if (data != null) {
                    int cpId = data.getExtras().getInt("cp");
                    onCPSelected(cpId);
                }
            } else if (resultCode == ARCHIVE_CP_DELETE) {
                if (data != null) {
                    // For deletion the "cp" extra is a list of ids, not a single int; each id is
                    // checked against the shown package, then the menu is refreshed once for all
                    // of them.
                    ArrayList<Integer> cpIds = data.getExtras().getIntegerArrayList("cp");
                    for (int cpId : cpIds) {
                        refreshAfterDeletion(cpId);
                    }
                    updateSlideMenuWithLatestCP();
                }
            } else if (resultCode == ARCHIVE_CP_OPEN_SPECIAL) {
                if (data != null) {
                    int cpId = data.getExtras().getInt("cp");
                    onSpecialCPSelected(cpId);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onCPSelected(final int cpId) {
        // The flag is set before the thread starts, so it is already true when
        // openOrDownloadContentPackage runs on the UI thread.
        mIsOpenPublicationFromClick = true;
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        openOrDownloadContentPackage(cpId, true);
                    }
                });
            }
        }.start();
    }

    private void onSpecialCPSelected(final int cpId) {
        new Thread() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final ContentPackage cp = ContentPackageHelper
                                .contentPackageForContentPackageId(cpId, SideMenuMainPhoneActivity.this);
                        onSpecialContentPackageClicked(cp, true);
                    }
                });
            }
        }.start();
    }

    protected void refreshAfterDeletion(int contentPackageId) {
        Log.e(TAG, "refreshAfterDeletion " + contentPackageId);
        // Only deleting the package that is currently shown sends the screen back to the cover;
        // other deletions leave the view as it is.
        if (mCurrentContentPackageId == contentPackageId) {
            showCover();
        }
    }

    /**
     * Extends the parent's cover display by also hiding the home button whenever the cover is
     * shown.
     */
    protected void showCover(boolean addInRP) {
        super.showCover(addInRP);
        showHomeButton(false);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
