/*
 * Holds the host's playback state in two layers: a string status with per-song fields (id, uri,
 * artist, title, position, duration), and an enum PlaybackState with the Spotify player state,
 * metadata and party Track objects. Both setStatus and setPlaybackState stamp the same
 * statusLastChanged, so the time-since-change getters measure whichever layer changed last.
 * Position samples go in through setPlayingSong or addNewSongPosition and build a ten-entry
 * window. checkForBufferIssues and getMissedAudioPercent read that window, and resetBufferCheck
 * empties it. Callers get the shared instance from the application object through getInstance.
 */
package mobi.cyralix.jukestarhost.manager;

import android.os.SystemClock;

import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.PlaybackBitrate;

import java.util.ArrayList;

import mobi.cyralix.jukestarhost.CyralixHostApp;
import mobi.cyralix.jukestarhost.models.Track;

public class PlaybackManager {

    /**
     * Sliding window of at most 10 position samples, oldest at index 0; checkForBufferIssues and
     * getMissedAudioPercent read it.
     */
    ArrayList<SongPosition> recentSongPositions;
    /**
     * At most 20 entries, oldest dropped first; each one is added when checkForBufferIssues
     * returns a code other than BUFFER_OK.
     */
    ArrayList<BufferIssue> recentBufferIssues;

    /**
     * These codes are what checkForBufferIssues returns, and BufferRating wraps them.
     */
    public static final int BUFFER_OK = 0;
    public static final int BUFFER_SEVERE = -1;
    public static final int BUFFER_MAJOR = -2;
    public static final int BUFFER_MINOR = -3;
    public static final long remainingThreshold = 25000;    // If we have this much time left (in ms) we can start and download
    public static final long silenceThreshold = 10*60*1000; // 10 minutes in ms
    /**
     * These values match the indexes getBitrate uses into PlaybackBitrate.values(), and setBitrate
     * stores an ordinal.
     */
    public static final int BITRATE_LOW = 0, BITRATE_NORMAL = 1, BITRATE_HIGH = 2;

    Integer playingSongID = null;
    String playingSongURI = "";
    String playingSongArtist = null, playingSongTitle = null, playingSongRequestedBy = null;
    Integer playingSongDuration = null, playingSongPosition = 0, songsPlayed = 0, bitrateTracker = 0;
    Boolean ignoreInterruptions = false;
    String status = "disabled";
    /**
     * Set at construction, then reset by setStatus or setPlaybackState only when the value really
     * changes.
     */
    Long statusLastChanged = System.currentTimeMillis();

    public PlaybackManager(){
        this.recentSongPositions = new ArrayList<>();
        this.recentBufferIssues = new ArrayList<>();
        // Starts at index 1, so getBitrate returns PlaybackBitrate.values()[1] until setBitrate or
        // setBitrateTracker is called.
        this.bitrateTracker = BITRATE_NORMAL;
    }

    public String getStatus(){
        return this.status;
    }

    public String getPlayingSongURI(){
        return this.playingSongURI;
    }

    public Integer getPlayingSongPosition(){
        return this.playingSongPosition;
    }

    public Integer getPlayingSongDuration(){
        return this.playingSongDuration;
    }

    /**
     * Joins the sampled positions oldest first, so samples at 1200 and 2200 ms give
     * "{1200}{2200}".
     */
    public String getRecentSongPositions(){
        String arrayPrint = "";
        for (int i = 0; i < this.recentSongPositions.size(); i++) {
            arrayPrint = arrayPrint + "{" + this.recentSongPositions.get(i).songPosition.toString() + "}";
        }
        return arrayPrint;
    }

    public Integer getPlayingSongID(){
        return this.playingSongID;
    }

    public String getPlayingSongArtist(){
        return this.playingSongArtist;
    }

    public String getPlayingSongTitle(){
        return this.playingSongTitle;
    }

    public String getPlayingSongRequestedBy(){
        return this.playingSongRequestedBy;
    }

