/*
 * Connects the host's Spotify account and sends the user onward once the session is valid and
 * premium. Login opens the Spotify SDK login activity with request code 1337 and asks for an
 * authorization code. onActivityResult swaps that code for access and refresh tokens through
 * SpotifyTokenSwap, passes them to SpotifyAuthManager, broadcasts DID_UPDATE_SPOTIFY_SESSION and
 * checks for premium. refreshUi draws the username, status and button states from
 * SpotifyAuthManager, and a local broadcast receiver registered between onResume and onPause
 * reruns it. The launching intent can carry an autoProceed flag and a postAction bundle, which
 * proceedIfReady uses to join radio, finish, or open a party screen.
 */
package mobi.cyralix.jukestarhost;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.manager.SpotifyAuthManager;
import mobi.cyralix.jukestarhost.utils.AppLog;
import mobi.cyralix.jukestarhost.utils.ResultCallback;
import mobi.cyralix.jukestarhost.utils.SpotifyTokenSwap;

/**
 * Session state is read and changed only through SpotifyAuthManager.getInstance(), so changes made
 * here show on any screen that reads the same instance.
 */
public class StreamingLoginActivity extends AppCompatActivity {

    private SpotifyAuthManager spotifySessionManager;
    private CyralixHostApp app;

    private TextView usernameText;
    private TextView statusText;
    private Button loginButton;
    private Button logoutButton;
    private Button nextButton;
    private ProgressBar progressBar;

    /**
     * Null unless the launching intent has a "postAction" extra; its "action" string picks the
     * route in proceedIfReady: "listenToRadio", "returnToParty", or anything else for the party
     * screens.
     */
    private Bundle postActionBundle;

