/*
 * Holds what one row of the readings list needs: its kind, and a day title, a day date or a record
 * with its event id. The list adapter also sets display text and an expanded state on it. The
 * constructor fixes the type: a String makes a title row (1), a record makes a reading row (0),
 * and other kinds are made from the int alone.
 */
package app.chart;

import model.GlucoseReading;
import model.PlaneRecord;

/**
 * One row of the readings list. Types: 0 reading, 1 day title, 2 the "My week" summary, 3 the
 * newest reading, 4 no readings.
 */
public class ListItem {
    private int type;
    private String title;
    private PlaneRecord record;
    /**
     * -1 unless the record constructor sets it.
     */
    private int eventId = -1;
    /**
     * -1 until setRecordIndex is called.
     */
    private int recordIndex = -1;
    /**
     * -1 means no date. ReadingListView.updateTitle treats a negative date as missing and keeps
     * looking further up the list.
     */
    private long date = -1;
    private String time = "";
    private String meridiem = "";
    private boolean divider = true;
    private boolean expanded;
    private int pillHeight;

    public ListItem(int type) {
        this.type = type;
    }

    public ListItem(String title) {
        this(1);
        this.title = title;
    }

    public ListItem(PlaneRecord record, int eventId) {
        this(0);
        this.record = record;
        this.eventId = eventId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public PlaneRecord getRecord() {
        return record;
    }

    public int getEventId() {
        return eventId;
    }

    public int getRecordIndex() {
        return recordIndex;
    }

    public void setRecordIndex(int recordIndex) {
        this.recordIndex = recordIndex;
    }

    public void setDate(long date) {
        this.date = date;
    }

    /** The day of a title or no-readings row; -1 for other rows. */
    public long getDate() {
        return date;
    }

    public void setTimeText(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setAmPmText(String meridiem) {
        this.meridiem = meridiem;
    }

    public String getMeridiem() {
        return meridiem;
    }

    public void setShowDivider(boolean divider) {
        this.divider = divider;
    }

    public boolean hasDivider() {
        return divider;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /** Rows of a record show their pill; the adapter shows it for readings (types 0 and 1) only. */
    public boolean isPillVisible() {
        return record != null;
    }

    /** The reading in mg/dL, 0 without one. */
    public float getReading() {
        // getEvent(1, 0) asks for the record's type 1 entry at position 0, which
        // AppContext.readEntry builds as a GlucoseReading.
        GlucoseReading reading = record == null ? null : (GlucoseReading) record.getEvent(1, 0);
        // The stored double is narrowed to float. A missing record and a missing reading both give
        // 0, so 0 cannot tell them apart.
        return reading == null ? 0 : (float) reading.getValue();
    }

    public void setPillHeight(int pillHeight) {
        this.pillHeight = pillHeight;
    }

    /** The summary row's pill height, which sets how far down its table starts. */
    public int getTopOffset() {
        return pillHeight;
    }
}
