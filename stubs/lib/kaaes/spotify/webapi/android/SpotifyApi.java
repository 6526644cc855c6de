// Stand-in for the Spotify Web API Android client's SpotifyApi: builds a Retrofit 1 SpotifyService
// on SPOTIFY_WEB_API_ENDPOINT (read on each request) and sends "Authorization: Bearer <token>" once setAccessToken has
// been called.
package kaaes.spotify.webapi.android;

import retrofit.Endpoint;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class SpotifyApi {

    /** Base URL of the Web API, read on each request (a run may point it elsewhere). */
    public static String SPOTIFY_WEB_API_ENDPOINT = "https://api.spotify.com/v1";

    private String accessToken;
    private SpotifyService service;

    /**
     * Returns void here, while the library's setAccessToken returns the SpotifyApi itself so calls
     * can be chained.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public synchronized SpotifyService getService() {
        if (service == null) {
            RestAdapter adapter = new RestAdapter.Builder()
                    .setEndpoint(new Endpoint() {
                        @Override
                        public String getUrl() {
                            return SPOTIFY_WEB_API_ENDPOINT;
                        }

                        @Override
                        public String getName() {
                            return "Spotify Web API";
                        }
                    })
                    .setRequestInterceptor(new RequestInterceptor() {
                        @Override
                        public void intercept(RequestFacade request) {
                            String token = accessToken;
                            if (token != null) {
                                request.addHeader("Authorization", "Bearer " + token);
                            }
                        }
                    })
                    .build();
            service = adapter.create(SpotifyService.class);
        }
        return service;
    }
}
