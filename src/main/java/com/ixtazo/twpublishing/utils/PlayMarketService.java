package com.ixtazo.twpublishing.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.ixtazo.twpublishing.R;

/**
 * Asks the user to update the app from the store. The backend decides that an update is due
 * (UD_FORCE_UPDATE / UD_SUGGEST_UPDATE); checkVersion shows the dialog: a forced update cannot be
 * dismissed and closes the screen, a suggested one can be put off.
 * Usage: new PlayMarketService(activity).level(0).force(true).checkVersion();
 */
public class PlayMarketService {

    private static final String TAG = "PlayMarketService";

    private final Activity mActivity;
    private int mLevel;
    private boolean mForce;
    private boolean mSuggest;

    public PlayMarketService(Activity activity) {
        mActivity = activity;
    }

    /**
     * The version level the update concerns (0 = major); it is logged with the check.
     */
    public PlayMarketService level(int level) {
        mLevel = level;
        return this;
    }

    public PlayMarketService force(boolean force) {
        mForce = force;
        return this;
    }

    public PlayMarketService suggest(boolean suggest) {
        mSuggest = suggest;
        return this;
    }

    public void checkVersion() {
        Log.d(TAG, "checkVersion level " + mLevel + " force " + mForce + " suggest " + mSuggest);
        if (mActivity == null || mActivity.isFinishing() || (!mForce && !mSuggest)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.core_update_title)
                .setMessage(mForce ? R.string.core_update_message_force : R.string.core_update_message_suggest)
                .setCancelable(!mForce)
                .setPositiveButton(R.string.core_update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStore();
                        if (mForce) {
                            mActivity.finish();
                        }
                    }
                });
        if (!mForce) {
            builder.setNegativeButton(R.string.core_update_later, null);
        }
        builder.show();
    }

    private void openStore() {
        String packageName = mActivity.getPackageName();
        try {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
