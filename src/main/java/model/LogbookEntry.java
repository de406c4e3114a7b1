/*
 * Base of every record entry. A subclass passes its fixed type code, which type-based lookups
 * match and which never changes after construction.
 */
package model;

/**
 * One entry of a record. Its type says what it is: 1 GlucoseReading, 3 CarbEntry, 4 NoteRecord,
 * 5 ExerciseRecord, 6 CarbItem, 7 InsulinDose, 8 LocationRecord, 16 PhotoRecord.
 */
public class LogbookEntry {
    private final int type;

    protected LogbookEntry(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
