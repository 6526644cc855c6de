/*
 * Exercises the party labs screen and push messaging under Robolectric against a logged-in host
 * whose party 101 is active. setUp seeds the party's rules on the server before login, so the labs
 * screen reads them on open. Tests then toggle checkboxes, answer the confirmation dialogs through
 * answer, and check both the server's store and PartyManager's current party. Changes reach the
 * server only through the update button or a positive answer on back. The last test feeds a push
 * message and a token refresh to the two Firebase services.
 */
package mobi.cyralix.jukestarhost;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.CheckBox;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;

import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.service.CyralixFirebaseInstanceIDService;
import mobi.cyralix.jukestarhost.service.CyralixFirebaseMessagingService;
import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Party labs and push messages. */
@RunWith(RobolectricTestRunner.class)
public class LabsAndPushTest {
    private StandInServer server;
    private CyralixHostApp app;

    @After
    public void tearDown() {
        // Services started during a test are stopped so none carries into the next test.
        Stage.stopServices();
    }

    @Before
    public void setUp() {
        server = Stage.servers();
        app = (CyralixHostApp) RuntimeEnvironment.getApplication();
        // Party 101 starts with explicit songs banned (rule noExplicit), one banned artist and the
        // veto of the playing song off (0). Each test's checkbox expectations start from this.
        Store.Party party = server.store().party(101);
        party.request_rules = "noExplicit";
        party.request_rules_ban_artists = "Gravel Choir";
        party.allow_veto_playing_song = 0;
        Stage.logIn(app);
        // Labs work on the active party, so 101 must be chosen after the login has loaded the
        // host's parties.
        app.middlewareMgr.setActiveParty(101);
    }

    /** Opens party labs for the active party and lets its first second of setup pass. */
    private PartyLabsActivity open() {
        PartyLabsActivity labs = Stage.start(PartyLabsActivity.class);
        Stage.run(1100);
        return labs;
    }

    private static CheckBox box(PartyLabsActivity labs, int id) {
        return (CheckBox) labs.findViewById(id);
    }

