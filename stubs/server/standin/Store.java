// Stand-in for the data behind the middleware (hosts, parties, song queues), the Spotify Web API
// (users, playlists, tracks) and the token swap service (codes, access and refresh tokens).
// Everything lives in memory and is loaded from stubs/server/seed.json. All access is synchronized
// on this object; tests may read and change the public fields while holding its lock.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Holds every service's state in memory, and load() rebuilds it from the seed file, so nothing a
 * test changes outlives reset() or the process. Party and song ids are small counters that start
 * again at 1 after each load. Tokens are UUID hex strings, unlike the token format Spotify issues.
 */
public final class Store {

    /** Song status values (Track.status). */
    public static final int QUEUED = 0, PLAYING = 1, BUFFERING = 2, PLAYED = 3, VETOED = 4, OVERRULED = 5;
    /** Voting outcome of a song the guests vetoed. */
    public static final int OUTCOME_VETOED = 2;
    /** Party status words the app sends with type "status", and the Party.status number each one sets. */
    public static final Map<String, Integer> PARTY_STATUS = new LinkedHashMap<>();
    static {
        PARTY_STATUS.put("disabled", -1);
        PARTY_STATUS.put("unknown", 0);
        PARTY_STATUS.put("stopped", 1);
        PARTY_STATUS.put("started", 2);
        PARTY_STATUS.put("silence", 3);
        PARTY_STATUS.put("finished", 4);
        PARTY_STATUS.put("old", 5);
    }

    // ---- Middleware state ----
    public final List<Version> versions = new ArrayList<>();
    public final List<Host> hosts = new ArrayList<>();
    public final List<Party> parties = new ArrayList<>();
    /** Guest requests every new party's lists start from (queue, or vetoHistory / playHistory). */
    public final List<RequestSeed> guestRequests = new ArrayList<>();
    /** Where image URLs point: this server, which answers each with a plain cover. */
    public String imageBase = "";
    public int nextSongId = 1;
    public int nextPartyId = 1;

    // ---- Spotify Web API and token swap state ----
    public final List<WebUser> users = new ArrayList<>();
    public final List<Playlist> playlists = new ArrayList<>();
    /** Authorization code -> user id. A code works once (swap.php removes it). */
    public final Map<String, String> codes = new HashMap<>();
    /** Access token -> user id. */
    public final Map<String, String> accessTokens = new HashMap<>();
    /** Refresh token -> user id. */
    public final Map<String, String> refreshTokens = new HashMap<>();

    // ---- Model (public fields are the JSON keys the app reads; transient ones are not sent) ----

    public static final class Version {
        public Integer id;
        public String app, current_version, minimum_version;
        public Integer force_update;
    }

    public static final class Host {
        public String name, email, password, api_key, location = "";
        /** Issued by hostForgotPassword, cleared by hostResetPassword. */
        public String resetKey;
    }

    public static final class Party {
        public Integer id;
        public String party_name, host_name, party_password = "", party_host_token, party_guest_token;
        public String favourites_playlist = "", favourited_playlist = "";
        public Integer radio_silence_period = -1, status = 0, enabled = 1;
        public String location = "", lat = "", longitude = "", created_at, updated_at;
        public String request_rules = "", request_rules_ban_artists = "";
        public String type = "privateParty";
        /** Radio parties (type publicRadio or privateRadio): the token that admits listeners, and their count. */
        public String party_data_token;
        public Integer active_radio_listeners;
        public Integer allow_veto_playing_song = 1;
        public transient Host host;
        public transient int guests;
        public transient Song current;
        public final transient List<Song> queue = new ArrayList<>();
        /** Most recently played first. */
        public final transient List<Song> playHistory = new ArrayList<>();
        /** Songs taken out of the queue unplayed (vetoed by guests or overruled by the host), newest first. */
        public final transient List<Song> vetoHistory = new ArrayList<>();
        /** Data stored by hostUpdate, by type (e.g. "favourites" holds the favourites JSON). */
        public final transient Map<String, String> data = new HashMap<>();
    }

