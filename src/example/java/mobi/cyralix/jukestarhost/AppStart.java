/*
 * Drives the app's start inside Robolectric and prints which screen the splash opened. It points
 * both middleware paths at the local server from StandInServer.get(), then builds and sets up
 * SplashscreenActivity. It advances the main looper's clock step by step so the splash timer can
 * fire, then reads the next started activity from the splash's shadow.
 */
package mobi.cyralix.jukestarhost;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric: starts the stand-in servers on 127.0.0.1, points the app at
 * them, launches the launcher activity, lets the splash timer run and prints the screen it opened.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws InterruptedException {
        StandInServer server = StandInServer.get();
        // Set before the activity is built, so any call made during setup already goes to the
        // local server.
        ApiConsts.BASE_PATH = server.middlewareUrl();
        ApiConsts.BASE_HTTPS_PATH = server.middlewareUrl();
        System.out.println("Stand-in middleware at " + server.middlewareUrl());

        SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
        // 35 steps of 100 ms move the paused main looper 3.5 seconds. The short real sleep gives
        // background threads a moment to post their results between steps.
        for (int ms = 0; ms < 3500; ms += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash screen opened: " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }
}
