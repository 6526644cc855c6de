// Stand-in for the Spotify Android player SDK's PlaybackBitrate.
package com.spotify.sdk.android.player;

public enum PlaybackBitrate {
    BITRATE_LOW,
    BITRATE_NORMAL,
    BITRATE_HIGH
}
