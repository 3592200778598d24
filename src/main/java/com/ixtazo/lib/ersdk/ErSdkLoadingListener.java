package com.ixtazo.lib.ersdk;

/**
 * Callback for the loading of the javascript SDK in the SDK webview.
 */
public interface ErSdkLoadingListener {

    /**
     * The SDK page starts loading.
     */
    void onLoadStarted();

    /**
     * The SDK page is loaded and the SDK is initialized with the ER tag.
     */
    void onLoadFinished();

}
