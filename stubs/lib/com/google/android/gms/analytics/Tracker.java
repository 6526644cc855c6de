// Stand-in for Google Analytics' Tracker: accepts hits and drops them, there is no analytics
// service to send them to here.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /**
     * Drops the hit, whereas the real Tracker sends it to Google Analytics.
     */
    public void send(Map<String, String> params) {
    }
}