    /**
     * Wall-clock milliseconds since the status or playback state last changed; a repeated set of
     * the same value does not restart it.
     */
    public Long getTimeSinceStatusLastChanged(){
        return System.currentTimeMillis() - this.statusLastChanged;
    }

    public Integer getSongsPlayed(){
        return this.songsPlayed;
    }

    public Boolean getIgnoreInterruptions(){
        return this.ignoreInterruptions;
    }

    public Integer getBitrateTracker(){
        return this.bitrateTracker;
    }

    public void setBitrateTracker(Integer bitrateTracker){
        this.bitrateTracker = bitrateTracker;
    }

    public void setPlayingSongID(Integer id){
        this.playingSongID = id;
    }

    public void setPlayingSongURI(String URI){
        this.playingSongURI = URI;
    }


    /**
     * Only the listed strings are accepted; any other string is logged and leaves status as it
     * was.
     */
    public void setStatus(String newStatus){
        String oldStatus = this.status;
            switch (newStatus) {
                case "disabled":
                    break;
                case "playing":
                    status = "playing";
                    break;
                case "paused":
                    status = "paused";
                    break;
                case "stopped":
                    status = "stopped";
                    break;
                case "skipping":
                    status = "skipping";
                    break;
                case "phonecall":
                    status = "phonecall";
                    break;
                case "vetoing":
                    status = "vetoing";
                    break;
                case "playbackError":
                    status = "playbackError";
                    break;
                case "trackEnded":
                    // We check to see if we're still skipping or vetoing. If so, don't do anything
                    if (status != "skipping" && status != "vetoing") {
                        status = "trackEnded";
                    }
                    break;
                case "silence":
                    status = "silence";
                    break;
                default:
                    // No case met, so we're trying to switch to something we shouldn't be
                    JLLog.i("PlaybackManager", "Trying to set to an unknown status");
                    break;
            }
        //Log status, once it has really changed
        if (!oldStatus.equals(status)) {
            this.statusLastChanged = System.currentTimeMillis();
            JLLog.i("PlaybackManager", "Status changing from [" + oldStatus + "] to [" + status +"]");
        }
        JLLog.d("PlaybackManager", "Status now [" + status +"]");

    }

    public void setPlayingSongPosition(Integer position){
        this.playingSongPosition = position;
    }

    public void setPlayingSongDuration(Integer duration){
        this.playingSongDuration = duration;
    }

    public void setIgnoreInterruptions(Boolean ignoreInterruptions){
        this.ignoreInterruptions = ignoreInterruptions;
    }

    /**
     * Position is reset to 0 because a new song starts from its beginning.
     */
    public void setPlayingSongDetails(Integer id, String uri,
                                      String artist, String title, String requestedBy, Integer duration){
        this.playingSongID = id;
        this.playingSongURI = uri;
        this.playingSongArtist = artist;
        this.playingSongTitle = title;
        this.playingSongRequestedBy = requestedBy;
        this.playingSongDuration = duration;
        this.playingSongPosition = 0;
    }

    public void addSongCount(){
        this.songsPlayed++;
    }

    /**
     * Once 10 samples are held, the oldest is dropped before the new one is added, so the window
     * keeps the last 10 samples.
     */
    public void addNewSongPosition(String sID, Integer sPos){
        SongPosition newPosition = new SongPosition(sID, sPos);
        Integer length = this.recentSongPositions.size();
        if (length >= 10){
            this.recentSongPositions.remove(0);
        }
        this.recentSongPositions.add(newPosition);
    }

    // Clear the recent song positions to restart the buffer check
    public void resetBufferCheck(){
        this.recentSongPositions.clear();
    }

    // Check for the presence of system/internet lag issues

