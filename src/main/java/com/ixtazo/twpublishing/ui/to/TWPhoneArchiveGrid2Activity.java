/*
 * Hosts the phone archive grid (a DSAArchivePhoneFragment tagged "article") and turns its
 * callbacks into an activity result for the caller. Selecting a content package finishes with
 * result code 11, or 13 for a special-token package that needs in-app validation, with the id
 * under "cp". Leaving by back or up finishes with code 12 and the list of ids deleted while the
 * activity was open, also under "cp". That list is the only state saved across recreation.
 * Analytics clicks are sent for selections, and screen tracking and the application's transition
 * timer follow the lifecycle.
 */
package com.ixtazo.twpublishing.ui.to;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.TWApplication;
import com.ixtazo.twpublishing.analytics.TWAnalyticsManager;
import com.ixtazo.twpublishing.api.TWAppManager;
import com.ixtazo.twpublishing.api.TWHorsSerieValidationEnum;
import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Activity for the phone Archive.
 */
public class TWPhoneArchiveGrid2Activity extends AppCompatActivity {

    private static final String TAG = "TWPhoneArchiveGrid2Activity";

    /**
     * Ids reported deleted by the fragment, kept in the order reported; duplicates are not
     * filtered. Never null after onCreate.
     */
    private ArrayList<Integer> mContentPackageIdsToDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // Starts empty on first creation and is restored from the saved state on recreation.
        mContentPackageIdsToDelete = savedInstanceState != null && savedInstanceState.getIntegerArrayList("ids_to_delete") != null
                ? savedInstanceState.getIntegerArrayList("ids_to_delete") : new ArrayList<Integer>();
        DSAArchivePhoneFragment restoredFragment = (DSAArchivePhoneFragment) getSupportFragmentManager()
                .findFragmentByTag("article");
        // On first creation a new fragment is built; after recreation the restored one is reused,
        // and in both cases the listener is set here so callbacks reach this activity instance. If
        // state was saved but no fragment was restored, nothing is set up.
        if (savedInstanceState == null || restoredFragment != null) {
            DSAArchivePhoneFragment fragment = restoredFragment != null ? restoredFragment : new DSAArchivePhoneFragment();
            // Only a new fragment receives the launching intent's extras as arguments; a restored
            // one keeps its own.
            if (restoredFragment == null) fragment.setArguments(getIntent().getExtras());
            fragment.setArchiveDialogListener(new DSAArchivePhoneFragment.onArchiveListener() {

                @Override
                public void onContentPackageSelected(int contentPackageId, boolean clickedFromSpecialDownloadToken) {
                    Log.d(TAG, "onContentPackageSelected()");
                    ContentPackage contentPackage = ContentPackageHelper
                            .contentPackageForContentPackageId(contentPackageId,
                                    TWPhoneArchiveGrid2Activity.this);
                    // Special-token clicks send an analytics event whose name includes the package
                    // name, while other clicks use the plain "Archives" name; both record the
                    // download token as edition and the package publication date.
                    if (clickedFromSpecialDownloadToken) {

                        if(TWAnalyticsManager.getInstance(TWPhoneArchiveGrid2Activity.this).hasAnalytics()) {
                            HashMap<String, Object> analyticsEvent = new HashMap<String, Object>();
                            analyticsEvent.put("tag", "menu");
                            analyticsEvent.put("name", "Archives_hors_serie_" + contentPackage.getContentPackageName());
                            analyticsEvent.put("type", "action");
                            analyticsEvent.put("edition", TWPreferencesHelper.getDownloadToken(TWPhoneArchiveGrid2Activity.this));
                            analyticsEvent.put("date", contentPackage.getContentPackagePublicationDate());
                            TWAnalyticsManager.getInstance(TWPhoneArchiveGrid2Activity.this).sendClick(analyticsEvent);
                        }
                        // Example: with validation INAPP, every special-token click returns code
                        // 13; with BOTH, only packages whose format is exactly "Extra" return 13.
                        // Any other setting, or BOTH with a different or null format, is handled
                        // as an ordinary selection with code 11.
                        if(TWAppManager.getHorsSerieValidation(TWPhoneArchiveGrid2Activity.this.getApplicationContext()) == TWHorsSerieValidationEnum.INAPP
                                || (TWAppManager.getHorsSerieValidation(TWPhoneArchiveGrid2Activity.this.getApplicationContext()) == TWHorsSerieValidationEnum.BOTH && (contentPackage.getContentPackageFormat() != null && contentPackage.getContentPackageFormat().equals("Extra")))){
                            onSpecialContentPackageClicked(contentPackageId);
                        }else{
                            TWPhoneArchiveGrid2Activity.this.onContentPackageSelected(contentPackageId);
                        }
                    } else {
                        if(TWAnalyticsManager.getInstance(TWPhoneArchiveGrid2Activity.this).hasAnalytics()) {
                            HashMap<String, Object> analyticsEvent = new HashMap<String, Object>();
                            analyticsEvent.put("tag", "menu");
                            analyticsEvent.put("name", "Archives");
                            analyticsEvent.put("type", "action");
                            analyticsEvent.put("edition", TWPreferencesHelper.getDownloadToken(TWPhoneArchiveGrid2Activity.this));
                            analyticsEvent.put("date", contentPackage.getContentPackagePublicationDate());
                            TWAnalyticsManager.getInstance(TWPhoneArchiveGrid2Activity.this).sendClick(analyticsEvent);
                        }
                       TWPhoneArchiveGrid2Activity.this.onContentPackageSelected(contentPackageId);
                    }

                    finish();
                }

                @Override
                public void onContentPackageDeleted(int contentPackageId) {
                    Log.d(TAG, "onContentPackageDeleted()");
                    // Deletion does not close the activity; the id is only collected here and
                    // returned when the user leaves.
                    TWPhoneArchiveGrid2Activity.this.onContentPackageDeleted(contentPackageId);

                }
            });

            // Only a newly created fragment is added; a restored one is already in the container.
            if (restoredFragment == null) getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment, "article")
                    .commit();

        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String titulo = getResources().getString(R.string.archive);
        // The value of "archive_title" in the extras overrides the default title when that key is
        // present.
        if (getIntent().getExtras() != null) {
            titulo = getIntent().getExtras().getString("archive_title", titulo);
        }
        getSupportActionBar().setTitle(titulo);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the collected deletions so the code 12 list survives recreation, such as a
        // rotation.
        outState.putIntegerArrayList("ids_to_delete", mContentPackageIdsToDelete);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Up navigation is handled the same way as back and returns code 12 rather than going
            // to a parent screen.
            case android.R.id.home:
                finishAndSendResult();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Screen tracking starts here and is paired with activityStop in onStop.
        EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {

        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }


