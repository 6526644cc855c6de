/*
 * Lets the host edit an existing party's name, password, favourites playlist and radio-silence
 * period, starting from the values the middleware manager holds for the party. onCreate fills two
 * spinners, one with the user's playlists listed by name and one with a fixed set of second values
 * in ascending order, and their listeners keep the chosen values in the selection fields. Choosing
 * a playlist starts a download of its tracks. Pressing update, or YES in the back dialog, sends
 * the party fields and the last known location, sends the favourites track JSON once the playlist
 * status is no longer Downloading or Processing, and polls the manager until it can finish the
 * activity. A location client connected between onStart and onStop supplies the coordinates, and a
 * two-step intro tour points at the spinners.
 */
package mobi.cyralix.jukestarhost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import co.mobiwise.materialintro.animation.MaterialIntroListener;
import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;
import co.mobiwise.materialintro.view.MaterialIntroView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import mobi.cyralix.jukestarhost.api.JSONUtil;
import mobi.cyralix.jukestarhost.manager.JLLog;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;
import mobi.cyralix.jukestarhost.manager.SpotifyWebManager;

/**
 * Implements the location client callbacks so buildGoogleApiClient can register the activity
 * itself, and the intro listener so onUserClicked can chain one tour step to the next.
 */
public class PartyUpdateActivity extends ActionBarActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, MaterialIntroListener {

    private Spinner spinnerFavouritesPlaylist;
    private Spinner spinnerRadioSilencePeriod;
    private ProgressBar mProgressBar;

    /**
     * Labels behind the playlist adapter, which holds this same list, so a spinner position
     * indexes it directly; index 0 is the no-playlist placeholder and the rest are the sorted
     * playlist names.
     */
    private List<String> dataSpinnerPlaylists = new ArrayList<String>();
    /**
     * Maps a playlist name (the spinner label) to its playlist URI; it is replaced in
     * addItemsToPlaylistsSpinner and may be null afterwards if the manager returns none.
     */
    private HashMap<String, String> mapPlaylists = new HashMap<String, String>();
    private HashMap<String, String> mapOwnedPlaylists = new HashMap<String, String>();

    private List<String> dataSpinnerRadioSilence = new ArrayList<String>();
    /**
     * Maps an option label to its period in seconds; after sortByComparator it is a LinkedHashMap,
     * so iteration follows ascending value order.
     */
    private HashMap<String, Integer> mapRadioSilenceOptions = new HashMap<String, Integer>();

    /**
     * These three hold what onUpdateButtonClicked sends; they start from the stored party values
     * and the spinner listeners overwrite the first and third, while the favourited ID is passed
     * back unchanged.
     */
    private String selectionFavouritesPlaylist;
    private String selectionFavouritedPlaylist;
    private Integer selectionRadioSilencePeriod;

    private EditText editName;
    private EditText editPassword;
    private Button btnUpdate;

    public SpotifyWebManager spotifyWebMgr;
    public MiddlewareManager middlewareMgr;

    public JSONUtil jsonUtil;

    /**
     * Passed as the order flag to sortByComparator, where true sorts by ascending value.
     */
    public static boolean ASC = true;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Set in onConnected; stays null until a fix is available, in which case the update sends
     * empty strings for latitude and longitude.
     */
    private Location mLastLocation;

    Tracker mTracker;

    //-----------------------------------------------------------------------------------------------------------------
    //---------------------------------- PARTY UPDATE FUNCTIONS ---------------------------------------------------
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The theme is set before super.onCreate so it applies before the layout below is
        // inflated.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_party_update);

        // Retrieve handles to Managers from the CyralixHostApp class
        CyralixHostApp mApplication = (CyralixHostApp) getApplicationContext();
        middlewareMgr = mApplication.middlewareMgr;
        spotifyWebMgr = mApplication.spotifyWebMgr;

        jsonUtil = new JSONUtil();

