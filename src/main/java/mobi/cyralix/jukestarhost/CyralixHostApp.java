/*
 * Keeps app-wide state in the Application object, so every activity sees the same manager
 * instances and first-run flags. onCreate records the instance and the application context, puts
 * party and playback status into the stopped state, and then calls processPreviousState.
 * processPreviousState reloads the saved host details from the preferences file. When both a host
 * name and an API key were saved, it fetches that host's parties and sets the connection status to
 * LoggedIn or LoggedOut. Activities reach the managers by casting getApplicationContext or
 * getApplication, and they ask getTracker for cached analytics trackers.
 */
package mobi.cyralix.jukestarhost;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.widget.Toast;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import mobi.cyralix.jukestarhost.api.HostApi;
import mobi.cyralix.jukestarhost.api.model.ResultsParties;
import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;
import mobi.cyralix.jukestarhost.manager.NotificationManager;
import mobi.cyralix.jukestarhost.manager.PlaybackManager;
import mobi.cyralix.jukestarhost.manager.SpotifyWebManager;

/**
 * A singleton class that can be referenced from any activity to access information which must remain consistent from one screen to another.
 *
 */
public class CyralixHostApp extends Application {

	/**
	 * Created once with the Application and shared by reference, so an activity that reads this
	 * field sees status changes made anywhere else in the process.
	 */
	public MiddlewareManager middlewareMgr = new MiddlewareManager();
	public PlaybackManager playbackMgr = new PlaybackManager();
	public NotificationManager notificationMgr = new NotificationManager();
	public SpotifyWebManager spotifyWebMgr = new SpotifyWebManager();
		
	/**
	 * Null until processPreviousState fills them from the preferences file during onCreate.
	 */
	public Boolean tutorialComplete;
	public Boolean firstLaunch;
	public Boolean firstPartyCreated;
	public Boolean firstPartyStarted;
	public Boolean firstSongPlayed;
	
	public Boolean triggerRateApp = false;

    private static final String TAG = "CyralixHost";

    private static final String PROPERTY_ID = "UX-00000000-0";

    private static CyralixHostApp singleton; // singleton instance

	public static final String PREFS_NAME = "CyralixPrefsFile";
	
	/**
	 * Returns the instance stored in onCreate; before onCreate runs, the static field is still
	 * null.
	 */
	public CyralixHostApp getInstance(){
		return singleton;
	}

