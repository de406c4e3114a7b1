/*
 * Drives the day chart of the main screen under Robolectric. Each test seeds records into the
 * shared AppContext, starts the readings screen, switches orientation to reach the DayOverlayView,
 * and then either checks its ChartPoint list or taps points and asserts which dialog or pager page
 * opens. Every tap runs the main looper, so work posted by the views is done before the
 * assertions.
 */
package app.chart;

import static app.chart.ReadingsScreenTest.start;
import static app.chart.ReadingsScreenTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.it.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Vector;

import model.CarbEntry;
import model.ExerciseRecord;
import model.GlucoseReading;
import model.InsulinDose;
import model.NoteRecord;
import model.PhotoRecord;
import shapes.PointShape;

@RunWith(RobolectricTestRunner.class)
public class DayChartTest {
    private AppContext data;

    @Before
    public void setUp() {
        data = AppContext.getInstance();
        data.init(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so every test starts as a returning user with the flag
        // already set when the activity starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("introTourShown", true).commit();
    }

    private static DayOverlayView dayChart(MainActivity activity) {
        // The day chart is the first child of its container after changeOrientation. Idling the
        // looper lets that switch and its layout finish before the child is read.
        activity.changeOrientation();
        ShadowLooper.idleMainLooper();
        return (DayOverlayView) ((android.view.ViewGroup) activity.findViewById(R.id.day_chart_container)).getChildAt(0);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event reuses the down time, comes 50 ms later and is at the same point, so the
        // view sees a short tap with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theDayChartShowsAMarkerPerRecordOrItsEmptyText() {
        // Three records at 8:00, 11:00 and 14:00: a meter reading of 100 with a note, a loose
        // entry with glucose 0 and a photo, and a manual reading of 200.
        data.addRecord(today(8, 0, 0), 0, "", false, new GlucoseReading(100, ""), new NoteRecord("x"));
        data.addRecord(today(11, 0, 0), 22, "", false, new GlucoseReading(0, ""), new PhotoRecord("p.jpg"));
        data.addRecord(today(14, 0, 0), 1, "", false, new GlucoseReading(200, ""));
        MainActivity activity = start();
        DayOverlayView chart = dayChart(activity);
        Vector<ChartPoint> points = chart.getOverlayDayList();

        assertEquals(3, points.size());
        assertEquals("100", points.get(0).getLabel());
        // The loose entry's point has no label, while the reading of 100 is labelled with its
        // value.
        assertEquals(null, points.get(1).getLabel());
        // The manual reading of 200 is drawn as a diamond in the high colour.
        assertEquals(PointShape.DIAMOND, points.get(2).getShape());
        assertEquals(activity.getResources().getColor(R.color.high), points.get(2).getColor());
        // Asserted icon codes in time order: 4 for the point with the note, 33 for the photo
        // entry, and -1 for the point with only a reading.
        assertEquals(Arrays.asList(4, 33, -1), Arrays.asList(points.get(0).getIconType(), points.get(1).getIconType(), points.get(2).getIconType()));
        assertEquals(View.GONE, activity.findViewById(R.id.one_day_no_readings).getVisibility());

        // Back returns to the main layout, whose root must exist before the orientation is
        // switched again.
        activity.onBackPressed();
        assertNotNull(activity.findViewById(R.id.root));
        chart = dayChart(activity);
        // A load anchored at yesterday noon takes in none of today's records, so the point list
        // empties and the no-readings text shows.
        chart.loadReadings(today(12, 0, 1), 1, 6, true, true);
        assertEquals(0, chart.getOverlayDayList().size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.one_day_no_readings).getVisibility());
    }

