// Stand-in for the chart library's data set (AChartEngine is served by no registry here).
package series;

import java.util.ArrayList;
import java.util.List;

public class DataSet {
    private final List<ReadingsDataSeries> series = new ArrayList<>();

    public void addSeries(ReadingsDataSeries s) {
        series.add(s);
    }

    public List<ReadingsDataSeries> getSeries() {
        return series;
    }
}
