package app.core.resources.analytics;

import android.util.Log;

/**
 * STAND-IN for the usage analytics service (an outside service that this build cannot have).
 * Nothing is sent anywhere: while analytics is enabled (the GOOGLE_ANALYTICS setting), events
 * are only written to the local Android log.
 */
public final class AnalyticsTracker {

    private static final String TAG = "Analytics";
    private static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private volatile boolean enabled;

    private AnalyticsTracker() {
    }

    public static AnalyticsTracker instance() {
        return INSTANCE;
    }

    public void enableAnalytics() {
        enabled = true;
    }

    public void disableAnalytics() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void trackEvent(String event) {
        if (enabled) {
            Log.i(TAG, "event: " + event);
        }
    }
}
