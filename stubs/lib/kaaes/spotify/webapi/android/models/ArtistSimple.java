// Stand-in for the Spotify Web API Android client's ArtistSimple: an artist as listed on a
// track (JSON keys).
package kaaes.spotify.webapi.android.models;

/**
 * Lacks the library's id, href and external_urls.
 */
public class ArtistSimple {
    public String name;
    public String uri;
}
