// Stand-in for the chart library's point shapes (AChartEngine is served by no registry here).
package shapes;

public enum PointShape {
    CIRCLE, DIAMOND
}
