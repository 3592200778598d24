package com.ixtazo.lib.ersdk;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ixtazo.lib.ersdk.download.SdkDownloader;
import com.ixtazo.lib.ersdk.download.SdkDownloaderCallback;
import com.ixtazo.lib.ersdk.elements.EventData;
import com.ixtazo.lib.ersdk.elements.EventType;
import com.ixtazo.lib.ersdk.elements.devicecontext.App;
import com.ixtazo.lib.ersdk.elements.devicecontext.Device;
import com.ixtazo.lib.ersdk.elements.devicecontext.DeviceContext;
import com.ixtazo.lib.ersdk.elements.userdata.UserData;
import com.ixtazo.lib.ersdk.helper.DeviceHelper;
import com.ixtazo.lib.ersdk.helper.DreLogger;
import com.ixtazo.lib.ersdk.helper.Utils;
import com.ixtazo.lib.ersdk.network.NetworkChangeBroadcastReceiver;
import com.ixtazo.lib.ersdk.network.NetworkConnectivityChangeListener;
import com.ixtazo.lib.ersdk.survey.SurveyActivity;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * <p>This class manages the SDK. It's a singleton.
 * The instance will be initialized by calling <code>ErSDK.getInstance(context)</code>.</p>
 * <br/>
 */
public class ErSDK implements NetworkConnectivityChangeListener {

    private static final String TAG = "ErSDK";

    /*
      The singleton instance
     */
    private static ErSDK mInstance;

    private Context mContext;
    private ErSdkWebview mSdkWebview;
    private Handler mMainThreadHandler;
    private boolean isLoaded = false;
    private String mErTag;

    private NetworkChangeBroadcastReceiver mNetworkChangeBroadcastReceiver;

    // true, if the device has internet access at one point, false if not
    private static boolean mHasInternetAccess;

    private static String mDebugUrl;

    /*
      The instance of the SDK manager
      Use ErSDK.getInstance(context) to receive the instance.
     */
    private ErSDK(Context context) {
        DreLogger.d(TAG, "new ErSDK()");
        mContext = context;

        if (Utils.isActivityRegisteredInManifest(mContext, new Intent(mContext, SurveyActivity.class))) {
            mMainThreadHandler = new Handler((mContext.getMainLooper()));
            mSdkWebview = new ErSdkWebview(mContext);
            mSdkWebview.initSdkWebview();

            // Register NetworkConnectivityChange receiver
            mNetworkChangeBroadcastReceiver = new NetworkChangeBroadcastReceiver(this);
            mContext.registerReceiver(
                    mNetworkChangeBroadcastReceiver,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else {
            throw new ErSdkRuntimeException("SurveyActivity (com.ixtazo.lib.ersdk.survey.SurveyActivity) needs to be registered in the manifest!");
        }
    }

    /**
     * Returns the instance of the ErSDK.
     * Use this method as often as necessary. The init procedure gets only
     * executed the first time.
     *
     * @param context
     *         Your current Context. Use application context to avoid a memory leak.
     * @return the instance of ErSdk
     */
    public final static ErSDK getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ErSDK(context);
        }

        return mInstance;
    }

    /**
     * Initializes and loads the SDK with your ER_TAG.
     *
     * @param erTag
     *         Your erTag (e.g. ER-3000-1)
     * @param listener
     *         Callback will be triggered, when the SDK is fully loaded.
     */
    public void init(@NonNull final String erTag, final ErSdkLoadingListener listener) throws IOException {
        DreLogger.d(TAG, "init()");
        isLoaded = false;

        if (erTag != null && !erTag.trim().equals("")) {

            mErTag = erTag;
            final ErSdkLoadingListener localListener = new ErSdkLoadingListener() {
                @Override
                public void onLoadStarted() {
                    if (listener != null) listener.onLoadStarted();
                }

                @Override
                public void onLoadFinished() {
                    if (listener != null) listener.onLoadFinished();
                    isLoaded = true;
                }
            };

            if (mMainThreadHandler != null) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {

                        SdkDownloader.getInstance(mContext).downloadSDK(new SdkDownloaderCallback() {

                            @Override
                            public void onSuccess() {
                                DreLogger.d(TAG, "onSuccess()");
                                continueInit();
                            }

                            @Override
                            public void onFailure(int statusCode, Throwable error, File file) {
                                DreLogger.w(TAG, "onFailure: " + (file != null ? file.getAbsolutePath() : "no file") + ", errorCode: " + statusCode + ", error: " + (error != null ? error.getMessage() : "no error message"));
                                continueInit();
                            }

                            protected void continueInit() {
                                DreLogger.d(TAG, "continueInit()");
                                mMainThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            mSdkWebview.loadJavascriptSDK(mErTag, localListener);
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                    }
                });
            }
        } else {
            Log.e(TAG, "init() failed, erTag can not be null or empty!");
        }
    }

