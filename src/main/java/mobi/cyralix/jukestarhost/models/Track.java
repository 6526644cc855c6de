/*
 * Holds one jukebox queue entry as nested groups: the request, details with links and album
 * images, voting, metadata and timestamps. Gson maps these groups to and from JSON by field name,
 * and the two enums use the lowercase wire names given in SerializedName. A Track is filled either
 * by Gson or by populateFromSpotifyTrack from a Spotify Web API track model. A null id marks the
 * track as empty: most getters then return a fallback ("", 0, the placeholder image or null)
 * instead of reading the nested groups, and clear() nulls id to return the track to that state.
 */
package mobi.cyralix.jukestarhost.models;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import mobi.cyralix.jukestarhost.utils.AppLog;

public class Track {

    /**
     * Log tag for the album image warnings written by populateFromSpotifyTrack.
     */
    private static final String TAG = "TrackObject";
    /**
     * Placeholder image returned by the three image getters when the track is empty or the
     * requested size was never set.
     */
    public static final String NO_ALBUM_ART_IMG = "https://app-host.example/img/no-album-placeholder.jpg";

    /**
     * Link and URI group; albumImage starts as a non-null instance, so a new Track can be read
     * down to a single size without extra null checks.
     */
    public class ExternalLinks{
        public String trackURI = null;
        public String artistURI = null;
        public String albumURI = null;
        public AlbumImage albumImage = new AlbumImage();
    }

    public class AlbumImage{
        public String large = null;
        public String medium = null;
        public String small = null;
    }

    public class Timestamps{
        public String requested_at = null;
        public String started_playing_at = null;
        public String finish_playing_eta = null;
        public String played_at = null;
        public String voting_outcome_reached_at = null;
        public String updated_at = null;
    }

    public class Request{
        public String requested_at = null;
        public String requestedBy = null;
        public String source = null;
        public String type = null;
        public String URI = null;
    }

    public class Details{
        public String trackTitle = null;
        public String trackArtist = null;
        public String trackAlbum = null;
        public ExternalLinks externalLinks = new ExternalLinks();
    }

    /**
     * voting_outcome starts as null, while both counts start at 0.
     */
    public class Voting{
        public Integer voting_outcome = null;
        public Integer upVoteCount = 0;    //DEFAULT
        public Integer vetoCount = 0;      //DEFAULT
    }

    /**
     * Defaults of 0, false and 0L, so a new Track reads as unrated, clean and zero length.
     */
    public class Metadata{
        public Integer popularity = 0;
        public Boolean is_explicit = false;
        public Long duration_ms = 0L;
    }

    /**
     * Gson reads and writes the lowercase SerializedName values, for example "playing" maps to
     * PLAYING and back.
     */
    public enum SongStatus {
        @SerializedName("new")
        NEW,
        @SerializedName("queued")
        QUEUED,
        @SerializedName("next")
        NEXT,
        @SerializedName("playing")
        PLAYING,
        @SerializedName("played")
        PLAYED,
        @SerializedName("removed")
        REMOVED;
    }

    /**
     * Gson uses the SerializedName values here too, for example "vetoed" maps to VETOED.
     */
    public enum VotingOutcome {
        @SerializedName("nothing")
        NOTHING,
        @SerializedName("favourited")
        FAVOURITED,
        @SerializedName("vetoed")
        VETOED,
        @SerializedName("overruled")
        OVERRULED;
    }

    /**
     * Null means the track is empty. populateFromSpotifyTrack sets it to -1 so the track reads as
     * filled before it has a server id.
     */
    public Integer id = null;
    public Integer queue_position = null;
    public SongStatus status = null;
    public Request request = new Request();
    public Details details = new Details();
    public Voting voting = new Voting();
    public Metadata metadata = new Metadata();
    public Timestamps timestamps = new Timestamps();
    /**
     * This top-level field is separate from request.source. getSource reads only request.source.
     */
    public String source;

    /**
     * Builds a new Gson on each call and serialises every instance field, including the nested
     * groups and any null values Gson chooses to write.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }

    /**
     * Does not change this object. It parses into a new Track, so the caller must use the returned
     * value.
     */
    public Track fromJSON(String json) {
        return new Gson().fromJson(json, Track.class);
    }