    Tracker analyticsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_streaming_login);

        this.app = (CyralixHostApp)getApplicationContext();
        this.spotifySessionManager = SpotifyAuthManager.getInstance();

        this.usernameText = (TextView)findViewById(R.id.sourceUsername);
        this.statusText = (TextView)findViewById(R.id.sourceStatus);
        this.loginButton = (Button)findViewById(R.id.btnLogin);
        this.logoutButton = (Button)findViewById(R.id.btnLogout);
        this.nextButton = (Button)findViewById(R.id.btnNext);
        this.progressBar = (ProgressBar)findViewById(R.id.progressBar);

        this.analyticsTracker = ((CyralixHostApp)getApplication()).getTracker(CyralixHostApp.TrackerName.APP_TRACKER);

        // getExtras() is checked first because an intent started without extras returns null
        // there.
        if (this.getIntent().getExtras() != null) {
            // If the intent has extras but no "postAction", postActionBundle stays null and
            // proceedIfReady takes its default route.
            if (this.getIntent().getExtras().containsKey("postAction")) {
                this.postActionBundle = this.getIntent().getBundleExtra("postAction");
                AppLog.debug("StreamingLoginActivity", "This intent contains a postAction bundle: " + this.postActionBundle.getString("action", ""));
            }
        }

        // Initialize the UI.
        this.refreshUi();

        // If the Spotify session of a known user is no longer valid...
        if (!this.spotifySessionManager.hasValidSession() && this.spotifySessionManager.currentUser != null) {

            // Prompt for a Spotify login automatically.
            this.startSpotifyLogin();
        }

        // If we should automatically proceed, then let's do so!
        if (this.getIntent().getBooleanExtra("autoProceed", false)) {
            // If the session is not ready, proceedIfReady stays on this screen, and the login
            // callbacks in onActivityResult call it again once tokens arrive; a user with no
            // remembered account is not prompted automatically, so nothing moves on until they tap
            // Login.
            this.proceedIfReady();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity Result
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 1337 matches the request code that startSpotifyLogin passes to openLoginActivity;
        // results with any other code are ignored.
        if (requestCode == 1337) {
            // The branches below handle TOKEN, CODE and ERROR, and a fallback covers every other
            // response type.
            AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);

            // A direct access token is logged in without a refresh token.
            if (response.getType() == AuthenticationResponse.Type.TOKEN) {

                // Clears any earlier failure text before the asynchronous login starts.
                this.statusText.setText("");

                // Pass the access token into our session manager.
                spotifySessionManager.loginWithAccessToken(response.getAccessToken(), new ResultCallback<Boolean>() {
                    // This callback never reads result: the broadcast, the premium check and
                    // hiding the progress bar happen on success and on failure alike.
                    @Override
                    public void onResult(Boolean result) {

                        // Notify other components.
                        LocalBroadcastManager.getInstance(CyralixHostApp.getAppContext()).sendBroadcast(new Intent("DID_UPDATE_SPOTIFY_SESSION"));

                        // This may run off the main thread, which is why showNotPremiumDialog
                        // posts its dialog to the main looper.
                        checkPremium();

                        // The view changes are posted to the main thread because this callback
                        // does not say which thread it runs on.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Hide the progress bar.
                                progressBar.setVisibility(ProgressBar.GONE);

                                // If we should automatically proceed, then let's do so!
                                if (StreamingLoginActivity.this.getIntent().getBooleanExtra("autoProceed", false)) {
                                    StreamingLoginActivity.this.proceedIfReady();
                                }
                            }
                        });
                    }
                });

                // The success event is sent as soon as the token arrives, before the asynchronous
                // session login above has finished.
                this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Spotify").setAction("Login").setLabel("Success").build());
            }
            else if (response.getType() == AuthenticationResponse.Type.CODE) {

                // This is the response type the login request asks for: the short-lived code must
                // be swapped for tokens before any session exists.
                this.statusText.setText("Authenticating...");
                AppLog.info("StreamingLoginActivity", "Got access code from Spotify Server.");

                // Swap the access code for an access token.
                new SpotifyTokenSwap().swapAccessCode(response.getCode(), new ApiCallback<SpotifyTokenSwap.SwapSuccessResponse>() {
                    // Once the code is swapped, loginWithTokens stores both tokens, and its
                    // callback drives the rest of the screen update.
                    @Override
                    public void onSuccess(SpotifyTokenSwap.SwapSuccessResponse swapResponse) {

                        AppLog.info("StreamingLoginActivity", "Successfully swapped Spotify access code for access token.");

                        // Pass the access token into our session manager.
                        spotifySessionManager.loginWithTokens(swapResponse.getAccessToken(), swapResponse.getRefreshToken(), new ResultCallback<Boolean>() {
                            // This path sends no Spotify login analytics event, unlike the TOKEN
                            // and ERROR branches.
                            @Override
                            public void onResult(Boolean result) {

                                // Notify other components.
                                LocalBroadcastManager.getInstance(CyralixHostApp.getAppContext()).sendBroadcast(new Intent("DID_UPDATE_SPOTIFY_SESSION"));

                                // Check that the user has a Premium Spotify account.
                                checkPremium();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Hide the progress bar.
                                        progressBar.setVisibility(ProgressBar.GONE);
                                        // The status follows the login result and the session:
                                        // connected, not premium or failed.
                                        if (result) refreshUi();
                                        else statusText.setText(getString(R.string.text_spotify_status_login_failed));

                                        // If we should automatically proceed, then let's do so!
                                        if (StreamingLoginActivity.this.getIntent().getBooleanExtra("autoProceed", false)) {
                                            // autoProceed is read from the launching intent on
                                            // every login, so it applies to retries made on this
                                            // screen as well.
                                            StreamingLoginActivity.this.proceedIfReady();
                                        }
                                    }
                                });

                            }
                        });

                    }

                    @Override
                    public void onError(final ApiError error) {
                        // A failed swap leaves the session untouched and sends no broadcast, so
                        // other components keep their current state.
                        AppLog.info("StreamingLoginActivity", "Error swapping Spotify access code for access token...");

                        // Shown like a failed login, so the user can retry.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.setVisibility(ProgressBar.GONE);
                                statusText.setText(getString(R.string.text_spotify_status_login_failed));
                                // showLoginError also sends an error event labelled with this text
                                // and offers RETRY.
                                showLoginError(String.valueOf(error.getError()));
                            }
                        });
                    }
                });
            }
            else if (response.getType() == AuthenticationResponse.Type.ERROR) {
                // This branch runs directly inside onActivityResult, on the main thread, so the
                // views are set without posting.
                this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Spotify").setAction("Login").setLabel("Failed").build());

                this.statusText.setText(getString(R.string.text_spotify_status_login_failed));
                this.showLoginError(response.getError());

                // onActivityResult already runs on the main thread, so runOnUiThread runs this at
                // once rather than queuing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hide the progress bar.
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                });
            }
            else {
                this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Spotify").setAction("Login").setLabel("Failed").build());

                // Example: for a response whose type prints as X with a null error, the message
                // reads "[X] null".
                String errorMessage = "[" + response.getType().toString() + "] " + response.getError();

                this.statusText.setText(getString(R.string.text_spotify_status_login_failed));
                this.showLoginError(errorMessage);

                AppLog.warn("StreamingLoginActivity", "Did not successfully log into Spotify. Alert user!");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Hide the progress bar.
                        progressBar.setVisibility(ProgressBar.GONE);
                    }
                });
            }
        }
    }

    //Analytics
    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Local Broadcast Manager
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause, so the receiver redraws the screen only while it
        // is in the foreground; broadcasts sent while it is paused do not reach it.
        this.registerSessionReceiver();
    }

    @Override
    protected void onPause() {

        // Unregistering before super.onPause matches each registration in onResume with exactly
        // one removal.
        this.unregisterSessionReceiver();

        super.onPause();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    /**
     * Kept as a field so that register and unregister pass the same receiver instance.
     */
    private BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            AppLog.debug("StreamingLoginActivity", "Received local broadcast message [" + intent.getAction() + "]");

            // The action is matched against the one name in the registered filter before the
            // screen is redrawn.
            if (intent.getAction().equals("DID_UPDATE_SPOTIFY_SESSION")) {
                // Refresh UI to reflect updated login state.
                refreshUi();
            }

        }
    };
    public void registerSessionReceiver() {
        // Uses the application-context LocalBroadcastManager, the same one the login callbacks
        // send through.
        LocalBroadcastManager.getInstance(CyralixHostApp.getAppContext()).registerReceiver(sessionReceiver, new IntentFilter("DID_UPDATE_SPOTIFY_SESSION"));
    }
    public void unregisterSessionReceiver(){
        LocalBroadcastManager.getInstance(CyralixHostApp.getAppContext()).unregisterReceiver(sessionReceiver);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Button Click Handlers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void onLoginButtonClicked(View sender) {
        AppLog.info("StreamingLoginActivity", "User tapped Login");

        this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Spotify-Login").build());

        // Pop open a login prompt.
        this.startSpotifyLogin();
    }
    public void onLogoutButtonClicked(View sender) {
        AppLog.info("StreamingLoginActivity", "User tapped Logout");

        // logoutSpotify updates the views directly instead of through a broadcast.
        this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Spotify-Logout").build());

        // Log the user out of Spotify.
        this.logoutSpotify();
    }

    public void onNextButtonClicked(View sender) {
        AppLog.info("StreamingLoginActivity", "User tapped Next");

        this.analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("Spotify-Next").build());

        // Take the user to the next screen.
        this.goToPartyScreen();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // UI Updating
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void refreshUi() {

        // If Spotify session is still open.
        if (this.spotifySessionManager.hasValidSession()) {

            // Display their session's username / ID.
            this.usernameText.setText(this.spotifySessionManager.currentUser.id);

            // If premium user, allow them to proceed. Otherwise prompt them to upgrade.
            if (this.spotifySessionManager.isPremium()) {
                // Next is enabled only when the session is valid and the account is premium; every
                // other state disables it.
                this.statusText.setText(getString(R.string.text_spotify_status_connected));
                this.nextButton.setEnabled(true);
            }
            else {
                this.statusText.setText(getString(R.string.text_spotify_status_connected_not_premium));
                this.nextButton.setEnabled(false);
            }

            // Display the logout button.
            this.logoutButton.setVisibility(View.VISIBLE);
            // Login and Logout are never visible together; each state shows exactly one of them.
            this.loginButton.setVisibility(View.GONE);
        } // If our Spotify session was closed or expired...
        else {

            // If we have something in memory...
            if (this.spotifySessionManager.currentUser != null) {

                // Display their last user's username / ID.
                this.usernameText.setText(this.spotifySessionManager.currentUser.id);

                // Display that their session is expired; encourage them to log in again.
                this.statusText.setText(getString(R.string.text_spotify_status_expired));
            }
            else {
                // Default display message for the username field.
                this.usernameText.setText(getString(R.string.text_default_spotify_username));

                // Display the default "no stored session" message in the status field.
                this.statusText.setText(getString(R.string.text_spotify_status_default));
            }

            // Display the login button.
            this.loginButton.setVisibility(View.VISIBLE);
            // An expired session keeps the remembered username but offers Login again.
            this.logoutButton.setVisibility(View.GONE);
            this.nextButton.setEnabled(false);
        }

    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Navigation
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void proceedIfReady() {

        // If we have a good, premium Spotify session, let's move onto the next screen.
        if (spotifySessionManager.hasValidSession() && spotifySessionManager.isPremium()) {
            AppLog.info("StreamingLoginActivity", "Spotify connection in a good state, automatically moving to next screen");

            // The route order matters: "listenToRadio" joins radio, "returnToParty" just closes
            // this screen, and any other case, including no bundle, opens a party screen.
            if (this.postActionBundle != null && this.postActionBundle.getString("action", "").equals("listenToRadio")) {
                // The joinRadio call below falls back to partyID 0 and a null partyDataToken when
                // the bundle lacks them.
                AppLog.info("StreamingLoginActivity", "Triggering included Post Action: [" + this.postActionBundle.getString("action", "") + "]");

                // Now join the radio channel remotely!
                PartyManager.getInstance().joinRadio(
                        this.postActionBundle.getInt("partyID", 0),
                        this.postActionBundle.getString("partyDataToken"),
                        new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {

                                // When joining fails nothing happens: this screen stays open and
                                // shows no message.
                                if (success) {
                                    // Go to the radio screen.
                                    Intent intent = new Intent(CyralixHostApp.getAppContext(), RadioActivity.class);
                                    // NEW_TASK is needed because the start comes from the
                                    // application context, not an activity; CLEAR_TOP closes any
                                    // activities above an existing RadioActivity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    CyralixHostApp.getAppContext().startActivity(intent);
                                }
                            }
                        });
            }
            else if (this.postActionBundle != null && this.postActionBundle.getString("action", "").equals("returnToParty")) {
                // Finishing returns to whichever screen launched this one.
                this.finish();
            }
            else {
                this.goToPartyScreen();
            }
        }
        else {
            AppLog.info("StreamingLoginActivity", "Spotify connection needs attention, staying on this screen");

            // The toast tells the user that the radio join waits for the login that proceedIfReady
            // is still expecting.
            if (this.postActionBundle != null && this.postActionBundle.getString("action", "").equals("listenToRadio")) {
                Toast.makeText(this, "Reauthenticating with Spotify, then automatically joining Cyralix Radio.", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Both branches finish this screen, so Back from the next screen does not come here; a
     * non-empty parties list leads to the party list, an empty one to registration.
     */
    public void goToPartyScreen() {

        // If we have parties...
        if (! PartyManager.getInstance().parties.isEmpty()) {
            // Go to the party list.
            Intent intent = new Intent(this, PartyListActivity.class);
            AppLog.debug("StreamingLoginActivity", "Taking user to Party List screen");
            startActivity(intent);

            // Close out of this screen.
            finish();
        }
        else {
            // Go to the party register screen.
            Intent intent = new Intent(this, PartyRegisterActivity.class);
            AppLog.debug("StreamingLoginActivity", "Taking user to Create Party screen");
            startActivity(intent);

            // Close out of this screen.
            finish();
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Spotify Login Helpers
    ////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * This will start the Spotify login flow.
     */
    public void startSpotifyLogin() {

        // Show the progress bar while we complete the auth flow.
        this.progressBar.setVisibility(ProgressBar.VISIBLE);

        // Login with the Spotify SDK
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder("YOUR_SPOTIFY_CLIENT_ID", AuthenticationResponse.Type.CODE, "cyralix://callback");
        // These scopes cover profile, private and collaborative playlists, and streaming; the
        // token only grants what is listed here.
        builder.setScopes(new String[]{"user-read-private", "playlist-read-private", "playlist-read-collaborative", "streaming"});
        // The SDK sends its result to onActivityResult with this request code, which must match
        // the check there.
        AuthenticationClient.openLoginActivity(this, 1337, builder.build());

    }

    /**
     * Only non-premium accounts are acted on; premium ones fall through with no effect.
     */
    public void checkPremium() {

        // Check that the user has a Premium Spotify account.
        if (! this.spotifySessionManager.isPremium()) {
            AppLog.error("SpotifyAccount", "The user's account is not a premium account!");

            // This logs out through the Spotify SDK only; SpotifyAuthManager's session is left as
            // is, so refreshUi still shows it as connected but not premium.
            AuthenticationClient.logout(this);

            // Show a dialog indicating that we need to refresh their credentials.
            this.showNotPremiumDialog();

            return;
        }
    }

    public void logoutSpotify() {
        // The views are set here instead of calling refreshUi, so they show the logged-out status
        // text rather than the default one.
        this.spotifySessionManager.logout();

        this.usernameText.setText(getString(R.string.text_default_spotify_username));
        this.statusText.setText(getString(R.string.text_spotify_status_logged_out));

        this.loginButton.setVisibility(View.VISIBLE);
        this.logoutButton.setVisibility(View.GONE);
        this.nextButton.setEnabled(false);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Dialogs
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void showLoginError(String error) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_spotify_login_failed_title));
        // The SDK or server error text is added to the localized message so the user can see the
        // cause.
        builder.setMessage(getString(R.string.dialog_spotify_login_failed_message) + " Received: " + error);
        builder.setIcon(R.mipmap.ic_cyralix_jukebox);

        //Analytics
        analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Error").setAction("Spotify-Not-Authenticated").setLabel(error).build());

        // RETRY
        builder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Just retry the Spotify Login.
                startSpotifyLogin();
            }
        });

        // CANCEL
        builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // Just cancel out.
                arg0.cancel();
            }
        });

        // The dialog cannot be dismissed by Back or an outside touch, so the user must choose
        // RETRY or CANCEL.
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * Builds the dialog on the main looper, so callers on any thread can use this method,
     * including the login callbacks.
     */
    public void showNotPremiumDialog() {

        // Show the dialog on the main thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message inputMessage) {

                AlertDialog.Builder builder = new AlertDialog.Builder(StreamingLoginActivity.this);
                builder.setTitle(getString(R.string.dialog_spotify_failed_not_premium_title));
                builder.setMessage(getString(R.string.dialog_spotify_failed_not_premium_message));
                builder.setIcon(R.mipmap.ic_cyralix_jukebox);

                //Analytics
                analyticsTracker.send(new HitBuilders.EventBuilder().setCategory("Error").setAction("Spotify-Not-Premium").build());

                // Login for premium.
                builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Open the Spotify Login dialog so that they can try again.
                        startSpotifyLogin();
                    }
                });

                // CANCEL
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Just cancel out.
                        arg0.cancel();
                    }
                });

                // As in showLoginError, the user must choose LOGIN or CANCEL.
                builder.setCancelable(false);
                builder.show();
            }
        };

        // An empty message is enough, because handleMessage ignores what it carries.
        handler.sendMessage(handler.obtainMessage());

    }
}
