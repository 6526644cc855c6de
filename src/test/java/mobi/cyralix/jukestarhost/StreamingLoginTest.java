/*
 * These Robolectric tests check Spotify sign-in as the playback service triggers it. Each test
 * resets the servers through Stage, logs the seeded host into the middleware and makes party 101
 * active. It then creates CyralixService, which, lacking a Spotify token, starts
 * StreamingLoginActivity with autoProceed and a returnToParty post action. The sign-in result is
 * injected through onActivityResult as an AuthenticationResponse carrying a code that the server
 * accepts ("code-premium", "code-free") or refuses. Tests then step the main looper until the
 * activity finishes, a dialog appears or server state changes. tearDown destroys the created
 * services so their receivers hear no later test.
 */
package mobi.cyralix.jukestarhost;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.spotify.sdk.android.authentication.AuthenticationResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import mobi.cyralix.jukestarhost.manager.PartyManager;
import mobi.cyralix.jukestarhost.manager.PlaybackManager;
import mobi.cyralix.jukestarhost.manager.SpotifyAuthManager;
import mobi.cyralix.jukestarhost.service.CyralixService;
import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Spotify sign-in, started by the playback service. */
@RunWith(RobolectricTestRunner.class)
public class StreamingLoginTest {
    private StandInServer server;
    private CyralixHostApp app;
    private SpotifyAuthManager session;
    private CyralixService service;

    @After
    public void tearDown() {
        // Without this, receivers of this test's service would still react to broadcasts in later
        // tests.
        Stage.stopServices();
    }

    @Before
    public void setUp() {
        // Stage.servers must come first so the endpoints and the Spotify session are reset before
        // the middleware login below.
        server = Stage.servers();
        app = (CyralixHostApp) RuntimeEnvironment.getApplication();
        Stage.logIn(app);
        // Party 101 is the one the tests read back from server.store().
        app.middlewareMgr.setActiveParty(101);
        session = SpotifyAuthManager.getInstance();
    }

    /** The service without a Spotify token opens the sign-in screen, which returns to the party. */
    private StreamingLoginActivity openedByTheService() {
        service = Stage.service();
        // The service's start request is read from the application's shadow, where Robolectric
        // records it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(StreamingLoginActivity.class, shadowOf(intent).getIntentClass());
        assertTrue(intent.getBooleanExtra("autoProceed", false));
        assertEquals("returnToParty", intent.getBundleExtra("postAction").getString("action"));
        // The activity is built from that same intent, so its autoProceed and postAction extras
        // drive it as they would in the app.
        return Stage.controller(StreamingLoginActivity.class, intent).get();
    }

    private void signIn(StreamingLoginActivity login, String code) {
        login.findViewById(R.id.btnLogin).performClick();
        // The login click does not bring back a result here, so the result is injected directly.
        // It uses request code 1337 and RESULT_OK, with a CODE response holding the given code.
        shadowOf(login).callOnActivityResult(1337, Activity.RESULT_OK,
                AuthenticationResponse.toIntent(AuthenticationResponse.Type.CODE, code, null));
    }

    @Test
    public void aPremiumSignInSwapsTheCodeShowsTheUserAndReturnsToTheParty() {
        StreamingLoginActivity login = openedByTheService();
        assertEquals(app.getString(R.string.text_spotify_status_default), Stage.text(login, R.id.sourceStatus));
        signIn(login, "code-premium");
        // Success with the returnToParty action makes the activity finish itself, so finishing
        // marks the end of the whole sign-in.
        Stage.until(login::isFinishing);

        assertTrue(session.hasValidSession());
        assertTrue(session.isPremium());
        assertEquals("dj-premium", Stage.text(login, R.id.sourceUsername));
        assertEquals(app.getString(R.string.text_spotify_status_connected), Stage.text(login, R.id.sourceStatus));
        assertTrue(login.findViewById(R.id.btnNext).isEnabled());
        // The Web API client got the token too, so the host's playlists load.
        Stage.until(() -> app.spotifyWebMgr.spotifyUserPlaylists != null);
    }

    @Test
    public void afterThatSignInThePartyScreenPlaysTheServersSongAndHasTheFavourites() {
        Store.Party stored = server.store().party(101);
        // The first queued song is moved to current, so the server reports a song that is playing.
        stored.current = stored.queue.remove(0);
        StreamingLoginActivity login = openedByTheService();
        ActivityController<PartyActivity> party = Stage.controller(PartyActivity.class, null);
        // The party screen loads the current track and is then paused, so it sits in the
        // background while the sign-in completes. On resume it has to pick up the new session.
        Stage.until(() -> PartyManager.getInstance().getCurrentTrack() != null);
        party.pause();
        signIn(login, "code-premium");
        Stage.until(login::isFinishing);

        party.resume();
        // Play is pressed only after the seeded favourites are fully processed, which is 130
        // tracks.
        Stage.until(() -> app.spotifyWebMgr.processedPlaylistTracks.size() == 130);
        shadowOf(party.get()).clickMenuItem(R.id.action_play);
        Stage.idle();
        // The player must be on exactly the server's current song, compared by its Spotify track
        // URI.
        assertEquals(stored.current.details.externalLinks.trackURI, service.spotifyPlayer.getMetadata().currentTrack.uri);
    }