    @Override
    public void onResume() {

        // Resuming stops the application's activity transition timer, which onPause starts.
        super.onResume();
        ((TWApplication) this.getApplication()).stopActivityTransitionTimer();
    }

    @Override
    public void onPause() {

        super.onPause();
        ((TWApplication) this.getApplication()).startActivityTransitionTimer();

    }

    public void onContentPackageSelected(int contentPackageId) {

        Intent intent = new Intent();
        intent.putExtra("cp", contentPackageId);
        // Code 11 marks an ordinary selection, with the id as an int extra under "cp".
        setResult(11, intent);
        finish();
    }

    public void onSpecialContentPackageClicked(int contentPackageId) {

        Intent intent = new Intent();
        intent.putExtra("cp", contentPackageId);
        // Code 13 uses the same "cp" key as code 11, so the caller can tell the two cases apart
        // only by the result code.
        setResult(13, intent);
        finish();
    }

    public void onContentPackageDeleted(int contentPackageId) {

        mContentPackageIdsToDelete.add(contentPackageId);
    }

    protected void finishAndSendResult() {

        Intent intent = new Intent();
        // Here "cp" carries an ArrayList of Integer rather than a single int, and the list may be
        // empty, so the caller must read the extra according to code 12.
        intent.putIntegerArrayListExtra("cp", mContentPackageIdsToDelete);
        setResult(12, intent);
        finish();
    }

    @Override
    public void onBackPressed() {

        // Back returns the deletion list with code 12 instead of leaving without setting a result.
        finishAndSendResult();
    }
}
