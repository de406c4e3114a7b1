/*
 * Robolectric tests that seed the shared AppContext with records, start MainActivity, and check
 * the reading list's row order, the text and visibility of row views, the chart series and the
 * list title. Each test writes its records and any settings first, then calls start, which builds
 * the activity and idles the main looper so the screen is built from that data. The static helpers
 * find the list and the chart by their place in the view tree, read adapter items by position, and
 * build row views through the adapter's getView so each row can be inspected on its own.
 */
package app.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.it.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import model.CarbEntry;
import model.GlucoseReading;
import model.NoteRecord;

@RunWith(RobolectricTestRunner.class)
public class ReadingsScreenTest {
    /**
     * The Robolectric application: setUp hands it to AppContext.init, and setting writes its
     * "settings" preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private AppContext data;

    @Before
    public void setUp() {
        // getInstance returns one process-wide AppContext, and init runs before any test adds
        // records, so every addRecord call below goes through an instance bound to this
        // application.
        data = AppContext.getInstance();
        data.init(app);
    }

    /**
     * Steps back daysBack calendar days from now, then sets the clock to hour:minute with seconds
     * and milliseconds zeroed, so today(7, 5, 2) is 07:05:00.000 two days before today in the
     * default time zone; Calendar.add carries across month and year ends.
     */
    static long today(int hour, int minute, int daysBack) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysBack);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    static MainActivity start() {
        // setup() takes the activity through create, start and resume, and idling the main looper
        // afterwards runs any work it posted, so the list and chart are filled before the caller
        // asserts.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static MyReadingPortView portView(MainActivity activity) {
        // Casts the first child of the content frame, so a different root view would fail here
        // with a ClassCastException.
        return (MyReadingPortView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    static ReadingListView list(MainActivity activity) {
        // The reading list is taken to be the last child of R.id.root, so a view added after it
        // would break every test that uses this helper.
        LinearLayout root = activity.findViewById(R.id.root);
        return (ReadingListView) root.getChildAt(root.getChildCount() - 1);
    }

    static ListItem item(ReadingListView list, int position) {
        // Adapter items are ListItem objects, and the tests compare their getType codes to check
        // the order of the rows.
        return (ListItem) list.getAdapter().getItem(position);
    }

    static View row(ReadingListView list, int position) {
        // Passing null as convertView makes the adapter build a new row each time, so two calls
        // for one position return separate views.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View row, int id) {
        // Fails with a ClassCastException or NullPointerException when the id is missing from the
        // row or is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private void setting(String key, int value) {
        // commit writes synchronously, so the value is stored before the activity starts and reads
        // it.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    @Test
    public void startShowsARowPerRecordWithDayTitlesAndChartPoints() {
        // Three records over three days: a 65 reading two days back, a 250 reading with a carb
        // entry today at 13:30, and a note with a zero reading today at 14:00. The second argument
        // sets each record's type code.
        data.addRecord(today(7, 5, 2), 0, "", false, new GlucoseReading(65, ""));
        data.addRecord(today(13, 30, 0), 1, "", false, new GlucoseReading(250, ""), new CarbEntry(2, 2, 0, 30));
        data.addRecord(today(14, 0, 0), 22, "", false, new GlucoseReading(0, ""), new NoteRecord("tea"));
        MainActivity activity = start();
        ReadingListView list = list(activity);

        // reading, gap title + no readings (yesterday), today's title, reading, loose note (newest), week
        int[] types = new int[list.getAdapter().getCount()];
        // Collecting the type of every position lets one string comparison check the whole order,
        // including the rows that have no record behind them.
        for (int i = 0; i < types.length; i++)
            types[i] = item(list, i).getType();
        assertEquals("[0, 1, 4, 1, 0, 3, 2]", java.util.Arrays.toString(types));
        View low = row(list, 0);
        // In the default time format a one-digit hour is padded with a leading space to five
        // characters, and the unit is split across views, with "mg/" in unit_part1.
        assertEquals(" 7:05", text(low, R.id.time));
        assertEquals("65", text(low, R.id.reading));
        assertEquals("mg/", text(low, R.id.unit_part1));
        // Position 4 is the 13:30 record holding the CarbEntry, and its row shows both the delete
        // control and the meal icon.
        View manual = row(list, 4);
        assertEquals(View.VISIBLE, manual.findViewById(R.id.deleteBtnLayout).getVisibility());
        assertEquals(View.VISIBLE, manual.findViewById(R.id.ic_meal).getVisibility());
        // Three records give only two points in the chart's readings series.
        assertEquals(2, portView(activity).readingsSeries.getItemCount());
        assertTrue(((TextView) activity.findViewById(R.id.listTitle)).getText().toString().startsWith("Today"));
    }

    @Test
    public void withNoRecordsTheNoReadingsRowAndTodaysTitleShow() {
        MainActivity activity = start();
        ReadingListView list = list(activity);
        // Even an empty store yields rows: type 4 comes first and type 2 last, matching the two
        // ends of the sequence in the test above.
        assertEquals(4, item(list, 0).getType());
        assertEquals(2, item(list, 1).getType());
        assertTrue(((TextView) activity.findViewById(R.id.listTitle)).getText().toString().startsWith("Today, "));
    }

    @Test
    public void rowsFollowTheUnitTimeFormatAndMeterLimits() {
        // Both settings are written before start, so the rows are built with bgunits 1 and
        // TimeFormat 1.
        setting("bgunits", 1);
        setting("TimeFormat", 1);
        data.addRecord(today(15, 45, 0), 0, "", false, new GlucoseReading(180, ""));
        data.addRecord(today(16, 0, 0), 0, "", false, new GlucoseReading(700, ""));
        data.addRecord(today(16, 30, 0), 0, "", false, new GlucoseReading(10, ""));
        ReadingListView list = list(start());
        // All three records fall on today, so positions 0 to 2 are the readings in time order.
        View first = row(list, 0);
        assertEquals("15:45", text(first, R.id.time));
        assertEquals(View.INVISIBLE, first.findViewById(R.id.meridiem).getVisibility());
        // The stored 180 shows as 180 / 18 = 10.0 under bgunits 1, with "mmol/" as the first part
        // of the unit.
        assertEquals("10.0", text(first, R.id.reading));
        assertEquals("mmol/", text(first, R.id.unit_part1));
        // The values 700 and 10 show the HI and LO labels instead of a number, and for 700 the
        // number view is GONE, not merely invisible.
        assertEquals("HI", text(row(list, 1), R.id.low_high_text));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.reading).getVisibility());
        assertEquals("LO", text(row(list, 2), R.id.low_high_text));
        // The divider is hidden in the day's first row and shown in the rows after it.
        assertEquals(View.INVISIBLE, first.findViewById(R.id.divider).getVisibility());
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.divider).getVisibility());
    }

    @Test
    public void weekSummaryCountsTheRangesOfThePastWeek() {
        // Four readings yesterday: 60 is under the default low limit of 70, 100 and 120 are in
        // range, and 200 is over the high limit, so the expected texts are the counts 1, 2 and 1.
        data.addRecord(today(8, 0, 1), 0, "", false, new GlucoseReading(60, ""));
        data.addRecord(today(9, 0, 1), 0, "", false, new GlucoseReading(100, ""));
        data.addRecord(today(10, 0, 1), 0, "", false, new GlucoseReading(120, ""));
        data.addRecord(today(11, 0, 1), 0, "", false, new GlucoseReading(200, ""));
        // The reading twenty days back lies outside the week but inside the 30-day figures.
        data.addRecord(today(11, 0, 20), 0, "", false, new GlucoseReading(140, ""));
        ReadingListView list = list(start());
        View week = row(list, list.getAdapter().getCount() - 1);
        assertEquals("1", text(week, R.id.lowPercentage));
        assertEquals("2", text(week, R.id.inrangePercentage));
        assertEquals("1", text(week, R.id.highPercentage));
        // Week average (60 + 100 + 120 + 200) / 4 = 120 over 4 readings; adding 140 gives (480 +
        // 140) / 5 = 124 over 5 readings for the 30-day fields.
        assertEquals("120", text(week, R.id.avg_value));
        assertEquals("4", text(week, R.id.num_reading));
        assertEquals("124", text(week, R.id.avg_value_30));
        assertEquals("5", text(week, R.id.num_reading_30));
        assertEquals("Past 14 days", text(week, R.id.past14Days));
    }
}
