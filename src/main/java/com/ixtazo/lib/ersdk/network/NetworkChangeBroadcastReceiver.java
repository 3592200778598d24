/*
 * Listens for connectivity broadcasts, reads the active network and reports to a listener whether
 * a network is connected and whether a fixed web page is reachable. A connected network starts a
 * background thread that makes the request and reports from that thread. A disconnected or missing
 * network is reported at once on the receiving thread. Each report carries the network type, a
 * connected flag and a reachability flag.
 */
package com.ixtazo.lib.ersdk.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkChangeBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "DreSDK_" + NetworkChangeBroadcastReceiver.class.getSimpleName();

    private NetworkConnectivityChangeListener mListener;

    public NetworkChangeBroadcastReceiver(NetworkConnectivityChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any other action is only logged, and nothing is reported to the listener.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            final ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo currentNetworkInfo = cManager.getActiveNetworkInfo();
            checkCurrentNetworkStatus(currentNetworkInfo);

        } else {
            Log.w(TAG, "could not handle this action: " + intent.getAction());
        }

    }


    private void checkCurrentNetworkStatus(final NetworkInfo currentNetworkInfo) {

        if (currentNetworkInfo != null) {

            final boolean isConnected = currentNetworkInfo.isConnected();
            if (isConnected) {
                // The listener is called from the probe thread rather than the main thread, so
                // implementations must not touch views directly.
                detectActiveInternetConnection(new ActiveInternetConnectionDetectorListener() {
                    @Override
                    public void onInternetConnectionDetected(final boolean hasActiveInternetConnection) {
                        if (mListener != null) mListener.onConnectionChanged(currentNetworkInfo.getType(), true, hasActiveInternetConnection);
                    }
                });

            } else {
                if (mListener != null) mListener.onConnectionChanged(currentNetworkInfo.getType(), false, false);

            }

        } else {
            Log.d(TAG, "No network available!");
            // With no active network there is no type to read, so -999 is passed in its place
            // together with two false flags.
            if (mListener != null) mListener.onConnectionChanged(-999, false, false);

        }

    }

    /**
     * The page counts as reachable only when the response status is 200; any other status or an
     * IOException gives false. The connect timeout is 1500 ms and the read timeout copies it, so
     * one probe can hold its thread for about three seconds.
     */
    private boolean hasActiveInternetConnection() {
        boolean result = false;
        HttpURLConnection urlc = null;

        try {
            urlc = (HttpURLConnection) (new URL("http://www.google.com").openConnection());
            urlc.setRequestProperty("User-Agent", "DreSDK_Connection_Test_UA");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1500);
            urlc.setReadTimeout(urlc.getConnectTimeout());
            urlc.connect();
            int respCode = urlc.getResponseCode();
            result = (respCode == 200);

        } catch (IOException e) {
            Log.e(TAG, "Error checking internet connection", e);
        } finally {
            // Disconnecting in finally releases the connection after both success and failure.
            if (urlc != null) urlc.disconnect();
        }

        return result;
    }


    private void detectActiveInternetConnection(@NonNull final ActiveInternetConnectionDetectorListener listener) {
        // Network I/O cannot run on the main thread, where onReceive runs, so the probe gets its
        // own thread. Each connected broadcast starts a new one.
        new Thread("detectActiveInternetConnection") {
            @Override
            public void run() {
                boolean hasActiveInternetConnection = hasActiveInternetConnection();
                listener.onInternetConnectionDetected(hasActiveInternetConnection);
            }
        }.start();
    }

    private interface ActiveInternetConnectionDetectorListener {
        void onInternetConnectionDetected(final boolean hasActiveInternetConnection);
    }

}
