/*
 * Holds a message and a session token; unlike RefreshUserToken, both getters turn null into an
 * empty string.
 */
package mobi.cyralix.jukestarhost.api.model;

public class SessionTokenRefresh {

    public String message;
    public String session_token;

    public String getMessage() {
        return (message != null ? message : "");
    }

    public String getSessionToken() {
        return (session_token != null ? session_token : "");
    }
}
