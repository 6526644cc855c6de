/*
 * Runs the host's party screen over the shared PartyManager and PlaybackManager and the
 * application's middleware manager. onCreate sends the host to the party list when no party is
 * active; otherwise it binds CyralixService and builds the views. onResume fills the views, asks
 * for a queue refresh and starts a repeating refresh, and onPause stops both the loop and the
 * receivers. The loop, the broadcasts and the play/pause handler all end in refreshUi, which reads
 * the managers afresh, so the views keep no state of their own.
 */
package mobi.cyralix.jukestarhost;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import mobi.cyralix.jukestarhost.api.model.Track;
import mobi.cyralix.jukestarhost.manager.AppSettings;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;
import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.manager.PlaybackManager;
import mobi.cyralix.jukestarhost.manager.SpotifyAuthManager;
import mobi.cyralix.jukestarhost.service.CyralixService;
import mobi.cyralix.jukestarhost.utils.AppLog;

/**
 * Host-side party screen. It shows the active party, its counts, the playing track and the queue,
 * forwards playback controls to the bound CyralixService, and refreshes from a timed loop and the
 * service's broadcasts. A long press on a queued song overrules it.
 */
public class PartyActivity extends AppCompatActivity implements SongAdapter.OnSongSelectListener {

    /**
     * Holds "Created", "Resumed" or "Paused". The UI loop runs only while "Resumed".
     */
    public String activityState;
    /**
     * The application-wide analytics tracker, taken in onCreate. The party-start, overrule and
     * end-party events go through it.
     */
    Tracker tracker;

    /**
     * Set only between onServiceConnected and onServiceDisconnected. Binding is asynchronous, so
     * it is still null right after bindCyralixService returns, and onResume checks it before use.
     */
    private CyralixService service;
    private MiddlewareManager middlewareMgr;
    private PartyManager partyManager;
    private PlaybackManager playbackManager;
    /**
     * Created on the main thread in onCreate, so uiUpdateRunnable runs on the UI thread.
     */
    private Handler handler;
    /**
     * Starts empty. refreshUi replaces its whole list with middlewareMgr.queue on every call.
     */
    private SongAdapter songAdapter;
    /**
     * Created once and reused, because onResume registers it again each time and onPause
     * unregisters it.
     */
    private UiRefreshReceiver uiRefreshReceiver;

    private TextView partyNameView;
    private TextView partyHostNameView;
    private TextView guestCountView;
    private TextView queueCountView;
    private TextView nowPlayingView;
    private TextView nowPlayingRequesterView;
    /**
     * Its icon follows the playback state; refreshUi switches it between play and pause.
     */
    private MenuItem playMenuItem;

