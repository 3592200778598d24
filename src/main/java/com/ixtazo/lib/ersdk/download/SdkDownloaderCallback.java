package com.ixtazo.lib.ersdk.download;

import java.io.File;

/**
 * Result of an SDK download.
 */
public interface SdkDownloaderCallback {

    /**
     * The SDK zip was downloaded and unpacked.
     */
    void onSuccess();

    /**
     * The download did not happen or failed.
     *
     * @param statusCode
     *         The HTTP status code, or {@link SdkDownloader#UNKNOWN_ERROR}.
     * @param error
     *         The cause, may be null.
     * @param file
     *         The file being downloaded, may be null.
     */
    void onFailure(int statusCode, Throwable error, File file);

}
