// Stand-in for the Facebook SDK's FacebookSdk: initialisation is a no-op, as there is no
// Facebook service to set up here.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Reads no application id or settings, unlike the SDK's initialiser.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
