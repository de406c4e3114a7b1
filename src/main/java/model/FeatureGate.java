/*
 * A single eagerly created instance holds two flags that start false. Callers reach them through
 * getInstance, and clearPending resets the pending flag.
 */
package model;

/**
 * App-wide switches: whether swipe gestures replace taps on the reading rows (off by default), and
 * whether a data change is pending for the readings screen.
 */
public class FeatureGate {
    private static final FeatureGate instance = new FeatureGate();
    private boolean enabled;
    private boolean pending;

    public static FeatureGate getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean hasPending() {
        return pending;
    }

    public void clearPending() {
        pending = false;
    }
}
