/*
 * Produces cover thumbnails for content packages. For each package it either accepts an existing
 * thumbnail file or asks CoverDownloadService to fetch one, then writes a 240x320 JPEG copy to a
 * second path. The two batch methods gather packages from ContentPackageHelper, set totalImages
 * and reset imageCounter, then send every per-image outcome, success or failure, through
 * imageDownloaded, so the listener hears once when the count is reached. In single mode each
 * outcome goes straight to the listener, and failures arrive through onImageDownloadFailed. The
 * batch flag, counter and total are shared instance state, so overlapping batches on one instance
 * share one count.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixtazo.twpublishing.dao.ContentPackage;
import com.ixtazo.twpublishing.helper.ContentPackageHelper;
import com.ixtazo.twpublishing.helper.TWDownloadFileManager;
import com.ixtazo.twpublishing.service.CoverDownloadService;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class that downloads thumbnails of the covers
 */
public class TWImageDownloadHelper {

    private static final String TAG = "TWImageDownloadHelper";
    private final Context mContext;
    private onImageDownloadHelperListener listener;
    /**
     * Picks between batch counting and direct listener callbacks in every outcome branch of
     * downloadCoverThumbnail. Only the two batch methods set it and nothing here clears it, so
     * single calls made after a batch on the same instance are counted as well.
     */
    private boolean mIsDownloadingMultipleImages;
    /**
     * Number of packages in the current batch; imageDownloaded compares imageCounter against it.
     */
    private int totalImages;
    private int imageCounter;

    public TWImageDownloadHelper(Context context) {
        this.mContext = context;
    }

    public void setOnDownloadHelperParserListener(
            onImageDownloadHelperListener listener) {
        this.listener = listener;
    }

    /**
     * In batch mode onImageDownloaded means the whole batch has finished, with failed images
     * counted as finished. In single mode it means that one image is ready.
     */
    public static abstract class onImageDownloadHelperListener {
        public abstract void onImageDownloaded();

        public abstract void onImageDownloadFailed(TWApiException ex);
    }


    public void downloadCoverThumbnailsForAllContentPackages(Context context, final int limit){
        mIsDownloadingMultipleImages = true;
        imageCounter = 0;


        // Fetches the packages for the default download token, bounded by limit, using the context
        // argument rather than mContext.
        List<ContentPackage> allContentPackages = ContentPackageHelper.getAllContentPackagesForDefaultDownloadToken(context, limit);

        // Set before the loop because downloadCoverThumbnail can finish synchronously when the
        // thumbnail file already exists. For example, with 3 packages whose files all exist, the
        // third call inside the loop brings the counter to 3 and fires the listener.
        totalImages = allContentPackages.size();

        for (ContentPackage thisContentPackage: allContentPackages){
            // The long package id is narrowed to int because downloadCoverThumbnail takes int ids.
            int contentPackageID = (int) thisContentPackage.getContentPackageID();
            int publicationPageID = thisContentPackage.getThumbnailPublicationPageID();
            //download the image
            downloadCoverThumbnail(publicationPageID, contentPackageID);
        }
    }

    public void downloadCoverThumbnailsForSpecialContentPackages(Context context, final int limit){
        mIsDownloadingMultipleImages = true;
        imageCounter = 0;

        // Merges the packages of every additional download token stored in preferences into one
        // list, so totalImages counts them all.
        List<String> downloadTokens = TWPreferencesHelper.getAdditionalDownloadTokens(mContext);

        ArrayList<ContentPackage> allContentPackages = new ArrayList();

        for (String downloadToken : downloadTokens){
            List<ContentPackage> additionalContentPackages = ContentPackageHelper.getAllContentPackagesForDownloadToken(mContext, downloadToken);
            allContentPackages.addAll(additionalContentPackages);
        }


        Log.d(TAG, "special contentpackages " + allContentPackages.size());

        totalImages = allContentPackages.size();

        // With no packages, no download ever reaches imageDownloaded, so the listener is told
        // directly that the batch is done.
        if (totalImages>0) {
            for (ContentPackage thisContentPackage : allContentPackages) {
                int contentPackageID = (int) thisContentPackage.getContentPackageID();
                int publicationPageID = thisContentPackage.getThumbnailPublicationPageID();
                //download the image
                downloadCoverThumbnail(publicationPageID, contentPackageID);
            }
        }
        else {
            if (listener != null) {
                listener.onImageDownloaded();
            }
        }
    }


