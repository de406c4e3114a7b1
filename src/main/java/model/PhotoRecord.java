/*
 * A photo entry with type code 16, holding only the file name, which is stored as given.
 */
package model;

/** A photo, by its file name under AppContext.getPhotoPath(). */
public class PhotoRecord extends LogbookEntry {
    private final String fileName;

    public PhotoRecord(String fileName) {
        super(16);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
