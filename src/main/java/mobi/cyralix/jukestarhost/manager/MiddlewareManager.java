/*
 * Holds the host app's whole session with the jukebox middleware: the logged-in host account, the
 * active party's ID and tokens, the latest song-queue snapshot and the radio-silence settings, all
 * kept in public mutable fields that callers read directly. The mw-prefixed methods each build a
 * HostApi or QueueApi request and, from its callback, write the response back into those fields,
 * often moving connectionStatus through strings such as "Connecting", "LoggedIn", "LoggedInParty"
 * and "LoggedOut". Host-side party writes need partyHostToken, which only setActiveParty or a
 * successful mwRegisterNewParty fills, so a party has to be chosen before they do anything. A
 * ten-entry log of recent call timestamps backs a flood check that lets several methods skip their
 * request when calls arrive too quickly.
 */
package mobi.cyralix.jukestarhost.manager;

import android.content.Context;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import mobi.cyralix.jukestarhost.ApiCallback;
import mobi.cyralix.jukestarhost.ApiError;
import mobi.cyralix.jukestarhost.R;
import mobi.cyralix.jukestarhost.api.HostApi;
import mobi.cyralix.jukestarhost.api.QueueApi;
import mobi.cyralix.jukestarhost.api.model.General;
import mobi.cyralix.jukestarhost.api.model.GeneralResult;
import mobi.cyralix.jukestarhost.api.model.HostLoggedIn;
import mobi.cyralix.jukestarhost.api.model.Party;
import mobi.cyralix.jukestarhost.api.model.PartyRegistered;
import mobi.cyralix.jukestarhost.api.model.PartyUpdated;
import mobi.cyralix.jukestarhost.api.model.Queue;
import mobi.cyralix.jukestarhost.api.model.ResultsParties;
import mobi.cyralix.jukestarhost.api.model.Summary;
import mobi.cyralix.jukestarhost.api.model.Track;
import mobi.cyralix.jukestarhost.utils.ResultCallback;

/**
 * One instance owns all of this state. Nothing in the class is synchronized, so fields written
 * inside API callbacks and fields read by callers share no locking.
 */
public class MiddlewareManager {

    /**
     * Data object to hold the app's interaction with the middleware
     */

    // Log filter
    private static final String LOG_FILTER = "MiddlewareMgr";
    // Middleware data
    public Queue rawSongQueue;
    /**
     * Replaced only when a fetched queue reports a current track, so it keeps the previous track
     * when the server sends none. It starts as an empty Track, never null.
     */
    public Track currentTrack;
    // Global settings for the middleware
    public String connectionStatus;

    // Middleware Calls tracking - sliding window of calls
    public static final long callThreshold = 500;  // this is the time before call is no longer relevant
    /**
     * Oldest call first, newest last. logNewMWAttempt keeps it at ten entries or fewer, and
     * checkForMWIssues reads it from the end backwards.
     */
    ArrayList<MWCall> recentMWCalls;
    // Holding current song queue to maintain sequential logic
    public List<Track> queue;
    /**
     * Each successful mwGetSongQueue replaces this list and vetoHistory wholesale. endParty resets
     * both to empty lists.
     */
    public List<Track> playHistory;
    public List<Track> vetoHistory;
    // Party's favourites playlist data
    public List<Track> favouritesPlaylist;

    // Current party/account state
    public Summary summary; // queue & guest counts
    /**
     * Used only to raise the notification shown when no radio-silence candidate is found.
     */
    public NotificationManager notificationMgr;
    public HostLoggedIn hostDetails;
    /**
     * Zero means no active party. mwGetSongQueue and mwForceQueueDistribution refuse to run when
     * this is 0 or null.
     */
    public Integer partyID;
    public String partyName;
    public String partyPassword;
    /**
     * An empty string blocks mwUpdatePartyStatus, mwOverruleSong, mwLockInNextSong and
     * mwUpdatePartyData. mwForcePlay and mwForceQueueDistribution send it without checking.
     */
    public String partyHostToken;
    /**
     * Sent with the queue read in mwGetSongQueue, which uses this token rather than the host
     * token.
     */
    public String partyGuestToken;
    public String partyFavouritesPlaylistID;
    public String partyFavouritedPlaylistID;
    /**
     * Holds -1 until a party is activated or mwUpdateParty succeeds.
     */
    public Integer partyRadioSilencePeriod;
    /**
     * Holds one song ID taken from the server's comma-separated candidate list. Each candidate
     * search clears it first.
     */
    public String radioSilenceSongOption;
    /**
     * The methods here set it to "chosen", "unavailable" or "queued"; setRadioSilenceCoverStatus
     * lets callers set it too.
     */
    public String radioSilenceCoverStatus;

    /**
     * Gives every reference field a non-null start value, so isEmpty checks, getters and
     * checkSongQueueID can run before any login or fetch.
     */
    public MiddlewareManager() {
        JLLog.d("MiddlwareMgr", "Constructing class...");

        // Individual party details
        partyID = 0;
        partyName = "";
        partyHostToken = "";
        partyGuestToken = "";
        partyPassword = "";
        partyFavouritesPlaylistID = "";
        partyFavouritedPlaylistID = "";
        partyRadioSilencePeriod = -1;
        radioSilenceSongOption = "";
        radioSilenceCoverStatus = "";

        // Host's account
        hostDetails = new HostLoggedIn();

        // Queue data, empty until retrieved
        summary = new Summary();
        rawSongQueue = new Queue();
        currentTrack = new Track();
        queue = new ArrayList<>();
        playHistory = new ArrayList<>();
        vetoHistory = new ArrayList<>();
        favouritesPlaylist = new ArrayList<>();
        // The same status a failed login, registration or party fetch sets again.
        connectionStatus = "LoggedOut";
        notificationMgr = new NotificationManager();

        // Calls to middleware tracking
        recentMWCalls = new ArrayList<>();
    }

