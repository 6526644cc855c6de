package mobi.cyralix.jukestarhost.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;

import java.io.IOException;

import mobi.cyralix.jukestarhost.CyralixHostApp;
import mobi.cyralix.jukestarhost.R;

// A lot of hoops to have to jump through if you want to have bitmap icon,
// Expanded view, and Android pre-Lollipop compatibility

public class NotificationManager {
    private static final String TAG = "Notification";
    /**
     * Each notification gets a new id from this counter so it doesn't replace an earlier one. The
     * count is per instance, so a second instance starts again from 1.
     */
    public Integer notificationsCount = 0;

    /**
     * User-visible name of the channel the playback service's notification goes to.
     */
    public static final String CHANNEL_NAME = "Cyralix playback";

    /**
     * Shows a push message's notification title and text.
     */
    public void handleMessage(RemoteMessage message) {
        if (message.getNotification() != null) {
            String body = message.getNotification().getBody();
            prepNotificationNoIntent(CyralixHostApp.getAppContext(), message.getNotification().getTitle(), body, body, "");
        }
    }

    public void prepNotificationNoIntent(Context context,String notifTitle, String notifShortDesc, String notifLongDesc, String notifIconUrl){
        // Only an empty string takes the synchronous path without an icon; any other value, null
        // included, goes through the background load.
        if (!"".equals(notifIconUrl)) {
            // Load the icon in the background, the task then sends the notification
            PrepareNotifWithBitmapTask tryMakingBitmap = new PrepareNotifWithBitmapTask(context, notifTitle, notifShortDesc, notifLongDesc, notifIconUrl);
            // The task itself sends the notification from its background thread. If the icon
            // cannot be loaded, it is sent with the fallback icon.
            tryMakingBitmap.execute(notifIconUrl);
        } else {
            sendNotificationNoIntent(context, notifTitle, notifShortDesc, notifLongDesc, null);
        }
    }

    public synchronized void sendNotificationNoIntent(Context context, String notifTitle, String notifShortDesc, String notifLongDesc, Bitmap notifBitmap) {
        // Create an empty pending intent and the notificationBuilder
        NotificationCompat.BigTextStyle bigStyle = new NotificationCompat.BigTextStyle();
        bigStyle.bigText(notifLongDesc);
        // An intent with no action or target, wrapped so the notification still has a content
        // intent.
        Intent noIntent = new Intent();
        PendingIntent noPendingIntent =
                PendingIntent.getActivity(context, 0, noIntent, 0);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(notifTitle)
                .setContentText(notifShortDesc)
                .setContentIntent(noPendingIntent)
                .setStyle(bigStyle);
        // If we're at Honeycomb or later, display the large icon
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A failed or absent bitmap falls back to the launcher icon, so the large icon is
            // never left empty on Honeycomb and later.
            if (notifBitmap != null) {
                notificationBuilder
                        .setLargeIcon(notifBitmap);
            } else {
                notificationBuilder
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
            }
        }
        // Call the notificationsManager to actually send the notification
        // Increment the notificationCount so we keep notifications separate
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Pre-increment, so the first notification uses id 1.
        notificationManager.notify(++notificationsCount, notificationBuilder.build());

        JLLog.d(TAG, "Sending notification number [" + notificationsCount + "]");
    }

    // Async thread that creates the bitmap in a background thread, and then initializes the
    // notification
    private class PrepareNotifWithBitmapTask extends AsyncTask<String, Void, Boolean> {
        private Context mContext;
        private String mNotifTitle;
        private String mNotifShortDesc;
        private String mNotifLongDesc;

        public PrepareNotifWithBitmapTask(Context context, String notifTitle,
                                          String notifShortDesc, String notifLongDesc, String notifIconUrl) {
            this.mContext = context;
            this.mNotifTitle = notifTitle;
            this.mNotifShortDesc = notifShortDesc;
            this.mNotifLongDesc = notifLongDesc;
        }

        // Take the supplied URL string and turn it into a bitmap
        @Override
        protected Boolean doInBackground(String... notifIconUrl) {
            Boolean bitmapPrepared = false;
            Bitmap bitmap = null;
            // Only continue if there was at least one URL
            if (notifIconUrl.length > 0) {
                String urlToGetFrom = notifIconUrl[0];
                JLLog.i(TAG, "Attempting to create created bitmap from: " + notifIconUrl[0]);
                // Use the picasso library to safely convert the URL's String representation into a bitmap
                try {
                    // Picasso's get() blocks until the image arrives, which is why this runs in
                    // doInBackground. The width dimension is used for both sides, so the icon
                    // comes out square and centre-cropped.
                    bitmap = Picasso.with(mContext).load(urlToGetFrom)
                            .resizeDimen(android.R.dimen.notification_large_icon_width, android.R.dimen.notification_large_icon_width)
                            .centerCrop()
                            .get();
                } catch (IOException e) {
                    JLLog.e(TAG, "Failed to create bitmap");
                }
            }
            // Send the notification with the loaded bitmap, or the fallback icon without one
            sendNotificationNoIntent(mContext, mNotifTitle, mNotifShortDesc, mNotifLongDesc, bitmap);
            if (bitmap != null) {
                bitmapPrepared = true;
            }
            // True only when a bitmap was loaded.
            return bitmapPrepared;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            if (aBoolean) {
                JLLog.i(TAG, "Successfully created bitmap and sent notification");
            } else {
                JLLog.i(TAG, "Failed to create bitmap, sent notification with the fallback icon");
            }
        }
    }
}