        btnUpdate = (Button) findViewById(R.id.btnUpdate);
        editName = (EditText) findViewById(R.id.editName);
        editPassword = (EditText) findViewById(R.id.editPassword);
        spinnerFavouritesPlaylist = (Spinner) findViewById(R.id.spinnerFavouritesPlaylist);
        spinnerRadioSilencePeriod = (Spinner) findViewById(R.id.spinnerRadioSilencePeriod);

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Prefills the text fields with the party's stored name and password so an unchanged form
        // resends the same values.
        editName.setText(middlewareMgr.getPartyName());
        editPassword.setText(middlewareMgr.getPartyPassword());

        selectionFavouritesPlaylist = middlewareMgr.getPartyFavouritesPlaylistID();
        selectionFavouritedPlaylist = middlewareMgr.getPartyFavouritedPlaylistID();
        selectionRadioSilencePeriod = middlewareMgr.getPartyRadioSilencePeriod();

        // The list and adapter are built before the listener is attached; a Spinner reports its
        // selection during layout, so the listener below still receives the initial or restored
        // selection.
        addItemsToPlaylistsSpinner();

        spinnerFavouritesPlaylist.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                // The position indexes dataSpinnerPlaylists because that list backs the adapter.
                int position = spinnerFavouritesPlaylist.getSelectedItemPosition();

                if(mapPlaylists != null) {
                    JLLog.i("PartyUpdateActivity", "User selected [" + dataSpinnerPlaylists.get(position) + "]. " +
                            "This maps to Spotify Playlist URI [" + mapPlaylists.get(dataSpinnerPlaylists.get(position)) + "]");
                    // The placeholder at index 0 is not a key of mapPlaylists, so choosing it
                    // yields null and takes the clearing branch below.
                    selectionFavouritesPlaylist = mapPlaylists.get(dataSpinnerPlaylists.get(position));
                }

