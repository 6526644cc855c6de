/*
 * Payload of a queue response: a Summary plus track lists for the current track, the queue, the
 * play history and the veto history. The lists start empty, so a key missing from the JSON leaves
 * an empty list rather than null. The getters return the lists themselves, not copies.
 */
package mobi.cyralix.jukestarhost.api.model;

import java.util.ArrayList;
import java.util.List;

public class Data {
    public Summary summary;
    public List<Track> currentTrack = new ArrayList<Track>();
    public List<Track> queue =  new ArrayList<Track>();
    public List<Track> playHistory = new ArrayList<Track>();
    public List<Track> vetoHistory = new ArrayList<Track>();
    public String updated_at;
    public Integer status;

    public List<Track> getCurrentTrack() {
        return currentTrack;
    }
    public List<Track> getQueue() {
        return queue;
    }
    public List<Track> getPlayHistory() {
        return playHistory;
    }
    public List<Track> getVetoHistory() {
        return vetoHistory;
    }

    public Summary getSummary() {
        return summary;
    }
}
