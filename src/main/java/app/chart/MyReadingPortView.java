/*
 * Shows a portrait screen that pairs a scrollable list of glucose readings, grouped under day
 * headers, with a horizontally pannable time chart of the same readings, and keeps the two in
 * step. The constructor only inflates the layout, so initView must run next: it rebuilds the item
 * vector from the data manager's records, builds the chart series and renderer, wires the list
 * view and adapter, and selects the newest reading. Selecting a position does four things: it
 * scrolls the list, sets the title, moves the chart's three-day x window and sets the cutoff for
 * filled points. Chart drags come back through chartListener, which maps a time to a record index
 * with findIndexForValue. The items vector, the readingTimes map and pointFillX are shared by list
 * building, chart point styling and selection. refresh repeats the full rebuild, while onRefresh
 * only repaints and updates target ranges, progress and the add button.
 */
package app.chart;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.ReadingAdapterHost;
import com.soltetix.contour.it.R;

import intro.IntroTourController;
import model.FeatureGate;
import model.GlucoseReading;
import model.PlaneRecord;
import render.ChartRenderer;
import render.LineStyle;
import render.PointSeries;
import series.DataSet;
import series.PointStyleProvider;
import series.ReadingsDataSeries;
import shapes.PointShape;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.Vector;

public class MyReadingPortView extends RelativeLayout implements ItemActionListener, ScrollListener, ReadingAdapterHost {
	private Context context;
    private ReadingListAdapter listAdapter;
	/**
	 * List rows in display order: day headers, empty-day rows, readings and a trailing pill row.
	 * The same instance is handed to the adapter and the data manager, and rebuildList clears and
	 * refills it in place.
	 */
	private Vector<ListItem> items = new Vector<ListItem>();
	private org.achartengine.GraphicalView chartView;
	ReadingsDataSeries readingsSeries;
	private PointSeries pointSeries;
    private com.soltetix.contour.AppContext dataManager;
	private IntroTourController introTour;
	private ProgressDialog progressDialog;
	private ImageView addButton;
	private boolean hasEvents;
	private ReadingListView listView;
	/**
	 * Start of the day last passed to setSelectedDay, or -1 when the next call should only record
	 * the day without panning the chart.
	 */
	private long lastSelectedDay = -1;
    private ChartRenderer chartRenderer;
	/**
	 * Time of the record that opened the current day group while rebuildList runs; -1 means no
	 * reading has been grouped yet.
	 */
	private long currentDayStart = -1;
	/**
	 * Timestamp of the first reading in the current day group, used as the start when filling
	 * skipped days before the next group.
	 */
	private long sectionStart = -1;
	/**
	 * Raw timestamp last given to setSelectedDay, read by getCurrentDate.
	 */
	private long selectedDate = -1;
	private boolean manualSyncPending = false;
	/**
	 * Maps each plotted reading's timestamp to its record index, so the point style callbacks,
	 * which only receive an x value, can find the record.
	 */
	private HashMap<Double,Integer> readingTimes = new HashMap<Double,Integer>();
	/**
	 * Position in items of the row typed as the newest reading, or -1; lets addListItem reset an
	 * earlier row to type 0 when a later record becomes the last.
	 */
	private int lastItemIndex = -1;
	/**
	 * Measured height of line1 in the row just before the trailing pill, stored by
	 * updateBottomPill.
	 */
	private int bigPillHeight;
	/**
	 * Time cutoff for filled chart points: a point whose record's local time is later than this is
	 * drawn hollow, and a negative value makes every point hollow.
	 */
	private double pointFillX;
	
	/**
	 * Chart gesture callbacks. A finished day selection scrolls the list and reloads the chart
	 * window, a drag preview only scrolls the list, and a day view request stores the offset and
	 * asks the activity to change orientation.
	 */
	org.achartengine.DragListener chartListener = new org.achartengine.DragListener() {

		@Override
		public void onDaySelected(double maxValue) {
			int key = findIndexForValue(maxValue);			
			AppLogger.verbose("ISSUES10", "key : " + key + " maxValue : " + maxValue);
			setSelectedPosition(key, true, true);
		}

		@Override
		public void onDayViewRequested(int dayOffset) {
			// The offset is used once by getCurrentDate, which subtracts it from the selected date
			// and then resets it to zero.
			MyReadingPortView.this.dayOffset = dayOffset;
			((MainActivity)context).changeOrientation();
		}

		@Override
		public void onDragPreview(double previewDate) {
			int key = findIndexForValue(previewDate);			
			setSelectedPosition(key, true, false);
		}
		
	};


	int dayOffset = 0;

    /**
     * Inflates the layout into this view and creates the intro tour; the list and chart are not
     * built until initView runs.
     */
    public MyReadingPortView(Context context) {
        super(context);
        this.context = context;
        inflateLayout(context);
        initData();
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated children directly to this RelativeLayout.
        inflater.inflate(R.layout.myreading_port, this);
    }

    private void initData() {
        dataManager = com.soltetix.contour.AppContext.getInstance();
		introTour = new IntroTourController(context, this);
    }

