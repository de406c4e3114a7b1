/*
 * A dialog holding two stacked pagers: a zoom pager with a single chart fragment, shown first, and
 * a day pager with one page per reading, shown once showPage is called. The left and right buttons
 * step through the day pages and hide at the ends. Their visibility is set by showPage,
 * updateNavigationButtons, the page-change listener and both click listeners. Call setZoomState
 * after newInstance and before the view is created, since onCreateView passes its values into the
 * chart fragment. Any configuration change closes the dialog.
 */
package app.chart;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.analytics.AnalyticsTracker;
import com.soltetix.contour.AppContext;
import com.soltetix.contour.ReadingAdapterHost;
import com.soltetix.contour.it.R;

public class ZoomDialogFragment extends DialogFragment implements
		ReadingAdapterHost {

	/**
	 * Shared by reference with the day adapter and the chart fragment; it must be non-null before
	 * onCreateView.
	 */
	private Vector<ChartPoint> readings = null;
	private ViewPager zoomPager;
	private ViewPager dayOverlayPager;
	private ZoomChartFragment chartFragment;
	private FragmentListPagerAdapter zoomAdapter;
	private AppContext manager;
	private DayOverlayPagerAdapter dayAdapter;
	/**
	 * The last selected day page, starting at 0; onPageSelected compares against it to tell the
	 * swipe direction.
	 */
	private int lastPage;
	public ImageButton rightButton, leftButton;
	/**
	 * These stay 0 and false unless setZoomState is called first.
	 */
	private int filterType ;  
	private int displayMode ;
	private boolean includeBolus, includeCarbs;

	public static ZoomDialogFragment newInstance(Vector<ChartPoint> points) {
		ZoomDialogFragment f = new ZoomDialogFragment();
		f.setReadings(points);
		return f;
	}

	private void setReadings(Vector<ChartPoint> points) {
		readings = points;
	}
	
	public void setZoomState(int filterType,	 
				int displayMode, boolean includeBolus, boolean includeCarbs){
		this.filterType = filterType;
		this.displayMode = displayMode;
		this.includeBolus = includeBolus;
		this.includeCarbs = includeCarbs;
	}
	
	/**
	 * Captures the activity's decor view, blurs it and uses it as the dialog background. Any
	 * exception is logged, and the dialog keeps its style background.
	 */
	public void setBlurredBackground(){
		try {
			Bitmap map = DateUtils2.blurBitmap(getActivity(),
					DateUtils2.captureView(getActivity().getWindow()
							.getDecorView()),
							23.0F);
		    if (map != null)
		    {
		    	BitmapDrawable drawable = new BitmapDrawable(getResources(), map);
		    	getDialog().getWindow().setBackgroundDrawable(drawable);	
		    }
		    
		} catch (Exception e) {
			AppLogger.error("","setbackground exception");
			if(AppLogger.logsOn) e.printStackTrace();
		}
	}

	/**
	 * Switches from the chart to the day pager at the given index. updateNavigationButtons sets
	 * both buttons first, and the checks below refine them. With 3 readings at position 2, right
	 * is hidden and left shown; with 1 reading, both are hidden.
	 */
	public void showPage(int position) {
		zoomPager.setVisibility(View.GONE);
		dayOverlayPager.setVisibility(View.VISIBLE);
		dayOverlayPager.setCurrentItem(position);

		AppLogger.debug("viewPager","page counter "+readings.size());
		updateNavigationButtons();
		if(readings.size()<=1){
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.GONE);
		
		}
		else if(readings.size()>1){
			
			if(position>0){
				leftButton.setVisibility(View.VISIBLE);							
			} 
			else if(position<(readings.size()-1)){
				rightButton.setVisibility(View.VISIBLE);							
			}
		}
		// An analytics event is logged each time a day page is opened this way.
		AnalyticsTracker.logEvent(getContext(), "ScatterPlotChart",	"ModalDayView", "Reading");
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The dialog closes instead of rebuilding; the state-loss variant avoids a failure when
		// state has already been saved.
		dismissAllowingStateLoss();
	}

	/**
	 * Decides by the current item: first page shows only right, last page shows only left,
	 * anything else shows both. With a single reading the first branch wins, which is why showPage
	 * hides both afterwards.
	 */
	public void updateNavigationButtons(){
		if(dayOverlayPager.getCurrentItem() == 0){
			leftButton.setVisibility(View.GONE);
			rightButton.setVisibility(View.VISIBLE);
		} else if(dayOverlayPager.getCurrentItem() == readings.size()-1) {
			rightButton.setVisibility(View.GONE);
			leftButton.setVisibility(View.VISIBLE);
		} else {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
	}
	
	private ViewPager.OnPageChangeListener onPageChangeListener = 
			new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int state, float positionOffset, int positionOffsetPixels) {
           
        }

        @Override
        public void onPageSelected(int page) {
        	// A lower page than before means a move back: right is shown, and left is hidden at
        	// page 0. Otherwise left is shown, and right is hidden at the last page; for example,
        	// moving from 2 to 3 of 4 pages hides right.
        	if(lastPage>page){
        		rightButton.setVisibility(View.VISIBLE);				
				if(dayOverlayPager.getCurrentItem() <= 0){
					leftButton.setVisibility(View.GONE);				
				}
			} else {
				leftButton.setVisibility(View.VISIBLE);				
				if(dayOverlayPager.getCurrentItem() >= (readings.size()-1)) {
					rightButton.setVisibility(View.GONE);				
				}
			}
        	lastPage = page;
           
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			
			
		}

    };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		manager = AppContext.getInstance();
		setStyle(
				DialogFragment.STYLE_NORMAL,
				R.style.ZoomDailog);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.zoom_overlay_pager, container,false);
		
		zoomPager = (ViewPager) v.findViewById(R.id.zoom_pager);
		
		dayOverlayPager = (ViewPager) v.findViewById(R.id.day_overlay_pager);
		ImageButton closeButton = (ImageButton) v.findViewById(R.id.closeButton);  
	    leftButton=(ImageButton) v.findViewById(R.id.navigationLeft);
	    rightButton=(ImageButton) v.findViewById(R.id.navigationRight);
	    
	    leftButton.setOnClickListener(previousClickListener);
	    rightButton.setOnClickListener(nextClickListener);
	
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				dismiss();
			}
		});
		
		dayOverlayPager.addOnPageChangeListener(onPageChangeListener);
		// The day adapter and the chart fragment receive the same readings Vector.
		dayAdapter = new DayOverlayPagerAdapter(getActivity(),readings,manager);
		dayOverlayPager.setAdapter(dayAdapter);		
		dayOverlayPager.setCurrentItem(0);
		
		chartFragment = ZoomChartFragment.newInstance(getActivity());
				
		List<Fragment> fragments = new ArrayList<Fragment>();
		fragments.add(chartFragment);		
		
		// Data is set before the adapter attaches the fragment, so the fragment's onCreateView
		// already sees the readings and settings.
		chartFragment.setData(readings, filterType, displayMode, includeBolus, includeCarbs);
		
		// The child fragment manager nests the chart fragment's lifecycle inside this dialog.
		zoomAdapter = new FragmentListPagerAdapter(
				getChildFragmentManager(), fragments);

		zoomPager.setAdapter(zoomAdapter);
		
		zoomPager.setCurrentItem(0);
		
		// Initial state: chart visible and day pager hidden until showPage.
		zoomPager.setVisibility(View.VISIBLE);
		dayOverlayPager.setVisibility(View.GONE);
		// The background is captured when the view is created, so it reflects the activity window
		// at that moment.
		setBlurredBackground();
		
		return v;
	}
	
	/**
	 * Going back always leaves a next page, so right is shown. At page 0 nothing moves and left is
	 * hidden.
	 */
	private View.OnClickListener previousClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			rightButton.setVisibility(View.VISIBLE);
			
			int position = dayOverlayPager.getCurrentItem();
			if (position > 0)
				dayOverlayPager.setCurrentItem(--position);
			else{
				leftButton.setVisibility(View.GONE);				
			}
				
		}
	};
	
	/**
	 * Going forward always leaves a previous page, so left is shown. At the last index nothing
	 * moves and right is hidden.
	 */
	private View.OnClickListener nextClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			leftButton.setVisibility(View.VISIBLE);	
			int position = dayOverlayPager.getCurrentItem();
			if (position < readings.size() -1 )
				dayOverlayPager.setCurrentItem(++position);
			else{
				rightButton.setVisibility(View.GONE);				
			}
				
		}
	};
	

}
