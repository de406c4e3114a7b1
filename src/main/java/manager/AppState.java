/*
 * Counts resumed activities. Each resume adds one and each pause takes one away, so the app counts
 * as alive while the count is above zero.
 */
package manager;

/** Whether an activity of the app is in the foreground. */
public class AppState {
    private static int resumed;

    public static boolean isAppAlive() {
        return resumed > 0;
    }

    public static void onActivityResumed() {
        resumed++;
    }

    public static void onActivityPaused() {
        resumed--;
    }
}
