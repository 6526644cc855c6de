// Stand-in for the Spotify Web API Android client's PlaylistSimple: an entry of a user's
// playlist list (JSON keys).
package kaaes.spotify.webapi.android.models;

/**
 * Lacks the library's tracks, uri and images.
 */
public class PlaylistSimple {
    public String id;
    public String name;
    public UserPublic owner;
}