    /**
     * Clicks the given button on the newest dialog, then idles so the click handler and anything
     * it posts have run before the caller asserts.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Stage.idle();
    }

    @Test
    public void theRulesAreShownChangedAndSavedToTheServer() {
        PartyLabsActivity labs = open();
        // Rule noExplicit shows as a checked ban box, and veto value 0 shows as unchecked.
        assertTrue(box(labs, R.id.chkBanExplicit).isChecked());
        assertFalse(box(labs, R.id.chkVetoPlaying).isChecked());
        assertFalse(box(labs, R.id.chkSuggestionsOnly).isChecked());
        TextInputLayout artists = (TextInputLayout) labs.findViewById(R.id.editBannedArtists);
        assertEquals("Gravel Choir", artists.getEditText().getText().toString());

        box(labs, R.id.chkBanExplicit).setChecked(false);
        box(labs, R.id.chkVetoPlaying).setChecked(true);
        artists.getEditText().setText("Gravel Choir, Velvet Static");
        labs.findViewById(R.id.btnUpdate).performClick();
        Stage.until(labs::isFinishing);

        Store.Party party = server.store().party(101);
        // Unticking the explicit ban is saved as an empty rules string, and the ticked veto is
        // saved as 1.
        assertEquals("", party.request_rules);
        assertEquals("Gravel Choir, Velvet Static", party.request_rules_ban_artists);
        assertEquals(Integer.valueOf(1), party.allow_veto_playing_song);
        // The current party is refreshed from the server asynchronously after saving, so the test
        // waits for the veto to show there before checking the other rules.
        Stage.until(() -> PartyManager.getInstance().getCurrentParty().getAllowVetoPlayingSong());
        assertEquals("Gravel Choir, Velvet Static", PartyManager.getInstance().getCurrentParty().getRequestRulesBannedArtists());
        assertFalse(PartyManager.getInstance().getCurrentParty().getRequestRulesBanExplicit());
    }

    @Test
    public void suggestionsOnlyNeedsEnoughSuggestionsAndAConfirmation() {
        PartyLabsActivity labs = open();
        // Without enough suggestions the check is refused at once: the box reads unchecked again
        // and a dialog explains why.
        box(labs, R.id.chkSuggestionsOnly).setChecked(true);
        assertFalse(box(labs, R.id.chkSuggestionsOnly).isChecked());
        assertEquals(app.getString(R.string.dialog_labs_not_enough_suggestions_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // A premium token and a playlist of 130 processed tracks provide enough suggestions, so
        // the next check asks for confirmation instead of refusing.
        app.spotifyWebMgr.updateAccessToken("premium-access-token");
        Stage.until(() -> app.spotifyWebMgr.spotifyUser != null);
        app.spotifyWebMgr.retrievePlaylistData(app, "favmix", 0);
        Stage.until(() -> app.spotifyWebMgr.processedPlaylistTracks.size() == 130);
        box(labs, R.id.chkSuggestionsOnly).setChecked(true);
        assertEquals(app.getString(R.string.dialog_labs_certain_events_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Declining the confirmation leaves suggestions-only unchecked.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(box(labs, R.id.chkSuggestionsOnly).isChecked());
    }

    @Test
    public void turningVetoOffAsksAndNoTurnsItBackOn() {
        // The veto is switched on at the server and the parties are fetched again, so the screen
        // opens with the box checked.
        server.store().party(101).allow_veto_playing_song = 1;
        app.middlewareMgr.mwGetHostsParties(false, app);
        Stage.until(() -> PartyManager.getInstance().getCurrentParty().getAllowVetoPlayingSong());
        PartyLabsActivity labs = open();
        box(labs, R.id.chkVetoPlaying).setChecked(false);
        // Unchecking asks first, and answering no puts the check back.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(box(labs, R.id.chkVetoPlaying).isChecked());
    }

    @Test
    public void backWithoutChangesClosesWithChangesAsksToSave() {
        PartyLabsActivity unchanged = open();
        // Without changes, back closes at once with no dialog.
        unchanged.onBackPressed();
        assertTrue(unchanged.isFinishing());

        PartyLabsActivity labs = open();
        box(labs, R.id.chkBanExplicit).setChecked(false);
        labs.onBackPressed();
        // Declining to save closes the screen and leaves the server's rules as seeded.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(labs.isFinishing());
        assertEquals("noExplicit", server.store().party(101).request_rules);

        PartyLabsActivity again = open();
        box(again, R.id.chkBanExplicit).setChecked(false);
        again.onBackPressed();
        // Agreeing to save sends the change, and the screen closes once the server has answered.
        answer(AlertDialog.BUTTON_POSITIVE);
        Stage.until(again::isFinishing);
        assertEquals("", server.store().party(101).request_rules);
    }

    @Test
    public void aChangeKeptThroughARotationStillAsksToSave() {
        // A controller is kept so the screen can be recreated as on a rotation. A null intent is
        // enough because labs read the active party.
        ActivityController<PartyLabsActivity> screen = Stage.controller(PartyLabsActivity.class, null);
        Stage.idle();
        box(screen.get(), R.id.chkBanExplicit).setChecked(false);
        screen.recreate();
        Stage.idle();
        screen.get().onBackPressed();
        // The unticked box survives recreation and still counts as a change, so back asks to save
        // instead of closing.
        assertFalse(screen.get().isFinishing());
        assertEquals(app.getString(R.string.dialog_save_party_labs_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aPartyWithoutRulesOrAVetoSettingShowsThemOff() {
        Store.Party party = server.store().party(101);
        // Null rules, banned artists and veto must show as off and empty, not fail.
        party.request_rules = null;
        party.request_rules_ban_artists = null;
        party.allow_veto_playing_song = null;
        app.middlewareMgr.mwGetHostsParties(false, app);
        // Waits until the refetched list holds party 101 with its veto now null, so the screen
        // opens on the null values.
        Stage.until(() -> app.middlewareMgr.hostDetails.parties.stream().anyMatch(p -> p.getId().equals(101) && p.allow_veto_playing_song == null));
        PartyLabsActivity labs = open();
        assertFalse(box(labs, R.id.chkBanExplicit).isChecked());
        assertFalse(box(labs, R.id.chkVetoPlaying).isChecked());
        assertEquals("", ((TextInputLayout) labs.findViewById(R.id.editBannedArtists)).getEditText().getText().toString());
    }

    @Test
    public void aFailedSaveKeepsTheScreenOpen() {
        PartyLabsActivity labs = open();
        // Changing the host's key on the server makes the saved key stale, so the update is
        // refused.
        server.store().host("dj@example.com").api_key = "rotated-key";
        box(labs, R.id.chkBanExplicit).setChecked(false);
        labs.findViewById(R.id.btnUpdate).performClick();
        // The progress bar hiding marks the end of the request. The screen must still be open and
        // the rules unchanged.
        Stage.until(() -> labs.findViewById(R.id.progressBar).getVisibility() == View.INVISIBLE);
        assertFalse(labs.isFinishing());
        assertEquals("noExplicit", server.store().party(101).request_rules);
    }

    @Test
    public void aPushMessageIsShownAsANotificationAndATokenRefreshIsHandled() {
        CyralixFirebaseMessagingService messaging = Robolectric.buildService(CyralixFirebaseMessagingService.class).create().get();
        // A message with a title and body must produce exactly one notification carrying both.
        messaging.onMessageReceived(new RemoteMessage("cyralix", Collections.<String, String>emptyMap(), "Party tonight", "Doors open at 9"));
        Stage.idle();
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Party tonight", shadowOf(shown.get(0)).getContentTitle().toString());
        assertEquals("Doors open at 9", shadowOf(shown.get(0)).getContentText().toString());

        // The refresh only has to complete without throwing; no result is asserted.
        Robolectric.buildService(CyralixFirebaseInstanceIDService.class).create().get().onTokenRefresh();
    }
}
