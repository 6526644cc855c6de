// Stand-in for Google Analytics' GoogleAnalytics entry point: hands out trackers; activity
// reporting is a no-op because there is no analytics service to report to here.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** Tracker configured from an XML resource; the configuration is not read here. */
    public Tracker newTracker(int configResId) {
        // Returns a new Tracker without reading the resource, whereas the real library configures
        // the tracker from that XML.
        return new Tracker();
    }

    /** Tracker for a property id. */
    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }

    public void enableAutoActivityReports(Application application) {
    }

    public void reportActivityStart(Activity activity) {
    }

    public void reportActivityStop(Activity activity) {
    }
}
