/*
 * Draws one day of glucose readings and logbook events as dots, icons and a connecting line inside
 * a custom Android View, and opens detail dialogs when a dot is tapped. The constructor reads
 * sizes and colours and scales every icon bitmap into static fields, then init wires the radius
 * animator and font. loadReadings (display mode 1) asks the AppContext singleton for the day's
 * events and turns each into a ChartPoint: makePoint places it, then colour, shape and an icon
 * code are chosen, and the point is appended to the line path. onDraw paints that path, then each
 * point's shape, label and icon. A tap or onSelect groups dots whose squares overlap via
 * buildOverlapGroup, then shows either a zoom fragment for the group or a paged dialog over a
 * blurred snapshot.
 */
package app.chart;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.ReadingAdapterHost;
import com.soltetix.contour.it.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Vector;

import shapes.PointShape;
import app.analytics.AnalyticsTracker;
import model.CarbEntry;
import model.LogbookEntry;
import model.GlucoseReading;
import model.LocationRecord;
import model.PlaneRecord;

public class DayOverlayView extends View implements ReadingAdapterHost {
  /**
   * Animates the drawn radius from 0 to circleSize over animDuration milliseconds; it is created
   * in init and restarted at the end of every day load, so dots grow in each time the day is
   * rebuilt.
   */
  private ValueAnimator fadeAnimator;
  /**
   * The static sizes, colours and bitmaps are shared by every instance, and each constructor call
   * overwrites them with the values from its own context's resources.
   */
  private static float circleSize = 50f;
  private static float noteCircleSize = 20f;
  private static float notePadding = 43f;
  private static float textSize = 30f;
  private static int whiteColor = 0xffffffff;
  /**
   * Static initialisers run in declaration order, so this copies whiteColor's literal default; the
   * constructor later replaces it with the resource colour.
   */
  private static int lineColor = whiteColor;
  private static int animDuration = 100;
  /**
   * Mini icons are scaled to a square 2 * noteCircleSize on a side and drawn offset down and right
   * by notePadding. The loose icons below are scaled to 2 * circleSize and drawn centred on the
   * dot.
   */
  private static Bitmap miniNoteIcon;
  private static Bitmap miniActivityIcon;
  private static Bitmap miniFoodIcon;
  private static Bitmap miniInsulinIcon;
  private static Bitmap miniPhotoIcon;
  private static Bitmap miniLocationIcon;
  private static Bitmap miniPlaneIcon;
  
  private static Bitmap miniNoteAltIcon;
  private static Bitmap miniNoteIIcon;
  private static Bitmap miniNoteCIcon;
  private static Bitmap miniFoodColorIcon;
  private static Bitmap miniInsulinColorIcon;
  
  private static Bitmap looseNoteIcon;
  private static Bitmap looseActivityIcon;
  private static Bitmap looseFoodIcon;
  private static Bitmap looseMedsIcon;
  private static Bitmap loosePhotoIcon;
  private static Bitmap looseLocationIcon;
  
  private static Bitmap looseNoteAltIcon;
  private static Bitmap looseNoteIIcon;
  private static Bitmap looseNoteCIcon;
  private static Bitmap looseMedsColorIcon;
  private static Bitmap looseFoodColorIcon;
  
  private static Bitmap miniHeartIcon;
  /**
   * Points of the currently loaded day, in the order loadReadings accepted them; tap hit-testing,
   * onSelect indexes and the pager all use this order.
   */
  private Vector<ChartPoint> dayList;
  /**
   * Instance initialisers run before the constructor body, so this takes circleSize as it stood
   * before this constructor reassigned it; the animator replaces it frame by frame afterwards.
   */
  float radius = circleSize;
  private Typeface typeface;
  /**
   * Value range mapped onto chartHeight by makePoint; onSizeChanged sets it to the chart min and
   * max widened by the padding.
   */
  private double yMin;
  private double yMax;
  /**
   * makePoint divides the day across chartWidth, and only setChartSize assigns it, so it must be
   * called before readings are loaded or every x becomes 0.
   */
  private int chartWidth;
  private int chartHeight;
  private OnyxTextView emptyTextView;
  /**
   * Day last passed to loadReadings; setOptions and onSizeChanged reload it.
   */
  private long timestamp;
  private AppContext chartData;
  private Path linePath;
  /**
   * The value 6 lets every point through the filter in loadReadings; any other value keeps only
   * points whose carb entry reports that chart type.
   */
  private int filterType = 6;
  private boolean isMajorUnits;
  private Dialog overlayDialog;
  private ViewPager viewPager;
  private DayOverlayPagerAdapter pagerAdapter;
  /**
   * Mode 1 builds and draws the day; mode 2 draws nothing and ignores taps; mode 3 only sets the
   * empty-state text.
   */
  private int displayMode;
  private boolean includeBolus;
  private boolean includeCarbs;
  /**
   * Rebuilt by every buildOverlapGroup call; the dialogs receive this vector as it stands at the
   * time of the tap.
   */
  private Vector<ChartPoint> overlapGroup;
  private Context context;
  
