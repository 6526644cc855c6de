/*
 * Tests joining and listening to a radio party. send() hands a ListenToRadio intent built by
 * listen() to CyralixBroadcastReceiver after checking that the manifest resolves exactly that
 * receiver, and opened() reads which activity the app started next. join() signs in, sends the
 * broadcast with the party's token and waits for the radio screen's intent before starting the
 * service; joinAndOpen() then starts RadioActivity and rebuilds its menu. Party 201 is the default
 * radio and 202 a second one, used for the refusal and private-radio cases; assertions compare the
 * screen, PlaybackManager and the server store.
 */
package mobi.cyralix.jukestarhost;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;

import com.spotify.sdk.android.player.SpotifyPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import mobi.cyralix.jukestarhost.manager.CyralixBroadcastReceiver;
import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.manager.PlaybackManager;
import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Radio listening: the ListenToRadio broadcast, joining, and the radio screen in sync. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private StandInServer server;
    private CyralixHostApp app;

    @After
    public void tearDown() {
        Stage.stopServices();
    }

    @Before
    public void setUp() {
        server = Stage.servers();
        app = (CyralixHostApp) RuntimeEnvironment.getApplication();
        Stage.logIn(app);
        // Drops activities started during login, so opened() sees only what the broadcast starts.
        shadowOf(app).clearNextStartedActivities();
    }

    private static Intent listen(int partyId, String token) {
        // The receiver reads the party id as an int extra and the token as a string extra under
        // these keys.
        return new Intent("mobi.cyralix.ListenToRadio").putExtra("partyID", partyId).putExtra("partyDataToken", token);
    }

    /** Delivers the broadcast to the receiver the manifest registers for it, as the system does. */
    private void send(Intent intent) {
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        // Fails if the manifest maps the action to no receiver or to several; onReceive is then
        // called directly with the app as context.
        assertEquals(1, receivers.size());
        assertEquals(CyralixBroadcastReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new CyralixBroadcastReceiver().onReceive(app, intent);
    }

    private Class<?> opened() {
        // Consumes the next started activity and gives null when none was started, which the
        // refusal tests assert.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    private Store.Party radio() {
        return server.store().party(201);
    }

    /** Joins the radio through the broadcast, with the service there for the radio screen. */
    private void join(int partyId) {
        Stage.signInToSpotify();
        // Each radio's valid token is "radio-token-" followed by its id; a different token joins
        // nothing, as a later test shows.
        send(listen(partyId, "radio-token-" + partyId));
        // Peeking does not consume the intent, so opened() can still read it next.
        Stage.until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(RadioActivity.class, opened());
        Stage.service();
    }

    /** Joins the radio and opens the radio screen with its options menu. */
    private RadioActivity joinAndOpen(int partyId) {
        join(partyId);
        RadioActivity radio = Stage.start(RadioActivity.class);
        // Rebuilding the menu now means the items exist before tests click them.
        radio.invalidateOptionsMenu();
        Stage.idle();
        return radio;
    }

    private RadioActivity joinAndOpen() {
        return joinAndOpen(201);
    }

    @Test
    public void theBroadcastJoinsTheRadioAndOpensTheRadioScreen() {
        RadioActivity radio = joinAndOpen();
        assertEquals(Integer.valueOf(201), PartyManager.getInstance().getParty().getId());
        assertEquals(Integer.valueOf(8), radio().active_radio_listeners);
        assertEquals("Cyralix Radio One", Stage.text(radio, R.id.txtPartyName));
        assertEquals("Radio Host", Stage.text(radio, R.id.txtPartyHostName));
        // The guest count arrives after the screen opens, so it is waited for instead of read at
        // once.
        Stage.until(() -> Stage.text(radio, R.id.txtGuestCount).equals("14"));
        assertEquals("8", Stage.text(radio, R.id.txtListenerCount));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.txtListenerCount).getVisibility());
        assertEquals(app.getString(R.string.text_radio_not_playing), Stage.text(radio, R.id.txtEmptyState));
    }

    @Test
    public void theSameRadioAgainOpensTheScreenAndAnotherOneIsRefused() {
        joinAndOpen();
        // Joining the same radio again opens the screen without adding a listener: the count stays
        // at 8.
        send(listen(201, "radio-token-201"));
        Stage.idle();
        assertEquals(RadioActivity.class, opened());
        assertEquals(Integer.valueOf(8), radio().active_radio_listeners);

        // A different radio while one is joined starts nothing and shows a toast instead.
        send(listen(202, "radio-token-202"));
        Stage.idle();
        assertNull(opened());
        assertEquals("Please end your existing party in the Cyralix Host app first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void invalidExtrasOrAWrongTokenJoinNothing() {
        Stage.signInToSpotify();
        // Without the token extra the broadcast is ignored, just as with a wrong token.
        send(new Intent("mobi.cyralix.ListenToRadio").putExtra("partyID", 201));
        Stage.run(1000);
        assertNull(opened());
        send(listen(201, "wrong-token"));
        Stage.run(1000);
        assertNull(opened());
        assertNull(PartyManager.getInstance().getParty());
    }

    @Test
    public void withoutASpotifySessionTheSplashGetsThePostAction() {
        // Without signInToSpotify the broadcast opens the splash screen, carrying a postAction
        // bundle with the action name, party id and token so the join can run after sign-in.
        send(listen(201, "radio-token-201"));
        Stage.idle();
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class, shadowOf(splash).getIntentClass());
        assertEquals("listenToRadio", splash.getBundleExtra("postAction").getString("action"));
        assertEquals(201, splash.getBundleExtra("postAction").getInt("partyID"));
        assertEquals("radio-token-201", splash.getBundleExtra("postAction").getString("partyDataToken"));
    }

    @Test
    public void playStartsTheServersSongAtItsPositionAndFollowsTheServer() {
        RadioActivity radio = joinAndOpen();
        Store.Song onAir = radio().current;
        shadowOf(radio).clickMenuItem(R.id.action_play);
        Stage.until(() -> PlaybackManager.getInstance().getPlayingSongURI().equals(onAir.details.externalLinks.trackURI));
        // The server is a minute into the song; local playback catches up with it.
        Stage.until(() -> PlaybackManager.getInstance().getPlayerState().positionMs > 55000);
        Stage.until(() -> Stage.text(radio, R.id.trackTitle).equals(onAir.details.trackTitle));
        // The requester line wraps the name in square brackets after "Requested by ".
        assertEquals("Requested by [" + onAir.request.requestedBy + "]", Stage.text(radio, R.id.trackRequester));

        // The radio moves on at the server; the player follows.
        Store.Song next = radio().queue.get(0);
        // Setting the finish ETA a second in the past makes the server move on to the next queued
        // song.
        onAir.timestamps.finish_playing_eta = Store.time(System.currentTimeMillis() - 1000);
        Stage.until(() -> PlaybackManager.getInstance().getPlayingSongURI().equals(next.details.externalLinks.trackURI));
        Stage.until(() -> Stage.text(radio, R.id.trackTitle).equals(next.details.trackTitle));
    }

    @Test
    public void endingTheSongAheadOfTheServerShowsTheQueuedSongThatPlays() {
        Store.Song onAir = radio().current;
        Store.Song next = radio().queue.get(0);
        // Locally the song ends while the server still has it on air.
        SpotifyPlayer.registerTrack(onAir.details.externalLinks.trackURI, onAir.details.trackTitle, "", "", 63000);
        RadioActivity radio = joinAndOpen();
        shadowOf(radio).clickMenuItem(R.id.action_play);
        Stage.until(() -> PlaybackManager.getInstance().getPlayingSongURI().equals(next.details.externalLinks.trackURI));
        Stage.until(() -> Stage.text(radio, R.id.trackTitle).equals(next.details.trackTitle));
        // Its votes still show once the queue has been fetched again.
        next.voting.upVoteCount = 3;
        next.voting.vetoCount = 0;
        ProgressBar votes = (ProgressBar) radio.findViewById(R.id.vetoBar);
        // With 3 up votes and no vetoes the bar settles at 96, which it reaches only after the
        // queue is fetched again.
        Stage.until(() -> votes.getProgress() == 96);
    }

    @Test
    public void playOnAPrivateRadioWithNothingOnAirTriesTheQueue() {
        // Empties private radio 202 so that play finds nothing on air and only the empty queue to
        // fall back on.
        server.store().party(202).queue.clear();
        server.store().party(202).current = null;
        RadioActivity radio = joinAndOpen(202);
        shadowOf(radio).clickMenuItem(R.id.action_play);
        Stage.idle();
        assertEquals(PlaybackManager.PlaybackState.SILENCE, PlaybackManager.getInstance().getState());
    }

    @Test
    public void aBitrateChangeBeforeTheMenuExistsStillRefreshes() {
        join(201);
        // A screen resumed but not yet showing its menu.
        RadioActivity radio = Robolectric.buildActivity(RadioActivity.class).create().start().resume().get();
        app.sendBroadcast(new Intent("RefreshUIAfterChange"));
        Stage.idle();
        assertEquals("Cyralix Radio One", Stage.text(radio, R.id.txtPartyName));
    }

    @Test
    public void nothingOnAirMeansSilence() {
        radio().queue.clear();
        radio().current = null;
        RadioActivity radio = joinAndOpen();
        shadowOf(radio).clickMenuItem(R.id.action_play);
        Stage.idle();
        assertEquals(PlaybackManager.PlaybackState.SILENCE, PlaybackManager.getInstance().getState());
        // With nothing on air and an empty queue, the empty-state text switches from not playing
        // to in silence.
        assertEquals(app.getString(R.string.text_radio_in_silence), Stage.text(radio, R.id.txtEmptyState));
    }

    @Test
    public void leavingEndsTheRadioAndReturnsToThePartyList() {
        RadioActivity radio = joinAndOpen();
        radio.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming leave ends the radio, clears PartyManager's party and opens the party list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stage.until(radio::isFinishing);
        assertEquals(PartyListActivity.class, shadowOf(Stage.next(radio)).getIntentClass());
        assertNull(PartyManager.getInstance().getParty());
    }

    @Test
    public void menuBitrateInterruptionsAndDebugCard() {
        RadioActivity radio = joinAndOpen();
        Menu menu = new RoboMenu(radio);
        // A RoboMenu filled by onCreateOptionsMenu lets the test select items and read their
        // checked state directly.
        radio.onCreateOptionsMenu(menu);
        radio.onOptionsItemSelected(menu.findItem(R.id.action_bitrate_low));
        Stage.idle();
        assertTrue(menu.findItem(R.id.action_bitrate_low).isChecked());
        // The low and normal bitrate items are exclusive: checking one unchecks the other.
        assertFalse(menu.findItem(R.id.action_bitrate_normal).isChecked());

        radio.onOptionsItemSelected(menu.findItem(R.id.action_ignore_interruptions));
        assertTrue(PlaybackManager.getInstance().isIgnoreInterruptions());

        // The debug card starts hidden and only the show-debug item makes it visible.
        assertEquals(View.GONE, radio.findViewById(R.id.layoutDebugCard).getVisibility());
        radio.onOptionsItemSelected(menu.findItem(R.id.action_show_debug));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.layoutDebugCard).getVisibility());
    }

    @Test
    public void guestAppAndBetaFeedback() {
        RadioActivity radio = joinAndOpen();
        radio.findViewById(R.id.btnSwitchToGuestApp).performClick();
        // Confirming the switch opens the guest app's store page through a market link.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stage.idle();
        assertEquals("market://details?id=mobi.cyralix.jukestarguest", Stage.next(radio).getDataString());

        // Called with a null view; it opens a chooser wrapping an email whose text includes the
        // "[PartyMgr]" section.
        radio.onBetaClicked(null);
        Intent chooser = Stage.next(radio);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("[PartyMgr]"));
    }
}
