package app.chart;

/** Layout figures shared between the screens. */
public class LayoutState {
    /** How much taller than its layout height the chart area was made, in pixels. */
    public static int extraHeight = 0;
}
