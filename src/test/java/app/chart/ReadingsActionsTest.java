/*
 * Exercises actions on the readings screen under Robolectric, covering the list, its dialogs, the
 * chart and the first-start tour. Each test seeds AppContext, starts MainActivity through
 * ReadingsScreenTest.start, and drives views directly, idling the main looper after each action so
 * that posted work and dialogs settle before the checks. Values are entered through saveInDialog,
 * which fills the latest alert's field and presses its positive button. List rows are reached
 * through shown, which scrolls a position into view first.
 */
package app.chart;

import static app.chart.ReadingsScreenTest.list;
import static app.chart.ReadingsScreenTest.start;
import static app.chart.ReadingsScreenTest.text;
import static app.chart.ReadingsScreenTest.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.it.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import model.GlucoseReading;
import model.InsulinDose;
import model.NoteRecord;

@RunWith(RobolectricTestRunner.class)
public class ReadingsActionsTest {
    private AppContext data;

    @Before
    public void setUp() {
        data = AppContext.getInstance();
        data.init(RuntimeEnvironment.getApplication());
        // The intro tour only runs on the first start; these tests start as a returning user.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("introTourShown", true).commit();
    }

    /** The row at that list position as the list shows it. */
    private static View shown(ReadingListView list, int position) {
        // setSelection brings the position into the visible range, and the looper run lays the row
        // out. getChildAt takes an index among the visible children, so the first visible position
        // is subtracted: position 5 with 3 first visible gives child 2.
        list.setSelection(position);
        ShadowLooper.idleMainLooper();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static AlertDialog saveInDialog(String value) {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Assumes the latest alert's custom view is the EditText itself; any other view fails this
        // cast.
        EditText field = (EditText) shadowOf(dialog).getView();
        field.setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Returning the dialog lets a caller check that it stays open after a refused value.
        return dialog;
    }

    @Test
    public void editingANoteShowsItInTheRowDetails() {
        data.addRecord(today(8, 0, 0), 0, "", false, new GlucoseReading(100, ""), new NoteRecord("before"));
        MainActivity activity = start();
        ReadingListView list = list(activity);
        // A click on row 0 expands it, so its note control can be reached.
        list.performItemClick(shown(list, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        shown(list, 0).findViewById(R.id.l_d_note).performClick();
        saveInDialog("after a walk");

        View row = shown(list, 0);
        // Both the row label and the stored note change. The stored note is the first type 4 entry
        // of record 0.
        assertEquals("after a walk", text(row, R.id.d_note_label));
        assertEquals("after a walk", ((NoteRecord) data.getPlaneRecord(0).getEvent(4, 0)).getText());
    }

    @Test
    public void aFingerTapOnAnExpandedRowsInsulinOpensItsDialog() {
        data.addRecord(today(8, 0, 0), 0, "", false, new GlucoseReading(100, ""), new InsulinDose("Fast-acting Insulin", 4, "U", false));
        MainActivity activity = start();
        ReadingListView list = list(activity);
        list.performItemClick(shown(list, 0), 0, 0);
        ShadowLooper.idleMainLooper();
        View insulin = shown(list, 0).findViewById(R.id.l_d_insulin);
        long now = SystemClock.uptimeMillis();
        // A long leftward swipe is a swipe, not a tap.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        insulin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 5, 0));
        // Down at x 300 and up at x 50 is a 250 px leftward move, so the latest dialog stays the
        // one from before.
        insulin.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 5, 0));
        ShadowLooper.idleMainLooper();
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        insulin.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Down and up at the same point count as a tap. The tap opens the edit dialog, prefilled
        // with "4" for the 4-unit dose.
        insulin.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.edit_insulin), shadowOf(dialog).getTitle().toString());
        assertEquals("4", ((EditText) shadowOf(dialog).getView()).getText().toString());
    }

    @Test
    public void thePlusButtonAddsAManualReadingAndSelectsIt() {
        // Six meter readings at 9:00, one per day from six days ago to yesterday.
        for (int d = 6; d >= 1; d--)
            data.addRecord(today(9, 0, d), 0, "", false, new GlucoseReading(100 + d, ""));
        MainActivity activity = start();
        activity.findViewById(R.id.ic_add).performClick();
        // Entering 142 in the dialog makes a seventh record.
        saveInDialog("142");

        assertEquals(7, data.getEventCount());
        // The new record takes index 6, the newest in time order, and type 1 for a manual reading.
        assertEquals(1, data.getPlaneRecord(6).getType());
        ReadingListView list = list(activity);
        ListItem first = (ListItem) list.getAdapter().getItem(list.getFirstVisiblePosition());
        // The list scrolls to the new record, and the title names today.
        assertEquals(6, first.getRecord().getIndex());
        assertTrue(text(activity.findViewById(R.id.parentLayout), R.id.listTitle).startsWith("Today"));
        // The last adapter row's count covers all seven readings.
        assertEquals("7", text(shown(list, list.getAdapter().getCount() - 1), R.id.num_reading));
    }

    @Test
    public void anEmptyOrNonNumericValueIsRefused() {
        MainActivity activity = start();
        activity.findViewById(R.id.ic_add).performClick();
        // An empty value is refused with its own toast.
        AlertDialog dialog = saveInDialog("");
        assertEquals("Please enter a value", ShadowToast.getTextOfLatestToast());
        // The dialog is still the latest alert, so the same field is reused. Letters in the value
        // give a different toast.
        saveInDialog("12a");
        assertEquals("Please enter a number", ShadowToast.getTextOfLatestToast());
        // After both refusals the dialog stays open and no record has been added.
        assertTrue(dialog.isShowing());
        assertEquals(0, data.getEventCount());
    }

    @Test
    public void deletingAManualReadingRemovesItsRowAndChartPoint() {
        // A meter reading at 7:00 and a manual reading of 150 at 8:00, both drawn in the readings
        // series.
        data.addRecord(today(7, 0, 0), 0, "", false, new GlucoseReading(100, ""));
        data.addRecord(today(8, 0, 0), 1, "", false, new GlucoseReading(150, ""));
        MainActivity activity = start();
        ReadingListView list = list(activity);
        assertEquals(2, ReadingsScreenTest.portView(activity).readingsSeries.getItemCount());
        // Row 1 belongs to the manual reading, and its delete control removes that record.
        shown(list, 1).findViewById(R.id.deleteBtnTxtView).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, data.getEventCount());
        // The remaining meter reading of type 0 is now at index 0.
        assertEquals(0, data.getPlaneRecord(0).getType());
        assertEquals(1, ReadingsScreenTest.portView(activity).readingsSeries.getItemCount());
        // Two adapter rows remain for one record: the reading and the last row.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void theWeekArrowScrollsToTheNewestReadingAndTheTitleFollowsTheScroll() {
        // Nine readings at 9:00, from eight days ago to today, take indices 0 to 8.
        for (int d = 8; d >= 0; d--)
            data.addRecord(today(9, 0, d), 0, "", false, new GlucoseReading(100 + d, ""));
        MainActivity activity = start();
        ReadingListView list = list(activity);
        TextView title = activity.findViewById(R.id.listTitle);
        shown(list, 0);
        // With row 0 on top, the title is the date of the oldest reading.
        assertEquals(data.getDateTitle(today(9, 0, 8)), title.getText().toString());

        // The week row is the adapter's last row. Its arrow scrolls to the newest reading, index
        // 8, and the title follows the scroll.
        int week = list.getAdapter().getCount() - 1;
        shown(list, week).findViewById(R.id.downArrow).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(data.getEventDateTitle(8), title.getText().toString());
    }

    @Test
    public void theWeekArrowIsOnScreenWhileAnOlderRowIsOnTopAndHiddenAtTheNewestReading() {
        // Four daily readings, so the list has rows 0 to 3 before the week row.
        for (int d = 3; d >= 0; d--)
            data.addRecord(today(9, 0, d), 0, "", false, new GlucoseReading(100 + d, ""));
        ReadingListView list = list(start());
        int week = list.getAdapter().getCount() - 1;
        // With the row two above the week row on top, the week row's arrow must be visible and lie
        // within the list's height.
        shown(list, week - 2);
        View row = list.getChildAt(week - list.getFirstVisiblePosition());
        View arrow = row.findViewById(R.id.downArrow);
        Rect onList = new Rect();
        arrow.getDrawingRect(onList);
        // The arrow's rect is moved into list coordinates so that its bottom can be compared with
        // the list height.
        list.offsetDescendantRectToMyCoords(arrow, onList);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        assertTrue(onList.bottom <= list.getHeight());

        // One row lower, the newest reading is on top and the arrow turns invisible.
        shown(list, week - 1);
        row = list.getChildAt(week - list.getFirstVisiblePosition());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.downArrow).getVisibility());
    }

    @Test
    public void aTapOnTheChartSelectsThatDay() {
        // Three readings at 9:00 on the last three days take indices 0 to 2.
        for (int d = 2; d >= 0; d--)
            data.addRecord(today(9, 0, d), 0, "", false, new GlucoseReading(100 + d, ""));
        MainActivity activity = start();
        ViewGroup chart = activity.findViewById(R.id.chart_container);
        View chartView = chart.getChildAt(0);
        // The window shows the three days before the end of today: tap yesterday, before its reading.
        double end = today(23, 59, 0) + 59000, start = end - 3 * 24 * 3600 * 1000L;
        // end is 23:59:59 today and start is three days earlier. x is therefore the share of that
        // span reached at yesterday 8:00 times the chart width, an hour before yesterday's
        // reading.
        float x = (float) ((today(8, 0, 1) - start) / (end - start) * chartView.getWidth());
        long now = SystemClock.uptimeMillis();
        chartView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        chartView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        ShadowLooper.idleMainLooper();
        // The title shows the date of record 1, yesterday's reading.
        assertEquals(data.getEventDateTitle(1), ((TextView) activity.findViewById(R.id.listTitle)).getText().toString());
    }

    @Test
    public void theTourOnTheFirstStartOffersToAddAReading() {
        // Clearing the flag makes start show the tour button, which is added as the last child of
        // parentLayout.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("introTourShown", false).commit();
        MainActivity activity = start();
        ViewGroup parent = activity.findViewById(R.id.parentLayout);
        Button tour = (Button) parent.getChildAt(parent.getChildCount() - 1);
        tour.performClick();
        // A click on the tour button removes it and opens the add dialog.
        assertEquals(-1, parent.indexOfChild(tour));
        saveInDialog("99");
        assertEquals(1, data.getEventCount());
        // Saving 99 adds one record, and the tour button stays removed.
        assertEquals(-1, parent.indexOfChild(tour));
    }
}
