// Stand-in for the Spotify Android player SDK's Error codes (only the ones the app checks).
package com.spotify.sdk.android.player;

public enum Error {
    kSpErrorFailed,
    kSpErrorGeneralPlaybackError
}
