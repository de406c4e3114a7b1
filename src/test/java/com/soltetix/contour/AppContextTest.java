/*
 * Robolectric tests of AppContext's record store, its glucose range states, its settings with
 * their defaults and unit conversion, and its meal codes by hour. setUp binds the shared instance
 * to the application. Records are added with addRecord, read back as PlaneRecord objects by their
 * time-ordered index, and their entries fetched by category and position. Settings are written
 * straight into the settings preferences, and the assertions show AppContext reading them on each
 * call.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

import model.CarbEntry;
import model.CarbItem;
import model.GlucoseReading;
import model.InsulinDose;
import model.NoteRecord;
import model.PlaneRecord;

@RunWith(RobolectricTestRunner.class)
public class AppContextTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AppContext data;

    @Before
    public void setUp() {
        data = AppContext.getInstance();
        data.init(app);
    }

    /**
     * Local-time timestamp on the given day of one fixed month and year, on the hour with seconds
     * and milliseconds zeroed, so equal arguments always give equal times.
     */
    private static long at(int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.set(2026, Calendar.MARCH, day, hour, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    private void setting(String key, int value) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    @Test
    public void recordsComeBackInTimeOrderWithTheirEntries() {
        // Records are added out of time order to check that indexes follow timestamps, not
        // insertion order.
        data.addRecord(at(11, 9), 0, "", false, new GlucoseReading(120, ""));
        // addRecord returns the index at the moment of adding. This record is earlier than the one
        // on the 11th, so it gets 0, and it later moves to 1 when the 08:00 record on the 10th is
        // added before it.
        int late = data.addRecord(at(10, 20), 22, "", true, new NoteRecord("walk"),
                new InsulinDose("Fast-acting Insulin", 4, "U", false), new InsulinDose("Basal", 10, "U", true),
                new CarbEntry(3, 2, 0, 30), new CarbItem("Rice", 15));
        data.addRecord(at(10, 8), 1, "", false, new GlucoseReading(95, "HK"));

        // The final order is index 0 for the 10th at 08:00, 1 for the 10th at 20:00 and 2 for the
        // 11th at 09:00.
        assertEquals(3, data.getEventCount());
        assertEquals(0, late);
        PlaneRecord first = data.getPlaneRecord(0);
        assertEquals(at(10, 8), first.getTimestamp());
        // getEvent takes a category and a position within it. Category 1 at position 0 is the
        // glucose reading, which keeps its source HK.
        assertEquals("HK", ((GlucoseReading) first.getEvent(1, 0)).getSource());
        PlaneRecord mixed = data.getPlaneRecord(1);
        assertEquals(22, mixed.getType());
        assertEquals(2, mixed.getInsulinCount());
        // Category 7 at position 1 is the second InsulinDose, so entries of one category keep the
        // order in which they were passed.
        assertEquals("Basal", ((InsulinDose) mixed.getEvent(7, 1)).getName());
        // The expected 45 equals the CarbEntry's last argument, 30, plus the CarbItem's 15.
        assertEquals(45f, mixed.getCarbAmount(), 0.001);
        assertEquals(1, mixed.getNoteCount());
        // A record with no glucose reading gives null for category 1 rather than throwing.
        assertNull(mixed.getEvent(1, 0));
        // With the reference at noon on the 10th, a second argument of 0 selects indexes 0 and 1,
        // both on the 10th, and 1 selects index 2 on the 11th.
        assertEquals(Arrays.asList(0, 1), data.getEventIds(at(10, 12), 0, 1));
        assertEquals(Arrays.asList(2), data.getEventIds(at(10, 12), 1, 1));

        // After a note is saved into index 1 and index 0 is deleted, the mixed record shifts down
        // to index 0 and its first category 4 entry reads run.
        data.saveEntry(1, new NoteRecord("run"));
        data.deleteRecord(0);
        assertEquals(2, data.getEventCount());
        assertEquals("run", ((NoteRecord) data.getPlaneRecord(0).getEvent(4, 0)).getText());
    }

    @Test
    public void rangeStatesFollowTheTargetsOfTheMealTimingAndTheMeterLimits() {
        // Each pair is a value and its expected state at the default thresholds. The borders fall
        // at 20, 70, 131 and 601, so 19 gives 3, 20 to 69 give 0, 70 to 130 give 1, 131 to 600
        // give 2 and 601 gives 4.
        int[][] expected = {{19, 3}, {20, 0}, {69, 0}, {70, 1}, {130, 1}, {131, 2}, {600, 2}, {601, 4}};
        for (int[] e : expected) {
            int i = data.addRecord(at(1, 8), 0, "", false, new GlucoseReading(e[0], ""));
            assertEquals("value " + e[0], e[1], data.getRangeState(data.getPlaneRecord(i)));
            // Each record is deleted after its check, so every check sees a store holding a single
            // record.
            data.deleteRecord(i);
        }
        // The CarbEntry makes this 170 reading count against the after-meal limit: under the
        // default of 180 it is state 1, and with the limit lowered to 160 it becomes state 2.
        int after = data.addRecord(at(1, 8), 0, "", false, new GlucoseReading(170, ""), new CarbEntry(1, 2, 0, 0));
        assertEquals(1, data.getRangeState(data.getPlaneRecord(after)));
        // The new limit takes effect without another call to init, so getRangeState reads the
        // setting each time.
        setting("AfterMealHighBG", 160);
        assertEquals(2, data.getRangeState(data.getPlaneRecord(after)));
    }

    @Test
    public void settingsHaveDefaultsAndUnitsConvert() {
        assertEquals(0, data.getIntSetting("bgunits"));
        assertEquals(0, data.getIntSetting("TimeFormat"));
        assertEquals(70.0, data.getThresholdSetting("BeforeMealLowBG"), 0);
        assertEquals(130.0, data.getThresholdSetting("BeforeMealHighBG"), 0);
        assertEquals(180.0, data.getThresholdSetting("AfterMealHighBG"), 0);
        assertEquals("g", data.getStringSetting("carbUnitString"));
        // In the default unit the display value equals the stored one. With bgunits 1 it is
        // divided by 18, so 180 shows as 10.0 and the chart ceiling of 400 as about 22.22.
        assertEquals(180.0, data.toDisplayValue(180), 0);
        setting("bgunits", 1);
        assertEquals(10.0, data.toDisplayValue(180), 0.0001);
        assertEquals(400 / 18.0, data.getChartMaxValue(), 0.0001);
    }

    @Test
    public void mealCodeFollowsTheTimeOfDay() {
        int[] codes = new int[24];
        for (int h = 0; h < 24; h++)
            codes[h] = data.getMealCode(at(5, h));
        // Hours 0 to 3 and 21 to 23 give 4, hours 4 to 10 give 1, 11 to 15 give 2 and 16 to 20
        // give 3.
        assertEquals("[4, 4, 4, 4, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4]", Arrays.toString(codes));
    }
}
