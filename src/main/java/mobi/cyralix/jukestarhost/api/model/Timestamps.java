/*
 * Times in a track's lifecycle, kept as unparsed strings and null when the response omits them.
 */
package mobi.cyralix.jukestarhost.api.model;

public class Timestamps {
    public String requested_at = null;
    public String started_playing_at = null;
    public String finish_playing_eta = null;
    public String played_at = null;
    public String voting_outcome_reached_at = null;
    public String updated_at = null;
}
