// Stand-in for the chart library's x/y series (AChartEngine is served by no registry here).
package series;

import java.util.ArrayList;

public class ReadingsDataSeries {
    private final String title;
    private final ArrayList<double[]> points = new ArrayList<>();

    public ReadingsDataSeries(String title) {
        this.title = title;
    }

    public void add(double x, double y) {
        points.add(new double[]{x, y});
    }

    /** Removes the point at that index; an index past the end is ignored. */
    public void remove(int index) {
        if (index >= 0 && index < points.size())
            points.remove(index);
    }

    public int getItemCount() {
        return points.size();
    }

    public double getX(int index) {
        return points.get(index)[0];
    }

    public double getY(int index) {
        return points.get(index)[1];
    }
}