    /**
     * Enum used to identify the tracker that needs to be used for tracking.
     *
     * A single tracker is usually enough for most purposes. In case you do need multiple trackers,
     * storing them all in Application object helps ensure that they are created only once per
     * application instance.
     */
    public enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
        GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.
        ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company.
    }

    public static int GENERAL_TRACKER = 0;
    /**
     * Cache of one Tracker per name, read and written by the synchronized getTracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Set in onCreate, so getAppContext, getResourcesStatic and showMessage rely on onCreate
     * having run first.
     */
    private static Context mContext;

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onCreate() {
		super.onCreate();

		singleton = this;

        // First, lets populate the basic class structures with the values stored in SharedPreferences - if any exist
        if (middlewareMgr.connectionStatus == "LoggedInParty") {
            // The party is set to stopped only when the connection status is LoggedInParty, while
            // playback is set to stopped on every launch, and both happen before saved state is
            // reloaded.
            middlewareMgr.mwUpdatePartyStatus("stopped", 0);
        }
        playbackMgr.setStatus("stopped");
        // Captured before processPreviousState, so the static accessors are ready by the time its
        // asynchronous callbacks or any activity run.
        mContext = getApplicationContext();
        processPreviousState();
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    public static Resources getResourcesStatic() {
        return mContext.getResources();
    }

    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Shows the message as a toast through the application context, so it works from any instance.
     */
    public void showMessage(String message) {
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns true only when an active network exists and is connected or connecting; with no
     * active network, getActiveNetworkInfo gives null and the result is false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        boolean isAvailable = false;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting())
            isAvailable = true;

        return isAvailable;
    }

	
	/**
	 * Reads the preferences file written by HostRegisterActivity.saveSharedPreferences, and
	 * missing keys fall back to the defaults given here. A fresh install therefore yields
	 * firstLaunch true, the other flags false, empty host strings and partyID 0.
	 */
	public void processPreviousState(){
		Boolean tutorialComplete;
        Integer partyID;
        Long partyLastActiveInApp;

        JLLog.d("Application","Attempting to retrieve data from SharedPreferences");
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        firstLaunch = settings.getBoolean("firstLaunch", true);
        firstPartyCreated = settings.getBoolean("firstPartyCreated", false);
        firstPartyStarted = settings.getBoolean("firstPartyStarted", false);
        firstSongPlayed = settings.getBoolean("firstSongPlayed", false);
        tutorialComplete = settings.getBoolean("tutorialComplete", false);
        String strHostName = settings.getString("hostName", "");
        String strHostEmail = settings.getString("hostEmail", "");
        String strHostLocation = settings.getString("hostLocation", "");
        String strHostAPIKey = settings.getString("hostAPIKey", "");
        JLLog.i("SharedPreferences","Retrieved Host Details: hostname[" + strHostName + "] hostAPIKey[" + strHostAPIKey + "]");
        partyID = settings.getInt("partyID", 0);
        partyLastActiveInApp = settings.getLong("partyLastActiveInApp", 0);
        JLLog.i("SharedPreferences","Retrieved Party Details: partyID[" + partyID.toString() + "] partyLastActiveInApp[" + partyLastActiveInApp + "]");

        // The local tutorialComplete shadows the field, so it is copied across explicitly, while
        // the other flags were assigned straight to their fields above.
        this.tutorialComplete = tutorialComplete;

        // Do we have both a hostName and an API key?
        if(!strHostName.isEmpty() && !strHostAPIKey.isEmpty()){
            // populate HostDetails class
            middlewareMgr.hostDetails.name =  strHostName;
            // Email and location may still be empty here, since only the name and the API key are
            // required to restore the host.
            middlewareMgr.hostDetails.email = strHostEmail;
            middlewareMgr.hostDetails.location = strHostLocation;
            middlewareMgr.hostDetails.api_key = strHostAPIKey;
            // Also retrieve a fresh copy of the parties owned by this host
            HostApi mHostApi = new HostApi();
            // The request runs asynchronously, so onCreate returns before the status settles, and
            // until a callback fires the status is whatever the manager held at launch. Success
            // stores the party list and sets LoggedIn, and any error sets LoggedOut; these are the
            // values HostRegisterActivity's polling runnable checks for.
            mHostApi.getHostsParties(middlewareMgr.getHostAPIKey(), new ApiCallback<ResultsParties>() {
                @Override
                public void onSuccess(ResultsParties resultsParties) {
                    JLLog.d("MiddlewareMgr", "Host's parties [" + resultsParties.results.size() + "] have been successfully received.");
                    // Store the host's parties in our Host class
                    middlewareMgr.hostDetails.parties = resultsParties.results;
                    middlewareMgr.setConnectionStatus("LoggedIn");
                }
                @Override
                public void onError(ApiError apiError) {
                    JLLog.i("MiddlewareMgr", "Failed to retrieve host's parties [" + apiError.getCode() + "][" + apiError.getApiErrorCode() + "]: " + apiError.getApiErrorMessage() + ". Raw error: " + apiError.getError() + ".");
                    middlewareMgr.setConnectionStatus("LoggedOut");
                }
            });
        }
	}

    /**
     * Gets the {@link Tracker} for the given tracker name, creating it on first use.
     * @return tracker
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Creates each tracker at most once: APP_TRACKER is configured from the app_tracker XML
        // resource, while GLOBAL_TRACKER and ECOMMERCE_TRACKER both use PROPERTY_ID. Automatic
        // activity reports are enabled each time a new tracker is built, and because the method is
        // synchronized, two threads asking for the same name get one shared instance.
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(R.xml.app_tracker)
                    : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(PROPERTY_ID)
                    : analytics.newTracker(PROPERTY_ID);
            mTrackers.put(trackerId, t);
            analytics.enableAutoActivityReports(this);

        }
        return mTrackers.get(trackerId);
    }
		
}
