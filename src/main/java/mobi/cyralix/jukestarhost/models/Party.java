/*
 * Holds one party record as raw fields, most named after the keys of the party data, and turns
 * some into richer values on read. The type string becomes a PartyType, the status integer becomes
 * a PartyStatus, and integer flags become booleans. Request rules are kept as raw strings;
 * parseRequestRules derives the banned-artist list and the explicit and suggestions-only flags
 * from them. It therefore has to run after the rules strings are loaded or changed before those
 * getters reflect them. Several getters replace null with a default, while others return the field
 * as stored.
 */
package mobi.cyralix.jukestarhost.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Party {
    private Integer id;
    private String party_name;
    private Integer host_id;
    private String host_name;
    private String type;
    private String country_code;
    private Integer distance;
    private String party_data_token;
    private Integer status;
    private String lat;
    private String longitude;
    private String party_pass;
    private Boolean is_venue;
    private Integer active_radio_listeners;
    private Integer allow_veto_playing_song;

    private String request_rules;
    private Boolean request_rules_ban_explicit;
    private Boolean request_rules_suggestions_only;
    /**
     * Starts as an empty list and is replaced wholesale by setUnavailableRequestTypes.
     */
    private List<Integer> unavailable_request_types = new ArrayList<Integer>();

    public String location;
    public String party_host_token;
    public String party_password;
    public String share_deeplink;
    public String favourites_playlist;
    public String favourited_playlist;
    public String created_at;
    public String request_rules_ban_artists;
    private String updated_at;

    public Integer enabled;

    public Integer radio_silence_period;

    // Derived Values
    private List<String> request_rules_ban_artists_array;

    public Integer getId() {
        return id;
    }

    public String getPartyName() {
        return party_name;
    }

    public String getPartyHostName() {
        return host_name;
    }

    public Integer getHostId() {
        return host_id;
    }

    /**
     * Converts the raw type string through PartyType.fromString, so an unknown string gives null.
     */
    public PartyType getPartyType() {
        return PartyType.fromString(type);
    }

    public String getLocation() {
        return location;
    }

    public String getCountryCode() {
        return country_code;
    }

    public Integer getDistance() {
        return distance;
    }

    public String getPartyDataToken() {
        return party_data_token;
    }

    /**
     * Looks the raw status up with PartyStatus.fromInt; an integer outside -1 to 5 gives null.
     */
    public PartyStatus getStatus() {
        return PartyStatus.fromInt(status);
    }

    /**
     * Reports 1 listener when the count is absent, never 0 for a missing value.
     */
    public Integer getActiveRadioListeners() {
        return (active_radio_listeners != null ? active_radio_listeners : 1);
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Boolean getIsVenue() {
        return is_venue;
    }

    public String getLat() {
        return lat;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getPartyPass() {
        return party_pass;
    }

    public void setPartyPass(String partypass){
        this.party_pass = partypass;
    }

    public String getPartyPassword() { return party_password; }

    /**
     * Only ever sets the two flags to true; a rule missing from the string leaves whatever value
     * the flag already had, including one set through its setter.
     */
    public void parseRequestRules() {
        // Split the comma separated banned artists into a lower-case list
        List<String> bannedArtistsArray = new ArrayList<String>();
        // The pattern splits on commas and consumes spaces around them, so "Foo, Bar ,,baz" gives
        // Foo, Bar, an empty item and baz. Leading spaces before the first name and trailing ones
        // after the last are kept, and an empty rules string splits into a single empty item.
        List<String> items = Arrays.asList(getRequestRulesBannedArtists().split("\\s*,\\s*"));
        if (items.size() > 0) {
            for (String i : items) {
                // Empty items are dropped, so the example above ends as foo, bar, baz and an empty
                // string ends as an empty list.
                if (!i.equals("")) {
                    bannedArtistsArray.add(i.toLowerCase());
                }
            }
        }
        request_rules_ban_artists_array = bannedArtistsArray;

        // Derive the boolean flags from the request rules string
        if (getRequestRules().contains("noExplicit")) {
            request_rules_ban_explicit = true;
        }
        if (getRequestRules().contains("suggestionsOnly")) {
            request_rules_suggestions_only = true;
        }

    }

    /**
     * Before parseRequestRules has run this returns a new empty list on each call, so items added
     * to it are not kept.
     */
    public List<String> getRequestRulesBannedArtistsArray() {
        return (request_rules_ban_artists_array != null ? request_rules_ban_artists_array : new ArrayList<String>());
    }

    /**
     * Returns whether explicit requests are banned for this {@link Party}, false if not set.
     *
     * @return whether explicit requests are banned
     */
    public Boolean getRequestRulesBanExplicit() {
        return (request_rules_ban_explicit != null ? request_rules_ban_explicit : false);
    }

    public void setRequestRulesBanExplicit(Boolean requestRulesBanExplicit) {
        request_rules_ban_explicit = requestRulesBanExplicit;
    }

    public Boolean getRequestRulesSuggestionsOnly() {
        return (request_rules_suggestions_only != null ? request_rules_suggestions_only : false);
    }

    public void setRequestRulesSuggestionsOnly(Boolean requestRulesSuggestionsOnly) {
        request_rules_suggestions_only = requestRulesSuggestionsOnly;
    }

    /**
     * Returns a list of unavailable request types.
     *
     * @return a list of unavailable request types
     */
    public List<Integer> getUnavailableRequestTypes() {
        // Returns the stored list itself, so changes made by the caller alter this party.
        return unavailable_request_types;
    }

    /**
     * Replaces the list with integers parsed from a comma-separated string, e.g. "1, 3" gives 1
     * and 3 and "" gives an empty list. Each item must be a plain integer, otherwise
     * Integer.parseInt throws NumberFormatException and the stored list is left unchanged. The
     * argument must not be null.
     */
    public void setUnavailableRequestTypes(String unavailableRequestTypesString) {
        List<Integer> unavailableRequestTypes = new ArrayList<Integer>();
        if (!unavailableRequestTypesString.equals("")) {
            List<String> items = Arrays.asList(unavailableRequestTypesString.split("\\s*,\\s*"));
            if (items.size() > 0) {
                for (String i : items) {
                    unavailableRequestTypes.add(Integer.parseInt(i));
                }
            }
        }
        unavailable_request_types = unavailableRequestTypes;
    }

    public String getUpdatedAt() { return updated_at; }

    public void setUpdatedAt(String updatedAt) {
        updated_at = updatedAt;
    }

    public void setPartyDataToken(String partyDataToken) {
        party_data_token = partyDataToken;
    }

    public String getPartyShareDeeplink() {
        return (share_deeplink != null ? share_deeplink : "");
    }

    public String getHostToken() {
        return party_host_token;
    }

    public String getPartyFavouritesPlaylistID() {
        return favourites_playlist;
    }

    public void setFavouritesPlaylist(String favPlaylist) {
        favourites_playlist = favPlaylist;
    }

    public void setRadioSilencePeriod(Integer silencePeriod) {
        radio_silence_period = silencePeriod;
    }

    public Integer getEnabled() {
        return enabled;
    }

    /**
     * Reads the same lat field as getLat.
     */
    public String getLatitude() {
        return lat;
    }

    public String getCreated_at() {
        return created_at;
    }

    /**
     * Same field as getUpdatedAt.
     */
    public String getUpdated_at() {
        return updated_at;
    }

    public String getPartyFavouritedPlaylistID() {
        return favourited_playlist;
    }

    /**
     * A missing silence period counts as 0.
     */
    public Integer getRadioSilencePeriod() { return (radio_silence_period != null ? radio_silence_period : 0); }

    /**
     * Replaces a null rules string with an empty one in the field itself, so parseRequestRules and
     * its contains checks never see null.
     */
    public String getRequestRules() {
        if (request_rules == null) { request_rules = ""; }
        return request_rules;
    }

    /**
     * Also writes the empty string back into the field, which the split in parseRequestRules
     * depends on.
     */
    public String getRequestRulesBannedArtists() {
        if (request_rules_ban_artists == null) { request_rules_ban_artists = ""; }
        return request_rules_ban_artists;
    }

    public void setRequestRulesBannedArtists(String bannedArtists) {
        request_rules_ban_artists = bannedArtists;
    }

    /**
     * Returns whether current playing track can be vetoed by guests of this {@link Party}.
     * The field holds an integer representing either a 1 or a 0.
     *
     * @return whether the playing track can be vetoed
     */
    public Boolean getAllowVetoPlayingSong() {
        // Missing from the party data counts as not allowed.
        if (allow_veto_playing_song == null || allow_veto_playing_song == 0) {
            return false;
        }
        // Any non-zero value, not only 1, counts as allowed.
        return true;
    }

    public void setAllowVetoPlayingSong(Integer allowVetoPlayingSong) {
        allow_veto_playing_song = allowVetoPlayingSong;
    }

    /**
     * True only for PRIVATE_RADIO and PUBLIC_RADIO; both party types and a type string that
     * fromString cannot match give false.
     */
    public boolean isRadio() {
        return (getPartyType() != null && (getPartyType() == PartyType.PUBLIC_RADIO || getPartyType() == PartyType.PRIVATE_RADIO));
    }

    /**
     * Pairs each type with an integer code and the string form used by toString and fromString.
     */
    public enum PartyType {
        PRIVATE_PARTY(1, "privateParty"), PUBLIC_PARTY(2, "publicParty"), PRIVATE_RADIO(3, "privateRadio"), PUBLIC_RADIO(4, "publicRadio");

        private String stringValue;
        private int intValue;

        PartyType(int intval, String stringyval) {
            stringValue = stringyval;
            intValue = intval;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        public int getValue() {
            return intValue;
        }

        /**
         * Linear scan of the values; a code outside 1 to 4 gives null.
         */
        public static PartyType fromInt(int i) {
            for (PartyType partyType : PartyType.values()) {
                if (partyType.getValue() == i) {
                    return partyType;
                }
            }
            return null;
        }

        /**
         * Lower-cases both sides with Locale.US, so "PUBLICRADIO" and "publicradio" both match
         * PUBLIC_RADIO; no match gives null.
         */
        public static PartyType fromString(String s) {
            s = s.toLowerCase(Locale.US);
            for (PartyType partyType : PartyType.values()) {
                if (partyType.toString().toLowerCase(Locale.US).equals(s)) {
                    return partyType;
                }
            }
            return null;
        }
    }

    /**
     * The SerializedName annotations give Gson lower-case names such as "started", while toString
     * gives the capitalised display name such as "Started".
     */
    public enum PartyStatus {
        @SerializedName("disabled") DISABLED(-1, "Disabled"), @SerializedName("unknown") UNKNOWN(0, "Unknown"), @SerializedName("stopped") STOPPED(1, "Stopped"), @SerializedName("started") STARTED(2, "Started"), @SerializedName("silence") SILENCE(3, "Silence"), @SerializedName("finished") FINISHED(4, "Finished"), @SerializedName("old") OLD(5, "Old");

        private String stringValue;
        private int intValue;

        PartyStatus(int intval, String stringyval) {
            stringValue = stringyval;
            intValue = intval;
        }

        @Override
        public String toString() {
            return stringValue;
        }

        public int getValue() {
            return intValue;
        }

        public static PartyStatus fromInt(int i) {
            for (PartyStatus partyStatus : PartyStatus.values()) {
                if (partyStatus.getValue() == i) {
                    return partyStatus;
                }
            }
            return null;
        }

        /**
         * Case-insensitive like PartyType.fromString, so "started" and "STARTED" both give
         * STARTED; no match gives null.
         */
        public static PartyStatus fromString(String s) {
            s = s.toLowerCase(Locale.US);
            for (PartyStatus partyStatus : PartyStatus.values()) {
                if (partyStatus.toString().toLowerCase(Locale.US).equals(s)) {
                    return partyStatus;
                }
            }
            return null;
        }
    }
}
