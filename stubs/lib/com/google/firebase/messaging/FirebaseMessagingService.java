// Stand-in for Firebase messaging's FirebaseMessagingService: the service that receives push
// messages. Nothing arrives from a server here; a run delivers a message by calling
// onMessageReceived(new RemoteMessage(...)) on the app's service.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
