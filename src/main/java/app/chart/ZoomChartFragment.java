/*
 * Shows one chart of the supplied points, scaled between their lowest and highest display values.
 * setData must run before the view is created, because onCreateView sorts the points and hands
 * them to the chart. About 400 ms after activity creation, a posted task sets the range and size
 * and applies the zoom settings. applyZoom may be called at any time; it stores the settings and
 * forwards them only once the chart view exists.
 */
package app.chart;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import model.GlucoseReading;
import model.PlaneRecord;
import com.soltetix.contour.AppContext;
import com.soltetix.contour.ReadingAdapterHost;
import com.soltetix.contour.it.R;

public class ZoomChartFragment extends Fragment implements ReadingAdapterHost {

	private AppContext manager;
	private DayOverlayView2 chartView;
	private View rootView;
	/**
	 * Defaults used when setData is never called.
	 */
	private int filterType = 6;
	private int displayMode = 1;
	private boolean includeBolus, includeCarbs;
	private Vector<ChartPoint> readings = null;
	
	public static final ZoomChartFragment newInstance(Context context) {
		ZoomChartFragment chartFragment = new ZoomChartFragment();
		return chartFragment;
	}
	
	/**
	 * Sorts ascending by the timestamp of each point's plane record. Collections.sort is stable,
	 * so points with equal timestamps keep their order.
	 */
	private void sortReadings() {
		if (readings != null && readings.size() > 0) {
			Collections.sort(readings, new Comparator<ChartPoint>() {
				@Override
				public int compare(ChartPoint p1, ChartPoint p2) {
					PlaneRecord r1 = manager.getPlaneRecord(p1.getPlaneId());
					PlaneRecord r2 = manager.getPlaneRecord(p2.getPlaneId());
					if (r1.getTimestamp() < r2.getTimestamp())
						return -1;
					else if (r1.getTimestamp() == r2.getTimestamp())
						return 0;
					else
						return 1;
				}
			});
		}
	}
	
	/**
	 * Zero doubles as the "none yet" marker. Display values 5.2, 7.9 and 6.1 give 7.9, and no
	 * found readings give 0.
	 */
	public double getMaxValue() {
		double max = 0;

		for (ChartPoint pt : readings) {
			GlucoseReading reading = (GlucoseReading) manager.getEntry(pt.getPlaneId(),
					1, 0);
			if (reading != null) {
				double v = reading.getValue();
				v = manager.toDisplayValue(v);
				if (max == 0 || v > max)
					max = v;
			} 
		}
		return max;
	}

	/**
	 * Same scan as getMaxValue: 5.2 is taken first because min is 0, and it then stays below 7.9
	 * and 6.1, so the result is 5.2.
	 */
	public double getMinValue() {
		double min = 0;
		for (ChartPoint pt : readings) {
			GlucoseReading reading = (GlucoseReading) manager.getEntry(pt.getPlaneId(),
					1, 0);
			if (reading != null) {
				double v = reading.getValue();
				v = manager.toDisplayValue(v);
				if (min == 0 || v < min)
					min = v;
			} 
		}
		return min;
	}
	
	/**
	 * Stores the caller's Vector itself and triggers no redraw; the values are read when the view
	 * is created and in the delayed task.
	 */
	public void setData(Vector<ChartPoint> points, int filterType, int displayMode, boolean includeBolus, boolean includeCarbs){
		readings = points;
		this.filterType = filterType;
		this.displayMode = displayMode;
		this.includeBolus = includeBolus;
		this.includeCarbs = includeCarbs;
	}

	public void applyZoom(int filterType,
				int displayMode, boolean includeBolus, boolean includeCarbs){
		this.filterType = filterType;
		this.displayMode = displayMode;
		this.includeBolus = includeBolus;
		this.includeCarbs = includeCarbs;
		// Before onCreateView the chart view is null, so the settings are only stored and are
		// applied later by the delayed task.
		if(chartView!=null){
			chartView.updateLayout(filterType, displayMode, includeBolus, includeCarbs);
		}
		
		
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Run after layout so the chart view has its final size.
		rootView.postDelayed(new Runnable() {
			public void run() {
					chartView.setRange(getMinValue(), getMaxValue());
					chartView.setSize(chartView.getWidth(), chartView.getHeight());
					applyZoom(filterType, displayMode, includeBolus, includeCarbs);
			}
		}, 400);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		rootView = inflater.inflate(R.layout.zoom_fragment_layout,
				container, false);		
		
		RelativeLayout chartContainer = (RelativeLayout) rootView.findViewById(R.id.chart_container);
		manager = AppContext.getInstance();
		// Sorting happens in place, so the same Vector the caller passed to setData is reordered
		// too.
		sortReadings();
		chartView = new DayOverlayView2(getActivity(), this, rootView);
		chartView.setPoints(readings);
		chartContainer.addView(chartView, 0);
		
		return rootView;
	}
		
}
