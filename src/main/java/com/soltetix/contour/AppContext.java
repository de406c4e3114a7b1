/*
 * Singleton holding the app's data. Diary records are loaded from SQLite into an in-memory Vector
 * in time order, settings come from shared preferences named "settings", and it keeps references
 * to the current activity and the readings screen. init must run before any record call, since
 * those use the database it opens; before init, the settings getters return their defaults. Every
 * write goes to the database, then reload rebuilds all records and the summary from scratch, and
 * notifyChanged tells the data listener. Record indexes can therefore change after any write, and
 * rowIds maps each current index to its database _id.
 */
package com.soltetix.contour;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.soltetix.contour.it.R;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import app.chart.DateUtils2;
import app.chart.ItemActionListener;
import app.chart.ListItem;
import app.chart.MyReadingPortView;
import model.CarbEntry;
import model.CarbItem;
import model.ExerciseRecord;
import model.GlucoseReading;
import model.InsulinDose;
import model.LocationRecord;
import model.LogbookEntry;
import model.NoteRecord;
import model.PhotoRecord;
import model.PlaneRecord;
import model.UserProfile;

/**
 * The app's data: the diary records, kept in its SQLite database and in memory in time order (a
 * record's index is its id), and the settings, kept in shared preferences with working defaults.
 * Glucose values are stored in mg/dL.
 */
public class AppContext {
    /**
     * Created when the class loads; getInstance always returns this object.
     */
    private static final AppContext instance = new AppContext();
    /**
     * A fixed 24-hour span for the summary windows, unlike the calendar-day arithmetic in
     * getEventIds.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The application context, so the singleton does not keep an activity alive.
     */
    private Context context;
    private Activity currentActivity;
    private SQLiteDatabase db;
    /**
     * Rebuilt by reload; a record's index equals its position here.
     */
    private final Vector<PlaneRecord> records = new Vector<>();
    /**
     * Runs parallel to records: rowIds.get(i) is the database _id of records.get(i).
     */
    private final Vector<Long> rowIds = new Vector<>();
    private final UserProfile userProfile = new UserProfile();
    private final DialogHelper dialogHelper = new DialogHelper();
    /**
     * The one map that getDisplaySettings returns. updateSummary clears and refills it in place,
     * so anyone holding it sees the new values.
     */
    private final HashMap<String, ArrayList<String>> summary = new HashMap<>();
    private long manualReadingTimestamp;
    private Vector<ListItem> listItems;
    private MyReadingPortView dataListener;
    private ItemActionListener actionListener;
    private int itemType;

    public static AppContext getInstance() {
        return instance;
    }

