/*
 * Runs the host's radio screen for an active party. It shows party details, guest, queue and
 * listener counts, and the playing track with a vote bar. It sends play, pause, resync and bitrate
 * commands to the bound CyralixService. The screen holds no copies of party or playback data;
 * every refresh reads the PartyManager and PlaybackManager singletons through refreshUi. That
 * refresh is driven from three places: a self-rescheduling Handler loop started in onResume, a
 * receiver for the service's refresh and buffering broadcasts, and a local receiver for queue and
 * end-of-party events.
 */
package mobi.cyralix.jukestarhost;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.spotify.sdk.android.player.PlaybackBitrate;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import mobi.cyralix.jukestarhost.manager.AppSettings;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;
import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.manager.PlaybackManager;
import mobi.cyralix.jukestarhost.models.Party;
import mobi.cyralix.jukestarhost.models.Track;
import mobi.cyralix.jukestarhost.service.CyralixService;
import mobi.cyralix.jukestarhost.utils.AppLog;
import mobi.cyralix.jukestarhost.utils.AppUtils;

/**
 * Host-side radio screen. It shows the party, the playing track and queue counts, forwards
 * playback controls to the bound CyralixService, and refreshes from a timed loop and broadcasts.
 */
public class RadioActivity extends AppCompatActivity implements QueueAdapter.TrackListener {

    /**
     * Image loader obtained in onCreate and used to load the track's large cover image into
     * coverArtView.
     */
    Picasso picasso;
    /**
     * Lifecycle label set to "Created", "Resumed", "Paused" or "Destroyed"; the refresh loop keeps
     * rescheduling itself only while it reads "Resumed" or "Created".
     */
    public String activityState;
    /**
     * Analytics tracker taken from the application in onCreate; button, jukebox and beta events
     * are all sent through it.
     */
    Tracker tracker;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, so it is null from
     * bindService until the connection callback runs; menu actions and play/pause call it
     * directly.
     */
    private CyralixService service;
    private MiddlewareManager middlewareMgr;
    private PartyManager partyManager;
    private PlaybackManager playbackManager;

    /**
     * Created lazily on the first registerReceivers call and reused afterwards, so the same
     * instance is registered on each resume and unregistered in onPause.
     */
    private UiRefreshReceiver uiRefreshReceiver;
    /**
     * Main-thread handler that owns the pending uiUpdateRunnable; it is created in onCreate only
     * after the party check passes.
     */
    private Handler handler;

    private TextView partyNameView;
    private TextView partyHostNameView;
    private TextView guestCountView;
    private TextView queueCountView;
    private TextView trackTitleView;
    private TextView trackArtistView;
    private TextView trackRequesterView;
    private ImageView coverArtView;
    private ImageView spotifyLogoView;
    private ImageView listenerIconView;
    private CardView coverCardView;
    private ProgressBar progressBar;
    private ProgressBar vetoBar;
    private Button switchToGuestButton;
    private TextView emptyStateView;
    private TextView queueCountDetailedView;
    private TextView listenerCountView;

    /**
     * Card of diagnostic lines filled by updateDebugViews, shown or hidden from the show-debug
     * menu item.
     */
    private CardView debugCard;
    private TextView debugViewA;
    private TextView debugViewB;
    private TextView debugViewC;
    private TextView debugViewD;
    private TextView debugViewE;
    private TextView debugViewF;
    private TextView debugViewG;
    private TextView debugViewH;
    private TextView debugViewI;
    private TextView debugViewJ;
    private TextView debugViewK;
    private TextView debugViewL;
    private TextView debugViewM;
    /**
     * Starts false, so the debug card is hidden on create and refreshUi skips updateDebugViews
     * until the menu turns it on.
     */
    private Boolean debugVisible = false;

    /**
     * These menu items stay null until onCreateOptionsMenu runs, which is why refreshUi and the
     * bitrate sync check for null before using them.
     */
    private MenuItem playMenuItem;
    private MenuItem bitrateHighItem;
    private MenuItem bitrateNormalItem;
    private MenuItem bitrateLowItem;
    private MenuItem ignoreInterruptionsItem;

