package mobi.cyralix.jukestarhost.manager;

import java.util.ArrayList;

/**
 * Holds the current song's details, the playback status string, and rolling windows of position
 * samples and buffer issues used to detect stalls.
 */
public class PlaybackManager {

    ArrayList<SongPosition> recentSongPositions;
    ArrayList<BufferIssue> recentBufferIssues;

    /**
     * These codes don't grow with severity (SEVERE is -1, MINOR is -3), so compare against the
     * named constants rather than by order.
     */
    public static final int BUFFER_OK = 0;
    public static final int BUFFER_SEVERE = -1;
    public static final int BUFFER_MAJOR = -2;
    public static final int BUFFER_MINOR = -3;
    /**
     * For example, a 200000 ms song at position 180000 has 20000 ms left, which is under the
     * threshold, so checkIfTimeToQueue returns true.
     */
    public static final long remainingThreshold = 25000;    // If we have this much time left (in ms) we can start and download
    public static final long silenceThreshold = 10*60*1000; // 10 minutes in ms
    public static final int BITRATE_LOW = 0, BITRATE_NORMAL = 1, BITRATE_HIGH = 2;

    Integer playingSongID = null;
    String playingSongURI = null;
    String playingSongArtist = null, playingSongTitle = null, playingSongRequestedBy = null;
    Integer playingSongDuration = null, playingSongPosition = 0, songsPlayed = 0, bitrateTracker = 0;
    Boolean ignoreInterruptions = false;
    String status = "disabled";
    Long statusLastChanged = System.currentTimeMillis();

    public PlaybackManager(){
        this.recentSongPositions = new ArrayList<>();
        this.recentBufferIssues = new ArrayList<>();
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

    public Long getTimeSinceStatusLastChanged(){
        Long t = System.currentTimeMillis() - this.statusLastChanged;
        return t;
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


    public void setStatus(String newStatus){
        //Log status
        if (!this.status.equals(newStatus)) {
            this.statusLastChanged = System.currentTimeMillis();
            JLLog.i("PlaybackManager", "Status changing from [" + this.status + "] to [" + newStatus +"]");
        }
            switch (newStatus) {
                // Requesting "disabled" leaves the current status as it is.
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
                // Unknown strings leave the status unchanged.
                default:
                    // No case met, so we're trying to switch to something we shouldn't be
                    JLLog.i("PlaybackManager", "Trying to set to an unknown status");
                    break;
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

    public void setPlayingSongDetails(Integer id, String uri,
                                      String artist, String title, String requestedBy, Integer duration){
        this.playingSongID = id;
        this.playingSongURI = uri;
        this.playingSongArtist = artist;
        this.playingSongTitle = title;
        this.playingSongRequestedBy = requestedBy;
        this.playingSongDuration = duration;
        // A new song always starts from position 0.
        this.playingSongPosition = 0;
    }

    public void addSongCount(){
        this.songsPlayed++;
    }

    public void addNewSongPosition(String sID, Integer sPos){
        SongPosition newPosition = new SongPosition(sID, sPos);
        Integer length = this.recentSongPositions.size();
        // Keeps at most the 10 newest samples, dropping the oldest first.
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

        // The check needs 9 or 10 samples; with fewer it always reports BUFFER_OK.
        if(length > 8){
            // Take the latest SongPosition ID
            String latestSongURI = this.recentSongPositions.get(length-1).songID;

            // Loop through the array backwards, check if the entry is the same SongURI and then
            // add up how far the songPosition has moved
            Integer bufferTest = 0;
            Integer samplesTested = 0;

            // Sums the gaps between consecutive samples at indexes 6 and up. With 10 samples that
            // is pairs 9-8, 8-7, 7-6 and 6-5, so at most 4 gaps; with 9 samples there are at most
            // 3.
            for(int i = length-1; i > 5; i--){
                if (this.recentSongPositions.get(i).songID.equals(latestSongURI)){
                    // The latest position is the same song ID, carry on the check
                    bufferTest = bufferTest + (int) (this.recentSongPositions.get(i).songPosition - this.recentSongPositions.get(i-1).songPosition);
                    samplesTested++;
                }
            }
            // At least 3 gaps must match the latest song. For example, gaps of 600+700+600+600 =
            // 2500 ms give MINOR. A total of 3000 ms or more, or 0 or less, returns BUFFER_OK.
            if (samplesTested > 2 && (bufferTest > 2000)&&(bufferTest < 3000)){
                // 2-3 seconds played - minor buffer issue
                JLLog.i("PlaybackMgr", "Minor buffer issue bufferCheck["+ samplesTested +"] = " + bufferTest + "ms played");
                // The issue is logged against the current playing URI, not against the sample IDs.
                this.addNewBufferIssue(this.getPlayingSongURI(), "minor");
                return BUFFER_MINOR;
            } else if (samplesTested > 2 && (bufferTest > 1000)&&(bufferTest < 2000)){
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

    public void addNewBufferIssue(String sID, String sSeverity){
        BufferIssue newIssue = new BufferIssue(sID, sSeverity);
        Integer length = this.recentBufferIssues.size();
        // Keeps at most the 20 newest issues.
        if (length >= 20){
            this.recentBufferIssues.remove(0);
        }
        this.recentBufferIssues.add(newIssue);
    }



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

    public void clearPlayingSongDetails(){
        this.playingSongID = null;
        this.playingSongURI = null;
        this.playingSongArtist = null;
        this.playingSongTitle = null;
        this.playingSongRequestedBy = null;
        // Duration and position are both 0 here, so checkIfTimeToQueue sees 0 remaining and
        // returns false.
        this.playingSongDuration = 0;
        this.playingSongPosition = 0;
    }

    // We use this to check if we should queue up the next track
    public Boolean checkIfTimeToQueue(){
        Integer remainingTime = this.playingSongDuration - this.playingSongPosition;
        // Zero or negative remaining time, meaning the position is at or past the duration, never
        // triggers queueing.
        return (remainingTime > 0 && remainingTime < remainingThreshold) ? true : false;
    }

}
