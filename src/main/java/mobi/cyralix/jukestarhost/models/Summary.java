/*
 * Holds five party counters (current track, queue, play history, veto history and guests), each
 * starting at 0 and exposed only through getters.
 */
package mobi.cyralix.jukestarhost.models;

public class Summary {
    private Integer currentTrack = 0;
    private Integer queue = 0;
    private Integer playHistory = 0;
    private Integer vetoHistory = 0;
    private Integer guestsInParty = 0;

    public Integer getCurrentTrack() {
        return currentTrack;
    }

    public Integer getQueue() {
        return queue;
    }

    public Integer getPlayHistory() {
        return playHistory;
    }

    public Integer getVetoHistory() {
        return vetoHistory;
    }

    public Integer getGuestsInParty() {
        return guestsInParty;
    }
}