    /** Opens the database (once) and loads the records. */
    public void init(Context ctx) {
        // Reopens only when no database is open yet or a different application context arrives;
        // otherwise the open database is kept.
        if (db == null || context != ctx.getApplicationContext()) {
            if (db != null)
                db.close();
            context = ctx.getApplicationContext();
            db = new DbHelper(context).getWritableDatabase();
        }
        // Reloads on every call, so calling init again picks up database changes.
        reload();
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public DialogHelper getDialogHelper() {
        return dialogHelper;
    }

    // ---- records ----

    private void reload() {
        records.clear();
        rowIds.clear();
        // Entries are grouped by record_id first, in _id order, so each record's list keeps the
        // order in which its entries were added.
        HashMap<Long, ArrayList<LogbookEntry>> entries = new HashMap<>();
        Cursor e = db.rawQuery("SELECT type, num, text, text2, code1, code2, code3, record_id FROM entries ORDER BY _id", null);
        while (e.moveToNext()) {
            if (!entries.containsKey(e.getLong(7)))
                entries.put(e.getLong(7), new ArrayList<LogbookEntry>());
            entries.get(e.getLong(7)).add(readEntry(e));
        }
        e.close();
        // Records sort by time, with ties broken by _id. Each gets records.size() as its index, so
        // indexes are positions in time order and shift when an earlier record is added or
        // removed.
        Cursor c = db.rawQuery("SELECT _id, time, type, detail, travel FROM records ORDER BY time, _id", null);
        while (c.moveToNext()) {
            // Records with no entries get an empty list; entries whose record_id matches no record
            // are never attached.
            ArrayList<LogbookEntry> own = entries.get(c.getLong(0));
            // travel is stored as 0 or 1 and read back as true for any non-zero value.
            records.add(new PlaneRecord(records.size(), c.getLong(1), c.getInt(2), c.getString(3), c.getInt(4) != 0,
                    own == null ? new ArrayList<LogbookEntry>() : own));
            rowIds.add(c.getLong(0));
        }
        c.close();
        // The summary depends on the records, so it is rebuilt after every reload.
        updateSummary();
    }

    private static LogbookEntry readEntry(Cursor e) {
        // Every column is read for every row. Columns never set read as 0 or null, and each type
        // uses only the columns entryValues wrote.
        double num = e.getDouble(1);
        String text = e.getString(2);
        String text2 = e.getString(3);
        int code1 = e.getInt(4);
        // The type codes match entryValues: 1 glucose, 3 carbs, 4 note, 5 exercise, 6 carb item, 7
        // insulin, 8 location; any other code becomes a PhotoRecord.
        switch (e.getInt(0)) {
            case 1:
                return new GlucoseReading(num, text);
            case 3:
                // Carbs keep meal code, meal timing and chart type in code1, code2 and code3.
                return new CarbEntry(code1, e.getInt(5), e.getInt(6), (float) num);
            case 4:
                return new NoteRecord(text);
            case 5:
                return new ExerciseRecord(code1, text, (int) num, text2);
            case 6:
                return new CarbItem(text, (float) num);
            case 7:
                // For insulin, code1 is the hidden flag (1 means hidden); for a location it is the
                // valid flag.
                return new InsulinDose(text, (float) num, text2, code1 != 0);
            case 8:
                return new LocationRecord(text, code1 != 0);
            default:
                return new PhotoRecord(text);
        }
    }

    private void insertEntry(long recordId, LogbookEntry entry) {
        db.insert("entries", null, entryValues(recordId, entry));
    }

    /**
     * Only the columns of the entry's own type are put; the rest are null in a new row, and
     * saveEntry's replace sets them to null again.
     */
    private static ContentValues entryValues(long recordId, LogbookEntry entry) {
        ContentValues v = new ContentValues();
        v.put("record_id", recordId);
        // getType gives the code that readEntry switches on.
        v.put("type", entry.getType());
        if (entry instanceof GlucoseReading) {
            v.put("num", ((GlucoseReading) entry).getValue());
            v.put("text", ((GlucoseReading) entry).getSource());
        } else if (entry instanceof CarbEntry) {
            CarbEntry carb = (CarbEntry) entry;
            v.put("num", carb.getAmount());
            v.put("code1", carb.getMealCode());
            v.put("code2", carb.getMealTiming());
            v.put("code3", carb.getChartType());
        } else if (entry instanceof NoteRecord) {
            v.put("text", ((NoteRecord) entry).getText());
        } else if (entry instanceof ExerciseRecord) {
            ExerciseRecord ex = (ExerciseRecord) entry;
            v.put("num", ex.getValue());
            v.put("text", ex.getName());
            v.put("text2", ex.getUnit());
            v.put("code1", ex.getKind());
        } else if (entry instanceof CarbItem) {
            v.put("num", ((CarbItem) entry).getAmount());
            v.put("text", ((CarbItem) entry).getName());
        } else if (entry instanceof InsulinDose) {
            InsulinDose dose = (InsulinDose) entry;
            v.put("num", dose.getValue());
            v.put("text", dose.getName());
            v.put("text2", dose.getUnit());
            v.put("code1", dose.isHidden() ? 1 : 0);
        } else if (entry instanceof LocationRecord) {
            v.put("text", ((LocationRecord) entry).getAddress());
            v.put("code1", ((LocationRecord) entry).isValid() ? 1 : 0);
        } else if (entry instanceof PhotoRecord) {
            v.put("text", ((PhotoRecord) entry).getFileName());
        }
        return v;
    }

    /** Stores a new record with its entries and returns its index in time order. */
    public int addRecord(long time, int type, String detail, boolean travel, LogbookEntry... entries) {
        ContentValues v = new ContentValues();
        v.put("time", time);
        v.put("type", type);
        v.put("detail", detail);
        v.put("travel", travel ? 1 : 0);
        // insert returns the new _id, or -1 when the insert fails.
        long id = db.insert("records", null, v);
        for (LogbookEntry entry : entries)
            insertEntry(id, entry);
        reload();
        notifyChanged();
        // Looked up after the reload because a record earlier in time shifts the index: adding a
        // record older than the two stored ones gives 0. An id of -1 is not found, so -1 is
        // returned.
        return rowIds.indexOf(id);
    }

    /** Replaces the record's first entry of the entry's type (the one edited), or adds it. */
    public void saveEntry(int index, LogbookEntry entry) {
        // The index must be a current one; it is mapped to the database _id before anything
        // changes.
        long id = rowIds.get(index);
        ContentValues v = entryValues(id, entry);
        // Finds the oldest entry of that type on the record. MIN over no rows still gives one row,
        // holding NULL, which the isNull check catches.
        Cursor c = db.rawQuery("SELECT MIN(_id) FROM entries WHERE record_id = ? AND type = ?", new String[]{String.valueOf(id), String.valueOf(entry.getType())});
        if (c.moveToFirst() && !c.isNull(0))
            v.put("_id", c.getLong(0));
        c.close();
        // With _id set, replace deletes that row and inserts the new values under the same _id, so
        // the entry keeps its place in load order. Without _id, a new entry is inserted at the
        // end.
        db.replace("entries", null, v);
        reload();
        notifyChanged();
    }

    public void deleteRecord(int index) {
        // The _id is read before the deletes, since the reload that follows changes which index
        // names which record.
        String[] id = {String.valueOf(rowIds.get(index))};
        // Entries are deleted first, so none is left pointing at a removed record.
        db.delete("entries", "record_id = ?", id);
        db.delete("records", "_id = ?", id);
        reload();
        notifyChanged();
    }

    private void notifyChanged() {
        // Only one data listener is kept. It is called after every add, save and delete, once the
        // reload has run.
        if (dataListener != null)
            dataListener.onRecordsChanged();
    }

    public int getEventCount() {
        return records.size();
    }

    public PlaneRecord getPlaneRecord(int index) {
        // Out-of-range indexes, -1 included, give null instead of throwing.
        if (index < 0 || index >= records.size())
            return null;
        return records.get(index);
    }

    public LogbookEntry getEntry(int id, int type, int n) {
        PlaneRecord record = getPlaneRecord(id);
        return record == null ? null : record.getEvent(type, n);
    }

    /** The indexes, in time order, of the records in the given days from timestamp's day on. */
    public Vector<Integer> getEventIds(long timestamp, int dayOffset, int days) {
        // Calendar days in local time: from a Wednesday timestamp, dayOffset -1 with days 3 covers
        // Tuesday 00:00 up to, but not including, Friday 00:00.
        Calendar cal = DateUtils2.startOfDay(timestamp);
        cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.DAY_OF_MONTH, days);
        long end = cal.getTimeInMillis();
        Vector<Integer> ids = new Vector<>();
        // records are in time order, so the indexes come out ascending.
        for (PlaneRecord record : records) {
            if (record.getTimestamp() >= start && record.getTimestamp() < end)
                ids.add(record.getIndex());
        }
        return ids;
    }

