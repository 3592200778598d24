package com.ixtazo.twpublishing.utils;

import com.ixtazo.lib.ersdk.ErSdkException;
import com.ixtazo.twpublishing.api.TWApiException;

/**
 * Unpacks a zip file (an HTML5 edition) into a folder through com.ixtazo.lib.ersdk.download.Unzipper,
 * with the app's exception.
 */
public class Unzipper {

    private final String mZipFile;
    private final String mLocation;

    public Unzipper(String zipFile, String location) {
        mZipFile = zipFile;
        mLocation = location;
    }

    public void unzip() throws TWApiException {
        try {
            new com.ixtazo.lib.ersdk.download.Unzipper(mZipFile, mLocation).unzip();
        } catch (ErSdkException e) {
            throw new TWApiException(e.getMessage());
        }
    }
}
