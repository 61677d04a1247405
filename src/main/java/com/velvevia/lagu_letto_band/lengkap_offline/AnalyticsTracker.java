package com.velvevia.lagu_letto_band.lengkap_offline;

import android.util.Log;

/**
 * Stand-in for the analytics service, which is not in the source: it writes each event to the
 * log under the tag AnalyticsTracker.
 */
final class AnalyticsTracker {
    private AnalyticsTracker() {
    }

    static void trackEvent(final String category, final String action, final String label) {
        Log.i("AnalyticsTracker", category + " " + action + (label != null ? " " + label : ""));
    }
}
