/*
 * Holds one time-stamped record and its entries. It answers type-based questions by scanning the
 * entries in list order: the n-th entry of a type, the count of a type, and the carb total. The
 * entries list is kept as passed, not copied, so a change made through getEntries or by the caller
 * shows in every later query.
 */
package model;

import java.util.ArrayList;

/**
 * One diary record at one time: its type (0 meter reading, 1 manual reading, 22 loose entry,
 * -1 invalid), its entries, a detail text and a travel flag. Its index is its place in time order
 * among all records, and serves as its id.
 */
public class PlaneRecord {
    private final int index;
    private final long timestamp;
    private final int type;
    private final String detail;
    private final boolean travel;
    private final ArrayList<LogbookEntry> entries;

    public PlaneRecord(int index, long timestamp, int type, String detail, boolean travel, ArrayList<LogbookEntry> entries) {
        this.index = index;
        this.timestamp = timestamp;
        this.type = type;
        // A null detail becomes empty, so getDetail never returns null.
        this.detail = detail == null ? "" : detail;
        this.travel = travel;
        this.entries = entries;
    }

    public int getIndex() {
        return index;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /** Timestamps are kept in the phone's local time, so this is the same instant. */
    public long getLocalTimestamp() {
        return timestamp;
    }

    public int getType() {
        return type;
    }

    public String getDetail() {
        return detail;
    }

    public boolean isTravel() {
        return travel;
    }

    public ArrayList<LogbookEntry> getEntries() {
        return entries;
    }

    /** The n-th entry of the given type, or null. */
    public LogbookEntry getEvent(int type, int n) {
        for (LogbookEntry entry : entries) {
            // n counts down only on entries of the wanted type. With entries [glucose, insulin,
            // note, insulin], getEvent(7, 1) passes the first insulin (n goes from 1 to 0) and
            // returns the second. A negative n never reaches 0, so it gives null.
            if (entry.getType() == type && n-- == 0)
                return entry;
        }
        return null;
    }

    public int getEventCount(int type) {
        int count = 0;
        for (LogbookEntry entry : entries) {
            if (entry.getType() == type)
                count++;
        }
        return count;
    }

    public int getInsulinCount() {
        // Type 7 is InsulinDose; type 4 below is NoteRecord.
        return getEventCount(7);
    }

    public int getNoteCount() {
        return getEventCount(4);
    }

    /** The record's carb total: the meal's grams plus those of its food items. */
    public float getCarbAmount() {
        float total = 0;
        for (LogbookEntry entry : entries) {
            // Matches by class, not by type code. A 30 g meal with food items of 10 g and 5 g
            // gives 45, and a record with neither gives 0.
            if (entry instanceof CarbEntry)
                total += ((CarbEntry) entry).getAmount();
            else if (entry instanceof CarbItem)
                total += ((CarbItem) entry).getAmount();
        }
        return total;
    }
}
