// Stand-in for the Spotify Android player SDK's Config: what the player is created with.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final String oauthToken;
    final String clientId;
    public String cachePath;
    boolean useCache = true;

    public Config(Context context, String oauthToken, String clientId) {
        this.oauthToken = oauthToken;
        this.clientId = clientId;
        this.cachePath = context.getCacheDir().getAbsolutePath();
    }

    public Config useCache(boolean useCache) {
        this.useCache = useCache;
        return this;
    }
}
