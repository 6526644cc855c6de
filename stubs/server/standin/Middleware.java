// Stand-in for the project's middleware server (/api/v2/...): the host account, party and queue
// endpoints that HostApi and QueueApi call, answering with the JSON of the app's api.model classes.
// Errors are HTTP 4xx with {"error":true,"message":...,"code":"errNN"}:
// err10 missing or invalid field, err11 email already registered, err12 incorrect email or
// password (400, not 401: see host()), err13 unknown email, err14 invalid reset key,
// err20 party not found (or not this host's), err21 wrong party host token, err22 wrong party
// guest token, err30 song not found, err31 unknown type or status, err90 unknown endpoint,
// err91 unknown or missing api key (403).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.Store.Fail;
import standin.Store.Host;
import standin.Store.Party;
import standin.Store.Song;

import static standin.StandInServer.obj;

final class Middleware implements HttpHandler {

    /** checkRecentlyPlayed looks back this many minutes when the app sends no timePeriod. */
    static final int DEFAULT_RECENT_MINUTES = 120;

    private final Store store;

    Middleware(Store store) {
        this.store = store;
    }

    public void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String json;
        try {
            Map<String, String> p = StandInServer.params(ex);
            String route = ex.getRequestMethod() + " " + StandInServer.path(ex).substring("/api/v2".length());
            String key = ex.getRequestHeaders().getFirst("Authorize");
            synchronized (store) {
                json = StandInServer.GSON.toJson(route(route, p, key));
            }
        } catch (Fail f) {
            status = f.status;
            json = StandInServer.GSON.toJson(obj("error", true, "message", f.getMessage(), "code", f.code));
        } catch (RuntimeException e) {
            status = 500;
            json = StandInServer.GSON.toJson(obj("error", true, "message", "Stand-in failure: " + e, "code", "err99"));
        }
        StandInServer.send(ex, status, json);
    }

    private Object route(String route, Map<String, String> p, String key) {
        switch (route) {
            case "GET /versions": return obj("error", false, "results", store.versions);
            case "POST /hostRegister": return hostRegister(p);
            case "POST /hostLogin": return hostLogin(p);
            case "POST /hostFBLogin": return hostFBLogin(p);
            case "POST /hostForgotPassword": return hostForgotPassword(p);
            case "POST /hostResetPassword": return hostResetPassword(p);
            case "GET /getHostsParties": return obj("error", false, "results", store.partiesOf(host(key)));
            case "POST /partyRegister": return partyRegister(host(key), p);
            case "POST /guestDataV2/all": return guestData(p);
            case "POST /radioBeginListening": return radioBeginListening(host(key), p);
            case "PUT /partyUpdate": return partyUpdate(hostParty(key, p), p);
            case "POST /forcePlay": return forcePlay(hostParty(key, p), p);
            case "POST /forceUpdateQueue": return forceUpdateQueue(hostParty(key, p));
            case "POST /checkRecentlyPlayed": return checkRecentlyPlayed(party(host(key), p), p);
            case "PUT /partyDetailsUpdate": return partyDetailsUpdate(party(host(key), p), p);
            case "PUT /hostUpdate": return hostUpdate(hostParty(key, p), p);
            default: throw new Fail(404, "err90", "Unknown endpoint: " + route);
        }
    }

    // ---- Host accounts ----

    private Object hostRegister(Map<String, String> p) {
        String name = required(p, "hostName"), email = required(p, "email"), password = required(p, "password");
        if (store.host(email) != null) throw new Fail(400, "err11", "The email " + email + " is already registered");
        return loggedIn(store.addHost(name, email, password), "Host registered successfully");
    }

    private Object hostLogin(Map<String, String> p) {
        Host h = store.host(required(p, "email"));
        if (h == null || !h.password.equals(required(p, "password"))) {
            throw new Fail(400, "err12", "Incorrect email or password");
        }
        return loggedIn(h, "Logged in successfully");
    }

    /** Logs in the host with this email, or registers it when the email is new. */
    private Object hostFBLogin(Map<String, String> p) {
        required(p, "hostName");
        return store.host(required(p, "email")) == null ? hostRegister(p) : hostLogin(p);
    }

    /** Issues a reset key (kept in Host.resetKey; the real server would email it). */
    private Object hostForgotPassword(Map<String, String> p) {
        Host h = store.host(required(p, "email"));
        if (h == null) throw new Fail(404, "err13", "No host is registered with that email");
        h.resetKey = Store.token().substring(0, 8);
        return obj("error", false, "message", "A password reset key has been sent to your email");
    }

    private Object hostResetPassword(Map<String, String> p) {
        Host h = store.host(required(p, "email"));
        String password = required(p, "password"), resetKey = required(p, "resetKey");
        if (h == null || h.resetKey == null || !h.resetKey.equals(resetKey)) {
            throw new Fail(400, "err14", "Invalid reset key");
        }
        h.password = password;
        h.resetKey = null;
        return loggedIn(h, "Password reset successfully");
    }

    private Object loggedIn(Host h, String message) {
        return obj("error", false, "message", message, "name", h.name, "email", h.email, "api_key", h.api_key,
                "location", h.location, "parties", store.partiesOf(h));
    }

    // ---- Parties ----

    private Object partyRegister(Host h, Map<String, String> p) {
        String name = required(p, "partyName");
        Party party = store.addParty(h, name, optional(p, "partyPassword", ""), optional(p, "latitude", ""),
                optional(p, "longitude", ""));
        return obj("error", false, "message", "Party registered successfully", "party_id", party.id,
                "party_host_token", party.party_host_token, "party_guest_token", party.party_guest_token);
    }

    private Object partyDetailsUpdate(Party party, Map<String, String> p) {
        if (p.containsKey("partyName")) party.party_name = required(p, "partyName");
        if (p.containsKey("partyPassword")) party.party_password = p.get("partyPassword");
        if (p.containsKey("latitude")) party.lat = p.get("latitude");
        if (p.containsKey("longitude")) party.longitude = p.get("longitude");
        if (p.containsKey("favouritesPlaylist")) party.favourites_playlist = p.get("favouritesPlaylist");
        if (p.containsKey("favouritedPlaylist")) party.favourited_playlist = p.get("favouritedPlaylist");
        if (p.containsKey("radioSilencePeriod")) party.radio_silence_period = integer(p, "radioSilencePeriod");
        party.updated_at = Store.now();
        return obj("error", false, "message", "Party details updated");
    }

    /**
     * Keeps the data under its type. "favourites" must be the JSON of api/JSONUtil (an object with a
     * "favourites" array); a type named like a Party field (request_rules,
     * request_rules_ban_artists, allow_veto_playing_song) also sets that field.
     */
    private Object hostUpdate(Party party, Map<String, String> p) {
        // Data may be empty (no rules, no banned artists), but must be sent.
        String type = required(p, "type"), data = p.get("data");
        if (data == null) throw new Fail(400, "err10", "Missing field: data");
        if (type.equals("favourites")) {
            JsonElement json;
            try {
                json = JsonParser.parseString(data);
            } catch (RuntimeException e) {
                json = null;
            }
            if (json == null || !json.isJsonObject() || !json.getAsJsonObject().has("favourites")
                    || !json.getAsJsonObject().get("favourites").isJsonArray()) {
                throw new Fail(400, "err10", "Invalid favourites data");
            }
        }
        if (type.equals("request_rules")) party.request_rules = data;
        if (type.equals("request_rules_ban_artists")) party.request_rules_ban_artists = data;
        if (type.equals("allow_veto_playing_song")) party.allow_veto_playing_song = Integer.valueOf(data);
        party.data.put(type, data);
        party.updated_at = Store.now();
        return obj("error", false, "message", "Party data updated");
    }

    // ---- Queue ----

    private Object guestData(Map<String, String> p) {
        Party party = store.party(integer(p, "partyID"));
        if (party == null) throw new Fail(404, "err20", "Party not found");
        String token = required(p, "partyGuestToken");
        boolean radioListener = Store.isRadio(party) && token.equals(party.party_data_token);
        if (!party.party_guest_token.equals(token) && !radioListener) {
            throw new Fail(403, "err22", "Invalid party guest token");
        }
        if (Store.isRadio(party)) store.advanceRadio(party);
        List<Song> current = party.current == null ? Collections.<Song>emptyList() : Collections.singletonList(party.current);
        Map<String, Object> summary = obj("currentTrack", current.size(), "queue", party.queue.size(),
                "playHistory", party.playHistory.size(), "vetoHistory", party.vetoHistory.size(),
                "guestsInParty", party.guests);
        Map<String, Object> data = obj("currentTrack", current, "queue", party.queue, "playHistory", party.playHistory,
                "vetoHistory", party.vetoHistory, "summary", summary, "status", party.status, "updated_at", party.updated_at);
        return obj("error", false, "type", "all", "data", data);
    }

    /** A host joins a radio party as a listener with the party's data token. */
    private Object radioBeginListening(Host host, Map<String, String> p) {
        Party party = store.party(integer(p, "partyID"));
        if (party == null || !Store.isRadio(party)) throw new Fail(404, "err20", "Radio party not found");
        if (!party.party_data_token.equals(required(p, "partyDataToken"))) {
            throw new Fail(403, "err23", "Invalid party data token");
        }
        party.active_radio_listeners = (party.active_radio_listeners == null ? 0 : party.active_radio_listeners) + 1;
        // The listener gets the party without its host's token.
        Party shown = StandInServer.GSON.fromJson(StandInServer.GSON.toJson(party), Party.class);
        shown.party_host_token = null;
        return obj("error", false, "message", "Listening to " + party.party_name, "party", shown);
    }

    /**
     * type "status": data is the party status word (Store.PARTY_STATUS), dataB a song queue id.
     * "started" with a queued song's id makes it the current track (played_at stamped now) and
     * moves the previous current track to playHistory; other words only set the status.
     * type "overrule": the queued song dataB leaves the queue unplayed (status overruled, into vetoHistory).
     * type "buffering": the queued song dataB is locked in (status buffering, head of the queue).
     */
    private Object partyUpdate(Party party, Map<String, String> p) {
        String type = required(p, "type");
        // The song queue id is in dataB ("0" for none); overrule and buffering also send it as data.
        boolean hasB = p.containsKey("dataB") && !p.get("dataB").trim().isEmpty();
        int songId = hasB ? integer(p, "dataB") : type.equals("status") || !p.containsKey("data") ? 0 : integer(p, "data");
        Song song = null;
        String now = Store.now();
        switch (type) {
            case "status":
                String word = required(p, "data");
                Integer status = Store.PARTY_STATUS.get(word);
                if (status == null) throw new Fail(400, "err31", "Unknown party status: " + word);
                if (word.equals("started") && songId != 0) {
                    song = party.current != null && party.current.id == songId ? party.current : queued(party, songId);
                    if (song != party.current) {
                        if (party.current != null) {
                            party.current.status = Store.PLAYED;
                            party.current.timestamps.updated_at = now;
                            party.playHistory.add(0, party.current);
                        }
                        party.queue.remove(song);
                        store.renumber(party);
                        song.queue_position = null;
                        song.status = Store.PLAYING;
                        song.timestamps.played_at = song.timestamps.updated_at = now;
                        party.current = song;
                    }
                }
                party.status = status;
                break;
            case "overrule":
                song = queued(party, songId);
                party.queue.remove(song);
                store.renumber(party);
                song.queue_position = null;
                song.status = Store.OVERRULED;
                song.timestamps.updated_at = now;
                party.vetoHistory.add(0, song);
                break;
            case "buffering":
                song = queued(party, songId);
                for (Song s : party.queue) if (s.status == Store.BUFFERING) s.status = Store.QUEUED;
                song.status = Store.BUFFERING;
                song.timestamps.updated_at = now;
                store.sortQueue(party);
                break;
            default:
                throw new Fail(400, "err31", "Unknown update type: " + type);
        }
        party.updated_at = now;
        return obj("error", false, "message", "Party updated", "song", song == null ? "" : String.valueOf(song.id));
    }

    private Object forcePlay(Party party, Map<String, String> p) {
        Song s = store.addSong(party, "Host", optional(p, "source", "spotify"), optional(p, "title", ""),
                optional(p, "artist", ""), optional(p, "album", ""), required(p, "song_uri"), optional(p, "album_uri", ""),
                optional(p, "artist_uri", ""), optional(p, "image_large", ""), optional(p, "image_medium", ""),
                optional(p, "image_small", ""));
        return obj("error", false, "message", "Song added to the queue", "result", String.valueOf(s.id));
    }

    private Object forceUpdateQueue(Party party) {
        store.sortQueue(party);
        party.updated_at = Store.now();
        return obj("error", false, "message", "Queue redistributed");
    }

    /**
     * trackID: comma-separated candidates as the app sends them (track URIs, or bare track ids).
     * Answers those that are not the current track and not in playHistory with played_at within
     * timePeriod minutes, each once, comma-separated; "" when none.
     */
    private Object checkRecentlyPlayed(Party party, Map<String, String> p) {
        String candidates = required(p, "trackID");
        int minutes = p.containsKey("timePeriod") ? integer(p, "timePeriod") : DEFAULT_RECENT_MINUTES;
        long since = System.currentTimeMillis() - minutes * 60000L;
        List<Song> recent = new ArrayList<>();
        if (party.current != null) recent.add(party.current);
        for (Song s : party.playHistory) {
            Long played = Store.parseTime(s.timestamps.played_at);
            if (played != null && played >= since) recent.add(s);
        }
        Set<String> result = new LinkedHashSet<>();
        for (String c : candidates.split(",")) {
            String candidate = c.trim();
            if (candidate.isEmpty()) continue;
            boolean played = false;
            for (Song s : recent) {
                String uri = s.details.externalLinks.trackURI;
                if (candidate.equals(uri) || ("spotify:track:" + candidate).equals(uri)) played = true;
            }
            if (!played) result.add(candidate);
        }
        return obj("error", false, "message", result.size() + " of the songs have not been played recently",
                "result", String.join(",", result));
    }

    // ---- Checks ----

    /**
     * 403, since the JDK's HttpURLConnection (Retrofit 1's client here) drops the body of a 401
     * answering a POST or PUT, and the app reads the err91 code from that body.
     */
    private Host host(String apiKey) {
        Host h = apiKey == null ? null : store.hostByKey(apiKey);
        if (h == null) throw new Fail(403, "err91", "Invalid or expired api key");
        return h;
    }

    private Party party(Host h, Map<String, String> p) {
        Party party = store.party(integer(p, "partyID"));
        if (party == null || party.host != h) throw new Fail(404, "err20", "Party not found");
        return party;
    }

    /** The api key's party, checked against the partyHostToken field. */
    private Party hostParty(String apiKey, Map<String, String> p) {
        Party party = party(host(apiKey), p);
        if (!party.party_host_token.equals(p.get("partyHostToken"))) {
            throw new Fail(403, "err21", "Invalid party host token");
        }
        return party;
    }

    private static Song queued(Party party, int songId) {
        for (Song s : party.queue) if (s.id == songId) return s;
        throw new Fail(404, "err30", "Song " + songId + " is not in the party's queue");
    }

    private static String required(Map<String, String> p, String name) {
        String v = p.get(name);
        if (v == null || v.trim().isEmpty()) throw new Fail(400, "err10", "Missing field: " + name);
        return v;
    }

    private static String optional(Map<String, String> p, String name, String fallback) {
        return p.containsKey(name) ? p.get(name) : fallback;
    }

    private static int integer(Map<String, String> p, String name) {
        try {
            return Integer.parseInt(required(p, name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, "err10", "Invalid number in field: " + name);
        }
    }
}
