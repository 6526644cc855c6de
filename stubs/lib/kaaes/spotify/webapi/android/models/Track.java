// Stand-in for the Spotify Web API Android client's Track (JSON keys).
package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * Extends nothing here, while the library's Track extends TrackSimple.
 */
public class Track {
    public AlbumSimple album;
    public List<ArtistSimple> artists;
    public Boolean explicit;
    public long duration_ms;
    public String name;
    public Integer popularity;
    public String uri;
}