    /**
     * <p>Track an event only.</p>
     *
     * @param eventType
     *         An event must have an eventType.
     * @param eventData
     *         An event should have some eventData.
     * @param eventOrigin
     *         Specifies the event origin (eg. SDK=Application).
     * @param screenInView
     *         Can be specified, to state the visible screen of your app.
     * @param userData
     *         Can be specified, to state known user data.
     * @param deviceContext
     *         Information about the app and the device.
     */
    private void track(@NonNull final EventType eventType, @NonNull final EventData eventData, final String eventOrigin, final String screenInView, final UserData userData, final DeviceContext deviceContext) {
        DreLogger.d(TAG, "track()");
        if (!isLoaded) {
            Log.e(TAG, "SDK need to be initialized!");
        } else if (eventType == null) {
            DreLogger.w(TAG, "eventType and eventData can not be null!");
        } else {

            // Check, if the SDK needs to be reloaded because the last init is more than a day old
            if (isLastInitTooOld()) {
                reloadSdk(new ErSdkLoadingListener() {
                    @Override
                    public void onLoadStarted() {
                        // do nothing
                    }

                    @Override
                    public void onLoadFinished() {
                        if (mSdkWebview != null && mMainThreadHandler != null) {
                            mMainThreadHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mSdkWebview.track(eventType, eventData, eventOrigin, screenInView, userData, deviceContext);
                                }
                            });
                        }
                    }
                });
            } else {

            // send track to webview and call it from main thread
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    mSdkWebview.track(eventType, eventData, eventOrigin, screenInView, userData, deviceContext);
                }
            });
            }
        }
    }

    /**
     * Checks if the last initialization was too old, i.e. if it was more than one day ago.
     *
     * @return true, if the last inizialisation is too old. False if not, or sdkWebview or getLastInitTime() returns null.
     */
    private boolean isLastInitTooOld() {
        if (mSdkWebview != null && mSdkWebview.getLastInitTime() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(mSdkWebview.getLastInitTime());
            cal.add(Calendar.DATE, 1);
            return cal.getTime().before(new Date());
        }
        return false;
    }

    /**
     * <p>Track an event only.</p>
     *
     * @param eventType
     *         An event must have an eventType.
     * @param eventData
     *         An event should have some eventData.
     * @param eventOrigin
     *         Specifies the event origin (eg. SDK=Application).
     * @param screenInView
     *         Can be specified, to state the visible screen of your app.
     * @param userData
     *         Can be specified, to state known user data.
     */
    public void track(@NonNull final EventType eventType, @NonNull final EventData eventData, final String eventOrigin, final String screenInView, final UserData userData) {
        track(eventType, eventData, eventOrigin, screenInView, userData, getDeviceContext());
    }

    private DeviceContext getDeviceContext() {
        DeviceContext deviceContext = new DeviceContext();
        deviceContext.app = new App();
        deviceContext.app.appInstanceReference = DeviceHelper.getAndroidID(mContext);
        deviceContext.app.appName = DeviceHelper.getAppName(mContext);
        deviceContext.app.appVersion = DeviceHelper.getAppVersion(mContext);
        deviceContext.device = new Device();
        deviceContext.device.deviceType = DeviceHelper.getDeviceType(mContext);
        return deviceContext;
    }

    /**
     * Erases all stored data in the SDK webview. Does not reload anything.
     */
    public void eraseStoredData() {
        DreLogger.d(TAG, "eraseStoredData()");
        if (mSdkWebview != null) {
            mSdkWebview.resetStorage();
        }
    }

    /**
     * Submits a survey result back to the SDK, after showSurvey has been called.
     * @param surveyResult The answered survey in JSON format.
     */
    public void submitSurvey(final String surveyResult) {
        DreLogger.d(TAG, "submitSurvey()");
        if (mSdkWebview != null && mMainThreadHandler != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSdkWebview != null) mSdkWebview.submitSurvey(surveyResult);
                }
            });
        }
    }

    public void cancelSurvey(final long surveyID,final String cancelReason) {
        DreLogger.d(TAG, "cancelSurvey()");
        if (mSdkWebview != null && mMainThreadHandler != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSdkWebview != null) mSdkWebview.cancelSurvey(surveyID,cancelReason);
                }
            });
        }
    }

    public void cancelSurvey(final long surveyID) {
        DreLogger.d(TAG, "cancelSurvey()");
        if (mSdkWebview != null && mMainThreadHandler != null) {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mSdkWebview != null) mSdkWebview.cancelSurvey(surveyID);
                }
            });
        }
    }

    /**
     * This method will return true, when the SDK was loaded properly, and is ready for use.
     *
     * @return true, if the SDK is loaded
     */
    public boolean isLoaded() {
        return isLoaded;
    }


    /**
     * Acts when the network situation has been changed.
     *
     * @param networkType
     * @param connected
     * @param hasInternet
     */
    @Override
    public void onConnectionChanged(int networkType, boolean connected, boolean hasInternet) {
        DreLogger.d(TAG, "onConnectionChanged(): networkType: " + networkType + ", connected: " + connected + ", hasInternet: " + hasInternet);
        if (connected && hasInternet) {
            mHasInternetAccess = true;
            // reload the SDK
            reloadSdk();
        } else {
            mHasInternetAccess = false;
        }
    }

    /**
     * Reloads the SDK
     */
    private void reloadSdk() {
        reloadSdk(null);
    }

    /**
     * Reloads the SDK
     */
    private void reloadSdk(final ErSdkLoadingListener listener) {
        DreLogger.d(TAG, "reloadSdk()");
        if (!isLoaded) {
            DreLogger.d(TAG, "SDK was not yet loaded...");
        } else {
            if (mSdkWebview != null && mMainThreadHandler != null) {
                mMainThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mSdkWebview.loadJavascriptSDK(mErTag, new ErSdkLoadingListener() {
                                @Override
                                public void onLoadStarted() {
                                    DreLogger.d(TAG, "onConnectionChanged(): loadJavascriptSDK onLoadStarted ");
                                    isLoaded = false;
                                    if(listener!=null) {
                                        listener.onLoadStarted();
                                    }
                                }

                                @Override
                                public void onLoadFinished() {
                                    DreLogger.d(TAG, "onConnectionChanged(): loadJavascriptSDK onLoadFinished ");
                                    isLoaded = true;
                                    if(listener!=null) {
                                        listener.onLoadFinished();
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            // nothing was reloaded: the page loaded before still runs the SDK
                            isLoaded = true;
                            if (listener != null) {
                                listener.onLoadFinished();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * <strong>Enable/disable the SDK debug mode. This method should not be used in production to avoid debug logs.</strong>
     */
    public static void enableDebug(boolean enabled) {
        enableDebug(enabled, null);
    }

    /**
     * <strong>This method enables the debug stream. This should only be used for testing purpose in a local environment.</strong>
     */
    public static void enableDebug(boolean enabled, @Nullable String debugStreamUrl) {
        DreLogger.enableDebug(enabled);
        mDebugUrl = debugStreamUrl;
    }

    /**
     * Returns if debug mode is enabled.
     */
    public static boolean isDebugEnabled() {
        return DreLogger.isDebugEnabled();
    }

    public static String getDebugUrl() {
        return mDebugUrl;
    }

    /**
     * Returns if a valid network connection exists.
     *
     * @return true, if there is full network access, false otherwise.
     */
    public static boolean hasInternetAccess() {
        return mHasInternetAccess;
    }

    /**
     * This will download the latest SDK update.
     *
     * @param callback
     */
    public void update(final SdkDownloaderCallback callback) {
        SdkDownloader.getInstance(mContext).downloadSDK(new SdkDownloaderCallback() {
            @Override
            public void onSuccess() {
                // reload the SDK
                reloadSdk();

                if (callback != null) callback.onSuccess();
            }

            @Override
            public void onFailure(int statusCode, Throwable error, File file) {
                DreLogger.w(TAG, "onFailure: " + (file != null ? file.getAbsolutePath() : "no file") + ", errorCode: " + statusCode + ", error: " + (error != null ? error.getMessage() : "no error message"));

                if (callback != null) callback.onFailure(statusCode, error, file);
            }
        });
    }

}
