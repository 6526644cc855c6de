// Stand-in for the Spotify Android player SDK's Metadata: a snapshot of the previous and current track.
package com.spotify.sdk.android.player;

public class Metadata {
    public final Track prevTrack;
    public final Track currentTrack;

    public Metadata(Track prevTrack, Track currentTrack) {
        this.prevTrack = prevTrack;
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final String uri;
        public final String name;
        public final String artistName;
        public final String albumName;
        public final long durationMs;

        public Track(String uri, String name, String artistName, String albumName, long durationMs) {
            this.uri = uri;
            this.name = name;
            this.artistName = artistName;
            this.albumName = albumName;
            this.durationMs = durationMs;
        }

        @Override
        public String toString() {
            return "Track{" + uri + ", " + name + ", " + durationMs + "ms}";
        }
    }
}
