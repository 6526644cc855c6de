package mobi.cyralix.jukestarhost.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.instacart.library.truetime.TrueTime;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.Error;
import com.spotify.sdk.android.player.PlaybackBitrate;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import java.text.SimpleDateFormat;

import mobi.cyralix.jukestarhost.CyralixHostApp;
import mobi.cyralix.jukestarhost.PartyActivity;
import mobi.cyralix.jukestarhost.R;
import mobi.cyralix.jukestarhost.RadioActivity;
import mobi.cyralix.jukestarhost.StreamingLoginActivity;
import mobi.cyralix.jukestarhost.manager.AppSettings;
import mobi.cyralix.jukestarhost.manager.MiddlewareManager;
import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.manager.PlaybackManager;
import mobi.cyralix.jukestarhost.manager.SpotifyAuthManager;
import mobi.cyralix.jukestarhost.models.Party;
import mobi.cyralix.jukestarhost.utils.AppLog;
import mobi.cyralix.jukestarhost.utils.ResultCallback;

public class CyralixService extends Service implements AudioManager.OnAudioFocusChangeListener, ConnectionStateCallback, Player.NotificationCallback {

    /**
     * Stages passed to handleRadioSilenceStage. TRACK_START and TRACK_ERROR reset cover,
     * SONG_ALMOST_FINISHED and IN_SILENCE may request a song.
     */
    public enum RadioSilenceStage {
        TRACK_START, SONG_ALMOST_FINISHED, TRACK_ERROR, IN_SILENCE
    }

    /**
     * This class only ever assigns UNKNOWN, PARTY or RADIO_SLAVE.
     */
    public enum PartyMode {
        UNKNOWN, PARTY, RADIO_MASTER, RADIO_SLAVE
    }

    private CyralixHostApp app;
    private PartyMode partyMode;
    Tracker tracker;

    private BroadcastReceiver networkReceiver;

    private SpotifyAuthManager spotifyAuthManager;
    public AudioManager audioManager;

    private mobi.cyralix.jukestarhost.manager.NotificationManager notificationMgr;
    private MiddlewareManager middlewareMgr;
    private PartyManager partyManager;
    private PlaybackManager playbackManager;

    private Handler playbackPollHandler;
    private Handler playerPollHandler;

    public Player spotifyPlayer;

    private final IBinder binder = new LocalBinder();

