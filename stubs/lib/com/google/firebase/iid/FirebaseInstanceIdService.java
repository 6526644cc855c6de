// Stand-in for Firebase instance id's FirebaseInstanceIdService: told when the push token changes.
// No token is ever issued here; a run calls onTokenRefresh() on the app's service to simulate one.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
