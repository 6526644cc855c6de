/*
 * Who requested a track and from where, as plain strings; Track.clear resets only URI here.
 */
package mobi.cyralix.jukestarhost.api.model;

public class Request {
    public String requested_at = null;
    public String requestedBy = null;
    public String source = null;
    public String type = null;
    public String URI = null;
}
