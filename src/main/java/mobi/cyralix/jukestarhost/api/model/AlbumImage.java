/*
 * Three album image strings by size, filled by Gson from matching keys and null when a key is
 * absent.
 */
package mobi.cyralix.jukestarhost.api.model;

public class AlbumImage {
    public String large = null;
    public String medium = null;
    public String small = null;
}
