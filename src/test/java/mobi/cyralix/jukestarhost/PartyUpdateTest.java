/*
 * Drives the party update screen under Robolectric: setUp logs in, makes party 101 active, starts
 * the service with a token and blocks until all 56 host playlists are loaded, then each test opens
 * the update screen through the party screen's menu. Results are read back from the server store's
 * party 101 and from app.spotifyWebMgr. Its processedPlaylistTracks list is shared by the party
 * and update screens, so openUpdate drains it between loads. Stage.stopServices runs after every
 * test so no service carries over into the next.
 */
package mobi.cyralix.jukestarhost;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Party update, from the party screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class PartyUpdateTest {
    private StandInServer server;
    private CyralixHostApp app;
    /**
     * Set once an update screen has been opened in this test, so a second openUpdate first waits
     * out and drains that screen's favourites load before a new party screen starts its own.
     */
    private boolean updateLoading;
    /**
     * Kept so a test can pause and resume the party screen after the update screen closes and
     * check that the refreshed name shows.
     */
    private ActivityController<PartyActivity> partyScreen;

    @After
    public void tearDown() {
        Stage.stopServices();
    }

    @Before
    public void setUp() {
        // The server field set here is what stored() reads from in every assertion.
        server = Stage.servers();
        app = (CyralixHostApp) RuntimeEnvironment.getApplication();
        Stage.logIn(app);
        // Party 101 is the party every test reads back through stored().
        app.middlewareMgr.setActiveParty(101);
        Stage.service();
        app.spotifyWebMgr.updateAccessToken("premium-access-token");
        // Blocking here means the update screen's playlist spinner is always built from the full
        // list of 56.
        Stage.until(() -> app.spotifyWebMgr.spotifyUserPlaylists != null
                && app.spotifyWebMgr.spotifyUserPlaylists.items.size() == 56);
    }

    /** Opens the update screen through the party screen's menu. */
    private PartyUpdateActivity openUpdate() {
        // The party and update screens each load the favourites playlist (130 tracks). Each load ends
        // before the next begins, so the tracks a test sees are the update screen's.
        if (updateLoading) favouritesLoaded();
        // A new party screen on each call; the field is overwritten, so in tests that open twice
        // only the latest party screen is kept.
        partyScreen = Stage.controller(PartyActivity.class, null);
        PartyActivity party = partyScreen.get();
        // Clearing the list after the party screen's load resets the count to zero, so the update
        // screen's own load can be counted from zero.
        favouritesLoaded();
        updateLoading = true;
        shadowOf(party).clickMenuItem(R.id.action_update_party);
        // The menu click only queues an intent; the update screen is built from that same intent,
        // so whatever the party screen puts in it reaches the screen.
        Intent intent = Stage.next(party);
        assertEquals(PartyUpdateActivity.class, shadowOf(intent).getIntentClass());
        return Stage.controller(PartyUpdateActivity.class, intent).get();
    }

    private void favouritesLoaded() {
        // Matches exactly 130 tracks, the favourites playlist's size; a load of any other size
        // would never satisfy it.
        Stage.until(() -> app.spotifyWebMgr.processedPlaylistTracks.size() == 130);
        app.spotifyWebMgr.processedPlaylistTracks.clear();
    }

    private static Spinner spinner(PartyUpdateActivity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    private Store.Party stored() {
        return server.store().party(101);
    }

    @Test
    public void updateSendsTheDetailsAndTheChosenFavouritesAndCloses() throws Exception {
        PartyUpdateActivity update = openUpdate();
        assertEquals("Friday Night", ((EditText) update.findViewById(R.id.editName)).getText().toString());
        assertEquals("party1", ((EditText) update.findViewById(R.id.editPassword)).getText().toString());
        Spinner playlists = spinner(update, R.id.spinnerFavouritesPlaylist);
        assertEquals("Party Favourites", playlists.getSelectedItem());
        assertEquals("10 seconds", spinner(update, R.id.spinnerRadioSilencePeriod).getSelectedItem());
        // The prefilled playlist's 130 tracks finish loading before a different playlist is
        // chosen, so the next count starts clean.
        Stage.until(() -> app.spotifyWebMgr.processedPlaylistTracks.size() == 130);

        // Position 1 is the second playlist, which loads 12 tracks; the saved favourites must
        // later hold the same 12.
        playlists.setSelection(1);
        assertEquals("Chill Evening", playlists.getSelectedItem());
        Stage.until(() -> app.spotifyWebMgr.processedPlaylistTracks.size() == 12);
        // Position 4 is the last silence option, "60 seconds" in the sorted list checked by the
        // next test, which is why the store must end up with 60.
        spinner(update, R.id.spinnerRadioSilencePeriod).setSelection(4);
        Stage.idle();
        ((EditText) update.findViewById(R.id.editName)).setText("Friday Late");
        Stage.pause(600);
        update.findViewById(R.id.btnUpdate).performClick();
        Stage.until(update::isFinishing);
        // The favourites entry is awaited on its own after the screen finishes, as the finish
        // alone does not prove it has reached the store.
        Stage.until(() -> stored().data.get("favourites") != null);

        assertEquals("Friday Late", stored().party_name);
        assertEquals("chill", stored().favourites_playlist);
        assertEquals(Integer.valueOf(60), stored().radio_silence_period);
        // The stored favourites are a JSON string whose "favourites" array holds one object per
        // track of the chosen playlist: 12 here, each with its track URI under
        // details.externalLinks.
        JSONObject favourites = new JSONObject(stored().data.get("favourites"));
        assertEquals(12, favourites.getJSONArray("favourites").length());
        assertEquals("spotify:track:chillt001", favourites.getJSONArray("favourites").getJSONObject(0)
                .getJSONObject("details").getJSONObject("externalLinks").getString("trackURI"));
        assertEquals("Friday Late", app.middlewareMgr.getPartyName());
        // Back on the party screen, the new name shows.
        partyScreen.pause().resume();
        assertEquals("Friday Late", ((TextView) partyScreen.get().findViewById(R.id.txtPartyName)).getText().toString());
    }

    @Test
    public void silenceOptionsAreSortedByPeriodAndNoPlaylistClearsTheFavourites() {
        PartyUpdateActivity update = openUpdate();
        Spinner silence = spinner(update, R.id.spinnerRadioSilencePeriod);
        String[] expected = {"Never", "Immediate", "10 seconds", "30 seconds", "60 seconds"};
        // Options run from "Never" at position 0 to "60 seconds" at position 4, ordered by period
        // rather than by label.
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], silence.getItemAtPosition(i));
        Stage.until(() -> app.spotifyWebMgr.processedPlaylistTracks.size() == 130);

        // Position 0 is the entry for no playlist; choosing it empties the processed tracks
        // instead of loading any.
        spinner(update, R.id.spinnerFavouritesPlaylist).setSelection(0);
        Stage.idle();
        assertEquals(0, app.spotifyWebMgr.processedPlaylistTracks.size());
    }

    @Test
    public void backAsksToSaveNoClosesUnchangedYesSaves() {
        PartyUpdateActivity update = openUpdate();
        ((EditText) update.findViewById(R.id.editName)).setText("Changed");
        update.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer closes the screen without sending, so the store keeps the original
        // name.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Stage.idle();
        assertTrue(update.isFinishing());
        assertEquals("Friday Night", stored().party_name);

        // Opening again relies on updateLoading to drain the first screen's load before the new
        // party screen starts.
        PartyUpdateActivity again = openUpdate();
        ((EditText) again.findViewById(R.id.editName)).setText("Saved");
        again.onBackPressed();
        // The positive answer saves first, so the screen finishes only after the new name is in
        // the store.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stage.until(again::isFinishing);
        assertEquals("Saved", stored().party_name);
    }

    @Test
    public void aFailedUpdateKeepsTheScreenOpen() {
        PartyUpdateActivity update = openUpdate();
        // Changing the host's key in the server store makes the update request fail: after four
        // seconds the screen is still open, its progress bar hidden again and the name unchanged.
        server.store().host("dj@example.com").api_key = "rotated-key";
        update.findViewById(R.id.btnUpdate).performClick();
        Stage.run(4000);
        assertFalse(update.isFinishing());
        assertEquals(View.INVISIBLE, update.findViewById(R.id.progressBar).getVisibility());
        assertEquals("Friday Night", stored().party_name);
    }

    @Test
    public void missingPlaylistPagesOrProfileLeaveWhatHasLoaded() {
        // The second page of the host's playlists has not come.
        app.spotifyWebMgr.spotifyUserPlaylists.items.subList(50, 56).clear();
        PartyUpdateActivity update = openUpdate();
        assertEquals(51, spinner(update, R.id.spinnerFavouritesPlaylist).getCount());

        // A playlist asked for before the profile has come still finishes.
        Stage.until(() -> app.spotifyWebMgr.getPlaylistStatus().equals("Complete"));
        // With the profile and playlist list dropped after the first load completes, a direct
        // request for one playlist must still move its status away from "Downloading".
        app.spotifyWebMgr.spotifyUser = null;
        app.spotifyWebMgr.spotifyUserPlaylists = null;
        app.spotifyWebMgr.retrievePlaylistData(app, "favmix", 0);
        Stage.until(() -> !app.spotifyWebMgr.getPlaylistStatus().equals("Downloading"));
    }

    @Test
    public void theFirstTimeTourShowsOnce() {
        PartyUpdateActivity update = openUpdate();
        ViewGroup content = (ViewGroup) update.findViewById(android.R.id.content);
        int before = content.getChildCount();
        Stage.run(1000);
        // A second after opening, the tour has added exactly one view on top of the screen's
        // content.
        assertEquals(before + 1, content.getChildCount());
        content.getChildAt(before).performClick();
        Stage.run(500);
        // The first click keeps the overlay in place, moving to a next step rather than closing.
        assertEquals(before + 1, content.getChildCount());
        content.getChildAt(before).performClick();
        Stage.idle();
        // The second click removes the overlay, bringing the count back to what it was before.
        assertEquals(before, content.getChildCount());

        PartyUpdateActivity again = openUpdate();
        ViewGroup againContent = (ViewGroup) again.findViewById(android.R.id.content);
        Stage.run(1000);
        // A later opening shows no overlay, as the tour is remembered once it has been seen.
        assertEquals(before, againContent.getChildCount());
    }
}
