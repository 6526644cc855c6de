// Stand-in for the Spotify Web API calls the app makes (GET /v1/me, /v1/users/{id}/playlists,
// /v1/users/{id}/playlists/{id}/tracks, with "Authorization: Bearer <access token>") and for the
// token swap service (POST /swap.php with form field "code" or "refresh_token").
// Web API errors: {"error":{"status":N,"message":...}}; swap errors: {"error":...,"error_description":...}.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.Store.Fail;
import standin.Store.Playlist;
import standin.Store.WebTrack;

import static standin.StandInServer.obj;

final class SpotifyStandIn implements HttpHandler {

    static final String SCOPE = "streaming user-read-private playlist-read-private playlist-read-collaborative";

    private final Store store;
    private final String webApiUrl;

    SpotifyStandIn(Store store, String webApiUrl) {
        this.store = store;
        this.webApiUrl = webApiUrl;
    }

    public void handle(HttpExchange ex) throws IOException {
        String path = StandInServer.path(ex);
        String method = ex.getRequestMethod();
        Map<String, String> p = StandInServer.params(ex);
        boolean swap = path.equals("/swap.php");
        int status = 200;
        String json;
        try {
            synchronized (store) {
                Object body;
                if (swap) {
                    if (!method.equals("POST")) throw new Fail(405, "invalid_request", "Use POST");
                    body = swap(p);
                } else {
                    if (!method.equals("GET")) throw new Fail(405, null, "Method not allowed");
                    body = webApi(path.substring("/v1".length()), p, ex.getRequestHeaders().getFirst("Authorization"));
                }
                json = StandInServer.GSON_NULLS.toJson(body);
            }
        } catch (Fail f) {
            status = f.status;
            json = StandInServer.GSON_NULLS.toJson(swap ? obj("error", f.code, "error_description", f.getMessage())
                    : obj("error", obj("status", f.status, "message", f.getMessage())));
        }
        StandInServer.send(ex, status, json);
    }

    // ---- Token swap ----

    /**
     * "code": a code from Store.codes (used up) gives a new access and refresh token for its user.
     * "refresh_token": a known refresh token gives a new access token (the refresh token stays valid).
     */
    private Object swap(Map<String, String> p) {
        String userId, refresh;
        if (p.containsKey("code")) {
            userId = store.codes.remove(p.get("code"));
            if (userId == null) throw new Fail(400, "invalid_grant", "Invalid authorization code");
            refresh = "rt-" + Store.token();
            store.refreshTokens.put(refresh, userId);
        } else if (p.containsKey("refresh_token")) {
            refresh = p.get("refresh_token");
            userId = store.refreshTokens.get(refresh);
            if (userId == null) throw new Fail(400, "invalid_grant", "Invalid refresh token");
        } else {
            throw new Fail(400, "invalid_request", "Missing code or refresh_token");
        }
        return obj("access_token", store.issueAccessToken(userId), "token_type", "Bearer", "expires_in", 3600,
                "refresh_token", refresh, "scope", SCOPE);
    }

    // ---- Web API ----

    private Object webApi(String path, Map<String, String> p, String authorization) {
        String token = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
        String me = token == null ? null : store.userForToken(token);
        if (me == null) throw new Fail(401, null, token == null ? "No token provided" : "Invalid access token");
        String[] parts = path.split("/");  // "", "users", id, "playlists", id, "tracks"
        if (path.equals("/me")) return store.user(me);
        if (parts.length == 4 && parts[1].equals("users") && parts[3].equals("playlists")) {
            if (store.user(parts[2]) == null) throw new Fail(404, null, "No such user");
            List<Object> items = new ArrayList<>();
            for (Playlist pl : store.playlistsOf(parts[2])) {
                // Each item carries only id, name, owner id, uri and a track total, where the Web
                // API's simplified playlist also has images, href, public, snapshot_id and an
                // owner with display_name.
                items.add(obj("id", pl.id, "name", pl.name, "owner", obj("id", pl.owner), "uri", "spotify:playlist:" + pl.id,
                        "tracks", obj("total", pl.tracks.size())));
            }
            return page(path, items, p, 20, 50);
        }
        if (parts.length == 6 && parts[1].equals("users") && parts[3].equals("playlists") && parts[5].equals("tracks")) {
            Playlist pl = store.playlist(parts[4]);
            if (pl == null || !pl.owner.equals(parts[2])) throw new Fail(404, null, "Not found");
            List<Object> items = new ArrayList<>();
            // Each entry holds only the track, where the Web API's playlist track object also has
            // added_at, added_by and is_local.
            for (WebTrack t : pl.tracks) items.add(obj("track", t));
            return page(path, items, p, 100, 100);
        }
        throw new Fail(404, null, "Service not found");
    }

    /** A Pager over items: offset and limit from the query (limit 1..max). */
    private Object page(String path, List<Object> items, Map<String, String> p, int defaultLimit, int maxLimit) {
        int offset = number(p, "offset", 0), limit = number(p, "limit", defaultLimit);
        if (offset < 0) throw new Fail(400, null, "Invalid offset");
        if (limit < 1 || limit > maxLimit) throw new Fail(400, null, "Invalid limit");
        int total = items.size();
        List<Object> slice = offset >= total ? new ArrayList<>() : items.subList(offset, Math.min(total, offset + limit));
        String base = webApiUrl + path;
        return obj("href", base + "?offset=" + offset + "&limit=" + limit,
                "items", slice,
                "limit", limit,
                "next", offset + limit < total ? base + "?offset=" + (offset + limit) + "&limit=" + limit : null,
                "offset", offset,
                "previous", offset > 0 ? base + "?offset=" + Math.max(0, offset - limit) + "&limit=" + limit : null,
                "total", total);
    }

    private static int number(Map<String, String> p, String name, int fallback) {
        if (!p.containsKey(name)) return fallback;
        try {
            return Integer.parseInt(p.get(name).trim());
        } catch (NumberFormatException e) {
            throw new Fail(400, null, "Invalid " + name);
        }
    }
}
