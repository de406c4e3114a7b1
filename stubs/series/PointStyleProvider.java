// Stand-in for the chart library's per-point style callback (AChartEngine is served by no
// registry here): the shape, fill and colour of the point at x.
package series;

import shapes.PointShape;

public interface PointStyleProvider {
    PointShape getPointShape(double x);

    boolean isPointFilled(double x);

    int getPointColor(double x);
}