	/**
	 * Builds the list data before the list view and adapter, because the adapter wraps items. The
	 * final setSelectedPosition needs both the adapter and chartRenderer to exist.
	 */
	public void initView() {
		initData();
		rebuildList();
		buildChart();
		updateDemoText();
        // The list view is created in code and appended to the root layout rather than inflated.
        listView = new ReadingListView(context, this);
		((LinearLayout)findViewById(R.id.root)).addView(listView);
        addButton = ((ImageView)findViewById(R.id.ic_add));
        listAdapter = new ReadingListAdapter(context, items, listView);
        dataManager.setListItems(items);
        listAdapter.setDisplaySettings(dataManager.getDisplaySettings());
        // Called after the adapter exists, since setManualSyncStatus does nothing while
        // listAdapter is null.
        setManualSyncStatus(false);
        listAdapter.setActionListener(this);
        dataManager.setDataListener(this);
        listView.setEventListListener(this);
		listView.setAdapter(listAdapter);
		// Selecting the last event index shows the newest reading; with no events the method
		// instead sets a three-day window ending today.
		setSelectedPosition(dataManager.getEventCount()-1, true, true);
		float scrollFriction = ViewConfiguration.getScrollFriction();
		// Tripling the platform scroll friction makes flings in the reading list shorter.
		listView.setFriction(3*scrollFriction);
	}
	
	/**
	 * With no events, adds an empty-day row, titles the list with today's date and adds a trailing
	 * pill of height 100. Otherwise it calls addListItem once per event, then adds a trailing pill
	 * of height 0 whose real height updateBottomPill computes later.
	 */
	private void rebuildList() {
		items.clear();
		// Resetting these makes the first record processed open a new day group, and keeps a stale
		// position from an earlier build from being retyped.
		currentDayStart = -1;
		lastItemIndex = -1;
		Calendar cal = Calendar.getInstance();
		if (context instanceof MainActivity)
			DateUtils2.prepareActivity(((MainActivity)context));
		if (dataManager.getEventCount() == 0) {
			ListItem emptyItem = new ListItem(4);
			emptyItem.setShowDivider(false);
            items.add(emptyItem);
			DateFormatSymbols dfs = new DateFormatSymbols(com.soltetix.contour.AppContext.getInstance().getLocale());
			// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7, matching the indexes of getWeekdays,
			// and MONTH runs from 0 to 11 like getMonths, so both arrays are indexed directly; a
			// Tuesday gives index 3.
			String txt = getResources().getString(R.string.comm_modaldaytodayhdr) + ", " + dfs.getWeekdays()[cal.get(Calendar.DAY_OF_WEEK)] + ", " + dfs.getMonths()[cal.get(Calendar.MONTH)] + " " + cal.get(Calendar.DAY_OF_MONTH);
			((TextView)findViewById(R.id.listTitle)).setText(txt);
			ListItem lastItem = new ListItem(2);
			lastItem.setPillHeight(100);
			items.add(lastItem);
		}
		else {
			for (int i=0; i<dataManager.getEventCount(); i++) {
				addListItem(i);
			}
		}
		
		if (dataManager.getEventCount() > 0) {
			ListItem lastItem = new ListItem(2);
			hasEvents = true;
			lastItem.setPillHeight(0);
			items.add(lastItem);
		}
	}

	/**
	 * Appends one record's row, inserting a day header, and rows for any skipped days, when the
	 * record's calendar day differs from the current group's. A missing record, or one with no
	 * glucose entry at event slot (1, 0), adds no row.
	 */
	private void addListItem(int i) {
		Calendar cal = Calendar.getInstance();
		PlaneRecord record = dataManager.getPlaneRecord(i);
		if (record == null) {
			AppLogger.debug("", "event is null for " + i + " total: " + dataManager.getEventCount());
			return;
		}
		
		GlucoseReading glucoseReading = (GlucoseReading) record.getEvent(1, 0);
		if (glucoseReading == null) {
			AppLogger.debug("", "glucose is null for " + i + " total: " + dataManager.getEventCount());
			AppContext.getInstance().getUserProfile().logMessage(5, "ANDROID", 23, "MyReadingPortView.addListItem() Glucose is null for index : " + i + " mDataManager.getEventCount() : " +dataManager.getEventCount());
			return;
		}
		
		cal.setTimeInMillis(record.getTimestamp());
		long ds = cal.getTimeInMillis();
		Calendar currentCal = Calendar.getInstance();
		// currentCal starts at the epoch and moves to currentDayStart only once a group exists;
		// the first record takes the other branch, so the epoch value is never compared.
		currentCal.setTimeInMillis(0);
		if (currentDayStart != -1)
			currentCal.setTimeInMillis(currentDayStart);
		boolean visibleDayBreak = false;
		if (currentDayStart == -1) {
			currentDayStart = ds;
			sectionStart = record.getTimestamp();
		}
		else if (currentCal.get(Calendar.MONTH) != cal.get(Calendar.MONTH) ||
				currentCal.get(Calendar.DAY_OF_MONTH) != cal.get(Calendar.DAY_OF_MONTH) ||
				currentCal.get(Calendar.YEAR) != cal.get(Calendar.YEAR)) {
			currentDayStart = ds;
			// Rows for the days between the previous group's first reading and this one are added
			// before this day's header.
			addDaySeparators(sectionStart, record.getTimestamp());
			sectionStart = record.getTimestamp();
			visibleDayBreak = true;
			ListItem sectionItem = new ListItem(dataManager.getEventDateTitle(i));
			sectionItem.setDate(record.getTimestamp());
			items.add(sectionItem);
		}

		ListItem item = new ListItem(record, i);
		// The last event gets type 3. If an earlier row of this build already held that type it is
		// reset to 0, so this method leaves at most one row typed 3.
		if (i == dataManager.getEventCount()-1) {
			if (lastItemIndex >= 0)
				items.get(lastItemIndex).setType(0);
			// Taken before the add at the end of this method, so it is the position the new item
			// will occupy.
			lastItemIndex = items.size();
			item.setType(3);
		}
		// The first row of each day, and the very first reading, hide their divider.
		if (visibleDayBreak || i==0)
			item.setShowDivider(false);
		
		item.setRecordIndex(record.getIndex());
		String hour;
		int min = cal.get(Calendar.MINUTE);
		String ampmText = "";
		// A TimeFormat of 0 or less selects the 12-hour clock, where hour 0 shows as 12, so 00:05
		// gives "12:05" and 13:05 gives " 1:05", because %2d pads with a space. Otherwise
		// HOUR_OF_DAY is used and 13:05 stays "13:05".
		if (dataManager.getIntSetting("TimeFormat")<=0) {
			int h = cal.get(Calendar.HOUR);
			if (h == 0)
				h = 12;
			hour = String.format("%2d:%02d", h, min);
		} else {
			hour = String.format("%2d:%02d", cal.get(Calendar.HOUR_OF_DAY), min);
		}
		item.setTimeText(hour);
		DateFormatSymbols dfs = new DateFormatSymbols(com.soltetix.contour.AppContext.getInstance().getLocale());
		// AM_PM is 0 or 1 and indexes the locale's two AM/PM strings; the text is set even in
		// 24-hour mode.
		ampmText = dfs.getAmPmStrings()[cal.get(Calendar.AM_PM)];
		item.setAmPmText(ampmText);
		items.add(item);
		if (lastItemIndex > 0) {
			AppLogger.debug("","");
		}
	}

