/*
 * Logs each Firebase Cloud Messaging token refresh through AppLog; the new token itself is not
 * read or stored here.
 */
package mobi.cyralix.jukestarhost.service;

import com.google.firebase.iid.FirebaseInstanceIdService;

import mobi.cyralix.jukestarhost.utils.AppLog;

public class CyralixFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        AppLog.i("CyralixFirebaseInstanceIDService", "FCM token refreshed...");
    }
}
