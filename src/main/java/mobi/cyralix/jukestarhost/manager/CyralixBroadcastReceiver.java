/*
 * Reacts to the broadcast action mobi.cyralix.ListenToRadio by checking the party ID and data
 * token extras, then choosing one of three routes. It joins the radio party through PartyManager
 * and opens RadioActivity when the join succeeds, or opens RadioActivity straight away if that
 * party is already current. When the app is not logged in or lacks a valid Spotify session, it
 * opens SplashscreenActivity with the request attached instead. Any other action is logged and
 * shown in a toast.
 */
package mobi.cyralix.jukestarhost.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import mobi.cyralix.jukestarhost.CyralixHostApp;
import mobi.cyralix.jukestarhost.RadioActivity;
import mobi.cyralix.jukestarhost.SplashscreenActivity;
import mobi.cyralix.jukestarhost.utils.AppLog;
import mobi.cyralix.jukestarhost.utils.ResultCallback;

/**
 * The CyralixBroadcastReceiver listens for broadcasted intents (Broadcast Intents)
 * to handle in the application from other applications.
 *
 * Currently handled:
 * - mobi.cyralix.ListenToRadio with the extras partyID and partyDataToken
 */
public class CyralixBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {

        // Handle a request to listen to a radio party
        if ("mobi.cyralix.ListenToRadio".equals(intent.getAction())) {
            AppLog.info("CyralixBroadcastReceiver", "Broadcast Intent Detected [" + intent.getAction() + "]: partyID[" + intent.getIntExtra("partyID", 0) + "] partyDataToken[" + intent.getStringExtra("partyDataToken") + "]");
            PartyManager partyManager = PartyManager.getInstance();

            // A missing partyID reads as 0 through the default given to getIntExtra, so 0 and a
            // missing token both stop here without any message to the user.
            if ((intent.getIntExtra("partyID", 0) == 0) || (intent.getStringExtra("partyDataToken") == null)) {
                AppLog.error("CyralixBroadcastReceiver", "Invalid data received in broadcast, cannot begin to listen to radio");
                return;
            }

            // Both conditions are needed: the middleware status must start with "LoggedIn" and
            // SpotifyAuthManager must report a valid session; otherwise the request goes to the
            // splash screen.
            if (((CyralixHostApp) context.getApplicationContext()).middlewareMgr.getConnectionStatus().startsWith("LoggedIn") && SpotifyAuthManager.getInstance().hasValidSession()) {

                if (partyManager.getCurrentParty() == null) {
                    // Joining is asynchronous; the activity opens only from the callback when the
                    // result is true, and a false result does nothing further here.
                    partyManager.joinRadio(intent.getIntExtra("partyID", 0), intent.getStringExtra("partyDataToken"), new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean result) {
                            if (result) {
                                Intent intent1 = new Intent(CyralixHostApp.getAppContext(), RadioActivity.class);
                                // NEW_TASK is needed because the activity is started from the
                                // application context rather than from an Activity; CLEAR_TOP
                                // closes any activities above an existing RadioActivity in the
                                // task.
                                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                CyralixHostApp.getAppContext().startActivity(intent1);
                            }
                        }
                    });
                } else {
                    // getId() returns an Integer that is unboxed here, so this compares the ID
                    // values; a different current party is never replaced, only reported.
                    if (partyManager.getCurrentParty().getId() == intent.getIntExtra("partyID", 0)) {
                        Intent intent1 = new Intent(CyralixHostApp.getAppContext(), RadioActivity.class);
                        intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        CyralixHostApp.getAppContext().startActivity(intent1);
                    } else {
                        Toast.makeText(context, "Please end your existing party in the Cyralix Host app first", Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                // Not logged in or not authenticated: start the Splashscreen and pass the action on to it
                Intent intent1 = new Intent(CyralixHostApp.getAppContext(), SplashscreenActivity.class);
                intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The same ID and token are copied into a Bundle with an "action" key of
                // "listenToRadio" and stored as the single "postAction" extra.
                Bundle bundle = new Bundle();
                bundle.putString("action", "listenToRadio");
                bundle.putInt("partyID", intent.getIntExtra("partyID", 0));
                bundle.putString("partyDataToken", intent.getStringExtra("partyDataToken"));
                intent1.putExtra("postAction", bundle);
                CyralixHostApp.getAppContext().startActivity(intent1);
            }

        } else {
            // Catch all for broadcast intents we were not expecting
            AppLog.warn("CyralixBroadcastReceiver", "Unknown Broadcast Intent Detected [" + intent.getAction() + "]: " + String.valueOf(intent.getExtras()));
            Toast.makeText(context, "Unknown Broadcast Intent Detected [" + intent.getAction() + "]", Toast.LENGTH_LONG).show();
        }
    }
}
