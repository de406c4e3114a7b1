/*
 * Holds one plotted marker: its position, the index of the record it draws, its drawing style and
 * its reading. The plane id is looked up through AppContext.getPlaneRecord, so the default of -1
 * finds no record. The label is worked out on each call from the stored mg/dL value and the
 * current bgunits setting, so a change of unit shows on the next call without rebuilding the
 * points.
 */
package app.chart;

import android.content.Context;

import com.soltetix.contour.AppContext;

import shapes.PointShape;

/**
 * One marker of the day charts: where it is drawn, the record it stands for, its colour, shape and
 * icon code, and its glucose value (mg/dL), whose label is shown in the user's unit.
 */
public class ChartPoint {
    private float x;
    private float y;
    private int planeId = -1;
    private int iconType = -1;
    private int color = 0xffffffff;
    private PointShape shape = PointShape.CIRCLE;
    private boolean lineBreak;
    /**
     * Boxed so that null can mean no value was ever set; getLabel treats that like 0.
     */
    private Double value;
    private String detail = "";

    /**
     * The int position is stored as float; the context is not kept.
     */
    public ChartPoint(Context context, int x, int y) {
        this.x = x;
        this.y = y;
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

    public int getPlaneId() {
        return planeId;
    }

    public void setPlaneId(int planeId) {
        this.planeId = planeId;
    }

    public int getIconType() {
        return iconType;
    }

    public void setIconType(int iconType) {
        this.iconType = iconType;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public PointShape getShape() {
        return shape;
    }

    public void setShape(PointShape shape) {
        this.shape = shape;
    }

    /** Whether the line is broken before this point. */
    public void setBreak(boolean lineBreak) {
        this.lineBreak = lineBreak;
    }

    /** No marker of this app is pinned to the middle of the chart. */
    public boolean isPinned() {
        return false;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * The value in the user's unit, or null for a marker without a reading (a loose entry's
     * glucose entry holds 0).
     */
    public String getLabel() {
        // Both null and 0 give no label, so a point whose reading is 0 draws without text.
        if (value == null || value == 0)
            return null;
        // Reads bgunits on every call: 126 mg/dL gives "126", or "7.0" when bgunits is 1.
        return DateUtils2.formatReading(value.floatValue(), AppContext.getInstance().getIntSetting("bgunits"));
    }
}
