/*
 * Text fields of a track plus the ExternalLinks object that Track's URI and image getters read
 * through.
 */
package mobi.cyralix.jukestarhost.api.model;

public class Details {
    public String trackTitle = null;
    public String trackArtist = null;
    public String trackAlbum = null;
    public ExternalLinks externalLinks;
}