	/**
	 * For each whole day strictly between the two timestamps, adds a header row and an empty-day
	 * row of type 4, both dated to that day. If getDaysBetween reports 3, days start+1 and start+2
	 * each get a pair; a difference of 0 or 1 adds nothing.
	 */
	private void addDaySeparators(long startDate, long endDate) {
        int daysDiff = DateUtils2.getDaysBetween(startDate, endDate);
        if (daysDiff > 1) {
        	Calendar cal = Calendar.getInstance();
        	cal.setTimeInMillis(startDate);
        	for (int i=1; i<daysDiff; i++) {
        		cal.add(Calendar.DAY_OF_MONTH, 1);
				ListItem gapItem = new ListItem(dataManager.getDateTitle(cal.getTimeInMillis()));
				gapItem.setDate(cal.getTimeInMillis());
        		items.add(gapItem);
				gapItem = new ListItem(4);
				gapItem.setDate(cal.getTimeInMillis());
				items.add(gapItem);
        	}
        }
	}

	/**
	 * Creates the readings series and point renderer, attaches a new chart view to the chart
	 * container and pads the y range. With no events a single point of 50, dated thirty days back,
	 * gives the time chart some data.
	 */
	private void buildChart() {
        readingsSeries = new ReadingsDataSeries("Readings");
		if (dataManager.getEventCount() == 0) {
	        Calendar cal = Calendar.getInstance();
	        cal.add(Calendar.DAY_OF_MONTH, -30);
	        readingsSeries.add(cal.getTimeInMillis(),50);
		}
		else {
			for (int i=0; i<dataManager.getEventCount(); i++) {
				PlaneRecord record = dataManager.getPlaneRecord(i);
				if (record==null)
					continue;
				// Only records of type 0 or 1 are plotted, but every record with a glucose entry
				// goes into readingTimes, keyed by its timestamp as a double.
				GlucoseReading gr = (GlucoseReading) dataManager.getEntry(i, 1, 0);
				double time = record.getTimestamp();
				if (gr  != null) {
					int value = (int) gr.getValue();
					if (record.getType() == 0 || record.getType() == 1)
						readingsSeries.add(record.getTimestamp(), dataManager.toDisplayValue(value));
					readingTimes.put(time, record.getIndex());
				}
			}
		}
		
		
	    DataSet dataSet = new DataSet();		    
	    dataSet.addSeries(readingsSeries);
	    
		pointSeries = new PointSeries();
    	pointSeries.setColor(getResources().getColor(R.color.chart_dotted_line));
    	pointSeries.setPointSize(getResources().getDimension(R.dimen.chart_point_size));
    	pointSeries.setPointShape(PointShape.CIRCLE);
    	// Thresholds are passed in the order after-meal low, after-meal high, before-meal low,
    	// before-meal high, each converted to display units; onRefresh repeats this call.
    	pointSeries.setTargetRanges(dataManager.toDisplayValue(dataManager.getThresholdSetting("AfterMealLowBG")), dataManager.toDisplayValue(dataManager.getThresholdSetting("AfterMealHighBG")), dataManager.toDisplayValue(dataManager.getThresholdSetting("BeforeMealLowBG")), dataManager.toDisplayValue(dataManager.getThresholdSetting("BeforeMealHighBG")));
    	pointSeries.setRangeColors(getResources().getColor(R.color.low), getResources().getColor(R.color.inrange), getResources().getColor(R.color.high));
    	// Each callback receives only a point's x value and looks up the record through
    	// readingTimes; a time with no entry falls back to a circle and opaque white.
    	pointSeries.setPointStyleProvider(new PointStyleProvider() {
    		
			@Override
    		public PointShape getPointShape(double x) {
    			Integer recIdx = readingTimes.get(x);
    			if (recIdx!=null) {
					PlaneRecord record = dataManager.getPlaneRecord(recIdx);
					if (record !=null && record.getType() == 1)
    					return PointShape.DIAMOND;
				}
    			
    			return PointShape.CIRCLE;
    		}
			
			@Override
			public boolean isPointFilled(double x) {
				if (pointFillX < 0)
					return false;
				Integer recIdx = readingTimes.get(x);
				PlaneRecord record;
				double time = -1;
				if (recIdx != null) {
					if ((record = dataManager.getPlaneRecord(recIdx)) != null)
						time = record.getLocalTimestamp();
				}
				return (time > pointFillX) ? false : true;
			}
			
    		@Override
			public int getPointColor(double x) {
    			Integer recIdx = readingTimes.get(x);
    			PlaneRecord record;
    			if (recIdx!=null) {
    				if ((record = dataManager.getPlaneRecord(recIdx)) != null)
    					return dataManager.getEventColor(record);
    			}
    			return 0xffffffff;
    		}
    	});
    	pointSeries.setFillPoints(true);
    	pointSeries.setLineStyle(LineStyle.DOTTED);
    	pointSeries.setLineWidth(getResources().getDimension(R.dimen.chart_dotted_line_width));
        
	    chartRenderer = new ChartRenderer();
	    chartRenderer.addPointSeries(pointSeries);
	    chartRenderer.setAntialiasing(true);
	    chartRenderer.setBackgroundColor(0);
	    chartRenderer.setLabelTextSize((int)getResources().getDimension(R.dimen.chart_label_text_size));
	    chartRenderer.setLabelColor(getResources().getColor(R.color.chart_label));
	    chartRenderer.setLocale(dataManager.getLocale());
	    Typeface tf = Typeface.createFromAsset(context.getAssets(),getResources().getString(R.string.chart_label_font));
	    chartRenderer.setTypeface(tf);
	    chartRenderer.setXLabelCount(0);
	    chartRenderer.setMargins(new int[] { 0, 0, 0, 0 });
	    // Horizontal panning only and no zoom, so the visible span stays as the x-axis limits set
	    // it, shifted by panByDays.
	    chartRenderer.setPanEnabled(true, false);
	    chartRenderer.setZoomEnabled(false, false);
	    chartRenderer.setShowLegend(false);
	    chartRenderer.setShowAxes(false);
	    chartRenderer.setShowGrid(true);
	    chartRenderer.setGridColor(Color.DKGRAY);
	    chartRenderer.setShowYLabels(false);
	    chartRenderer.setInScroll(true);
        chartRenderer.setYAxisMin(dataManager.getChartMinValue());
        chartRenderer.setYAxisMax(dataManager.getChartMaxValue());
	    chartRenderer.setClickEnabled(true);
	    
	    ScrollView scrollView = (ScrollView)findViewById(R.id.horizontalScrollView);
	    ViewGroup.LayoutParams svParams = scrollView.getLayoutParams();
	    // The chart's scroll view takes the height DateUtils2.getHeightForPercent gives for 20
	    // percent, and the change from its old height is added to LayoutState.extraHeight.
	    int h = DateUtils2.getHeightForPercent(context, 20, true);
	    LayoutState.extraHeight += (h - svParams.height);
	    svParams.height = h;
	    RelativeLayout layout = ((RelativeLayout)findViewById(R.id.chart_container));
	    // A new chart view is created on every build and replaces any earlier one in the
	    // container, so the drag listener is attached again each time.
	    chartView = org.achartengine.ChartFactory.getTimeChartView(context, dataSet, chartRenderer, "dd-MMM-yyyy hh:mm:ss");
	    chartRenderer.setSelectableBuffer(10);
	    
	    layout.removeAllViews();		    
	    layout.addView(chartView);
        chartView.setOnDragListener(chartListener);
	
	    // Widen the y range so labels and points at the edges are not clipped
	    float verticalLabelPadding = getResources().getDimension(R.dimen.chart_label_text_size) + getResources().getDimension(R.dimen.chart_label_text_size_margin_vertical) + getResources().getDimension(R.dimen.chart_point_size);
	    // Turns pixel padding into data units: the plot covers range/(h - padding) units per
	    // pixel, so the extra is padding*range/(h - padding). With h 400, padding 40 and a range
	    // of 0 to 360, 40 units are added above the maximum.
	    double extraBounds = verticalLabelPadding / ((h  - verticalLabelPadding)/(dataManager.getChartMaxValue()-dataManager.getChartMinValue()));
	    
	    float pointSize = getResources().getDimension(R.dimen.chart_point_size) + 6;
	    // The bottom margin uses the point size plus 6 pixels in the same formula; a 10-pixel
	    // point with h 400 and a range of 360 gives 16*360/384 = 15 units below the minimum.
	    double extraBoundsBottom = pointSize / ((h - pointSize)/(dataManager.getChartMaxValue()-dataManager.getChartMinValue()));
	    chartRenderer.setYAxisMax(dataManager.getChartMaxValue() + extraBounds);
	    chartRenderer.setYAxisMin(dataManager.getChartMinValue() - extraBoundsBottom);
	}

