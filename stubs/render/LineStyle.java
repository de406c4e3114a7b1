// Stand-in for the chart library's line styles (AChartEngine is served by no registry here).
package render;

public enum LineStyle {
    SOLID, DOTTED
}
