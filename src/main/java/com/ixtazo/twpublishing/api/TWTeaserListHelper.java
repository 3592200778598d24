/*
 * Downloads the teaser list for one content package, saves it as JSON on external storage, then
 * fetches one thumbnail per teaser page and calls the listener's onCompleted once every page has
 * been accounted for. downloadTeaserListForContentPackageId starts the chain. Its success callback
 * fans out to downloadTeaserPageImage, and each image outcome funnels into teaserImageDownloaded,
 * which counts down the shared mImagesToDownload. A failed list request, or a list with no pages,
 * completes at once without touching images. Because the counter lives on the instance, run one
 * list download at a time per helper.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.ixtazo.twpublishing.api.retrofit.MinolixRetroClient;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserList;
import com.ixtazo.twpublishing.ui.flanderstoday.data.TeaserPage;
import com.ixtazo.twpublishing.utils.FileUtility;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TWTeaserListHelper {
    private static final String TAG = "TWTeaserListHelper";

    private final Context mContext;
    private TWTeaserListHelper.onTeaserListHelperListener listener;
    /**
     * Pages still awaiting an image outcome. It is set to the page count before any download
     * starts and decremented once per page, whether the image was already present, downloaded,
     * failed or threw.
     */
    private int mImagesToDownload;

    /**
     * Receives the end of a teaser download. onCompleted fires after a failed list request as well
     * as after all images, so it signals that the work is finished, not that it succeeded.
     */
    public static abstract class onTeaserListHelperListener {

        public abstract void onCompleted();

        public abstract void onApiException(TWApiException e);
    }

    public TWTeaserListHelper(Context context) {
        mContext = context;
    }

    public void setOnTeaserListHelperListener(TWTeaserListHelper.onTeaserListHelperListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the session and user IDs from preferences, then requests the list asynchronously. The
     * result arrives on the Retrofit callback, not as a return value.
     */
    public void downloadTeaserListForContentPackageId(final int contentPackageID) {

        int sessionID = TWPreferencesHelper.getIntvalue(mContext, "UD_SESSION_ID");
        int userID = TWPreferencesHelper.getIntvalue(mContext, "UD_USER_ID");

        MinolixRetroClient minolixRetroClient = new MinolixRetroClient(mContext);
        minolixRetroClient.minolixService.teaserList(contentPackageID, sessionID, userID, new Callback<TeaserList>() {
            @Override
            public void failure(RetrofitError error) {
                Log.e(TAG, "teaser error " + error);
                listener.onCompleted();
            }

            @Override
            public void success(TeaserList teaserList, Response response) {
                Log.e(TAG, "teaser success " + teaserList);

                // Write teaser list to SDCard
                Gson gson = new Gson();
                String json = gson.toJson(teaserList);
                File f = ContentPackageHelper.teaserListFileForContentPackageId(contentPackageID, mContext);
                FileUtility.writeFileToSDCard(json, f);

                // Download teaser images
                if (teaserList.getTeaserPages() != null && teaserList.getTeaserPages().size() > 0) {
                    // The count must be set before the loop, because pages whose image already
                    // exists decrement it synchronously inside the loop. With three cached images
                    // it goes 3, 2, 1, 0 and fires onCompleted on the last page; set after the
                    // loop, it would have gone negative first.
                    mImagesToDownload = teaserList.getTeaserPages().size();
                    for (TeaserPage teaserPage : teaserList.getTeaserPages()) {
                        downloadTeaserPageImage(teaserPage.getArticleImageID(), contentPackageID);
                    }


                } else {
                    listener.onCompleted();
                }

            }
        });
    }

    /**
     * A file already on disk counts as done. Otherwise a download starts, and both its failure and
     * success callbacks count the page. A TWApiException thrown during setup also counts it, so
     * each of these outcomes decrements the counter.
     */
    public void downloadTeaserPageImage(final int identifier, final int contentPackageId){
        try {
            File target = TWDownloadFileManager.getTeaserListThumbnailPathWithID(identifier, mContext);
            Log.d(TAG, "target " + target.getAbsolutePath());
            boolean imageExists = target.exists();
            if (!imageExists) {
                TWApiClient twApiClient = new TWApiClient(mContext);
                twApiClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {
                    @Override
                    public void onFileFailed() {
                        Log.d(TAG, "file failed " + identifier);
                        teaserImageDownloaded();
                    }

                    @Override
                    public void onFileDownload() {
                        Log.d(TAG, "file downloaded " + identifier);
                        teaserImageDownloaded();
                    }
                });

                    twApiClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), "300","300","300","300",String.valueOf(identifier),
                            "image/",
                            true, target, "image/");

            } else {

                teaserImageDownloaded();
            }
        } catch (TWApiException e) {
            Log.e(TAG, "teaser image error " + identifier, e);
            teaserImageDownloaded();
        }
    }

    /**
     * Completion is signalled only when the count lands exactly on zero, and only if a listener is
     * set.
     */
    private void teaserImageDownloaded(){
        mImagesToDownload--;
        if (mImagesToDownload == 0){
            if (listener != null) {
                listener.onCompleted();
            }
        }
    }
}
