// Stand-in for the Facebook SDK's GraphRequest: the "/me" request answers on the main looper
// from the current Profile (id, name, and link when set), limited to the "fields" parameter if
// one is given. Without a current token, or with a profile of another user, the answer is null.
package com.facebook;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * This returns nothing and makes no network call. The SDK's executeAsync sends the request in
     * the background and returns a GraphRequestAsyncTask.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    // A failed lookup gives a null object, and the response carries no error. In
                    // the SDK, GraphResponse reports the error through getError.
                    callback.onCompleted(me(), new GraphResponse());
                }
            }
        });
    }

    private JSONObject me() {
        Profile profile = Profile.getCurrentProfile();
        if (accessToken == null || profile == null || profile.getId() == null
                || !profile.getId().equals(accessToken.getUserId())) {
            return null;
        }
        String fields = parameters == null ? null : parameters.getString("fields");
        List<String> wanted = Arrays.asList((fields == null ? "id,name" : fields).split("\\s*,\\s*"));
        JSONObject object = new JSONObject();
        try {
            if (wanted.contains("id")) {
                object.put("id", profile.getId());
            }
            if (wanted.contains("name") && profile.getName() != null) {
                object.put("name", profile.getName());
            }
            Uri link = profile.getLinkUri();
            if (wanted.contains("link") && link != null) {
                object.put("link", link.toString());
            }
        } catch (JSONException e) {
            return null;
        }
        return object;
    }
}