	/**
	 * With no events, sets a window from 23:59:59 three days back to 23:59:59 today and scrolls to
	 * the top. Otherwise it finds the list row to show and, if scroll is set, scrolls there. If
	 * reloadSeries is set, the chart window is re-anchored to end at 23:59:59 of the record's day
	 * and start three days earlier. Finally the fill cutoff becomes the local time of the last
	 * record row passed before the target row, or -1 if there is none.
	 */
	private void setSelectedPosition(int index, boolean scroll, boolean reloadSeries) {
		long time = -1;
		if (dataManager.getEventCount() == 0) {
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			// When the window end falls in standard time but three days earlier was daylight time,
			// the end is pulled back an hour for the maximum. It is restored before stepping back
			// three days, so the minimum stays at 23:59:59.
			boolean reset = isDstTransition(cal.getTimeInMillis());
			if (reset)
				cal.add(Calendar.HOUR_OF_DAY, -1);
			chartRenderer.setXAxisMax(cal.getTimeInMillis());
			if (reset)
				cal.add(Calendar.HOUR_OF_DAY, 1);
			cal.add(Calendar.DAY_OF_MONTH, -3);
			chartRenderer.setXAxisMin(cal.getTimeInMillis());
			listView.setSelectionFromTop(0, 0);
			return;
		}
		PlaneRecord record = dataManager.getPlaneRecord(index);
		if (record == null)
			return;
		((TextView)findViewById(R.id.listTitle)).setText(dataManager.getEventDateTitle(index));
		int firstVisible = -1;
		// When a manual reading timestamp is set, the target is the row whose record has exactly
		// that time, and record is reassigned so the title and chart follow it. If no row matches,
		// nothing is scrolled or reloaded.
		if (dataManager.getManualReadingTimestamp() > 0) { 
			for (int i=0; i<listAdapter.getCount(); i++) {
				ListItem item = listAdapter.getItem(i);
				if (item == null)
					continue;
				record = item.getRecord();
				if (record!=null && dataManager.getManualReadingTimestamp() == record.getTimestamp()) {
					firstVisible = i;
					((TextView)findViewById(R.id.listTitle)).setText(dataManager.getEventDateTitle(item.getEventId()));
					break;
				}
				if (record != null) {
					time = item.getRecord().getLocalTimestamp();
				}
			}
			if (firstVisible<0) {
				AppLogger.debug("", "could not find manual reading index with timestamp");
				AppContext.getInstance().getUserProfile().logMessage(4, "ANDROID", 23, "MyReadingPortView.setSelectedPosition() could not find manual reading index with timestamp");
				return;
			}
		}
		else {
			for (int i=0; i<listAdapter.getCount(); i++) {
				// The first row whose local time is at or after the record's becomes the top row.
				if (listAdapter.getItem(i)!= null && listAdapter.getItem(i).getRecord() != null && listAdapter.getItem(i).getRecord().getLocalTimestamp() >= record.getLocalTimestamp()) {
					firstVisible = i;
					break;
				}
				if (listAdapter.getItem(i) != null && listAdapter.getItem(i).getRecord()!= null) {
					time = listAdapter.getItem(i).getRecord().getLocalTimestamp(); 
				}
			}
		}
		// The selection is applied now and again from a posted runnable, which also resets the
		// title, so it is reapplied after the list's pending work runs.
		if (scroll) {
			listView.setSelectionFromTop(firstVisible, 0);
			final int i = firstVisible;
			listView.post(new Runnable() {
				
				@Override
				public void run() {
					((TextView)findViewById(R.id.listTitle)).setText(dataManager.getEventDateTitle(index));
					listView.setSelectionFromTop(i, 0);
				}
			});
		}
		// Clearing lastSelectedDay makes the following setSelectedDay store the day without
		// panning, since the x limits are set directly below.
		lastSelectedDay = -1;
		if (reloadSeries) {
			setSelectedDay(record.getTimestamp());
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(record.getTimestamp());
			cal.set(Calendar.HOUR_OF_DAY, 23);
			cal.set(Calendar.MINUTE, 59);
			cal.set(Calendar.SECOND, 59);
			boolean reset = isDstTransition(cal.getTimeInMillis());
			if (reset)
				cal.add(Calendar.HOUR_OF_DAY, -1);
			chartRenderer.setXAxisMax(cal.getTimeInMillis());
			if (reset)
				cal.add(Calendar.HOUR_OF_DAY, 1);
			cal.add(Calendar.DAY_OF_MONTH, -3);
			chartRenderer.setXAxisMin(cal.getTimeInMillis());
			
		}
		setPointFillX(time);
	}
	
