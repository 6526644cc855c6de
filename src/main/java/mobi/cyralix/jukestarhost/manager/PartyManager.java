/*
 * Keeps the active party and its current, previous and queued tracks for the playback engine and
 * the party screens. These are built from middlewareMgr data by a Gson round trip into the models
 * types. refreshParty is the only path that replaces the cached tracks: it fetches the queue,
 * copies it when the data is fresh, and broadcasts. Changes sent to the server, such as an
 * overrule or a forced next song, are followed by a delayed refresh. Radio-silence cover, radio
 * join, request-rule saving and party ending each run asynchronous steps and report through
 * ResultCallback.
 */
package mobi.cyralix.jukestarhost.manager;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import mobi.cyralix.jukestarhost.ApiCallback;
import mobi.cyralix.jukestarhost.ApiError;
import mobi.cyralix.jukestarhost.CyralixHostApp;
import mobi.cyralix.jukestarhost.api.HostApi;
import mobi.cyralix.jukestarhost.api.model.RadioBeginListening;
import mobi.cyralix.jukestarhost.models.Party;
import mobi.cyralix.jukestarhost.models.Track;
import mobi.cyralix.jukestarhost.utils.AppLog;
import mobi.cyralix.jukestarhost.utils.ResultCallback;

/**
 * The active party and its queue for the playback engine and the party screens. It works over
 * middlewareMgr's active party and queue, seen as models.Party and models.Track (the same JSON).
 * Queue refreshes broadcast DID_UPDATE_QUEUE (or DID_UPDATE_QUEUE_204_NO_CONTENT when no fresh
 * data came), and the end of a party DID_END_PARTY.
 */
public class PartyManager {
    private static final String TAG = "PartyManager";
    private static PartyManager instance;
    /**
     * Used only to copy api.model objects into models objects through JSON.
     */
    private final Gson gson = new Gson();

    /**
     * The host's parties, as middlewareMgr holds them.
     */
    public List<mobi.cyralix.jukestarhost.api.model.Party> parties = new ArrayList<>();

    /**
     * The radio party the host listens to, while one is joined.
     */
    private Party radioParty;
    private Track currentTrack;
    private Track previousTrack;
    private List<Track> queue = new ArrayList<>();
    /**
     * A standing listener told of every refresh outcome, in addition to the callback passed to a
     * single refreshParty call.
     */
    private ResultCallback<Boolean> resultCallback;

    public static PartyManager getInstance() {
        if (instance == null) instance = new PartyManager();
        // Rebound on every call, so parties always refers to the current hostDetails list object.
        instance.parties = instance.middleware().hostDetails.parties;
        return instance;
    }

    private CyralixHostApp app() {
        return (CyralixHostApp) CyralixHostApp.getAppContext();
    }

    private MiddlewareManager middleware() {
        return app().middlewareMgr;
    }

    private <T> T convert(Object from, Class<T> to) {
        // This works because both classes share JSON field names. Gson drops fields the target
        // lacks and leaves missing ones at their defaults.
        return gson.fromJson(gson.toJson(from), to);
    }

    /**
     * The active party, or null when none is active.
     */
    public Party getParty() {
        MiddlewareManager mw = middleware();
        // A partyID of 0 means no party is active.
        if (mw.getPartyID() == 0) return null;
        // A joined radio party is returned as it was kept, before the host's own list is searched.
        if (radioParty != null && radioParty.getId().equals(mw.getPartyID())) return radioParty;
        for (mobi.cyralix.jukestarhost.api.model.Party p : mw.hostDetails.parties) {
            if (mw.getPartyID().equals(p.getId())) {
                // A new copy is made on each call, so changes to the returned Party are not kept
                // here.
                Party party = convert(p, Party.class);
                // The settings the host has just changed are ahead of the stored list.
                party.setFavouritesPlaylist(mw.getPartyFavouritesPlaylistID());
                party.setRadioSilencePeriod(mw.getPartyRadioSilencePeriod());
                party.parseRequestRules();
                return party;
            }
        }
        // A partyID that is not in hostDetails.parties also gives null.
        return null;
    }

