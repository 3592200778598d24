package com.ixtazo.lib.ersdk.network;

/**
 * Told of each change of the network connection.
 */
public interface NetworkConnectivityChangeListener {

    /**
     * @param networkType
     *         The ConnectivityManager network type, -999 with no network.
     * @param connected
     *         true, if the network is connected.
     * @param hasInternet
     *         true, if the internet was reached through it.
     */
    void onConnectionChanged(int networkType, boolean connected, boolean hasInternet);

}