    public Integer checkForBufferIssues(){
        Integer length = this.recentSongPositions.size();

        if(length > 8){
            // Take the latest SongPosition ID
            String latestSongURI = this.recentSongPositions.get(length-1).songID;

            // Loop through the array backwards, check if the entry is the same SongURI and then
            // add up how far the songPosition has moved
            Integer bufferTest = 0;
            Integer samplesTested = 0;

            for(int i = length-1; i > 5; i--){
                if (this.recentSongPositions.get(i).songID.equals(latestSongURI)){
                    // The latest position is the same song ID, carry on the check
                    bufferTest = bufferTest + (this.recentSongPositions.get(i).songPosition - this.recentSongPositions.get(i-1).songPosition);
                    samplesTested++;
                }
            }
            if (samplesTested > 2 && (bufferTest >= 2000)&&(bufferTest < 3000)){
                // 2-3 seconds played - minor buffer issue
                JLLog.i("PlaybackMgr", "Minor buffer issue bufferCheck["+ samplesTested +"] = " + bufferTest + "ms played");
                this.addNewBufferIssue(this.getPlayingSongURI(), "minor");
                return BUFFER_MINOR;
            } else if (samplesTested > 2 && (bufferTest >= 1000)&&(bufferTest < 2000)){
                // 1-2 seconds played - major buffer issue
                JLLog.i("PlaybackMgr", "Major buffer issue bufferCheck["+ samplesTested +"] = " + bufferTest + "ms played");
                this.addNewBufferIssue(this.getPlayingSongURI(), "major");
                return BUFFER_MAJOR;
            } else if (samplesTested > 2 && (bufferTest > 0)&&(bufferTest < 1000)){
                // 0-1 seconds played - severe buffer issue
                JLLog.d("PlaybackMgr", "Severe buffer issue bufferCheck["+ samplesTested +"] = " + bufferTest + "ms played");
                this.addNewBufferIssue(this.getPlayingSongURI(), "severe");
                return BUFFER_SEVERE;
            }
        }
        return BUFFER_OK;
    }

    /**
     * Same bounded-window rule as addNewSongPosition, here capped at 20.
     */
    public void addNewBufferIssue(String sID, String sSeverity){
        BufferIssue newIssue = new BufferIssue(sID, sSeverity);
        Integer length = this.recentBufferIssues.size();
        if (length >= 20){
            this.recentBufferIssues.remove(0);
        }
        this.recentBufferIssues.add(newIssue);
    }



    /**
     * One position sample; timestamp is taken at construction, and getMissedAudioPercent compares
     * it with the played position.
     */
    public class SongPosition {
        String songID;
        Long timestamp;
        Integer songPosition;
        public SongPosition(String sID, Integer sPos){
            this.timestamp = System.currentTimeMillis();
            this.songID = sID;
            this.songPosition = sPos;
        }
    }
    public class BufferIssue {
        String songID;
        Long timestamp;
        String issueSeverity;
        public BufferIssue(String sID, String sSeverity){
            this.timestamp = System.currentTimeMillis();
            this.songID = sID;
            this.issueSeverity = sSeverity;
        }
    }

    /**
     * Duration is set to 0 rather than null, so checkIfTimeToQueue then sees no remaining time and
     * returns false.
     */
    public void clearPlayingSongDetails(){
        this.playingSongID = null;
        this.playingSongURI = null;
        this.playingSongArtist = null;
        this.playingSongTitle = null;
        this.playingSongRequestedBy = null;
        this.playingSongDuration = 0;
        this.playingSongPosition = 0;
    }

    // We use this to check if we should queue up the next track
    public Boolean checkIfTimeToQueue(){
        Integer remainingTime = this.playingSongDuration - this.playingSongPosition;
        return (remainingTime > 0 && remainingTime < remainingThreshold) ? true : false;
    }


    // ---- Playback engine state (CyralixService, RadioActivity) ----

    public enum PlaybackState {
        DISABLED, STOPPED, PLAYING, PAUSED, BUFFERING, SKIPPING, TRACK_ENDED, SFX_INTERSTITIAL,
        PLAYBACK_ERROR, PHONECALL, SILENCE, REGION_UNAVAILABLE
    }

    /**
     * The outcome of checkForBufferIssues, valued as its BUFFER_* codes.
     */
    public enum BufferRating {
        BUFFER_OK(PlaybackManager.BUFFER_OK), BUFFER_SEVERE(PlaybackManager.BUFFER_SEVERE),
        BUFFER_MAJOR(PlaybackManager.BUFFER_MAJOR), BUFFER_MINOR(PlaybackManager.BUFFER_MINOR);

