// Stand-in for the Spotify Android player SDK's Spotify entry point: creates and releases players,
// one per owner, counting the owners that hold one.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class Spotify {

    private static final Map<Object, SpotifyPlayer> players = new HashMap<>();

    /**
     * Builds a player logged in with the config's token (logged out when it is empty). The observer's
     * onInitialized runs on the main looper, after this returns; the connection listeners then get
     * onLoggedIn (or onLoginFailed).
     */
    public static SpotifyPlayer getPlayer(Config config, Object owner, final SpotifyPlayer.InitializationObserver observer) {
        final SpotifyPlayer player = new SpotifyPlayer(config);
        SpotifyPlayer old = players.put(owner, player);
        if (old != null) {
            old.shutdown();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onInitialized(player);
                }
                player.postLoginResult();
            }
        });
        return player;
    }

    /** Releases the owner's player: playback stops and its listeners are dropped. */
    public static void destroyPlayer(Object owner) {
        SpotifyPlayer player = players.remove(owner);
        if (player != null) {
            player.shutdown();
        }
    }

    public static int getReferenceCount() {
        return players.size();
    }
}
