/*
 * Track, artist and album URI strings and the AlbumImage set, nested under Details.
 */
package mobi.cyralix.jukestarhost.api.model;

public class ExternalLinks {
    public String trackURI = null;
    public String artistURI = null;
    public String albumURI = null;
    public AlbumImage albumImage;
}
