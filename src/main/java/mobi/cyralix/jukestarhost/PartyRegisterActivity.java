package mobi.cyralix.jukestarhost;

import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import mobi.cyralix.jukestarhost.api.QueueApi;
import mobi.cyralix.jukestarhost.api.model.Queue;
import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;

/**
 * Registers a new party from a name, a password and the last known location if one is available.
 * It then polls the middleware status until registration succeeds or fails.
 */
public class PartyRegisterActivity extends ActionBarActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public MiddlewareManager middlewareMgr;
    private Location mLastLocation;
    /**
     * Built in onCreate, connected in onStart and disconnected in onStop, so location is only
     * requested while the screen is visible.
     */
    private GoogleApiClient mGoogleApiClient;  // Used for location tracking
    private ProgressBar mProgressBar;
    private EditText editName;
    private EditText editPassword;
    private Button btnRegister;
    Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set the theme before the activity is created
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_party_register);

        CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
        middlewareMgr = mApplication.middlewareMgr;
        btnRegister = (Button)findViewById(R.id.btnRegister);
        editName = (EditText)findViewById(R.id.editName);
        editPassword = (EditText)findViewById(R.id.editPassword);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Setup location tracking
        buildGoogleApiClient();

        //Obtain the shared Tracker instance
        mTracker = ((CyralixHostApp) getApplication())
                .getTracker(CyralixHostApp.TrackerName.APP_TRACKER);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // onConnected fires later. Until then mLastLocation stays null, and a registration made
        // before that point sends empty coordinates.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The status check ends with the screen.
        handler.removeCallbacks(runnableMWResponseCheck);
        super.onDestroy();
    }

    /**
     * The tutorial opens without finishing this screen, so Back returns here. The event label is
     * this class's simple name.
     */
    public void jumpToTutorial() {
        Intent intent = new Intent(PartyRegisterActivity.this, TutorialActivity.class);
        startActivity(intent);
        mTracker.send(new HitBuilders.EventBuilder().setCategory("Button-Clicks").setAction("View-Tutorial")
                .setLabel(PartyRegisterActivity.class.getSimpleName()).build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_party_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_logout) {
            onLogoutButtonClicked();
        }
        else if (id == R.id.action_tutorial) {
            jumpToTutorial();
        } else {
            // Else this item isn't one we know about, so let the button pass this down
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        JLLog.d("PlayServices", "PlayServices is connected...");
        // Returns null when no location is cached. The warning is only logged, and registration
        // falls back to empty coordinates.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                mGoogleApiClient);
        if (mLastLocation != null) {
            JLLog.d("PlayServices", "Location detected... Lat [" + String.valueOf(mLastLocation.getLatitude()) + "]  Long [" + String.valueOf(mLastLocation.getLongitude()) + "]");
        } else {
            JLLog.d("PlayServices", "Error retrieving location");
        }
    }

    /**
     * Connection loss is ignored, so mLastLocation keeps its last value, which may be null.
     */
    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    public void onRegisterButtonClicked(View view) {
        // This function sends the new party's name and password to the middleware to register it
        JLLog.i("PartyRegisterActivity","Attempting to register a new party ["+editName.getText().toString()+"]");

        // Check to see if location is valid
        if ((mLastLocation != null) && isLocationValid()) {
            middlewareMgr.mwRegisterNewParty(
                    editName.getText().toString(),
                    editPassword.getText().toString(),
                    String.valueOf(mLastLocation.getLatitude()),
                    String.valueOf(mLastLocation.getLongitude()),
                    getApplicationContext()
            );
        }
        else {
            middlewareMgr.mwRegisterNewParty(
                    editName.getText().toString(),
                    editPassword.getText().toString(),
                    "",
                    "",
                    getApplicationContext()
            );
        }

        // mwRegisterNewParty is not awaited here. Its outcome is read back through
        // getConnectionStatus by runnableMWResponseCheck.
        mProgressBar.setVisibility(View.VISIBLE);
        // Wait a moment, then check for a response from middleware
        handler.postDelayed(runnableMWResponseCheck, 1500);
    }

    private final Handler handler = new Handler();

    /**
     * There are three outcomes: success loads the queue and opens PartyActivity, in-progress
     * reschedules this check, and anything else hides the spinner and reports failure.
     */
    private Runnable runnableMWResponseCheck = new Runnable() {
        public void run() {
            // Check connectionStatus status, then either call error stuff or call PartyActivity
            if ((middlewareMgr.getConnectionStatus() == "LoggedInParty") && (middlewareMgr.partyID != 0)) {
                // Registration was successful
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Create-Party").setLabel("Success").build());

                // Determine if this is the first party created, if so then update prefs
                final CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
                // The flag is written to prefs and to the application object, so the
                // First-Party-Created event is sent once per install.
                if (!mApplication.firstPartyCreated) {
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Firsts").setAction("First-Party-Created").build());
                    SharedPreferences.Editor editor = getSharedPreferences(CyralixHostApp.PREFS_NAME, MODE_PRIVATE).edit();
                    editor.putBoolean("firstPartyCreated", true);
                    editor.commit();
                    mApplication.firstPartyCreated = true;
                }

                // Next, we get data from middleware
                middlewareMgr.logNewMWAttempt("getQueue");
                QueueApi queueApi = new QueueApi();
                queueApi.retrieveQueue(middlewareMgr.partyGuestToken, middlewareMgr.getPartyID(), new ApiCallback<Queue>() {
                    @Override
                    public void onSuccess(Queue response) {
                        JLLog.d("MiddlewareMgr", "Middleware song queue retrieved successfully");
                        middlewareMgr.rawSongQueue = response;
                        // An empty currentTrack list leaves middlewareMgr.currentTrack holding
                        // whatever value it had before.
                        if (response.data.currentTrack.size() > 0) {
                            middlewareMgr.currentTrack = response.data.getCurrentTrack().get(0);
                        }
                        middlewareMgr.queue = response.data.getQueue();
                        middlewareMgr.playHistory = response.data.getPlayHistory();
                        middlewareMgr.vetoHistory = response.data.getVetoHistory();

                        // Hide the progress spinner
                        mProgressBar.setVisibility(View.INVISIBLE);

                        // Show the party activity
                        Intent i = new Intent(PartyRegisterActivity.this, PartyActivity.class);
                        startActivity(i);

                        // Close up the party register activity
                        finish();
                    }

                    @Override
                    public void onError(ApiError error) {
                        JLLog.i("MiddlewareMgr","Failed getting middleware data ["+error.getCode()+"]: "+error.getError()+".");
                        // The party is already registered at this point. The user stays on this
                        // screen.
                        mProgressBar.setVisibility(View.INVISIBLE);
                    }
                });

            } else if (middlewareMgr.getConnectionStatus() == "RegisteringParty") {
                // Still trying - do nothing and wait
                handler.postDelayed(runnableMWResponseCheck, 2000);
            } else {
                // Something went wrong, so hide the progress spinner
                mProgressBar.setVisibility(View.INVISIBLE);
                JLLog.i("PartyRegisterActivity", "middlewareMgr.connectionStatus is unexpectedly [" + middlewareMgr.getConnectionStatus() + "]");
                mTracker.send(new HitBuilders.EventBuilder().setCategory("Host").setAction("Create-Party").setLabel("Failed").build());
            }
        }
    };

    public void onLogoutButtonClicked() {
        // This function should log the host user out of the Facebook and middleware
        JLLog.v("PartyRegisterActivity", "Logging host out and returning to register screen...");

        // Check if logged-in account is tied to Facebook, i.e. the host email ends with @fb.id
        if (!middlewareMgr.hostDetails.email.isEmpty()) {
            if (middlewareMgr.hostDetails.email.substring(middlewareMgr.hostDetails.email.length() - 6).equals("@fb.id")) {
                JLLog.i("PartyRegisterActivity", "This is a Facebook linked account, so also logging out of Facebook");
                FacebookSdk.sdkInitialize(getApplicationContext());
                LoginManager.getInstance().logOut();
            }
        }

        // Log the currently-active party off of middleware
        if (middlewareMgr.logoutHost()) {
            // Delete preferences
            SharedPreferences.Editor editor = getSharedPreferences(CyralixHostApp.PREFS_NAME, MODE_PRIVATE).edit();
            // These are the same host and party keys removed on logout from PartyListActivity.
            editor.remove("hostName");
            editor.remove("hostEmail");
            editor.remove("hostLocation");
            editor.remove("hostAPIKey");
            editor.remove("partyID");
            editor.remove("partyLastActiveInApp");
            editor.commit();

            // Jump user to the host sign-in/register activity
            Intent intent = new Intent(this, HostRegisterActivity.class);
            startActivity(intent);
            finish();
        }
    }

    public boolean isLocationValid() {
        Boolean valid = false;

        // Determine if the location is a valid value
        if (mLastLocation != null) {
            if ((mLastLocation.getLatitude() > -90.0) && (mLastLocation.getLatitude() < 90.0)) {
                JLLog.v("PartyRegisterActivity", "Latitude is a a valid value");
                valid = true;
            }
            if ((mLastLocation.getLongitude() > -180.0) && (mLastLocation.getLongitude() < 180.0)) {
                JLLog.v("PartyRegisterActivity", "Longitude is a a valid value");
                valid = true;
            }
        }

        return valid;
    }
}
