/*
 * Fetches a ProfilesByType on a background thread in two steps: first the copy that restore
 * returns, then a fresh download from the session service. The listener can therefore be called
 * twice, once with the restored copy and once with the downloaded one. Both results are posted to
 * a Handler created on the calling thread, so callbacks run on that thread's looper, and
 * getProfileByType must be called on a thread that has a Looper. The downloaded result is stored
 * for later restores, and errors in either step are only logged.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.model.ProfilesByType;

public class TWProfilesByTypeHelper {

    private static final String TAG = "TWProfilesByTypeHelper";

    public interface OnProfileListener {
        void onProfileFetched(ProfilesByType profiles);
    }

    private final Context mContext;
    private OnProfileListener mListener;

    public TWProfilesByTypeHelper(Context context, OnProfileListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void getProfileByType() {

        // The Handler binds to the calling thread here, before the worker starts, so every posted
        // callback returns to that thread.
        final Handler handler = new Handler();

        // work off the calling thread, results are delivered through the handler
        new Thread(new Runnable() {
            public void run() {

                //try to restore
                try {
                    // A failed or empty restore does not stop the download below; it only means
                    // the listener gets a single callback.
                    final ProfilesByType profilesByType = new ProfilesByType().restore(mContext);
                    if (profilesByType != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                mListener.onProfileFetched(profilesByType);
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }

                //download
                try {
                    TWApiClient client = new TWApiClient(mContext);
                    // The side-menu profile type from TWAppManager is appended as the last path
                    // segment of the request.
                    String downloadPath = TWApiClient.getApiUrl(mContext) + "/Session/SessionService.svc/json/GetProfilesByType/" + TWAppManager.getSideMenuProfileType(mContext);
                    String response = client.execute(downloadPath, String.class);

                    Gson gson = new Gson();
                    final ProfilesByType profilesByType = gson.fromJson(response, ProfilesByType.class);

                    if (profilesByType != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                mListener.onProfileFetched(profilesByType);
                            }
                        });
                        // Storing happens after the post, so the listener may see the object
                        // before it is persisted; if store throws, the catch below logs it and the
                        // listener has already been notified.
                        profilesByType.store(mContext);
                    }

                } catch (Exception e) {
                    Log.d(TAG, String.valueOf(e.getMessage()));
                }
            }
        }).start();
    }
}