    public static final class Song {
        public Integer queue_position;
        public Integer id;
        public Integer status = QUEUED;
        public Details details = new Details();
        public Request request = new Request();
        public Timestamps timestamps = new Timestamps();
        public Voting voting = new Voting();
        public Metadata metadata = new Metadata();

        public int score() { return voting.upVoteCount - voting.vetoCount; }
    }
    public static final class Details { public String trackTitle, trackArtist, trackAlbum; public Links externalLinks = new Links(); }
    public static final class Links { public String trackURI, artistURI, albumURI; public Images albumImage = new Images(); }
    public static final class Images { public String large, medium, small; }
    public static final class Request { public String requested_at, requestedBy, source, type = "request", URI; }
    public static final class Timestamps { public String requested_at, started_playing_at, finish_playing_eta, played_at, voting_outcome_reached_at, updated_at; }
    public static final class Metadata { public Long duration_ms = 180000L; }
    public static final class Voting { public Integer voting_outcome = 0, upVoteCount = 0, vetoCount = 0; }

    /** A seeded guest request, in the compact form of seed.json. */
    public static final class RequestSeed {
        public String title, artist, album, track, artistUri, albumUri, image, requestedBy;
        public int upVotes, vetoes, votingOutcome, minutesAgo;
        /** When set, the song starts in playHistory, played this many minutes ago. */
        public Integer playedMinutesAgo;
    }

    public static final class WebUser {
        public String id, display_name, product;
        // Seed only: the tokens and code this user starts with.
        transient String accessToken, refreshToken, code;
    }

    public static final class Playlist {
        public String id, name, owner;
        /** Other users who have this playlist in their list. */
        public List<String> followers = new ArrayList<>();
        public final List<WebTrack> tracks = new ArrayList<>();
    }

    public static final class WebTrack {
        public String id, uri, name;
        public int duration_ms;
        public List<Artist> artists = new ArrayList<>();
        public Album album = new Album();
    }
    public static final class Artist { public String id, name, uri; }
    public static final class Album { public String id, name, uri; public List<Image> images = new ArrayList<>(); }
    public static final class Image {
        public String url; public int width, height;
        Image(String url, int size) { this.url = url; width = size; height = size; }
    }

    /** An error the stand-in answers with: HTTP status, error code and message. */
    public static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final int status;
        public final String code;
        public Fail(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    // ---- Seed ----

    static final class Seed {
        List<Version> versions = new ArrayList<>();
        List<HostSeed> hosts = new ArrayList<>();
        List<RequestSeed> guestRequests = new ArrayList<>();
        List<WebUser> spotifyUsers = new ArrayList<>();
        List<PlaylistSeed> playlists = new ArrayList<>();
    }
    static final class HostSeed { String name, email, password, api_key; List<Party> parties = new ArrayList<>(); }
    /** With count set, id and name are String.format patterns and count playlists are made (index 1..count). */
    static final class PlaylistSeed { String id, name, owner; List<String> followers = new ArrayList<>(); int tracks; Integer count; }

    /** Reads transient fields too, so the seed can set Party.guests and the users' tokens. */
    private static final Gson SEED_GSON = new GsonBuilder().excludeFieldsWithModifiers(Modifier.STATIC).create();

    /** Drops all state and loads the seed file again. */
    public synchronized void load(Path seedFile) throws IOException {
        Seed seed = SEED_GSON.fromJson(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8), Seed.class);
        versions.clear(); hosts.clear(); parties.clear(); guestRequests.clear();
        users.clear(); playlists.clear(); codes.clear(); accessTokens.clear(); refreshTokens.clear();
        nextSongId = 1;
        nextPartyId = 1;
        versions.addAll(seed.versions);
        guestRequests.addAll(seed.guestRequests);
        String now = now();
        for (HostSeed hs : seed.hosts) {
            Host h = new Host();
            h.name = hs.name; h.email = hs.email; h.password = hs.password; h.api_key = hs.api_key;
            hosts.add(h);
            for (Party p : hs.parties) {
                p.host = h;
                p.host_name = h.name;
                if (p.created_at == null) p.created_at = now;
                p.updated_at = p.created_at;
                parties.add(p);
                nextPartyId = Math.max(nextPartyId, p.id + 1);
                fillFromSeed(p);
                // A seeded radio is on air: its first song started a minute ago.
                if (isRadio(p)) startRadioSong(p, p.queue.remove(0), System.currentTimeMillis() - 60000);
            }
        }
        for (WebUser u : seed.spotifyUsers) {
            users.add(u);
            if (u.accessToken != null) accessTokens.put(u.accessToken, u.id);
            if (u.refreshToken != null) refreshTokens.put(u.refreshToken, u.id);
            if (u.code != null) codes.put(u.code, u.id);
        }
        for (PlaylistSeed ps : seed.playlists) {
            int n = ps.count == null ? 1 : ps.count;
            for (int i = 1; i <= n; i++) {
                Playlist p = new Playlist();
                p.id = ps.count == null ? ps.id : String.format(ps.id, i);
                p.name = ps.count == null ? ps.name : String.format(ps.name, i);
                p.owner = ps.owner;
                p.followers.addAll(ps.followers);
                for (int t = 1; t <= ps.tracks; t++) p.tracks.add(makeTrack(p, t));
                playlists.add(p);
            }
        }
    }

