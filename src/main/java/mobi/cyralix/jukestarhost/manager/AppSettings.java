/*
 * Gives one shared point for app flags. Values are read from the CyralixHostApp.PREFS_NAME
 * preferences and from the matching fields on the application object. triggerRateApp lives only in
 * memory, while firstSongPlayed is written to both, though it is read back from memory.
 */
package mobi.cyralix.jukestarhost.manager;

import android.content.Context;
import android.content.SharedPreferences;

import mobi.cyralix.jukestarhost.CyralixHostApp;

/**
 * The app's settings and flags: CyralixPrefsFile and the matching fields of CyralixHostApp.
 */
public class AppSettings {
    private static AppSettings instance;

    /**
     * Holds no state of its own; every method reads the application context afresh.
     */
    public static AppSettings getInstance() {
        if (instance == null) instance = new AppSettings();
        return instance;
    }

    private CyralixHostApp app() {
        return (CyralixHostApp) CyralixHostApp.getAppContext();
    }

    private SharedPreferences prefs() {
        return app().getSharedPreferences(CyralixHostApp.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean hasRatedApp() {
        return prefs().getBoolean("rateDontShowAgain", false);
    }

    /**
     * true makes the party list show the rate dialog when it next opens.
     */
    public void setShouldAskRating(boolean shouldAsk) {
        // Kept in memory only, so the request is lost when the process ends.
        app().triggerRateApp = shouldAsk;
    }

    public boolean isFirstSongPlayed() {
        return app().firstSongPlayed;
    }

    public void setFirstSongPlayed(boolean played) {
        app().firstSongPlayed = played;
        // commit writes at once, keeping the field and the stored value the same.
        prefs().edit().putBoolean("firstSongPlayed", played).commit();
    }

    public String getString(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }
}