                if(selectionFavouritesPlaylist != null) {
                    // Now make the call to Web API to request data for specified playlist
                    JLLog.i("PartyUpdateActivity", "Attempting to download playlist details...");
                    // Starts fetching the chosen playlist's tracks; onUpdateButtonClicked later
                    // waits on getPlaylistStatus before sending processedPlaylistTracks.
                    spotifyWebMgr.retrievePlaylistData(PartyUpdateActivity.this, selectionFavouritesPlaylist, 0);
                }
                else
                {
                    JLLog.d("PartyUpdateActivity", "No playlist selected, making sure any previously retrieved playlist songs are cleared.");
                    // Clearing here means a later update sends favourites JSON built from an empty
                    // list instead of the previous playlist's tracks.
                    spotifyWebMgr.processedPlaylistTracks.clear();
                }


            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                JLLog.i("PartyUpdateActivity", "User did not select a playlist");
            }
        });

        addItemsToRadioSilencePeriodSpinner();

        spinnerRadioSilencePeriod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {

                int position = spinnerRadioSilencePeriod.getSelectedItemPosition();

                if(mapRadioSilenceOptions != null) {
                    JLLog.i("PartyUpdateActivity", "User selected radio silence option [" + dataSpinnerRadioSilence.get(position) + "].");
                    // Turns the label into seconds, for example "30 seconds" becomes 30 and
                    // "Never" becomes -1.
                    selectionRadioSilencePeriod = mapRadioSilenceOptions.get(dataSpinnerRadioSilence.get(position));
                }

                if(selectionRadioSilencePeriod != null) {
                    JLLog.i("PartyUpdateActivity", "Radio Silence period selected...");
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Build Google API client for employing location based services
        buildGoogleApiClient();

        // Obtain the shared Tracker instance.
        CyralixHostApp application = (CyralixHostApp) getApplication();
        mTracker = application.getTracker(CyralixHostApp.TrackerName.APP_TRACKER);

        // Runs after both spinners exist, because the tour targets them.
        firstTimeTour();

    }

    @Override
    protected void onStart() {
        super.onStart();

        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Connecting here and disconnecting in onStop means onConnected, and with it
        // mLastLocation, is refreshed each time the activity becomes visible.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Back never closes the screen directly; the dialog's NO finishes without saving and YES runs
     * the same update as the button.
     */
    public void onBackPressed() {
        backButtonHandler();
    }

    public void backButtonHandler() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                PartyUpdateActivity.this);

        // Setting Dialog Title
        alertDialog.setTitle(getString(R.string.dialog_save_party_update_title));

        // Setting Dialog Message
        alertDialog.setMessage(getString(R.string.dialog_save_party_update_message));

        // Setting Icon to Dialog
        alertDialog.setIcon(R.mipmap.ic_launcher);

        // Setting NO Button
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Closed the activity
                finish();
            }
        });

        // Setting YES Button
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The activity stays open after YES; runnableMWResponseCheck finishes it only once
                // the middleware reports success.
                onUpdateButtonClicked(btnUpdate);
            }
        });

        // Showing Alert Message
        alertDialog.show();
    }

    /**
     * Opens the tutorial screen and records an analytics event labelled with this class's simple
     * name.
     */
    public void jumpToTutorial() {
        Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);

        // Analytics tracker for a tutorial jump
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button-Clicks")
                .setAction("View-Tutorial")
                .setLabel(PartyUpdateActivity.class.getSimpleName())
                .build());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_party_update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        return super.onOptionsItemSelected(item);
    }

    //-----------------------------------------------------------------------------------------------------------------
    //------------------------------ CALLBACK METHODS FOR GOOGLE PLAY SERVICES ------------------------------
    //-----------------------------------------------------------------------------------------------------------------

    protected synchronized void buildGoogleApiClient() {
        // Only the location API is added, and the client must exist before onStart calls connect,
        // which building it in onCreate ensures.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onConnected(Bundle bundle) {
        JLLog.d("PlayServices", "PlayServices is connected...");
        // The last known location is read once per connection and may be null when no fix is
        // cached.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) { JLLog.d("PlayServices", "Location detected... Lat [" + String.valueOf(mLastLocation.getLatitude()) + "]  Long [" + String.valueOf(mLastLocation.getLongitude()) + "]"); }
        else { JLLog.d("PlayServices", "Error retrieving location"); }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    //-----------------------------------------------------------------------------------------------------------------
    //------------------------------ CALLBACK METHODS FOR PERIODIC MIDDLEWARE CALLS ------------------------------
    //-----------------------------------------------------------------------------------------------------------------

    // A Runnable which is called to check the MiddlewareManager's response to the party update request
    // connectionStatus will be "UpdatingParty" while the request is in progress and "LoggedInParty" on success
    private Runnable runnableMWResponseCheck = new Runnable() {
        // Has three outcomes: success needs status LoggedInParty and a nonzero partyID,
        // UpdatingParty reschedules this check, and any other status hides the progress bar and
        // leaves the screen open so the host can try again.
        @Override
        public void run() {

            // See if party update has been processed succesfully
            if((middlewareMgr.getConnectionStatus() == "LoggedInParty") && (middlewareMgr.partyID != 0))
            {
                // Send analytics event for successfully updating party
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Host")
                        .setAction("Update-Party")
                        .setLabel("Success")
                        .build());

                // Closing the screen only after the middleware confirms means a failed update
                // keeps the host's edits on screen.
                finish();
            }
            // If process is still running, wait for it to finish
            else if(middlewareMgr.getConnectionStatus() == "UpdatingParty")
            {
                // Retry call in 2 seconds
                Handler handler = new Handler();
                // Reposts this same runnable every 2000 ms for as long as the status reads
                // UpdatingParty; no retry limit is kept.
                handler.postDelayed(runnableMWResponseCheck, 2000);
            }
            else
            {
                // Hiding the bar signals that polling has stopped, since this branch schedules no
                // further check.
                mProgressBar.setVisibility(ProgressBar.INVISIBLE);

                // Returned an unexpected status
                JLLog.i("PartyUpdateActivity", "middlewareMgr.connectionStatus is unexpectedly [" + middlewareMgr.getConnectionStatus() +"]");

                // Send analytics event for unsuccessfully updating party
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Host")
                        .setAction("Update-Party")
                        .setLabel("Failed")
                        .build());
            }
        }
    };

    //-----------------------------------------------------------------------------------------------------------------
    //------------------------------ INDIVIDUAL PLAYLIST HANDLING FUNCTIONS ------------------------------
    //-----------------------------------------------------------------------------------------------------------------

    public void addItemsToPlaylistsSpinner() {

        // Both maps come from the web manager; a null mapPlaylists leaves the spinner with only
        // the placeholder.
        mapPlaylists = spotifyWebMgr.getUsersPlaylistsAsKeyValuePairs();
        mapOwnedPlaylists = spotifyWebMgr.getUserOwnedPlaylistsAsKeyValuePairs();

        //add each key of the resulting map into a sorted list data collection
        if(mapPlaylists != null) {
            for (Map.Entry<String, String> playlist : mapPlaylists.entrySet()) {
                JLLog.d("PartyUpdateActivity", "Adding playlist [" + playlist.getKey() + "]:[" + playlist.getValue() + "] to dropdown");
                // Map keys are unique, so each playlist name appears once in the list.
                dataSpinnerPlaylists.add(playlist.getKey());
            }
            // Sorts by String natural order, which is case-sensitive, so "Zed" comes before "abc".
            Collections.sort(dataSpinnerPlaylists);
        }

        // The placeholder is inserted after sorting so it stays at index 0 whatever the playlist
        // names are.
        dataSpinnerPlaylists.add(0, getResources().getString(R.string.placeholder_choose_no_playlist));

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataSpinnerPlaylists);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerFavouritesPlaylist.setAdapter(dataAdapter);

        // Restoring the previous choice is skipped when no favourites playlist ID is stored.
        if(!( (middlewareMgr.getPartyFavouritesPlaylistID() == null) || (middlewareMgr.getPartyFavouritesPlaylistID() == "") ))
        {
            // Reselect the playlist that the user previously selected
            String tmpPlName = spotifyWebMgr.playlistURItoName(middlewareMgr.getPartyFavouritesPlaylistID());

            if((tmpPlName != null) && (mapPlaylists != null)) {
                // Converts the stored URI back to its name, then finds that name's index in the
                // adapter's list.
                int spinnerPostion = dataAdapter.getPosition(tmpPlName);
                JLLog.i("PartyUpdateActivity", "Position of currently chosen playlist [" + tmpPlName + "] in spinner is [" + spinnerPostion + "][" + dataAdapter.getItem(spinnerPostion) + "]");
                spinnerFavouritesPlaylist.setSelection(spinnerPostion);
            } else
                JLLog.w("PartyUpdateActivity", "Could not match the stored playlist with a user's playlist, perhaps it has been deleted...");
        }

    }

    public void addItemsToRadioSilencePeriodSpinner() {

        HashMap<String, Integer> tmpMap = new HashMap<String, Integer>();
        // Values are the periods in seconds that are stored and sent; the keys are the labels the
        // user sees.
        tmpMap.put("Never", -1);
        tmpMap.put("Immediate", 0);
        tmpMap.put("10 seconds", 10);
        tmpMap.put("30 seconds", 30);
        tmpMap.put("60 seconds", 60);

        // Order the options by their period value
        mapRadioSilenceOptions = sortByComparator(tmpMap, ASC);

        //add each key of the resulting map into a list data collection
        if(mapRadioSilenceOptions != null) {
            for (Map.Entry<String, Integer> item : mapRadioSilenceOptions.entrySet()) {
                JLLog.d("PartyUpdateActivity", "Adding radio silence period option [" + item.getKey() + "]:[" + item.getValue() + "] to dropdown");
                dataSpinnerRadioSilence.add(item.getKey());
            }
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dataSpinnerRadioSilence);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        spinnerRadioSilencePeriod.setAdapter(dataAdapter);

        // Restores the previous choice by looking up, in reverse, the label whose seconds value
        // matches the stored period.
        if( !(middlewareMgr.getPartyRadioSilencePeriod() == null)  )
        {
            String tmpSelection = null;

            // Reselect the option that the user previously selected
            if((mapRadioSilenceOptions != null) && (mapRadioSilenceOptions.size() > 0))
            {
                for (Map.Entry<String, Integer> item : mapRadioSilenceOptions.entrySet()) {
                    if(item.getValue() == middlewareMgr.getPartyRadioSilencePeriod())
                        tmpSelection = item.getKey();
                }
            }

            // If no label matched, the spinner keeps its first option and only a warning is
            // logged.
            if((tmpSelection != null) && (mapRadioSilenceOptions != null)) {
                int spinnerPostion = dataAdapter.getPosition(tmpSelection);
                JLLog.i("PartyUpdateActivity", "Position of currently chosen option [" + tmpSelection + "][" + middlewareMgr.getPartyRadioSilencePeriod() + "] in radio silence period spinner is [" + spinnerPostion + "][" + dataAdapter.getItem(spinnerPostion) + "]");
                spinnerRadioSilencePeriod.setSelection(spinnerPostion);
            } else
                JLLog.w("PartyUpdateActivity", "Could not match the stored radio silence period with the available options...");
        }

    }

    /**
     * Sends the party fields first, then the favourites tracks as a separate request, then starts
     * polling for the result.
     */
    public void onUpdateButtonClicked(View view){

        //send data to cyralix server
        JLLog.i("PartyUpdateActivity", "Attempting to update the party [" + editName.getText().toString() + "] pass[***] radioSilencePeriod[" + selectionRadioSilencePeriod + "] favouritesPlaylist[" + selectionFavouritesPlaylist + "] favouritedPlaylist[" + selectionFavouritedPlaylist + "]");

        // Without a location fix, empty strings are sent in place of latitude and longitude.
        if(mLastLocation != null) { middlewareMgr.mwUpdateParty(editName.getText().toString(), editPassword.getText().toString(), String.valueOf(mLastLocation.getLatitude()), String.valueOf(mLastLocation.getLongitude()), selectionFavouritesPlaylist, selectionFavouritedPlaylist, selectionRadioSilencePeriod, getApplicationContext()); }
        else {middlewareMgr.mwUpdateParty(editName.getText().toString(), editPassword.getText().toString(), "", "", selectionFavouritesPlaylist, selectionFavouritedPlaylist, selectionRadioSilencePeriod, getApplicationContext());  }

        // Need to post a separate request for the data in the playlist
        // If playlist data has finished processing and is ready, go ahead and prepare and send JSON
        if( !(spotifyWebMgr.getPlaylistStatus().equals("Downloading")) && !(spotifyWebMgr.getPlaylistStatus().equals("Processing"))  )
        {
            // The playlist is ready, so the tracks are converted to JSON and sent now, and the
            // selections are stored locally.
            JLLog.i("PartyUpdateActivity", "Attempting to prepare JSON for [" + spotifyWebMgr.processedPlaylistTracks.size() + "] tracks in favourites playlist...");
            middlewareMgr.mwUpdatePartyData("favourites", jsonUtil.playlistTracksToJSON(spotifyWebMgr.processedPlaylistTracks));
            middlewareMgr.setPartyFavouritesPlaylistID(selectionFavouritesPlaylist);
            middlewareMgr.setPartyRadioSilencePeriod(selectionRadioSilencePeriod);
            // Both radio-silence fields are reset to empty whenever the party is updated.
            middlewareMgr.setRadioSilenceSongOption("");
            middlewareMgr.setRadioSilenceCoverStatus("");
        }
        // If still downloading or processing, wait briefly before sending
        else {
            JLLog.i("PartyUpdateActivity", "Playlist data still processing, waiting briefly before sending to Middleware");
            // The handler is final so the anonymous Runnable below can reschedule itself through
            // it.
            final Handler handler = new Handler();
            // Checks every 2 seconds and sends once, when the playlist is no longer downloading
            // or processing.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checks again every 2000 ms while the playlist is still downloading or
                    // processing, and sends only once the status has moved on.
                    if (spotifyWebMgr.getPlaylistStatus().equals("Downloading") || spotifyWebMgr.getPlaylistStatus().equals("Processing")) {
                        handler.postDelayed(this, 2000);
                        return;
                    }
                    JLLog.i("PartyUpdateActivity", "Attempting to prepare JSON for [" + spotifyWebMgr.processedPlaylistTracks.size() + "] tracks in favourites playlist...");
                    // Same sequence as the ready branch, so the data sent is the same whichever
                    // path runs.
                    middlewareMgr.mwUpdatePartyData("favourites", jsonUtil.playlistTracksToJSON(spotifyWebMgr.processedPlaylistTracks));
                    middlewareMgr.setPartyFavouritesPlaylistID(selectionFavouritesPlaylist);
                    middlewareMgr.setPartyRadioSilencePeriod(selectionRadioSilencePeriod);
                    middlewareMgr.setRadioSilenceSongOption("");
                    middlewareMgr.setRadioSilenceCoverStatus("");
                }
            }, 2000);
        }


        // The bar stays visible until runnableMWResponseCheck finishes the activity or hides it on
        // failure.
        mProgressBar.setVisibility(ProgressBar.VISIBLE);

        // Request response info shortly
        Handler handlerM = new Handler();
        // The first status check runs after 1500 ms; later checks repeat every 2000 ms from inside
        // the runnable.
        handlerM.postDelayed(runnableMWResponseCheck, 1500);
    }

    public void firstTimeTour() {
        // The first step uses continuing false, so it appears after the longer 750 ms delay.
        showIntro(spinnerFavouritesPlaylist, "tour_10_suggestions", getString(R.string.tour_10_suggestions), FocusGravity.LEFT, false);
    }

    public void showIntro(View view, String id, String text, FocusGravity focusGravity, Boolean continuing ) {
        // A follow-on step, with continuing true, waits only 250 ms, because the user has just
        // dismissed the previous step.
        int delay = 750;
        if(continuing)
        {
            delay = 250;
        }

        // The usage id is also the value onUserClicked receives, which is how the next tour step
        // is chosen.
        new MaterialIntroView.Builder(this)
                .enableDotAnimation(false)
                .setFocusGravity(focusGravity)
                .setFocusType(Focus.MINIMUM)
                .setDelayMillis(delay)
                .setTargetPadding(20)
                .enableFadeAnimation(true)
                .performClick(false)
                .setInfoText(text)
                .setTarget(view)
                .setListener(this)
                .setUsageId(id) //THIS SHOULD BE UNIQUE ID
                .show();
    }

    @Override
    public void onUserClicked(String materialIntroViewId) {

        // Dismissing the playlist step opens the radio-silence step, and dismissing that step ends
        // the tour.
        switch (materialIntroViewId)
        {
            case "tour_10_suggestions":
                showIntro(spinnerRadioSilencePeriod, "tour_11_radiosilence", getString(R.string.tour_11_radiosilence), FocusGravity.LEFT, true);
                break;
            case "tour_11_radiosilence":
            default:
                break;
        }

    }

    /**
     * Copies the entries into a list, sorts them by value, and rebuilds a LinkedHashMap so that
     * iteration follows the sorted order; for example {"60 seconds":60, "Never":-1, "10
     * seconds":10} comes out as Never, 10 seconds, 60 seconds when order is true.
     */
    private static HashMap<String, Integer> sortByComparator(HashMap<String, Integer> unsortMap, final boolean order)
    {

        List<Entry<String, Integer>> list = new LinkedList<Entry<String, Integer>>(unsortMap.entrySet());

        // Sorting the list based on values
        Collections.sort(list, new Comparator<Entry<String, Integer>>()
        {
            public int compare(Entry<String, Integer> o1,
                               Entry<String, Integer> o2)
            {
                if (order)
                {
                    // Integer.compareTo throws on a null value, so every entry must carry a
                    // non-null period.
                    return o1.getValue().compareTo(o2.getValue());
                }
                else
                {
                    // Swapping the operands reverses the order, so false gives descending values.
                    return o2.getValue().compareTo(o1.getValue());

                }
            }
        });

        // Maintaining insertion order with the help of LinkedHashMap
        HashMap<String, Integer> sortedMap = new LinkedHashMap<String, Integer>();
        for (Entry<String, Integer> entry : list)
        {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        // The declared type is HashMap but the object is a LinkedHashMap; copying it into a plain
        // HashMap would lose the sorted order the spinner depends on.
        return sortedMap;
    }


}