    /**
     * Set true right after bindService and false after unbindService, so unbindCyralixService
     * unbinds at most once and does nothing if onCreate returned before binding.
     */
    private Boolean serviceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_radio);

        // Set before the party check, so even an activity that finishes at once has a state the
        // refresh loop can read.
        activityState = "Created";
        tracker = ((CyralixHostApp) getApplication()).getTracker(CyralixHostApp.TrackerName.APP_TRACKER);
        middlewareMgr = ((CyralixHostApp) getApplication()).middlewareMgr;
        partyManager = PartyManager.getInstance();
        playbackManager = PlaybackManager.getInstance();

        // Without a party there is nothing to show. The screen goes back to the party list and
        // returns before the service is bound, the handler is created or any view is looked up.
        if (partyManager.getParty() == null) {
            AppLog.error("RadioActivity", "[EDGE CASE] Party Activity created, but there is no active party, returning to the Party List screen.");
            Intent goBack = new Intent(getBaseContext(), PartyListActivity.class);
            startActivity(goBack);
            finish();
            return;
        }

        // Binding starts here but completes asynchronously; service stays null until
        // onServiceConnected runs.
        bindCyralixService();

        handler = new Handler();
        picasso = Picasso.with(this);

        partyNameView = (TextView) findViewById(R.id.txtPartyName);
        partyHostNameView = (TextView) findViewById(R.id.txtPartyHostName);
        guestCountView = (TextView) findViewById(R.id.txtGuestCount);
        queueCountView = (TextView) findViewById(R.id.txtQueueCount);
        trackTitleView = (TextView) findViewById(R.id.trackTitle);
        trackArtistView = (TextView) findViewById(R.id.trackArtist);
        trackRequesterView = (TextView) findViewById(R.id.trackRequester);
        coverArtView = (ImageView) findViewById(R.id.trackCoverArt);
        spotifyLogoView = (ImageView) findViewById(R.id.imgSpotifyLogo);
        vetoBar = (ProgressBar) findViewById(R.id.vetoBar);
        emptyStateView = (TextView) findViewById(R.id.txtEmptyState);
        coverCardView = (CardView) findViewById(R.id.layoutCoverArt);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        switchToGuestButton = (Button) findViewById(R.id.btnSwitchToGuestApp);
        queueCountDetailedView = (TextView) findViewById(R.id.txtQueueCountDetailed);
        listenerCountView = (TextView) findViewById(R.id.txtListenerCount);
        listenerIconView = (ImageView) findViewById(R.id.imgListenerIcon);

        debugCard = (CardView) findViewById(R.id.layoutDebugCard);
        debugViewA = (TextView) findViewById(R.id.txtDebugA);
        debugViewB = (TextView) findViewById(R.id.txtDebugB);
        debugViewC = (TextView) findViewById(R.id.txtDebugC);
        debugViewD = (TextView) findViewById(R.id.txtDebugD);
        debugViewE = (TextView) findViewById(R.id.txtDebugE);
        debugViewF = (TextView) findViewById(R.id.txtDebugF);
        debugViewG = (TextView) findViewById(R.id.txtDebugG);
        debugViewH = (TextView) findViewById(R.id.txtDebugH);
        debugViewI = (TextView) findViewById(R.id.txtDebugI);
        debugViewJ = (TextView) findViewById(R.id.txtDebugJ);
        debugViewK = (TextView) findViewById(R.id.txtDebugK);
        debugViewL = (TextView) findViewById(R.id.txtDebugL);
        debugViewM = (TextView) findViewById(R.id.txtDebugM);
        // debugVisible is still false at this point, so the card always starts as GONE.
        int debugVisibility = debugVisible ? View.VISIBLE : View.GONE;
        debugCard.setVisibility(debugVisibility);

        partyNameView.setText(partyManager.getParty().getPartyName());
        partyHostNameView.setText(partyManager.getParty().getPartyHostName());
        // "%,d" groups digits in the device locale, so 1234 guests shows as "1,234" in an English
        // locale; refreshUi later rewrites these counts with plain toString, without grouping.
        guestCountView.setText(String.format(Locale.getDefault(), "%,d", partyManager.getGuestCount()));
        queueCountView.setText(String.format(Locale.getDefault(), "%,d", partyManager.getQueueCount()));
        listenerCountView.setText(String.format(Locale.getDefault(), "%,d", partyManager.getListenerCount()));
        // This initial text is replaced on the first refreshUi by one of the "more songs queued"
        // wordings.
        queueCountDetailedView.setText(String.format(Locale.getDefault(), "%,d", partyManager.getQueueCount()) + " songs queued");
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
    }

    /**
     * Each resume redraws immediately, starts the timed loop one second later and re-registers
     * both receivers, restoring what onPause removed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        activityState = "Resumed";
        AppLog.info("RadioActivity", "[Resumed] Resuming from background or another screen within app");
        refreshUi();
        partyManager.setResultCallback(null);
        // The first timed refresh runs after 1000 ms; after that, uiUpdateRunnable picks its own
        // delay from the playback state.
        scheduleUiUpdate(1000);
        registerReceivers();
    }

    /**
     * Back does not leave the screen directly; it asks for confirmation and, on YES, runs
     * endParty.
     */
    @Override
    public void onBackPressed() {
        showLeaveDialog();
    }

    /**
     * NO cancels the dialog and keeps the party running. YES goes through endParty, which only
     * requests the end of the party and does not close the screen itself.
     */
    public void showLeaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Leave party?");
        builder.setMessage("This will stop the music...");
        builder.setIcon(R.mipmap.ic_cyralix_jukebox);
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                endParty();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * The five refresh and spinner actions go to uiRefreshReceiver through the context's
     * registerReceiver. The three party events go through LocalBroadcastManager to
     * partyEventReceiver. onPause must undo both kinds of registration.
     */
    public void registerReceivers() {
        if (uiRefreshReceiver == null) {
            uiRefreshReceiver = new UiRefreshReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("RefreshUIAfterChange");
        filter.addAction("RefreshUIAfterPlayerCheck");
        filter.addAction("RefreshUIAfterPoll");
        filter.addAction("ShowSpinnerBuffering");
        filter.addAction("HideSpinnerDoneBuffering");
        // Registered on the activity context rather than locally, so these actions arrive only
        // from a normal context sendBroadcast.
        registerReceiver(uiRefreshReceiver, filter);

        // One receiver is registered three times, with one action per filter;
        // LocalBroadcastManager.unregisterReceiver removes all of its registrations in a single
        // call.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                partyEventReceiver, new IntentFilter("DID_END_PARTY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                partyEventReceiver, new IntentFilter("DID_UPDATE_QUEUE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(
                partyEventReceiver, new IntentFilter("DID_UPDATE_QUEUE_204_NO_CONTENT"));
    }

    public void unregisterReceivers() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(partyEventReceiver);
    }

    /**
     * Only sets a flag for a later rating prompt. Nothing happens once the app has been rated.
     * Otherwise the flag is set only after more than 20 party minutes, so 21 sets it and exactly
     * 20 does not.
     */
    public void maybePromptRating() {
        if (AppSettings.getInstance().hasRatedApp()) { return; }

        if (playbackManager.getPartyMinutes() > 20) {
            AppLog.debug("RadioActivity", "User meets criteria to be asked to rate the app");
            AppSettings.getInstance().setShouldAskRating(true);
        }
    }

    /**
     * Removing any pending run before posting keeps at most one uiUpdateRunnable queued, so calls
     * from onResume and from play/pause never start a second loop.
     */
    public void scheduleUiUpdate(Integer refreshDelay) {
        handler.removeCallbacks(uiUpdateRunnable);
        handler.postDelayed(uiUpdateRunnable, refreshDelay);
    }
    /**
     * Refreshes the screen, then re-posts itself with a delay chosen from the playback state.
     * Active or changing playback waits 5 s; silence, pause or a phone call waits 30 s; disabled,
     * buffering or any other state waits 60 s. Once the activity is no longer "Resumed" or
     * "Created", the delay becomes 900001 ms, which the check below treats as a signal to stop.
     */
    private Runnable uiUpdateRunnable = new Runnable() {
        @Override
        public void run() {

            refreshUi();

            int refreshDelay; //in MS
            if (activityState == "Resumed" || activityState == "Created") {
                switch (playbackManager.getState()) {
                    case PLAYING:
                    case TRACK_ENDED:
                    case SKIPPING:
                    case SFX_INTERSTITIAL:
                    case PLAYBACK_ERROR:
                    case STOPPED:
                        refreshDelay = 5000;
                        break;
                    case SILENCE:
                    case PAUSED:
                    case PHONECALL:
                        refreshDelay = 30000;
                        break;
                    case DISABLED:
                        refreshDelay = 60000;
                        // BUFFERING falls into the default branch and gets the same 60 s delay as
                        // DISABLED.
                        break; case BUFFERING:
                    default:
                        refreshDelay = 60000;
                }
            } else {
                //Stop refreshing as user is no longer viewing activity
                refreshDelay = 900001;
            }

            // Any delay of 900000 ms or more ends the loop, and only the not-visible branch
            // produces one. A PAUSED playback state therefore reschedules in 30 s, while a paused
            // activity stops the loop entirely.
            if (refreshDelay < 900000) {
                handler.postDelayed(this, refreshDelay);
            } else {
                AppLog.info("handlerMWUIUpdates", "Finished running. Next trigger not set as activity [" + activityState + "] and playbackMgr [" + playbackManager.getState() + "]");
            }
        }
    };

    /**
     * The items are looked up once here so refreshUi, play/pause and the bitrate sync can change
     * their icons and check marks later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_radio, menu);

        playMenuItem = menu.findItem(R.id.action_play);
        bitrateHighItem = menu.findItem(R.id.action_bitrate_high);
        bitrateNormalItem = menu.findItem(R.id.action_bitrate_normal);
        bitrateLowItem = menu.findItem(R.id.action_bitrate_low);
        ignoreInterruptionsItem = menu.findItem(R.id.action_ignore_interruptions);
        return true;
    }

    /**
     * Toggle items flip their own check state before acting. Each of the three bitrate items flips
     * its check and then sends its bitrate to the service. The next RefreshUIAfterChange broadcast
     * resets all three checks to match the manager's bitrate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_ignore_interruptions:
                // The new checked state goes straight to PlaybackManager, so the menu check and
                // the setting change together.
                if (item.isChecked()) {
                    item.setChecked(false);
                    playbackManager.setIgnoreInterruptions(false);
                } else {
                    item.setChecked(true);
                    playbackManager.setIgnoreInterruptions(true);
                }
                return true;
            // Toggles debugVisible along with the card; refreshUi fills the debug lines only while
            // it is true.
            case R.id.action_show_debug:
                if (debugVisible) {
                    debugCard.setVisibility(View.GONE);
                } else {
                    debugCard.setVisibility(View.VISIBLE);
                }
                debugVisible=!debugVisible;
                return true;
            case R.id.action_fake_overflow:
                AppLog.info("RadioActivity", "User tapped overflow menu");
                return true;
            case R.id.action_visit_guest:
                openGuestApp();
                return true;
            // The test item calls syncSongPosition with 5000, while the resync item below passes
            // 0.
            case R.id.action_test:
                service.syncSongPosition(5000);
                return true;
            case R.id.action_resync_audio:
                service.syncSongPosition(0);
                return true;
            case R.id.action_play:
                onPlayPauseClicked();
                return true;
            case R.id.action_end_party:
                endParty();
                return true;
            case R.id.action_bitrate_high:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                service.setAudioBitrate(PlaybackBitrate.BITRATE_HIGH);
                return true;
            case R.id.action_bitrate_normal:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                service.setAudioBitrate(PlaybackBitrate.BITRATE_NORMAL);
                return true;
            case R.id.action_bitrate_low:
                if (item.isChecked()) {
                    item.setChecked(false);
                } else {
                    item.setChecked(true);
                }
                service.setAudioBitrate(PlaybackBitrate.BITRATE_LOW);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Chooses its action from the current PlaybackManager state. PAUSED resumes, PLAYING or
     * BUFFERING pauses, SILENCE becomes STOPPED, and STOPPED or REGION_UNAVAILABLE starts
     * playback. SKIPPING tries to resume, and any other state is only logged. Each handled branch
     * sets the menu icon and sends an analytics event, and refreshUi runs at the end whichever
     * branch was taken.
     */
    public void onPlayPauseClicked() {
        AppLog.info("RadioActivity", "User tapped play/pause");

        // The manager's paused state is cleared before the service is asked to resume, and the
        // icon switches to pause straight away.
        if (playbackManager.getState() == PlaybackManager.PlaybackState.PAUSED) {
            playbackManager.clearPausedState();

            service.resumePlayback();

            playMenuItem.setIcon(R.drawable.ic_pause_white_24dp);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Button-Clicks")
                    .setAction("Play-Pause")
                    .setLabel("Resume")
                    .build());

        } else if (playbackManager.getState() == PlaybackManager.PlaybackState.PLAYING ||
                playbackManager.getState() == PlaybackManager.PlaybackState.BUFFERING) {
            // Pausing goes through the service; the menu icon changes at once rather than waiting
            // for the next refresh.
            service.pausePlayback();

            playMenuItem.setIcon(R.drawable.ic_play_arrow_white_24dp);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Button-Clicks")
                    .setAction("Play-Pause")
                    .setLabel("Pause")
                    .build());

        } else if (playbackManager.getState() == PlaybackManager.PlaybackState.SILENCE) {
            // From silence the service is not called. The state is set to STOPPED directly, so the
            // next tap takes the STOPPED branch and starts playback.
            playMenuItem.setIcon(R.drawable.ic_play_arrow_white_24dp);
            playbackManager.setState(PlaybackManager.PlaybackState.STOPPED);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Button-Clicks")
                    .setAction("Play-Pause")
                    .setLabel("Pause")
                    .build());
        } else if (playbackManager.getState() == PlaybackManager.PlaybackState.STOPPED ||
                playbackManager.getState() == PlaybackManager.PlaybackState.REGION_UNAVAILABLE) {
            //Play state had previously been set to stop, so start playing again
            playbackManager.clearPausedState();

            playMenuItem.setIcon(R.drawable.ic_pause_white_24dp);

            // Non-radio parties replay the current track or take the next one from the queue. A
            // PUBLIC_RADIO party, or a missing party, goes to startRadioPlayback instead.
            if (partyManager.getParty() != null && partyManager.getParty().getPartyType() != Party.PartyType.PUBLIC_RADIO) {
                // A non-empty current track is replayed by its URI. The state is set to SKIPPING
                // before the call, and a refresh is scheduled 2 s out so the screen picks up the
                // track. The other branch sets SKIPPING and asks the service for the next queued
                // track, passing false.
                if (partyManager.getCurrentTrack() != null && !partyManager.getCurrentTrack().isEmpty()) {
                    //Use the existing currentTrack rather than pulling off the queue
                    scheduleUiUpdate(2000);
                    playbackManager.setState(PlaybackManager.PlaybackState.SKIPPING);
                    service.playTrackUri(partyManager.getCurrentTrackUri());
                } else {
                    AppLog.debug("RadioActivity", "Trying to start playing but currentTrack not available to load. Trying next in queue.");
                    playbackManager.setState(PlaybackManager.PlaybackState.SKIPPING);
                    service.playNextTrack(false);
                }
            } else {
                service.startRadioPlayback();
            }

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Button-Clicks")
                    .setAction("Play-Pause")
                    .setLabel("Play")
                    .build());
            // The Party-Started event carries the queue count at the moment playback is started.
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Jukebox")
                    .setAction("Party-Started")
                    .setValue(partyManager.getQueueCount())
                    .build());
        } else if (playbackManager.getState() == PlaybackManager.PlaybackState.SKIPPING) {
            // A tap during SKIPPING is treated as a resume request and follows the same steps as
            // the PAUSED branch.
            AppLog.error("RadioActivity", "User clicked play/pause whilst skipping. Going to try to start play again.");
            playbackManager.clearPausedState();

            service.resumePlayback();

            playMenuItem.setIcon(R.drawable.ic_pause_white_24dp);
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Button-Clicks")
                    .setAction("Play-Pause")
                    .setLabel("Resume")
                    .build());
        } else {
            AppLog.error("RadioActivity", "User clicked play/pause whilst in an unexpected state, not sure what to do. playbackMgr[" + playbackManager.getState() + "]");
        }
        // Redraws counts, track details and icons even when no branch matched.
        refreshUi();
    }

    /**
     * Records analytics and possibly flags a rating prompt, then broadcasts WILL_END_PARTY
     * locally. The screen stays open until partyEventReceiver gets DID_END_PARTY and returns to
     * the party list.
     */
    public void endParty() {
        maybePromptRating();
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button-Clicks")
                .setAction("End-Party")
                .build());
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent("WILL_END_PARTY"));
    }

    /**
     * When the guest app is installed, it is reached by an explicit broadcast to its receiver
     * component carrying this party's ID. Otherwise a dialog offers to open its store page. It
     * reads getParty().getId(), so it relies on an active party.
     */
    public void openGuestApp() {
        if (AppUtils.isAppInstalled(this, "mobi.cyralix.jukestarguest")){
            Intent broadcastIntent = new Intent()
                    .setAction("mobi.cyralix.JumpToRadio")
                    .putExtra("partyID", partyManager.getParty().getId())
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES) //Also reaches the guest app while it is stopped
                    .setComponent(new ComponentName("mobi.cyralix.jukestarguest", "mobi.cyralix.jukestarguest.manager.CyralixBroadcastReceiver"));
            sendBroadcast(broadcastIntent);
        } else {
            AppLog.debug("RadioActivity", "Cyralix Guest app not installed, taking user to Play Store to download");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Interact With Radio");
            builder.setMessage("The free Cyralix Guest app is used to request, vote and veto within the radio station.");
            builder.setIcon(R.mipmap.ic_cyralix_jukebox);
            builder.setPositiveButton("OPEN PLAY STORE", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {
                    AppUtils.openPlayStore(RadioActivity.this, "mobi.cyralix.jukestarguest");
                }
            });
            builder.setCancelable(true);
            builder.show();
        }
    }

    /**
     * Builds a plain-text report of device, middleware, playback and party state, then opens an
     * email chooser with that report as the body. Any exception while collecting the data is
     * caught and a marker line is appended. The email is still offered, keeping whatever lines
     * were added before the failure.
     */
    public void sendBetaFeedback() {
        AppLog.debug("RadioActivity", "User wishes to submit beta feedback, creating email for them");

        // The report opens with a blank prompt for the user's own description, followed by the
        // debug section.
        String debugDetails = "What happened?\n\n\n---DEBUG DATA---";
        try {
            debugDetails += "\n[Device] " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " running Android " + Build.VERSION.RELEASE;
            debugDetails += "\n[HostMgr] " + middlewareMgr.getConnectionStatus() + " " + middlewareMgr.getRecentMWCalls() + " || " + DateFormat.getTimeInstance().format(new Date(System.currentTimeMillis()));
            debugDetails += "\n[PlaybackMgr]: status[" + playbackManager.getState() + "] lastChange[" + playbackManager.getTimeSinceLastChange() + " ago]";
            if (playbackManager.getPlayingTrack() != null) {
                debugDetails += "\n[.playingTrack]: [" + playbackManager.getPlayingTrack().getSongID() + "][" + playbackManager.getPlayingTrack().getTitle() + "]";
            } else {
                debugDetails += "\n[.playingTrack]: null";
            }
            if (playbackManager.getLastPlayedTrack() != null) {
                debugDetails += "\n[.lastPlayedTrack]: [" + playbackManager.getLastPlayedTrack().getSongID() + "][" + playbackManager.getLastPlayedTrack().getTitle() + "]";
            } else {
                debugDetails += "\n[.lastPlayedTrack]: null";
            }
            debugDetails += "\n[.spotifyPlayerState]: position[" + playbackManager.getPlayerState().positionMs + "] playing[" + playbackManager.getPlayerState().isPlaying + "]";
            // The metadata's current track may be null, in which case both duration and name are
            // written as "null".
            debugDetails += "\n[.spotifyMetadata]: duration[" + (playbackManager.getMetadata().currentTrack != null ? playbackManager.getMetadata().currentTrack.durationMs : "null") + "] [" + (playbackManager.getMetadata().currentTrack != null ? playbackManager.getMetadata().currentTrack.name : "null") + "]";
            debugDetails += "\n[.radioSilence]: status[" + playbackManager.getRadioSilenceStatus() + "]";
            debugDetails += "\n[.rctMissedAudioPerc]: " + playbackManager.getMissedAudioPercent().toString();
            debugDetails += "\n[.CyralixRadio.latency]: [" + playbackManager.getLatency() + "ms] [" + playbackManager.getLatencyDetail() + "]";
            if (partyManager.getParty() != null) {
                debugDetails += "\n[PartyMgr]: status[" + partyManager.getParty().getStatus() + "] type[" + partyManager.getParty().getPartyType() + "]";
                if (partyManager.getCurrentTrack() != null) {
                    // The server end time is rendered relative to the current time, at one-second
                    // granularity.
                    debugDetails += "\n[.currentTrack]: [" + partyManager.getCurrentTrack().getSongID() + "][" + partyManager.getCurrentTrack().getTitle() + "] vote[" + partyManager.getCurrentTrack().getVotingOutcome() + "] serverEndTime[" + DateUtils.getRelativeTimeSpanString(partyManager.getCurrentTrack().getFinishPlayingETA().getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString() + "]";
                } else {
                    debugDetails += "\n[.currentTrack]: null";
                }
                if (partyManager.getQueue().size() > 0) {
                    debugDetails += "\n[.queue]: [" + partyManager.getQueue().get(0).getSongID() + "][" + partyManager.getQueue().get(0).getTitle() + "]";
                } else {
                    debugDetails += "\n[.queue]: null";
                }
            }
            debugDetails += "\n\n";
        } catch (Exception e) {
            debugDetails += "\n [error getting debug data]";
        }

        // The mailto URI sets the recipient, and the subject and body travel as extras;
        // createChooser lets the user pick the mail app.
        Intent beta = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","support@radioapp.example", null));
        beta.putExtra(Intent.EXTRA_EMAIL,"support@radioapp.example");
        beta.putExtra(Intent.EXTRA_SUBJECT, "Cyralix Radio Beta - Android app feedback");
        beta.putExtra(Intent.EXTRA_TEXT, debugDetails);

        startActivity(Intent.createChooser(beta, "Send feedback via email"));

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Beta")
                .setAction("User-Will-Submit-Beta-Feedback")
                .build());
    }

    /**
     * Layout click handlers: the guest-app button and the detailed queue count both open the guest
     * app, and the beta button opens the feedback email.
     */
    public void onGuestAppButtonClicked(View view) {
        openGuestApp();
    }

    public void onQueueDetailedClicked(View view) {
        openGuestApp();
    }

    public void onBetaClicked(View view) {
        sendBetaFeedback();
    }

    /**
     * Writes one status line per debug view from the manager singletons. The party, current-track
     * and queue lines are updated only when a party exists, so otherwise they keep their previous
     * text. debugViewM is cleared on each call.
     */
    public void updateDebugViews() {
        debugViewA.setText("[HostMgr] " + middlewareMgr.getConnectionStatus() + " || " + DateFormat.getTimeInstance().format(new Date(System.currentTimeMillis())));
        debugViewB.setText("[PlaybackMgr]: status[" + playbackManager.getState() + "] lastChange[" + playbackManager.getTimeSinceLastChange() + " ago]");
        if (playbackManager.getPlayingTrack() != null) {
            debugViewC.setText("[.playingTrack]: [" + playbackManager.getPlayingTrack().getSongID() + "][" + playbackManager.getPlayingTrack().getTitle() + "]");
        } else {
            debugViewC.setText("[.playingTrack]: null");
        }
        if (playbackManager.getLastPlayedTrack() != null) {
            debugViewD.setText("[.lastPlayedTrack]: [" + playbackManager.getLastPlayedTrack().getSongID() + "][" + playbackManager.getLastPlayedTrack().getTitle() + "]");
        } else {
            debugViewD.setText("[.lastPlayedTrack]: null");
        }
        debugViewE.setText("[.spotifyPlayerState]: position[" + playbackManager.getPlayerState().positionMs + "] playing[" + playbackManager.getPlayerState().isPlaying + "]");
        debugViewF.setText("[.spotifyMetadata]: duration[" + (playbackManager.getMetadata().currentTrack != null ? playbackManager.getMetadata().currentTrack.durationMs : "null") + "] [" + (playbackManager.getMetadata().currentTrack != null ? playbackManager.getMetadata().currentTrack.name : "null") + "]");
        debugViewG.setText("[.radioSilence]: status[" + playbackManager.getRadioSilenceStatus() + "]");
        debugViewH.setText("[.rctMissedAudioPerc]: " + playbackManager.getMissedAudioPercent().toString());
        debugViewI.setText("[.CyralixRadio.latency]: [" + playbackManager.getLatency() + "ms] [" + playbackManager.getLatencyDetail() + "]");
        if (partyManager.getParty() != null) {
            debugViewJ.setText("[PartyMgr]: status[" + partyManager.getParty().getStatus() + "] type[" + partyManager.getParty().getPartyType() + "]");
            if (partyManager.getCurrentTrack() != null) {
                debugViewK.setText("[.currentTrack]: [" + partyManager.getCurrentTrack().getSongID() + "][" + partyManager.getCurrentTrack().getTitle() + "] vote[" + partyManager.getCurrentTrack().getVotingOutcome() + "] serverEndTime[" + DateUtils.getRelativeTimeSpanString(partyManager.getCurrentTrack().getFinishPlayingETA().getTime(), System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS).toString() + "]");
            } else {
                debugViewK.setText("[.currentTrack]: null");
            }
            // Only the head of the queue, at index 0, is shown; an empty queue shows "null".
            if (partyManager.getQueue().size() > 0) {
                debugViewL.setText("[.queue]: [" + partyManager.getQueue().get(0).getSongID() + "][" + partyManager.getQueue().get(0).getTitle() + "]");
            } else {
                debugViewL.setText("[.queue]: null");
            }
        }
        debugViewM.setText("");
    }

    /**
     * Shows details only when a track is playing. They come from the party's current track when
     * its URI matches the one playing, else from the head of the queue when that matches. If
     * neither matches, the previous title, artist and cover stay on screen. The vote bar is shown
     * whenever something plays, using a neutral 50 unless a matching track supplies votes.
     */
    public void updateTrackDisplay() {
        Double votePercent;

        if (playbackManager.getPlayingTrack() != null) {
            // Votes map onto the bar as (upVotes - vetos + 3) / 6.25 * 100, so a net of 0 gives 48
            // and a net of -1 gives 32. For example, 5 up votes and 3 vetos give (2 + 3) / 6.25 *
            // 100 = 80.
            votePercent = 50.0; //center point
            // The playing URI is compared with equals, so it has to be non-null whenever
            // getPlayingTrack is; the "Requested by" prefix is added only in this branch.
            if (partyManager.getCurrentTrack() != null && playbackManager.getPlayingTrackUri().equals(partyManager.getCurrentTrackUri())) {
                //If there is a track object with data
                trackTitleView.setText(partyManager.getCurrentTrack().getTitle());
                trackArtistView.setText(partyManager.getCurrentTrack().getArtist());
                trackRequesterView.setText("Requested by [" + partyManager.getCurrentTrack().getRequestedBy() + "]");
                picasso.load(partyManager.getCurrentTrack().getLrgImage()).into(coverArtView);
                //Net votes (offset by 3) as a percentage of the veto bar
                votePercent = (partyManager.getCurrentTrack().getUpVotes() - partyManager.getCurrentTrack().getVetos() + 3) / 6.25 * 100.0;
            } else if (partyManager.getQueueCount() > 0 && playbackManager.getPlayingTrackUri().equals(partyManager.getNextTrackUri())) {
                //If there is an object in the queue that matches the currently playing song
                AppLog.debug("RadioActivity", "Current Song UI Update: Matched next song");
                // This branch uses element 0, whose URI getNextTrackUri was compared against; the
                // queue count check before it keeps get(0) from running on an empty queue.
                trackTitleView.setText(partyManager.getQueue().get(0).getTitle());
                trackArtistView.setText(partyManager.getQueue().get(0).getArtist());
                trackRequesterView.setText("[" + partyManager.getQueue().get(0).getRequestedBy() + "]");
                picasso.load(partyManager.getQueue().get(0).getLrgImage()).into(coverArtView);
                votePercent = (partyManager.getQueue().get(0).getUpVotes() - partyManager.getQueue().get(0).getVetos() + 3) / 6.25 * 100.0;
            }

            emptyStateView.setVisibility(View.INVISIBLE);
            spotifyLogoView.setVisibility(View.VISIBLE);
            coverCardView.setVisibility(View.VISIBLE);

            //Update vote progress bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Above 55 the over-50 drawable is used and below 45 the under-50 one. From 45 to
                // 55 inclusive the neutral one is used, so the default 50 and a net vote of 0 (48)
                // both look neutral. Lollipop and later use the context's getDrawable; older
                // versions go through Resources.
                if (votePercent > 55.0) {
                    vetoBar.setProgressDrawable(getDrawable(R.drawable.progress_bar_vertical_over_50));
                } else if (votePercent < 45.0) {
                    vetoBar.setProgressDrawable(getDrawable(R.drawable.progress_bar_vertical_under_50));
                } else {
                    vetoBar.setProgressDrawable(getDrawable(R.drawable.progress_bar_vertical));
                }
            } else {
                if (votePercent > 55.0) {
                    vetoBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_vertical_over_50));
                } else if (votePercent < 45.0) {
                    vetoBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_vertical_under_50));
                } else {
                    vetoBar.setProgressDrawable(getResources().getDrawable(R.drawable.progress_bar_vertical));
                }
            }
            // The double is truncated, so 48.0 sets progress 48 and 31.9 would set 31.
            vetoBar.setProgress(votePercent.intValue());
            vetoBar.setVisibility(View.VISIBLE);

        } else {
            //Nothing is playing, so clear the track details
            trackTitleView.setText("");
            trackArtistView.setText("");
            trackRequesterView.setText("");
            spotifyLogoView.setVisibility(View.INVISIBLE);
            coverArtView.setImageResource(android.R.color.transparent);
            coverCardView.setVisibility(View.INVISIBLE);
            vetoBar.setProgress(0);
            vetoBar.setVisibility(View.INVISIBLE);

            // The empty-state text tells silence apart from a plain stop; both branches make the
            // view visible.
            if (playbackManager.getState() == PlaybackManager.PlaybackState.SILENCE) {
                emptyStateView.setVisibility(View.VISIBLE);
                emptyStateView.setText(R.string.text_radio_in_silence);
            } else {
                emptyStateView.setVisibility(View.VISIBLE);
                emptyStateView.setText(R.string.text_radio_not_playing);
            }
        }
    }

    /**
     * Called from onResume, the timed loop, both receivers and play/pause. Counts come from
     * PartyManager, the spinner from the BUFFERING state, and the play icon from the player's
     * isPlaying flag. The detailed queue text is chosen from the queue count.
     */
    public void refreshUi() {
        if(debugVisible) updateDebugViews();
        guestCountView.setText(partyManager.getGuestCount().toString());
        queueCountView.setText(partyManager.getQueueCount().toString());
        updateTrackDisplay();

        // The listener count is shown only above 5, so 6 listeners are shown while 5 hides both
        // the number and its icon; the text is still set in both branches.
        if (partyManager.getListenerCount() > 5) {
            listenerCountView.setText(partyManager.getListenerCount().toString());
            listenerCountView.setVisibility(View.VISIBLE); //Supply stat if there's 6 or more listeners
            listenerIconView.setVisibility(View.VISIBLE);

        } else {
            listenerCountView.setText(partyManager.getListenerCount().toString());
            listenerCountView.setVisibility(View.GONE);
            listenerIconView.setVisibility(View.GONE);
        }

        if (playbackManager.getState() == PlaybackManager.PlaybackState.BUFFERING) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        // Null until the menu is inflated. The icon shows play whenever the player is not playing,
        // except during SILENCE, which shows pause even though nothing plays.
        if (playMenuItem != null) {
            if (!playbackManager.getPlayerState().isPlaying && playbackManager.getState() != PlaybackManager.PlaybackState.SILENCE) {
                playMenuItem.setIcon(R.drawable.ic_play_arrow_white_24dp);
            } else {
                playMenuItem.setIcon(R.drawable.ic_pause_white_24dp);
            }
        }

        // Singular and plural wordings: 2 gives "2 more songs queued", 1 gives "1 more song
        // queued", and 0 asks for a request.
        if (partyManager.getQueueCount() > 1) {
            queueCountDetailedView.setText(partyManager.getQueueCount().toString() + " more songs queued");
        } else if (partyManager.getQueueCount() == 1) {
            queueCountDetailedView.setText(partyManager.getQueueCount().toString() + " more song queued");
        } else {
            queueCountDetailedView.setText("No songs queued, request something!");
        }
    }

    /**
     * A plain selection is only logged; overrule and force-play below also call PartyManager and
     * send analytics.
     */
    @Override
    public void onTrackSelected(Track track) {
        AppLog.info("RadioActivity", "User chose song [" + track.getSongID().toString() + "][" + track.getTitle() + "]");
    }

    /**
     * Passes the song ID to PartyManager and sends the track's queue position as the event value.
     */
    @Override
    public void onTrackOverruled(Track track) {
        AppLog.debug("RadioActivity", "User long clicked and chose to [Overrule] song [" + track.getSongID().toString() + "][" + track.getTitle() + "]");
        partyManager.overruleTrack(track.getSongID());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Jukebox")
                .setAction("Overruled")
                .setValue(track.getQueuePosition())
                .build());
    }

    /**
     * Works like overrule, but asks PartyManager to play the song next.
     */
    @Override
    public void onTrackForcePlayed(Track track) {
        AppLog.debug("RadioActivity", "User long clicked and chose to [ForcePlay] song [" + track.getSongID().toString() + "][" + track.getTitle() + "]");
        partyManager.forcePlayNext(track.getSongID());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Jukebox")
                .setAction("Forced-Play-Next")
                .setValue(track.getQueuePosition())
                .build());
    }

    /**
     * Keeps the service reference current: the LocalBinder hands back the service instance on
     * connect, and the field is cleared on disconnect.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            CyralixService.LocalBinder b = (CyralixService.LocalBinder) binder;
            service = b.getService();
            AppLog.debug("RadioActivity", "Connected to the CyralixService!");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
            AppLog.debug("RadioActivity", "Disconnected from the CyralixService!");
        }
    };

    /**
     * Binds with the extra cyralixMode set to "RADIO_SLAVE", creating the service if needed
     * through BIND_AUTO_CREATE; serviceBound is set without waiting for the connection.
     */
    void bindCyralixService() {
        Intent serviceIntent= new Intent(this, CyralixService.class);
        serviceIntent.putExtra("cyralixMode", "RADIO_SLAVE");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;
    }

    /**
     * Guarded so that a second call, or a call after onCreate returned before binding, does not
     * unbind.
     */
    void unbindCyralixService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Marks the activity as paused, which stops any further loop run from rescheduling. It then
     * removes the pending run and unregisters both kinds of receiver; onResume restores all three.
     */
    @Override
    protected void onPause() {
        AppLog.info("RadioActivity", "[Pause] Going to background or another screen within app");
        activityState = "Paused";
        if (uiRefreshReceiver != null) {
            unregisterReceiver(uiRefreshReceiver);
        }
        handler.removeCallbacks(uiUpdateRunnable);
        unregisterReceivers();

        super.onPause();
    }

    /**
     * Pairs with reportActivityStart in onStart.
     */
    @Override
    protected void onStop() {
        AppLog.info("RadioActivity", "[Stop] Stopping activity");
        GoogleAnalytics.getInstance(this).reportActivityStop(this);

        super.onStop();
    }

    /**
     * Unbinds the service and reports the party length in minutes as the Party-Ended event value.
     */
    @Override
    protected void onDestroy() {
        AppLog.debug("RadioActivity", "[Destroy] Activity closing. Unbinding from Cyralix Service and telling middleware party has stopped");
        activityState = "Destroyed";

        unbindCyralixService();

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Jukebox")
                .setAction("Party-Ended")
                .setValue(playbackManager.getPartyMinutes())
                .build());

        super.onDestroy();
    }

    /**
     * Handles the service's context-wide broadcasts; every action ends in refreshUi, and the two
     * buffering actions set the spinner first.
     */
    private class UiRefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // All three bitrate items are cleared, then only the one matching PlaybackManager's
            // bitrate is checked, so the group shows at most one mark. Only the low item is tested
            // for null because onCreateOptionsMenu assigns all three together.
            if (intent.getAction().equals("RefreshUIAfterChange")) {
                // The items are null until the options menu is inflated.
                if (bitrateLowItem != null) {
                    //Sync the bitrate menu items with the current playback bitrate
                    bitrateLowItem.setChecked(false);
                    bitrateNormalItem.setChecked(false);
                    bitrateHighItem.setChecked(false);
                    if (playbackManager.getBitrate() == PlaybackBitrate.BITRATE_NORMAL) {
                        bitrateNormalItem.setChecked(true);
                    } else if (playbackManager.getBitrate() == PlaybackBitrate.BITRATE_LOW) {
                        bitrateLowItem.setChecked(true);
                    } else if (playbackManager.getBitrate() == PlaybackBitrate.BITRATE_HIGH) {
                        bitrateHighItem.setChecked(true);
                    }
                }

                refreshUi();
            }
            if (intent.getAction().equals("RefreshUIAfterPlayerCheck")) {
                refreshUi();
            }
            if (intent.getAction().equals("RefreshUIAfterPoll")) {
                refreshUi();
            }
            // The refreshUi call right after sets the spinner again from the playback state, so it
            // stays visible only if the state is BUFFERING by then; the same holds for the hide
            // action below.
            if (intent.getAction().equals("ShowSpinnerBuffering")) {
                AppLog.info("RadioActivity", "Received trigger from CyralixService to show spinner whilst buffering");
                progressBar.setVisibility(View.VISIBLE);
                refreshUi();
            }
            if (intent.getAction().equals("HideSpinnerDoneBuffering")) {
                AppLog.info("RadioActivity", "Received trigger from CyralixService to hide spinner now buffering finished");
                progressBar.setVisibility(View.INVISIBLE);
                refreshUi();
            }
        }
    }

    /**
     * Local party events. DID_END_PARTY opens the party list and finishes this screen, completing
     * the flow that endParty starts. Both queue updates, with or without content, only trigger a
     * refresh.
     */
    private BroadcastReceiver partyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DID_END_PARTY")) {
                Intent goBack = new Intent(getBaseContext(), PartyListActivity.class);
                startActivity(goBack);
                finish();
            }
            else if (intent.getAction().equals("DID_UPDATE_QUEUE")) {
                refreshUi();
            }
            else if (intent.getAction().equals("DID_UPDATE_QUEUE_204_NO_CONTENT")) {
                refreshUi();
            }
        }
    };
}
