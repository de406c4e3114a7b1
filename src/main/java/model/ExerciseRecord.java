/*
 * Keeps an exercise entry with type code 5 as immutable values, and maps its kind to a string
 * resource for the shown intensity.
 */
package model;

import com.soltetix.contour.it.R;

/** Exercise: kind 0 is a named activity, 1 to 3 light, moderate and intense; value in minutes. */
public class ExerciseRecord extends LogbookEntry {
    private final int kind;
    private final String name;
    private final int value;
    private final String unit;

    public ExerciseRecord(int kind, String name, int value, String unit) {
        super(5);
        this.kind = kind;
        this.name = name;
        this.value = value;
        this.unit = unit;
    }

    public int getKind() {
        return kind;
    }

    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public int getNameResId() {
        // Kind 1 gives the light string and 2 the moderate string. Every other kind, 0 and 3
        // included, reaches the default and gets the intense string.
        switch (kind) {
            case 1:
                return R.string.exercise_light;
            case 2:
                return R.string.exercise_moderate;
            default:
                return R.string.exercise_intense;
        }
    }
}
