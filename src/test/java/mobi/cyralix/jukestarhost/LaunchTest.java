/*
 * Checks where the launcher leads under Robolectric, depending on preferences, stored host
 * details, network state and the version record on the server. launch starts the splash screen and
 * lets its timer and version check run, and openedBy reports which screen it started, if any.
 * Tests that depend on saved state write preferences first and call processPreviousState so the
 * application reads them again. Where a stored key is involved, they wait for the connection
 * status before launching.
 */
package mobi.cyralix.jukestarhost;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch, tutorial and resume, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private StandInServer server;
    private CyralixHostApp app;

    @Before
    public void setUp() {
        server = Stage.servers();
        app = (CyralixHostApp) RuntimeEnvironment.getApplication();
    }

    /** Starts the launcher and lets the splash timer and the version check run. */
    private SplashscreenActivity launch() {
        SplashscreenActivity splash = Stage.start(SplashscreenActivity.class);
        // 3500 ms of scheduler time covers the splash delay and the version check's reply before
        // anything is asserted.
        Stage.run(3500);
        return splash;
    }

    private Class<?> openedBy(SplashscreenActivity splash) {
        Intent next = Stage.next(splash);
        // Null means the splash screen started nothing, as in the dialog cases.
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    @Test
    public void firstLaunchGoesToTutorialAndRecordsTheLaunch() {
        SplashscreenActivity splash = launch();
        assertEquals(TutorialActivity.class, openedBy(splash));
        assertTrue(splash.isFinishing());
        // The first launch clears firstLaunch, so later launches are not treated as first ones.
        assertFalse(Stage.prefs().getBoolean("firstLaunch", true));
    }

    @Test
    public void tutorialDoneGoesOnToRegistrationOnceThenOnlyBack() {
        TutorialActivity tutorial = Stage.start(TutorialActivity.class);
        tutorial.findViewById(R.id.btnTutorialDone).performClick();
        // Finishing the tutorial records completion, and the first time it goes on to host
        // registration.
        assertTrue(Stage.prefs().getBoolean("tutorialComplete", false));
        assertEquals(HostRegisterActivity.class, shadowOf(Stage.next(tutorial)).getIntentClass());
        assertTrue(tutorial.isFinishing());

        // From a menu, once complete: back to the caller.
        TutorialActivity again = Stage.start(TutorialActivity.class);
        again.findViewById(R.id.btnTutorialDone).performClick();
        assertNull(Stage.next(again));
        assertTrue(again.isFinishing());
    }

    @Test
    public void tutorialCompleteGoesToHostRegistration() {
        // Preferences are written before processPreviousState, because the application only reads
        // them then.
        Stage.prefs().edit().putBoolean("tutorialComplete", true).commit();
        app.processPreviousState();
        assertEquals(HostRegisterActivity.class, openedBy(launch()));
    }

    @Test
    public void storedHostIsResumedToThePartyList() {
        Stage.prefs().edit().putString("hostName", "DJ Test").putString("hostEmail", "dj@example.com")
                .putString("hostAPIKey", "apikey-dj-test-0001").commit();
        app.processPreviousState();
        // With a stored name, email and valid key, the host is logged in from preferences. That
        // loads three parties, which sends the launcher to the party list.
        Stage.until(() -> app.middlewareMgr.getConnectionStatus() == "LoggedIn");
        assertEquals(3, app.middlewareMgr.hostDetails.parties.size());
        assertEquals(PartyListActivity.class, openedBy(launch()));
    }

    @Test
    public void storedHostWithoutPartiesGoesToPartyRegistration() {
        // A newly added host has no parties, so a resumed login leads to party registration.
        Store.Host host = server.store().addHost("New Host", "new@example.com", "pw12345");
        Stage.prefs().edit().putString("hostName", host.name).putString("hostAPIKey", host.api_key).commit();
        app.processPreviousState();
        Stage.until(() -> app.middlewareMgr.getConnectionStatus() == "LoggedIn");
        assertEquals(PartyRegisterActivity.class, openedBy(launch()));
    }

    @Test
    public void storedHostWithAnExpiredKeyIsLoggedOut() {
        // The server does not know this key, so the resume ends LoggedOut.
        Stage.prefs().edit().putString("hostName", "DJ Test").putString("hostAPIKey", "no-such-key").commit();
        app.processPreviousState();
        Stage.until(() -> app.middlewareMgr.getConnectionStatus() == "LoggedOut");
        // The flag is set both in preferences and on the application field, because
        // processPreviousState has already run. Launch then skips the tutorial and goes to
        // registration.
        Stage.prefs().edit().putBoolean("tutorialComplete", true).commit();
        app.tutorialComplete = true;
        assertEquals(HostRegisterActivity.class, openedBy(launch()));
    }

    @Test
    public void noNetworkOffersRetryOrQuitAndGoesNowhere() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes the launcher show the retry-or-quit dialog instead of
        // navigating.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashscreenActivity splash = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_no_internet_title), shadowOf(dialog).getTitle().toString());
        assertNull(openedBy(splash));

        // The negative button quits: it sends the user to the home screen and finishes the splash
        // screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Stage.idle();
        Intent home = Stage.next(splash);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void belowTheMinimumVersionForcesAnUpgrade() {
        Store.Version v = server.store().versions.get(0);
        // A minimum and current version of 2 with force_update set put the app below the minimum,
        // so a blocking upgrade dialog appears and the optional-update toast does not.
        v.minimum_version = "2";
        v.current_version = "2";
        v.force_update = 1;
        SplashscreenActivity splash = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.dialog_force_upgrade_title), shadowOf(dialog).getTitle().toString());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(openedBy(splash));

        // Upgrading opens the store listing through the market: scheme.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stage.idle();
        assertEquals("market://details?id=mobi.cyralix.jukestarhost", Stage.next(splash).getDataString());
    }

    @Test
    public void aNewerOptionalVersionShowsTheToastAndGoesOn() {
        // Only a newer current version, with the minimum unchanged, gives the toast and lets the
        // launch go on to the tutorial.
        server.store().versions.get(0).current_version = "2";
        SplashscreenActivity splash = launch();
        assertEquals(app.getString(R.string.error_new_version_available), ShadowToast.getTextOfLatestToast());
        assertEquals(TutorialActivity.class, openedBy(splash));
    }
}
