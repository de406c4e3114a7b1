/*
 * An immutable food item with type code 6. PlaneRecord.getCarbAmount sums its grams with the
 * meal's grams.
 */
package model;

/** One named food of a meal, with its carb grams. */
public class CarbItem extends LogbookEntry {
    private final String name;
    private final float amount;

    public CarbItem(String name, float amount) {
        super(6);
        this.name = name;
        this.amount = amount;
    }

    public String getName() {
        return name;
    }

    public float getAmount() {
        return amount;
    }
}