    @Test
    public void backingOutOfThatSignInThePartyStillEnds() {
        // Backing out leaves the service with no Spotify session at all.
        openedByTheService().onBackPressed();
        PartyActivity party = Stage.start(PartyActivity.class);
        // Play without a player stays stopped and asks for the sign-in again.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(party).clickMenuItem(R.id.action_play);
        Stage.idle();
        assertEquals(PlaybackManager.PlaybackState.STOPPED, PlaybackManager.getInstance().getState());
        assertEquals(StreamingLoginActivity.class, shadowOf(shadowOf(app).getNextStartedActivity()).getIntentClass());
        shadowOf(party).clickMenuItem(R.id.action_end_party);
        Stage.until(party::isFinishing);
        assertEquals(PartyListActivity.class, shadowOf(Stage.next(party)).getIntentClass());
        // The party only counts as ended once the server's stored status for party 101 becomes 1.
        Stage.until(() -> server.store().party(101).status == 1);
    }

    @Test
    public void aFreeAccountGetsTheNotPremiumDialogAndNoNext() {
        StreamingLoginActivity login = openedByTheService();
        signIn(login, "code-free");
        // The dialog appears only after the swap has answered, so the test waits for it rather
        // than idling once.
        Stage.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_spotify_failed_not_premium_title), shadowOf(dialog).getTitle().toString());
        assertFalse(login.isFinishing());
        assertFalse(login.findViewById(R.id.btnNext).isEnabled());
        assertEquals(app.getString(R.string.text_spotify_status_connected_not_premium), Stage.text(login, R.id.sourceStatus));
    }

    @Test
    public void aFailedSignInShowsTheErrorAndLogoutClearsTheSession() {
        StreamingLoginActivity login = openedByTheService();
        // An ERROR response carries no code, only the error text, so the failure comes from the
        // auth result itself and no swap is involved.
        shadowOf(login).callOnActivityResult(1337, Activity.RESULT_OK,
                AuthenticationResponse.toIntent(AuthenticationResponse.Type.ERROR, null, "access_denied"));
        Stage.idle();
        assertEquals(app.getString(R.string.dialog_spotify_login_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A code the swap refuses is shown the same way.
        signIn(login, "code-unknown");
        // A hidden progress bar marks that the swap's refusal has been handled.
        Stage.until(() -> login.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        assertEquals(app.getString(R.string.text_spotify_status_login_failed), Stage.text(login, R.id.sourceStatus));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Invalid authorization code"));

        // A valid code after two failures must still succeed, which shows the failures left no
        // blocking state behind. Logout then has a live session to clear.
        signIn(login, "code-premium");
        Stage.until(login::isFinishing);
        login.findViewById(R.id.btnLogout).performClick();
        assertFalse(session.hasValidSession());
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnLogin).getVisibility());
        assertEquals(app.getString(R.string.text_spotify_status_logged_out), Stage.text(login, R.id.sourceStatus));
    }

    @Test
    public void anExpiredTokenIsRefreshedThroughTheSwap() {
        // The tokens are in place before the service is created, so it has a session and does not
        // start the sign-in screen.
        Stage.signInToSpotify();
        CyralixService service = Stage.service();
        // A one-element array lets the lambda record the result.
        boolean[] refreshed = {false};
        service.refreshAccessToken(ok -> refreshed[0] = ok);
        Stage.until(() -> refreshed[0]);
        // A refreshed token replaces the seeded one and must be one the server has issued.
        assertNotEquals("premium-access-token", session.getAccessToken());
        assertTrue(server.store().accessTokens.containsKey(session.getAccessToken()));
    }

    @Test
    public void withoutARefreshTokenTheServiceGoesBackToSignIn() {
        // This session gets only an access token, with no refresh token.
        session.loginWithAccessToken("premium-access-token", result -> { });
        Stage.until(session::hasValidSession);
        CyralixService service = Stage.service();
        shadowOf(app).clearNextStartedActivities();
        // Starting from true shows that the callback really ran with false. The check follows the
        // call with no looper step, so the failure is reported synchronously.
        boolean[] outcome = {true};
        service.refreshAccessToken(ok -> outcome[0] = ok);
        assertFalse(outcome[0]);
        assertEquals(StreamingLoginActivity.class, shadowOf(shadowOf(app).getNextStartedActivity()).getIntentClass());
    }
}
