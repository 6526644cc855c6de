// Stand-in for the Spotify Android player SDK's PlayerEvent (the events this stand-in fires or the app handles).
package com.spotify.sdk.android.player;

public enum PlayerEvent {
    kSpPlaybackNotifyPlay,
    kSpPlaybackNotifyPause,
    kSpPlaybackNotifyTrackChanged,
    kSpPlaybackNotifyTrackDelivered,
    kSpPlaybackNotifyLostPermission
}
