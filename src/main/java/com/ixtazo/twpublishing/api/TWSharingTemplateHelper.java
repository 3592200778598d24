/*
 * Supplies a SharingTemplate to a listener on a background thread through up to three sources in
 * turn. The first is the restored saved copy, skipped when forceDownload is set. The second is a
 * download from the data service, and the third is a bundled asset. Results are posted to a
 * Handler created on the calling thread, and the listener is null-checked at delivery time. A
 * downloaded or default template is stored, so later non-forced calls restore it.
 * onSharingTemplateError is posted only when both the download and the asset fail.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.R;
import com.ixtazo.twpublishing.model.SharingTemplate;

import java.io.InputStreamReader;

public class TWSharingTemplateHelper {

    private static final String TAG = "TWSharingTemplateHelper";

    public interface OnSharingTemplateListener {
        void onSharingTemplateFetched(SharingTemplate sharingTemplate);

        void onSharingTemplateError(String errorMessage);
    }

    private final Context mContext;
    private OnSharingTemplateListener mListener;

    public TWSharingTemplateHelper(Context context, OnSharingTemplateListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void getSharingTemplate(final boolean forceDownload) {
        // Created on the calling thread, which therefore needs a Looper; every callback below is
        // posted back to it.
        final Handler handler = new Handler();
        // work off the calling thread, results are delivered through the handler
        new Thread(new Runnable() {
            @Override
            public void run() {
                // forceDownload skips the saved copy and always hits the network first.
                if (!forceDownload) {
                    // try to restore
                    try {
                        final SharingTemplate template = new SharingTemplate().restore(mContext);
                        // If restore throws, the exception is logged and execution continues into
                        // the download.
                        if (template != null) {  // We might not have a template saved
                            handler.post(new Runnable() {
                                public void run() {
                                    if (mListener != null) {
                                        mListener.onSharingTemplateFetched(template);
                                    }
                                }
                            });
                            // Ends the worker, so a cached template causes no network request.
                            return;
                        }
                    } catch (Exception e) {
                        Log.d(TAG, String.valueOf(e.getMessage()));
                    }
                }
                // download
                try {
                    TWApiClient client = new TWApiClient(mContext);
                    String downladUrl = TWApiClient.getApiUrl(mContext) + "Data/DataService.svc/GetSharingTemplate/android";
                    String response = client.execute(downladUrl, String.class);
                    Gson gson = new Gson();
                    final SharingTemplate template = gson.fromJson(response, SharingTemplate.class);
                    // A null Gson result is turned into an exception so it takes the same fallback
                    // path as network or parse failures.
                    if (template == null) {
                        throw new Exception("Downloaded sharing template is null");
                    } else {
                        handler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {
                                    mListener.onSharingTemplateFetched(template);
                                }
                            }
                        });
                        // Storing runs after the post; if store throws, the catch below also runs
                        // and posts the default template, so the listener can be called twice.
                        template.store(mContext);
                    }
                } catch (Exception e) {
                    Log.d(TAG, String.valueOf(e.getMessage()));

                    // The bundled default is stored as well, so the next non-forced call restores
                    // it instead of downloading.
                    final SharingTemplate defaultTemplate = getDefaultSharingTemplate();
                    if (defaultTemplate != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {
                                    mListener.onSharingTemplateFetched(defaultTemplate);
                                }
                            }
                        });
                        defaultTemplate.store(mContext);
                    } else {
                        // Reached only when the download failed and the asset could not be read or
                        // parsed.
                        handler.post(new Runnable() {
                            public void run() {
                                if (mListener != null) {
                                    mListener.onSharingTemplateError(mContext.getString(R.string.downloading_sharing_template_error));
                                }
                            }
                        });
                    }
                }
            }
        }).start();
    }

    /**
     * Reads assets/defaultSharingTemplate.json as UTF-8 and parses it with Gson. It returns null
     * when the asset is missing or fails to parse. The reader is closed in finally, and close
     * errors are ignored.
     */
    private SharingTemplate getDefaultSharingTemplate() {
        SharingTemplate defaultTemplate = null;
        InputStreamReader reader = null;
        try {
            reader = new InputStreamReader(mContext.getAssets().open("defaultSharingTemplate.json"), "UTF-8");
            defaultTemplate = new Gson().fromJson(reader, SharingTemplate.class);
        } catch (Exception e) {
            Log.e(TAG, "Error while getting default sharing template: " + e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return defaultTemplate;
    }
}
