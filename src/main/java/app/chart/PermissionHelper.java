/*
 * Wraps the platform's runtime permission check and request for the app's activity. getInstance
 * makes a new helper on every call, holding no state besides that activity.
 */
package app.chart;

import android.content.pm.PackageManager;

import com.soltetix.contour.MainActivity;

/** The platform's permission check and request, for the activity of the app. */
public class PermissionHelper {
    private final MainActivity activity;

    private PermissionHelper(MainActivity activity) {
        this.activity = activity;
    }

    public static PermissionHelper getInstance(MainActivity activity) {
        return new PermissionHelper(activity);
    }

    public boolean hasPermission(String permission) {
        // True only when the permission is granted; both a denied and a never-asked permission
        // give false.
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** The answer comes to the activity's onRequestPermissionsResult under requestCode. */
    public void requestPermission(MainActivity activity, int requestCode, String permission) {
        // Uses the activity passed to this method, not the one the helper was built with.
        activity.requestPermissions(new String[]{permission}, requestCode);
    }
}
