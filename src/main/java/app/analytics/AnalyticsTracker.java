/*
 * Joins an event's category, action and label with slashes into one line and writes it to the app
 * log under the tag Analytics.
 */
package app.analytics;

import android.content.Context;

import app.chart.AppLogger;

/** Records what the user opens. No analytics service is here: events go to the log. */
public class AnalyticsTracker {
    public static void logEvent(Context context, String category, String action, String label) {
        AppLogger.info("Analytics", category + "/" + action + "/" + label);
    }
}