    public Party getCurrentParty() {
        return getParty();
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public String getCurrentSongURI() {
        // Returns an empty string rather than null when there is no current track.
        return (currentTrack != null) ? currentTrack.getSongURI() : "";
    }

    public String getCurrentTrackUri() {
        return getCurrentSongURI();
    }

    public Track getPreviousTrack() {
        return previousTrack;
    }

    public String getPreviousSongURI() {
        return (previousTrack != null) ? previousTrack.getSongURI() : "";
    }

    /**
     * The upcoming songs, head first. The playback engine takes the head off as it plays it.
     */
    public List<Track> getQueue() {
        // The live list is returned. takeOverQueue swaps in a new list instead of clearing this
        // one, so a reference taken earlier keeps the old songs.
        return queue;
    }

    public String getNextSongURI() {
        return queue.isEmpty() ? "" : queue.get(0).getSongURI();
    }

    public String getNextTrackUri() {
        return getNextSongURI();
    }

    /**
     * The server's queue count.
     */
    public Integer getQueueCount() {
        return middleware().getQueueCount();
    }

    public Integer getQueueSize() {
        return getQueueCount();
    }

    public Integer getGuestCount() {
        return middleware().getGuestCount();
    }

    public Integer getListenerCount() {
        Party party = getParty();
        // 0 when no party is active.
        return (party != null) ? party.getActiveRadioListeners() : 0;
    }

    public void setResultCallback(ResultCallback<Boolean> callback) {
        resultCallback = callback;
    }

    /**
     * Fetches the queue and takes it over, then broadcasts the update.
     */
    public void refreshParty(final ResultCallback<Boolean> callback) {
        middleware().mwGetSongQueue(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean fresh) {
                // On a 204 no-content answer the cached tracks stay as they were, but listeners
                // are still told.
                if (fresh) takeOverQueue();
                LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(fresh ? "DID_UPDATE_QUEUE" : "DID_UPDATE_QUEUE_204_NO_CONTENT"));
                // The per-call callback runs before the standing one.
                if (callback != null) callback.onResult(fresh);
                if (resultCallback != null) resultCallback.onResult(fresh);
            }
        });
    }

    private void takeOverQueue() {
        MiddlewareManager mw = middleware();
        // An empty currentTrack in the middleware maps to null here.
        currentTrack = mw.currentTrack.isEmpty() ? null : convert(mw.currentTrack, Track.class);
        // Entry 0 of playHistory is taken as the previous track.
        previousTrack = mw.playHistory.isEmpty() ? null : convert(mw.playHistory.get(0), Track.class);
        List<Track> fresh = new ArrayList<>();
        for (mobi.cyralix.jukestarhost.api.model.Track t : mw.queue) {
            fresh.add(convert(t, Track.class));
        }
        // Assigned whole once it is built, so readers never see a half-filled queue.
        queue = fresh;
    }

    /**
     * Tells the server the party's state and the song it concerns.
     */
    public void updateServerPartyState(String status, Integer songId, Integer position, ResultCallback<Boolean> callback) {
        middleware().mwUpdatePartyStatus(status, songId, callback);
    }

    /**
     * Locks the song in on the server as the one being loaded.
     */
    public void markTrackPlayed(Track track) {
        middleware().mwLockInNextSong(track.getSongID());
    }

    public void overruleTrack(Integer songId) {
        middleware().mwOverruleSong(songId);
        // The overrule is sent first; the refresh one second later picks up the new order.
        refreshSoon();
    }

    /**
     * Moves the queued song to the head of the server's queue, locked in.
     */
    public void forcePlayNext(Integer songId) {
        middleware().mwLockInNextSong(songId);
        refreshSoon();
    }

    /**
     * Refreshes once the change just sent has had a moment to reach the server.
     */
    private void refreshSoon() {
        // Posted on the main looper, so the refresh and its broadcast run on the UI thread
        // wherever this was called from.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshParty(null);
            }
        }, 1000);
    }

    /**
     * Covers radio silence: checks random songs of the favourites playlist against what the party
     * played recently, forces a suitable one into the queue and refreshes it. The outcome is
     * false when no song could be added.
     */
    public void requestNextSong(final ResultCallback<Boolean> callback) {
        final MiddlewareManager mw = middleware();
        // Asks for up to ten candidates. An empty string means none could be chosen.
        String candidates = app().spotifyWebMgr.chooseRandomSongsFromFavouritesPlaylist(10);
        if (candidates.equals("")) {
            callback.onResult(false);
            return;
        }
        // Cleared first, so a status left over from an earlier cover is not read as this one's.
        mw.setRadioSilenceCoverStatus("");
        mw.mwFindRadioSilenceCandidates(candidates, app());
        final Handler handler = new Handler(Looper.getMainLooper());
        // Polls the status every 250 ms. chosen forces the song and moves the status to forcing.
        // queued hands the callback to refreshParty. unavailable reports false at once.
        handler.postDelayed(new Runnable() {
            int checks = 0;

            @Override
            public void run() {
                String status = mw.getRadioSilenceCoverStatus();
                if (status.equals("chosen")) {
                    mw.mwForcePlay(app().spotifyWebMgr.getSongFromPlaylistByURI(mw.getRadioSilenceSongOption()), app());
                    mw.setRadioSilenceCoverStatus("forcing");
                } else if (status.equals("queued")) {
                    AppLog.info(TAG, "Radio silence cover song queued");
                    refreshParty(callback);
                    return;
                } else if (status.equals("unavailable") || ++checks > 40) {
                    callback.onResult(false);
                    return;
                }
                handler.postDelayed(this, 250);
            }
        }, 250);
    }

    /**
     * Joins the radio party through the server and makes it the active party, with its queue
     * fetched; the outcome says whether it worked.
     */
    public void joinRadio(Integer partyId, String partyDataToken, final ResultCallback<Boolean> callback) {
        final MiddlewareManager mw = middleware();
        new HostApi().beginListeningToRadio(mw.getHostAPIKey(), partyId, partyDataToken, new ApiCallback<RadioBeginListening>() {
            @Override
            public void onSuccess(RadioBeginListening response) {
                radioParty = response.getParty();
                // The old party is ended in the middleware before its ID, name and guest token are
                // replaced with the radio party's.
                mw.endParty();
                mw.partyID = radioParty.getId();
                mw.partyName = radioParty.getPartyName();
                mw.partyGuestToken = radioParty.getPartyDataToken();
                // The callback gets the queue refresh's outcome, so false here can also mean the
                // join worked but no fresh queue came.
                refreshParty(callback);
            }

            @Override
            public void onError(ApiError error) {
                AppLog.warn(TAG, "Could not join radio party [" + error.getCode() + "]: " + error.getApiErrorMessage());
                callback.onResult(false);
            }
        });
    }

    /**
     * Saves the party's request rules through the party data update, one labelled piece at a
     * time, then reloads the host's parties so the active party reads them back. The outcome
     * says whether every piece was taken.
     */
    public void updateLabsSettings(String bannedArtists, boolean banExplicit, boolean vetoPlaying, boolean suggestionsOnly, ResultCallback<Boolean> callback) {
        // Both flags give noExplicit,suggestionsOnly. Only one flag gives just its own name, and
        // neither gives an empty string.
        String rules = (banExplicit ? "noExplicit" : "") + (banExplicit && suggestionsOnly ? "," : "") + (suggestionsOnly ? "suggestionsOnly" : "");
        // Each row is a party data key and its value, saved in this order.
        String[][] settings = {{"request_rules", rules}, {"request_rules_ban_artists", bannedArtists}, {"allow_veto_playing_song", vetoPlaying ? "1" : "0"}};
        saveLabsSetting(settings, 0, callback);
    }

    private void saveLabsSetting(final String[][] settings, final int index, final ResultCallback<Boolean> callback) {
        // After the last piece, true is reported straight after the reload of the host's parties
        // is requested.
        if (index == settings.length) {
            middleware().mwGetHostsParties(false, app());
            callback.onResult(true);
            return;
        }
        middleware().mwUpdatePartyData(settings[index][0], settings[index][1], new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean saved) {
                if (saved) {
                    // Each save starts only after the one before it succeeded. The first failure
                    // stops the chain and reports false, and the pieces saved before it stay
                    // saved.
                    saveLabsSetting(settings, index + 1, callback);
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    /**
     * Forgets the ended party here and in middlewareMgr, then broadcasts DID_END_PARTY.
     */
    public void markPartyEnded() {
        // Cleared before the broadcast, so receivers of DID_END_PARTY find no tracks and an empty
        // queue here.
        middleware().endParty();
        radioParty = null;
        currentTrack = null;
        previousTrack = null;
        queue = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("DID_END_PARTY"));
    }
}