    public String getEventDateTitle(int index) {
        PlaneRecord record = getPlaneRecord(index);
        return record == null ? "" : getDateTitle(record.getTimestamp());
    }

    /** "Weekday, Month day", led by the word for today on today's date. */
    public String getDateTitle(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        DateFormatSymbols dfs = new DateFormatSymbols(getLocale());
        // The DateFormatSymbols arrays are indexed by Calendar field values: weekdays from 1
        // (Sunday), months from 0.
        String title = dfs.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)] + ", " + dfs.getMonths()[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH);
        // Compared by local midnight, so any time today gets the prefix; the string lookup needs
        // init to have run.
        if (DateUtils2.startOfDay(time).getTimeInMillis() == DateUtils2.startOfDay(System.currentTimeMillis()).getTimeInMillis())
            title = context.getString(R.string.comm_modaldaytodayhdr) + ", " + title;
        return title;
    }

    // ---- settings ----

    private SharedPreferences prefs() {
        // Null before init, so the setting getters then return their defaults.
        return context == null ? null : context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public int getIntSetting(String key) {
        int def;
        // Defaults in mg/dL: 70 is the low target before and after meals, 130 the high target
        // before and 180 the high target after. "UserMajor" defaults to 1, and every other key,
        // bgunits included, to 0.
        switch (key) {
            case "BeforeMealLowBG":
            case "AfterMealLowBG":
                def = 70;
                break;
            case "BeforeMealHighBG":
                def = 130;
                break;
            case "AfterMealHighBG":
                def = 180;
                break;
            case "UserMajor":
                def = 1;
                break;
            default:
                def = 0;
        }
        SharedPreferences p = prefs();
        return p == null ? def : p.getInt(key, def);
    }

    public String getStringSetting(String key) {
        // carbUnitString defaults to "g"; every other key defaults to an empty string.
        String def = key.equals("carbUnitString") ? "g" : "";
        SharedPreferences p = prefs();
        return p == null ? def : p.getString(key, def);
    }

    /** A target in mg/dL. */
    public double getThresholdSetting(String key) {
        // Thresholds are stored as whole mg/dL ints and widened to double for the comparisons.
        return getIntSetting(key);
    }

    public Locale getLocale() {
        // Always the device default; date titles and date formatting follow it.
        return Locale.getDefault();
    }

    // ---- values and ranges ----

    /** mg/dL to the user's unit (bgunits 1 is mmol/L). */
    public double toDisplayValue(double mgdl) {
        // 180 mg/dL shows as 10.0 when bgunits is 1.
        return getIntSetting("bgunits") == 1 ? mgdl / 18.0 : mgdl;
    }

    /**
     * 0 below, 1 within, 2 above the target (after-meal targets for an after-meal reading), 3 LO
     * and 4 HI beyond the meter's range of 20 to 600 mg/dL; -1 without a reading, and for loose
     * entries, whose glucose entry holds no reading of their own.
     */
    public int getRangeState(PlaneRecord record) {
        GlucoseReading reading = record == null ? null : (GlucoseReading) record.getEvent(1, 0);
        // Record types other than 0 and 1 count as loose entries and get -1 even when they have a
        // glucose entry.
        if (reading == null || (record.getType() != 0 && record.getType() != 1))
            return -1;
        double value = reading.getValue();
        // The meter limits are checked before the targets, so 15 mg/dL gives 3 whatever the low
        // target is.
        if (value < 20)
            return 3;
        if (value > 600)
            return 4;
        CarbEntry meal = (CarbEntry) record.getEvent(3, 0);
        // Meal timing 2 on the first carb entry selects the after-meal targets; any other timing,
        // or no carb entry, selects the before-meal ones. 150 mg/dL with timing 2 falls within 70
        // to 180 and gives 1; without it, 150 is above 130 and gives 2.
        String prefix = meal != null && meal.getMealTiming() == 2 ? "AfterMeal" : "BeforeMeal";
        // Both comparisons are strict, so a value equal to a target counts as within: 70 gives 1.
        if (value < getThresholdSetting(prefix + "LowBG"))
            return 0;
        if (value > getThresholdSetting(prefix + "HighBG"))
            return 2;
        return 1;
    }

    public int getEventColor(PlaneRecord record) {
        switch (getRangeState(record)) {
            case 0:
            case 3:
                // LO shares the low colour and HI the high colour.
                return context.getResources().getColor(R.color.low);
            case 1:
                return context.getResources().getColor(R.color.inrange);
            case 2:
            case 4:
                return context.getResources().getColor(R.color.high);
            default:
                // Records without a range state draw in opaque white, the same as ChartPoint's
                // default colour.
                return 0xffffffff;
        }
    }

    public double getChartMinValue() {
        return toDisplayValue(0);
    }

    public double getChartMaxValue() {
        // The chart spans 0 to 400 mg/dL in the user's unit, which is 0 to about 22.2 in mmol/L.
        return toDisplayValue(400);
    }

    /** Room below and above the day chart for each strip of icons shown. */
    public double getPadding(boolean includeBolus, boolean includeCarbs) {
        // One 20 mg/dL band for each strip: both strips in mg/dL give 40.
        return toDisplayValue(20) * ((includeBolus ? 1 : 0) + (includeCarbs ? 1 : 0));
    }

    /** 1 breakfast (4:00 to 10:59), 2 lunch (to 15:59), 3 dinner (to 20:59), 4 snack. */
    public int getMealCode(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        // Hours 0 to 3 count as a snack.
        if (hour < 4)
            return 4;
        if (hour < 11)
            return 1;
        if (hour < 16)
            return 2;
        if (hour < 21)
            return 3;
        return 4;
    }

    /** The time of the manual reading just added, which the readings screen selects; 0 if none. */
    public long getManualReadingTimestamp() {
        return manualReadingTimestamp;
    }

    public void setManualReadingTimestamp(long time) {
        manualReadingTimestamp = time;
    }

    public String getPhotoPath() {
        // Ends with a slash so that a file name can be appended; the folder is not created here.
        return context.getFilesDir().getPath() + "/photos/";
    }

    /**
     * The "My week" summary: counts below, within and above target over the past 7 days, and the
     * mean (mg/dL) and count over the past 7, 14, 30 and 90 days. It is one map, kept current
     * whenever the records change, as the readings screen is handed it once.
     */
    public HashMap<String, ArrayList<String>> getDisplaySettings() {
        return summary;
    }

    private void updateSummary() {
        summary.clear();
        // A tally for the 7-day window only: index 0 is low (LO included), 1 within, 2 high (HI
        // included).
        int[] states = new int[3];
        // Going by the code, the windows are the last 7, 14, 30 and 90 days, counted back from now
        // in 24-hour steps.
        String[] keys = {"currentweek", "previousweek", "currentmonth", "90days"};
        int[] days = {7, 14, 30, 90};
        long now = System.currentTimeMillis();
        for (int k = 0; k < keys.length; k++) {
            double sum = 0;
            int count = 0;
            for (PlaneRecord record : records) {
                int state = getRangeState(record);
                // Skips records without a range state, records older than the window and records
                // in the future; a record exactly days[k] days old is still counted.
                if (state < 0 || record.getTimestamp() < now - days[k] * DAY || record.getTimestamp() > now)
                    continue;
                // A non-negative state means getRangeState found a glucose entry, so this cast
                // matches what it found.
                sum += ((GlucoseReading) record.getEvent(1, 0)).getValue();
                count++;
                if (k == 0)
                    states[state == 3 ? 0 : state == 4 ? 2 : state]++;
            }
            ArrayList<String> values = new ArrayList<>();
            // Each window stores the mean as a float string, then the count: readings of 100 and
            // 150 give "125.0" and "2", and no readings give "0.0" and "0".
            values.add(String.valueOf(count == 0 ? 0f : (float) (sum / count)));
            values.add(String.valueOf(count));
            summary.put(keys[k], values);
        }
        ArrayList<String> ranges = new ArrayList<>();
        for (int state : states)
            ranges.add(String.valueOf(state));
        // Stored as the low, within and high counts, in that order, as strings.
        summary.put("lowhighrangeweek", ranges);
    }

    // ---- what the readings screen hands over ----

    public void setListItems(Vector<ListItem> items) {
        listItems = items;
    }

    public void setDataListener(MyReadingPortView listener) {
        dataListener = listener;
    }

    public void setActionListener(ItemActionListener listener) {
        actionListener = listener;
    }

    /** The row type (0 reading, 3 newest reading) that the list inflated last. */
    public void setItemType(int type) {
        itemType = type;
    }

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            // Database file diary.db at schema version 1.
            super(context, "diary.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // time is epoch milliseconds, compared with System.currentTimeMillis in updateSummary;
            // travel is a 0 or 1 flag.
            db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER NOT NULL, type INTEGER NOT NULL, detail TEXT, travel INTEGER NOT NULL DEFAULT 0)");
            // num, text, text2 and code1 to code3 mean different things for each entry type, as
            // entryValues sets them; record_id holds records._id with no foreign key.
            db.execSQL("CREATE TABLE entries (_id INTEGER PRIMARY KEY AUTOINCREMENT, record_id INTEGER NOT NULL, type INTEGER NOT NULL, num REAL, text TEXT, text2 TEXT, code1 INTEGER, code2 INTEGER, code3 INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
