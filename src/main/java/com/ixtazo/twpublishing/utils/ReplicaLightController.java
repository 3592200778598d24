/*
 * Watches download throughput for a content package and offers the user a reduced light mode when
 * the connection is slow. One shared instance loads its ReplicaLight settings in initialize, which
 * must run before downloads are registered or the size getters are used. start opens a measurement
 * for a package, and registerDownloadedDataSize adds byte counts per time window, posting a
 * DownloadSpeedLimitExceededEvent on the EventBus when a window's average is below the configured
 * rate. The event handler shows a dialog, and accepting it records the current package as light so
 * isInLightMode reports it.
 */
package com.ixtazo.twpublishing.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.model.ReplicaLight;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ReplicaLightController {
    private static ReplicaLightController mInstance;

    private long mObservedPeriodStartTimeMillis;
    private long mObservedPeriodDataCount;
    private boolean mSpeedLimitExceeded;
    private boolean mStarted;
    /**
     * Dialogs shown for the slow-connection question; either button dismisses all of them and
     * empties the list, and while it is non-empty checkForDownloadSpeedLimit asks again.
     */
    private ArrayList<AlertDialog> mDialogs = new ArrayList<AlertDialog>();
    private ReplicaLight mReplicaLight;
    private boolean mLight;
    private String mCurrentContentPackageId;
    /**
     * Packages the user accepted light mode for; stop does not clear it, so the choice lasts for
     * the instance's life, and the same id can be added more than once.
     */
    private ArrayList<String> mContentPackageIdsInLightMode = new ArrayList<String>();

    public synchronized static ReplicaLightController getInstance() {
        if (mInstance == null) {
            mInstance = new ReplicaLightController();
        }
        return mInstance;
    }

    public void initialize(Context context) {
        mReplicaLight = TWPreferencesHelper.getReplicaLight(context);
    }

    private ReplicaLightController() {}

    public void start(String contentPackageId) {
        Log.v(ReplicaLightController.class.getSimpleName(), "start("+contentPackageId+")");
        mCurrentContentPackageId = contentPackageId;
        // Zero means no window is open, so the first chunk after start begins a new period.
        mObservedPeriodStartTimeMillis = 0;
        mObservedPeriodDataCount = 0;
        mSpeedLimitExceeded = false;
        mStarted = true;
        mLight = false;
    }

    public void stop(String contentPackageId) {
        Log.v(ReplicaLightController.class.getSimpleName(), "stop("+contentPackageId+")");
        // Measurement stops for any id, but the current package is cleared only if it is the one
        // being stopped.
        if (mCurrentContentPackageId != null && mCurrentContentPackageId.equals(contentPackageId)) {
            mCurrentContentPackageId = null;
        }
        mStarted = false;
        mLight = false;
    }

    public void setIsLight(boolean isLight) {
        mLight = true;
        // Without a current package only the flag is set, so isInLightMode stays false for every
        // id.
        if (mCurrentContentPackageId != null) {
            mContentPackageIdsInLightMode.add(mCurrentContentPackageId);
        }
    }

    public boolean getLight() {
        return mLight;
    }

    public synchronized void registerDownloadedDataSize(int size) {
        // After a slow window nothing more is measured until start resets the flag, so the event
        // is posted at most once per start.
        if (!mSpeedLimitExceeded && mStarted && mReplicaLight.getAndroidUseReplicaLight()) {
            mObservedPeriodDataCount += size;
            // The first chunk only starts the clock; its bytes are already counted in the window.
            if (mObservedPeriodStartTimeMillis == 0) {
                mObservedPeriodStartTimeMillis = System.currentTimeMillis();
            } else {
                long periodMillis = System.currentTimeMillis() - mObservedPeriodStartTimeMillis;
                // A window is judged only when a chunk arrives after the interval has passed, so
                // the real period can be longer than the configured seconds used in the division
                // below.
                if (periodMillis > mReplicaLight.getAndroidConnectionTimeIntervalSeconds() * 1000L) {

                    Log.v(ReplicaLightController.class.getSimpleName(), "Data check: " + ((mObservedPeriodDataCount / mReplicaLight.getAndroidConnectionTimeIntervalSeconds()) + " " + (((mReplicaLight.getAndroidConnectionKilobitsPerSecond() * 1000) / 8))));

                    // Average bytes per second against the configured kilobits converted to bytes
                    // per second: with 10 s and 500 kbit/s the limit is 62500 B/s, so fewer than
                    // 625000 bytes in the window counts as slow.
                    if ((mObservedPeriodDataCount / mReplicaLight.getAndroidConnectionTimeIntervalSeconds())
                            < ((mReplicaLight.getAndroidConnectionKilobitsPerSecond() * 1000) / 8)) {
                        mSpeedLimitExceeded = true;
                        EventBus.getDefault().post(new DownloadSpeedLimitExceededEvent());
                    }

                    // A window that is not slow simply starts a fresh one from now.
                    mObservedPeriodStartTimeMillis = System.currentTimeMillis();
                    mObservedPeriodDataCount = 0;
                }
            }
        }
    }

    public boolean isBadConnection() {
        return mSpeedLimitExceeded;
    }

    /**
     * The event argument is not read, which lets checkForDownloadSpeedLimit pass null.
     */
    public void handleDownloadSpeedLimitEvent(Activity activity, DownloadSpeedLimitExceededEvent event) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.replica_slow_connection))
                .setMessage(activity.getString(R.string.replica_download_in_light_mode))
                .setPositiveButton(activity.getString(R.string.replica_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Goes through the singleton, which is this same instance.
                        ReplicaLightController.getInstance().setIsLight(true);

                        for (AlertDialog d : mDialogs) {
                            d.dismiss();
                        }
                        mDialogs.clear();
                    }
                })
                .setNegativeButton(activity.getString(R.string.replica_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        for (AlertDialog d : mDialogs) {
                            d.dismiss();
                        }
                        mDialogs.clear();
                    }
                });

        AlertDialog dialog = builder.show();
        // Kept so that checkForDownloadSpeedLimit can tell an unanswered question is still
        // pending.
        mDialogs.add(dialog);
    }

    public void checkForDownloadSpeedLimit(Activity activity) {
        // Shows a new dialog in the given activity; the older ones stay in the list and are
        // dismissed together with it.
        if (mDialogs.size() > 0) {
            handleDownloadSpeedLimitEvent(activity, null);
        }
    }

    public int getReplicaLightWidth() {
        return mReplicaLight.getAndroidReplicaLightWidth();
    }

    public int getReplicaLightHeight() {
        return mReplicaLight.getAndroidReplicaLightHeight();
    }

    public int getReplicaArticleImageLightWidth() {
        return mReplicaLight.getAndroidReplicaLightArticleImageWidth();
    }

    public int getReplicaArticleImageLightHeight() {
        return mReplicaLight.getAndroidReplicaLightArticleImageHeight();
    }

    public boolean isInLightMode(String contentPackageId) {
        return mContentPackageIdsInLightMode.contains(contentPackageId);
    }

    public static class DownloadSpeedLimitExceededEvent {
    }
}