    /** Generated playlist track t: id "<playlist id>t<NNN>", 5 artists and one album per 12 tracks. */
    private WebTrack makeTrack(Playlist p, int t) {
        WebTrack w = new WebTrack();
        // Track ids are built from the playlist id and a three-digit index, so a playlist "p1"
        // gives "p1t001". These are not Spotify's 22-character base-62 ids, so code that checks
        // the id format will reject them.
        w.id = String.format("%st%03d", p.id, t);
        w.uri = "spotify:track:" + w.id;
        w.name = p.name + " " + t;
        w.duration_ms = 150000 + (t * 7919) % 120000;
        Artist a = new Artist();
        // Each generated track has exactly one artist, cycling A to E by index (track 6 gets
        // Artist A again), whereas Spotify tracks may list several artists.
        char letter = (char) ('A' + (t - 1) % 5);
        a.id = p.id + "a" + letter;
        a.name = "Artist " + letter;
        a.uri = "spotify:artist:" + a.id;
        w.artists.add(a);
        w.album.id = p.id + "b" + ((t - 1) / 12 + 1);
        w.album.name = p.name + " Vol. " + ((t - 1) / 12 + 1);
        w.album.uri = "spotify:album:" + w.album.id;
        for (int size : new int[]{640, 300, 64}) w.album.images.add(new Image(imageBase + w.album.id + "/" + size, size));
        return w;
    }

    /** Starts a party's lists from the seeded guest requests, with fresh song ids. */
    private void fillFromSeed(Party p) {
        long now = System.currentTimeMillis();
        for (RequestSeed r : guestRequests) {
            Song s = newSong(r.requestedBy, "spotify", r.title, r.artist, r.album, r.track, r.albumUri, r.artistUri,
                    imageBase + r.image + "/640", imageBase + r.image + "/300", imageBase + r.image + "/64", time(now - r.minutesAgo * 60000L));
            s.voting.upVoteCount = r.upVotes;
            s.voting.vetoCount = r.vetoes;
            s.voting.voting_outcome = r.votingOutcome;
            if (r.playedMinutesAgo != null) {
                s.status = PLAYED;
                s.timestamps.played_at = time(now - r.playedMinutesAgo * 60000L);
                p.playHistory.add(s);
            } else if (r.votingOutcome == OUTCOME_VETOED) {
                s.status = VETOED;
                s.timestamps.voting_outcome_reached_at = s.timestamps.requested_at;
                p.vetoHistory.add(s);
            } else {
                p.queue.add(s);
            }
        }
        Collections.sort(p.playHistory, new Comparator<Song>() {
            public int compare(Song a, Song b) { return b.timestamps.played_at.compareTo(a.timestamps.played_at); }
        });
        sortQueue(p);
    }