    // Getters & Setters

    public Integer getPartyID() { return partyID; }
    /**
     * These read through hostDetails, so they reflect whichever account object the last login,
     * registration or logoutHost stored.
     */
    public String getHostUserName() { return hostDetails.name; }
    public String getHostEmail() { return hostDetails.email; }
    public String getPartyName() { return partyName; }
    public String getPartyPassword() { return partyPassword; }
    public String getHostAPIKey() { return hostDetails.api_key; }
    public Integer getPartyRadioSilencePeriod() { return partyRadioSilencePeriod; }
    public String getHostLocation() { return hostDetails.location; }
    public List getHostPartiesAll() { return hostDetails.parties; }
    public String getRadioSilenceSongOption() { return radioSilenceSongOption; }
    public void setRadioSilenceSongOption(String option) { this.radioSilenceSongOption = option; }
    public String getRadioSilenceCoverStatus() { return radioSilenceCoverStatus; }
    public void setRadioSilenceCoverStatus(String status) { this.radioSilenceCoverStatus = status; }

    /**
     * Gets host's recently created parties out of larger list of all parties
     * @return List of parties that are enabled and not closed, plus permanent parties
     */
    public List getHostPartiesRecent() {
        // A new list is built on every call, so filtering never changes hostDetails.parties.
        List<Party> tmpParties = new ArrayList<Party>();
        Party tmpParty;

        if (hostDetails.parties != null) {
            for (int i = 0; i < hostDetails.parties.size(); i++) {
                tmpParty = hostDetails.parties.get(i);

                // Only show if enabled and status is neither -1 nor 5
                if ((tmpParty.getStatus() != -1 && tmpParty.getStatus() != 5) && tmpParty.getEnabled() == 1) {
                    tmpParties.add(tmpParty);
                } else if (tmpParty.getEnabled() == -1) {
                    tmpParties.add(tmpParty);
                    JLLog.i(LOG_FILTER, "Party [" + tmpParty.getPartyName() + "] is included because it is a permanent party.");
                } else {
                    JLLog.d(LOG_FILTER, "Party [" + tmpParty.getPartyName() + "] is not going to be listed because: status[" + tmpParty.getStatus() + "] enabled[" + tmpParty.getEnabled() + "]");
                }
            }
        }

        return tmpParties;
    }

    /**
     * A null summary reads as zero guests. Otherwise the value comes from the Summary that the
     * last successful queue fetch stored.
     */
    public Integer getGuestCount() {
        if (summary == null) {
            return 0;
        }
        return summary.guestsInParty;
    }

    public Integer getQueueCount() {
        // A missing summary reads as an empty queue, as for the guest count.
        if (summary == null) {
            return 0;
        }
        return summary.queue;
    }

    public String getNextSongURI() {
        String nextSongURI = "";
        // The gate uses the server's summary count, not queue.size(). queue.get(0) therefore
        // relies on both being set together, as mwGetSongQueue does in one callback.
        if (getQueueCount() > 0) {
            nextSongURI = queue.get(0).getSongURI();
        } else {
            JLLog.i(LOG_FILTER, "Tried to get next song URI but there isn't one");
        }
        return nextSongURI;
    }

    // Get the connection status
    public String getConnectionStatus(){
        return connectionStatus;
    }

    public String getPartyFavouritesPlaylistID() { return partyFavouritesPlaylistID; }
    public String getPartyFavouritedPlaylistID() { return partyFavouritedPlaylistID; }

    // Middleware Actions : compound methods of REST API calls ==========================================

    // Setting the connection status
    public void setConnectionStatus(String status) {
        connectionStatus = status;
    }

    public void setPartyFavouritesPlaylistID(String playlistID) { this.partyFavouritesPlaylistID = playlistID; }
    public void setPartyFavouritedPlaylistID(String playlistID) { this.partyFavouritedPlaylistID = playlistID; }
    public void setPartyRadioSilencePeriod(Integer period) { this.partyRadioSilencePeriod = period; }

    /**
     * Builds one-based display lines such as "1. " followed by the track's artist and title. An
     * empty queue yields the single placeholder line instead of an empty list.
     */
    public ArrayList<String> getQueueTrackList(){
        ArrayList<String> tmpTrackList = new ArrayList<String>();

        List<Track> tmpQueue;

        if (!queue.isEmpty()){
            tmpQueue = queue;
            int size = tmpQueue.size();
            for (int i = 0; i < size; i++) {
                tmpTrackList.add((i+1) + ". " + tmpQueue.get(i).getArtistAndTitle());
            }
        } else {
            tmpTrackList.add("Nothing queued...");
        }
        return tmpTrackList;
    }

    // Class to hold the time of a middleware call and its type
    public class MWCall {
        Long timestamp;
        String callType;

        public MWCall(String cType) {
            this.timestamp = System.currentTimeMillis();
            this.callType = cType;
        }

        public Long getTimestamp() {
            return timestamp;
        }