    /**
     * Tells onDestroy whether there is a binding to release. It stays false when onCreate leaves
     * early for the party list.
     */
    private Boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the layout inflates with it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_party);

        activityState = "Created";
        tracker = ((CyralixHostApp) getApplication()).getTracker(CyralixHostApp.TrackerName.APP_TRACKER);
        middlewareMgr = ((CyralixHostApp) getApplication()).middlewareMgr;
        partyManager = PartyManager.getInstance();
        playbackManager = PlaybackManager.getInstance();

        // Without an active party this screen cannot show anything.
        if (partyManager.getParty() == null) {
            AppLog.error("PartyActivity", "Party Activity created, but there is no active party, returning to the Party List screen.");
            // finish() removes this screen, so going back from the party list does not return to a
            // screen with no party.
            startActivity(new Intent(getBaseContext(), PartyListActivity.class));
            finish();
            // Returning here skips the bind and the view setup below.
            return;
        }

        // Binding starts before the views exist. The connection arrives later, on the main thread.
        bindCyralixService();

        handler = new Handler();

        partyNameView = (TextView) findViewById(R.id.txtPartyName);
        partyHostNameView = (TextView) findViewById(R.id.txtPartyHostName);
        guestCountView = (TextView) findViewById(R.id.txtGuestCount);
        queueCountView = (TextView) findViewById(R.id.txtQueueCount);
        nowPlayingView = (TextView) findViewById(R.id.txtNowPlaying);
        nowPlayingRequesterView = (TextView) findViewById(R.id.txtNowPlayingRequester);

        RecyclerView queueView = (RecyclerView) findViewById(R.id.listQueue);
        queueView.setLayoutManager(new LinearLayoutManager(this));
        // Starts with an empty list that the first refreshUi fills. This activity is passed both
        // as a context and as the SongAdapter.OnSongSelectListener it implements.
        songAdapter = new SongAdapter(new ArrayList<Track>(), R.layout.listitem_song, this, this);
        queueView.setAdapter(songAdapter);

        // The host name is set only once, unlike the party name, which onResume sets each time.
        partyHostNameView.setText(middlewareMgr.getHostUserName());
        loadFavourites();
    }

    /**
     * The favourites playlist's songs cover radio silence, so have them ready.
     */
    private void loadFavourites() {
        // Nothing loads while no favourites playlist is set or no Spotify user has loaded yet.
        // onResume calls this again after a sign-in.
        String favourites = middlewareMgr.getPartyFavouritesPlaylistID();
        if (favourites != null && !favourites.isEmpty() && ((CyralixHostApp) getApplication()).spotifyWebMgr.spotifyUser != null) {
            ((CyralixHostApp) getApplication()).spotifyWebMgr.retrievePlaylistData(this, favourites, 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with reportActivityStop in onStop.
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before scheduleUiUpdate, because uiUpdateRunnable reposts itself only while the
        // state is Resumed.
        activityState = "Resumed";
        // The name that an update on PartyUpdateActivity leaves in the middleware manager.
        partyNameView.setText(middlewareMgr.getPartyName());
        // After a Spotify sign-in that the service opened, its player and the favourites come now.
        if (service != null && service.spotifyPlayer == null && SpotifyAuthManager.getInstance().hasValidSession()) {
            service.createSpotifyPlayer();
            loadFavourites();
        }
        // Shows what the managers already hold. refreshParty then asks the middleware for the
        // queue, and its answer comes back as a broadcast that partyEventReceiver handles.
        refreshUi();
        partyManager.refreshParty(null);
        // The first loop run comes after one second, then one every five seconds while the screen
        // stays resumed.
        scheduleUiUpdate(1000);
        registerReceivers();
    }

    /**
     * Called from onResume and undone in onPause. The three Refresh actions come through
     * Context.registerReceiver, and the party events through LocalBroadcastManager, so each set
     * has its own unregister call.
     */
    public void registerReceivers() {
        if (uiRefreshReceiver == null) {
            uiRefreshReceiver = new UiRefreshReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("RefreshUIAfterChange");
        filter.addAction("RefreshUIAfterPlayerCheck");
        filter.addAction("RefreshUIAfterPoll");
        registerReceiver(uiRefreshReceiver, filter);

        // One receiver takes all three local actions, and its onReceive tells them apart by
        // action.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                partyEventReceiver, new IntentFilter("DID_END_PARTY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                partyEventReceiver, new IntentFilter("DID_UPDATE_QUEUE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                partyEventReceiver, new IntentFilter("DID_UPDATE_QUEUE_204_NO_CONTENT"));
    }

    /**
     * refreshDelay is in milliseconds.
     */
    public void scheduleUiUpdate(Integer refreshDelay) {
        // Removing first leaves only one pending run.
        handler.removeCallbacks(uiUpdateRunnable);
        handler.postDelayed(uiUpdateRunnable, refreshDelay);
    }

    /**
     * Refreshes, then reschedules itself five seconds later. The loop ends by itself once onPause
     * changes activityState, and onPause also removes any pending run.
     */
    private Runnable uiUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            refreshUi();
            if (activityState == "Resumed") {
                handler.postDelayed(this, 5000);
            }
        }
    };

    public void refreshUi() {
        guestCountView.setText(partyManager.getGuestCount().toString());
        // This is the local queue's length, not the server count that getQueueCount returns.
        queueCountView.setText(String.valueOf(middlewareMgr.queue.size()));
        // The player's own track wins. The server's current track shows only while PlaybackManager
        // has none, for example before anything has played on this device.
        mobi.cyralix.jukestarhost.models.Track playing = (playbackManager.getPlayingTrack() != null) ? playbackManager.getPlayingTrack() : partyManager.getCurrentTrack();
        nowPlayingView.setText(playing != null ? playing.getArtistAndTitle() : "");
        nowPlayingRequesterView.setText(playing != null ? "Requested by [" + playing.getRequestedBy() + "]" : "");
        // The same middleware list backs the count above, so the rows shown always match it.
        songAdapter.replaceAllTracks(middlewareMgr.queue);

        // Null until onCreateOptionsMenu has run.
        if (playMenuItem != null) {
            // Play shows only when nothing is playing and the state is not SILENCE. For example,
            // PAUSED shows play, while SILENCE keeps the pause icon, and tapping it moves the
            // state to STOPPED.
            if (!playbackManager.getPlayerState().isPlaying && playbackManager.getState() != PlaybackManager.PlaybackState.SILENCE) {
                playMenuItem.setIcon(R.drawable.ic_play_arrow_white_24dp);
            } else {
                playMenuItem.setIcon(R.drawable.ic_pause_white_24dp);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_party, menu);
        // Kept so refreshUi can change the icon later.
        playMenuItem = menu.findItem(R.id.action_play);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_play:
                onPlayPauseClicked();
                return true;
            case R.id.action_update_party:
                startActivity(new Intent(this, PartyUpdateActivity.class));
                return true;
            case R.id.action_end_party:
                endParty();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Dispatches on the PlaybackManager state: PAUSED resumes, PLAYING and BUFFERING pause,
     * SILENCE stops, STOPPED and REGION_UNAVAILABLE start with the server's current track, or
     * the next queued one.
     */
    public void onPlayPauseClicked() {
        AppLog.info("PartyActivity", "User tapped play/pause");
        PlaybackManager.PlaybackState state = playbackManager.getState();
        if (state == PlaybackManager.PlaybackState.PAUSED) {
            // The paused mark is cleared before the service resumes, just as on a fresh start
            // below.
            playbackManager.clearPausedState();
            service.resumePlayback();
        } else if (state == PlaybackManager.PlaybackState.PLAYING || state == PlaybackManager.PlaybackState.BUFFERING) {
            service.pausePlayback();
        } else if (state == PlaybackManager.PlaybackState.SILENCE) {
            // Silence is ended by changing the state alone; the service is not called here.
            playbackManager.setState(PlaybackManager.PlaybackState.STOPPED);
        } else if (state == PlaybackManager.PlaybackState.STOPPED || state == PlaybackManager.PlaybackState.REGION_UNAVAILABLE) {
            playbackManager.clearPausedState();
            // Marks the move to a new track before either play call is made.
            playbackManager.setState(PlaybackManager.PlaybackState.SKIPPING);
            // A current track the server already has is played by its URI. Otherwise playNextTrack
            // is asked for the next queued one.
            if (partyManager.getCurrentTrack() != null) {
                service.playTrackUri(partyManager.getCurrentTrackUri());
            } else {
                service.playNextTrack(false);
            }
            // The queue count at the start is sent as the event's value.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Jukebox")
                    .setAction("Party-Started")
                    .setValue(partyManager.getQueueCount())
                    .build());
        } else {
            // Any state not listed above, such as SKIPPING, is only logged.
            AppLog.error("PartyActivity", "User clicked play/pause whilst in an unexpected state. playbackMgr[" + state + "]");
        }
        // Updates the icon and views at once instead of waiting for the loop.
        refreshUi();
    }

    public void maybePromptRating() {
        // Only sets the flag; the party list shows the dialog.
        if (AppSettings.getInstance().hasRatedApp()) { return; }

        // More than 20 party minutes, for example 21, sets the flag. At 20 or fewer the flag is
        // left as it was.
        if (playbackManager.getPartyMinutes() > 20) {
            AppSettings.getInstance().setShouldAskRating(true);
        }
    }

    public void endParty() {
        // Runs before the end is broadcast.
        maybePromptRating();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button-Clicks")
                .setAction("End-Party")
                .build());
        // Leaving the screen happens when DID_END_PARTY comes back.
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("WILL_END_PARTY"));
    }

    @Override
    public void onSongSelect(Track track) {
        AppLog.info("PartyActivity", "User chose song [" + track.getSongID() + "][" + track.getTitle() + "]");
    }

    @Override
    public void onSongLongSelect(Track track) {
        AppLog.debug("PartyActivity", "User long clicked and chose to [Overrule] song [" + track.getSongID() + "][" + track.getTitle() + "]");
        // The server overrules the song, and the manager refreshes the queue a second later. That
        // refresh reaches this screen as DID_UPDATE_QUEUE.
        partyManager.overruleTrack(track.getSongID());
        // The song's queue position is sent as the event's value.
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Jukebox")
                .setAction("Overruled")
                .setValue(track.getQueuePosition())
                .build());
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // LocalBinder hands out the service object itself, so calls go straight to it in this
            // process.
            service = ((CyralixService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Android calls this only when the connection is lost unexpectedly; unbindService in
            // onDestroy does not trigger it.
            service = null;
        }
    };

    void bindCyralixService() {
        Intent serviceIntent = new Intent(this, CyralixService.class);
        serviceIntent.putExtra("cyralixMode", "PARTY");
        // BIND_AUTO_CREATE creates the service if it is not already running, and keeps it alive
        // while the binding holds.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    @Override
    protected void onPause() {
        // Set first, so a loop run that is already queued does not repost itself.
        activityState = "Paused";
        // Null when onResume never ran, because the receiver is created there.
        if (uiRefreshReceiver != null) {
            unregisterReceiver(uiRefreshReceiver);
        }
        handler.removeCallbacks(uiUpdateRunnable);
        // One call unregisters partyEventReceiver from all three local actions.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(partyEventReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unbinds only after bindCyralixService has run, since unbindService throws when no
        // binding is registered.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        super.onDestroy();
    }

    /**
     * Takes the three Refresh actions from registerReceivers and only redraws the views.
     */
    private class UiRefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshUi();
        }
    }

    private BroadcastReceiver partyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // DID_END_PARTY, which PartyManager.markPartyEnded sends, opens the party list and
            // closes this screen. Both queue-update actions only redraw.
            if (intent.getAction().equals("DID_END_PARTY")) {
                startActivity(new Intent(getBaseContext(), PartyListActivity.class));
                finish();
            } else {
                refreshUi();
            }
        }
    };
}
