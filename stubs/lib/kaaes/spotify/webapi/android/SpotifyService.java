// Stand-in for the Spotify Web API Android client's SpotifyService: the Retrofit 1 calls the app
// makes, on the Web API's paths. Options maps take OFFSET and LIMIT as query parameters.
package kaaes.spotify.webapi.android;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.User;
import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.QueryMap;

/**
 * Only the callback forms of these three calls; the library's interface also has synchronous
 * overloads and many other endpoints.
 */
public interface SpotifyService {

    String OFFSET = "offset";
    String LIMIT = "limit";

    @GET("/me")
    void getMe(Callback<User> callback);

    @GET("/users/{user_id}/playlists")
    void getPlaylists(@Path("user_id") String userId, @QueryMap Map<String, Object> options,
                      Callback<Pager<PlaylistSimple>> callback);

    @GET("/users/{user_id}/playlists/{playlist_id}/tracks")
    void getPlaylistTracks(@Path("user_id") String userId, @Path("playlist_id") String playlistId,
                           @QueryMap Map<String, Object> options, Callback<Pager<PlaylistTrack>> callback);
}
