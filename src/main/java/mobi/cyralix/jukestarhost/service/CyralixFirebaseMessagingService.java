package mobi.cyralix.jukestarhost.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import mobi.cyralix.jukestarhost.CyralixHostApp;
import mobi.cyralix.jukestarhost.utils.AppLog;

/**
 * Passes every incoming message to the app's NotificationManager; this service does no handling
 * of its own beyond logging the sender.
 */
public class CyralixFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppLog.d("CyralixFirebaseMsgService", "FCM Notification From: " + remoteMessage.getFrom());
        ((CyralixHostApp) getApplication()).notificationMgr.handleMessage(remoteMessage);
    }

}
