/*
 * Robolectric tests of the meal planner page, which MainActivity opens from its options menu as a
 * fragment tagged whisk that holds a WebView. setUp starts the activity, opens the planner and
 * idles the main looper, so each test begins with the page loaded. The tests then call the
 * WebView's client and chrome-client callbacks directly, as the browser engine would. They check
 * whether the fragment is still attached, what the file chooser's callback receives through the
 * chosen list, which activity or permission request was started, and how the loading overlay is
 * shown.
 */
package app.whisk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.it.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MealPlannerTest {
    private Application app;
    private MainActivity activity;
    /**
     * Every value the page's file chooser receives is added here, nulls included, so the size of
     * the list tells a null answer apart from no answer at all.
     */
    private final List<Uri[]> chosen = new ArrayList<>();
    private final ValueCallback<Uri[]> chooser = chosen::add;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.getInstance().init(app);
        // Both flags are committed before the activity is built, so they are already set when it
        // starts up.
        app.getSharedPreferences("settings", 0).edit().putBoolean("shealthAsked", true).putBoolean("introTourShown", true).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Selecting a RoboMenuItem with the planner's id opens the planner as the menu would, and
        // idling the looper lets the fragment and its WebView appear.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_meal_planner));
        ShadowLooper.idleMainLooper();
    }

    private WebView page() {
        // Looked up on each call because the WebView goes away when the planner closes, after
        // which this returns null.
        return activity.findViewById(R.id.whiskpage);
    }

    private Dialog chooseFile() {
        // Calls onShowFileChooser as the page would, with no FileChooserParams, and returns the
        // newest dialog. When the storage permission is denied, a permission request is made
        // instead, as the last-but-one test checks.
        shadowOf(page()).getWebChromeClient().onShowFileChooser(page(), chooser, null);
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void thePlannerLoadsTheConfiguredAddressAndALoadErrorReturnsToTheReadings() {
        // The planner starts by loading this configured address.
        assertEquals("https://mealplanner.example.com/contourauth", shadowOf(page()).getLastLoadedUrl());
        // A failed image on the page leaves the planner open.
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") ? false : null);
        shadowOf(page()).getWebViewClient().onReceivedError(page(), image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "no image"; }
        });
        ShadowLooper.idleMainLooper();
        // The check comes after idling the looper, so a close that had been posted would already
        // have run.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("whisk"));
        // The older overload carries no main-frame flag, and a host lookup failure through it
        // removes the fragment and its WebView and brings the list title back.
        shadowOf(page()).getWebViewClient().onReceivedError(page(), WebViewClient.ERROR_HOST_LOOKUP, "no host", "x");
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("whisk"));
        assertNull(activity.findViewById(R.id.whiskpage));
        assertNotNull(activity.findViewById(R.id.listTitle));
    }

    @Test
    public void backClosesThePlannerAndLeavesTheReadingsShown() {
        // Back removes the planner without finishing the activity.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(activity.findViewById(R.id.whiskpage));
        assertNotNull(activity.findViewById(R.id.listTitle));
        assertEquals(false, activity.isFinishing());
    }

    @Test
    public void theGalleryPictureReachesThePageAndACancelledDialogAnswersNull() {
        // With write storage granted, the chooser opens its dialog rather than asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Dialog dialog = chooseFile();
        dialog.findViewById(R.id.accessGallery).performClick();
        // The gallery option starts an activity for result with request code 1001, and delivering
        // RESULT_OK with a data URI passes that URI to the callback as a one-element array.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1001, gallery.requestCode);
        Uri picture = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));
        assertArrayEquals(new Uri[]{picture}, chosen.get(0));

        // Cancelling a second chooser's dialog answers that callback with null, so the list grows
        // to two entries and the second is null.
        chooseFile().cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));
    }

    @Test
    public void takePhotoWithoutACameraOrAPhotoFileAnswersWithNoFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Without the camera feature, takePhoto answers the callback with null straight away, with
        // no looper idle before the check.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        chooseFile().findViewById(R.id.takePhoto).performClick();
        assertEquals(1, chosen.size());
        assertNull(chosen.get(0));

        // A file where the photo folder should be: no photo file can be made.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        File folder = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // Deleting the folder and then opening a FileOutputStream on its path leaves an empty
        // regular file where the folder was.
        folder.delete();
        new FileOutputStream(folder).close();
        chooseFile().findViewById(R.id.takePhoto).performClick();
        assertEquals(2, chosen.size());
        assertNull(chosen.get(1));
    }

    @Test
    public void withoutThePermissionTheChooserAsksForIt() {
        // When the permission is denied, the chooser requests WRITE_EXTERNAL_STORAGE alone under
        // request code 2.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(page()).getWebChromeClient().onShowFileChooser(page(), chooser, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
    }

    @Test
    public void nineteenRedirectsInARowEndThePlanner() {
        WebViewClient client = shadowOf(page()).getWebViewClient();
        // The page that a redirect ends on takes the loading overlay down.
        client.shouldOverrideUrlLoading(page(), "https://mealplanner.example.com/home");
        // The eighteen redirects of the loop and the one after it are the nineteen in a row that
        // follow this finished page.
        client.onPageFinished(page(), "https://mealplanner.example.com/home");
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // Eighteen redirects with no finished page leave the planner attached, and the looper is
        // idled before the check so a posted close would show up.
        for (int i = 0; i < 18; i++)
            client.shouldOverrideUrlLoading(page(), "https://mealplanner.example.com/r" + i);
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("whisk"));
        // The nineteenth redirect removes the fragment tagged whisk.
        client.shouldOverrideUrlLoading(page(), "https://mealplanner.example.com/r18");
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("whisk"));
    }
}