        private final int value;

        BufferRating(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Progress of covering radio silence with a song from the favourites playlist.
     */
    public enum CoverStatus {
        UNAVAILABLE, INITIALISED, ADDING
    }

    private PlaybackState playbackState = PlaybackState.DISABLED;
    /**
     * Starts with a non-null player state and empty metadata, so getSpotifyUri, isAlmostFinished
     * and getServerOffset work before the first player callback.
     */
    private com.spotify.sdk.android.player.PlaybackState playerState = new com.spotify.sdk.android.player.PlaybackState(false, 0);
    private Metadata metadata = new Metadata(null, null);
    private Track currentTrack = null;
    private Track lastPlayedTrack = null;
    private CoverStatus coverStatus = CoverStatus.UNAVAILABLE;
    private Long silenceStartedAt = null;
    private Long partyStartedAt = null;
    private Long latencyMs = 0L;
    private String latencyDetail = "";

    /**
     * Requires the application context to be a CyralixHostApp; returns the single instance that
     * object holds.
     */
    public static PlaybackManager getInstance() {
        return ((CyralixHostApp) CyralixHostApp.getAppContext()).playbackMgr;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public PlaybackState getState() {
        return playbackState;
    }

    /**
     * Only a real change logs, restamps statusLastChanged and resets silenceStartedAt. Entering
     * SILENCE records the monotonic elapsedRealtime clock, and leaving it clears the value to
     * null. Setting SILENCE again keeps the original start.
     */
    public void setPlaybackState(PlaybackState newState) {
        if (newState != playbackState) {
            JLLog.i("PlaybackManager", "State changing from [" + playbackState + "] to [" + newState + "]");
            statusLastChanged = System.currentTimeMillis();
            silenceStartedAt = (newState == PlaybackState.SILENCE) ? SystemClock.elapsedRealtime() : null;
        }
        playbackState = newState;
    }

    public void setState(PlaybackState newState) {
        setPlaybackState(newState);
    }

    public Long getTimeSinceLastChange() {
        return getTimeSinceStatusLastChanged();
    }

    /**
     * 0 whenever the state is not SILENCE, because silenceStartedAt is null then.
     */
    public Long getSilenceDurationMs() {
        return (silenceStartedAt == null) ? 0L : SystemClock.elapsedRealtime() - silenceStartedAt;
    }

    public com.spotify.sdk.android.player.PlaybackState getPlayerState() {
        return playerState;
    }

    public void setPlayerState(com.spotify.sdk.android.player.PlaybackState playerState) {
        this.playerState = playerState;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    public void setMetadata(Metadata metadata) {
        this.metadata = metadata;
    }

    /**
     * The uri the Spotify player has loaded, "" when none.
     */
    public String getSpotifyUri() {
        return (metadata.currentTrack != null) ? metadata.currentTrack.uri : "";
    }

    /**
     * The party's track the player was last told to play; null in silence.
     */
    public Track getCurrentTrack() {
        return currentTrack;
    }

    /**
     * Clearing the track resets playingSongURI to "", while clearPlayingSongDetails sets it to
     * null.
     */
    public void setCurrentTrack(Track track) {
        currentTrack = track;
        if (track == null) {
            playingSongURI = "";
        }
    }

    public Track getPlayingTrack() {
        return currentTrack;
    }

    public Track getLoadedTrack() {
        return currentTrack;
    }

    public String getPlayingTrackUri() {
        return (currentTrack != null) ? currentTrack.getSongURI() : "";
    }

    /**
     * 0 stands for no current track.
     */
    public Integer getCurrentSongId() {
        return (currentTrack != null) ? currentTrack.getSongID() : 0;
    }

    /**
     * Each call also adds one to songsPlayed.
     */
    public void recordPlayedTrack(Track track) {
        lastPlayedTrack = track;
        addSongCount();
    }

    public Track getLastPlayedTrack() {
        return lastPlayedTrack;
    }

    public String getLastPlayedSongURI() {
        return (lastPlayedTrack != null) ? lastPlayedTrack.getSongURI() : "";
    }

    /**
     * Samples the player's position for the buffer check.
     */
    public void setPlayingSong(String uri, long positionMs) {
        setPlayingSongURI(uri);
        setPlayingSongPosition((int) positionMs);
        addNewSongPosition(uri, (int) positionMs);
    }

    /**
     * Maps the int code back to its enum constant, with BUFFER_OK if none matches. Each call runs
     * the check again, so a non-OK result logs another BufferIssue each time.
     */
    public BufferRating getBufferRating() {
        int rating = checkForBufferIssues();
        for (BufferRating r : BufferRating.values()) {
            if (r.getValue() == rating) return r;
        }
        return BufferRating.BUFFER_OK;
    }

    public String getBufferHistory() {
        return getRecentSongPositions();
    }

    /**
     * Share of the sampled time in which the position did not advance, as a percentage.
     */
    public Double getMissedAudioPercent() {
        int n = recentSongPositions.size();
        if (n < 2) return 0.0;
        SongPosition first = recentSongPositions.get(0), last = recentSongPositions.get(n - 1);
        long elapsed = last.timestamp - first.timestamp;
        if (elapsed <= 0 || !first.songID.equals(last.songID)) return 0.0;
        long played = last.songPosition - first.songPosition;
        return Math.max(0.0, 100.0 * (elapsed - played) / elapsed);
    }

    /**
     * Forgets the sampled positions, so a seek, resume or new track is not read as buffering.
     */
    public void resetPositionTimer() {
        resetBufferCheck();
    }

    public void clearPausedState() {
        resetPositionTimer();
    }

    /**
     * Only the first call sets the start time; later calls keep it.
     */
    public void markStartTime() {
        if (partyStartedAt == null) partyStartedAt = SystemClock.elapsedRealtime();
    }

    /**
     * Integer division rounds down, so 125000 ms gives 2 minutes.
     */
    public Long getPartyMinutes() {
        return (partyStartedAt == null) ? 0L : (SystemClock.elapsedRealtime() - partyStartedAt) / 60000;
    }

    /**
     * True when the playing track has less than remainingThreshold left.
     */
    public Boolean isAlmostFinished() {
        if (metadata.currentTrack == null) return false;
        long remaining = metadata.currentTrack.durationMs - playerState.positionMs;
        return remaining > 0 && remaining < remainingThreshold;
    }

    public CoverStatus getCoverStatus() {
        return coverStatus;
    }

    public CoverStatus getRadioSilenceStatus() {
        return coverStatus;
    }

    public void setCoverStatus(CoverStatus coverStatus) {
        this.coverStatus = coverStatus;
    }

    /**
     * Indexes the enum by the stored tracker, and setBitrate stores the ordinal, so the two calls
     * round-trip.
     */
    public PlaybackBitrate getBitrate() {
        return PlaybackBitrate.values()[bitrateTracker];
    }

    public void setBitrate(PlaybackBitrate bitrate) {
        setBitrateTracker(bitrate.ordinal());
    }

    public Boolean isIgnoreInterruptions() {
        return getIgnoreInterruptions();
    }

    /**
     * The offset from now to the end of the local track (its duration less the player's
     * position), which turns now into the local end time; null while no track is loaded.
     */
    public Long getServerOffset() {
        // Example: a duration of 180000 ms at position 60000 gives 120000.
        return (metadata.currentTrack == null) ? null : metadata.currentTrack.durationMs - playerState.positionMs;
    }

    /**
     * Records how far the local track's end is from the server's (positive: local is behind).
     */
    public void setServerOffset(Long latency, String detail) {
        // latencyMs starts at 0 and latencyDetail at "" until the first call.
        latencyMs = latency;
        latencyDetail = detail;
    }

    public Long getLatencyMs() {
        return latencyMs;
    }

    public Long getLatency() {
        return getLatencyMs();
    }

    public String getLatencyDetail() {
        return latencyDetail;
    }
}
