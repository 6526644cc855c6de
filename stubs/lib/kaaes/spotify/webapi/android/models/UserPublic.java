// Stand-in for the Spotify Web API Android client's UserPublic: a user as seen by others,
// e.g. a playlist's owner (JSON keys).
package kaaes.spotify.webapi.android.models;

/**
 * Lacks the library's images, followers and uri.
 */
public class UserPublic {
    public String display_name;
    public String id;
}
