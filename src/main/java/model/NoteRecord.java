/*
 * A note entry with type code 4, whose text is empty rather than null.
 */
package model;

public class NoteRecord extends LogbookEntry {
    private final String text;

    public NoteRecord(String text) {
        super(4);
        this.text = text == null ? "" : text;
    }

    public String getText() {
        return text;
    }
}
