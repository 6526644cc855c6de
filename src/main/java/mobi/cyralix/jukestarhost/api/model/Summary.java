/*
 * Integer counters from a queue response; each keeps its default of 0 when its key is absent.
 */
package mobi.cyralix.jukestarhost.api.model;

public class Summary {
    public Integer currentTrack = 0;
    public Integer queue = 0;
    public Integer playHistory = 0;
    public Integer vetoHistory = 0;
    public Integer guestsInParty = 0;
}
