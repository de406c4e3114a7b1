/*
 * An immutable location entry with type code 8.
 */
package model;

/** Where a record was made: an address (may be empty) and whether the place is known. */
public class LocationRecord extends LogbookEntry {
    private final String address;
    private final boolean valid;

    public LocationRecord(String address, boolean valid) {
        super(8);
        // Null becomes empty, so getAddress never returns null. Validity is kept apart from
        // whether the text is empty.
        this.address = address == null ? "" : address;
        this.valid = valid;
    }

    public String getAddress() {
        return address;
    }

    public boolean isValid() {
        return valid;
    }
}
