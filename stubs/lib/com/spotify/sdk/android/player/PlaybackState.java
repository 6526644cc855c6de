// Stand-in for the Spotify Android player SDK's PlaybackState: a snapshot of the player's play state.
package com.spotify.sdk.android.player;

public class PlaybackState {
    public final boolean isPlaying;
    public final long positionMs;

    public PlaybackState(boolean isPlaying, long positionMs) {
        this.isPlaying = isPlaying;
        this.positionMs = positionMs;
    }

    @Override
    public String toString() {
        return "PlaybackState{isPlaying=" + isPlaying + ", positionMs=" + positionMs + "}";
    }
}
