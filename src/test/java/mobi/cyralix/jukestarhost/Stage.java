/*
 * Prepares each Robolectric test against StandInServer and drives the app's asynchronous work to
 * completion. servers() must run before any screen or service is built: it resets the server data,
 * drops leftover LocalBroadcastManager receivers, points the app's static endpoint fields at the
 * server and logs Spotify out. logIn and signInToSpotify go through the app's own managers and
 * block in until, which steps the shadowed main looper's clock while letting a little real time
 * pass so results from network threads can be posted. service() records every ServiceController in
 * a static list that only stopServices empties, so a test's @After has to call it.
 */
package mobi.cyralix.jukestarhost;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kaaes.spotify.webapi.android.SpotifyApi;
import mobi.cyralix.jukestarhost.manager.SpotifyAuthManager;
import mobi.cyralix.jukestarhost.service.CyralixService;
import mobi.cyralix.jukestarhost.utils.SpotifyTokenSwap;
import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: points the app at the stand-in servers and runs the main looper while the app's
 * network callbacks and timers come in.
 */
final class Stage {
    private Stage() {}

    /** The stand-in servers, reset to their seed, with the app's settings pointed at them. */
    static StandInServer servers() {
        StandInServer server = StandInServer.get();
        // Resetting first returns the server data to its seed, so changes an earlier test made to
        // parties or tokens are gone before this test starts.
        server.reset();
        forgetLocalReceivers();
        // Both the plain and the HTTPS base paths get the same middleware URL, so either one the
        // app picks reaches the server.
        ApiConsts.BASE_PATH = server.middlewareUrl();
        ApiConsts.BASE_HTTPS_PATH = server.middlewareUrl();
        SpotifyApi.SPOTIFY_WEB_API_ENDPOINT = server.webApiUrl();
        // The base is the swap URL with every "swap.php" cut out. For example, a URL ending in
        // /spotify/swap.php becomes one ending in /spotify/.
        SpotifyTokenSwap.BASE_URL = server.tokenSwapUrl().replace("swap.php", "");
        // The auth manager is a singleton that outlives the test, so a session left by an earlier
        // test would otherwise still count here.
        SpotifyAuthManager.getInstance().logout();
        return server;
    }

    /**
     * LocalBroadcastManager is a support-library singleton that outlives Robolectric's per-test
     * application, so the screens and services of earlier tests would still hear this test's
     * broadcasts.
     */
    private static void forgetLocalReceivers() {
        try {
            // Setting the static field to null makes the next getInstance call build a fresh
            // manager with no receivers. If the field cannot be found or set, the helper throws
            // rather than letting tests share receivers.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs the seeded host in through the app's middleware manager. */
    static void logIn(CyralixHostApp app) {
        app.middlewareMgr.mwHostLogin("dj@example.com", "secret1", app);
        until(() -> app.middlewareMgr.getConnectionStatus() == "LoggedIn");
    }

    /** Gives the app the seeded premium user's Spotify session. */
    static void signInToSpotify() {
        SpotifyAuthManager session = SpotifyAuthManager.getInstance();
        // The completion callback is ignored; the wait below polls hasValidSession instead.
        session.loginWithTokens("premium-access-token", "premium-refresh-token", ok -> { });
        until(session::hasValidSession);
    }

    /** Advances the main looper's clock in small steps until the condition holds (at most 10 s real time). */
    static void until(BooleanSupplier condition) {
        // The deadline is measured in wall-clock time because the looper's clock is advanced
        // artificially and never runs out on its own.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Each pass moves the looper clock 100 ms and runs whatever became due; the 5 ms sleep
            // gives network threads time to post their results. A 2 s app timer therefore fires
            // after 20 passes, which is only about 100 ms of real sleep.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // A final idle runs whatever the last step posted for the current time, so the test sees
        // the condition's follow-up work done.
        shadowOf(getMainLooper()).idle();
    }

    /** Lets the app run for the given time on the main looper's clock, serving callbacks as they come. */
    static void run(long millis) {
        // Time advances in whole 100 ms steps and rounds up. For example, run(250) loops at t=0,
        // 100 and 200, which is 300 ms of looper time.
        for (long t = 0; t < millis; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Destroys the services a test created, so their receivers hear no later test. */
    static void stopServices() {
        for (ServiceController<CyralixService> controller : services) controller.destroy();
        services.clear();
    }

    /** Waits in real time, as a person does between taps (the app's flood check counts real time). */
    static void pause(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }

    /** Runs what is due on the main looper now (dialog button clicks, posted callbacks). */
    static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** The app's preferences file. */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(CyralixHostApp.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** The text a screen's TextView shows. */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next activity the given one started, or null. */
    static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The list is static, so it spans tests in the same JVM until stopServices clears it.
     */
    private static final List<ServiceController<CyralixService>> services = new ArrayList<>();

    /** Creates the playback service and hands its binder to the screens that bind it. */
    static CyralixService service() {
        ServiceController<CyralixService> controller = Robolectric.buildService(CyralixService.class).create();
        services.add(controller);
        CyralixService service = controller.get();
        // Robolectric answers every later bindService for this component with this binder, so
        // screens that bind get this same service instead of building another.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CyralixService.class), service.onBind(null));
        return service;
    }

    static <T extends Activity> T start(Class<T> type) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so it
        // is returned fully shown.
        return Robolectric.buildActivity(type).setup().get();
    }

    static <T extends Activity> ActivityController<T> controller(Class<T> type, Intent intent) {
        // The intent may be null, as the party screen uses it. The lifecycle is the same as in
        // start, but the controller is returned so a test can pause and resume the activity.
        return Robolectric.buildActivity(type, intent).setup();
    }
}
