/*
 * Declares the callbacks a queue screen gets when a track is selected, overruled or force-played.
 */
package mobi.cyralix.jukestarhost;

import mobi.cyralix.jukestarhost.models.Track;

/**
 * The queue list's adapter; it holds only the listener its screens implement.
 */
public class QueueAdapter {

    public interface TrackListener {
        void onTrackSelected(Track track);

        void onTrackOverruled(Track track);

        void onTrackForcePlayed(Track track);
    }
}
