/*
 * Seeds the shared AppContext with two glucose readings, one and three hours old, and builds
 * MainActivity through setup(). It then drains the main looper and prints the list title and every
 * adapter row flattened into text by collectText.
 */
package example;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.it.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import model.GlucoseReading;

/**
 * Not a test: starts the app under Robolectric the way the host starts an activity (setup()) and
 * prints what the readings screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppContext data = AppContext.getInstance();
        data.init(RuntimeEnvironment.getApplication());
        data.addRecord(System.currentTimeMillis() - 3 * 60 * 60 * 1000, 0, "", false, new GlucoseReading(112, ""));
        data.addRecord(System.currentTimeMillis() - 60 * 60 * 1000, 1, "", false, new GlucoseReading(187, ""));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("Title: " + ((TextView) activity.findViewById(R.id.listTitle)).getText());
        ViewGroup root = activity.findViewById(R.id.root);
        // This assumes the list is the root layout's last child; any other last child makes the
        // cast throw ClassCastException.
        ListView list = (ListView) root.getChildAt(root.getChildCount() - 1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build a fresh row view for every index.
            collectText(list.getAdapter().getView(i, null, list), row);
            System.out.println("Row " + i + ":" + row);
        }
    }

    /**
     * Walks the view tree depth first and appends the text of every visible, non-empty TextView
     * with a leading space. A row showing "Mon" and "112" therefore prints as "Row 0: Mon 112". An
     * invisible or gone view is skipped together with all its children, and buttons count too,
     * since they are TextViews.
     */
    private static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(' ').append(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), out);
    }
}
