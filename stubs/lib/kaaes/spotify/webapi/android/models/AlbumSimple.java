// Stand-in for the Spotify Web API Android client's AlbumSimple: a track's album (JSON keys).
package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * Holds only images, name and uri; the library's AlbumSimple also has id, href, album_type and
 * more.
 */
public class AlbumSimple {
    public List<Image> images;
    public String name;
    public String uri;
}
