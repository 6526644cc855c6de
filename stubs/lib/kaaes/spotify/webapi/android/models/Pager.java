// Stand-in for the Spotify Web API Android client's Pager: one page of a Web API list (JSON keys).
package kaaes.spotify.webapi.android.models;

import java.util.List;

/**
 * No previous field, unlike the library's Pager, so a page's previous link is not kept when
 * parsed.
 */
public class Pager<T> {
    public String href;
    public List<T> items;
    public int limit;
    public String next;
    public int offset;
    public int total;
}
