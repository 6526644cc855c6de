// Stand-in for the Facebook SDK's AccessToken: the current sign-in of a user id. LoginButton
// makes one current on a successful login, LoginManager.logOut() clears it.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    private final String userId;

    /**
     * Only a user id here, unlike the SDK's constructor, which also takes the token string,
     * application id, permissions and dates.
     */
    public AccessToken(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }
}
