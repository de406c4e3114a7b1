// Stand-in for the chart library's series renderer (AChartEngine is served by no registry here):
// how one series' points and joining line are drawn.
package render;

import series.PointStyleProvider;
import shapes.PointShape;

public class PointSeries {
    private int color = 0xffffffff;
    private float pointSize = 6;
    private PointShape pointShape = PointShape.CIRCLE;
    /** after-meal low, after-meal high, before-meal low, before-meal high. */
    private double[] targetRanges;
    private int[] rangeColors;
    private PointStyleProvider styleProvider;
    private boolean fillPoints;
    private LineStyle lineStyle = LineStyle.SOLID;
    private float lineWidth = 1;
    private double pointFillX = Double.MAX_VALUE;

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public float getPointSize() {
        return pointSize;
    }

    public LineStyle getLineStyle() {
        return lineStyle;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setPointSize(float size) {
        pointSize = size;
    }

    public void setPointShape(PointShape shape) {
        pointShape = shape;
    }

    public void setTargetRanges(double afterLow, double afterHigh, double beforeLow, double beforeHigh) {
        targetRanges = new double[]{afterLow, afterHigh, beforeLow, beforeHigh};
    }

    /** The colours of points below, within and above the before-meal target. */
    public void setRangeColors(int low, int inRange, int high) {
        rangeColors = new int[]{low, inRange, high};
    }

    public void setPointStyleProvider(PointStyleProvider provider) {
        styleProvider = provider;
    }

    public void setFillPoints(boolean fill) {
        fillPoints = fill;
    }

    public void setLineStyle(LineStyle style) {
        lineStyle = style;
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    /** Points after this x are drawn unfilled. */
    public void setPointFillX(double x) {
        pointFillX = x;
    }

    public PointShape shapeAt(double x) {
        return styleProvider != null ? styleProvider.getPointShape(x) : pointShape;
    }

    public boolean filledAt(double x) {
        if (!fillPoints)
            return false;
        return styleProvider != null ? styleProvider.isPointFilled(x) : x <= pointFillX;
    }

    public int colorAt(double x, double y) {
        if (styleProvider != null)
            return styleProvider.getPointColor(x);
        if (rangeColors == null || targetRanges == null)
            return color;
        return y < targetRanges[2] ? rangeColors[0] : y > targetRanges[3] ? rangeColors[2] : rangeColors[1];
    }
}
