/*
 * Covers the party list, party registration and the party screen under Robolectric, for a host
 * logged in through the middleware manager in setUp. logIn also writes the host's name and key to
 * preferences, as a resumed start would find them, and list lays out a RecyclerView so its rows
 * can be clicked. Each test acts on a screen and then checks the server's store, the middleware
 * manager's state or the next intent. Waits cover the asynchronous replies, for example the party
 * screen's queue count moving from 3 to 2 after an overrule.
 */
package mobi.cyralix.jukestarhost;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.facebook.AccessToken;
import com.facebook.Profile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import mobi.cyralix.jukestarhost.api.model.Party;
import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Party list, party registration and the party screen (without playback). */
@RunWith(RobolectricTestRunner.class)
public class PartyTest {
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
        // Every test starts logged in as the seeded host, whose stored parties give two recent and
        // three in total.
        logIn("dj@example.com", "secret1");
        Stage.service();
    }

    private void logIn(String email, String password) {
        app.middlewareMgr.mwHostLogin(email, password, app);
        Stage.until(() -> app.middlewareMgr.getConnectionStatus() == "LoggedIn");
        // The name and key the manager now holds are saved to preferences, so screens and logout
        // see a normally stored host.
        Stage.prefs().edit()
                .putString("hostName", app.middlewareMgr.getHostUserName())
                .putString("hostAPIKey", app.middlewareMgr.getHostAPIKey()).commit();
    }

    private static RecyclerView list(Activity a, int id) {
        // Without measure and layout the RecyclerView has no child views, and
        // findViewHolderForAdapterPosition returns null. The 1000 by 3000 size leaves room for
        // every row.
        RecyclerView rv = (RecyclerView) a.findViewById(id);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 3000);
        return rv;
    }

    @Test
    public void partyListShowsRecentOrAllAndChoosingOpensTheParty() {
        PartyListActivity partyList = Stage.start(PartyListActivity.class);
        // By default the list shows only recent parties, two of the three.
        assertEquals(2, list(partyList, R.id.listRecycler).getAdapter().getItemCount());
        RoboMenuItem showAll = new RoboMenuItem(R.id.action_show_all_parties);
        partyList.onOptionsItemSelected(showAll);
        assertEquals(3, list(partyList, R.id.listRecycler).getAdapter().getItemCount());
        // The same menu item toggles back from all to recent.
        partyList.onOptionsItemSelected(showAll);
        RecyclerView recent = list(partyList, R.id.listRecycler);
        assertEquals(2, recent.getAdapter().getItemCount());

        // Choosing the first recent party loads it: 101 becomes the party ID, with its host token
        // and four queued songs.
        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        Stage.until(partyList::isFinishing);
        assertEquals(PartyActivity.class, shadowOf(Stage.next(partyList)).getIntentClass());
        assertEquals(Integer.valueOf(101), app.middlewareMgr.getPartyID());
        assertEquals("host-token-101", app.middlewareMgr.partyHostToken);
        assertEquals(4, app.middlewareMgr.queue.size());
    }

    @Test
    public void recentLeavesOutDisabledAndOldPartiesAndKeepsPermanentOnes() {
        // Of the four parties after this change, only Office Radio and the new Tonight count as
        // recent. The first stored party, now status 5, drops out.
        Store.Party old = server.store().parties.get(0);
        old.status = 5;
        server.store().addParty(server.store().host("dj@example.com"), "Tonight", "", "", "");
        app.middlewareMgr.mwGetHostsParties(false, app);
        Stage.until(() -> app.middlewareMgr.hostDetails.parties.size() == 4);
        List<?> recent = app.middlewareMgr.getHostPartiesRecent();
        assertEquals(2, recent.size());
        assertEquals("Office Radio", ((Party) recent.get(0)).getPartyName());
        assertEquals("Tonight", ((Party) recent.get(1)).getPartyName());
    }

    @Test
    public void logoutClearsTheStoredHostAndFacebook() {
        // A profile, a host with a party, and an access token set up a Facebook-signed-in host, so
        // logout has a token to clear.
        Profile.setCurrentProfile(new Profile("42", "F", null, "B", "Fb Host", null));
        Store.Host fb = server.store().addHost("Fb Host", "42@fb.id", "pw");
        server.store().addParty(fb, "Fb Party", "", "", "");
        logIn("42@fb.id", "pw");
        AccessToken.setCurrentAccessToken(new AccessToken("42"));

        PartyListActivity partyList = Stage.start(PartyListActivity.class);
        shadowOf(partyList).clickMenuItem(R.id.action_logout);
        assertEquals(HostRegisterActivity.class, shadowOf(Stage.next(partyList)).getIntentClass());
        assertTrue(partyList.isFinishing());
        // Logout clears the key from both preferences and the manager and signs out of Facebook.
        assertEquals("", Stage.prefs().getString("hostAPIKey", ""));
        assertNull(app.middlewareMgr.getHostAPIKey());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void rateDialogWhenTriggeredStoresEachAnswer() {
        // The flag makes the list screen show the rate dialog, and showing it clears the flag.
        app.triggerRateApp = true;
        PartyListActivity partyList = Stage.start(PartyListActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_rate_title), shadowOf(dialog).getTitle().toString());
        assertFalse(app.triggerRateApp);
        // The neutral answer records that the dialog was shown, without opting out.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Stage.idle();
        assertTrue(Stage.prefs().getBoolean("rateShown", false));
        assertFalse(Stage.prefs().getBoolean("rateDontShowAgain", true));

        app.triggerRateApp = true;
        partyList = Stage.start(PartyListActivity.class);
        // The positive answer opts out and opens the store listing through the market: scheme.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stage.idle();
        assertTrue(Stage.prefs().getBoolean("rateDontShowAgain", false));
        assertEquals("market://details?id=mobi.cyralix.jukestarhost", Stage.next(partyList).getDataString());

        // Without a store app the listing opens in the browser.
        Stage.prefs().edit().clear().commit();
        // Only the https listing gets a handler, and checkActivities(true) makes starting an
        // unresolved intent throw. The market: start therefore fails, and AppUtils.openPlayStore
        // falls back to the web address.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=mobi.cyralix.jukestarhost"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        shadowOf(app).checkActivities(true);
        app.triggerRateApp = true;
        partyList = Stage.start(PartyListActivity.class);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stage.idle();
        assertTrue(Stage.prefs().getBoolean("rateDontShowAgain", false));
        assertEquals(web.getDataString(), Stage.next(partyList).getDataString());
    }

    /**
     * The fragment is given time before the fields are filled. Registering must then finish the
     * screen and open the new party.
     */
    private PartyRegisterActivity registerParty(String name) {
        PartyRegisterActivity register = Stage.start(PartyRegisterActivity.class);
        Stage.idle();
        ((EditText) register.findViewById(R.id.editName)).setText(name);
        ((EditText) register.findViewById(R.id.editPassword)).setText("pw");
        register.findViewById(R.id.btnRegister).performClick();
        Stage.until(register::isFinishing);
        assertEquals(PartyActivity.class, shadowOf(Stage.next(register)).getIntentClass());
        return register;
    }

    @Test
    public void registeringAPartyWithTheDeviceLocationOpensIt() {
        // Granted permission and a simulated GPS fix give the registration coordinates, which the
        // server stores as the strings 48.85 and 2.35.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.85);
        here.setLongitude(2.35);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);

        registerParty("Rooftop");
        Store.Party party = server.store().party(app.middlewareMgr.getPartyID());
        assertEquals("Rooftop", party.party_name);
        assertEquals("48.85", party.lat);
        assertEquals("2.35", party.longitude);
        // The new party is opened at once with a queue of four songs.
        assertEquals(4, app.middlewareMgr.queue.size());
        assertTrue(Stage.prefs().getBoolean("firstPartyCreated", false));
    }

    @Test
    public void registeringAPartyWithoutALocationSendsEmptyCoordinates() {
        // Without location permission, registration still goes through and sends empty strings for
        // both coordinates.
        registerParty("Basement");
        Store.Party party = server.store().party(app.middlewareMgr.getPartyID());
        assertEquals("", party.lat);
        assertEquals("", party.longitude);
    }

    @Test
    public void partyRegistrationMenusOpenTheTutorialAndLogOut() {
        PartyRegisterActivity register = Stage.start(PartyRegisterActivity.class);
        shadowOf(register).clickMenuItem(R.id.action_tutorial);
        assertEquals(TutorialActivity.class, shadowOf(Stage.next(register)).getIntentClass());
        // Logout from registration goes back to host registration and clears the stored key.
        shadowOf(register).clickMenuItem(R.id.action_logout);
        assertEquals(HostRegisterActivity.class, shadowOf(Stage.next(register)).getIntentClass());
        assertEquals("", Stage.prefs().getString("hostAPIKey", ""));
    }

    @Test
    public void partyScreenShowsTheQueueAndAnOverruleReachesTheServer() {
        // Moving the first queued song to now-playing leaves three in the queue. The screen shows
        // that count once its fetch completes.
        server.store().party(101).current = server.store().party(101).queue.remove(0);
        // setActiveParty must succeed before the party screen starts, since that screen needs an
        // active party.
        assertTrue(app.middlewareMgr.setActiveParty(101));
        PartyActivity party = Stage.start(PartyActivity.class);
        Stage.until(() -> Stage.text(party, R.id.txtQueueCount).equals("3"));
        assertEquals("Friday Night", Stage.text(party, R.id.txtPartyName));
        assertEquals("DJ Test", Stage.text(party, R.id.txtPartyHostName));
        assertEquals("5", Stage.text(party, R.id.txtGuestCount));
        assertTrue(Stage.text(party, R.id.txtNowPlaying).endsWith("Neon Harbour"));

        RecyclerView queue = list(party, R.id.listQueue);
        assertEquals(3, queue.getAdapter().getItemCount());
        int overruled = app.middlewareMgr.queue.get(0).getSongID();
        // A long press overrules the song: it is taken out of the server's queue for party 101,
        // and the count drops from 3 to 2.
        queue.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Stage.until(() -> Stage.text(party, R.id.txtQueueCount).equals("2"));
        assertFalse(server.store().queue(101).contains(server.store().song(overruled)));
        assertEquals(2, list(party, R.id.listQueue).getAdapter().getItemCount());
    }

    @Test
    public void partyScreenWithoutAnActivePartyGoesBackToTheList() {
        // Built directly with no active party, the screen finishes during creation and returns to
        // the party list.
        PartyActivity party = Robolectric.buildActivity(PartyActivity.class).create().get();
        assertTrue(party.isFinishing());
        assertEquals(PartyListActivity.class, shadowOf(Stage.next(party)).getIntentClass());
    }
}
