/*
 * Turns a list of Track objects into a JSON string holding an "error" flag and a "favourites"
 * array, with one entry per track. Each entry is tagged with source "spotify" and holds nested
 * details, external links and album images. The key names and nesting match the fields of Details,
 * ExternalLinks and AlbumImage. Any JSONException gives the fallback {"error":"true"} instead, and
 * "" if even that cannot be built.
 */
package mobi.cyralix.jukestarhost.api;

import java.util.List;

import mobi.cyralix.jukestarhost.api.model.Track;
import mobi.cyralix.jukestarhost.manager.JLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {

    /**
     * playlistTracks must be non-null, because a null list throws outside the JSONException
     * handler. A track whose id is null contributes "" for every value through Track's getters,
     * and org.json drops any key whose value is null.
     */
    public String playlistTracksToJSON(List<Track> playlistTracks) {
        String jsonText;

        try {
            JSONObject jsonObj = new JSONObject();
            // The flag is the string "false", not a JSON boolean.
            jsonObj.put("error", "false");
            JSONArray jsonArr = new JSONArray();

            for (Track track : playlistTracks) {
                JSONObject trackObj = new JSONObject();
                trackObj.put("source", "spotify");
                JSONObject detailsObj = new JSONObject();
                detailsObj.put("trackTitle", track.getTitle());
                detailsObj.put("trackArtist", track.getArtist());
                detailsObj.put("trackAlbum", track.getAlbum());
                JSONObject extLinksObj = new JSONObject();
                extLinksObj.put("trackURI", track.getSongURI());
                extLinksObj.put("artistURI", track.getArtistURI());
                extLinksObj.put("albumURI", track.getAlbumURI());
                JSONObject imagesObj = new JSONObject();
                imagesObj.put("large", track.getLrgImage());
                imagesObj.put("medium", track.getMedImage());
                imagesObj.put("small", track.getSmlImage());
                extLinksObj.put("albumImage", imagesObj);
                detailsObj.put("externalLinks", extLinksObj);
                trackObj.put("details", detailsObj);

                jsonArr.put(trackObj);
            }
            jsonObj.put("favourites", jsonArr);
            jsonText = jsonObj.toString();
        } catch (JSONException e) {
            JLLog.w("JSONUtil", "Error creating JSON: " + e.toString());
            try{
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("error", "true");
                jsonText = jsonObj.toString();
            }catch (JSONException e1) {
                JLLog.e("JSONUtil", "Secondary error creating JSON: " + e1.toString());
                jsonText = "";
            }
        }

        return jsonText;
    }

}
