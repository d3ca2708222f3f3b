/* Stand-in for the Google Analytics Tracker (analytics service, not rebuilt here): accepts the calls and does nothing. */
package com.google.android.gms.analytics;

public class Tracker {

    Tracker() {
    }

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }
}
