/*
 * Holds the host's Spotify tokens and the user they resolve to, as one shared instance. Logging in
 * stores the tokens, hands the access token to spotifyWebMgr and polls until that manager has
 * loaded the user. Refreshing swaps the refresh token and sets the new access token on the web API
 * in place. A session counts as valid only with both an access token and a loaded user.
 */
package mobi.cyralix.jukestarhost.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.List;

import kaaes.spotify.webapi.android.models.User;
import mobi.cyralix.jukestarhost.ApiCallback;
import mobi.cyralix.jukestarhost.ApiError;
import mobi.cyralix.jukestarhost.CyralixHostApp;
import mobi.cyralix.jukestarhost.api.model.Track;
import mobi.cyralix.jukestarhost.utils.AppLog;
import mobi.cyralix.jukestarhost.utils.ResultCallback;
import mobi.cyralix.jukestarhost.utils.SpotifyTokenSwap;

/**
 * The host's Spotify session: its tokens and user. Logging in hands the access token on to
 * spotifyWebMgr, which loads the user and their playlists; refreshing goes through the token
 * swap.
 */
public class SpotifyAuthManager {
    private static final String TAG = "SpotifyAuthManager";
    private static SpotifyAuthManager instance;

    public User currentUser = null;
    /**
     * The favourites playlist's tracks, which guests are offered as suggestions.
     */
    public List<Track> suggestionTracks;

    private String accessToken = "";
    private String refreshToken = "";

    public static SpotifyAuthManager getInstance() {
        if (instance == null) instance = new SpotifyAuthManager();
        // Rebound on every call to the web manager's processedPlaylistTracks list object.
        instance.suggestionTracks = instance.webManager().processedPlaylistTracks;
        return instance;
    }

    private SpotifyWebManager webManager() {
        return ((CyralixHostApp) CyralixHostApp.getAppContext()).spotifyWebMgr;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean hasValidSession() {
        // Both are needed: a token whose user has not loaded yet, as during login, does not count
        // as a session.
        return !accessToken.equals("") && currentUser != null;
    }

    public boolean isConnected() {
        return hasValidSession();
    }

    public boolean isPremium() {
        // False while no user is loaded.
        return currentUser != null && "premium".equals(currentUser.product);
    }

    public void loginWithAccessToken(String token, ResultCallback<Boolean> callback) {
        loginWithTokens(token, "", callback);
    }

    /**
     * Keeps the tokens and waits for spotifyWebMgr to load the user they belong to; the outcome
     * says whether it did.
     */
    public void loginWithTokens(String access, String refresh, final ResultCallback<Boolean> callback) {
        accessToken = access;
        // A null refresh token is kept as an empty one, which refreshAccessToken treats as having
        // none.
        refreshToken = (refresh != null) ? refresh : "";
        // The user is cleared on both sides, so the poll below succeeds only on a user loaded
        // after this token was set.
        currentUser = null;
        final SpotifyWebManager web = webManager();
        web.spotifyUser = null;
        web.updateAccessToken(access);
        final Handler handler = new Handler(Looper.getMainLooper());
        // Checks every 250 ms. If the 41st check, about ten seconds in, still finds no user, the
        // result is false.
        handler.postDelayed(new Runnable() {
            int checks = 0;

            @Override
            public void run() {
                if (web.spotifyUser != null) {
                    currentUser = web.spotifyUser;
                    AppLog.info(TAG, "Spotify user [" + currentUser.id + "] logged in");
                    callback.onResult(true);
                } else if (++checks > 40) {
                    callback.onResult(false);
                } else {
                    handler.postDelayed(this, 250);
                }
            }
        }, 250);
    }

    /**
     * Swaps the refresh token for a new access token; false when there is none or the swap fails.
     */
    public void refreshAccessToken(final ResultCallback<Boolean> callback) {
        if (refreshToken.equals("")) {
            callback.onResult(false);
            return;
        }
        new SpotifyTokenSwap().swapRefreshToken(refreshToken, new ApiCallback<SpotifyTokenSwap.SwapSuccessResponse>() {
            @Override
            public void onSuccess(SpotifyTokenSwap.SwapSuccessResponse response) {
                accessToken = response.getAccessToken();
                // Only the token changes; the loaded user stays, so hasValidSession stays true.
                webManager().api.setAccessToken(accessToken);
                callback.onResult(true);
            }

            @Override
            public void onError(ApiError error) {
                AppLog.warn(TAG, "Could not refresh the Spotify access token [" + error.getCode() + "]");
                callback.onResult(false);
            }
        });
    }

    public void logout() {
        accessToken = "";
        refreshToken = "";
        currentUser = null;
        // Also clears the web manager's user, which PartyActivity checks before loading the
        // favourites playlist.
        webManager().spotifyUser = null;
    }
}
