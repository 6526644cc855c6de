/*
 * Loads the signed-in user's Spotify profile and playlists through the Spotify Web API wrapper,
 * then downloads a chosen playlist's tracks page by page and converts them into the app's own
 * Track model. Control runs from updateAccessToken to getMe and then retrieveUsersPlaylists, which
 * calls itself once per page of 50. retrievePlaylistData and processPlaylistData call each other
 * once per page of 100 tracks. Results land in public mutable fields that the lookup methods read,
 * and playlistStatus moves from "Downloading" to "Processing" and then to "Complete", or to
 * "Error". Retrofit callbacks finish asynchronously, so a lookup made before they finish sees
 * partial or null data.
 */
package mobi.cyralix.jukestarhost.manager;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.User;

import mobi.cyralix.jukestarhost.api.model.AlbumImage;
import mobi.cyralix.jukestarhost.api.model.Details;
import mobi.cyralix.jukestarhost.api.model.ExternalLinks;
import mobi.cyralix.jukestarhost.api.model.Track;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SpotifyWebManager {
    public static final long callThreshold = 500;

    public SpotifyApi api = new SpotifyApi();
    private String accessToken = null;
    public String connectionStatus = "LoggedOut";
    public String playlistStatus = "Nothing";

    public SpotifyService spotify = api.getService();
    public User spotifyUser = null;
    public Pager<PlaylistSimple> spotifyUserPlaylists = null;
    public Pager<PlaylistSimple> spotifyUserOwnedPlaylists = null;
    public Pager<PlaylistTrack> spotifyPlaylistTracks = null;
    public List<Track> processedPlaylistTracks = new ArrayList<>();

    ArrayList<MiddlewareManager.MWCall> recentMWCalls;


    public SpotifyWebManager() {
        JLLog.d("SpotifyWebManager", "Constructing class...");
        recentMWCalls = new ArrayList();
    }

    //Getters
    public String getUserID() {
        // An empty string, not null, stands for a user whose profile has not arrived yet, so
        // callers such as retrieveUsersPlaylists still get a usable value.
        return (spotifyUser == null ? "" : spotifyUser.id);
    }

    /**
     * While the profile is still unknown this reports true, so callers treat the account as
     * premium until getMe has answered.
     */
    public Boolean isAccountPremium() {
        if(spotifyUser == null) {
            JLLog.w("SpotifyWebManager", "Data about this user's Spotify account is not available yet.");
            return true;
        }
        if(spotifyUser.product.equals("premium")) {
            JLLog.i("SpotifyWebManager", "Great! This Spotify user[" + spotifyUser.id + "] has a [" + spotifyUser.product + "] account");
            return true;
        } else {
            JLLog.w("SpotifyWebManager", "Oh no! This Spotify user[" + spotifyUser.id + "] has a [" + spotifyUser.product + "] account");
            return false;
        }
    }

    public String getPlaylistStatus() {
        return playlistStatus;
    }

    //Methods to interact with Spotify Web API
    public void updateAccessToken(String newToken) {
        api.setAccessToken(newToken);
        accessToken = newToken;
        spotify.getMe(new Callback<User>() {
            @Override
            public void success(User user, Response response) {
                JLLog.d("SpotifyWebManager", "This Spotify user[" + user.id + "] has a [" + user.product + "] account");
                // spotifyUser has to be set before the playlist fetch starts, because
                // retrieveUsersPlaylists reads the user ID through getUserID.
                spotifyUser = user;
                retrieveUsersPlaylists(0); //Prepare any playlist info while we are here
            }

            @Override
            public void failure(RetrofitError error) {
                JLLog.d("SpotifyWebManager", "Failed to retrieve current user's Spotify profile: "+error.toString());
            }
        });
    }

    /**
     * nextSet is the offset of the page to request, and a call with 0 starts a fresh load.
     */
    public void retrieveUsersPlaylists(final int nextSet) {
        Map<String, Object> playlistOptions = new HashMap<>();
        playlistOptions.put(SpotifyService.OFFSET, nextSet);
        playlistOptions.put(SpotifyService.LIMIT, 50);
        spotify.getPlaylists(getUserID(), playlistOptions, new Callback<Pager<PlaylistSimple>>() {
            @Override
            public void success(Pager<PlaylistSimple> playlists, Response response) {
                // The number of real items on this page is the smaller of limit and total minus
                // offset. For example, with 120 playlists and a page at offset 100 with limit 50,
                // 120 - 100 = 20, so 20 items.
                int sizeOfBatch = (playlists.total - playlists.offset) > playlists.limit ? playlists.limit : (playlists.total - playlists.offset);
                JLLog.d("SpotifyWebManager", "Successfully retrieved user's Spotify playlists, batch [" +
                        playlists.offset + " to " + (playlists.offset + sizeOfBatch) + "] of total " + playlists.total);
                // The first page replaces the stored pager whole. Each later page only appends its
                // items to that first pager, so the stored total, offset and limit stay those of
                // page one.
                if(playlists.offset > 0) {
                    for (int i = 0; i < sizeOfBatch; i++) {
                        spotifyUserPlaylists.items.add(playlists.items.get(i));
                    }
                } else {
                    spotifyUserPlaylists = playlists;
                }

                //Check for offsets if a user has any other playlists and fetch some more
                if((playlists.total - playlists.offset) > playlists.limit) {
                    int nextSet = (playlists.offset) + (playlists.limit);
                    JLLog.d("SpotifyWebManager", "Still more playlists to retrieve. Getting next batch.");
                    retrieveUsersPlaylists(nextSet);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                JLLog.d("SpotifyWebManager", "Failed to retrieve current user's Spotify playlists"+error.toString());
            }
        });
    }

    /**
     * The argument is compared with the playlist id. The result is null when nothing has loaded or
     * when no id matches.
     */
    public String playlistURItoName(String URI) {
        String result = null;
        if(spotifyUserPlaylists == null || spotifyUserPlaylists.total <= 0) {
            return result;
        }
        // Only the pages loaded so far are searched.
        for(int i = 0; i < spotifyUserPlaylists.items.size(); i++ ) {
            PlaylistSimple p = spotifyUserPlaylists.items.get(i);
            if(p.id.equals(URI)) {
                result = p.name;
                break;
            }
        }
        return result;
    }

    /**
     * Playlist names become the keys, so of two playlists that share a name only the one later in
     * the list is kept. The method returns null rather than an empty map when no playlists have
     * loaded.
     */
    public HashMap<String, String> getUsersPlaylistsAsKeyValuePairs() {
        HashMap<String, String> playlistMap = new HashMap<String,String>();
        if(spotifyUserPlaylists != null && spotifyUserPlaylists.total > 0) {
            for(int i = 0; i < spotifyUserPlaylists.items.size(); i++ ) {
                PlaylistSimple p = spotifyUserPlaylists.items.get(i);
                JLLog.d("SpotifyWebManager", "Storing playlist [" + p.name + "] owned by [" + p.owner.id + "] in user's playlist list");
                playlistMap.put(p.name, p.id);
            }
        } else {
            JLLog.i("SpotifyWebManager", "No playlists to prepare");
            playlistMap = null;
        }
        return playlistMap;
    }

    //Only returns playlists that the current user owns
    public HashMap<String, String> getUserOwnedPlaylistsAsKeyValuePairs() {
        HashMap<String, String> playlistMap = new HashMap<String,String>();
        if(spotifyUserPlaylists != null && spotifyUserPlaylists.total > 0) {
            for(int i = 0; i < spotifyUserPlaylists.items.size(); i++ ) {
                PlaylistSimple p = spotifyUserPlaylists.items.get(i);
                // This comparison reads spotifyUser.id and so relies on the profile already being
                // set. In the updateAccessToken flow that is the case, because playlists are only
                // fetched after getMe succeeds.
                if(p.owner.id.equals(spotifyUser.id)) {
                    playlistMap.put(p.name, p.id);
                }
            }
        } else {
            JLLog.i("SpotifyWebManager", "No playlists to prepare");
            playlistMap = null;
        }
        return playlistMap;
    }

    //Another helper function to allow retrieval of a playlist once its ID has been saved
    public String getPlaylistOwner(String playlistID) {
        String result = null;
        if(spotifyUserPlaylists != null && spotifyUserPlaylists.total > 0) {
            for(int i = 0; i < spotifyUserPlaylists.items.size(); i++ ) {
                PlaylistSimple p = spotifyUserPlaylists.items.get(i);
                // The first playlist whose id matches wins, and its owner ID is what the track
                // request in retrievePlaylistData needs.
                if(p.id.equals(playlistID)) {
                    JLLog.i("SpotifyWebManager", "This playlist [" + p.name + "][" + p.id + "] is a match to saved playlist [" + playlistID + "], returning the owner ["+ p.owner.id +"]");
                    return p.owner.id;
                }
            }
        }
        //No matching playlist, fall back to the current user
        JLLog.w("SpotifyWebManager", "No playlist data available to search through.");
        // A user not yet known, or a null user ID, is returned as the literal string "null", not
        // as null.
        result = (spotifyUser == null || spotifyUser.id == null ? "null" : spotifyUser.id);
        if(spotifyUser == null || spotifyUser.id == null) {
            JLLog.e("SpotifyWebManager", "The Spotify userID is null! This shouldn't be the case...");
        }
        return result;
    }

    /**
     * Each call fetches one page of up to 100 tracks starting at offset nextSet. The status is set
     * to "Downloading" before the request goes out, so a reader can see a download in progress.
     */
    public void retrievePlaylistData(final Context jlContext, final String playlistID, final int nextSet) {
        playlistStatus = "Downloading";
        String playlistOwner = getPlaylistOwner(playlistID);
        Map<String, Object> trackOptions = new HashMap<>();
        trackOptions.put(SpotifyService.OFFSET, nextSet);
        trackOptions.put(SpotifyService.LIMIT, 100);
        spotify.getPlaylistTracks(playlistOwner, playlistID, trackOptions, new Callback<Pager<PlaylistTrack>>() {
            @Override
            public void success(Pager<PlaylistTrack> tracks, Response response) {
                JLLog.d("SpotifyWebManager", "Successfully retrieved [" + tracks.limit + "] of a total [" + tracks.total + "] tracks in Spotify playlist. Next list [" + tracks.next + "]");
                // Only the latest page is held here. processPlaylistData reads it right away,
                // before the next request replaces it.
                spotifyPlaylistTracks = tracks;
                // A page at offset 0 counts as a new selection, which clears earlier tracks. Later
                // pages append to the tracks already built.
                if(tracks.offset > 0) {
                    processPlaylistData(jlContext, playlistID, false);
                } else {
                    processPlaylistData(jlContext, playlistID, true);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                JLLog.w("SpotifyWebManager", "Failed to retrieve tracks within Spotify playlist"+ error.toString());
                // On a failed page the chain stops, and tracks from earlier pages are kept.
                playlistStatus = "Error";
            }
        });
    }

    /**
     * Converts the page held in spotifyPlaylistTracks into Track objects, then either asks for the
     * next page or marks the load "Complete". newSelection decides whether the earlier list is
     * cleared first.
     */
    public void processPlaylistData(final Context jlContext, final String playlistID, Boolean newSelection) {
        if(spotifyPlaylistTracks != null && spotifyPlaylistTracks.total > 0) {
            playlistStatus = "Processing";
            if(newSelection) {
                JLLog.d("SpotifyWebManager", "New playlist selection. Clearing any previous track data from Cyralix.");
                processedPlaylistTracks.clear();
            }

            // This uses the same batch rule as the playlist paging. With 230 tracks, the page at
            // offset 200 with limit 100 yields 30 items.
            int sizeOfBatch = (spotifyPlaylistTracks.total - spotifyPlaylistTracks.offset) > spotifyPlaylistTracks.limit ? spotifyPlaylistTracks.limit : (spotifyPlaylistTracks.total - spotifyPlaylistTracks.offset);
            for (int i = 0; i < sizeOfBatch; i++) {
                PlaylistTrack topUpTrack = spotifyPlaylistTracks.items.get(i);
                kaaes.spotify.webapi.android.models.Track spotifyWebTrack = topUpTrack.track;
                Track jlTrack = new Track();
                // An id of -1 marks a track built from Spotify data.
                jlTrack.id = -1;
                jlTrack.details = new Details();
                jlTrack.details.externalLinks = new ExternalLinks();
                jlTrack.details.externalLinks.albumImage = new AlbumImage();
                jlTrack.details.trackTitle = spotifyWebTrack.name;
                // Only the first listed artist is kept. A track with no artists gets the name
                // "Unknown Artist" and a null artist URI.
                if (spotifyWebTrack.artists.size() != 0) {
                    jlTrack.details.trackArtist = spotifyWebTrack.artists.get(0).name;
                } else {
                    jlTrack.details.trackArtist = "Unknown Artist";
                }
                jlTrack.details.trackAlbum = spotifyWebTrack.album.name;
                jlTrack.details.externalLinks.trackURI = spotifyWebTrack.uri;
                jlTrack.details.externalLinks.albumURI = spotifyWebTrack.album.uri;
                jlTrack.details.externalLinks.artistURI = spotifyWebTrack.artists.size() != 0 ? spotifyWebTrack.artists.get(0).uri : null;
                // The album images are mapped by index: large takes 0, medium takes 1, and small
                // takes 2. When images are missing, the last available index fills the gap. With
                // two images, large gets 0 and both medium and small get 1. With one image, all
                // three get 0. With none, the albumImage fields are left unset.
                if (spotifyWebTrack.album.images.size() != 0) {
                    //Fall back to the first image when there is only one
                    int secondImage = spotifyWebTrack.album.images.size() > 1 ? 1 : 0;
                    jlTrack.details.externalLinks.albumImage.large = spotifyWebTrack.album.images.get(0).url;
                    jlTrack.details.externalLinks.albumImage.medium = spotifyWebTrack.album.images.get(secondImage).url;
                    if (spotifyWebTrack.album.images.size() > 2) {
                        jlTrack.details.externalLinks.albumImage.small = spotifyWebTrack.album.images.get(2).url;
                    } else {
                        jlTrack.details.externalLinks.albumImage.small = spotifyWebTrack.album.images.get(secondImage).url;
                        JLLog.w("SpotifyWebManager", "Only two images available for track [" + spotifyWebTrack.name + "]");
                    }
                } else {
                    JLLog.w("SpotifyWebManager", "No images available for track [" + spotifyWebTrack.name + "]");
                }

                processedPlaylistTracks.add(jlTrack);
            }
            JLLog.d("SpotifyWebManager", "Processed and created [" + processedPlaylistTracks.size() + "] tracks");
            //Check for offsets if a user has any other tracks in their playlist and fetch some more
            if ((spotifyPlaylistTracks.total - spotifyPlaylistTracks.offset) > spotifyPlaylistTracks.limit) {
                int nextSet = (spotifyPlaylistTracks.offset) + (spotifyPlaylistTracks.limit);
                JLLog.d("SpotifyWebManager", "Still more tracks in playlist to retrieve. Getting next batch.");
                retrievePlaylistData(jlContext, playlistID, nextSet);
            } else {
                playlistStatus = "Complete";
            }
        } else {
            // An empty playlist leaves no tracks from an earlier one.
            if(newSelection) {
                processedPlaylistTracks.clear();
            }
            playlistStatus = "Complete";
        }
    }

    /**
     * There is no early exit, so the last track with a matching URI wins. When nothing matches, a
     * new empty Track is returned instead of null.
     */
    public Track getSongFromPlaylistByURI(String uri) {
        Track song = new Track();
        for (int i = 0; i < processedPlaylistTracks.size(); i++) {
            if(processedPlaylistTracks.get(i).getSongURI().equals(uri)) {
                JLLog.i("SpotifyWebManager", "Found a song  [" + processedPlaylistTracks.get(i).getSongURI() + "] in the retrieved favourites playlist that matches [" + uri + "]");
                song = processedPlaylistTracks.get(i);
            }
        }
        return song;
    }

    /**
     * Tracks are drawn at random with replacement, so the same URI can appear more than once. A
     * request for 3 songs might give "a,b,a". An empty string comes back when no tracks are loaded
     * or when numSongs is 0.
     */
    public String chooseRandomSongsFromFavouritesPlaylist(Integer numSongs) {
        String songList = "";
        //TODO Instead of the whole list of processedPlaylistTracks just go with the Favs playlist block
        Integer tunesInPlaylist = processedPlaylistTracks.size();
        if(tunesInPlaylist > 0) {
            for (int i = 0; i < numSongs; i++) {
                //Choose a random number between ranges
                Integer randSongChoice = randInt(0, tunesInPlaylist - 1);
                String songAtIndex = processedPlaylistTracks.get(randSongChoice).getSongURI();

                //Only add a comma, not a space for "purdy"
                if (i > 0) {
                    songList = songList + "," + songAtIndex;
                } else {
                    songList = songList + songAtIndex;
                }
            }
            JLLog.i("SpotifyWebManager", "Created a list of the following [" + numSongs + "] songs to check[" + songList + "]");
        } else {
            JLLog.w("SpotifyWebManager", "Cannot pick songs from Favourites playlist as there are no songs (perhaps not downloaded).");
        }
        return songList;
    }

    /**
     * Returns a value from min to max, with both ends included. nextInt(max - min + 1) gives 0 to
     * max - min, and adding min shifts that range. For randInt(0, 4) that is nextInt(5) + 0, which
     * gives 0 to 4. A new Random is made on each call.
     */
    public static int randInt(int min, int max) {
        Random rand = new Random();
        return rand.nextInt((max - min) + 1) + min;
    }


}
