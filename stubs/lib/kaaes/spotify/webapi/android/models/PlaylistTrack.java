// Stand-in for the Spotify Web API Android client's PlaylistTrack: an entry of a playlist's
// track list (JSON keys).
package kaaes.spotify.webapi.android.models;

/**
 * Lacks the library's added_at, added_by and is_local.
 */
public class PlaylistTrack {
    public Track track;
}
