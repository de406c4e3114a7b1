// Stand-in for the chart library's chart renderer (AChartEngine is served by no registry here):
// the visible x and y ranges, the look of the chart and what the user may do with it. This view
// draws no axes, legend or labels and does not zoom, so those switches are only kept.
package render;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ChartRenderer {
    private final List<PointSeries> series = new ArrayList<>();
    private boolean antialiasing;
    private int backgroundColor;
    private int[] margins = {0, 0, 0, 0};
    private boolean panX, panY;
    private boolean showGrid;
    private int gridColor;
    private double xMin, xMax, yMin, yMax;
    private boolean clickEnabled;
    private int selectableBuffer;

    public void addPointSeries(PointSeries s) {
        series.add(s);
    }

    public List<PointSeries> getPointSeries() {
        return series;
    }

    public void setAntialiasing(boolean on) {
        antialiasing = on;
    }

    public boolean isAntialiasing() {
        return antialiasing;
    }

    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setLabelTextSize(int size) {
    }

    public void setLabelColor(int color) {
    }

    public void setLocale(Locale locale) {
    }

    public void setTypeface(Typeface typeface) {
    }

    public void setXLabelCount(int count) {
    }

    /** top, left, bottom, right in pixels. */
    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public int[] getMargins() {
        return margins;
    }

    /**
     * The y flag is stored but never read, so this view never pans vertically.
     */
    public void setPanEnabled(boolean x, boolean y) {
        panX = x;
        panY = y;
    }

    public boolean isPanXEnabled() {
        return panX;
    }

    public void setZoomEnabled(boolean x, boolean y) {
    }

    public void setShowLegend(boolean show) {
    }

    public void setShowAxes(boolean show) {
    }

    public void setShowGrid(boolean show) {
        showGrid = show;
    }

    public boolean isShowGrid() {
        return showGrid;
    }

    public void setGridColor(int color) {
        gridColor = color;
    }

    public int getGridColor() {
        return gridColor;
    }

    public void setShowYLabels(boolean show) {
    }

    public void setInScroll(boolean inScroll) {
    }

    public void setXAxisMin(double min) {
        xMin = min;
    }

    public double getXAxisMin() {
        return xMin;
    }

    public void setXAxisMax(double max) {
        xMax = max;
    }

    public double getXAxisMax() {
        return xMax;
    }

    public void setYAxisMin(double min) {
        yMin = min;
    }

    public double getYAxisMin() {
        return yMin;
    }

    public void setYAxisMax(double max) {
        yMax = max;
    }

    public double getYAxisMax() {
        return yMax;
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    /** How far from a point, in pixels, a tap still hits it. */
    public void setSelectableBuffer(int buffer) {
        selectableBuffer = buffer;
    }

    public int getSelectableBuffer() {
        return selectableBuffer;
    }
}
