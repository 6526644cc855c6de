// Stand-in for the Spotify Web API Android client's Image: an album cover (JSON keys).
package kaaes.spotify.webapi.android.models;

/**
 * Lacks the library's width and height.
 */
public class Image {
    public String url;
}