        public String getCallType() { return callType; }

    }

    // Getting the details of all recent MW calls
    public String getRecentMWCalls(){
        String arrayPrint = "";
        Long timestampPoint = System.currentTimeMillis();

        for (int i = 0; i < recentMWCalls.size(); i++){
            Long tmpTime = recentMWCalls.get(i).getTimestamp() - timestampPoint;
            arrayPrint += ("{" + tmpTime + ": " + recentMWCalls.get(i).getCallType() + "}");
        }

        return arrayPrint;
    }

    // Choosing and making active a party from host's list of parties
    public Boolean setActiveParty(Integer pID) {
        Boolean isSet = false;

        if (hostDetails.parties != null) {
            Party tmpParty = null;
            Iterator i = hostDetails.parties.iterator();
            // The loop stops at the first party whose ID matches, so a duplicate ID later in the
            // list is never used.
            while (i.hasNext() && isSet == false) {
                tmpParty = (Party) i.next();
                // Objects.equals compares the boxed Integer values and accepts nulls. == on
                // Integer would compare identity, which fails for values outside the small-integer
                // cache.
                if (Objects.equals(tmpParty.getId(), pID)) {
                    partyID = tmpParty.getId();
                    partyName = tmpParty.getPartyName();
                    partyHostToken = tmpParty.getHostToken();
                    partyGuestToken = tmpParty.getGuestToken();
                    partyPassword = tmpParty.getPartyPassword();
                    partyFavouritesPlaylistID = tmpParty.getFavourites_playlist();
                    partyFavouritedPlaylistID = tmpParty.getFavouritedPlaylist();
                    partyRadioSilencePeriod = tmpParty.getRadioSilencePeriod();
                    isSet = true;
                }
            }
        }

        return isSet;
    }

    // Update tracker of recent MW calls
    public void logNewMWAttempt(String cType){
        MWCall newCall = new MWCall(cType);
        Integer length = recentMWCalls.size();

        if (length >= 10) {
            // Removing index 0 shifts the rest down, keeping the list ordered oldest to newest.
            recentMWCalls.remove(0);
        }
        recentMWCalls.add(newCall);
    }

    // Check the recentCalls array of commands to see if there is an issue
    public Boolean checkForMWIssues(){

        Integer length = recentMWCalls.size();
        Boolean isIssue = false;

        // Needs nine or ten entries. With eight or fewer it always answers false, so the first
        // calls of a session are never blocked.
        if (length > 8) {
            Long timestampThreshold = System.currentTimeMillis() - callThreshold;
            Integer thresholdCount = 0;
            Integer arraySearchThreshold = 3; // how far back to go in the array to find stuff

            // Walks from the newest entry down to index 4 and stops at the first call older than
            // the window. With ten entries that is indices 9 to 4, six calls at most; with nine,
            // indices 8 to 4, five at most.
            for (int i = length - 1; i > arraySearchThreshold; i--) {
                if (recentMWCalls.get(i).getTimestamp() > timestampThreshold) { // a value from within the threshold found
                    thresholdCount++;
                } else { // no values within the threshold result found
                    break;
                }
            }

            // Example: if the five newest of nine entries all fall within 500 ms, thresholdCount
            // reaches 5 and this returns true. If the third-newest is older, the count stops at 2.
            if (thresholdCount > 4) { // 5 calls within 500msec is suspicious
                JLLog.w(LOG_FILTER, "App is flooding MW with too many calls[" + thresholdCount + "] within thresholdTime[" + callThreshold + "]. Array: " + getRecentMWCalls());
                isIssue = true;
            }
        }

        return isIssue;
    }

    /**
     * Clears the party identity, tokens and queue data, but leaves the playlist IDs, radio-silence
     * period, summary and favourites list as they were. Always returns true.
     */
    public Boolean endParty() {
        Boolean isEnded = false;

        // Zeroing the ID and emptying the host token makes the guarded mw methods refuse further
        // party calls until another party is set.
        partyID = 0;
        partyName = "";
        partyHostToken = "";
        partyGuestToken = "";
        partyPassword = "";

        rawSongQueue = new Queue();
        currentTrack = new Track();
        queue = new ArrayList<>();
        playHistory = new ArrayList<>();
        vetoHistory = new ArrayList<>();

        isEnded = true;

        return isEnded;
    }

    // Forgetting all the data to do with all hosters' user details
    public Boolean logoutHost() {
        Boolean isLoggedOut = false;

        hostDetails = new HostLoggedIn();

        isLoggedOut = true;

        return isLoggedOut;
    }

    /**
     * Search the list of songs for a match on songQueueID
     * @return Title of the song if found, otherwise "not found" string
     */

    public String checkSongQueueID(Integer IDtoSearch) {
        String songTitle = "not found";
        Track tmpTrack;

        // The playing track is checked first and reported with a "currTrack: " prefix. Only then
        // is the queue searched in order, and the first track with an equal song ID wins.
        if (!Objects.equals(currentTrack.getSongID(), IDtoSearch)) {
            Iterator i = queue.iterator();
            while (i.hasNext()) {
                tmpTrack = (Track) i.next();

                if (Objects.equals(tmpTrack.getSongID(), IDtoSearch)) { // search through the queue
                    return tmpTrack.getTitle();
                }
            }
        } else {
            return "currTrack: " + currentTrack.getTitle();
        }

        return songTitle;
    }