    /**
     * Expects track.artists, track.album and track.album.images to be non-null, because each one
     * is read or sized without a null check.
     */
    public void populateFromSpotifyTrack(kaaes.spotify.webapi.android.models.Track track){
        this.id = -1;
        this.details.trackTitle = track.name;
        this.request.source = "spotify";
        // When there are no artists, the display name becomes "Unknown Artist" and artistURI is
        // left as it was.
        if(track.artists.size() != 0) {
            this.details.trackArtist = track.artists.get(0).name;
        } else {
            this.details.trackArtist = "Unknown Artist";
        }
        this.details.trackAlbum = track.album.name;
        this.metadata.is_explicit = track.explicit;
        this.metadata.popularity = track.popularity;
        this.metadata.duration_ms = track.duration_ms;

        this.details.externalLinks.trackURI = track.uri;
        this.details.externalLinks.albumURI = track.album.uri;
        if(track.artists.size() != 0) {
            this.details.externalLinks.artistURI = track.artists.get(0).uri;
        }

        // Index 0 is always the large image. With one image all three sizes use index 0. With two
        // images, medium and small both use index 1. With three or more, medium uses index 1 and
        // small uses index 2, so a fourth image at index 3 is ignored.
        if(track.album.images.size() != 0) {
            this.details.externalLinks.albumImage.large = track.album.images.get(0).url;

            if (track.album.images.size() == 1) {
                this.details.externalLinks.albumImage.medium = track.album.images.get(0).url;
                this.details.externalLinks.albumImage.small = track.album.images.get(0).url;
                AppLog.w(TAG, "Only one image available for track [" + track.name + "]");
            } else if(track.album.images.size() == 2) {
                this.details.externalLinks.albumImage.medium = track.album.images.get(1).url;
                this.details.externalLinks.albumImage.small = track.album.images.get(1).url;
                AppLog.w(TAG, "Only two images available for track [" + track.name + "]");
            } else if(track.album.images.size() > 2) {
                this.details.externalLinks.albumImage.medium = track.album.images.get(1).url;
                this.details.externalLinks.albumImage.small = track.album.images.get(2).url;
            }

        } else {
            // All three sizes stay as they were, which is null on a new Track, so the image
            // getters fall back to the placeholder.
            AppLog.w(TAG, "No images available for track [" + track.name + "]");
        }
    }

    /**
     * Has no empty check and returns null when no position has been set.
     */
    public Integer getQueuePosition(){
        return this.queue_position;
    }

    public Integer getSongID(){
        if (this.id == null){
            return 0;
        } else {
            return this.id;
        }
    }

    /**
     * This getter and the ones like it check only id. When id is set but the field is null, they
     * return null rather than "".
     */
    public String getSongURI(){
        if (this.id == null){
            return "";
        } else {
            return this.details.externalLinks.trackURI;
        }
    }

    public String getAlbumURI(){
        if (this.id == null){
            return "";
        } else {
            return this.details.externalLinks.albumURI;
        }
    }

    public String getTitle(){
        if (this.id == null){
            return "";
        } else {
            return this.details.trackTitle;
        }
    }

    public String getArtist(){
        if (this.id == null){
            return "";
        } else {
            return this.details.trackArtist;
        }
    }

    public String getAlbum(){
        if (this.id == null){
            return "";
        } else {
            return this.details.trackAlbum;
        }
    }

    /**
     * A null part is concatenated as the text "null". For example, a null artist with the title
     * "Song" gives "null - Song".
     */
    public String getArtistAndTitle(){
        if (this.id == null){
            return "";
        } else {
            return this.details.trackArtist + " - " + this.details.trackTitle;
        }
    }

    public String getType(){
        if (this.id == null){
            return "";
        } else {
            return this.request.type;
        }
    }

    /**
     * Checks the field rather than id, so it works on an empty track and turns null into false.
     */
    public Boolean isExplicit(){
        if (this.metadata.is_explicit == null){
            return false;
        } else {
            return this.metadata.is_explicit;
        }
    }

    public Integer getPopularity(){
        if (this.metadata.popularity == null){
            return 0;
        } else {
            return this.metadata.popularity;
        }
    }

    /**
     * Returns "..." as a display placeholder for an empty track.
     */
    public String getRequestedBy(){
        if (this.id == null){
            return "...";
        } else {
            return this.request.requestedBy;
        }
    }

    /**
     * Can return null for a filled track, because voting_outcome defaults to null.
     */
    public Integer getVotingOutcome(){
        if (this.id == null){
            return 0;
        } else {
            return this.voting.voting_outcome;
        }
    }

    public Integer getUpVotes(){
        if (this.id == null){
            return 0;
        } else {
            return this.voting.upVoteCount;
        }
    }

    public Integer getVetos(){
        if (this.id == null){
            return 0;
        } else {
            return this.voting.vetoCount;
        }
    }

    /**
     * Falls back in two steps: first to the placeholder when the track is empty, then to the
     * placeholder when the small image is unset.
     */
    public String getSmlImage(){

        if (this.id == null){
            return NO_ALBUM_ART_IMG;
        } else {

            if (this.details.externalLinks.albumImage.small == null) {
                return NO_ALBUM_ART_IMG;
            } else {
                return this.details.externalLinks.albumImage.small;
            }

        }
    }