    // ---- Middleware operations ----

    public synchronized Host host(String email) {
        for (Host h : hosts) if (h.email.equalsIgnoreCase(email)) return h;
        return null;
    }

    public synchronized Host hostByKey(String apiKey) {
        for (Host h : hosts) if (h.api_key.equals(apiKey)) return h;
        return null;
    }

    public synchronized Host addHost(String name, String email, String password) {
        Host h = new Host();
        h.name = name; h.email = email; h.password = password; h.api_key = token();
        hosts.add(h);
        return h;
    }

    public synchronized Party party(int id) {
        for (Party p : parties) if (p.id == id) return p;
        return null;
    }

    /** The host's parties, in id order. */
    public synchronized List<Party> partiesOf(Host h) {
        List<Party> list = new ArrayList<>();
        for (Party p : parties) if (p.host == h) list.add(p);
        return list;
    }

    /** A new party (status 0, enabled 1, fresh tokens) whose lists start from the seeded guest requests. */
    public synchronized Party addParty(Host h, String name, String password, String lat, String longitude) {
        Party p = new Party();
        p.id = nextPartyId++;
        p.host = h;
        p.host_name = h.name;
        p.party_name = name;
        p.party_password = password;
        p.lat = lat;
        p.longitude = longitude;
        p.party_host_token = token();
        p.party_guest_token = token().substring(0, 12);
        p.created_at = p.updated_at = now();
        parties.add(p);
        fillFromSeed(p);
        return p;
    }

    /** The party's queue (the live list), or null for an unknown party. */
    public synchronized List<Song> queue(int partyId) {
        Party p = party(partyId);
        return p == null ? null : p.queue;
    }

    /** Any song of any party by its song queue id (current, queue or histories), or null. */
    public synchronized Song song(int songId) {
        for (Party p : parties) {
            if (p.current != null && p.current.id == songId) return p.current;
            for (List<Song> list : Arrays.asList(p.queue, p.playHistory, p.vetoHistory))
                for (Song s : list) if (s.id == songId) return s;
        }
        return null;
    }

    /** Adds a request to the party's queue and re-sorts it. */
    public synchronized Song addSong(Party p, String requestedBy, String source, String title, String artist, String album,
                                     String trackUri, String albumUri, String artistUri, String large, String medium, String small) {
        Song s = newSong(requestedBy, source, title, artist, album, trackUri, albumUri, artistUri, large, medium, small, now());
        p.queue.add(s);
        sortQueue(p);
        p.updated_at = now();
        return s;
    }

    private Song newSong(String requestedBy, String source, String title, String artist, String album, String trackUri,
                         String albumUri, String artistUri, String large, String medium, String small, String requestedAt) {
        Song s = new Song();
        s.id = nextSongId++;
        s.details.trackTitle = title;
        s.details.trackArtist = artist;
        s.details.trackAlbum = album;
        s.details.externalLinks.trackURI = trackUri;
        s.details.externalLinks.albumURI = albumUri;
        s.details.externalLinks.artistURI = artistUri;
        s.details.externalLinks.albumImage.large = large;
        s.details.externalLinks.albumImage.medium = medium;
        s.details.externalLinks.albumImage.small = small;
        s.request.requestedBy = requestedBy;
        s.request.source = source;
        s.request.URI = trackUri;
        s.request.requested_at = s.timestamps.requested_at = s.timestamps.updated_at = requestedAt;
        return s;
    }