    /**
     * Logging into existing host account
     */
    public void mwHostLogin(String email, String password, final Context mcontext) {
        setConnectionStatus("Connecting");

        logNewMWAttempt("hostLogin");

        HostApi hostAPI = new HostApi();
        hostAPI.hostLogin(email, password, new ApiCallback<HostLoggedIn>() {
            @Override
            public void onSuccess(HostLoggedIn response) {
                JLLog.d(LOG_FILTER, "Host has logged in successfully. Message: " + response.getMessage());
                hostDetails = response;
                setConnectionStatus("LoggedIn");
            }

            @Override
            public void onError(ApiError error) {
                JLLog.i(LOG_FILTER, "Failed logging in host [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                setConnectionStatus("LoggedOut");
                // The context captured at call time is used when the callback fires, so it must
                // still be usable for a Toast then.
                Toast.makeText(mcontext, error.getApiErrorMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Logging into existing host account after reseting their password
     */
    public void mwHostResetPassword(String email, String password, String oldKey, final Context mcontext) {
        // Same status flow as mwHostLogin; on success the returned account replaces hostDetails
        // just as a login would.
        setConnectionStatus("Connecting");

        logNewMWAttempt("hostResetPassword");

        HostApi hostAPI = new HostApi();
        hostAPI.hostResetPassword(email, password, oldKey, new ApiCallback<HostLoggedIn>() {
            @Override
            public void onSuccess(HostLoggedIn response) {
                JLLog.d(LOG_FILTER, "Host has reset password and logged in successfully. Message: " + response.getMessage());
                hostDetails = response;
                setConnectionStatus("LoggedIn");
            }

            @Override
            public void onError(ApiError error) {
                JLLog.i(LOG_FILTER, "Failed resetting password for host [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                setConnectionStatus("LoggedOut");
                Toast.makeText(mcontext, error.getApiErrorMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    public void mwHostForgotPassword(String email, final Context mcontext) {
        // Here the flood check comes before logging, so a blocked request leaves no entry and
        // shows nothing to the user.
        if (!checkForMWIssues()){
            logNewMWAttempt("forgotPassword");
            HostApi hostAPI = new HostApi();
            hostAPI.hostForgotPassword(email, new ApiCallback<General>() {
                @Override
                public void onSuccess(General response) {
                    JLLog.d(LOG_FILTER, "Password reset email has been sent");
                    Toast.makeText(mcontext, response.getMessage(),Toast.LENGTH_LONG).show();
                }

                @Override
                public void onError(ApiError error) {
                    JLLog.i(LOG_FILTER, "Failed to trigger forgotten password [" + error.getCode() + "]: " + error.getError() + ".");
                    Toast.makeText(mcontext, error.getApiErrorMessage(),Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Registering new host account
     */
    public void mwRegisterNewHost(String hostName, String email, String password, final Context mcontext) {
        // On success the new account is stored and the session marked "LoggedIn" before the status
        // update is sent.
        setConnectionStatus("Connecting");

        logNewMWAttempt("registerHost");

        HostApi hostAPI = new HostApi();
        hostAPI.hostRegister(hostName, email, password, new ApiCallback<HostLoggedIn>() {
            @Override
            public void onSuccess(HostLoggedIn response) {
                JLLog.d(LOG_FILTER, "Host has registered successfully. Message: " + response.getMessage());
                hostDetails = response;
                setConnectionStatus("LoggedIn");
                // This sends nothing unless a party host token is already set; otherwise
                // mwUpdatePartyStatus only logs.
                mwUpdatePartyStatus("stopped", 0);
            }

            @Override
            public void onError(ApiError error) {
                JLLog.i(LOG_FILTER, "Failed registering a new host [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                setConnectionStatus("LoggedOut");
                Toast.makeText(mcontext, error.getApiErrorMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    public void mwLoginFBHost(String fbID, String fbAuthToken, String fbEmail, final Context mcontext) {
        setConnectionStatus("Connecting");

        // Recorded in the call log under the same "registerHost" label as a normal registration.
        logNewMWAttempt("registerHost");

        HostApi hostAPI = new HostApi();
        hostAPI.hostFBLogin(fbID, fbAuthToken, fbEmail, new ApiCallback<HostLoggedIn>() {
            @Override
            public void onSuccess(HostLoggedIn response) {
                JLLog.d(LOG_FILTER, "Host has registered successfully. Message: " + response.getMessage());
                hostDetails = response;
                setConnectionStatus("LoggedIn");
                mwUpdatePartyStatus("stopped", 0);
            }

            @Override
            public void onError(ApiError error) {
                JLLog.i(LOG_FILTER, "Failed registering a new host [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                setConnectionStatus("LoggedOut");
                Toast.makeText(mcontext, error.getApiErrorMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Retrieve the host's parties
     */
    public void mwGetHostsParties(final Boolean runOnRegistered, final Context mcontext) {

        // Replaces the host's party list, which setActiveParty and getHostPartiesRecent read.
        // runOnRegistered makes the success path also report the party as "stopped".
        logNewMWAttempt("getParties");

        HostApi hostAPI = new HostApi();
        hostAPI.getHostsParties(hostDetails.getAPIKey(), new ApiCallback<ResultsParties>() {
            @Override
            public void onSuccess(ResultsParties response) {
                JLLog.d(LOG_FILTER, "Host's parties have been successfully received" + "Host has logged in successfully.");
                // The whole list is replaced, not merged, so a party missing from the response
                // disappears locally.
                hostDetails.parties = response.results;
                if (runOnRegistered) {
                    mwUpdatePartyStatus("stopped", 0);
                }
            }

            @Override
            public void onError(ApiError error) {
                JLLog.i(LOG_FILTER, "Failed to retrieve host's parties [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                // Any failure here sets "LoggedOut", even when this runs as the follow-up to a
                // party registration or update.
                setConnectionStatus("LoggedOut");
                Toast.makeText(mcontext, error.getApiErrorMessage(),Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Registering a new party
     */
    public void mwRegisterNewParty(String name, String password, String latitude, String longitude, final Context mcontext) {
        // Registers a party under the host's API key. Status goes "RegisteringParty", then
        // "LoggedInParty" on success or back to "LoggedIn" on failure.
        setConnectionStatus("RegisteringParty");

        logNewMWAttempt("registerParty");
        HostApi hostAPI = new HostApi();
        hostAPI.partyRegister(hostDetails.getAPIKey(), name, password, latitude, longitude,
                new ApiCallback<PartyRegistered>() {
                    @Override
                    public void onSuccess(PartyRegistered response) {
                        JLLog.d(LOG_FILTER, "Party [" + response.getPartyID() + "] has been registered successfully. Message: " + response.getMessage());
                        setConnectionStatus("LoggedInParty");
                        // The ID and both tokens are stored before the party list is refreshed.
                        // The refresh's "stopped" update then passes the host-token check and
                        // targets this new party.
                        partyID = response.getPartyID();
                        partyHostToken = response.getPartyHostToken();
                        partyGuestToken = response.getPartyGuestToken();
                        // name and password come from the enclosing call; the inner class can read
                        // them because they are effectively final.
                        partyName = name;
                        partyPassword = password;
                        // Passing true makes the refresh send the "stopped" status once the new
                        // list arrives.
                        mwGetHostsParties(true, mcontext);
                    }

                    @Override
                    public void onError(ApiError error) {
                        JLLog.i(LOG_FILTER, "Failed registering a new party [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                        setConnectionStatus("LoggedIn");
                        Toast.makeText(mcontext, error.getApiErrorMessage(),Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Update DB with status of the party and/or currently playing song
     */
    public void mwUpdatePartyStatus(String newStatus, Integer thisSongID) {
        // Same update with no result callback.
        mwUpdatePartyStatus(newStatus, thisSongID, null);
    }

    /**
     * As above; done, when given, hears whether the server took the update.
     */
    public void mwUpdatePartyStatus(String newStatus, Integer thisSongID, final ResultCallback<Boolean> done) {
        // A null song ID is sent as "0", which is also what the login and registration paths pass
        // explicitly.
        if (thisSongID == null) {
            thisSongID = 0;
        }

        // Without a host token there is no party to update, so control skips to the final false
        // report.
        if (!partyHostToken.isEmpty()) {
            JLLog.i(LOG_FILTER, "Attempting to update party[" + partyID.toString() + "] to status[" + newStatus + "] and this affects songQueueID[" + thisSongID.toString() + "] which is song[" + checkSongQueueID(thisSongID) + "]");
            // This attempt is logged before the flood check, so it counts toward the five needed
            // to trip it.
            logNewMWAttempt("updateStatus");
            if(!checkForMWIssues()) {

                HostApi hostAPI = new HostApi();
                hostAPI.updateSongStatus(hostDetails.getAPIKey(), partyID, partyHostToken, "status", newStatus, thisSongID.toString(),
                        new ApiCallback<PartyUpdated>() {
                            @Override
                            public void onSuccess(PartyUpdated response) {
                                JLLog.d(LOG_FILTER, "Party status & song updated successfully. Message: " + response.getMessage() + ". Song: " + response.getSong());
                                if (done != null) done.onResult(true);
                            }

                            @Override
                        public void onError(ApiError error) {
                            JLLog.w(LOG_FILTER, "Failed updating middleware [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                                // Error code "err91" means the API key expired. logoutHost drops
                                // the account but keeps the party fields.
                                if (error.getApiErrorCode().equals("err91")) {
                                    JLLog.w(LOG_FILTER, "Host's API Key has expired, forcing a log out!");
                                    logoutHost();
                                }
                                if (done != null) done.onResult(false);
                            }
                        });
                // Returning here stops the fallback below, so done hears exactly one result, and
                // for this path only from the callback.
                return;
            }
        } else {
            JLLog.d(LOG_FILTER, "Cannot update party because partyHostToken is empty");
        }
        // Reached when the token is empty or the flood check blocked the call; both report false.
        if (done != null) done.onResult(false);
    }

    /**
     * Update DB with enforcing status of the overruled song
     */
    public void mwOverruleSong(Integer songIDtoOverrule) {
        // Null becomes 0, as in mwUpdatePartyStatus, so the log line and request always carry a
        // number.
        if (songIDtoOverrule == null) {
            songIDtoOverrule = 0;
        }

        if (!partyHostToken.isEmpty()) {
            JLLog.i(LOG_FILTER, "Attempting to update party[" + partyID.toString() + "] to overrule songQueueID[" + songIDtoOverrule.toString() + "] which is song[" + checkSongQueueID(songIDtoOverrule) + "]");
            logNewMWAttempt("overruleSong");
            if(!checkForMWIssues()) {

                HostApi hostAPI = new HostApi();
                // Uses the same update endpoint with type "overrule", sending the song ID as both
                // the new value and the affected song. Results are only logged.
                hostAPI.updateSongStatus(hostDetails.getAPIKey(), partyID, partyHostToken, "overrule", songIDtoOverrule.toString(), songIDtoOverrule.toString(),
                        new ApiCallback<PartyUpdated>() {
                            @Override
                            public void onSuccess(PartyUpdated response) {
                                JLLog.d(LOG_FILTER, "Song updated successfully. Message: " + response.getMessage() + ". Song: " + response.getSong());
                            }

                            @Override
                            public void onError(ApiError error) {
                                JLLog.w(LOG_FILTER, "Failed updating middleware [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                            }
                        });
            }
        } else {
            JLLog.d(LOG_FILTER, "Cannot update party because partyHostToken is empty");
        }

    }

    /**
     * Check whether list of songs has a song that can be played to cover radio silence
     */
    public void mwFindRadioSilenceCandidates(String candidatesIDList, final Context mcontext) {
        // Cleared before anything else, so an empty list, a blocked call or a failed request all
        // leave no stale choice behind.
        radioSilenceSongOption = "";
        // Passed as null, so the request carries no minutes value of its own.
        Integer numMinsType = null;

        if (!candidatesIDList.equals("")) {
            JLLog.i(LOG_FILTER, "Attempting to check if any of these songs [" + candidatesIDList + "] could be suitable for covering radio silence");
            logNewMWAttempt("checkRecentlyPlayed");
            if(!checkForMWIssues()) {

                HostApi hostAPI = new HostApi();
                // The reply is a comma-separated string of song IDs that the server judged
                // suitable from the list sent.
                hostAPI.checkRecentlyPlayed(hostDetails.getAPIKey(), partyID, candidatesIDList, numMinsType,
                        new ApiCallback<GeneralResult>() {
                            @Override
                            public void onSuccess(GeneralResult response) {
                                // Arrays.asList over String.split drops trailing empty parts. An
                                // empty result gives one empty string, and a lone comma gives zero
                                // parts.
                                List<String> candidateSongs = Arrays.asList(response.getResult().split(","));
                                if (candidateSongs.size() > 1) {
                                    JLLog.d(LOG_FILTER, "Multiple songs suitable for covering radio silence.  Result: " + response.getResult() + ".");
                                    // Example: a result of "12,34,56" gives three parts,
                                    // randInt(0, 2) picks an index from 0 to 2, and that ID
                                    // becomes the option.
                                    Integer randomValue = randInt(0, candidateSongs.size() - 1);
                                    radioSilenceSongOption = candidateSongs.get(randomValue);
                                    setRadioSilenceCoverStatus("chosen");
                                    JLLog.i(LOG_FILTER, "Chose track [" + radioSilenceSongOption + "] in preparation to cover radio silence. Status[" + radioSilenceCoverStatus + "]");
                                } else if (candidateSongs.size() == 1) {
                                    // A single empty part means the server returned an empty
                                    // result, which is treated the same as no candidates.
                                    if (!candidateSongs.get(0).equals("")) {
                                        JLLog.d(LOG_FILTER, "One song suitable for covering radio silence. Result: " + response.getResult() + ".");
                                        radioSilenceSongOption = candidateSongs.get(0);
                                        setRadioSilenceCoverStatus("chosen");
                                        JLLog.i(LOG_FILTER, "Chose the only track [" + radioSilenceSongOption + "] in preparation to cover radio silence. Status[" + radioSilenceCoverStatus + "]");
                                    } else {
                                        // The status printed here is the value from before this
                                        // search; "unavailable" is set on the next line.
                                        JLLog.w(LOG_FILTER, "No suitable radio silence song candidates found. Status[" + radioSilenceCoverStatus + "]");
                                        setRadioSilenceCoverStatus("unavailable");
                                        String notifTitle = mcontext.getString(R.string.notification_no_suitable_songs_title);
                                        String notifShortDesc = mcontext.getString(R.string.notification_no_suitable_songs_shortdesc);
                                        String notifLongDesc = mcontext.getString(R.string.notification_no_suitable_songs_longdesc);
                                        notificationMgr.prepNotificationNoIntent(mcontext, notifTitle, notifShortDesc, notifLongDesc, "");
                                    }
                                } else {
                                    JLLog.w(LOG_FILTER, "No suitable radio silence song candidates found. Status[" + radioSilenceCoverStatus + "]");
                                    setRadioSilenceCoverStatus("unavailable");
                                    String notifTitle = mcontext.getString(R.string.notification_no_suitable_songs_title);
                                    String notifShortDesc = mcontext.getString(R.string.notification_no_suitable_songs_shortdesc);
                                    String notifLongDesc = mcontext.getString(R.string.notification_no_suitable_songs_longdesc);
                                    notificationMgr.prepNotificationNoIntent(mcontext, notifTitle, notifShortDesc, notifLongDesc, "");
                                }
                            }

                            @Override
                            public void onError(ApiError error) {
                                // On error only a log line is written. The option stays cleared
                                // and the cover status is left untouched.
                                JLLog.w(LOG_FILTER, "Failed checking song in middleware [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                            }
                        });
            }
        } else {
            JLLog.w(LOG_FILTER, "Trying to check for suitable radio silence songs but the list was blank [" + candidatesIDList + "]");
        }
    }

    /**
     * Force a song into the queue to cover radio silence
     */
    public void mwForcePlay(Track suitableCandidate, final Context mcontext) {
        // Sends the whole track description so the server can queue it, with "spotify" as the
        // fixed source label. The only guard is the flood check, not the host token.
        JLLog.i(LOG_FILTER, "Attempting to force play song [" + suitableCandidate.getArtistAndTitle() + "] to cover radio silence");
        logNewMWAttempt("forcePlay");
        if(!checkForMWIssues()) {

            HostApi hostAPI = new HostApi();
            hostAPI.forcePlay(hostDetails.getAPIKey(), partyID, partyHostToken, "spotify", suitableCandidate.getSongURI(),
                    suitableCandidate.getAlbumURI(), suitableCandidate.getArtistURI(), suitableCandidate.getTitle(),
                    suitableCandidate.getArtist(), suitableCandidate.getAlbum(), suitableCandidate.getLrgImage(),
                    suitableCandidate.getMedImage(), suitableCandidate.getSmlImage(),
                    new ApiCallback<GeneralResult>() {
                        @Override
                        public void onSuccess(GeneralResult response) {
                            JLLog.d(LOG_FILTER, "Song has been forced into the queue as track[" + response.getResult() + "]");
                            // Only success moves the cover status to "queued"; a failure leaves it
                            // at whatever it was, usually "chosen".
                            setRadioSilenceCoverStatus("queued");
                        }

                        @Override
                        public void onError(ApiError error) {
                            JLLog.w(LOG_FILTER, "Failed to force add the song in middleware [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                        }
                    });
        }
    }

    /**
     * Update DB to lock in the next song by marking it as buffering
     */
    public void mwLockInNextSong(Integer songIDtoLockIn) {
        // Null becomes 0 before the string conversions below.
        if (songIDtoLockIn == null) {
            songIDtoLockIn = 0;
        }

        if (!partyHostToken.isEmpty()) {
            JLLog.i(LOG_FILTER, "Attempting to update party[" + partyID.toString() + "] to Lock In songQueueID[" + songIDtoLockIn.toString() + "] which is song[" + checkSongQueueID(songIDtoLockIn) + "]");
            // Logged under the same "overruleSong" label as mwOverruleSong, so lock-ins and
            // overrules share one label in the flood log.
            logNewMWAttempt("overruleSong");
            if(!checkForMWIssues()) {

                HostApi hostAPI = new HostApi();
                // The type "buffering" marks the song as about to play; the ID is sent as both the
                // value and the affected song.
                hostAPI.updateSongStatus(hostDetails.getAPIKey(), partyID, partyHostToken, "buffering", songIDtoLockIn.toString(), songIDtoLockIn.toString(),
                        new ApiCallback<PartyUpdated>() {
                            @Override
                            public void onSuccess(PartyUpdated response) {
                                JLLog.d(LOG_FILTER, "Song updated successfully. Message: " + response.getMessage() + ". Song: " + response.getSong());
                            }

                            @Override
                            public void onError(ApiError error) {
                                JLLog.w(LOG_FILTER, "Failed updating middleware [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                            }
                        });
            }
        } else {
            JLLog.d(LOG_FILTER, "Cannot update party because partyHostToken is empty");
        }

    }

    // Updating host settings
    public void mwUpdateParty(String name, String password, String latitude, String longitude, String favouritesPlaylistID, String favouritedPlaylistID, Integer radioSilencePeriod, final Context mcontext) {
        // Saves the party settings on the server and copies them into the local fields only after
        // success, so a failed save leaves local values unchanged.
        setConnectionStatus("UpdatingParty");
        logNewMWAttempt("updateParty");
        HostApi hostAPI = new HostApi();

        hostAPI.updatePartyDetails(hostDetails.getAPIKey(), partyID, name, password, latitude, longitude, favouritesPlaylistID, favouritedPlaylistID, radioSilencePeriod,
                new ApiCallback<General>() {
                    @Override
                    public void onSuccess(General response) {
                        JLLog.d(LOG_FILTER, "Party details have been updated successfully. Message: " + response.getMessage());
                        setConnectionStatus("LoggedInParty");
                        JLLog.d(LOG_FILTER, "Stored the following settings on the server: radioSilencePeriod[" + String.valueOf(radioSilencePeriod) + "] favouritesPlaylist[" + favouritesPlaylistID + "] favouritedPlaylist[" + favouritedPlaylistID + "]");
                        // name, password and the other parameters come from the enclosing call and
                        // are read here as effectively final values.
                        partyName = name;
                        partyPassword = password;
                        partyFavouritesPlaylistID = favouritesPlaylistID;
                        partyFavouritedPlaylistID = favouritedPlaylistID;
                        partyRadioSilencePeriod = radioSilencePeriod;
                        // Refreshes the party list so setActiveParty later sees the saved values,
                        // without sending a status update.
                        mwGetHostsParties(false, mcontext);
                    }

                    @Override
                    public void onError(ApiError error) {
                        JLLog.i(LOG_FILTER, "Failed updating party details [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                        // The host stays logged in, so the update screen sees the failure and stays open.
                        setConnectionStatus("LoggedIn");
                        Toast.makeText(mcontext, error.getApiErrorMessage(),Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Update DB with a labelled piece of party data
     */
    public void mwUpdatePartyData(String dataLabel, String dataContents) {
        // Same data write with no result callback.
        mwUpdatePartyData(dataLabel, dataContents, null);
    }

    /**
     * As above; done, when given, hears whether the server took the data.
     */
    public void mwUpdatePartyData(String dataLabel, String dataContents, final ResultCallback<Boolean> done) {

        // Null contents are never sent and report false. An empty string is still sent.
        if (dataContents != null) {
            if (!partyHostToken.isEmpty()) {
                JLLog.i(LOG_FILTER, "Attempting to update party[" + partyID.toString() + "] with data for [" + dataLabel + "]");
                logNewMWAttempt("updatePartyData");
                if (!checkForMWIssues()) {

                    HostApi hostAPI = new HostApi();
                    hostAPI.updatePartyData(hostDetails.getAPIKey(), partyID, partyHostToken, dataLabel, dataContents,
                            new ApiCallback<General>() {
                                @Override
                                public void onSuccess(General response) {
                                    JLLog.d(LOG_FILTER, "Party data updated successfully. Message: " + response.getMessage());
                                    if (done != null) done.onResult(true);
                                }

                                @Override
                                public void onError(ApiError error) {
                                    JLLog.w(LOG_FILTER, "Failed updating middleware [" + error.getCode() + "][" + error.getApiErrorCode() + "]: " + error.getApiErrorMessage() + ". Raw error: " + error.getError() + ".");
                                    // Treats an expired API key as in mwUpdatePartyStatus by
                                    // dropping the host account.
                                    if (error.getApiErrorCode().equals("err91")) {
                                        JLLog.w(LOG_FILTER, "Host's API Key has expired, forcing a log out!");
                                        logoutHost();
                                    }
                                    if (done != null) done.onResult(false);
                                }
                            });
                    // Stops the final fallback, so done hears one result, from the callback.
                    return;
                }
            } else {
                JLLog.d(LOG_FILTER, "Cannot update party because partyHostToken is empty");
            }
        }
        // Reached for null contents, an empty host token or a blocked call.
        if (done != null) done.onResult(false);
    }

    // Get song queue data from middleware & put it into global variable
    public boolean mwGetSongQueue() {
        // Returns true whatever happens; only the callback variant reports the outcome.
        return mwGetSongQueue(null);
    }

    /**
     * As above; done, when given, hears whether fresh queue data arrived.
     */
    public boolean mwGetSongQueue(final ResultCallback<Boolean> done) {
        // Zero or null means no active party; done hears false straight away and no request is
        // made.
        if (partyID == null || partyID == 0) {
            JLLog.w(LOG_FILTER, "Cannot get queue when partyID is empty!");
            if (done != null) done.onResult(false);
            return true;
        }

        // The check runs before this attempt is logged, so a blocked fetch adds no entry to the
        // call log.
        if(!checkForMWIssues()) {
            logNewMWAttempt("getQueue");
            QueueApi queueAPI = new QueueApi();
            // Reads the queue with the guest token and party ID, not the host's API key.
            queueAPI.retrieveQueue(partyGuestToken, partyID, new ApiCallback<Queue>() {
                @Override
                public void onSuccess(Queue response) {
                    JLLog.d(LOG_FILTER, "Middleware song queue retrieved successfully");
                    rawSongQueue = response;
                    // The current-track list may be empty, and then the previous currentTrack is
                    // kept instead of failing on get(0).
                    if (response.data.currentTrack.size() > 0) {
                        currentTrack = response.data.getCurrentTrack().get(0);
                    }
                    // queue, both histories and summary are replaced from the same response, which
                    // is what getNextSongURI relies on.
                    queue = response.data.getQueue();
                    playHistory = response.data.getPlayHistory();
                    vetoHistory = response.data.getVetoHistory();
                    summary = response.data.getSummary();
                    if (done != null) done.onResult(true);
                }

                @Override
                public void onError(ApiError error) {
                    JLLog.i(LOG_FILTER, "Failed getting middleware data [" + error.getCode() + "]: " + error.getError() + ".");
                    // A failed fetch keeps every previous queue field, so callers keep seeing the
                    // last good snapshot.
                    if (done != null) done.onResult(false);
                }
            });
        } else if (done != null) {
            done.onResult(false);
        }
        // Always true, including when the flood check blocked the fetch; only done tells the
        // outcome apart.
        return true;
    }

    // Force this party into Force Queue Distribution mode
    public boolean mwForceQueueDistribution() {
        // Refuses without an active party, but otherwise sends partyHostToken unchecked and skips
        // the flood check, though the attempt is still logged.
        if (partyID == null || partyID == 0) {
            JLLog.w(LOG_FILTER, "Cannot force redistribution when partyID is empty!");
            return true;
        }

        logNewMWAttempt("forceQueueDistribution");
        HostApi hostAPI = new HostApi();
        hostAPI.forceQueueDistribution(hostDetails.getAPIKey(), partyID, partyHostToken, new ApiCallback<General>() {
            @Override
            public void onSuccess(General response) {
                JLLog.d(LOG_FILTER, "Middleware song redistribution forced");
            }

            @Override
            public void onError(ApiError error) {
                JLLog.i(LOG_FILTER, "Failed to force song redistribution [" + error.getCode() + "]: " + error.getError() + ".");
            }
        });

        // Returns true on every path; the server's answer is only logged.
        return true;
    }

    // Random integer between min and max, both inclusive
    public static int randInt(int min, int max) {
        Random rand = new Random();
        // Example: randInt(0, 2) calls nextInt(3), which yields 0, 1 or 2, then adds 0.
        return rand.nextInt(max - min + 1) + min;
    }

}
