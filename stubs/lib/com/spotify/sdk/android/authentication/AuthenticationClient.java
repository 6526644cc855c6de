// Stand-in for the Spotify Android auth SDK's AuthenticationClient. There is no login UI here:
// openLoginActivity opens nothing, and the result is the intent a run delivers to the activity's
// onActivityResult (see AuthenticationResponse.toIntent).
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AuthenticationClient {

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        // No login screen exists here; the run delivers the result.
    }

    /** Reads the result intent; a missing intent or one without a result gives Type.EMPTY. */
    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        return AuthenticationResponse.fromIntent(intent);
    }

    /** No stored login cookies exist here, so there is nothing to clear. */
    public static void logout(Context context) {
    }
}