    /**
     * The middleware's queue rule: a locked-in (buffering) song first, then by upVoteCount - vetoCount
     * descending, then by request time, then by id; queue_position becomes 1..n. The stored order is
     * re-sorted when a song is added or locked in and on forceUpdateQueue, so votes changed directly
     * in the store show in the queue order only after one of those.
     */
    public synchronized void sortQueue(Party p) {
        Collections.sort(p.queue, new Comparator<Song>() {
            public int compare(Song a, Song b) {
                int lock = Boolean.compare(b.status == BUFFERING, a.status == BUFFERING);
                if (lock != 0) return lock;
                if (a.score() != b.score()) return b.score() - a.score();
                int time = a.request.requested_at.compareTo(b.request.requested_at);
                return time != 0 ? time : a.id - b.id;
            }
        });
        renumber(p);
    }

    /** Sets queue_position 1..n in the stored order. */
    public synchronized void renumber(Party p) {
        for (int i = 0; i < p.queue.size(); i++) p.queue.get(i).queue_position = i + 1;
    }

    // ---- Spotify Web API and token swap operations ----

    public synchronized WebUser user(String id) {
        for (WebUser u : users) if (u.id.equals(id)) return u;
        return null;
    }

    public synchronized Playlist playlist(String id) {
        for (Playlist p : playlists) if (p.id.equals(id)) return p;
        return null;
    }

    /** The user's playlist list: owned or followed, in seed order. */
    public synchronized List<Playlist> playlistsOf(String userId) {
        List<Playlist> list = new ArrayList<>();
        for (Playlist p : playlists) if (p.owner.equals(userId) || p.followers.contains(userId)) list.add(p);
        return list;
    }

    /** Issues a new access token for the user. */
    public synchronized String issueAccessToken(String userId) {
        // Tokens issued here never expire; one stays valid until reset() or load() clears the map.
        // Spotify access tokens lapse after an hour, and the Web API then answers 401.
        String t = "at-" + token();
        accessTokens.put(t, userId);
        return t;
    }

    /** The user id an access token belongs to, or null. */
    public synchronized String userForToken(String accessToken) {
        return accessTokens.get(accessToken);
    }

    // ---- Radio ----

    public static boolean isRadio(Party p) {
        return p.type.equals("publicRadio") || p.type.equals("privateRadio");
    }

    /**
     * Standing in for the radio's own host: every song whose finish time has passed goes to the
     * play history and the next queued one starts where it finished; with nothing current, the
     * queue head starts now.
     */
    public synchronized void advanceRadio(Party p) {
        long now = System.currentTimeMillis();
        while (p.current != null && parseTime(p.current.timestamps.finish_playing_eta) <= now) {
            long finished = parseTime(p.current.timestamps.finish_playing_eta);
            p.current.status = PLAYED;
            p.current.timestamps.played_at = time(finished);
            p.playHistory.add(0, p.current);
            p.current = null;
            if (!p.queue.isEmpty()) startRadioSong(p, p.queue.remove(0), finished);
        }
        if (p.current == null && !p.queue.isEmpty()) startRadioSong(p, p.queue.remove(0), now);
    }

    private void startRadioSong(Party p, Song s, long start) {
        s.status = PLAYING;
        s.timestamps.started_playing_at = time(start);
        s.timestamps.finish_playing_eta = time(start + s.metadata.duration_ms);
        p.current = s;
        renumber(p);
    }

    // ---- Helpers ----

    /** A fresh random 32-hex-digit token. */
    public static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Times are "yyyy-MM-dd HH:mm:ss" in the middleware's zone, Australia/Melbourne, as the app reads them. */
    public static String time(long millis) {
        return format().format(new Date(millis));
    }

    public static String now() {
        return time(System.currentTimeMillis());
    }

    /** Millis of a time written by time(), or null when it does not parse. */
    public static Long parseTime(String s) {
        if (s == null) return null;
        try {
            return format().parse(s).getTime();
        } catch (ParseException e) {
            return null;
        }
    }

    private static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Australia/Melbourne"));
        return f;
    }
}
