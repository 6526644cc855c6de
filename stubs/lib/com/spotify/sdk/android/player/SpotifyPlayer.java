// Stand-in for the Spotify Android player SDK's SpotifyPlayer: a plain playing device that keeps
// real state (track, playing/paused, position on the Android clock, metadata, bitrate, login) and
// fires its callbacks and events on the main looper. Nothing is really streamed or heard.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpotifyPlayer implements Player {

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    /** Duration of a track nobody registered. */
    public static final long DEFAULT_DURATION_MS = 3 * 60 * 1000;

    private static final Map<String, Metadata.Track> registeredTracks = new HashMap<>();

    /**
     * Hook for a run: the metadata the device reports for a uri (name, artist, album, duration).
     * Without it a uri plays as a track named by its uri, lasting DEFAULT_DURATION_MS.
     */
    public static void registerTrack(String uri, String name, String artist, String album, long durationMs) {
        registeredTracks.put(uri, new Metadata.Track(uri, name, artist, album, durationMs));
    }

    private static Metadata.Track trackFor(String uri) {
        Metadata.Track track = registeredTracks.get(uri);
        return track != null ? track : new Metadata.Track(uri, uri, "", "", DEFAULT_DURATION_MS);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<>();
    private final List<NotificationCallback> notificationCallbacks = new ArrayList<>();

    private boolean loggedIn;
    private Connectivity connectivity = Connectivity.OFFLINE;
    private PlaybackBitrate bitrate = PlaybackBitrate.BITRATE_NORMAL;

    private Metadata.Track prevTrack;
    private Metadata.Track currentTrack;
    private boolean playing;
    private long positionAtMark;   // position when the clock mark was taken
    private long markTime;         // SystemClock.uptimeMillis() at the mark

    private final Runnable endOfTrack = new Runnable() {
        @Override
        public void run() {
            if (currentTrack == null || !playing) {
                return;
            }
            positionAtMark = currentTrack.durationMs;
            playing = false;
            fireEvent(PlayerEvent.kSpPlaybackNotifyPause);
            fireEvent(PlayerEvent.kSpPlaybackNotifyTrackDelivered);
        }
    };

    SpotifyPlayer(Config config) {
        loggedIn = config.oauthToken != null && !config.oauthToken.isEmpty();
    }

    // ---- state as read by the app ----

    @Override
    public PlaybackState getPlaybackState() {
        return new PlaybackState(playing, position());
    }

    @Override
    public Metadata getMetadata() {
        return new Metadata(prevTrack, currentTrack);
    }

    private long position() {
        if (currentTrack == null) {
            return 0;
        }
        if (!playing) {
            return positionAtMark;
        }
        long pos = positionAtMark + (SystemClock.uptimeMillis() - markTime);
        return Math.min(pos, currentTrack.durationMs);
    }

    private void mark(long positionMs) {
        positionAtMark = Math.max(0, Math.min(positionMs, currentTrack.durationMs));
        markTime = SystemClock.uptimeMillis();
    }

    private void scheduleEnd() {
        handler.removeCallbacks(endOfTrack);
        if (playing && currentTrack != null) {
            handler.postDelayed(endOfTrack, currentTrack.durationMs - positionAtMark);
        }
    }

    // ---- playback operations ----

    @Override
    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        if (!loggedIn) {
            fail(callback);
            return;
        }
        prevTrack = null;
        // The index is ignored and the uri plays as a single track, whereas the real player starts
        // at that index within a playlist or album context.
        currentTrack = trackFor(uri);
        playing = true;
        mark(positionMs);
        scheduleEnd();
        succeed(callback);
        fireEvent(PlayerEvent.kSpPlaybackNotifyTrackChanged);
        fireEvent(PlayerEvent.kSpPlaybackNotifyPlay);
    }

    @Override
    public void pause(OperationCallback callback) {
        if (playing) {
            mark(position());
            playing = false;
            scheduleEnd();
            succeed(callback);
            fireEvent(PlayerEvent.kSpPlaybackNotifyPause);
        } else {
            succeed(callback);
        }
    }

    @Override
    public void resume(OperationCallback callback) {
        if (!loggedIn) {
            fail(callback);
            return;
        }
        if (!playing && currentTrack != null && positionAtMark < currentTrack.durationMs) {
            playing = true;
            mark(positionAtMark);
            scheduleEnd();
            succeed(callback);
            fireEvent(PlayerEvent.kSpPlaybackNotifyPlay);
        } else {
            succeed(callback);
        }
    }

    @Override
    public void seekToPosition(OperationCallback callback, int positionMs) {
        if (!loggedIn) {
            fail(callback);
            return;
        }
        if (currentTrack != null) {
            mark(positionMs);
            scheduleEnd();
        }
        succeed(callback);
    }

    /** There is no next track in a single-uri context: the current track stops and is cleared. */
    @Override
    public void skipToNext(OperationCallback callback) {
        if (!loggedIn) {
            fail(callback);
            return;
        }
        if (currentTrack == null) {
            succeed(callback);
            return;
        }
        boolean wasPlaying = playing;
        handler.removeCallbacks(endOfTrack);
        prevTrack = currentTrack;
        currentTrack = null;
        playing = false;
        positionAtMark = 0;
        succeed(callback);
        if (wasPlaying) {
            fireEvent(PlayerEvent.kSpPlaybackNotifyPause);
        }
        fireEvent(PlayerEvent.kSpPlaybackNotifyTrackChanged);
    }

    @Override
    public void setPlaybackBitrate(OperationCallback callback, PlaybackBitrate bitrate) {
        // Only stored here, since there is no stream whose quality it could change.
        this.bitrate = bitrate;
        succeed(callback);
    }

    @Override
    public void setConnectivityStatus(OperationCallback callback, Connectivity connectivity) {
        // Only stored here, since nothing depends on it, whereas the real player goes offline or
        // online with it.
        this.connectivity = connectivity;
        succeed(callback);
    }

    // ---- session ----

    @Override
    public void login(String accessToken) {
        // Any non-empty token counts as logged in, whereas the real player checks the token with
        // Spotify's servers, so a bad or expired token fails.
        loggedIn = accessToken != null && !accessToken.isEmpty();
        postLoginResult();
    }

    /** Tells the connection listeners, on the main looper, whether the session is logged in. */
    void postLoginResult() {
        final boolean ok = loggedIn;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionStateCallback c : connectionCallbacks()) {
                    if (ok) {
                        c.onLoggedIn();
                    } else {
                        c.onLoginFailed(Error.kSpErrorFailed);
                    }
                }
            }
        });
    }

    /** Called by Spotify.destroyPlayer: stops playback, logs out and drops the listeners. */
    void shutdown() {
        handler.removeCallbacks(endOfTrack);
        if (playing) {
            mark(position());
            playing = false;
        }
        loggedIn = false;
        connectionCallbacks.clear();
        notificationCallbacks.clear();
    }

    // ---- listeners and delivery on the main looper ----

    @Override
    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        if (!connectionCallbacks.contains(callback)) {
            connectionCallbacks.add(callback);
        }
    }

    @Override
    public void addNotificationCallback(NotificationCallback callback) {
        if (!notificationCallbacks.contains(callback)) {
            notificationCallbacks.add(callback);
        }
    }

    private List<ConnectionStateCallback> connectionCallbacks() {
        return new ArrayList<>(connectionCallbacks);
    }

    private List<NotificationCallback> notificationCallbacks() {
        return new ArrayList<>(notificationCallbacks);
    }

    private void fireEvent(final PlayerEvent event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (NotificationCallback c : notificationCallbacks()) {
                    c.onPlaybackEvent(event);
                }
            }
        });
    }

    private void succeed(final OperationCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    private void fail(final OperationCallback callback) {
        if (callback == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every failure here is reported as kSpErrorFailed, whereas the real player gives
                // the specific error.
                callback.onError(Error.kSpErrorFailed);
            }
        });
    }
}
