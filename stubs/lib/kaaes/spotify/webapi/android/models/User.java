// Stand-in for the Spotify Web API Android client's User: the current user from /me (JSON keys).
package kaaes.spotify.webapi.android.models;

/**
 * Lacks the library's country, email and birthdate.
 */
public class User extends UserPublic {
    public String product;
}
