/*
 * Holds the meal entry of a record as immutable values. The type code 3 passed to LogbookEntry is
 * what PlaneRecord.getEvent and getEventCount match on, and PlaneRecord.getCarbAmount adds its
 * grams to the grams of any CarbItem entries of the same record.
 */
package model;

/**
 * The meal of a record: meal code (1 breakfast, 2 lunch, 3 dinner, 4 snack, 0 unknown), meal
 * timing (1 before, 2 after, 3 fasting), the chart filter it belongs to, and its carb grams.
 */
public class CarbEntry extends LogbookEntry {
    private final int mealCode;
    private final int mealTiming;
    private final int chartType;
    private final float amount;

    public CarbEntry(int mealCode, int mealTiming, int chartType, float amount) {
        super(3);
        this.mealCode = mealCode;
        this.mealTiming = mealTiming;
        this.chartType = chartType;
        this.amount = amount;
    }

    public int getMealCode() {
        return mealCode;
    }

    public int getMealTiming() {
        return mealTiming;
    }

    public int getChartType() {
        return chartType;
    }

    public float getAmount() {
        return amount;
    }
}
