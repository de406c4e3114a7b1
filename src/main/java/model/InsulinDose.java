/*
 * An immutable insulin entry with type code 7, which PlaneRecord.getInsulinCount counts.
 */
package model;

/** An insulin dose: its name, units and unit text; a hidden dose is not shown. */
public class InsulinDose extends LogbookEntry {
    private final String name;
    private final float value;
    private final String unit;
    private final boolean hidden;

    public InsulinDose(String name, float value, String unit, boolean hidden) {
        super(7);
        this.name = name;
        this.value = value;
        this.unit = unit;
        this.hidden = hidden;
    }

    public String getName() {
        return name;
    }

    public float getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** The dose as it is shown on a chart pill: whole units without decimals. */
    public String getLabel() {
        // The int cast truncates, so only a whole value compares equal. For example, 4.0f prints
        // as "4", while 2.5f fails the test and prints as "2.5".
        return value == (int) value ? String.valueOf((int) value) : String.valueOf(value);
    }
}
