/*
 * An immutable glucose entry with type code 1.
 */
package model;

/** A glucose value in mg/dL and where it came from ("HK" for a partner app). */
public class GlucoseReading extends LogbookEntry {
    private final double value;
    private final String source;

    public GlucoseReading(double value, String source) {
        super(1);
        this.value = value;
        // A null source is stored as empty, so getSource never returns null.
        this.source = source == null ? "" : source;
    }

    public double getValue() {
        return value;
    }

    public String getSource() {
        return source;
    }
}
