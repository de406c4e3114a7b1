/*
 * Describes one pill of the zoom chart's insulin or carb strip. Its x, label and type are fixed at
 * construction, while y and the plane index start at 0 and are set later through their setters.
 */
package model;

/** A pill in the insulin or carb strip of the zoom chart, at the x of its record's point. */
public class OverlayPoint {
    public static final int TYPE_INSULIN = 1;
    public static final int TYPE_CARB = 2;

    private final float x;
    private float y;
    private final String label;
    private final int type;
    private int planeIndex;

    public OverlayPoint(float x, String label, int type) {
        this.x = x;
        this.label = label;
        this.type = type;
    }

    public OverlayPoint(float x, float carbAmount, int type) {
        // Grams are formatted the same way as InsulinDose.getLabel: 45.0f becomes "45" and 12.5f
        // stays "12.5".
        this(x, carbAmount == (int) carbAmount ? String.valueOf((int) carbAmount) : String.valueOf(carbAmount), type);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public int getPlaneIndex() {
        return planeIndex;
    }

    public void setPlaneIndex(int planeIndex) {
        this.planeIndex = planeIndex;
    }
}
