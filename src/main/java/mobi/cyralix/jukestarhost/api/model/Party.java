/*
 * Gson model of one party, in which every field takes its value from the JSON key of the same
 * name, except request_rules_banned_artists. The getters return the raw values. Numbers and flags
 * therefore arrive as boxed Integers that may be null, and coordinates and timestamps stay as
 * strings.
 */
package mobi.cyralix.jukestarhost.api.model;

import com.google.gson.annotations.SerializedName;

public class Party {

    public Integer id;
    public String party_name;
    public String host_name;
    public String party_password;
    public String party_host_token;
    public String party_guest_token;
    public String favourites_playlist;
    public Integer status;
    /**
     * Status and enabled are kept as Integer codes, and nothing here turns them into booleans.
     */
    public Integer enabled;
    public String location;
    /**
     * Latitude and longitude are strings, and getLatitude and getLongitude return them without
     * parsing.
     */
    public String lat;
    public String longitude;
    public String created_at;
    public String updated_at;
    /**
     * This is a separate key from favourites_playlist above, and each has its own getter.
     */
    public String favourited_playlist;
    public Integer radio_silence_period;
    public String request_rules;
    /**
     * Reads the JSON key request_rules_ban_artists into this differently named field.
     */
    @SerializedName("request_rules_ban_artists")
    public String request_rules_banned_artists;
    /**
     * Read by models.Party, which this class converts to.
     */
    public String type;
    public Integer allow_veto_playing_song;

    public Integer getId() {
        return id;
    }

    public String getPartyName() {
        return party_name;
    }

    public String getPartyHostName() {
        return host_name;
    }

    public String getPartyPassword() {
        return party_password;
    }

    public String getHostToken() {
        return party_host_token;
    }

    public String getGuestToken() {
        return party_guest_token;
    }

    public String getFavourites_playlist() {
        return favourites_playlist;
    }

    public Integer getStatus() {
        return status;
    }

    public Integer getEnabled() {
        return enabled;
    }

    public String getLocation() {
        return location;
    }

    public String getLatitude() {
        return lat;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getFavouritedPlaylist() {
        return favourited_playlist;
    }

    public Integer getRadioSilencePeriod() {
        return radio_silence_period;
    }

    public String getRequestRules() {
        return request_rules;
    }

    public String getRequestRulesBannedArtists() {
        return request_rules_banned_artists;
    }

}
