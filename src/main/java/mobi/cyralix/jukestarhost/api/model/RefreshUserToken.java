/*
 * Holds a message and a new session token; both getters may return null.
 */
package mobi.cyralix.jukestarhost.api.model;

public class RefreshUserToken {
    public String message;
    public String session_token;

    public String getMessage()
    {
        return message;
    }

    public String getSessionToken()
    {
        return session_token;
    }
}
