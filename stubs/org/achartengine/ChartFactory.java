// Stand-in for the chart library's factory (AChartEngine is served by no registry here).
package org.achartengine;

import android.content.Context;

import render.ChartRenderer;
import series.DataSet;

public class ChartFactory {
    /** A time chart; the date format is for labels, which this view does not draw. */
    public static GraphicalView getTimeChartView(Context context, DataSet dataSet, ChartRenderer renderer, String format) {
        return new GraphicalView(context, dataSet, renderer);
    }
}
