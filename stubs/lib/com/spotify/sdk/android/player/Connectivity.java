// Stand-in for the Spotify Android player SDK's Connectivity: the network status handed to the player.
package com.spotify.sdk.android.player;

import android.net.ConnectivityManager;

public enum Connectivity {
    OFFLINE,
    MOBILE,
    WIRELESS;

    /** Maps an android.net.ConnectivityManager network type. */
    public static Connectivity fromNetworkType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return WIRELESS;
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            default:
                return OFFLINE;
        }
    }
}