    /**
     * A single receiver handles all three local actions. A 204 reply is routed as an update with
     * no content.
     */
    private BroadcastReceiver partyEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("WILL_END_PARTY")) {
                endParty();

            } else if (intent.getAction().equals("DID_UPDATE_QUEUE")) {
                handleQueueUpdate(true);

            } else if (intent.getAction().equals("DID_UPDATE_QUEUE_204_NO_CONTENT")) {
                handleQueueUpdate(false);

            }
        }
    };

    private final Player.OperationCallback operationCallback = new Player.OperationCallback() {

        @Override
        public void onSuccess() {
            AppLog.debug("CyralixService", "Spotify Player operation OK!");
        }

        @Override
        public void onError(Error error) {

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Error")
                    .setAction("Spotify-Player")
                    .setLabel("Operation-Callback-" + error)
                    .build());

            // kSpErrorFailed on any player operation is taken as an expired token. Other errors
            // are only logged.
            if (error == Error.kSpErrorFailed) {
                AppLog.error("CyralixService", "Spotify Player ERROR: [" + error + "] whilst Spotify connection reportedly [" + spotifyAuthManager.isConnected() + "]. Likely access token has expired. Trying to refresh Spotify access token.");

                refreshAccessToken(new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean success) {

                        if (success) {
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Error")
                                    .setAction("Spotify-Player")
                                    .setLabel("Refreshed-Token-After-kSpErrorFailed")
                                    .build());
                            new CyralixHostApp().showMessage(getString(R.string.error_spotify_player_reauthenticate));
                        }
                    }
                });

            } else {
                AppLog.warn("CyralixService", "Unexpected Spotify Player ERROR: [" + error + "] whilst Spotify connection reportedly [" + spotifyAuthManager.isConnected() + "]");
            }
        }
    };

    /**
     * This task is run on a regular basis to check various aspects of the play session
     */
    private Runnable playbackPollTask = new Runnable() {
        public void run() {

            // The party is refreshed from the server every cycle, and null means no callback.
            // Queue changes then arrive as DID_UPDATE_QUEUE broadcasts.
            partyManager.refreshParty(null);

            Integer delayMs;

            switch(playbackManager.getPlaybackState()) {

                case PLAYING: case TRACK_ENDED: case SKIPPING: case SFX_INTERSTITIAL: case PLAYBACK_ERROR: case BUFFERING: case REGION_UNAVAILABLE:
                    delayMs = 10000;
                    break;

                case SILENCE:
                    delayMs = 10000;
                    break;

                case STOPPED:
                    delayMs = 15000;
                    break;

                case PAUSED: case PHONECALL: case DISABLED:
                    delayMs = 60000;
                    break;

                default:
                    delayMs = 60000;
            }

            // Schedule the next check
            if (delayMs < 900000) {
                playbackPollHandler.postDelayed(this, delayMs);
            }

            // Self-scheduling stops once the delay reaches 15 mins
            else {
                AppLog.debug("CyralixService", "handlerMWPoll finished running. Next trigger not set as activity [] and playbackMgr [" + playbackManager.getPlaybackState() + "]");
            }
        }

    };

    /**
     * This task is run on a regular basis to keep the UI up-to-date.
     */
    private Runnable playerPollTask = new Runnable() {
        public void run() {

            // Triggers a refresh of UI (shows current playback position and state)
            checkPlayerState(CyralixService.this);

            Integer delayMs;

            switch(playbackManager.getPlaybackState()) {

                // Regular polling required to check playback position and buffer issues
                case PLAYING: case TRACK_ENDED: case SKIPPING: case SFX_INTERSTITIAL: case PLAYBACK_ERROR: case BUFFERING: case REGION_UNAVAILABLE:
                    delayMs = 2000;
                    break;

                case SILENCE: case PAUSED:
                    delayMs = 15000;
                    break;

                // In STOPPED, PHONECALL, DISABLED and any other state, 900001 passes the cutoff.
                // The UI poll stops until schedulePolls posts it again, e.g. on a play event.
                default:
                    delayMs = 900001;
            }

            // Schedule the next check
            if (delayMs < 900000) {
                playerPollHandler.postDelayed(this, delayMs);
            }

            // Self-scheduling stops once the delay reaches 15 mins
            else {
                AppLog.debug("CyralixService", "handlerPlayerPoll finished running. Next trigger not set as playbackMgr [" + playbackManager.getPlaybackState() + "]");
            }
        }

    };

    private Runnable bufferResumeTask = new Runnable() {
        public void run() {

            sendAppBroadcast("HideSpinnerDoneBuffering");

            // Resume playback (if necessary)
            if (!playbackManager.getPlayerState().isPlaying) {
                resumePlayback();
                AppLog.error("BufferIssue", "Resuming play after a suspected buffering issue.");
            }
            else {
                AppLog.warn("BufferIssue", "Tried to resume play after a suspected buffering issue, but it is already playing");
            }

        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        app = (CyralixHostApp) getApplicationContext();
        middlewareMgr = app.middlewareMgr;
        partyManager = PartyManager.getInstance();
        playbackManager = PlaybackManager.getInstance();
        notificationMgr = app.notificationMgr;
        spotifyAuthManager = SpotifyAuthManager.getInstance();
        tracker = ((CyralixHostApp) getApplication()).getTracker(CyralixHostApp.TrackerName.APP_TRACKER);

        // Determine the appropriate party mode
        if (partyManager.getParty() != null) {
            if (partyManager.getParty().getPartyType() == Party.PartyType.PUBLIC_RADIO) {
                this.partyMode = CyralixService.PartyMode.RADIO_SLAVE;
            } else if (partyManager.getParty().getPartyType() == Party.PartyType.PRIVATE_RADIO) {
                this.partyMode = CyralixService.PartyMode.RADIO_SLAVE;
            } else if (partyManager.getParty().getPartyType() == Party.PartyType.PRIVATE_PARTY) {
                this.partyMode = CyralixService.PartyMode.PARTY;
            } else {
                this.partyMode = CyralixService.PartyMode.UNKNOWN;
            }
        }
        else {
            this.partyMode = CyralixService.PartyMode.UNKNOWN;
        }

        AppLog.info("CyralixService", "Cyralix Service started and operating in [" + partyMode + "] mode");

        // Start to listen for audio focus changes
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The result of the focus request is not checked. Focus changes arrive in
        // onAudioFocusChange.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Set the delay and schedule the first run...
        playbackPollHandler = new Handler();
        playerPollHandler = new Handler();
        // Only the playback poll starts here. The player poll waits for schedulePolls, e.g. after
        // the player initialises.
        playbackPollHandler.postDelayed(playbackPollTask, 100);

        // Show the foreground notification that is compulsory for Android services
        showForegroundNotification();

        // Set the initial playback state to STOPPED
        playbackManager.setPlaybackState(PlaybackManager.PlaybackState.STOPPED);

        // Create the new player. Sets callbacks for connection event changes and external notification requests.
        createSpotifyPlayer();

        // Listen for changes in Network Connectivity
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Connectivity is passed to the player only once it exists. Before then,
                // onInitialized sets the initial status.
                if (spotifyPlayer != null) {
                    Connectivity networkConnectivity = getConnectivity(getBaseContext());
                    AppLog.debug("NetworkConnectivity", "Network state changed: " + networkConnectivity.toString());
                    spotifyPlayer.setConnectivityStatus(operationCallback, networkConnectivity);
                }

                // A network change restarts both polls, with the player poll after 1 s and the
                // playback poll after 100 ms. This revives a player poll that stopped itself.
                schedulePolls(1000, 100);
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));


        registerLocalReceivers();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Registers the local broadcast receivers for party and queue events
     */
    public void registerLocalReceivers() {

        // The party is about to end
        LocalBroadcastManager.getInstance(CyralixHostApp.getAppContext()).registerReceiver(
                partyEventReceiver, new IntentFilter("WILL_END_PARTY")
        );

        // The queue has been updated
        LocalBroadcastManager.getInstance(CyralixHostApp.getAppContext()).registerReceiver(
                partyEventReceiver, new IntentFilter("DID_UPDATE_QUEUE")
        );

        LocalBroadcastManager.getInstance(CyralixHostApp.getAppContext()).registerReceiver(
                partyEventReceiver, new IntentFilter("DID_UPDATE_QUEUE_204_NO_CONTENT")
        );

    }

    /**
     * Removes the broadcast receivers
     */
    public void unregisterReceivers(){
        // One receiver holds three filter registrations. A single unregister removes them all.
        LocalBroadcastManager.getInstance(CyralixHostApp.getAppContext()).unregisterReceiver(partyEventReceiver);
        // The network receiver is registered with the service context, not the local broadcast manager
        try {
            // The system throws IllegalArgumentException if the network receiver was never
            // registered or is already removed.
            unregisterReceiver(networkReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Creates the Spotify audio player
     */
    public void createSpotifyPlayer() {

        // With an empty token the player is not created. A successful refresh retries creation,
        // while a failed one opens the login screen and leaves spotifyPlayer null.
        if (spotifyAuthManager.getAccessToken().equals("")) {
            AppLog.error("CyralixService", "Cannot create the Spotify player with an empty access token! Trying to refresh first.");

            refreshAccessToken(new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean success) {

                    if (success) {
                        createSpotifyPlayer();
                    }
                }
            });

            return;
        }

        Config playerConfig = new Config(this, spotifyAuthManager.getAccessToken(), "YOUR_SPOTIFY_CLIENT_ID");
        playerConfig.useCache(false);

        AppLog.debug("CyralixService", "Spotify Player referenceCount: [" + Spotify.getReferenceCount() + "] | Spotify Config current settings: cachePath[" + playerConfig.cachePath + "] cacheSizeLimitInMegabytes[1024] cacheAgeLimitInSeconds[604800]");

        // An existing player reference only logs. Creation still continues, and
        // Spotify.destroyPlayer(this) in onDestroy releases the reference owned by this service.
        if (Spotify.getReferenceCount() > 0) {
            AppLog.error("CyralixService", "About to create Spotify Player, but it already exists! playerReferenceCount: [" + Spotify.getReferenceCount() + "]");
        }

        spotifyPlayer = Spotify.getPlayer(playerConfig, this, new SpotifyPlayer.InitializationObserver() {

            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {

                // This tests the field assigned from Spotify.getPlayer, not the callback argument.
                // A null field is reported as a failure even though initialisation succeeded.
                if (CyralixService.this.spotifyPlayer != null) {
                    AppLog.debug("CyralixService", "Spotify Player initialised. referenceCount: [" + Spotify.getReferenceCount() + "]");

                    // Set connectivity status for initial state
                    CyralixService.this.spotifyPlayer.setConnectivityStatus(operationCallback, getConnectivity(getBaseContext()));

                    // Register the events the Service will handle
                    CyralixService.this.spotifyPlayer.addConnectionStateCallback(CyralixService.this);
                    CyralixService.this.spotifyPlayer.addNotificationCallback(CyralixService.this);

                    refreshPlayerState();
                }

                else {
                    AppLog.warn("CyralixService", "Spotify Player initialisation failed! referenceCount: [" + Spotify.getReferenceCount() + "]");

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Error")
                            .setAction("Spotify-Player")
                            .setLabel("Initialize-Succeed-Then-Null")
                            .build());

                    Toast.makeText(CyralixService.this, getString(R.string.error_spotify_player_initialize_failed), Toast.LENGTH_LONG).show();
                }

                // Polls are restarted after init so the UI picks up the player state. Both pending
                // runs are replaced.
                schedulePolls(500, 100);
            }

            @Override
            public void onError(Throwable error) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Error")
                        .setAction("Spotify-Player")
                        .setLabel("Initialize-Failed: " + error.getMessage())
                        .build());

                Toast.makeText(CyralixService.this, getString(R.string.error_spotify_player_initialize_failed), Toast.LENGTH_LONG).show();
                AppLog.warn("CyralixService", "Could not initialize player: " + error.getMessage());
            }

        });
    }

    /**
     * Called when the server updates the queue or it updates the current song in radio mode
     *
     * @param hasContent
     */
    public void handleQueueUpdate(Boolean hasContent) {

        refreshPlayerState();

        // Determine how to handle the next track (depending on party mode)
        if (partyManager.getParty() != null) {

            // For a radio event, its very different.
            if (partyMode == PartyMode.RADIO_SLAVE) {

                // In radio mode, a 204 (hasContent false) never triggers a server/local
                // comparison. It only lets the silence branch below react.
                if (hasContent && (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.PLAYING || playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.REGION_UNAVAILABLE)) {
                    checkServerLocalMatch();
                } else if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.SILENCE) {

                    AppLog.debug("CyralixService", "Silence check [" + playbackManager.getSilenceDurationMs() / 1000 + "]");

                    // Just go ahead and respond to the server, it is already telling us to go play something
                    if (!partyManager.getCurrentSongURI().equals("") && (playbackManager.getLoadedTrack() == null || !partyManager.getCurrentSongURI().equals(playbackManager.getLoadedTrack().getSongURI()))) {
                        AppLog.debug("CyralixService", "Currently in silence but it looks like a song is now playing on the server...");
                        advanceRadioTrack();
                    } else if (partyManager.getQueueSize() > 0) {
                        AppLog.debug("CyralixService", "Currently in silence but it looks like there is now a track to play...");
                        advanceRadioTrack();

                        // If the local silence lasts longer than the configured maximum, put the party into stopped state
                    } else if (playbackManager.getSilenceDurationMs() > Integer.parseInt(AppSettings.getInstance().getString("max_silence_timeout_ms", "7200000"))) {
                        AppLog.info("CyralixService", "Been in silence too long. Stopping...");
                        partyManager.updateServerPartyState("stopped", playbackManager.getCurrentSongId(), 0, null);
                        playbackManager.setPlaybackState(PlaybackManager.PlaybackState.STOPPED);
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Jukebox")
                                .setAction("Radio-Silence")
                                .setLabel("Timeout")
                                .build());
                    }
                }
            }

            // Party mode
            else {
                // The veto, gate-crash and almost-finished checks run only when the server sent
                // content. A 204 still reaches the silence check below.
                if (hasContent) {
                    checkVetoedSong();
                    checkGateCrasher();
                    checkAlmostFinished();
                }

                // Check the length of the silence in party mode
                if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.SILENCE) {

                    AppLog.debug("CyralixService", "Silence check [" + playbackManager.getSilenceDurationMs() / 1000 + "]");

                    if (partyManager.getQueueSize() > 0) {
                        AppLog.debug("CyralixService", "Currently in silence but it looks like there is now a track to play...");
                        playNextTrack(false);
                    }

                    else {
                        // Runs on every queue update while silent, so the cover request can fire
                        // once the threshold nears. The ADDING status keeps it from repeating.
                        handleRadioSilenceStage(RadioSilenceStage.IN_SILENCE);

                        if (playbackManager.getSilenceDurationMs() > Integer.parseInt(AppSettings.getInstance().getString("max_silence_timeout_ms", "7200000"))) {
                            AppLog.info("CyralixService", "Been in silence too long. Stopping...");
                            partyManager.updateServerPartyState("stopped", playbackManager.getCurrentSongId(), 0, new ResultCallback<Boolean>() {
                                @Override
                                public void onResult(Boolean success) {
                                    // The local state is set to STOPPED below whether or not the
                                    // server accepted "stopped". This callback only logs the
                                    // mismatch.
                                    if (!success) {
                                        AppLog.error("CyralixService", "[EDGE CASE] Undesirable state where silence mode in app has reached timeout, but have not been able to update the server");
                                        tracker.send(new HitBuilders.EventBuilder()
                                                .setCategory("Error")
                                                .setAction("Server-Update")
                                                .setLabel("Radio-Silence-Reached-Timeout-But-Cannot-Update-Server")
                                                .build());
                                    }
                                }
                            });
                            playbackManager.setPlaybackState(PlaybackManager.PlaybackState.STOPPED);
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Jukebox")
                                    .setAction("Radio-Silence")
                                    .setLabel("Timeout")
                                    .build());
                        }
                    }
                }
            }

            // Triggers the UI to update
            sendAppBroadcast("RefreshUIAfterPoll");
        }
    }

    /**
     * Proactively checks the Spotify player state
     */
    public void checkPlayerState(Context context) {

        if (spotifyPlayer != null) {

            refreshPlayerState();

            // Check for buffer issues
            if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.PLAYING) {

                // Updates the array that tracks a sample of recent songPositions
                playbackManager.setPlayingSong(playbackManager.getSpotifyUri(), playbackManager.getPlayerState().positionMs);

                PlaybackManager.BufferRating bufferIssueRating = playbackManager.getBufferRating();

                // Handle the buffering issue by pausing for a while and possibly lowering the bitrate
                if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.PLAYING && bufferIssueRating.getValue() < 0) {

                    // The state is switched to BUFFERING before pausing. The next 2 s player poll
                    // then no longer matches PLAYING, and the same buffer history cannot trigger a
                    // second pause.
                    playbackManager.setPlaybackState(PlaybackManager.PlaybackState.BUFFERING);

                    // Music busy buffering, time to pause
                    spotifyPlayer.pause(operationCallback);
                    sendAppBroadcast("ShowSpinnerBuffering");

                    String bufferIssueLabel;

                    Long wait = 0L;

                    // If buffering is severe, switch to the low bitrate and wait longer
                    if (bufferIssueRating == PlaybackManager.BufferRating.BUFFER_SEVERE) {
                        setAudioBitrate(PlaybackBitrate.BITRATE_LOW);
                        bufferIssueLabel = "severe";

                        Toast toast = Toast.makeText(context, "Spotify appears to have a severe buffering issue. Switching to low audio bitrate.", Toast.LENGTH_LONG);
                        toast.show();

                        AppLog.error("CyralixService", "Spotify appears to have a severe buffering issue. Pausing track for 10 sec and switching to low audio bitrate. bufferIssueRating[" + bufferIssueRating + "] Array: " + playbackManager.getBufferHistory());
                        wait = 10000L;

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Error")
                                .setAction("Buffer-Issue")
                                .setLabel("Severe")
                                .build());
                    }

                    // If were on high bitrate, set to standard
                    else if (bufferIssueRating == PlaybackManager.BufferRating.BUFFER_MAJOR) {

                        // A major issue lowers only from HIGH to NORMAL. NORMAL or LOW stays
                        // unchanged.
                        if (playbackManager.getBitrate() == PlaybackBitrate.BITRATE_HIGH) {
                            setAudioBitrate(PlaybackBitrate.BITRATE_NORMAL);
                        }

                        bufferIssueLabel = "major";

                        Toast toast = Toast.makeText(context, "Spotify appears to have a major buffering issue. Switching to normal audio bitrate.", Toast.LENGTH_LONG);
                        toast.show();

                        AppLog.error("CyralixService", "Spotify appears to have a major buffering issue. Pausing track for 5 sec and switching to normal audio bitrate. bufferIssueRating[" + bufferIssueRating + "] Array: " + playbackManager.getBufferHistory());
                        wait = 10000L;

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Error")
                                .setAction("Buffer-Issue")
                                .setLabel("Major")
                                .build());
                    }

                    else {

                        bufferIssueLabel = "minor";

                        Toast toast = Toast.makeText(context, "Spotify appears to have a minor buffering issue", Toast.LENGTH_LONG);
                        toast.show();

                        AppLog.error("CyralixService", "Spotify appears to have a minor buffering issue. Pausing track for 5 sec Array: " + playbackManager.getBufferHistory());
                        wait = 5000L;

                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Error")
                                .setAction("Buffer-Issue")
                                .setLabel("Minor")
                                .build());
                    }

                    // schedulePolls and endParty remove only the poll tasks, so they do not cancel
                    // this resume; onDestroy does. bufferResumeTask runs after wait ms whatever the
                    // state is by then, and it resumes only if the player is not already playing.
                    playbackPollHandler.postDelayed(bufferResumeTask, wait);

                    // In radio mode the server keeps counting playback time while the local playback is paused,
                    // so seek the local song forward to where the server will be when playback resumes.
                    if (partyMode == PartyMode.RADIO_SLAVE) {
                        Long currentLocalPlayPosition = playbackManager.getPlayerState().positionMs;
                        Long compensationDelay = 2000L;
                        Long seekTo = currentLocalPlayPosition + wait + compensationDelay;
                        AppLog.info("CyralixService", "Because Cyralix Radio, seeking forward from [" + playbackManager.getPlayerState().positionMs + "] to [" + seekTo + "] in order to be in time with server when playback resumes");
                        spotifyPlayer.seekToPosition(operationCallback, seekTo.intValue());
                    }

                    String snipText = "A " + bufferIssueLabel + " buffering issue occurred.";
                    String bigText = "A " + bufferIssueLabel + " buffering issue occurred during song [" + playbackManager.getCurrentTrack().getTitle() + "]. Pausing for 10 seconds before resuming.";

                    notificationMgr.prepNotificationNoIntent(this, "Buffering Issue", snipText, bigText, playbackManager.getCurrentTrack().getLrgImage());
                }

                // In radio mode the local and server track timing should stay close, so if the
                // local playback drifts too far from the server, jump forwards or backwards.
                if (partyMode == PartyMode.RADIO_SLAVE) {

                    updateServerOffset();

                    // The threshold applies in both directions. With the default 8000, latency of
                    // 9000 (behind) or -9000 (ahead) both resync, and anything from -8000 to 8000
                    // is left alone.
                    if (playbackManager.getLatencyMs() > Integer.parseInt(AppSettings.getInstance().getString("radio_local_to_server_latency_threshold_ms", "8000")) || playbackManager.getLatencyMs() < -Integer.parseInt(AppSettings.getInstance().getString("radio_local_to_server_latency_threshold_ms", "8000"))) {
                        AppLog.debug("CyralixService", "Local playback is too far behind server");

                        syncSongPosition(0);
                    }

                }

            }
        }

        else {
            AppLog.error("CyralixService", "Tried to get player state but Spotify player does not exist!");
        }
    }

    /**
     * Sets the bitrate for the audio playback
     */
    public void setAudioBitrate(PlaybackBitrate bitrate) {
        // Requires an existing player. The bitrate is also stored in playbackManager, where the
        // buffer handling reads it.
        spotifyPlayer.setPlaybackBitrate(operationCallback, bitrate);
        playbackManager.setBitrate(bitrate);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Button-Clicks")
                .setAction("Change-Bitrate")
                .setLabel(bitrate.toString())
                .build());

        AppLog.info("CyralixService", "Audio quality set to [" + bitrate +"]");
        sendAppBroadcast("RefreshUIAfterChange");
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        AppLog.info("CyralixService", "AudioManager received a focus change[" + focusChange + "]");

        switch (focusChange) {

            // The state is left PHONECALL here. onPlaybackEvent moves it to PLAYING when the
            // player reports play, and other focus gains are ignored unless a call paused
            // playback.
            case AudioManager.AUDIOFOCUS_GAIN:
                if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.PHONECALL) {
                    AppLog.info("CyralixService", "AudioManager received a focus change (Focus Returned) Restarting music...");
                    playbackManager.resetPositionTimer();
                    spotifyPlayer.resume(operationCallback);
                    sendAppBroadcast("RefreshUIAfterChange");
                }
                break;

            // Transient focus loss, such as a phone call
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                // With interruptions ignored, playback continues and only a toast is shown.
                if (playbackManager.isIgnoreInterruptions() == true) {
                    AppLog.info("CyralixService", "AudioManager received a focus change but user has opted for all interruptions to be ignored...");
                    Toast.makeText(this, getString(R.string.notification_ignore_interruptions), Toast.LENGTH_LONG).show();
                }

                else if (playbackManager.getPlayerState().isPlaying) {
                    AppLog.info("CyralixService", "AudioManager received a focus change (Transient Focus Loss) pausing music...");

                    if (spotifyPlayer != null) {
                        // PHONECALL marks this pause as focus-related, which is what lets the next
                        // focus gain resume it.
                        spotifyPlayer.pause(operationCallback);
                        playbackManager.setPlaybackState(PlaybackManager.PlaybackState.PHONECALL);
                        sendAppBroadcast("RefreshUIAfterChange");
                    }
                }

                break;
        }
    }

    /**
     * Plays the track that has the provided spotify URI
     *
     * @param songURI
     */
    public void playTrackUri(String songURI) {
        // The player plays the given URI, but the current track recorded is the party's current
        // track, so the two should refer to the same song. Without a player, as in playNextTrack.
        if (spotifyPlayer == null) createSpotifyPlayer();
        if (spotifyPlayer == null) {
            playbackManager.setPlaybackState(PlaybackManager.PlaybackState.STOPPED);
            return;
        }
        spotifyPlayer.playUri(operationCallback, songURI, 0, 0);
        playbackManager.setCurrentTrack(partyManager.getCurrentTrack());
    }


    /**
     * Resumes playback
     */
    public void resumePlayback() {
        if (spotifyPlayer != null) {
            spotifyPlayer.resume(operationCallback);
            // PLAYING is set directly and the position timer is reset so progress and buffer
            // checks restart from this moment.
            playbackManager.setPlaybackState(PlaybackManager.PlaybackState.PLAYING);
            playbackManager.resetPositionTimer();
        }
    }

    /**
     * Pauses playback
     */
    public void pausePlayback() {
        if (spotifyPlayer != null) {
            spotifyPlayer.pause(operationCallback);
            playbackManager.setPlaybackState(PlaybackManager.PlaybackState.PAUSED);
        }
    }

    /**
     * Seek to an absolute position within the current track
     */
    public void seekToPosition(Integer seekTo) {
        if (spotifyPlayer != null) {
            spotifyPlayer.seekToPosition(operationCallback, seekTo);
            playbackManager.resetPositionTimer();
        }
    }

    /**
     * Synchronizes the current radio song's position to be very close to the server
     * offsetMs: is added to the server's song position when seeking
     */
    public void syncSongPosition(Integer offsetMs) {

        if (partyManager.getCurrentTrack() != null) {

            Long currentRemaining;

            if (TrueTime.isInitialized()) {
                // Remaining time is the server's finish ETA minus now, using TrueTime when it has
                // synced and the device clock otherwise. For example, ETA 50000 ms ahead on a
                // 200000 ms track gives a server position of 150000.
                currentRemaining = partyManager.getCurrentTrack().getFinishPlayingETA().getTime() - TrueTime.now().getTime();
            } else {
                currentRemaining = partyManager.getCurrentTrack().getFinishPlayingETA().getTime() - System.currentTimeMillis();
            }

            // Figure out the remaining portion of the song from the server's perspective
            if (currentRemaining != null) {

                Long serverSongPosition = partyManager.getCurrentTrack().getDurationMs() - currentRemaining;

                AppLog.debug("CyralixService", "Determining current server song position: finishETA[" + partyManager.getCurrentTrack().getFinishPlayingETA().getTime() + "] currentTime[" + System.currentTimeMillis() + "] remaining[" + currentRemaining + "] serverSongPosition[" + serverSongPosition + "] usedTrueTime[" + TrueTime.isInitialized() + "]");

                // Seek within the local song so it gets back in a synchronized position with the server
                if (partyManager.getCurrentTrack().getDurationMs() - serverSongPosition.intValue() > 0) {

                    AppLog.info("CyralixService", "The playing track has fallen too far behind the server [" + playbackManager.getLatencyMs() + "]. Getting it back in alignment by seeking to [" + serverSongPosition.intValue() + "]");

                    // offsetMs is added after the bound check, so a positive offset can seek past
                    // the range tested above.
                    seekToPosition(serverSongPosition.intValue() + offsetMs);
                }

                // The calculated position is beyond the song duration, so just log the details
                else {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss Z");
                    String calculatedTime = dateFormat.format(partyManager.getCurrentTrack().getFinishPlayingETA().getTime());
                    String phoneTime = dateFormat.format(System.currentTimeMillis());
                    String phoneTrueTime = ((TrueTime.isInitialized()) ? dateFormat.format(TrueTime.now().getTime()) + "]" : "Not Initialised]");
                    AppLog.error("CyralixService", "The playing track has fallen too far behind the server [" + playbackManager.getLatencyMs() + "]. Want to get it back in alignment by seeking to [" + serverSongPosition.intValue() + "] but this is longer than the song duration [" + partyManager.getCurrentTrack().getDurationMs() + "]. Server's song_finish_eta after reconversion [" + calculatedTime + "] currentSystemTime[" + phoneTime + "] currentTrueTime[" + phoneTrueTime);
                }

            } else {
                AppLog.error("CyralixService", "Could not determine serverSongTimeRemaining...");
            }
        }
    }

    /**
     * Schedules both polling tasks that run repeatedly
     */
    public void schedulePolls(Integer playerDelayMs, Integer playbackDelayMs) {

        // Reenable the playerPoll to update the UI with the latest
        playerPollHandler.removeCallbacks(playerPollTask);

        if (playerDelayMs > 0) {
            playerPollHandler.postDelayed(playerPollTask, playerDelayMs);
        }

        // Reenable the playbackPoll for occasional playback checks
        playbackPollHandler.removeCallbacks(playbackPollTask);
        if (playbackDelayMs > 0) {
            playbackPollHandler.postDelayed(playbackPollTask, playbackDelayMs);
        }
    }

    /**
     * Gets the current network connectivity
     *
     * @param context
     * @return Connectivity
     */
    private Connectivity getConnectivity(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network maps to OFFLINE.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return Connectivity.fromNetworkType(networkInfo.getType());
        } else {
            return Connectivity.OFFLINE;
        }
    }

    /**
     * This method shows the notification, which launches either the
     * RadioActivity or the PartyActivity depending on what host is currently doing.
     */
    public void showForegroundNotification() {

        String bigText;
        Intent notificationIntent;

        if (partyManager.getParty() != null && partyManager.getParty().isRadio()){
            bigText = partyManager.getParty().getPartyName() + " radio!";
            notificationIntent = new Intent(this, RadioActivity.class);
        }

        else {
            // An empty name shows "is running...". A name ending in lowercase "s" gets only an
            // apostrophe, and any other name gets "'s".
            if (middlewareMgr.getHostUserName().length() == 0) {
                bigText = "is running...";
            } else if (middlewareMgr.getHostUserName().substring(middlewareMgr.getHostUserName().length() - 1).equals("s")) {
                bigText = middlewareMgr.getHostUserName() + "' party!";
            } else {
                bigText = middlewareMgr.getHostUserName() + "'s party!";
            }

            notificationIntent = new Intent(this, PartyActivity.class);
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        // On Android O and later the notification gets the id of the NotificationChannel created
        // below; this support library's builder cannot take one.
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_cyralix_jukebox)
                .setContentTitle("Cyralix")
                .setContentText(bigText)
                .setTicker(bigText)
                .setContentIntent(pendingIntent)
                .build();

        // In O+ have to create a NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("cyralix_host_playback", mobi.cyralix.jukestarhost.manager.NotificationManager.CHANNEL_NAME, importance);

            channel.setDescription("This persistent notification allows you to easily jump into the app whilst a party is running");

            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setSound(null, null);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            notification = Notification.Builder.recoverBuilder(this, notification).setChannelId("cyralix_host_playback").build();
        }

        // The same id must be used for any later update of this foreground notification.
        startForeground(4239, notification);
    }

    /**
     * Starts playback of the next track in the queue or just sets to silence if no further tracks queued
     */
    public void playNextTrack(Boolean forceSkip) {

        playbackManager.resetPositionTimer();

        // If the token is empty, createSpotifyPlayer returns without a player; playback then
        // stays stopped until the host plays again with a player.
        if (spotifyPlayer == null) {
            AppLog.warn("CyralixService", "Trying to start next track but the Spotify Player has shutdown. Restarting Spotify Player...");

            createSpotifyPlayer();
            if (spotifyPlayer == null) {
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.STOPPED);
                return;
            }
        }

        // There is a song in the queue, so play it and mark it as has been loaded
        if (partyManager.getQueueSize() > 0 && !partyManager.getQueue().isEmpty()) {

            AppLog.info("CyralixService", "Next song in queue found, starting to play");

            // The current track is set before playUri so the track-changed event finds it and
            // reports "started" to the server.
            playbackManager.setCurrentTrack(partyManager.getQueue().get(0));

            spotifyPlayer.playUri(operationCallback, partyManager.getQueue().get(0).getSongURI(), 0, 0);

            // Mark the song as played
            partyManager.markTrackPlayed(partyManager.getQueue().get(0));
            partyManager.getQueue().remove(0);

            // Triggers the UI to update
            sendAppBroadcast("RefreshUIAfterPoll");

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Jukebox")
                    .setAction("Starting-Next-Track")
                    .setValue(partyManager.getQueueSize())
                    .build());

            // Record the current time to later determine playback progress and if buffering occurs
            playbackManager.markStartTime();

            // If this was the first song ever played, record this event
            if (!AppSettings.getInstance().isFirstSongPlayed()) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Firsts")
                        .setAction("First-Song-Played")
                        .build());

                AppSettings.getInstance().setFirstSongPlayed(true);
            }

        }

        // No more songs queued to play... possibly time for a cover play or just officially reached silence
        else {
            AppLog.info("CyralixService", "No more songs available to load");

            // A song is currently playing but want to be in silence. So force the stop
            if (forceSkip) {
                AppLog.debug("CyralixService", "Forcing the audio player to stop the song by skipping...");
                spotifyPlayer.skipToNext(operationCallback);
            }

            // If appropriate, kick off the automatic playback of a track from the playlist
            handleRadioSilenceStage(RadioSilenceStage.IN_SILENCE);

            partyManager.updateServerPartyState("silence", 0, 0, new ResultCallback<Boolean>() {
                @Override
                public void onResult(Boolean success) {
                    if (!success) {
                        AppLog.error("CyralixService", "[EDGE CASE] Undesirable state where app is in silence mode, but have not been able to update the server");
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Error")
                                .setAction("Server-Update")
                                .setLabel("Entered-Radio-Silence-But-Cannot-Update-Server")
                                .build());
                    }
                }
            });

            // The current track is cleared only after the async "silence" update is sent. The
            // state ends as SILENCE even if that update fails.
            playbackManager.setCurrentTrack(null);
            playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SILENCE);

            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Jukebox")
                    .setAction("Radio-Silence")
                    .setLabel("Entered")
                    .build());
        }

        // Triggers the UI to update
        sendAppBroadcast("RefreshUIAfterChange");
    }


    /**
     * First time play request for a radio channel. Loads up playback from the server.
     */
    public void startRadioPlayback() {

        playbackManager.resetPositionTimer();

        if (spotifyPlayer == null) {
            AppLog.warn("CyralixService", "Trying to start next track but the Spotify Player has shutdown. Restarting Spotify Player...");
            createSpotifyPlayer();
        }

        // The server already knows the current track, so play that
        if (partyManager.getCurrentTrack() != null) {
            AppLog.info("CyralixService", "Cyralix Radio: Starting to play current server song.");
            playbackManager.setCurrentTrack(partyManager.getCurrentTrack());
            spotifyPlayer.playUri(operationCallback, partyManager.getCurrentSongURI(), 0, 0);
        }

        // No current track so load the first track in the queue
        else if (partyManager.getQueue().size() > 0) {
            AppLog.debug("CyralixService", "Cyralix Radio: Starting to play next queued server song (because no current track).");
            playbackManager.setCurrentTrack(partyManager.getQueue().get(0));
            spotifyPlayer.playUri(operationCallback, partyManager.getNextSongURI(), 0, 0);
        }

        // Want to start playing but nothing to play! Have to wait for the server to give us
        // something to play...
        else {
            playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SILENCE);
            AppLog.info("CyralixService", "Cyralix Radio: Want to start playing but no songs to play, waiting for next song on server");
        }

        // Triggers the UI to update
        sendAppBroadcast("RefreshUIAfterChange");
    }

    /**
     * Logically advances the radio queue based on what the player was previously playing
     */
    public void advanceRadioTrack() {

        playbackManager.resetPositionTimer();

        if (spotifyPlayer == null) {
            AppLog.warn("CyralixService", "Trying to start next track but the Spotify Player has shutdown. Restarting Spotify Player...");
            createSpotifyPlayer();
        }

        // Record the currently playing song as played
        if (!playbackManager.getPlayingSongURI().equals(""))
            playbackManager.recordPlayedTrack(playbackManager.getCurrentTrack());

        // Local playback was on the server's previous song
        if (playbackManager.getPlayingSongURI().equals(partyManager.getPreviousSongURI())) {

            // Play the server's current track
            if (partyManager.getCurrentTrack() != null) {
                AppLog.debug("CyralixService", "Cyralix Radio: Starting to play current server song.");
                playbackManager.setCurrentTrack(partyManager.getCurrentTrack());
                spotifyPlayer.playUri(operationCallback, partyManager.getCurrentSongURI(), 0, 0);
            }

            else {
                startRadioPlayback();
            }
        }

        // Now playing the current track, so advance to the next track
        else if (playbackManager.getPlayingSongURI().equals(partyManager.getCurrentSongURI())) {

            AppLog.debug("CyralixService", "Cyralix Radio: Starting to play next song in queue.");

            // There is a next track to queue so play that...
            if (!partyManager.getQueue().isEmpty()) {
                playbackManager.setCurrentTrack(partyManager.getQueue().get(0));
                spotifyPlayer.playUri(operationCallback, partyManager.getQueue().get(0).getSongURI(), 0, 0);
            }

            // Nothing queued, so enter local silence
            else {

                AppLog.error("CyralixService", "[EDGE CASE] Cyralix Radio: The local playback is now one song ahead of the server, but nothing is queued, entering local silence...");

                AppLog.debug("CyralixService", "Forcing the audio player to stop the song by skipping...");
                spotifyPlayer.skipToNext(operationCallback);
                partyManager.updateServerPartyState("silence", 0, 0, null);
                playbackManager.setCurrentTrack(null);
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SILENCE);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Jukebox")
                        .setAction("Radio-Silence")
                        .setLabel("Entered")
                        .build());
            }
        }

        // EDGE CASE: The local playback is a whole song ahead of the server, so replay the server's current song
        else if (playbackManager.getPlayingSongURI().equals(partyManager.getNextSongURI()) && !playbackManager.getPlayingSongURI().equals("")) {
            AppLog.error("CyralixService", "[EDGE CASE] Cyralix Radio: The local playback has somehow gotten two songs ahead of the server... Replaying the server's current song.");
            playbackManager.setCurrentTrack(partyManager.getCurrentTrack());
            spotifyPlayer.playUri(operationCallback, partyManager.getCurrentSongURI(), 0, 0);
        }

        // In local silence whilst the server is still on the song that was last played locally
        else if (playbackManager.getPlayingSongURI().equals("") && playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.SILENCE && playbackManager.getLastPlayedSongURI().equals(partyManager.getCurrentSongURI())) {

            if (!partyManager.getQueue().isEmpty()) {
                AppLog.debug("CyralixService", "Cyralix Radio: Leaving silence and playing next song in queue");
                playbackManager.setCurrentTrack(partyManager.getQueue().get(0));
                spotifyPlayer.playUri(operationCallback, partyManager.getQueue().get(0).getSongURI(), 0, 0);
            }

            else {
                AppLog.error("CyralixService", "[EDGE CASE] Cyralix Radio: Instructed to play next radio track whilst in local silence, but the server is still playing the song we've just finished and there is still nothing else to play");
            }
        }

        // The local song isn't the server's previous/current/next song, so play the server's current song
        else {
            AppLog.error("CyralixService", "[EDGE CASE] Cyralix Radio: Playing a song that isn't previous/current/next song on server... Going to play the server's current song.");
            AppLog.error("CyralixService", "Specifics at this point: playbackMgr.getStatus()[" + playbackManager.getPlaybackState() + "] playbackMgr.getPlayingSongURI()[" + playbackManager.getPlayingSongURI() + "] playbackMgr.getLastPlayedSongURI()[" + playbackManager.getLastPlayedSongURI() + "] partyMgr.getCurrentSongURI()[" + partyManager.getCurrentSongURI() + "] partyMgr.getUpcomingQueue().isEmpty()[" + partyManager.getQueue().isEmpty() + "]");

            playbackManager.setCurrentTrack(partyManager.getCurrentTrack());
            spotifyPlayer.playUri(operationCallback, partyManager.getCurrentSongURI(), 0, 0);
        }

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory("Jukebox")
                .setAction("Starting-Next-Track")
                .setValue(partyManager.getQueueSize())
                .build());

        // Start / restart the timer mechanism for playback computations
        playbackManager.markStartTime();

        // Triggers the UI to update
        sendAppBroadcast("RefreshUIAfterChange");
    }

    /**
     * Called when the queue is updated in party mode.
     * If the song has almost finished and the queue is nearly empty, prepares the radio silence cover.
     */
    public void checkAlmostFinished() {

        if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.PLAYING && playbackManager.isAlmostFinished()) {
            AppLog.info("CyralixService", "Song has almost finished...");

            // This fires with 0 or 1 songs queued. handleRadioSilenceStage itself requests a song
            // here only when the queue is empty and the silence period is 0.
            if (partyManager.getQueueSize() < 2) {
                handleRadioSilenceStage(RadioSilenceStage.SONG_ALMOST_FINISHED);
            }

        }
    }


    /**
     * Called when the queue is updated in party mode.
     * Skips the playing song with a sound effect if the server reports it as vetoed.
     */
    public void checkVetoedSong() {

        if (partyManager.getParty() == null) {
            return;
        }

        // Only relevant if vetoing the playing song is allowed and a song is currently playing
        if (partyManager.getParty().getAllowVetoPlayingSong() && playbackManager.getPlayerState().isPlaying && playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.PLAYING) {

            // An outcome of 2 is the value this class treats as a veto, here and in
            // checkServerLocalMatch.
            if (partyManager.getCurrentTrack() != null && partyManager.getCurrentTrack().getVotingOutcome() == 2) {

                // Check that the vetoed song is actually the one playing, so the wrong track isn't skipped
                if (partyManager.getCurrentSongURI().equals(playbackManager.getSpotifyUri())) {

                    AppLog.info("CyralixService", "Current song has been vetoed!!! Need to skip.");

                    String title = getResources().getString(R.string.notification_veto_title);
                    String shortDesc = getResources().getString(R.string.notification_veto_shortdesc);
                    String bigText = partyManager.getCurrentTrack().getRequestedBy() + "'s song was vetoed by the people!\n" + partyManager.getCurrentTrack().getArtistAndTitle() + " has been skipped.";

                    notificationMgr.prepNotificationNoIntent(this, title, shortDesc, bigText, partyManager.getCurrentTrack().getLrgImage());

                    // Record how much of the song has been played at the point when it was vetoed
                    Long songProgressPercentage = playbackManager.getPlayerState().positionMs * 100 / ((playbackManager.getMetadata().currentTrack != null) ? playbackManager.getMetadata().currentTrack.durationMs : 1);

                    // SFX_INTERSTITIAL is set before playUri so the play and track-changed events
                    // for the effect keep this state.
                    playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SFX_INTERSTITIAL);
                    spotifyPlayer.playUri(operationCallback, "spotify:track:6rG2Kqz1Qqxn2DAMK1UYYX", 0, 0);

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Jukebox")
                            .setAction("Vetoed")
                            .setValue(songProgressPercentage)
                            .build());
                } else {
                    AppLog.error("CyralixService", "[EDGE CASE] Current song in Middleware has been vetoed [" + partyManager.getCurrentSongURI() + "] [" + partyManager.getCurrentTrack().getVotingOutcome() + "], but that isn't the song playing now [" + playbackManager.getSpotifyUri() + "]... FYI playbackMgr's song is [" + playbackManager.getPlayingSongURI() + "]");
                }
            }
        }
    }

    /**
     * Called when the queue is updated in party mode.
     * Plays a sound effect if the next song in the queue is a gate crasher.
     */
    public void checkGateCrasher() {

        if (partyManager.getParty() == null) {
            return;
        }

        // Only relevant whilst a song is playing
        if (partyManager.getQueueSize() > 0 && playbackManager.getPlayerState().isPlaying && playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.PLAYING) {

            if (partyManager.getQueue().size() == 0) {
                AppLog.error("CyralixService", "[EDGE CASE] Queue summary says there are [" + partyManager.getQueueSize() + "] songs, but the actual queue has no songs in it!");
            }

            // Check whether the next song in the queue is a gate crasher
            else if (partyManager.getQueue().get(0).getType() != null && partyManager.getQueue().get(0).getType().equals("gate_crasher")) {

                AppLog.info("CyralixService", "Next song is a gate crasher, need to skip!");

                String title = getResources().getString(R.string.notification_gate_crash_title);
                String shortDesc = getResources().getString(R.string.notification_gate_crash_shortdesc);
                String bigText = partyManager.getQueue().get(0).getRequestedBy() + " has just gate crashed the party with a song!";

                notificationMgr.prepNotificationNoIntent(this, title, shortDesc, bigText, partyManager.getCurrentTrack().getLrgImage());

                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SFX_INTERSTITIAL);
                spotifyPlayer.playUri(operationCallback, "spotify:track:1jqAPbfnl0TNaXpFZLmThG", 0, 0);

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Jukebox")
                        .setAction("Gate-Crasher")
                        .build());
            }
        }
    }


    /**
     * Checks whether the playback is currently playing the track that the server is playing,
     * and tries to get back in sync if not
     */
    public Boolean checkServerLocalMatch() {

        // Server and local are playing the same song
        if (playbackManager.getPlayingSongURI().equals(partyManager.getCurrentSongURI())) {
            // Returns true only when the songs match or the local previous song is nearly over.
            // Every resync path returns false.
            AppLog.debug("CyralixService", "Server/local are matching.");
            return true;
        }

        // The server has moved onto the next song whilst the local playback is still on the server's previous song
        else if (playbackManager.getPlayingSongURI().equals(partyManager.getPreviousSongURI())) {

            // The local song has been vetoed
            if (partyManager.getPreviousTrack().getVotingOutcome() == 2) {
                AppLog.info("CyralixService", "Server/local mismatch (local still playing server's previous song), because the current playing song has been vetoed!");
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SFX_INTERSTITIAL);
                spotifyPlayer.playUri(operationCallback, "spotify:track:6rG2Kqz1Qqxn2DAMK1UYYX", 0, 0);
            }

            // The server's current song is a gate crasher
            else if (partyManager.getCurrentTrack() != null && "gate_crasher".equals(partyManager.getCurrentTrack().getType())) {
                AppLog.info("CyralixService", "Server/local mismatch (local still playing server's previous song), because the next queued song is a gate crasher!");
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SFX_INTERSTITIAL);

                spotifyPlayer.playUri(operationCallback, "spotify:track:1jqAPbfnl0TNaXpFZLmThG", 0, 0);
            }

            // The previous song was not available in the local region, so move onto the next one
            else if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.REGION_UNAVAILABLE) {
                AppLog.info("CyralixService", "Server/local mismatch (local still \"playing\" server's previous song - but it was marked as region unavailable). Now looks like server has moved onto next track.");
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SKIPPING);
                advanceRadioTrack();
            }

            // The local song is almost finished, so let it finish
            else if (playbackManager.isAlmostFinished()) {
                AppLog.info("CyralixService", "Server/local mismatch (local still playing server's previous song), but that's ok because the song has almost finished...");
                return true;
            }

            // Otherwise, get the local player back in sync with the server
            else {
                AppLog.error("CyralixService", "Server/local mismatch (local still playing server's previous song) and song is not close to finishing. Perhaps due to buffering issues or manual pausing?");
                advanceRadioTrack();
            }
        }

        // The local song is a whole song ahead of the server
        else if (playbackManager.getPlayingSongURI().equals(partyManager.getNextSongURI())) {
            AppLog.error("CyralixService", "Server/local mismatch, somehow the local playback is ahead of the server and already playing the next track...");
        }

        // The local song isn't related to the server's songs
        else {
            AppLog.error("CyralixService", "Server/local mismatch, no idea why the current song is being played right now, need to get back on track");
            advanceRadioTrack();
        }

        return false;
    }


    /**
     * Updates the offset between the device clock and the server's song finish time
     * Is only relevant in Cyralix Radio
     */
    private void updateServerOffset() {

        // The server is playing a different song to what the client is playing, so can't sensibly do calculation
        if (!playbackManager.getPlayingSongURI().equals(partyManager.getCurrentSongURI())) {
            playbackManager.setServerOffset(0L, "diffSong");
        }

        // Missing data, need to force a reset
        else if (playbackManager.getServerOffset() == null) {
            playbackManager.setServerOffset(0L, "missingData");
        }

        // Server and client songs are matching, so it is possible to carry out a calculation
        else {

            // Get current offset-adjusted time
            Long currentOffsetAdjustedTime = null;
            if (TrueTime.isInitialized()) {
                currentOffsetAdjustedTime = TrueTime.now().getTime() + playbackManager.getServerOffset();
            } else {
                currentOffsetAdjustedTime = System.currentTimeMillis() + playbackManager.getServerOffset();
            }

            if (currentOffsetAdjustedTime == null || partyManager.getCurrentTrack() == null) {
                playbackManager.setServerOffset(0L, "calcError");
                return;
            }

            // There is no valid finish time for the song
            else if (partyManager.getCurrentTrack().getFinishPlayingETA().getTime() < -100000000) {
                playbackManager.setServerOffset(0L, "noDuration");
            }

            // Got all the data, so lets actually do the calculation. Keeping things in ms
            else {

                // Get the server's current finish time in ms
                Long serverSongFinishETA = partyManager.getCurrentTrack().getFinishPlayingETA().getTime();

                // Seeing how far apart both of the end times are
                Long diff = currentOffsetAdjustedTime - serverSongFinishETA;

                playbackManager.setServerOffset(diff, "calculated");
            }
        }
    }


    /**
     * Manages the cover of radio silence by asking the server to add a song from the party's favourites playlist
     */
    public void handleRadioSilenceStage(RadioSilenceStage stage) {

        if (partyManager.getParty() == null) {
            return;
        }

        // Must have a valid silence period threshold and playlist reference
        if (partyManager.getParty().getRadioSilencePeriod() == -1 || partyManager.getParty().getPartyFavouritesPlaylistID() == null || partyManager.getParty().getPartyFavouritesPlaylistID().equals("")) {
            AppLog.debug("CyralixService", "radioSilenceCover disabled: getPartyRadioSilencePeriod[" + partyManager.getParty().getRadioSilencePeriod() + "] getPartyFavouritesPlaylistID[" + partyManager.getParty().getPartyFavouritesPlaylistID() + "]");
            playbackManager.setCoverStatus(PlaybackManager.CoverStatus.UNAVAILABLE);
        }

        else {

            // When a new track starts (or errors), reset the cover status
            if (stage == RadioSilenceStage.TRACK_START || stage == RadioSilenceStage.TRACK_ERROR) {
                playbackManager.setCoverStatus(PlaybackManager.CoverStatus.INITIALISED);
            }

            // The playing song has almost finished, so there is an opportunity to add a new song ahead of silence.
            else if (stage == RadioSilenceStage.SONG_ALMOST_FINISHED) {

                // With a silence period of 0 and an empty queue, ask for the next song immediately
                if (partyManager.getParty().getRadioSilencePeriod() == 0 && partyManager.getQueueSize() == 0) {
                    AppLog.info("CyralixService", "Preparing for immediate coverage of radio silence. Telling server to add next song.");

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Jukebox")
                            .setAction("Radio-Silence")
                            .setLabel("Cover-Triggered")
                            .build());

                    playbackManager.setCoverStatus(PlaybackManager.CoverStatus.ADDING);

                    partyManager.requestNextSong(new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean success) {

                            if (!success) {
                                // A failed request ahead of silence returns to INITIALISED, so the
                                // IN_SILENCE stage can still try again. This differs from the
                                // failure path below.
                                playbackManager.setCoverStatus(PlaybackManager.CoverStatus.INITIALISED);
                            }
                        }
                    });
                }
            }

            // In a period of silence, so start the cover once the silence has almost reached the threshold.
            else if (stage == RadioSilenceStage.IN_SILENCE) {

                // The silence period is in seconds and silence is floored to whole seconds. With a
                // period of 30 and the default 5, cover starts once silence is 26 s or more
                // (floored value above 25). UNAVAILABLE and ADDING block repeat requests.
                if (playbackManager.getSilenceDurationMs() / 1000 > partyManager.getParty().getRadioSilencePeriod() - Integer.parseInt(AppSettings.getInstance().getString("radio_silence_almost_elapsed_sec", "5")) && playbackManager.getCoverStatus() != PlaybackManager.CoverStatus.UNAVAILABLE && playbackManager.getCoverStatus() != PlaybackManager.CoverStatus.ADDING) {
                    AppLog.info("CyralixService", "Almost been in silence long enough. Silence [" + playbackManager.getSilenceDurationMs() / 1000 + "] Threshold [" + partyManager.getParty().getRadioSilencePeriod() + "] Status [" + playbackManager.getCoverStatus() + "]. A new song should be added and playing shortly");

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Jukebox")
                            .setAction("Radio-Silence")
                            .setLabel("Cover-Triggered")
                            .build());

                    playbackManager.setCoverStatus(PlaybackManager.CoverStatus.ADDING);

                    partyManager.requestNextSong(new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean success) {
                            if (!success) {
                                // A failed request while in silence leaves cover UNAVAILABLE. It
                                // stays blocked until a TRACK_START or TRACK_ERROR stage sets it
                                // back to INITIALISED.
                                playbackManager.setCoverStatus(PlaybackManager.CoverStatus.UNAVAILABLE);
                                AppLog.error("CyralixService", "No suitable radio silence song candidates found. Status[" + PlaybackManager.getInstance().getCoverStatus() + "]");
                                PlaybackManager.getInstance().setCoverStatus(PlaybackManager.CoverStatus.UNAVAILABLE);

                                String title = CyralixService.this.getResources().getString(R.string.notification_no_suitable_songs_title);
                                String shortDesc = CyralixService.this.getResources().getString(R.string.notification_no_suitable_songs_shortdesc);
                                String bigDesc = CyralixService.this.getResources().getString(R.string.notification_no_suitable_songs_longdesc);

                                app.notificationMgr.prepNotificationNoIntent(CyralixService.this, title, shortDesc, bigDesc, "");
                            }
                        }
                    });
                }
            }

            else {
                AppLog.error("CyralixService", "Invalid radio silence stage provided");
            }

            // An additional debug statement whilst in silence
            if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.SILENCE) {
                AppLog.debug("CyralixService", "RadioSilenceCoverCheck... stage[" + stage + "] radioSilenceCoverStatus[" + playbackManager.getCoverStatus() + "] timeInSilence[" + playbackManager.getSilenceDurationMs() / 1000 + "] threshold[" + partyManager.getParty().getRadioSilencePeriod() + "]");
            }
        }
    }




    /**
     * Sends a broadcast with the given action, e.g. to prompt the UI to refresh
     */
    private void sendAppBroadcast(String action) {
        // This is a normal context broadcast, not a LocalBroadcastManager one, so listeners must
        // register through a Context for these action strings.
        sendBroadcast(new Intent(action));
    }


    /**
     * Refreshes the player's state
     */
    public void refreshPlayerState() {
        // Until the Spotify sign-in gives a token there is no player, and queue updates still come.
        if (spotifyPlayer == null) {
            return;
        }
        playbackManager.setPlayerState(spotifyPlayer.getPlaybackState());
        playbackManager.setMetadata(spotifyPlayer.getMetadata());
        sendAppBroadcast("RefreshUIAfterPlayerCheck");
    }

    /**
     * Called when the Spotify user has logged in
     */
    @Override
    public void onLoggedIn() {
        AppLog.debug("CyralixService", "Spotify User logged in");
    }

    /**
     * Called when the Spotify user has logged out
     */
    @Override
    public void onLoggedOut() {
        AppLog.debug("CyralixService", "Spotify User logged out");
    }

    /**
     * Called when the Spotify login has failed
     */
    @Override
    public void onLoginFailed(Error error) {
        AppLog.info("CyralixService", "Spotify User login failed");
    }

    /**
     * Called when a temporary Spotify error occurred
     */
    @Override
    public void onTemporaryError() {
        AppLog.info("CyralixService", "Spotify Temporary error occurred");
    }

    /**
     * Called when a Spotify connection message is received
     */
    @Override
    public void onConnectionMessage(String messages) {
        AppLog.debug("CyralixService", "Spotify Received connection message: " + messages);
    }

    /**
     * Handles playback events from the Spotify player
     */
    @Override
    public void onPlaybackEvent(PlayerEvent playerEvent) {

        // Ignore events whilst there is a previous track but no current track (occurs during a skip)
        if (spotifyPlayer.getMetadata().prevTrack != null && spotifyPlayer.getMetadata().currentTrack == null) {
            AppLog.info("CyralixService", "Playback event received: [" + playerEvent.ordinal() + "][" + playerEvent.name() + "] but not processing this state (occurs during a skip)");
            return;
        }

        // Ensure that its up to date with the latest play state and metadata before implementing logic
        refreshPlayerState();

        AppLog.debug("CyralixService", "Playback event received: [" + playerEvent.ordinal() + "][" + playerEvent.name() + "]");

        // The player is declaring playing
        if (playerEvent == PlayerEvent.kSpPlaybackNotifyPlay) {

            // Not allowing the player to overwrite SFX Interstitial state
            if (playbackManager.getPlaybackState() != PlaybackManager.PlaybackState.SFX_INTERSTITIAL) {
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.PLAYING);
                schedulePolls(500, 10000);
            }
        }

        // The track has changed
        else if (playerEvent == PlayerEvent.kSpPlaybackNotifyTrackChanged) {

            // The sound-effect URIs are excluded so that finishing a veto or gate-crash effect
            // never reports "started" to the server. Only a real queued track with a current track
            // set moves the state to PLAYING and resets the silence cover.
            if (playbackManager.getPlaybackState() != PlaybackManager.PlaybackState.SFX_INTERSTITIAL && playbackManager.getCurrentTrack() != null && !playbackManager.getSpotifyUri().equals("spotify:track:6rG2Kqz1Qqxn2DAMK1UYYX") && !playbackManager.getSpotifyUri().equals("spotify:track:1jqAPbfnl0TNaXpFZLmThG")) {
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.PLAYING);

                AppLog.debug("CyralixService", "Playing [" + playbackManager.getCurrentTrack().getTitle() + "] [" + playbackManager.getSpotifyUri() + "] for [" + playbackManager.getCurrentTrack().getRequestedBy() + "] which is a [" + Math.round(((playbackManager.getMetadata().currentTrack != null) ? playbackManager.getMetadata().currentTrack.durationMs : 1000L) / 1000L) + "s] song!");

                partyManager.updateServerPartyState("started", playbackManager.getCurrentSongId(), 0, new ResultCallback<Boolean>() {
                    @Override
                    public void onResult(Boolean success) {
                        if (!success) {
                            AppLog.error("CyralixService", "[EDGE CASE] Undesirable state where app started playing next track, but have not been able to update the server");
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Error")
                                    .setAction("Server-Update")
                                    .setLabel("Started-Next-Track-But-Cannot-Update-Server")
                                    .build());
                        }
                    }
                });

                // Reset the radio silence cover status
                handleRadioSilenceStage(RadioSilenceStage.TRACK_START);
            }

            // The player is playing an interstitial sound effect
            else if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.SFX_INTERSTITIAL) {
                AppLog.debug("CyralixService", "Playing interstitial sound effect [" + playbackManager.getSpotifyUri() + "]...");
            }

            else {
                AppLog.debug("CyralixService", "Unknown Spotify player state...");
            }
        }

        // The current track has been delivered
        else if (playerEvent == PlayerEvent.kSpPlaybackNotifyTrackDelivered) {

            AppLog.debug("CyralixService", "Track has ended. MW currentTrack[" + partyManager.getCurrentSongURI() + "]; Spotify Player song[" + playbackManager.getSpotifyUri() + "]; playbackMgr playingSong[" + playbackManager.getPlayingSongURI() + "]");

            // In SFX interstitial mode, but the delivered track isn't the sound effect
            if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.SFX_INTERSTITIAL && !playbackManager.getSpotifyUri().equals("spotify:track:6rG2Kqz1Qqxn2DAMK1UYYX") && !playbackManager.getSpotifyUri().equals("spotify:track:1jqAPbfnl0TNaXpFZLmThG")) {
                AppLog.debug("CyralixService", "Received event [kSpPlaybackNotifyTrackDelivered] whilst in SFX between track mode, but this track isn't the sound effect, ignoring (assuming it was the previous playing track [" + playbackManager.getSpotifyUri().equals(playbackManager.getPlayingSongURI()) + "])...");
            }

            // The track is being skipped or vetoed
            else if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.SKIPPING) {
                AppLog.debug("CyralixService", "Track currently being skipped or vetoed, ignoring TrackEnded.");
            }

            // After a playback error, resume the song from where it was
            else if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.PLAYBACK_ERROR) {
                spotifyPlayer.playUri(operationCallback, playbackManager.getSpotifyUri(), 0, (int) playbackManager.getPlayerState().positionMs);

                String bigText = "A playback error occurred during song [" + playbackManager.getPlayingSongURI() + "]. Attempting to resume it and skip to [" + playbackManager.getPlayerState().positionMs / 1000L + "sec].";
                notificationMgr.prepNotificationNoIntent(this, "Playback Error", "A playback error occurred.", bigText, partyManager.getCurrentTrack().getLrgImage());

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Error")
                        .setAction("Playback-Error")
                        .build());
            }

            else {
                // This is also the path taken when a veto or gate-crash sound effect finishes.
                // While the state is SFX_INTERSTITIAL, a delivered sound-effect URI does not match
                // the first branch, so it ends here and the next real track starts.
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.TRACK_ENDED);

                // Record the currently playing song as played
                if (!playbackManager.getPlayingSongURI().equals(""))
                    playbackManager.recordPlayedTrack(playbackManager.getCurrentTrack());

                // Play the next track
                if (partyMode == PartyMode.RADIO_SLAVE) {
                    advanceRadioTrack();
                }

                else {
                    playNextTrack(false);
                }

                // Start / restart the timer mechanism for playback computations
                playbackManager.markStartTime();
            }
        }

        // The playback permission has been lost
        else if (playerEvent == PlayerEvent.kSpPlaybackNotifyLostPermission) {

            Toast.makeText(this, getResources().getString(R.string.notification_lost_permission_shortdesc), Toast.LENGTH_LONG).show();

            String title = getResources().getString(R.string.notification_lost_permission_title);
            String shortDesc = getResources().getString(R.string.notification_lost_permission_shortdesc);
            String bigDesc = getResources().getString(R.string.notification_lost_permission_longdesc);

            notificationMgr.prepNotificationNoIntent(this, title, shortDesc, bigDesc, partyManager.getCurrentTrack().getLrgImage());
        }
    }


    /**
     * Handles playback errors from the Spotify player
     */
    @Override
    public void onPlaybackError(Error errorType) {

        AppLog.debug("CyralixService", "Playback error received: " + errorType.name());

        if (errorType == Error.kSpErrorGeneralPlaybackError) {

            AppLog.info("CyralixService", "Playback error!");

            // Outside silence, the error state is recorded and the track-delivered handler replays
            // from the last position. In silence the loaded song is assumed broken and the next
            // one is played.
            if (playbackManager.getPlaybackState() != PlaybackManager.PlaybackState.SILENCE) {
                playbackManager.setPlaybackState(PlaybackManager.PlaybackState.PLAYBACK_ERROR);
                Toast.makeText(this, "Spotify connection issue", Toast.LENGTH_SHORT).show();
            }

            // Whilst in silence, assume an issue with the selected track and skip to the next one
            else {
                AppLog.error("CyralixService", "Playback error whilst in silence, assuming an issue with the selected track. Skipping to next track.");
                playNextTrack(false);
            }
        }

        else if (errorType == Error.kSpErrorFailed) {

            // A failed play right after entering silence is ignored. In any other state it is
            // taken as the song being unavailable in the region.
            if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.SILENCE) {
                AppLog.info("CyralixService", "Error playing this track (kSpErrorFailed), but have just entered silence mode. Likely unnecessary error, ignoring...");
            }

            else {
                AppLog.info("CyralixService", "Error playing this track (kSpErrorFailed), likely it is not allowed in this region.");

                // kSpErrorFailed can arrive twice for one song. The second one is dropped so the
                // notification and server update happen once.
                if (playbackManager.getPlaybackState() == PlaybackManager.PlaybackState.REGION_UNAVAILABLE) {
                    AppLog.info("CyralixService", "Error playing this track (kSpErrorFailed), but already in REGION_UNAVAILABLE state. Likely duplicate message, ignoring...");
                }

                else {

                    String title = this.getResources().getString(R.string.notification_song_unavailable_title);
                    String shortDesc = this.getResources().getString(R.string.notification_song_unavailable_shortdesc);
                    String bigText = (partyMode == PartyMode.RADIO_SLAVE) ? ((playbackManager.getCurrentTrack() != null) ? playbackManager.getCurrentTrack().getArtistAndTitle() : "A song") + " is not available in your region. " + "\nMusic will resume automatically when the next song starts." : ((playbackManager.getCurrentTrack() != null) ? playbackManager.getCurrentTrack().getArtistAndTitle() : "A song") + " is not available in your region. " + "\nSkipping to the next song.";

                    notificationMgr.prepNotificationNoIntent(this, title, shortDesc, bigText, (playbackManager.getCurrentTrack() != null) ? playbackManager.getCurrentTrack().getLrgImage() : "");


                    if (partyMode == PartyMode.RADIO_SLAVE) {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Error")
                                .setAction("Radio-Spotify-Song-Unavailable-Region")
                                .build());
                    }

                    else {
                        tracker.send(new HitBuilders.EventBuilder()
                                .setCategory("Error")
                                .setAction("Spotify-Song-Unavailable-Region")
                                .build());
                    }

                    // In radio mode, wait until the server moves onto the next track
                    if (partyMode == PartyMode.RADIO_SLAVE) {
                        playbackManager.setPlaybackState(PlaybackManager.PlaybackState.REGION_UNAVAILABLE);
                        partyManager.updateServerPartyState("started", (partyManager.getCurrentTrack() != null) ? partyManager.getCurrentTrack().getSongID() : 0, 0, new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                if (!success) {
                                    AppLog.error("CyralixService", "[EDGE CASE] Undesirable state where spotify player threw a kSpErrorFailed error, but have not been able to update the server");
                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Error")
                                            .setAction("Server-Update")
                                            .setLabel("Spotify-Player-Errored-On-Song-But-Cannot-Update-Server")
                                            .build());
                                }
                            }
                        });
                    }

                    // In party mode, skip the song and play the next one
                    else {
                        handleRadioSilenceStage(RadioSilenceStage.TRACK_ERROR);
                        // SKIPPING makes the delivered event for the failed track be ignored, so
                        // playNextTrack below is the only advance.
                        playbackManager.setPlaybackState(PlaybackManager.PlaybackState.SKIPPING);

                        partyManager.updateServerPartyState("started", (partyManager.getCurrentTrack() != null) ? partyManager.getCurrentTrack().getSongID() : 0, 0, new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean success) {
                                if (!success) {
                                    AppLog.error("CyralixService", "[EDGE CASE] Undesirable state where spotify player threw a kSpErrorFailed error, but have not been able to update the server");
                                    tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Error")
                                            .setAction("Server-Update")
                                            .setLabel("Spotify-Player-Errored-On-Song-But-Cannot-Update-Server")
                                            .build());
                                }
                            }
                        });

                        // The queue is checked before remove(0) so an empty list does not throw.
                        if (partyManager.getQueue().size() > 0) {
                            partyManager.getQueue().remove(0);
                            AppLog.info("CyralixService", "Removed track, now loading next track");
                        }

                        playNextTrack(false);
                    }

                }
            }
        }
    }



    /**
     * Refreshes the Spotify access token and provides it to the Spotify Player
     */
    public void refreshAccessToken(ResultCallback<Boolean> callback) {

        spotifyAuthManager.refreshAccessToken(new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean success) {

                // On success the new token is pushed into an existing player with login. On
                // failure the login screen is opened. The caller's callback runs in both cases and
                // must not be null.
                if (success) {
                    AppLog.info("CyralixService", "Refreshed Spotify access token, now providing it to Spotify Player.");

                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Error")
                            .setAction("Spotify-Player")
                            .setLabel("kSpError-Then-Refreshed-Token")
                            .build());

                    // The player may not exist yet when refreshing before its creation
                    if (spotifyPlayer != null) {
                        spotifyPlayer.login(spotifyAuthManager.getAccessToken());
                    }
                    callback.onResult(true);
                }

                else {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Error")
                            .setAction("Spotify-Player")
                            .setLabel("kSpError-Then-Failed-Token-Refresh")
                            .build());

                    AppLog.info("CyralixService", "Failed to refresh Spotify access token, taking user to Streaming Login screen for automatic re-authentication");
                    launchStreamingLogin();
                    callback.onResult(false);
                }

            }
        });

    }

    /**
     * Launches the Spotify Streaming Login
     */
    public void launchStreamingLogin() {

        Intent i = new Intent(CyralixHostApp.getAppContext(), StreamingLoginActivity.class);
        // Starting an activity from the application context requires FLAG_ACTIVITY_NEW_TASK on
        // Android.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // autoProceed and the postAction bundle tell the login screen to log in without user input
        // and then return to the party.
        i.putExtra("autoProceed", true);

        Bundle b = new Bundle();
        b.putString("action", "returnToParty");
        i.putExtra("postAction", b);

        // Force the user to log in, then return to the party
        CyralixHostApp.getAppContext().startActivity(i);
    }

    /**
     * Called when the party is about to end. Stops playback and tells the server.
     */
    public void endParty() {
        // Both pauses skip a player that was never created (no Spotify sign-in yet), so the party
        // still ends.
        pausePlayback();
        // Zero delays cancel both polls without reposting them.
        schedulePolls(0, 0);

        if (spotifyPlayer != null) spotifyPlayer.pause(operationCallback);

        partyManager.updateServerPartyState("stopped", playbackManager.getCurrentSongId(), 0, new ResultCallback<Boolean>() {
            @Override
            public void onResult(Boolean success) {
                if (!success) {
                    AppLog.error("CyralixService", "[EDGE CASE] Undesirable state where ending party, but have not been able to update the server");
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Error")
                            .setAction("Server-Update")
                            .setLabel("Ended-Party-But-Cannot-Update-Server")
                            .build());
                }
            }
        });

        // The party is marked ended right after the async "stopped" request is sent, without
        // waiting for the server's answer.
        partyManager.markPartyEnded();
    }

    /**
     * Unregisters the receivers, removes the foreground notification and shuts down the player
     */
    @Override
    public void onDestroy() {

        // Receivers are removed first so that no broadcast reaches the service while the player is
        // being destroyed.
        unregisterReceivers();

        // true also removes the foreground notification.
        stopForeground(true);

        // The polls and a pending buffer resume end with the service, and so does audio focus.
        playbackPollHandler.removeCallbacksAndMessages(null);
        playerPollHandler.removeCallbacksAndMessages(null);
        audioManager.abandonAudioFocus(this);

        AppLog.debug("CyralixService", "The service has been destroyed!");

        // Shutdown the Spotify player as well
        Spotify.destroyPlayer(this);

        super.onDestroy();
    }

    /**
     * Returns the service instance itself, so bound callers share its state and must call it on
     * the main thread that runs its handlers.
     */
    public class LocalBinder extends Binder {
        public CyralixService getService() {
            return CyralixService.this;
        }
    }

}