    @Test
    public void aTapOnALoneMarkerOpensTheDayPagerAtThatReading() {
        // The 8:00 and 16:00 markers are far apart, so a tap on the second hits it alone and opens
        // the pager dialog rather than the zoom.
        data.addRecord(today(8, 0, 0), 0, "", false, new GlucoseReading(100, ""));
        data.addRecord(today(16, 0, 0), 22, "", false, new GlucoseReading(0, ""), new PhotoRecord("p.jpg"));
        DayOverlayView chart = dayChart(start());
        ChartPoint second = chart.getOverlayDayList().get(1);
        tap(chart, second.getX(), second.getY());

        Dialog dialog = ShadowDialog.getLatestDialog();
        ViewPager pager = dialog.findViewById(R.id.myviewpager);
        // The pager opens at page 1, the tapped record's place among the two.
        assertEquals(1, pager.getCurrentItem());
        // ViewPager instantiates the current page first.
        assertEquals("p.jpg", ((TextView) pager.getChildAt(0).findViewById(R.id.page_entries)).getText().toString());
        // On the last page the right arrow is invisible, and the left arrow steps back to page 0.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.navigationRight).getVisibility());
        dialog.findViewById(R.id.navigationLeft).performClick();
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void overlappingMarkersOpenTheZoomDialogWhosePointsAndStripsShowTheirPages() {
        // Two readings of 120 five minutes apart overlap on the day chart, so a tap on the first
        // opens the zoom dialog. One record carries a 4 U insulin dose and the other a 45 g meal.
        data.addRecord(today(12, 0, 0), 0, "", false, new GlucoseReading(120, ""), new InsulinDose("Fast-acting Insulin", 4, "U", false));
        data.addRecord(today(12, 5, 0), 0, "", false, new GlucoseReading(120, ""), new CarbEntry(2, 1, 0, 45));
        MainActivity activity = start();
        DayOverlayView chart = dayChart(activity);
        ChartPoint first = chart.getOverlayDayList().get(0);
        tap(chart, first.getX(), first.getY());
        // Idling 500 ms of looper time runs delayed posts, so the zoom fragment exists when it is
        // looked up by tag.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);

        ZoomDialogFragment zoom = (ZoomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("zoom_dailog");
        View root = zoom.getView();
        ViewGroup container = root.findViewById(R.id.zoom_pager).findViewById(R.id.chart_container);
        View zoomChart = container.getChildAt(0);
        int w = zoomChart.getWidth(), h = zoomChart.getHeight();
        float density = activity.getResources().getDisplayMetrics().density;
        // The strip area is two 28 dp strips plus 8 dp, converted to pixels by the density, and
        // the readings lie above it.
        float strips = (28 + 28 + 8) * density;
        // Equal readings sit at two thirds of the height above the strips, at x = w/3 and 2w/3.
        tap(zoomChart, w / 3 * 2, (h - strips) * 2 / 3);
        ViewPager pages = root.findViewById(R.id.day_overlay_pager);
        assertEquals(View.VISIBLE, pages.getVisibility());
        // A tap on the second reading shows the page pager at page 1, the last of two. Here the
        // right arrow is GONE, whereas the day pager made it INVISIBLE.
        assertEquals(1, pages.getCurrentItem());
        assertEquals(View.GONE, root.findViewById(R.id.navigationRight).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.navigationLeft).getVisibility());

        // The strips' pills become tappable once drawn: the insulin pill of the first reading.
        zoomChart.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
        // h - strips is the top of the strip area, so 4 px below it at x = w/3 lands in the first
        // reading's column and selects page 0.
        tap(zoomChart, w / 3, h - strips + 4);
        assertEquals(0, pages.getCurrentItem());
        // The carb strip is (28 + 4) dp further down. 4 px past that point at x = 2w/3 hits the
        // second reading's carb pill and selects page 1.
        tap(zoomChart, w / 3 * 2, h - strips + (28 + 4) * density + 4);
        assertEquals(1, pages.getCurrentItem());
        // The close button removes the fragment, and the looper run lets that removal complete
        // before the tag lookup.
        root.findViewById(R.id.closeButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("zoom_dailog"));
    }

    @Test
    public void aMarkerOverlappingBothNeighboursOpensTheZoomWithAllThree() {
        // About 21 px apart on the 320 px chart, so each overlaps the next but the ends do not meet.
        data.addRecord(today(10, 0, 0), 0, "", false, new GlucoseReading(120, ""));
        data.addRecord(today(11, 40, 0), 0, "", false, new GlucoseReading(120, ""));
        data.addRecord(today(13, 20, 0), 0, "", false, new GlucoseReading(120, ""));
        MainActivity activity = start();
        DayOverlayView chart = dayChart(activity);
        ChartPoint middle = chart.getOverlayDayList().get(1);
        // The middle marker overlaps both neighbours, so tapping it chains in all three records
        // even though the ends do not meet.
        tap(chart, middle.getX(), middle.getY());

        ZoomDialogFragment zoom = (ZoomDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("zoom_dailog");
        assertEquals(3, ((ViewPager) zoom.getView().findViewById(R.id.day_overlay_pager)).getAdapter().getCount());
    }

    @Test
    public void iconCodesFollowEntriesSourcesAndTravel() {
        // Each row gives a record type followed by its extra entries. The records are placed three
        // hours apart, from 1:00 to 16:00.
        Object[][] records = {
                {22, new NoteRecord("n")},
                {22, new ExerciseRecord(0, "Run", 20, "min")},
                {22, new CarbEntry(1, 1, 0, 30)},
                {0, new InsulinDose("Fast-acting Insulin", 3, "U", false)},
                {0, new InsulinDose("Fast-acting Insulin", 3, "U", false), new CarbEntry(1, 1, 0, 30)},
                {22, new InsulinDose("Fast-acting Insulin", 3, "U", false)},
        };
        int hour = 1;
        for (Object[] r : records) {
            model.LogbookEntry[] entries = new model.LogbookEntry[r.length];
            // A type 0 record gets a 110 reading and a loose entry of type 22 gets a 0 reading,
            // which matches how the tests above build loose records.
            entries[0] = new GlucoseReading((Integer) r[0] == 0 ? 110 : 0, "");
            for (int i = 1; i < r.length; i++)
                entries[i] = (model.LogbookEntry) r[i];
            data.addRecord(today(hour, 0, 0), (Integer) r[0], "", false, entries);
            hour += 3;
        }
        // Then come a reading from the partner source at 19:00 and the same source with the travel
        // flag at 22:00.
        data.addRecord(today(19, 0, 0), 0, "", false, new GlucoseReading(110, "HK"));
        data.addRecord(today(22, 0, 0), 0, "", true, new GlucoseReading(110, "HK"));
        Vector<ChartPoint> points = dayChart(start()).getOverlayDayList();
        Integer[] codes = new Integer[points.size()];
        for (int i = 0; i < codes.length; i++)
            codes[i] = points.get(i).getIconType();
        // The expected codes follow time order: the six table rows, then the partner reading, then
        // the travel one.
        assertEquals(Arrays.asList(22, 44, 19, 72, 69, 73, 74, 68), Arrays.asList(codes));
    }
}