    /**
     * Resolves the full-size and small thumbnail paths for the package. If the full-size file
     * exists, the image counts as done with no download and the small file is not rewritten.
     * Otherwise CoverDownloadService downloads the cover and the success callback scales it. A
     * TWApiException from path lookup or from starting the service is routed like a failed
     * download.
     */
    public void downloadCoverThumbnail(final int publicationPageID, final int contentPackageID){
        try {

            final File target = TWDownloadFileManager.getContentPackageCoverThumbPathWithID( contentPackageID, mContext);
            final File croppedFileTarget = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID( contentPackageID, mContext);

            final boolean FILE_EXISTS = target.exists();
            if (FILE_EXISTS){

                if (mIsDownloadingMultipleImages){
                    imageDownloaded();
                }
                else {
                    if (listener != null) {
                        listener.onImageDownloaded();
                    }
                }
            }
            else {



                Log.d(TAG, "downloadCoverThumbnail " + publicationPageID );

                TWApiClient apiClient = new TWApiClient(mContext);
                apiClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {
                    @Override
                    public void onFileDownload() {
                        Bitmap sourceBitmap =  BitmapFactory.decodeFile(target.getAbsolutePath());     //get bitmap
                        if (sourceBitmap != null) {
                            int resizedWidth = 240;
                            int resizedHeight = 320;

                            Bitmap newBitmap = Bitmap.createScaledBitmap(sourceBitmap, resizedWidth, resizedHeight, false);
                            //save bitmap here


                            FileOutputStream out = null;
                            try {
                                out = new FileOutputStream(croppedFileTarget);
                                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                out.flush();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }

                        if (mIsDownloadingMultipleImages){
                            imageDownloaded();
                        }
                        else {
                            if (listener != null) {
                                listener.onImageDownloaded();
                            }
                        }
                    }

                    @Override
                    public void onFileFailed() {
                        if (mIsDownloadingMultipleImages){
                            imageDownloaded();
                        }
                        else {
                            if (listener != null) {
                                listener.onImageDownloadFailed(new TWApiException("download cover failed"));
                            }
                        }
                    }
                });
                CoverDownloadService.CoverDownloadListener coverDownloadListener = new CoverDownloadService.CoverDownloadListener() {
                    @Override
                    public void onCoverDownloadSucceeded() {
                        // Decodes the downloaded file. A null bitmap skips the resize, but the
                        // outcome below is still reported as success.
                        Bitmap sourceBitmap =  BitmapFactory.decodeFile(target.getAbsolutePath());     //get bitmap
                        if (sourceBitmap != null) {
                            int resizedWidth = 240;
                            int resizedHeight = 320;

                            // createScaledBitmap stretches to exactly 240x320 whatever the source
                            // aspect ratio, without filtering. The result is written as JPEG at
                            // quality 100 to the small thumbnail path, replacing any file there.
                            Bitmap newBitmap = Bitmap.createScaledBitmap(sourceBitmap, resizedWidth, resizedHeight, false);
                            //save bitmap here


                            FileOutputStream out = null;
                            // Write errors are only printed and still lead to a success report
                            // below. The finally block closes the stream whenever it was opened.
                            try {
                                out = new FileOutputStream(croppedFileTarget);
                                newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

                                out.flush();
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (out != null) {
                                    try {
                                        out.close();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }

                        if (mIsDownloadingMultipleImages){
                            imageDownloaded();
                        }
                        else {
                            if (listener != null) {
                                listener.onImageDownloaded();
                            }
                        }
                    }

                    @Override
                    public void onCoverDownloadFailed() {
                        // In batch mode a failure still advances the counter, so one failed cover
                        // does not keep the batch from completing.
                        if (mIsDownloadingMultipleImages){
                            imageDownloaded();
                        }
                        else {
                            if (listener != null) {
                                listener.onImageDownloadFailed(new TWApiException("download cover failed"));
                            }
                        }
                    }
                };
                // Resolved with the same arguments as target, so the service saves to the file the
                // success callback later decodes.
                File coverFileInfo = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(contentPackageID, mContext);
                CoverDownloadService coverDownloadService = new CoverDownloadService(mContext, coverDownloadListener);
                coverDownloadService.downloadAndSaveCoverThumbnail(publicationPageID, true, contentPackageID, coverFileInfo);
            }
        } catch (TWApiException e) {
            // Failures before the download starts follow the same batch-or-single routing as the
            // download callbacks.
            if (mIsDownloadingMultipleImages){
                imageDownloaded();
            }
            else {
                if (listener != null) {
                    listener.onImageDownloadFailed(e);
                }
            }
        }
    }

    /**
     * Equality check: the listener fires only on the call that brings imageCounter to exactly
     * totalImages. imageCounter is reset when a batch starts and otherwise only incremented.
     */
    private void imageDownloaded() {
        imageCounter ++;
        Log.d(TAG, "imageDownloaded "+ imageCounter);
        if (imageCounter == totalImages) {
            if (listener != null) {
                listener.onImageDownloaded();
            }
        }
    }
}
