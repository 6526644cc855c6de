// Stand-in for the Spotify Android auth SDK's AuthenticationResponse: the result of a login, read
// from the intent a run delivers to the activity's onActivityResult (build it with toIntent).
package com.spotify.sdk.android.authentication;

import android.content.Intent;

public class AuthenticationResponse {

    public enum Type {
        CODE,
        TOKEN,
        ERROR,
        EMPTY
    }

    static final String EXTRA_TYPE = "spotify.auth.type";
    static final String EXTRA_VALUE = "spotify.auth.value";
    static final String EXTRA_ERROR = "spotify.auth.error";

    private final Type type;
    private final String code;
    private final String accessToken;
    private final String error;

    AuthenticationResponse(Type type, String code, String accessToken, String error) {
        this.type = type;
        this.code = code;
        this.accessToken = accessToken;
        this.error = error;
    }

    /**
     * Hook for a run: the result intent of a login. codeOrToken is the authorization code for CODE,
     * the access token for TOKEN, ignored otherwise; error is the error text (for ERROR).
     */
    public static Intent toIntent(Type type, String codeOrToken, String error) {
        Intent intent = new Intent();
        intent.putExtra(EXTRA_TYPE, type.name());
        intent.putExtra(EXTRA_VALUE, codeOrToken);
        intent.putExtra(EXTRA_ERROR, error);
        return intent;
    }

    static AuthenticationResponse fromIntent(Intent intent) {
        String typeName = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
        if (typeName == null) {
            return new AuthenticationResponse(Type.EMPTY, null, null, null);
        }
        Type type = Type.valueOf(typeName);
        String value = intent.getStringExtra(EXTRA_VALUE);
        return new AuthenticationResponse(type,
                type == Type.CODE ? value : null,
                type == Type.TOKEN ? value : null,
                intent.getStringExtra(EXTRA_ERROR));
    }

    public Type getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getError() {
        return error;
    }
}
