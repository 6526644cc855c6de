// Stand-in for the Facebook SDK's Profile: the signed-in user's public profile. A run sets the
// user who can log in with Profile.setCurrentProfile(new Profile(...)); LoginManager.logOut()
// clears it.
package com.facebook;

import android.net.Uri;

public final class Profile {

    private static Profile current;

    private final String id;
    /**
     * First, middle and last names are stored but have no getters here, unlike the SDK's Profile,
     * which offers getFirstName, getMiddleName and getLastName.
     */
    private final String firstName;
    private final String middleName;
    private final String lastName;
    private final String name;
    private final Uri linkUri;

    public Profile(String id, String firstName, String middleName, String lastName, String name, Uri linkUri) {
        this.id = id;
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.name = name;
        this.linkUri = linkUri;
    }

    public static synchronized Profile getCurrentProfile() {
        return current;
    }

    public static synchronized void setCurrentProfile(Profile profile) {
        current = profile;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getLinkUri() {
        return linkUri;
    }
}
