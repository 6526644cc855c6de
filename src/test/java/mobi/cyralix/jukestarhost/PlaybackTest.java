/*
 * Exercises the playback engine for party 101. setUp logs in, signs in to Spotify, registers every
 * queued song as a 30-second track so track ends come within a test, then starts the service and
 * party screen and waits for the queue to arrive. The party screen's play menu item starts and
 * toggles playback; PlaybackManager's singleton state is checked against the service's
 * SpotifyPlayer, and the server store shows what the app reported: current song, status and play
 * history. Tests change the store, the service or the main looper's clock and then wait for the
 * app to react.
 */
package mobi.cyralix.jukestarhost;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.spotify.sdk.android.player.PlaybackBitrate;
import com.spotify.sdk.android.player.SpotifyPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.manager.PlaybackManager;
import mobi.cyralix.jukestarhost.service.CyralixService;
import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The playback engine, with the party screen's play/pause and end party. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * URIs the player switches to on a veto and on a gate crasher at the queue head; tests compare
     * playerUri against them.
     */
    private static final String VETO_SFX = "spotify:track:6rG2Kqz1Qqxn2DAMK1UYYX";
    private static final String GATE_CRASH_SFX = "spotify:track:1jqAPbfnl0TNaXpFZLmThG";

    private StandInServer server;
    private CyralixHostApp app;
    /**
     * The running service whose spotifyPlayer and audio focus callbacks the tests drive and
     * inspect.
     */
    private CyralixService service;
    private PartyActivity partyScreen;
    private PlaybackManager playback;

    @After
    public void tearDown() {
        Stage.stopServices();
    }

    @Before
    public void setUp() {
        server = Stage.servers();
        app = (CyralixHostApp) RuntimeEnvironment.getApplication();
        Stage.logIn(app);
        app.middlewareMgr.setActiveParty(101);
        Stage.signInToSpotify();
        // Short songs, so track ends come quickly.
        for (Store.Song song : party().queue) {
            // 30000 ms per song, so 31 s of clock is enough to end any queued track.
            SpotifyPlayer.registerTrack(song.details.externalLinks.trackURI, song.details.trackTitle, song.details.trackArtist, song.details.trackAlbum, 30000);
        }
        service = Stage.service();
        partyScreen = Stage.start(PartyActivity.class);
        playback = PlaybackManager.getInstance();
        // The app's own copy of the queue must be filled before play() can start anything.
        Stage.until(() -> !app.middlewareMgr.queue.isEmpty());
    }

    private Store.Party party() {
        return server.store().party(101);
    }

    private String playerUri() {
        // Gives an empty string when no track is loaded, so callers can use equals or startsWith
        // without a null check.
        return service.spotifyPlayer.getMetadata().currentTrack == null ? "" : service.spotifyPlayer.getMetadata().currentTrack.uri;
    }

    private Store.Song play() {
        // The head is read before the click, since playing it takes it off the queue; the wait
        // then matches by its id.
        Store.Song head = party().queue.get(0);
        shadowOf(partyScreen).clickMenuItem(R.id.action_play);
        Stage.until(() -> party().current != null && party().current.id.equals(head.id));
        return head;
    }

    @Test
    public void playStartsTheQueueHeadAndTheNextSongFollowsAtTheTracksEnd() {
        Store.Song first = play();
        assertEquals(first.details.externalLinks.trackURI, playerUri());
        assertTrue(service.spotifyPlayer.getPlaybackState().isPlaying);
        assertEquals(PlaybackManager.PlaybackState.PLAYING, playback.getState());
        assertEquals(Integer.valueOf(2), party().status);

        Store.Song second = party().queue.get(0);
        // 31 s passes the 30 s track end, so the new head plays and the finished song goes to the
        // front of playHistory.
        Stage.run(31000);
        Stage.until(() -> party().current.id.equals(second.id));
        assertEquals(second.details.externalLinks.trackURI, playerUri());
        assertEquals(first.id, party().playHistory.get(0).id);
    }

    @Test
    public void anEmptyQueueEntersSilenceAndTheFavouritesCoverIt() {
        // The favourites (130 tracks) must be loaded before the queue runs dry, as they are what
        // covers the silence.
        Stage.until(() -> app.spotifyWebMgr.processedPlaylistTracks.size() == 130);
        while (party().queue.size() > 1) party().queue.remove(1);
        play();
        Stage.run(31000);
        Stage.until(() -> party().status == 3);
        assertEquals(PlaybackManager.PlaybackState.SILENCE, playback.getState());

        // After the party's silence period (10 s) a favourite is forced in and played. The
        // app's flood check counts real time, so the clock runs at the real pace here.
        for (int step = 0; step < 300 && !playerUri().startsWith("spotify:track:favmixt"); step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Stage.pause(50);
        }
        // A favourite forced in by the app is recorded with "Host" as its requester.
        Stage.until(() -> party().current.request.requestedBy.equals("Host"));
        assertEquals(playerUri(), party().current.details.externalLinks.trackURI);
    }

    @Test
    public void aVetoedSongIsSkippedWithTheSoundEffect() {
        Store.Song playing = play();
        // Changing only the stored outcome is enough: the app learns of it from the server and
        // switches to VETO_SFX.
        playing.voting.voting_outcome = Store.OUTCOME_VETOED;
        Stage.until(() -> playerUri().equals(VETO_SFX));
        assertEquals(PlaybackManager.PlaybackState.SFX_INTERSTITIAL, playback.getState());
        // The host hears why, with the song's cover.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Stage.until(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
                n -> app.getString(R.string.notification_veto_title).equals(String.valueOf(shadowOf(n).getContentTitle()))));
    }

    @Test
    public void aVetoWhoseCoverCannotLoadIsStillNotified() {
        Store.Song playing = play();
        // Pointing the cover at a path the server does not have makes the image load fail; the
        // notification must still appear.
        playing.details.externalLinks.albumImage.large = server.middlewareUrl() + "no-such-cover.png";
        playing.voting.voting_outcome = Store.OUTCOME_VETOED;
        Stage.until(() -> playerUri().equals(VETO_SFX));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Stage.until(() -> shadowOf(notifications).getAllNotifications().stream().anyMatch(
                n -> app.getString(R.string.notification_veto_title).equals(String.valueOf(shadowOf(n).getContentTitle()))));
    }

    @Test
    public void aGateCrasherAtTheQueueHeadPlaysItsSound() {
        play();
        // Marks the new queue head, not the playing song, as a gate crasher.
        party().queue.get(0).request.type = "gate_crasher";
        Stage.until(() -> playerUri().equals(GATE_CRASH_SFX));
    }

    @Test
    public void pauseResumeAndAudioFocus() {
        play();
        // A second click on play toggles to pause, and a third resumes.
        shadowOf(partyScreen).clickMenuItem(R.id.action_play);
        Stage.idle();
        assertEquals(PlaybackManager.PlaybackState.PAUSED, playback.getState());
        assertFalse(service.spotifyPlayer.getPlaybackState().isPlaying);
        shadowOf(partyScreen).clickMenuItem(R.id.action_play);
        Stage.idle();
        assertTrue(service.spotifyPlayer.getPlaybackState().isPlaying);

        // A transient focus loss pauses the player and sets PHONECALL; regaining focus resumes it.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Stage.idle();
        assertEquals(PlaybackManager.PlaybackState.PHONECALL, playback.getState());
        assertFalse(service.spotifyPlayer.getPlaybackState().isPlaying);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Stage.idle();
        assertTrue(service.spotifyPlayer.getPlaybackState().isPlaying);

        playback.setIgnoreInterruptions(true);
        // With interruptions ignored, the same focus loss leaves playback running and shows a
        // toast instead.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Stage.idle();
        assertTrue(service.spotifyPlayer.getPlaybackState().isPlaying);
        assertEquals(app.getString(R.string.notification_ignore_interruptions), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bitrateAndTheForegroundNotification() {
        service.setAudioBitrate(PlaybackBitrate.BITRATE_LOW);
        assertEquals(PlaybackBitrate.BITRATE_LOW, playback.getBitrate());

        // The foreground notification opens the party screen when tapped and names the host's
        // party on its own channel.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        PendingIntent open = notification.contentIntent;
        assertEquals(PartyActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());
        assertEquals("DJ Test's party!", shadowOf(notification).getContentText().toString());
        assertEquals("cyralix_host_playback", notification.getChannelId());
    }

    @Test
    public void endPartyStopsReportsAndReturnsToThePartyList() {
        play();
        shadowOf(partyScreen).clickMenuItem(R.id.action_end_party);
        Stage.until(partyScreen::isFinishing);
        assertEquals(PartyListActivity.class, shadowOf(Stage.next(partyScreen)).getIntentClass());
        assertFalse(service.spotifyPlayer.getPlaybackState().isPlaying);
        Stage.until(() -> party().status == 1);
        assertNull(PartyManager.getInstance().getParty());
        // A party ended within minutes does not ask for a rating; the last test shows the
        // threshold.
        assertFalse(app.triggerRateApp);
    }

    @Test
    public void aDestroyedServiceStopsPollingAndGivesUpAudioFocus() {
        play();
        // Stopping must abandon audio focus with the service itself registered as the listener.
        Stage.stopServices();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(service, shadowOf(audio).getLastAbandonedAudioFocusListener());
        // A guest count of 99 would reach the app only if polling still ran; 25 s of clock passes
        // without it arriving.
        party().guests = 99;
        Stage.run(25000);
        assertNotEquals(Integer.valueOf(99), app.middlewareMgr.getGuestCount());
    }

    @Test
    public void endingAPartyAfterTwentyMinutesAsksForARating() {
        play();
        // 21 minutes of looper time passes the twenty-minute threshold, so ending now sets
        // triggerRateApp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        shadowOf(partyScreen).clickMenuItem(R.id.action_end_party);
        Stage.until(partyScreen::isFinishing);
        assertTrue(app.triggerRateApp);
    }
}