	/**
	 * True only when the given moment is outside daylight time while the same clock time three
	 * days earlier was inside it, which means a switch from daylight to standard time falls within
	 * that three-day span.
	 */
	private boolean isDstTransition(long date) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		TimeZone tz = cal.getTimeZone();
		boolean ds1 = tz.inDaylightTime(cal.getTime());
		cal.add(Calendar.DAY_OF_MONTH, -3);
		boolean ds2 = tz.inDaylightTime(cal.getTime());
		if (ds2 && !ds1)
			return true;
		return false;
	}

	/**
	 * Removes a row from items and, for a reading of type 0 or 1, the chart point whose x equals
	 * the record's timestamp. An exception inside the try is caught and logged.
	 */
	public void deleteListItem(int position) {
		ListItem item = items.get(position);
		try {
	        if (item != null && item.getRecord() !=null) {
	        	PlaneRecord rec = item.getRecord();
				// The series holds only plotted readings, so the point is found by its time.
				if (rec != null && (rec.getType() == 0 || rec.getType() == 1))
				     for (int k = 0; k < readingsSeries.getItemCount(); k++)
				          if (readingsSeries.getX(k) == rec.getTimestamp()) {
				               readingsSeries.remove(k);
				               break;
				          }
	        	if (chartView != null) 
				     chartView.repaint();		
	        }
	        
	        // The chart point is removed first, then the row, and the adapter is notified so the
	        // list redraws.
	        items.remove(position);
	        listAdapter.notifyDataSetChanged();
	        
		}
		catch (Exception e) {
			if (AppLogger.logsOn) 
				e.printStackTrace();
			AppLogger.verbose("deleteListItem", "Event is NULL !!");
			AppContext.getInstance().getUserProfile().logMessage(4, "ANDROID", 23, "MyReadingPortView.deleteListItem() Event is null");
		}
	}

	/**
	 * Does nothing without a context or while the activity is finishing; the dialog reference
	 * itself is dropped only by clearProgressDialog or updateProgress.
	 */
	public void dismissProgress() {
		if (context == null)
			return;
		if (((Activity)context).isFinishing())
			return;
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	private void stopIntroTour() {
		if (introTour != null)
			introTour.stop();
	}

	/**
	 * Only event type 1 is handled. A bgunits setting other than 0 or 1 shows a spinner dialog,
	 * created once and then reused, and a value of 0 or 1 dismisses and drops it. A finishing
	 * activity shows nothing.
	 */
	private void updateProgress(int eventType) {
		switch (eventType) {
		case 1:
            if (context == null)
                return;
			if (((Activity)context).isFinishing())
				return;
			
			if (dataManager.getIntSetting("bgunits") != 1 && dataManager.getIntSetting("bgunits") != 0) {
				if (progressDialog == null) {
					progressDialog = ProgressDialog.show(context, "", "");
					progressDialog.setContentView(new ProgressBar(context));
				}
			}
			else {
				if (progressDialog!= null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
			break;
		}
	}

	/**
	 * The status is stored and forwarded only once the adapter exists.
	 */
	private void setManualSyncStatus(boolean status) {
		if (listAdapter != null) {
			manualSyncPending = status;
			listAdapter.setManualSyncStatus(status);
			this.listAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Maps a chart time to the record index of the first reading on the day of the last type 0 row
	 * earlier than that time. A time after the newest record returns the last index. Otherwise the
	 * method walks back from that row through type 0 rows no earlier than midnight of its day,
	 * keeping each record index, so the last one kept is the day's earliest. If no such row lies
	 * beyond position 0, the result is 0.
	 */
	public int findIndexForValue(double value) {		
		PlaneRecord r = dataManager.getPlaneRecord(dataManager.getEventCount() - 1);
		if(r!= null && r.getTimestamp() < value)
			return dataManager.getEventCount() -1 ;
		Calendar cal;
		ListItem item;
		int position = -1, key = 0, lastPos = 0;
		for (int i=0; i<listAdapter.getCount(); i++) {
			item = listAdapter.getItem(i);
			if (item == null || item.getType() != 0)
				continue;
			if (item.getRecord().getTimestamp()>=value)
				break;
			position = i;
		}
		if (position > 0) {
			item = listAdapter.getItem(position);
			if (item == null)
				return key;
			cal = Calendar.getInstance();
			cal.setTimeInMillis(item.getRecord().getTimestamp());
			// Setting HOUR to 0 together with AM_PM to AM moves the time to midnight of the same
			// day; 15:40 becomes 00:00.
			cal.set(Calendar.HOUR, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			cal.set(Calendar.AM_PM, Calendar.AM);
			double dayStart = cal.getTimeInMillis();
			for (int i=position; i>=0; i--) {
				item = listAdapter.getItem(i);
				if (item.getType() != 0)
					continue;
				if (item.getRecord().getTimestamp() < dayStart)
					break;
				lastPos = item.getRecordIndex();
			}
			key = lastPos;
		}
		return key;
	}

	public boolean isProgressShowing() {
		if (context == null)
			return false;
		if (((Activity)context).isFinishing())
			return false;
		if (progressDialog != null)
			return progressDialog.isShowing();
		return false;
	}

	/**
	 * Disables the add icon and tints it with a dark grey SRC_ATOP filter when
	 * DateUtils2.canAddReading is false, and restores it otherwise.
	 */
	public void updateAddButton() {
		boolean canAdd = DateUtils2.canAddReading(context);
		ImageView image = (ImageView)findViewById(R.id.ic_add);
		if (image != null) {
			image.setEnabled(canAdd);
			if (canAdd)
				image.clearColorFilter();
			else
				image.setColorFilter(Color.DKGRAY, PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Sizes the trailing pill so that, when the row before it is the newest reading (type 3), that
	 * row and the pill together span the content height below the list's top: root 1800, list y
	 * 600 and row height 200 give a pill of 1000. Otherwise the pill gets height 0. When bgunits
	 * is 0 or 1 it asks the activity for its health pop-up if no tour runs, then stops the tour.
	 */
	public void updateBottomPill() {
		if (listView == null)
			return;
		Activity act = ((MainActivity)context);
		View root = act.getWindow().findViewById(android.R.id.content);
		int h = 0;
		if (root != null)
			h = root.getHeight();
		h -= listView.getY();
		View nextToLastView = null; 
		if (items.size()>=2) {
			nextToLastView=listAdapter.getView(listAdapter.getCount()-2, null, listView);
			if (nextToLastView != null) {
				// measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural height.
				nextToLastView.measure(0,0);
				h -= nextToLastView.getMeasuredHeight();
			}
			ListItem lastItem = items.get(items.size()-1);		
			if (items.get(items.size()-2).getType()==3) {
				lastItem.setPillHeight(h);
				bigPillHeight=nextToLastView.findViewById(R.id.line1).getMeasuredHeight();
			}
			else
				lastItem.setPillHeight(0);
			if (dataManager.getIntSetting("bgunits") == 1 || dataManager.getIntSetting("bgunits") == 0) {
				if(!introTour.isRunning())
					((MainActivity)context).showSamsungHealthPopUp();
				stopIntroTour();
			}
		}
	}

	/**
	 * Full rebuild. It clears any pending feature gate flag, regenerates items and the chart,
	 * notifies the adapter, reselects the newest reading, resizes the pill and flags
	 * ReadingListView to reload.
	 */
	public void refresh() {
		if (FeatureGate.getInstance().hasPending())
			FeatureGate.getInstance().clearPending();
		rebuildList();
		buildChart();
		listAdapter.notifyDataSetChanged();
		setSelectedPosition(dataManager.getEventCount()-1, true, true);
		updateBottomPill();
		ReadingListView.needsReload = true;
	}
	
	/**
	 * Routes to onRefresh with type 1, so a data change also runs the progress dialog logic.
	 */
	public void onRecordsChanged() {
		onRefresh(1);
	}

	/**
	 * Keeps the list rows and series as they are: it resizes the pill, reapplies target ranges
	 * from the current thresholds, repaints, and updates the progress dialog and add button.
	 */
	public void onRefresh(int type) {
		if (listAdapter != null) {
			updateBottomPill();
			listAdapter.notifyDataSetChanged();
		}
		if (pointSeries != null)
			pointSeries.setTargetRanges(dataManager.toDisplayValue(dataManager.getThresholdSetting("AfterMealLowBG")), dataManager.toDisplayValue(dataManager.getThresholdSetting("AfterMealHighBG")), dataManager.toDisplayValue(dataManager.getThresholdSetting("BeforeMealLowBG")), dataManager.toDisplayValue(dataManager.getThresholdSetting("BeforeMealHighBG")));
		if (chartView != null)
			chartView.repaint();
		updateProgress(type);
        updateAddButton();
	}
	
	/**
	 * Installs a one-shot listener that opens the edit view with (0, 11) and then removes itself.
	 */
	public void startIntroTour(int status) {
		if (introTour != null) {
			introTour.setListener(new IntroTourController.IntroTourListener() {
				
				@Override
				public void onEditRequested() {
					((MainActivity)context).openEditView(0, 11);
					introTour.setListener(null);
				}
			});
		}
	}

	public void clearProgressDialog() {
		progressDialog = null;
	}

	/**
	 * Pans the chart by whole days; setSelectedDay passes old day minus new day, so moving to an
	 * earlier day gives a positive count.
	 */
	public void zoomChart(int x) {
		chartView.panByDays(x);
	}

	/**
	 * The newest reading sits just before the trailing pill, so items.size()-2 is its row; the
	 * chart day, fill cutoff and title all follow its record.
	 */
	public void scrollToLast() {
		if (listView == null)
			return;
		
		if (listView.getFirstVisiblePosition() != items.size()-1)
			listView.smoothScrollToPosition(items.size()-1, -2000);
		
		ListItem lastItem = items.get(items.size()-2);
		if (lastItem == null)
			return;
		
		PlaneRecord rec = lastItem.getRecord();
		if (rec == null)
			return;
		
		setSelectedDay(rec.getTimestamp());
		setPointFillX(rec.getTimestamp());
		((TextView)findViewById(R.id.listTitle)).setText(dataManager.getDateTitle(rec.getLocalTimestamp()));
	}

	/**
	 * Shows the demo label when the flag is "1" or "2", with the alternate text for "2", and tilts
	 * it by minus the integer part of (asin(height/diagonal) in degrees plus 1). On a 1080 by 1920
	 * screen the diagonal is 2202, the angle about 60.7 degrees, and the rotation -61.
	 */
	private void updateDemoText() {
        TextView txt = (TextView)findViewById(R.id.demoText);		
        int s = View.GONE;
        String appDemoFlag =MainActivity.getAppDemoFlag();
		if (appDemoFlag.equals("1") || appDemoFlag.equals("2"))
        {
            s = View.VISIBLE;
            if(appDemoFlag.equals("2"))            	
            	txt.setText(R.string.comm_demo2);
            
        	 WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);     
             Display display = wm.getDefaultDisplay();
             Point size = new Point();
             display.getSize(size);
             int width = size.x;
             int height = size.y;
             int bounds = (int)(Math.sqrt(width*width + height*height));
            // Tilt the demo label along the screen diagonal
            txt.setRotation(- (int)(Math.toDegrees(Math.asin((float)size.y/((float) bounds))) + 1));			
        }
		
        txt.setVisibility(s);
	}

	@Override
	public void onViewPressed(View v, int listRow) {
		if (listView != null && v != null)
			listView.handleViewPress(v, listRow);
	}

	@Override
	public boolean animateSwipe(View sub, View sub2, View containerView, View listView,	TranslateAnimation anim) {
		if (this.listView!= null)
		this.listView.startSwipeAnimation(sub, sub2, containerView, listView, anim);
		return false;
	}

	/**
	 * The position is looked up from the swiped view's parent, so the argument must be a direct
	 * child of a list row.
	 */
	@Override
	public int positionOf(View swiped) {
		return listView.getPositionForView((View) swiped.getParent());
	}

	public int getBigPillHeight() {
		return bigPillHeight;
	}

	/**
	 * Returns the selected date moved back by dayOffset days, then clears the offset. With an
	 * offset of 2 the first call gives two days earlier, and a second call gives the selected date
	 * itself.
	 */
	public long getCurrentDate() {
		Calendar cal = Calendar.getInstance(); 
		cal.setTimeInMillis(selectedDate);
		cal.add(Calendar.DAY_OF_MONTH, -dayOffset);
		dayOffset = 0;
		return cal.getTimeInMillis();
	}

	public boolean getIntroTourStatus() {
		if (introTour != null)
			return introTour.getStatus();
		return false;
	}

	public int getSelectedRecordIndex() {
		if (listView != null)
			return listView.getSelectedItemPosition();
		return -1;
	}
	
	@Override
	public View findChildView(int id) {
		return findViewById(id);
	}

	@Override
	public void onEditRequest(int position, int type) {
		// Type 12 scrolls to the newest reading instead of opening an editor.
		if (type == 12) {
			scrollToLast();
			return;
		}		
		((MainActivity)context).openEditView(position, type);
	}

	@Override
	public void setSelectedDay(long date) {
		selectedDate = date;
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		if (lastSelectedDay < 0)
			lastSelectedDay = cal.getTimeInMillis();
		else {
			long diff = lastSelectedDay - cal.getTimeInMillis();
			int days = (int) (diff/(1000*60*60*24));
			lastSelectedDay = cal.getTimeInMillis();
			zoomChart(days);
		}
	}

	@Override
	public boolean onSwipeChanged(boolean listSwiped) {
		if (listView != null)
			listView.setListSwiped(listSwiped);
		return listSwiped;
	}
	
	@Override
	public void addOverlay(View view) {
		((RelativeLayout)findViewById(R.id.parentLayout)).addView(view);
	}
	
	@Override
	public View getRowView(int pos) {
		// Converts an adapter position to a child index; with first visible position 10, no
		// headers and pos 12, child 2 is returned.
		int startpos = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();
		return listView.getChildAt(pos - startpos);
	}
	
	@Override
	public Point getPointForEvent(int id) {
		int coord[] = new int[2];
		chartView.getLocationOnScreen(coord);
		PlaneRecord deletedRec = dataManager.getPlaneRecord(id);
		if (deletedRec != null) {
			Point point = chartView.toScreenPoint(deletedRec.getTimestamp());
			if (point != null)
				return new Point(point.x + coord[0], point.y + coord[1]);
		}
		return new Point(this.getWidth() + 300, 0);
	}

	@Override
	public void setDeleteListener(DeleteListener listener) {
		if (listView != null)
			listView.setDeleteListener(listener);
	}

	/**
	 * Truncates the date to midnight and selects the first list record at or after it by its
	 * record index. A negative date, no events or no later record leaves the selection unchanged.
	 */
	public void setLastVisibleEvent(long date) {
		if (date < 0)
			return; 
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		date = cal.getTimeInMillis();
		int pos = -1;
		if (dataManager.getEventCount() == 0)
			return;
		for (int i=0; i<listAdapter.getCount(); i++) {
			ListItem item = listAdapter.getItem(i);
			if (item==null || item.getRecord() == null)
				continue;
			if (item.getRecord().getTimestamp() >= date) {
				pos = item.getRecord().getIndex();
				break;
			}
		}
		if (pos >= 0)
			setSelectedPosition(pos, true, true);
	}

	@Override
	public void setPointFillX(double x) {
		pointFillX = x;
		if (pointSeries != null) {
			pointSeries.setPointFillX(x);
			chartView.repaint();
		}
	}
}