    public String getMedImage(){

        if (this.id == null){
            return NO_ALBUM_ART_IMG;
        } else {

            if (this.details.externalLinks.albumImage.medium == null) {
                return NO_ALBUM_ART_IMG;
            } else {
                return this.details.externalLinks.albumImage.medium;
            }

        }
    }

    public String getLrgImage(){

        if (this.id == null){
            return NO_ALBUM_ART_IMG;
        } else {

            if (this.details.externalLinks.albumImage.large == null) {
                return NO_ALBUM_ART_IMG;
            } else {
                return this.details.externalLinks.albumImage.large;
            }

        }
    }

    /**
     * Also returns "" when artistURI is null, for example after populateFromSpotifyTrack received
     * a track with no artists.
     */
    public String getArtistURI(){
        if (this.id == null){
            return "";
        } else {
            if (this.details.externalLinks.artistURI == null){
                return "";
            } else {
                return this.details.externalLinks.artistURI;
            }

        }
    }

    /**
     * populateFromSpotifyTrack sets request.source to "spotify", so a Spotify-filled track returns
     * "spotify" here.
     */
    public String getSource(){
        if (this.id == null){
            return "";
        } else {
            if (this.request.source == null){
                return "";
            } else {
                return this.request.source;
            }
        }
    }

    public Long getDurationMs(){
        if (this.id == null){
            return 0L;
        } else {
            if (this.metadata.duration_ms == null){
                return 0L;
            } else {
                return this.metadata.duration_ms;
            }
        }
    }

    /**
     * Formats duration as minutes and zero-padded seconds. For example, 215000 ms gives toMinutes
     * 3 and toSeconds 215, and 215 - 180 = 35 gives "3:35". 65000 ms gives "1:05". Minutes never
     * roll over into hours, so 3900000 ms gives "65:00".
     */
    public String getFriendlyDuration(){
        if (this.id == null){
            return "0:00";
        } else {
            if (this.metadata.duration_ms == null){
                return "0:00";
            } else {
                return String.format(Locale.getDefault(), "%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(this.metadata.duration_ms),
                        TimeUnit.MILLISECONDS.toSeconds(this.metadata.duration_ms) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(this.metadata.duration_ms))
                );
            }
        }
    }

    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string as local time in the Australia/Melbourne zone. Returns
     * null when the track is empty, when the field is unset, or when parsing fails (after printing
     * the stack trace). A new formatter is created on each call, so no formatter state is shared
     * between calls.
     */
    public Date getStartedPlayingAt(){
        if (this.id == null){
            return null;
        } else {
            if (this.timestamps.started_playing_at == null){
                return null;
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // The zone has to be set before parse(). Otherwise the string would be read in the
                // device's default zone, and the resulting instant would shift by the difference
                // between the zones.
                formatter.setTimeZone(TimeZone.getTimeZone("Australia/Melbourne"));
                Date startedAt;
                try {
                    startedAt = formatter.parse(this.timestamps.started_playing_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                    startedAt = null;
                }
                return startedAt;
            }
        }
    }

    /**
     * Uses the same format, zone and null-on-failure rules as getStartedPlayingAt, applied to
     * finish_playing_eta.
     */
    public Date getFinishPlayingETA(){
        if (this.id == null){
            return null;
        } else {
            if (this.timestamps.finish_playing_eta == null){
                return null;
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("Australia/Melbourne"));
                Date finishAt;
                try {
                    finishAt = formatter.parse(this.timestamps.finish_playing_eta);
                } catch (ParseException e) {
                    e.printStackTrace();
                    finishAt = null;
                }
                return finishAt;
            }
        }
    }

    /**
     * Uses the same format, zone and null-on-failure rules as getStartedPlayingAt, applied to
     * played_at.
     */
    public Date getPlayedAt(){
        if (this.id == null){
            return null;
        } else {
            if (this.timestamps.played_at == null){
                return null;
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("Australia/Melbourne"));
                Date playedAt;
                try {
                    playedAt = formatter.parse(this.timestamps.played_at);
                } catch (ParseException e) {
                    e.printStackTrace();
                    playedAt = null;
                }
                return playedAt;
            }
        }
    }

    public Boolean isEmpty(){
        if (this.id == null){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Resets only the position, id, track URI, request URI and title. Artist, album, images,
     * voting and timestamps keep their values, but the getters gated on id return fallbacks
     * because id is now null.
     */
    public void clear(){
        this.queue_position = null;
        this.id = null;
        this.details.externalLinks.trackURI = null;
        this.request.URI = null;
        this.details.trackTitle = null;
    }

}