  /**
   * relView must contain the empty-state text view, because loadReadings toggles its visibility.
   * Every construction decodes and rescales all icons again.
   */
  public DayOverlayView(Context context, View relView, boolean includeBolus, boolean includeCarbs) {
    super(context);
    this.context = context;
    this.includeBolus = includeBolus;
    this.includeCarbs = includeCarbs;
    // The sizes must be read before the bitmaps are scaled and before init, which uses circleSize
    // as the animator's end value.
    circleSize = context.getResources().getDimension(R.dimen.one_day_circle_size);
    noteCircleSize = context.getResources().getDimension(R.dimen.one_day_note_circle_size);
    notePadding = context.getResources().getDimension(R.dimen.one_day_note_padding);
    textSize = context.getResources().getDimension(R.dimen.one_day_text_size);
    whiteColor = context.getResources().getColor(R.color.white);
    emptyTextView = relView.findViewById(R.id.one_day_no_readings);
    lineColor = context.getResources().getColor(R.color.one_day_line);
    miniNoteIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note), 2 * noteCircleSize);
    miniActivityIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_activity), 2 * noteCircleSize);
    miniFoodIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_food), 2 * noteCircleSize);
    miniInsulinIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_insulin), 2 * noteCircleSize);
    miniPhotoIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_photo), 2 * noteCircleSize);
    miniLocationIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_location), 2 * noteCircleSize);

    looseNoteIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_note), 2 * circleSize);
    looseActivityIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_activity), 2 * circleSize);
    looseFoodIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_food), 2 * circleSize);
    looseMedsIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_meds), 2 * circleSize);
    loosePhotoIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_photo), 2 * circleSize);
    looseLocationIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_location), 2 * circleSize);
    
    miniPlaneIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_white_plane), 2 * noteCircleSize);
    looseNoteAltIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_ic), 2 * circleSize);
    miniNoteAltIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_ic), 2 * noteCircleSize);

    looseNoteIIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_i), 2 * circleSize);
    miniNoteIIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_i), 2 * noteCircleSize);
    looseNoteCIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_c), 2 * circleSize);

    miniNoteCIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_c), 2 * noteCircleSize);
    looseMedsColorIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_meds_color), 2 * circleSize);
    looseFoodColorIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.loose_food_color), 2 * circleSize);

    miniFoodColorIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_food_color), 2 * noteCircleSize);
    miniInsulinColorIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_insulin_color), 2 * noteCircleSize);

    miniHeartIcon = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_heart), 2 * noteCircleSize);
    init();
  }
  
  /**
   * The arrows are hidden only when chartPoints holds one element; the pager itself is built from
   * dayList and opened at index.
   */
  private void showDayDialog(Vector<ChartPoint> chartPoints, int index) {
    overlayDialog = new Dialog(context, R.style.ZoomDailog);
    LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    RelativeLayout view = (RelativeLayout) inflator.inflate(R.layout.day_overlay_pager, null);
    ImageView navigationLeft = view.findViewById(R.id.navigationLeft);
    ImageView navigationRight = view.findViewById(R.id.navigationRight);
    if (chartPoints.size() == 1) {
      navigationLeft.setVisibility(View.INVISIBLE);
      navigationRight.setVisibility(View.INVISIBLE);
    } else {
      navigationLeft.setVisibility(View.VISIBLE);
      navigationRight.setVisibility(View.VISIBLE);
    }
    overlayDialog.setContentView(view);
    overlayDialog.setTitle(null);
    // The dialog must already exist, because its window receives the blurred snapshot of the
    // activity taken here, before the dialog is shown.
    setDialogBackground();
    viewPager = overlayDialog.findViewById(R.id.myviewpager);
    pagerAdapter = new DayOverlayPagerAdapter(context, dayList, chartData);
    viewPager.setAdapter(pagerAdapter);
    viewPager.setCurrentItem(index);
    ViewPagerHelper.attach(viewPager, overlayDialog, dayList.size(), context);
    overlayDialog.show();
    AnalyticsTracker.logEvent(getContext(), "ScatterPlotChart", "ModalDayView", "Reading");
  }
  
  /**
   * Orders the group by the timestamps of their plane records, oldest first. Comparing explicitly
   * instead of subtracting avoids overflowing the long difference in an int. Collections.sort is
   * stable, so equal times keep their order.
   */
  private void sortOverlapGroup() {
    if (overlapGroup == null || overlapGroup.size() <= 0) {   return;   }
    Collections.sort(overlapGroup, new Comparator<ChartPoint>() {
      
      @Override
      public int compare(ChartPoint lhs, ChartPoint rhs) {
        // Assumes every point's plane id resolves to a record; the timestamp is read straight from
        // the result.
        PlaneRecord p1 = chartData.getPlaneRecord(lhs.getPlaneId());
        PlaneRecord p2 = chartData.getPlaneRecord(rhs.getPlaneId());
        if (p1.getTimestamp() < p2.getTimestamp()) return - 1;
        if (p1.getTimestamp() == p2.getTimestamp()) return 0;
        return 1;
      }
      
    });
  }
  
  /**
   * Called from the animator on every frame; postInvalidate asks for a redraw and is allowed from
   * any thread.
   */
  private void setRadius(float newRadius) {
    radius = newRadius;
    postInvalidate();
  }
  
  // Clips both segment ends into the band 0..border, keeping x within 0..right.
  private static float[] clipLine(float x0, float y0, float x1, float y1, int border, int right) {
    // An endpoint outside the band is moved to where the segment's line y = y0 + delta * (x - x0)
    // crosses the edge, so x = (edge - y0 + delta * x0) / delta. Example: (0,-10) to (10,10) with
    // border 100 gives delta 2 and xx = (0 + 10 + 0) / 2 = 5, so the start becomes (5,0).
    float xx;
    float yy;
    float delta;
    if (y0 > border) {
      delta = (y1 - y0) / (x1 - x0);
      xx = (border - y0 + delta * x0) / delta;
      // When the crossing lies left of 0 or right of the width, x is pinned to that edge and y is
      // taken from the line there. With delta 0 the quotient is infinite in float arithmetic, so
      // one of these branches is taken and y stays y0.
      if (xx < 0) {
        xx = 0;
        yy = y0 - delta * x0;
      } else if (xx > right) {
        xx = right;
        yy = y0 + delta * xx - delta * x0;
      } else {
        yy = border;
      }
    } else if (y0 < 0) {
      delta = (y1 - y0) / (x1 - x0);
      xx = (0 - y0 + delta * x0) / delta;
      if (xx < 0) {
        xx = 0;
        yy = y0 - delta * x0;
      } else if (xx > right) {
        xx = right;
        yy = y0 + delta * xx - delta * x0;
      } else {
        yy = 0;
      }
    } else {
      xx = x0;
      yy = y0;
    }
    // The end is solved against the original x0 and y0, not the clipped start, so both ends come
    // from the same line.
    if (y1 > border) {
      delta = (y1 - y0) / (x1 - x0);
      x1 = (border - y0 + delta * x0) / delta;
      if (x1 < 0) {
        x1 = 0;
        y1 = y0 - delta * x0;
      } else if (x1 > right) {
        x1 = right;
        y1 = y0 + delta * x1 - delta * x0;
      } else {
        y1 = border;
      }
    } else if (y1 < 0) {
      delta = (y1 - y0) / (x1 - x0);
      x1 = (0 - y0 + delta * x0) / delta;
      if (x1 < 
        0) {
        x1 = 0;
        y1 = y0 - delta * x0;
      } else if (x1 > right) {
        x1 = right;
        y1 = y0 + delta * x1 - delta * x0;
      } else {
        y1 = 0;
      }
    } 
    // Returns start x, start y, end x, end y; an end already inside the band is returned
    // unchanged.
    return new float[] { xx, yy, x1, y1 };
  }
  
  /**
   * Only the hour, minute and second of time are used; the date is dropped, so a reading lands at
   * its time of day whatever day it falls on.
   */
  private ChartPoint makePoint(long time, double value) {
    double scaledValue;
    // Stored values go through chartData's conversion before scaling against yMin and yMax.
    scaledValue = chartData.toDisplayValue(value);
    
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(time);
    // Time is shifted by 1 hour 5 minutes, and GregorianCalendar is lenient by default, so an hour
    // of 24 or a minute of 64 rolls over instead of failing.
    GregorianCalendar gcal = new GregorianCalendar(0, 0, 0, calendar.get(Calendar.HOUR_OF_DAY) + 1 , calendar.get(Calendar.MINUTE) + 5, calendar.get(Calendar.SECOND));
    double shiftedTime = gcal.getTime().getTime();
    
    gcal = new GregorianCalendar(0, 0, 0, 0, 0, 0); //time is 00:00:00
    double dayBegins = gcal.getTimeInMillis();
    // The axis runs from 00:00 to 25:08 on the same base date, which is 1508 minutes. A reading at
    // 12:00 shifts to 13:05, which is 785 minutes, so x = chartWidth * 785 / 1508; 23:59 shifts to
    // 25:04, still just inside the right edge.
    gcal = new GregorianCalendar(0, 0, 0, 25, 8, 0);
    double dayEnds = gcal.getTimeInMillis();
    float x = (float)(chartWidth / (dayEnds - dayBegins) * (shiftedTime - dayBegins));
    // Screen y grows downward, so high values sit near the top. Example: yMin 40, yMax 400, height
    // 720 and value 220 give 720 - 2 * 180 = 360. Values outside the range fall outside
    // 0..chartHeight.
    float y = (float)(chartHeight - ((float)(chartHeight/(yMax - yMin)) * (scaledValue - yMin)));
    int chartX = (int)x;
    int chartY = (int)y;
    return new ChartPoint(context, chartX, chartY);
  }
  
  /**
   * Collects the dot at i and its neighbours whose 2 * circleSize squares overlap. Each direction
   * chains: a point joins if it overlaps the last point that joined, and scanning continues past
   * points that miss.
   */
  private void buildOverlapGroup(int i) {
    ChartPoint ctrPoint = dayList.get(i);
    overlapGroup = new Vector<ChartPoint>();
    int c = dayList.size();
    Rect ctrRect = new Rect((int)(ctrPoint.getX() - circleSize), (int)(ctrPoint.getY() - circleSize), (int)(ctrPoint.getX() + circleSize), (int)(ctrPoint.getY() + circleSize));
    overlapGroup.add(ctrPoint);
    Rect rect1 = ctrRect;
    for (int j = i + 1; j < c; j++) {
      ChartPoint cpJ = dayList.get(j);
      Rect rect2 = new Rect((int)(cpJ.getX() - circleSize), (int)(cpJ.getY() - circleSize), (int)(cpJ.getX() + circleSize), (int)(cpJ.getY() + circleSize));
      // Rect.intersects needs strict overlap, so with circleSize 50, dots exactly 100 px apart
      // only share an edge and do not join; dots at x 0 and 80 do.
      if (Rect.intersects(rect1, rect2)) {
        overlapGroup.add(cpJ);
        rect1 = rect2;
      }
    } 
    Rect rect2 = ctrRect;
    Rect rectJ;
    if (i > 0) {
      for (int j = i - 1; j >= 0; j--) {
        ChartPoint cpJ = dayList.get(j);
        rectJ = new Rect((int)(cpJ.getX() - circleSize), (int)(cpJ.getY() - circleSize), (int)(cpJ.getX() + circleSize), (int)(cpJ.getY() + circleSize));
        if (Rect.intersects(rect2, rectJ)) {
          overlapGroup.add(cpJ);
          rect2 = rectJ;
        }
      }
    }
    int groupSize = overlapGroup.size();
    // A group of more than one is widened to every point of the day whose time lies between the
    // group's earliest and latest timestamps, inclusive, so dots inside that span join even if
    // they were not touching.
    if (groupSize > 1) {
      sortOverlapGroup();
      ChartPoint cpF = overlapGroup.get(0);
      ChartPoint cpL = overlapGroup.get(groupSize - 1);
      PlaneRecord prF = chartData.getPlaneRecord(cpF.getPlaneId());
      PlaneRecord prL = chartData.getPlaneRecord(cpL.getPlaneId());
      long first = prF.getTimestamp();
      long last = prL.getTimestamp();
      Vector<ChartPoint> pointsBetween = new Vector<ChartPoint>();
      for (ChartPoint cpRng : dayList) {
        PlaneRecord prRng = chartData.getPlaneRecord(cpRng.getPlaneId());
        long timestampRng = prRng.getTimestamp();
        if (timestampRng >= first && timestampRng <= last) {
          pointsBetween.add(cpRng);
        }
      }
      overlapGroup = pointsBetween;
    }
  }
  
  /**
   * Fills the caller's 8-float array with the top, left, bottom and right vertices at distance
   * radius from the centre, then draws them as a filled closed outline.
   */
  private void drawDiamond(Canvas canvas, Paint paint, float[] rCoords, float x, float y, float radius) {
    rCoords[0] = x;
    rCoords[1] = y - radius;
    rCoords[2] = x - radius;
    rCoords[3] = y;
    rCoords[4] = x;
    rCoords[5] = y + radius;
    rCoords[6] = x + radius;
    rCoords[7] = y;
    drawPolyline(canvas, rCoords, paint, true);
  }
  
  private void init() {
    chartData = AppContext.getInstance();
    isMajorUnits = chartData.getUserProfile().isUserMajor();
    dayList = new Vector<ChartPoint>();
    // The end value is read after the constructor has loaded circleSize from resources.
    fadeAnimator = ValueAnimator.ofFloat(0, circleSize);
    fadeAnimator.setDuration(animDuration);

    fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        Float f = (Float)animation.getAnimatedValue();
        // intValue truncates each animated value, so the radius moves in whole pixels.
        setRadius(f.intValue());
      }
    });
    // The bold face is derived from a font loaded from the app's assets.
    Typeface typeface2 = Typeface.createFromAsset(context.getAssets(), "fonts/avenir-roman.otf");
    typeface = Typeface.create(typeface2, Typeface.BOLD);

  }
  
  /**
   * Width and height are scaled separately to newSize, so a non-square source is stretched: a
   * 40x20 bitmap scaled to 40 gets factors 1 and 2. The last argument turns on filtering for
   * smoother output.
   */
  private Bitmap scaleBitmap(Bitmap bitmap, float newSize) {
    int width = bitmap.getWidth();
    float scaleWidth = newSize / width;
    int height = bitmap.getHeight();
    float scaleHeight = newSize / height;
    Matrix matrix = new Matrix();
    // resize the bit map
    matrix.postScale(scaleWidth, scaleHeight);
    // recreate the new Bitmap
    return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
  }
  
  /**
   * The current filter, display mode and bolus and carb flags go to the fragment so it can render
   * the group the same way. context must be a FragmentActivity for the cast to succeed.
   */
  private void showOverlapDialog(Vector<ChartPoint> opoints, int index) {
    ZoomDialogFragment zoomDialog;
    zoomDialog = ZoomDialogFragment.newInstance(opoints);
    zoomDialog.setZoomState(filterType, displayMode, includeBolus, includeCarbs);
    zoomDialog.show(((FragmentActivity)context).getSupportFragmentManager(), "zoom_dailog");
    AnalyticsTracker.logEvent(getContext(), "ScatterPlotChart", "ModalDayView", "ReadingOverlap");
  }
  
  /**
   * Gives the same result as tapping dot i: the zoom dialog for an overlap group, otherwise the
   * paged day dialog at i.
   */
  public void onSelect(final int i) {
    if (dayList == null) {
      return;
    }
    buildOverlapGroup(i);
    if (overlapGroup.size() > 1) {
      showOverlapDialog(overlapGroup, 0);
      return;
    }
    showDayDialog(dayList, i);
  }
  
  /**
   * Returns the live vector, the same object that loadReadings clears and refills.
   */
  public Vector<ChartPoint> getOverlayDayList() {
    return dayList;
  }
  
  /**
   * Stores the options and rebuilds the last loaded day with them.
   */
  public void setOptions(int filterType, int displayMode, boolean includeBolus, boolean includeCarbs) {
    this.filterType = filterType;
    this.displayMode = displayMode;
    this.includeBolus = includeBolus;
    this.includeCarbs = includeCarbs;
    loadReadings(this.timestamp, displayMode, filterType, includeBolus, includeCarbs);
  }
  
  /**
   * Only touches the paged day dialog; a zoom fragment shown by showOverlapDialog is not handled
   * here.
   */
  public void dismissDialog() {
    if (overlayDialog != null) {
      overlayDialog.dismiss();
      overlayDialog.cancel();
    }
  }
  
  /**
   * coords holds x,y pairs; fewer than two points draws nothing. Each segment is clipped to the
   * canvas height and width before being added.
   */
  protected void drawPolyline(Canvas canvas, float[] coords, Paint paint, boolean fillIt) {
    Path path = new Path();
    int h = canvas.getHeight();
    int w = canvas.getWidth();
    int n = coords.length;
    if (n < 4) { return; }
    float[] clip = clipLine(coords[0], coords[1], coords[2], coords[3], h, w);
    path.moveTo(clip[0], clip[1]);
    path.lineTo(clip[2], clip[3]);
    n = coords.length;
    for (int i = 4; i < n; i += 2) {
      // Index i - 1 is the previous point's y and i + 1 the current point's y; a segment with both
      // ends above the top, or both below the bottom, is skipped.
      if ((coords[i - 1] < 0.0F) && (coords[(i + 1)] < 0.0F)) {
        continue;
      }
      if ((coords[(i - 1)] > h) && (coords[(i + 1)] > h)) {
        continue;
      }
      clip = clipLine(coords[(i - 2)], coords[(i - 1)], coords[i], coords[(i + 1)], h, w);
      // An open polyline starts each segment with moveTo so the pieces stay separate; a filled one
      // keeps one contour so its inside can be painted.
      if (!fillIt) {
        path.moveTo(clip[0], clip[1]);
      }
      path.lineTo(clip[2], clip[3]);
    }
    if (fillIt) {
      // The closing edge goes back to the unclipped first point.
      path.lineTo(coords[0], coords[1]);
    }
    canvas.drawPath(path, paint);
  }
  
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    Paint paint = new Paint();
    paint.setAntiAlias(true);
    paint.setDither(true);
    paint.setFilterBitmap(true);
    // Only day mode draws; the line is painted first so dots and icons cover it.
    if (displayMode == 1) {
      paint.setStrokeWidth(5f);
      paint.setColor(lineColor);
      paint.setStyle(Paint.Style.STROKE);
      if (linePath != null) {
        canvas.drawPath(linePath, paint);
      }
      paint.setStyle(Paint.Style.FILL);
      int c = dayList.size();
      for (int i = 0; i < c; i++) {
        ChartPoint cp = dayList.get(i);
        paint.setColor(cp.getColor());
        PointShape shape = cp.getShape();
        switch (shape) {
          case DIAMOND:
            float diamondArray[] = new float[8];
            // Readings flagged with the diamond shape use a fresh 8-float buffer per point; every
            // other shape is a circle of the animated radius.
            drawDiamond(canvas, paint, diamondArray, cp.getX(), cp.getY(), radius);
            break;
          default:
            canvas.drawCircle(cp.getX(), cp.getY(), radius, paint);
            break;
        }
        paint.setColor(whiteColor);
        // invert centered text
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        
        if (cp.getLabel() != null) {
          // Adding half of -(descent + ascent) moves the baseline so the label is centred
          // vertically on the dot.
          canvas.drawText(cp.getLabel(), cp.getX(),
              cp.getY() - ((paint.descent() + paint.ascent()) / 2), paint);
        }
        
        // Pinned points are moved to mid-height after the shape and label are drawn, so on that
        // frame only the icon uses the new y; later frames draw everything there.
        if (cp.isPinned()) {
          cp.setY(getHeight() / 2);
        }
        // Icon codes come from loadReadings. Loose bitmaps are centred on the dot and mini bitmaps
        // sit notePadding down and right. -1 and any other unlisted code draw nothing.
        switch (cp.getIconType()) {
          case 22:
            canvas.drawBitmap(looseNoteIcon, cp.getX() - (looseNoteIcon.getWidth() / 2), cp.getY()
                - (looseNoteIcon.getHeight() / 2), null);
            break;
          case 33:
            canvas.drawBitmap(loosePhotoIcon, cp.getX() - (loosePhotoIcon.getWidth() / 2), cp.getY()
                - (loosePhotoIcon.getHeight() / 2), null);
            break;
          case 44:
            canvas.drawBitmap(looseActivityIcon, cp.getX() - (looseActivityIcon.getWidth() / 2),
                cp.getY() - (looseActivityIcon.getHeight() / 2), null);
            break;
          case 55:
            // Codes 55 and 6 choose the coloured food bitmap when carbs are included; location
            // codes 77 and 8 are drawn only when isMajorUnits is set.
            if (includeCarbs) {
              // Carbs
              canvas.drawBitmap(looseFoodColorIcon, cp.getX() - (looseFoodColorIcon.getWidth() / 2),
                  cp.getY() - (looseFoodColorIcon.getHeight() / 2), null);
            } else {
              // food
              canvas.drawBitmap(looseFoodIcon, cp.getX() - (looseFoodIcon.getWidth() / 2),
                  cp.getY() - (looseFoodIcon.getHeight() / 2), null);
            }
            break;
          case 66:
            canvas.drawBitmap(looseMedsIcon, cp.getX() - (looseMedsIcon.getWidth() / 2),
                cp.getY() - (looseMedsIcon.getHeight() / 2), null);
            break;
          case 77:
            if (isMajorUnits) {
              canvas.drawBitmap(looseLocationIcon, cp.getX() - (looseLocationIcon.getWidth() / 2),
                  cp.getY() - (looseLocationIcon.getHeight() / 2), null);
            }
            break;
          case 5:
            canvas.drawBitmap(miniActivityIcon, cp.getX() + notePadding - (miniActivityIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniActivityIcon.getHeight() / 2), null);
            break;
          case 6:
            if (includeCarbs) {
              // Carbs
              canvas.drawBitmap(miniFoodColorIcon, cp.getX() + notePadding - (miniFoodColorIcon.getWidth() / 2),
                  cp.getY() + notePadding - (miniFoodColorIcon.getHeight() / 2), null);
            } else {
              // food
              canvas.drawBitmap(miniFoodIcon, cp.getX() + notePadding - (miniFoodIcon.getWidth() / 2),
                  cp.getY() + notePadding - (miniFoodIcon.getHeight() / 2), null);
            }
            break;
          case 7:
            canvas.drawBitmap(miniInsulinIcon,
                cp.getX() + notePadding - (miniInsulinIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniInsulinIcon.getHeight() / 2), null);
            break;
          case 72:
            canvas.drawBitmap(miniInsulinColorIcon,
                cp.getX() + notePadding - (miniInsulinColorIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniInsulinColorIcon.getHeight() / 2), null);
            break;
          case 73:
            // Both meds bitmaps were scaled to the same 2 * circleSize square, so either width
            // centres this one.
            canvas.drawBitmap(looseMedsColorIcon, cp.getX() - (looseMedsIcon.getWidth() / 2),
                cp.getY() - (looseMedsColorIcon.getHeight() / 2), null);
            break;
          case 8:
            if (isMajorUnits) {
              canvas.drawBitmap(miniLocationIcon,
                  cp.getX() + notePadding - (miniLocationIcon.getWidth() / 2),
                  cp.getY() + notePadding - (miniLocationIcon.getHeight() / 2), null);
            }
            break;
          case 16:
            canvas.drawBitmap(miniPhotoIcon, cp.getX() + notePadding - (miniPhotoIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniPhotoIcon.getHeight() / 2), null);
            break;
          case 4:
            canvas.drawBitmap(miniNoteIcon, cp.getX() + notePadding - (miniNoteIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniNoteIcon.getHeight() / 2), null);
            break;
          case 68:
            canvas.drawBitmap(miniPlaneIcon, cp.getX() + notePadding - (miniPlaneIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniPlaneIcon.getHeight() / 2), null);
            break;
          case 69:
            canvas.drawBitmap(miniNoteAltIcon, cp.getX() + notePadding - (miniNoteAltIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniNoteAltIcon.getHeight() / 2), null);
            break;
          case 70:
            canvas.drawBitmap(miniNoteIIcon, cp.getX() + notePadding - (miniNoteIIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniNoteIIcon.getHeight() / 2), null);
            break;
          case 71:

            canvas.drawBitmap(miniNoteCIcon, cp.getX() + notePadding - (miniNoteCIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniNoteCIcon.getHeight() / 2), null);

            break;
          case 17:
            // Note Alt
            canvas.drawBitmap(looseNoteAltIcon, cp.getX() - (looseNoteAltIcon.getWidth() / 2),
                cp.getY() - (looseNoteAltIcon.getHeight() / 2), null);
            break;
          case 18:
            canvas.drawBitmap(looseNoteIIcon, cp.getX() - (looseNoteIIcon.getWidth() / 2),
                cp.getY() - (looseNoteIIcon.getHeight() / 2), null);
            break;
          case 19:
            canvas.drawBitmap(looseNoteCIcon, cp.getX() - (looseNoteCIcon.getWidth() / 2),
                cp.getY() - (looseNoteCIcon.getHeight() / 2), null);
            break;
          case 74:
            canvas.drawBitmap(miniHeartIcon, cp.getX() + notePadding - (miniHeartIcon.getWidth() / 2),
                cp.getY() + notePadding - (miniHeartIcon.getHeight() / 2), null);
            break;
          default:
            break;
        }
      }
    }
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Height comes from layout but width does not; the value range is widened by the padding on
    // both sides, then the day is reloaded so points fit the new height.
    chartHeight = h;
    setYRange(chartData.getChartMinValue() - chartData.getPadding(includeBolus, includeCarbs),
       chartData.getChartMaxValue() + chartData.getPadding(includeBolus, includeCarbs));
    loadReadings(this.timestamp, displayMode, filterType, includeBolus, includeCarbs);
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // In mode 2 every event is consumed without any action.
    if (displayMode == 2) { return true; }
    int action = event.getActionMasked();
    int tx = (int) event.getX();
    int ty = (int) event.getY();
    // Only a finger lift is handled; the touch is tested as a 1x1 rect against each dot's 2 *
    // circleSize square, and the first match in list order wins.
    if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP)) {
      int c = dayList.size();
      for (int i = 0; i < c; i++) {
        ChartPoint cp = dayList.get(i);
        Rect rect2 = new Rect((int) (cp.getX() - circleSize), (int) (cp.getY() - circleSize),
            (int) (cp.getX() + circleSize), (int) (cp.getY() + circleSize));
        Rect rect1 = new Rect(tx, ty, tx + 1, ty + 1);
        // intersect changes rect1 in place, which is harmless because it is rebuilt for every
        // point.
        if (rect1.intersect(rect2)) {
          buildOverlapGroup(i);
          if (overlapGroup.size() > 1) {
            showOverlapDialog(overlapGroup, 0);
          } else {
            showDayDialog(dayList, i);
          }
          break;
        }
      }
    }
    invalidate();
    // Returning true for every event keeps the whole gesture coming to this view.
    return true;
  }
  
  /**
   * viewPager and pagerAdapter are set together in showDayDialog, so a non-null adapter implies
   * the pager exists. Resetting the adapter rebuilds the pages after the data changes.
   */
  public void refreshPager() {
    if (pagerAdapter != null) {
      pagerAdapter.notifyDataSetChanged();
      viewPager.setAdapter(pagerAdapter);
    }
  }
  
  /**
   * context must be an Activity to reach its window. A blurred copy of its decor view, blur radius
   * 23, becomes the dialog background. If the blur returns null, the style's background stays; any
   * exception falls back to transparent.
   */
  public void setDialogBackground() {
    Bitmap snapshot = null;
    try {
      View view = ((Activity) context).getWindow().getDecorView();
      snapshot = DateUtils2.captureView(view);
      Bitmap blurredBitmap = DateUtils2.blurBitmap(context, snapshot, 23);
      
      if (blurredBitmap != null) {
        Drawable drawableBitmap = new BitmapDrawable(getResources(), blurredBitmap);
        overlayDialog.getWindow().setBackgroundDrawable(drawableBitmap);
      }
    } catch (Exception e) {
      AppLogger.error("", "setbackground exception");
      if (AppLogger.logsOn)
        e.printStackTrace();
      overlayDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
  }
  
  public void loadReadings(long timestamp, int displayMode, int filterType, boolean includeBolus,
      boolean includeCarbs) {
    ArrayList<LogbookEntry> tags;
    int value;
    int ti;
    boolean breakLine;
    double value1;
    // The arguments are stored first so that setOptions and onSizeChanged can reload with the same
    // settings.
    this.displayMode = displayMode;
    this.timestamp = timestamp;
    this.filterType = filterType;
    this.includeBolus = includeBolus;
    this.includeCarbs = includeCarbs;
    if (displayMode == 2) {
      emptyTextView.setVisibility(View.GONE);
      postInvalidate();
    } else if (displayMode == 1) {
      // day
      dayList.clear();
      // The plane record, glucose reading and carb entry for each id are looked up one by one
      // below; the casts assume getEntry returns those types.
      Vector<Integer> eventIds = chartData.getEventIds(timestamp, 0, 1);
      linePath = new Path();
      breakLine = false;
      for (int i = 0; i < eventIds.size(); i++) {
        PlaneRecord plane, prev, next;
        GlucoseReading reading;
        CarbEntry carb;
        ChartPoint point;
        value1 = 0;
        plane = chartData.getPlaneRecord(eventIds.get(i));
        reading = (GlucoseReading) chartData.getEntry(eventIds.get(i), 1, 0);
        carb = (CarbEntry) chartData.getEntry(eventIds.get(i), 3, 0);
        if (reading != null) {
          value1 = reading.getValue();
        }
        
        // Records of type -1 are logged and skipped, so they never become points.
        if (plane.getType() == -1) {
          AppLogger.error("ChartOverlay.setDateTime()", "invalid reading " + eventIds.get(i));
          continue;
        }
        point = null;
        // Types 0 and 1 are placed at their reading value. Any other event is placed at half the
        // chart maximum and breaks the line when it is first or last in the list.
        if ((plane.getType() == 0) || (plane.getType() == 1)) {
          // readings keep the current line state
        } else if ((i == 0) || (i == (eventIds.size() - 1))) {
          breakLine = true;
          value1 = chartData.getChartMaxValue() / 2.0f;
        } else {
          value1 = chartData.getChartMaxValue() / 2.0f;
          prev = null;
          // Searches back and forward for the nearest records of type 0 or 1; if either side has
          // none, the event is placed at half the chart maximum and breaks the line.
          for (ti = i - 1; ti >= 0; ti--) {
            prev = chartData.getPlaneRecord(eventIds.get(ti));
            if ((prev.getType() == 0) || (prev.getType() == 1))
              break;
            prev = null;
          }
          
          next = null;
          for (ti = i + 1; ti < eventIds.size(); ti++) {
            next = chartData.getPlaneRecord(eventIds.get(ti));
            if ((next.getType() == 0) || (next.getType() == 1))
              break;
            next = null;
          }
          
          if ((prev == null) || (next == null)) {
            breakLine = true;
            value1 = chartData.getChartMaxValue() / 2.0f;
          } else {
            int vl = 0;
            int vr = 0;
            GlucoseReading prevReading = (GlucoseReading) prev
                .getEvent(1, 0);
            if (prevReading != null)
              vl = (int) prevReading.getValue();
            GlucoseReading nextReading = (GlucoseReading) next
                .getEvent(1, 0);
            if (nextReading != null)
              vr = (int) nextReading.getValue();
            // A neighbour without a glucose event counts as value 0, and values are truncated to
            // int before placement.
            ChartPoint left = makePoint(prev.getTimestamp(), vl);
            ChartPoint right = makePoint(next.getTimestamp(), vr);
            point = makePoint(plane.getTimestamp(), 0);
            // y is interpolated on the line through the neighbours' pixel positions. Example: left
            // (100,400), right (300,200) and the event at x 200 give m = -1, b = 500 and y = 300.
            // When both neighbours share an x, the raw y difference is used as the slope so
            // nothing divides by zero.
            float m = (right.getX() - left.getX()) == 0.0F ? right.getY() - left.getY()
          : (right.getY() - left.getY()) / (right.getX() - left.getX());
            float b = left.getY() - m * left.getX();
            point.setY(m * point.getX() + b);
          }
        }
        if (point == null) {
          point = makePoint(plane.getTimestamp(), value1);
        }
        point.setPlaneId(eventIds.get(i));
        // Only event points carry the break flag; breakLine itself stays set across iterations
        // until a point added to the path clears it.
        if ((plane.getType() != 0) && (plane.getType() != 1)) {
          point.setBreak(breakLine);
        }
        tags = plane.getEntries();
        value = -1;
        // Entry types 1 and 3 and invalid locations are ignored. The first remaining type becomes
        // the code and any differing type turns it into 4, so types 5 and 5 give 5 while 5 and 7
        // give 4.
        for (int tti = 0; tti < tags.size(); tti++) {
          LogbookEntry item = tags.get(tti);
          if ((item.getType() == 1) || (item.getType() == 3))
            continue;
          if ((item.getType() == 8)
              && (!((LocationRecord) item).isValid()))
            continue;
          if (value < 0) {
            value = item.getType();
          } else if (value != item.getType()) {
            value = 4;
          } 
        } 
        
        // Notes join the same merge as type 6: no other tags gives 6, and a different tag gives 4.
        if (plane.getNoteCount() > 0) {
          if (value < 0) {
            value = 6;
          } else if (value != 6) {
            value = 4;
          } 
        }
        
        point.setIconType(value);
        // States 0 and 3 use the low colour, 2 and 4 the high colour, and 1 the in-range colour;
        // any other state sets no colour here.
        switch (chartData.getRangeState(plane)) {
          case 0:

            point.setColor(context.getResources().getColor(R.color.low));
            break;
          case 1:

            point.setColor(context.getResources().getColor(R.color.inrange));
            break;
          case 2:

            point.setColor(context.getResources().getColor(R.color.high));
            break;
          case 3:

            point.setColor(context.getResources().getColor(R.color.low));
            break;
          case 4:

            point.setColor(context.getResources().getColor(R.color.high));
            break;
        }
        if (plane.getType() == 1) {
          point.setShape(PointShape.DIAMOND);
        } else if (plane.getType() == 22) {
          switch (value) {
            case 4:
              point.setIconType(22);
              break;
            case 6:
              point.setIconType(55);
              break;
            case 7:
              point.setIconType(66);
              break;
            case 8:
              point.setIconType(77);
              break;
            case 16:
              point.setIconType(33);
              break;
            case 5:
              point.setIconType(44);
              break;
          } 
        }
        
        // With bolus included and insulin present, the insulin codes switch to coloured versions:
        // 7→72 and 66→73.
        if ((plane.getInsulinCount() != 0) && (includeBolus)) {
          if (point.getIconType() == 7) {
            point.setIconType(72);
          } else {
            if (point.getIconType() == 66) {
              point.setIconType(73);
            }
          } 
        }
        
        // Insulin and carbs together choose by the bolus and carb flags: 18, 19 or 17 for type 22,
        // otherwise 70, 71 or 69. With neither flag set the code is unchanged.
        if ((plane.getInsulinCount() != 0) && (plane.getCarbAmount() != 0.0F)) {
          if (plane.getType() == 22) {
            if ((includeBolus) && (!includeCarbs)) {
              point.setIconType(18);
            
            } else if ((!includeBolus) && (includeCarbs)) {
              point.setIconType(19);
            
            } else if ((includeBolus) && (includeCarbs)) {
              point.setIconType(17);
            
            } 
            
          } else if ((includeBolus) && (!includeCarbs)) {
            point.setIconType(70);
          } else if ((!includeBolus) && (includeCarbs)) {
            point.setIconType(71);
          } else if ((includeBolus) && (includeCarbs)) {
            point.setIconType(69);
          } 
          
        } else if ((plane.getInsulinCount() != 0) && (plane.getCarbAmount() == 0.0F)) {
          if (plane.getType() == 22) {
            if ((includeBolus) && (point.getIconType() != 73)) {
              point.setIconType(18);
            }
            
          } else if ((point.getIconType() == 4) && (includeBolus)) {
            point.setIconType(70);
          } 
          
        } else if ((plane.getInsulinCount() == 0) && (plane.getCarbAmount() != 0.0F)) {
          if (plane.getType() == 22) {
            if ((includeCarbs) && (point.getIconType() != 55)) {
              point.setIconType(19);

            }

          } else if ((point.getIconType() == 4) && (includeCarbs)) {
            point.setIconType(71);
          } 
        }
        
        if (reading != null) {
          point.setValue(reading.getValue());
          point.setDetail(plane.getDetail());
          // getSource must not be null, since equals is called on it. A source of "HK" overrides
          // the earlier code with 74, drawn as the heart icon.
          if (reading.getSource().equals("HK")) {
            point.setIconType(74);
          }
        }
        // Travel overrides every earlier choice with 68.
        if (plane.isTravel())
          point.setIconType(68);
        // Points without a carb entry are kept only under filter 6; points with one are kept when
        // their chart type matches the filter or the filter is 6. Skipped points add nothing to
        // the path and do not clear breakLine.
        if (carb == null) {
          if (filterType == 6) {
            if (dayList.size() == 0) {
              // The first accepted point starts the path. Later points draw a segment from the
              // last one and then moveTo the same spot, so each segment is its own contour. A
              // pending break only moves, leaving a gap, and clears the flag.
              linePath.moveTo(point.getX(), point.getY());
            } else if (!breakLine) {
              linePath.lineTo(point.getX(), point.getY());
              linePath.moveTo(point.getX(), point.getY());
            } else {
              linePath.moveTo(point.getX(), point.getY());
              breakLine = false;
            }
          } else {
            continue;
          }
        } else if ((carb.getChartType() == filterType) || (filterType == 6)) {
          if (dayList.size() == 0) {
            linePath.moveTo(point.getX(), point.getY());
          } else if (!breakLine) {
            linePath.lineTo(point.getX(), point.getY());
            linePath.moveTo(point.getX(), point.getY());
          } else {
            linePath.moveTo(point.getX(), point.getY());
            breakLine = false;
          }
        } else {
          continue;
        }
        dayList.add(point);
      }
      linePath.close();
      postInvalidate();
      // The animator is cancelled if running so the radius restarts from 0; it is started even
      // when the day is empty.
      if (dayList.size() == 0) {
        emptyTextView.setVisibility(View.VISIBLE);
        
      } else {
        emptyTextView.setVisibility(View.GONE);
        if (fadeAnimator.isRunning())
          fadeAnimator.cancel();
        
      }
      fadeAnimator.start();
    } else if (displayMode == 3) {
      // Mode 3 only changes the empty-state text; its visibility is left as it was.
      emptyTextView.setText(context.getResources().getString(R.string.modaldaynoreadingstxt));
    } 
  }
  
  /**
   * The only place chartWidth is assigned; chartHeight is also set by onSizeChanged.
   */
  public void setChartSize(int w, int h) {
    chartWidth = w;
    chartHeight = h;
  }
  
  /**
   * Takes effect on the next loadReadings, because points are placed only when they are built.
   */
  public void setYRange(double min, double max) {
    yMin = min;
    yMax = max;
  }
}
