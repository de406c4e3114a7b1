/*
 * Renders one day of readings as a chart with optional insulin and carb strips along the bottom.
 * setSize and setRange give the pixel area and value range, setPoints supplies the chart points,
 * and updateLayout stores the mode and strip flags, shrinks the chart area for the strips, pads
 * the range and calls refreshPoints. refreshPoints looks up each point's plane record through the
 * AppContext singleton and builds positioned ChartPoints with colour, shape and icon code. It also
 * builds a connecting Path and the overlay points, then starts an animator that grows the point
 * radius and triggers redraws. onDraw paints the line, points, labels and icons, then the strips,
 * and onTouchEvent maps a tap on a point or overlay to a page index of the parent
 * ZoomDialogFragment. The sizes and bitmaps are static fields, so every instance shares them and
 * each constructor call replaces them.
 */
package app.chart;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.ReadingAdapterHost;
import com.soltetix.contour.it.R;

import shapes.PointShape;
import model.CarbEntry;
import model.GlucoseReading;
import model.InsulinDose;
import model.LogbookEntry;
import model.OverlayPoint;
import model.PlaneRecord;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Day chart view that draws glucose points with insulin and carb overlays.
 */
public class DayOverlayView2 extends View implements ReadingAdapterHost {
	
	/**
	 * Found inside the view passed to the constructor; refreshPoints shows it when no point
	 * survives filtering in mode 1 and hides it in mode 2.
	 */
	private OnyxTextView noReadingsView;
    /**
     * Pixel area set by setSize; updateLayout subtracts the strip space from chartHeight in place,
     * so each updateLayout call needs a fresh setSize first or the height shrinks again.
     */
    private int chartWidth;
    private int chartHeight;
	/**
	 * Set by updateLayout; refreshPoints acts on the values 1, 2 and 3, and onDraw draws points
	 * only for 1.
	 */
	private int mode;
    /** The context. */
    private Context context;
    /**
     * These defaults are replaced by resource dimensions in the constructor; circleSize is both
     * the animator's final radius and half the side of the touch box around each point.
     */
    private static float circleSize = 50f;
    private static float noteCircleSize = 20f;
	/**
	 * Added to both x and y of the smaller icons in onDraw, so their centre sits below and to the
	 * right of the point's centre.
	 */
	private static float notePadding = 43f;
    private static float textSize = 30f;
    private static int whiteColor = 0xffffffff;
	private static int lineColor = 0xffffffff;
	/**
	 * Milliseconds the radius animation takes to go from 0 to circleSize.
	 */
	private static int animationDuration = 100;
	
	 /** The animator. */
    private ValueAnimator animator;
    
    /** The point radius. */
    float pointRadius = circleSize;
    
    /** The points. */
    private Vector<ChartPoint> points;
    
    /**
     * The points that passed the chart-type filter in refreshPoints, in drawing order; its size
     * also picks the x slot of the next point made by createPoint, and onTouchEvent passes an
     * index into it to showPage.
     */
    private Vector<ChartPoint> drawnPoints;
    
    /**
     * Value range mapped onto chartHeight; updateLayout widens it by the point radius, so setRange
     * must be called again before each updateLayout.
     */
    private double minValue;
    private double maxValue;
    /**
     * Filter for refreshPoints: 6 keeps every point; any other value keeps only points whose
     * kind-3 entry reports that chart type.
     */
    private int chartType = 6;
    /**
     * Rebuilt on each mode-1 refresh; a segment joins consecutive drawn points unless a break was
     * flagged between them.
     */
    private Path linePath;

    /**
     * Smaller icons, scaled to twice noteCircleSize and drawn offset by notePadding; static, so
     * each constructor call replaces them for all instances.
     */
    private static Bitmap miniNoteBitmap, miniActivityBitmap, miniFoodBitmap, miniInsulinBitmap, miniPhotoBitmap, miniWhitePlaneBitmap, miniNoteIcBitmap, miniNoteIBitmap, miniNoteCBitmap, miniFoodColorBitmap, miniInsulinColorBitmap;
	/**
	 * Larger icons, scaled to twice circleSize and drawn centred on the point.
	 */
	private static Bitmap looseNoteBitmap, looseActivityBitmap, looseFoodBitmap, looseMedsBitmap, loosePhotoBitmap, looseNoteIcBitmap, looseNoteIBitmap, looseNoteCBitmap,  looseMedsColorBitmap, looseFoodColorBitmap;
	private static Bitmap miniHeartBitmap;
	
    private AppContext dataManager;
    private Drawable insulinIcon;
	private Drawable carbIcon;
	/**
	 * Strip heights and the gap between and below them, read in initState; drawOverlay and
	 * updateLayout use the same sums, so the strips land in the space taken from the chart.
	 */
	private float insulinHeight;
	private float carbHeight;
	private float sectionGap;
	
	/**
	 * Rebuilt by collectPoints during refreshPoints; their y is filled in only when drawOverlay
	 * runs, and onTouchEvent hit-tests against it.
	 */
	private Vector<OverlayPoint> insulinPoints;
	private Vector<OverlayPoint> carbPoints;
	
	/**
	 * Which strips are shown, set by updateLayout; they also steer icon codes in refreshPoints and
	 * the food bitmap choice in onDraw.
	 */
	private boolean hasInsulin;
	private boolean hasCarb;
	private ZoomChartFragment fragment;
	private Typeface typeface;
    /**
     * Drawn at the right of the insulin strip; carbUnit is read from the carbUnitString setting in
     * the constructor.
     */
    private String unitText = "U";
	private String carbUnit = "";

	/**
	 * Instantiates a new day overlay view.
	 * 
	 * @param context the context
	 * @param zoomFragment the fragment hosting the view
	 * @param noReadingsView the view holding the "no readings" text
	 */
	public DayOverlayView2(Context context, ZoomChartFragment zoomFragment, View noReadingsView) {
		super(context);
        this.context = context;
        this.fragment = zoomFragment;

        // Sizes are loaded before any bitmap is scaled and before initState, since the scaling
        // below and the animator's end value both read them.
        circleSize = context.getResources().getDimension(R.dimen.one_day_circle_size);
        noteCircleSize = context.getResources().getDimension(R.dimen.one_day_note_circle_size);
        notePadding = context.getResources().getDimension(R.dimen.one_day_note_padding);
		textSize = context.getResources().getDimension(R.dimen.one_day_text_size);
        whiteColor = this.context.getResources().getColor(R.color.white);
        // The no-readings text is looked up inside the passed view, not inside this one.
        this.noReadingsView = (OnyxTextView)noReadingsView.findViewById(R.id.one_day_no_readings);
		lineColor = this.context.getResources().getColor(R.color.one_day_line);
		
        // Each icon is decoded and then replaced by a square copy sized from circleSize or
        // noteCircleSize.
        miniNoteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note);
		miniNoteBitmap = scaleBitmap(miniNoteBitmap, noteCircleSize * 2);
		miniActivityBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_activity);
		miniActivityBitmap = scaleBitmap(miniActivityBitmap, noteCircleSize * 2);
		miniFoodBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_food);
		miniFoodBitmap = scaleBitmap(miniFoodBitmap, noteCircleSize * 2);
		miniInsulinBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_insulin);
		miniInsulinBitmap = scaleBitmap(miniInsulinBitmap, noteCircleSize * 2);
		miniPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_photo);
		miniPhotoBitmap = scaleBitmap(miniPhotoBitmap, noteCircleSize * 2);
		
		looseNoteBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_note);
		looseNoteBitmap = scaleBitmap(looseNoteBitmap, circleSize * 2);
		looseActivityBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_activity);
		looseActivityBitmap = scaleBitmap(looseActivityBitmap, circleSize * 2);
		looseFoodBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_food);
		looseFoodBitmap = scaleBitmap(looseFoodBitmap, circleSize * 2);
		looseMedsBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_meds);
		looseMedsBitmap = scaleBitmap(looseMedsBitmap, circleSize * 2);
		loosePhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_photo);
		loosePhotoBitmap = scaleBitmap(loosePhotoBitmap, circleSize * 2);
		miniWhitePlaneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_white_plane);
		miniWhitePlaneBitmap = scaleBitmap(miniWhitePlaneBitmap, noteCircleSize * 2);
		
		looseNoteIcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_ic);
		looseNoteIcBitmap = scaleBitmap(looseNoteIcBitmap, circleSize * 2);
		miniNoteIcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_ic);
		miniNoteIcBitmap = scaleBitmap(miniNoteIcBitmap, noteCircleSize * 2);
		
		looseNoteIBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_i);
		looseNoteIBitmap = scaleBitmap(looseNoteIBitmap, circleSize * 2);
		miniNoteIBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_i);
		miniNoteIBitmap = scaleBitmap(miniNoteIBitmap, noteCircleSize * 2);
		
		looseNoteCBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_note_c);
		looseNoteCBitmap = scaleBitmap(looseNoteCBitmap, circleSize * 2);
		miniNoteCBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_note_c);
		miniNoteCBitmap = scaleBitmap(miniNoteCBitmap, noteCircleSize * 2);
		
		looseMedsColorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_meds_color);
		looseMedsColorBitmap = scaleBitmap(looseMedsColorBitmap, circleSize * 2);
		looseFoodColorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loose_food_color);
		looseFoodColorBitmap = scaleBitmap(looseFoodColorBitmap, circleSize * 2);
		miniFoodColorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_food_color);
		miniFoodColorBitmap = scaleBitmap(miniFoodColorBitmap, noteCircleSize * 2);
		miniInsulinColorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_insulin_color);
		miniInsulinColorBitmap = scaleBitmap(miniInsulinColorBitmap, noteCircleSize * 2);
		miniHeartBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_mini_heart);
		miniHeartBitmap = scaleBitmap(miniHeartBitmap, noteCircleSize * 2);
		
		insulinIcon = getResources().getDrawable(R.drawable.ic_insulin_white);
		carbIcon = getResources().getDrawable(R.drawable.ic_overlay_carb);
		
		// Read once here, so this instance keeps that unit text until it is constructed again.
		carbUnit = AppContext.getInstance().getStringSetting("carbUnitString");
		
        // initState creates drawnPoints, the overlay vectors and the animator, which every refresh
        // and draw uses.
        initState();
	}
	
	/**
	 * Adds overlay points for one plane at the chart x of its point, tagged with planeIdx, the
	 * index into points, for touch handling; nothing is added for a strip whose flag is off.
	 */
	private void collectPoints(PlaneRecord planeRecord, int planeIdx, float x) {
		if (hasInsulin) {
			int numInsulinRec = planeRecord.getEventCount(7);
			AppLogger.debug("", "IOC Debug:numInsulinRec: " + numInsulinRec);
			for (int icount = 0; icount < numInsulinRec; icount++) {
				// Null and hidden doses are both skipped, so there can be fewer insulin points
				// than numInsulinRec; each kept dose gives one point labelled with its label.
				InsulinDose insulinDose = (InsulinDose) planeRecord.getEvent(7, icount);
				if (insulinDose != null && !insulinDose.isHidden()) {
					OverlayPoint point = new OverlayPoint(x, insulinDose.getLabel(), OverlayPoint.TYPE_INSULIN);
					point.setPlaneIndex(planeIdx);
					insulinPoints.add(point);
					AppLogger.debug("", "IOC Debug: Insulin " + insulinDose.getLabel());
				}
			}
			AppLogger.debug("", "IOC Debug: total carb points " + insulinPoints.size());
		}
		if (hasCarb) {
			int numCarbRec = planeRecord.getEventCount(6);
			AppLogger.debug("", "IOC Debug:numCarbRec: " + numCarbRec);
			// The plane gives at most one carb point, labelled with getCarbAmount; a plane with
			// records under key 6 but a zero amount still gets a point, labelled with that zero.
			if (numCarbRec > 0 || (numCarbRec == 0 && planeRecord.getCarbAmount() > 0))
			{
                OverlayPoint point = new OverlayPoint(x, planeRecord.getCarbAmount(), OverlayPoint.TYPE_CARB);
                point.setPlaneIndex(planeIdx);
                carbPoints.add(point);
                AppLogger.debug("", "IOC Debug: Food " + planeRecord.getCarbAmount());
            }
		}
    }

	/**
	 * Called from the animator on each frame; postInvalidate requests the redraw without needing
	 * the UI thread.
	 */
	private void setPointRadius(float radius) {
        pointRadius = radius;
        postInvalidate();
    }
	
	// Clips the segment to the vertical range [0, height]. An end outside that range is
	// moved to where the segment crosses it, with x kept within [0, width]. Both ends are
	// clipped against the original, unclipped segment.
    private static float[] clipLine(float x1, float y1, float x2, float y2, int height, int width)
    {
    	float clippedX1 = x1;
    	float clippedY1 = y1;
    	if (y1 > height) //y1 > height (clip) 
		{
			// k is the segment's slope; x1_new is where the line y = y1 + k(x - x1) meets y =
			// height, and if that falls outside [0, width] the end is pinned to that edge with y
			// taken from the line there.
			float k = (y2 - y1) / (x2 - x1);
			float x1_new = (height - y1 + k*x1)/k;

			if (x1_new < 0){
				x1_new = 0;
				clippedY1 = y1 - k*x1;
			}
			else if (x1_new > width)
			{
				x1_new = width;
				clippedY1 = y1 + k*width - k*x1;
			}
			else
			{
				clippedY1 = height;
			}

			clippedX1 = x1_new;
			
		}
		else if (y1 < 0) //y1 < 0 (clip)
		{
			// Example: for (0,-10) to (10,10), k = 2 and the crossing with y = 0 is at x = (10 +
			// 0)/2 = 5, so the start becomes (5, 0).
			float k = (y2 - y1) / (x2 - x1);
			float x1_new = (-y1 + k*x1)/k;

			if (x1_new < 0){
				
				x1_new = 0;
				clippedY1 = y1 - k*x1;

			}
			else if (x1_new > width){
				x1_new = width;
				clippedY1 = y1 + k*width - k*x1;

			}
			else
			{
				clippedY1 = 0;
			}

			clippedX1 = x1_new;
			

		} 
		if (y2 > height) //y2 > height (clip) 
		{
			float k = (y2 - y1) / (x2 - x1);
			// The second end is also solved from the first end's line, so both results stay on the
			// original segment.
			float x2_new = (height - y1 + k*x1)/k;

			if (x2_new < 0){
				x2_new = 0;
				y2 = y1 - k*x1;


			}
			else if (x2_new > width){
				
				x2_new = width;
				y2 = y1 + k*width - k*x1;

			}
			else {
				y2 = height;
			}

			x2 = x2_new;

		}
		else if (y2 < 0) //y2 < 0 (clip)
		{
			float k = (y2 - y1) / (x2 - x1);
			float x2_new = (-y1 + k*x1)/k;

			if (x2_new < 0){
				x2_new = 0;
				y2 = y1 - k*x1;
			} 
			else if (x2_new > width){
				x2_new = width;
				y2 = y1 + k*width - k*x1;
			}
			else {
				y2 = 0;
			}

			x2 = x2_new;
		}
		
			
      // Returned as {x1, y1, x2, y2}, the order drawPolyline reads.
      return new float[]{clippedX1,clippedY1,x2,y2};
    
	}
	  
	/**
	 * Fills the caller's 8-float buffer with four vertices, top, left, bottom and right, each
	 * radius from the centre, and draws them as a closed polyline; e.g. centre (100,100) and
	 * radius 10 give (100,90), (90,100), (100,110), (110,100).
	 */
	private void drawDiamond(Canvas canvas, Paint paint,float []buffer, float x, float y, float radius) {
		buffer[0] = x;
		buffer[1] = y - radius;
		buffer[2] = x - radius;
		buffer[3] = y;
		buffer[4] = x;
		buffer[5] = y + radius;
		buffer[6] = x + radius;
		buffer[7] = y;
		drawPolyline(canvas, buffer, paint, true);
	}

	/**
	 * Draws the enabled strips stacked at the bottom of the canvas, insulin above carb. Each gets
	 * its icon in a band day_picker_width wide at the right edge, its overlay points and its unit
	 * text, and each strip's top is stored in its overlay points.
	 */
	private void drawOverlay(Canvas canvas) {
		Paint paint = new Paint();
		float yPos = 0f, xPos = 0f;
		if (hasInsulin && hasCarb) {
			// Example with canvas height 1000, strips of 60 and gap 10: with both on, yPos = 1000
			// - 140 = 860, insulin fills 860 to 920 and carb 930 to 990, leaving one gap below;
			// with neither on, yPos stays 0 and nothing is drawn.
			yPos = (float)(canvas.getHeight() - (insulinHeight + carbHeight + 2 * sectionGap));
		}
		else if (hasInsulin && !hasCarb) {
			yPos = (float)(canvas.getHeight() - (insulinHeight + sectionGap));
		}
		else if (!hasInsulin && hasCarb) {
			yPos = (float)(canvas.getHeight() - (carbHeight + sectionGap));
		}
		
		// The icon is centred in the right-hand band; canvas 1080, band 120 and icon 40 give left
		// = 1080 - 120 + (60 - 20) = 1000 and right 1040. Tops here are relative to the strip, and
		// yPos is added when the bounds are set.
		int insulinPaddingLeft = (getResources().getDimensionPixelSize(R.dimen.day_picker_width) / 2) - (getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_width) / 2);
		int insulinPaddingTop = (getResources().getDimensionPixelSize(R.dimen.overlay_insulin_height) - getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_height))/2;
		int insulinLeft = (int) (canvas.getWidth() - getResources().getDimensionPixelSize(R.dimen.day_picker_width) + insulinPaddingLeft);
		int insulinRight = insulinLeft + getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_width);
		int insulinBottom = insulinPaddingTop + getResources().getDimensionPixelSize(R.dimen.overlay_insulin_icon_height);
		Rect insulinRect = new Rect(insulinLeft, insulinPaddingTop, insulinRight, insulinBottom);
		
		if (hasInsulin) {
			paint.setColor(getResources().getColor(R.color.overlay_insulin_bg));
			canvas.drawRect(xPos, yPos, xPos+canvas.getWidth(), yPos + insulinHeight, paint);
			
			insulinIcon.setBounds(insulinRect.left, (int)yPos + insulinRect.top, insulinRect.right, (int)yPos + insulinRect.bottom);
			insulinIcon.draw(canvas);
			
			for (int i = 0; i < insulinPoints.size(); i++) {
				drawOverlayPoint(canvas, yPos, insulinPoints.get(i));
				// The y is stored after drawing so onTouchEvent can hit-test against the strip's
				// top edge.
				insulinPoints.get(i).setY(yPos);
			}
			
			//Draw Unit Text
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(getResources().getDimension(R.dimen.overlay_ic_unit_text));
			paint.setColor(0xFFFFFFFF);
            Rect unitBounds = new Rect();
            paint.getTextBounds(unitText, 0, unitText.length(), unitBounds);
            // The unit text starts 40% of its width left of the icon's right edge plus a fixed
            // gap, and its baseline sits 40% of its height below the strip's middle.
            float bx = insulinRect.right - unitBounds.width() * 0.4f;
            float by = yPos + insulinHeight / 2f + unitBounds.height()*0.4f;

            bx += getResources().getDimension(R.dimen.overlay_ic_unit_text_gap);
            canvas.drawText(unitText, bx, by, paint);
			
            // Moves yPos to the carb strip's top using the same resources as insulinHeight and
            // sectionGap, so it matches the offset computed at the start.
            yPos += getResources().getDimension(R.dimen.overlay_insulin_height) + getResources().getDimension(R.dimen.overlay_insulin_carb_gap);
		}
		
		int carbPaddingLeft = (getResources().getDimensionPixelSize(R.dimen.day_picker_width) / 2) - (getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_width) / 2);
		// The carb icon is centred against the carb strip's height, while the insulin icon uses
		// the overlay_insulin_height resource.
		int carbPaddingTop = (int) ((carbHeight - getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_height))/2f);
		int carbLeft = (int) (canvas.getWidth() - getResources().getDimensionPixelSize(R.dimen.day_picker_width) + carbPaddingLeft);
		int carbRight = carbLeft + getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_width);
		int carbBottom = carbPaddingTop + getResources().getDimensionPixelSize(R.dimen.overlay_carb_icon_height);
		Rect carbRect = new Rect(carbLeft, carbPaddingTop, carbRight, carbBottom);
		
		if (hasCarb) {
			paint.setColor(getResources().getColor(R.color.overlay_carb_bg));
			canvas.drawRect(xPos, yPos, xPos+canvas.getWidth(), yPos + carbHeight, paint);
			
			carbIcon.setBounds(carbRect.left, (int)yPos + carbRect.top, carbRect.right, (int)yPos + carbRect.bottom);
			carbIcon.draw(canvas);
			for (int i = 0; i < carbPoints.size(); i++) {
				drawOverlayPoint(canvas, yPos, carbPoints.get(i));
				carbPoints.get(i).setY(yPos);
			}
			
			//Draw Unit Text
			paint.setTextAlign(Paint.Align.LEFT);
			paint.setTextSize(getResources().getDimension(R.dimen.overlay_ic_unit_text));
			paint.setColor(0xFFFFFFFF);
            Rect unitBounds = new Rect();
            paint.getTextBounds(carbUnit, 0, carbUnit.length(), unitBounds);
            float bx = carbRect.right - unitBounds.width() * 0.4f;
            float by = carbHeight / 2f + unitBounds.height()*0.4f;
			
            bx += getResources().getDimension(R.dimen.overlay_ic_unit_text_gap);
            canvas.drawText(carbUnit, bx, yPos + by, paint);
		}
	}

	/**
	 * Draws one overlay point as a rounded box overlay_bg_width wide, centred on its x and
	 * starting at the strip top yPos, with its label centred inside. Both kinds use
	 * overlay_insulin_height as the box height, and any other type keeps the Paint's default
	 * colour.
	 */
	private void drawOverlayPoint(Canvas canvas, float yPos, OverlayPoint point) {
		float width = context.getResources().getDimension(R.dimen.overlay_bg_width);
		float height = context.getResources().getDimension(R.dimen.overlay_insulin_height);
		float cornerRadius = context.getResources().getDimension(R.dimen.overlay_bg_corner);
		
		// A null entry draws nothing.
		if (point == null) {
			return;
		}
		
		Paint paint = new Paint();
		if (point.getType() == OverlayPoint.TYPE_INSULIN) {
			paint.setColor(getResources().getColor(R.color.overlay_insulin_point_bg));
		}
		else if (point.getType() == OverlayPoint.TYPE_CARB) {
			paint.setColor(getResources().getColor(R.color.overlay_carb_point_bg));
		}
		
		float xPos = -(width/2f);
		canvas.drawRoundRect((int) (xPos + point.getX()), yPos, (int) (xPos + point.getX() + width), yPos + height, 
				cornerRadius, cornerRadius, paint);
		
		paint.setColor(getResources().getColor(R.color.overlay_ic_text));
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(getResources().getDimension(R.dimen.overlay_ic_text));
		paint.setTypeface(typeface);
		if (point.getLabel() != null){
			// Subtracting half of descent + ascent puts the middle of the text on the box's
			// vertical centre; ascent is negative, so this normally moves the baseline down.
			canvas.drawText(point.getLabel(), point.getX(), yPos+height/2f - (paint.descent() + paint.ascent()) / 2, paint);
		}
	}
	
	/**
	 * Rebuilds the chart by mode: 1 clears and recomputes the drawn points, overlays and line path
	 * and starts the radius animation, 2 hides the no-readings text and redraws, and 3 only sets
	 * that text. setPoints, setSize and setRange must come first, and every plane id in points
	 * must resolve to a PlaneRecord, since getType is called on it without a null check.
	 */
	private void refreshPoints() {
		if(mode == 2) {
			noReadingsView.setVisibility(View.GONE);
			postInvalidate();
		}
		else if (mode == 1){
			// Everything derived is cleared first so a repeated call does not stack points or
			// overlays.
			drawnPoints.clear();
			insulinPoints.clear();
			carbPoints.clear();
			linePath = new Path();
			// The break flag: when set, the current point starts a new subpath instead of being
			// joined to the previous one.
			boolean moveTo = false;
			for (int i = 0; i < points.size(); i++) {
				double glucoseValue = 0;
		        PlaneRecord planeRecord = dataManager.getPlaneRecord(points.get(i).getPlaneId());
		        // The first entry of kind 1 is read as the reading and the first of kind 3 as a
		        // CarbEntry; the latter drives the chart-type filter below.
		        GlucoseReading glucoseReading = (GlucoseReading) dataManager.getEntry(points.get(i).getPlaneId(), 1, 0);
		        CarbEntry carbEntry = (CarbEntry)dataManager.getEntry(points.get(i).getPlaneId(), 3, 0);
		        ChartPoint p = null;
		        if (glucoseReading != null) {
			        glucoseValue = glucoseReading.getValue();
		        }
		        // Planes of any type other than 0 or 1 get a placed y instead of their own
		        // reading: at either end of the list the value is a quarter of maxValue and the
		        // line breaks, and inside the list the y comes from the nearest type 0 or 1 plane
		        // on each side.
		        if (planeRecord.getType() != 0 && planeRecord.getType() != 1) {
		        	if (i == 0 || i == points.size()-1) {
		        		// Example: with maxValue 440 the value passed to createPoint is 110.
		        		glucoseValue = maxValue / 4;
		        		moveTo = true;
		        	}
		        	else {
		        		glucoseValue = maxValue / 4;
		        		// Nearest plane of type 0 or 1 on each side
		        		PlaneRecord leftPlaneRecord = null;
		        		PlaneRecord rightPlaneRecord = null;
		        		// Scans outward from i in each direction, and only the first match on each
		        		// side is used.
		        		for (int j = i-1; j >= 0; j--) {
		        			PlaneRecord candidate = dataManager.getPlaneRecord(points.get(j).getPlaneId());
		        			if (candidate.getType() == 0 || candidate.getType() == 1) {
		        				leftPlaneRecord = candidate;
		        				break;
		        			}
		        		}
		        		for (int j = i+1; j < points.size(); j++) {
		        			PlaneRecord candidate = dataManager.getPlaneRecord(points.get(j).getPlaneId());
		        			if (candidate.getType() == 0 || candidate.getType() == 1) {
		        				rightPlaneRecord = candidate;
		        				break;
		        			}
		        		}
		        		// Derive the point's y from the neighbouring planes
		        		if (leftPlaneRecord != null && rightPlaneRecord !=null) {
		        			//Extract Glucose value
		        			GlucoseReading leftGlucoseReading = (GlucoseReading) leftPlaneRecord.getEvent(1, 0);
		        			int leftPlaneGlucoseValue = leftGlucoseReading != null ? (int) leftGlucoseReading.getValue() : 0;
		        			GlucoseReading rightGlucoseReading = (GlucoseReading) rightPlaneRecord.getEvent(1, 0);
		        			int rightPlaneGlucoseValue = rightGlucoseReading != null ? (int) rightGlucoseReading.getValue() : 0;
		        			// A missing reading on a neighbour counts as 0; p is created with
		        			// value 0, and its y is replaced below.
		        			ChartPoint startPoint = createPoint(leftPlaneRecord.getTimestamp(), leftPlaneGlucoseValue);
		        			ChartPoint endPoint = createPoint(rightPlaneRecord.getTimestamp(), rightPlaneGlucoseValue);
		        			p = createPoint(planeRecord.getTimestamp(), 0);

		        			// dy/dx; with equal x the raw y difference, as in DayOverlayView.
		        			float slope = (endPoint.getX() - startPoint.getX()) == 0 ? endPoint.getY() - startPoint.getY()
		        					: (endPoint.getY() - startPoint.getY()) / (endPoint.getX() - startPoint.getX());
		        			final float intercept = startPoint.getY() - startPoint.getX()
		        					* slope;

		        			// Only y is replaced; p keeps the x that createPoint gave it.
		        			p.setY(slope * p.getX() + intercept);
		        		}
		        		else {
		        			// Without a neighbour on both sides, the point keeps the
		        			// quarter-of-maxValue value and the line breaks before it.
		        			moveTo = true;
		        		}
		        	}
		        }
				// Points not placed above use their own reading, 0 when the plane has none, or the
				// quarter-of-maxValue value set for planes not of type 0 or 1.
				if (p == null){
					p = createPoint(planeRecord.getTimestamp(), glucoseValue);
				}
		        p.setPlaneId(points.get(i).getPlaneId());
		        // entryType merges the kinds of all entries other than 1 and 3: the first kind
		        // found is kept, and a second, different kind turns it into 4 and stops the scan.
		        // Kinds 5, 5 give 5 while 5, 7 give 4, and -1 means no such entry.
		        int entryType = -1;
		        ArrayList<LogbookEntry> entries = planeRecord.getEntries();
		        for (int j = 0; j < entries.size(); j++) {
	                LogbookEntry record = entries.get(j);
	                if (record.getType() != 1
	                        && record.getType() != 3) {
	                    if (entryType < 0) {
	                        entryType = record.getType();
	                    }
	                    else if (entryType != record.getType()) {
	                        entryType = 4;
	                        break;
	                    }
	                }
	            }
		        // Notes fold into the same code: with no other entry they give 6, and alongside
		        // any kind other than 6 they give 4.
		        if (planeRecord.getNoteCount() > 0) {
	                if (entryType < 0) {
	                    entryType = 6;
	                }
	                else if (entryType != 6) {
	                    entryType = 4;
	                }
	            }
	            if (glucoseReading != null) {
	                // A reading whose source is "HK" overrides the merged code with 74, which
	                // onDraw draws with miniHeartBitmap.
	                if (glucoseReading.getSource().equals("HK")) {
	                	entryType = 74;
	                }
	            }
	            p.setIconType(entryType);
		
		        // Range states 0 and 3 share the low colour, and 2 and 4 the high colour; any
		        // other state sets no colour here.
		        int resultClass = dataManager.getRangeState(planeRecord);
		        switch (resultClass) {
		            case 0: {
		                p.setColor(context.getResources().getColor(R.color.low));
		                break;
		            }
		            case 1: {
		            	p.setColor(context.getResources().getColor(R.color.inrange));
		                break;
		            }
		            case 2: {
		            	p.setColor(context.getResources().getColor(R.color.high));
		                break;
		            }
		            case 3: {
		                p.setColor(context.getResources().getColor(R.color.low));
		                break;
		            }
		            case 4: {
		            	p.setColor(context.getResources().getColor(R.color.high));
		            	break;
		            }
		        }
		        
		        // Type 1 planes are drawn as diamonds. For type 22 planes the merged code is
		        // mapped onto the codes onDraw draws as larger bitmaps centred on the point, and
		        // codes without a mapping are kept.
		        if (planeRecord.getType() == 1) {
	                p.setShape(PointShape.DIAMOND);
	            }
		        else if (planeRecord.getType() == 22){
		        	switch (entryType) {
	                    case 4: {
	                        p.setIconType(22);
	                        break;
	                    }
	                    case 5: {
	                        p.setIconType(44);
		        			break;
		        		}
	                    case 6: {
	                        p.setIconType(55);
	                        break;
	                    }
	                    case 7: {
	                        p.setIconType(66);
	                        break;
	                    }
	                    case 16: {
	                        p.setIconType(33);
	                        break;
	                    }
	                }
					
		        }
				
				// With the insulin strip on, codes 7 and 66 become 72 and 73, which onDraw draws
				// with the colour bitmaps.
				if ((planeRecord.getInsulinCount() != 0) && hasInsulin) {
					if (p.getIconType() == 7) {
	                    p.setIconType(72);
	                } 
					else if (p.getIconType() == 66) {
	                    p.setIconType(73);
	                }
				}

	            // The code is then set by which of insulin and carbs the plane has and which
	            // strips are on; this step runs after those above and overrides them, and with
	            // neither strip on the earlier code stays.
	            if ((planeRecord.getInsulinCount() != 0) && (planeRecord.getCarbAmount() != 0)) {
	                //  have carbs (food) and insulin
	                
	            	if (planeRecord.getType() == 22){
	            		if (hasInsulin && !hasCarb) {
	                		p.setIconType(18);
	                	}
	                	else if (!hasInsulin && hasCarb) {
	                		p.setIconType(19);
	                	}
	                	else if (hasInsulin && hasCarb){
	                		p.setIconType(17);
	                	}
	            	}
	            	else {
	            		if (hasInsulin && !hasCarb) {
	                		p.setIconType(70);
	                	}
	                	else if (!hasInsulin && hasCarb) {
	                		p.setIconType(71);
	                	}
	                	else if (hasInsulin && hasCarb) {
	            			p.setIconType(69);
	                	}
	            	}


	            }
	            else if ((planeRecord.getInsulinCount() == 0) && (planeRecord.getCarbAmount() != 0)) {
	                //  have carbs (food) but no insulin

	                if (planeRecord.getType() == 22) {
	                    // A type 22 plane already at code 55 keeps it; any other code becomes 19.
	                    if (hasCarb) {
	                        if (p.getIconType() != 55) {
	                            p.setIconType(19);
	                        }
	                    }
	                    
	                }
	                else {
	                	// For other plane types, only the merged code 4 is changed.
	                	if (p.getIconType() == 4 && hasCarb) {
	                		p.setIconType(71);
	                	}
	                }
	            }
	            else if ((planeRecord.getInsulinCount() != 0) && (planeRecord.getCarbAmount() == 0)) {
	                // have insulin but no carbs

	                if (planeRecord.getType() == 22) {
	                    if (hasInsulin) {
	                        if (p.getIconType() != 73) {
	                            p.setIconType(18);
	                        }
	                    }
	                    
	                } else {
	                	if (p.getIconType() == 4 && hasInsulin) {
	                		p.setIconType(70);
	                	}
	     
	                }
	            }
	            
				
	            // Value and detail are set only when a reading exists.
	            if (glucoseReading !=null) {
		            p.setValue(glucoseReading.getValue());
		            p.setDetail(planeRecord.getDetail());
	            }
	            // Travel planes override every earlier icon choice with 68.
	            if (planeRecord.isTravel()) {
	            	p.setIconType(68);
	            }

		        // Kept points are appended to linePath: the first drawn point opens the path, and
		        // later ones draw a segment from the previous point and move to themselves, or
		        // only move when a break is flagged.
		        if(carbEntry == null && chartType == 6)
		        {

		        	if (drawnPoints.size() == 0)
            		{
		                linePath.moveTo(p.getX(), p.getY());
		            } 
		            else 
		            {
		            	if (!moveTo){
		            		linePath.lineTo(p.getX(), p.getY());
                			linePath.moveTo(p.getX(), p.getY());
		            	}
		            	else {
             				linePath.moveTo(p.getX(), p.getY());
		            	}
        				// The break flag is used once and cleared; when no point has been drawn
        				// yet, it stays set for the next point.
        				moveTo = false; 
		            }
		            drawnPoints.add(p);
		        } else {
		        	// && binds tighter than ||, so with chartType 6 a point with a carb entry is
		        	// never skipped; with any other chartType a point is skipped when it has no
		        	// such entry or its chart type differs.
		        	if (carbEntry == null || carbEntry.getChartType() != chartType  && chartType != 6)  {
		        		// Skipped points add no overlay points and take no x slot, so the next
		        		// kept point gets this x.
		        		continue;
	        		}
		        	else 
		        	{
			        	if (drawnPoints.size() == 0)
	            		{
			                linePath.moveTo(p.getX(), p.getY());
			            } 
			            else 
			            {
			            	if (!moveTo){
			            		linePath.lineTo(p.getX(), p.getY());
		        				linePath.moveTo(p.getX(), p.getY());
			            	}
			            	else {
	             				linePath.moveTo(p.getX(), p.getY());
			            	}
        				moveTo = false; 
			            }
			            drawnPoints.add(p);
		            }	
		        }
		            
			     // Overlay points carry the index into points, not into drawnPoints, so the two
			     // differ once any point has been skipped.
			     collectPoints(planeRecord, i, p.getX());
		
			}
			this.linePath.close();
			postInvalidate();

			// The radius animation starts in both cases; when points are drawn, a running
			// animation is cancelled first so it restarts from 0.
			if (drawnPoints.size() == 0) {
				noReadingsView.setVisibility(View.VISIBLE);
			} else {
	        	noReadingsView.setVisibility(View.GONE);
	            if (animator.isRunning()) {
	            	animator.cancel();
	            }
			}
            animator.start();
		}
		else if (mode == 3) {
			// Mode 3 only changes the message text and leaves its visibility as it was.
			noReadingsView.setText(context.getResources().getString(R.string.modaldaynoreadingstxt));
		}
        AppLogger.debug("", "IOC Debug: total carb points " + carbPoints.size());
	}
	
	/**
	 * Maps a value to pixels; time is not used. x is the next free slot, chartWidth divided by
	 * points.size() + 1 in integer division, times drawnPoints.size() + 1: width 1000, 4 points
	 * and 2 already drawn give 200 * 3 = 600. y flips the scaled value so larger values sit
	 * higher: chartHeight 600 and range 40..340 give scale 2, so value 190 gives yd 300 and y 300.
	 */
	private ChartPoint createPoint(long time, double value) {
        // The value is converted with toDisplayValue before it is compared with minValue and
        // maxValue.
        value = dataManager.toDisplayValue(value);
        double x = chartWidth / (points.size() + 1) * (drawnPoints.size() + 1);
        float y;
        double yd;
        double scale;
        double delta = maxValue - minValue;
        // An empty or inverted range falls back to scale 1, which avoids dividing by zero.
        if (delta > 0) {
            scale = (float) (chartHeight / delta);
        } else {
            scale = 1;
        }
        yd = scale * (value - minValue);
        y = (float) (chartHeight - yd);
        return new ChartPoint(context, (int)x, (int)y );
    }

	 /**
     * Initializes the chart properties.
     */
    private void initState() {
        
        dataManager = AppContext.getInstance();
        
        drawnPoints = new Vector<ChartPoint>();
        
		// Animates the radius from 0 to circleSize; each frame truncates the value to a whole
		// number and passes it to setPointRadius, which requests a redraw.
		animator = ValueAnimator.ofFloat(0, circleSize);
		animator.setDuration(animationDuration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
		        @Override
		        public void onAnimationUpdate(ValueAnimator animation) {
		            Float value = (Float) animation.getAnimatedValue();
		            setPointRadius(value.intValue());
		        }
		});
		
		// The asset font is given a bold style and used for both point labels and overlay labels.
		typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/avenir-roman.otf");
		typeface = Typeface.create(typeface, Typeface.BOLD);
		
		insulinPoints = new Vector<OverlayPoint>();
		carbPoints = new Vector<OverlayPoint>();
		// The same dimensions are read again in drawOverlay, so the strip sizes used for layout
		// and for drawing agree.
		insulinHeight = context.getResources().getDimension(R.dimen.overlay_insulin_height);
		carbHeight = context.getResources().getDimension(R.dimen.overlay_carb_height);
		sectionGap = context.getResources().getDimension(R.dimen.overlay_insulin_carb_gap);
    }
	
	/**
	 * Returns a size by size copy through a filtered scale matrix. Each axis is scaled on its own,
	 * so a 48 by 32 source at size 40 is scaled by 0.83 and 1.25, and a non-square icon is
	 * stretched.
	 */
	private Bitmap scaleBitmap(Bitmap bitmap, float size) {
		float scaleWidth = size / bitmap.getWidth();
		float scaleHeight = size / bitmap.getHeight();
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return bitmap;
	}
	
	/**
	 * Draws mPts, read as x,y pairs, as connected segments passed through clipLine against the
	 * canvas size. The first segment is always drawn, and a later one is skipped when both its
	 * ends have y below 0 or both have y above the height. Open lines start each segment with a
	 * moveTo, while closed ones chain lineTo calls and end with a line back to the first point as
	 * given.
	 */
	protected void drawPolyline(Canvas canvas, float[] mPts, Paint paint, boolean isClosed)
	{

		Path path = new Path();

		int rheight = canvas.getHeight();
		int rwidth = canvas.getWidth();
		int length = mPts.length;

		// Fewer than four floats is fewer than two points, so nothing is drawn.
		if (length < 4) //need at least 2 points to draw
			return;
		int i = 4;


		//initialize the path, min 2 points
		float[] clippedPts = clipLine(mPts[0],mPts[1],mPts[2],mPts[3], rheight, rwidth);
		path.moveTo(clippedPts[0], clippedPts[1]);
		path.lineTo(clippedPts[2], clippedPts[3]);

		while (i < length) 
		{
			if ((mPts[i - 1] < 0) && (mPts[i + 1] < 0)) 
			{
				i += 2;
				continue;
			}
			if ((mPts[i - 1] > rheight) && (mPts[i + 1] > rheight))
			{
				i += 2;
				continue;
			}

			clippedPts = clipLine(mPts[i-2],mPts[i-1],mPts[i],mPts[i+1], rheight, rwidth);
			if (!isClosed)
			{
				path.moveTo(clippedPts[0], clippedPts[1]);
			}
			path.lineTo(clippedPts[2], clippedPts[3]);
			i += 2;

		} 
		// close shape
		if(isClosed)
		{
			path.lineTo(mPts[0],mPts[1]);
		}
		canvas.drawPath(path, paint);	
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The paint is reused for the line, each point, its label and its icon, so the colour and
		// style are set again before each use.
		Paint circlePaint = new Paint();
		circlePaint.setAntiAlias(true);
        circlePaint.setDither(true);
        circlePaint.setFilterBitmap(true);
		
        if(mode == 1){
        	// The path is stroked first, in lineColor at width 5, so the points drawn next cover
        	// the line ends.
        	circlePaint.setStrokeWidth(5);
        	circlePaint.setColor(lineColor);
        	circlePaint.setStyle(Paint.Style.STROKE);
        	if(linePath!=null){
        		canvas.drawPath(linePath, circlePaint);
        	}
    		
    		circlePaint.setStyle(Paint.Style.FILL);
	    	// pointRadius follows the animator, so the points grow from 0 after each refresh.
	    	for (int i = 0; i < drawnPoints.size(); i++) {
	    		
	            ChartPoint p = drawnPoints.get(i);
	            circlePaint.setColor(p.getColor());
	            switch (p.getShape()) {
	                case DIAMOND: {
	                    
	                	// A new 8-float buffer per diamond holds the four vertices for
	                	// drawDiamond.
	                	float [] buffer = new float[8];
	                    drawDiamond(canvas, circlePaint, buffer, p.getX(), p.getY(), pointRadius);
	                    break;
	                }
	                default: {
	                    canvas.drawCircle(p.getX(), p.getY(), pointRadius, circlePaint);
	                    break;
	                }
	            }
	            
	            
	            circlePaint.setColor(whiteColor);
	            circlePaint.setTextAlign(Paint.Align.CENTER);
	            circlePaint.setTextSize(textSize);
	            circlePaint.setTypeface(typeface);
	            if (p.getLabel() != null){
		            // Same baseline centring as drawOverlayPoint, drawn in white over the point.
		            canvas.drawText(p.getLabel(), p.getX(), p.getY() - (circlePaint.descent() + circlePaint.ascent()) / 2, circlePaint);
	            }
	
		        // The icon code picks a bitmap: the smaller ones have their centre notePadding
		        // right of and below the point, the larger ones are centred on it, and codes with
		        // no case, such as -1, draw no icon.
		        switch(p.getIconType()) {
			        case 4:
			        	{
			        		canvas.drawBitmap(miniNoteBitmap, p.getX() + notePadding - miniNoteBitmap.getWidth()/2, p.getY() + notePadding - miniNoteBitmap.getHeight()/2, null);
			        		break;
			        	}
		        	case 5:
		        		{
		        		canvas.drawBitmap(miniActivityBitmap, p.getX() + notePadding - miniActivityBitmap.getWidth()/2, p.getY() + notePadding - miniActivityBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 6:
		        		{
		        		// With the carb strip on, the colour version of the food icon is used.
		        		if(hasCarb){
		        			canvas.drawBitmap(miniFoodColorBitmap, p.getX() + notePadding - miniFoodColorBitmap.getWidth()/2, p.getY() + notePadding - miniFoodColorBitmap.getHeight()/2, null);
		        		}
		        		else {
		        			canvas.drawBitmap(miniFoodBitmap, p.getX() + notePadding - miniFoodBitmap.getWidth()/2, p.getY() + notePadding - miniFoodBitmap.getHeight()/2, null);
		        		}
		        		break;
	        		}
		        	case 7:
		        		{
		        		canvas.drawBitmap(miniInsulinBitmap, p.getX() + notePadding - miniInsulinBitmap.getWidth()/2, p.getY() + notePadding - miniInsulinBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 16:
		        		{
		        		canvas.drawBitmap(miniPhotoBitmap, p.getX() + notePadding - miniPhotoBitmap.getWidth()/2, p.getY() + notePadding - miniPhotoBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 22:
		        		{
		        		canvas.drawBitmap(looseNoteBitmap, p.getX() - looseNoteBitmap.getWidth()/2, p.getY() - looseNoteBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 44:
		        		{
		        		canvas.drawBitmap(looseActivityBitmap, p.getX() - looseActivityBitmap.getWidth()/2, p.getY() - looseActivityBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 55:
		        		{
		        		if(hasCarb){
		        			canvas.drawBitmap(looseFoodColorBitmap, p.getX() - looseFoodColorBitmap.getWidth()/2, p.getY() - looseFoodColorBitmap.getHeight()/2, null);
		        		}
		        		else {
			        		canvas.drawBitmap(looseFoodBitmap, p.getX() - looseFoodBitmap.getWidth()/2, p.getY() - looseFoodBitmap.getHeight()/2, null);
		        		}
		        		break;
		        		}
		        	case 66:
		        		{
		        		canvas.drawBitmap(looseMedsBitmap, p.getX() - looseMedsBitmap.getWidth()/2, p.getY() - looseMedsBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 33:
		        		{
		        		canvas.drawBitmap(loosePhotoBitmap, p.getX() - loosePhotoBitmap.getWidth()/2, p.getY() - loosePhotoBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 17:
		        		{
		        		canvas.drawBitmap(looseNoteIcBitmap, p.getX() - looseNoteIcBitmap.getWidth()/2, p.getY() - looseNoteIcBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 18:
		        		{
		        		canvas.drawBitmap(looseNoteIBitmap, p.getX() - looseNoteIBitmap.getWidth()/2, p.getY() - looseNoteIBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 19:
		        		{
		        		canvas.drawBitmap(looseNoteCBitmap, p.getX() - looseNoteCBitmap.getWidth()/2, p.getY() - looseNoteCBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	
		        	case 69:
		        		{
		        		canvas.drawBitmap(miniNoteIcBitmap, p.getX() + notePadding - miniNoteIcBitmap.getWidth()/2, p.getY() + notePadding - miniNoteIcBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 70:
		        		{
		        		canvas.drawBitmap(miniNoteIBitmap, p.getX() + notePadding - miniNoteIBitmap.getWidth()/2, p.getY() + notePadding - miniNoteIBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 71:
		        		{
		        		canvas.drawBitmap(miniNoteCBitmap, p.getX() + notePadding - miniNoteCBitmap.getWidth()/2, p.getY() + notePadding - miniNoteCBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 73:
		        		{
		        		canvas.drawBitmap(looseMedsColorBitmap, p.getX() - looseMedsBitmap.getWidth()/2, p.getY() - looseMedsColorBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 72:
		        		{
		        		canvas.drawBitmap(miniInsulinColorBitmap, p.getX() + notePadding - miniInsulinColorBitmap.getWidth()/2, p.getY() + notePadding - miniInsulinColorBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 68:
		        		{
		        		canvas.drawBitmap(miniWhitePlaneBitmap, p.getX() + notePadding - miniWhitePlaneBitmap.getWidth()/2, p.getY() + notePadding - miniWhitePlaneBitmap.getHeight()/2, null);
		        		break;
		        		}
		        	case 74:
	        		{
	        		canvas.drawBitmap(miniHeartBitmap, p.getX() + notePadding - miniHeartBitmap.getWidth()/2, p.getY() + notePadding - miniHeartBitmap.getHeight()/2, null);
	        		break;
	        		}
		        	
		        }
	        }
        }//end mode 1
    	
        // The strips are drawn after the chart in every mode, so they cover any chart content in
        // the bottom area.
        drawOverlay(canvas);
    }
	
	/**
	 * On release (ACTION_UP or action code 6), tests the touch against a square of side 2 ×
	 * circleSize around every drawn point and overlay point. Each hit calls showPage on the parent
	 * ZoomDialogFragment, so overlapping hits call it more than once, in list order. Drawn points
	 * pass their index in drawnPoints and overlay points their plane index. Every other action
	 * only redraws, and the event is always consumed.
	 */
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		final int action = event.getActionMasked();
		  final int touchX = (int)event.getX();
		  final int touchY = (int)event.getY(); 
		  if((action == MotionEvent.ACTION_UP) || (action == 6)){
		
		    for(int i= 0; i < drawnPoints.size(); i++)
		    {
		      ChartPoint p = drawnPoints.get(i);
		    
		      // The box uses circleSize, not the animated pointRadius, so its size stays fixed
		      // during the animation.
		      Rect r = new Rect((int)(p.getX()-circleSize), (int)(p.getY()-circleSize), (int)(p.getX()+circleSize), (int)(p.getY()+circleSize));
		      if(r.contains(touchX, touchY)){
		    	  if (fragment != null) {
		    		  // The parent fragment is cast without a check, so the hosting fragment's
		    		  // parent must be a ZoomDialogFragment.
		    		  ZoomDialogFragment dialog = (ZoomDialogFragment)fragment.getParentFragment();
		    		  if (dialog != null) {
		    			  dialog.showPage(i);
		    		  }
	    		  }
		      }	
		    }

		    for(int i= 0; i < insulinPoints.size(); i++)
		    {
		      OverlayPoint p = insulinPoints.get(i);
		      if(p != null) {
		      	      
			       // The overlay y is the strip top stored by drawOverlay, so this box is centred
			       // on the strip's top edge.
			       Rect r = new Rect((int)(p.getX()-circleSize), (int)(p.getY()-circleSize), (int)(p.getX()+circleSize), (int)(p.getY()+circleSize));
			       
			    if(r.contains(touchX, touchY)){
		    	  if (fragment != null) {
		    		  ZoomDialogFragment dialog = (ZoomDialogFragment)fragment.getParentFragment();
		    		  if (dialog != null) {
		    			  dialog.showPage(p.getPlaneIndex());
		    		  }
	    		  }
		       }   
		      }
		    }
		    
		    for(int i= 0; i < carbPoints.size(); i++)
		    {
		      OverlayPoint p = carbPoints.get(i);
		      if(p !=null) {
		      	       Rect r = new Rect((int)(p.getX()-circleSize), (int)(p.getY()-circleSize), (int)(p.getX()+circleSize), (int)(p.getY()+circleSize));
		       if(r.contains(touchX, touchY)){
		    	  
		    	  if (fragment != null) {
		    		  ZoomDialogFragment dialog = (ZoomDialogFragment)fragment.getParentFragment();
		    		  if (dialog != null) {
		    			  dialog.showPage(p.getPlaneIndex());
		    		  }
		    		  
	    		  }
		    	 		    	 
		       }
		      }  
		    }
		    
		  }
		  invalidate();
        return true;
	}
	
	/**
	 * Stores the list itself; refreshPoints reads it on the next updateLayout, so it must be set
	 * before then.
	 */
	public void setPoints(Vector<ChartPoint> points) {
        this.points = points;
    }
	
	/**
	 * Stores the chart type, mode and strip flags, takes the enabled strips' space from
	 * chartHeight, pads the value range so points near the edges fit, and then rebuilds through
	 * refreshPoints. Both chartHeight and the range are changed in place, so setSize and setRange
	 * must be called again before each call.
	 */
	public void updateLayout(int chartType, int viewMode, boolean showInsulin, boolean showCarb) {
		
		this.chartType = chartType;
		this.mode = viewMode;
		this.hasInsulin = showInsulin;
		this.hasCarb = showCarb;
		if (showInsulin && showCarb) {
			chartHeight = (int) (chartHeight - (insulinHeight + carbHeight + 2 * sectionGap));
		}
		else if (showInsulin && !showCarb) {
			chartHeight = (int) (chartHeight - (insulinHeight + sectionGap));
		}
		else if (!showInsulin && showCarb) {
			chartHeight = (int) (chartHeight - (carbHeight + sectionGap));
		}
		
		double delta = maxValue - minValue ;
        
        double scale;
        if(delta>0)
        {
            scale =  (float)(chartHeight / delta);
        }
        else
        {
            scale = 1;
        }
		
		// px is the point radius in value units, doubled, and the range grows by two px at the top
		// and one at the bottom. With chartHeight 600, range 40..340 and circleSize 50: scale 2,
		// px 50, and the range becomes -10..440.
		double px = circleSize / scale;
		px *= 2;
		
		maxValue = maxValue + 2 * px;
		minValue = minValue - px;
		
		refreshPoints();
		
	}
	
	/**
	 * Sets the pixel area; it must come before updateLayout, which reduces chartHeight.
	 */
	public void setSize(int width, int height) {
        chartWidth = width;
        chartHeight = height;       
    }
	
	/**
	 * Sets the raw range, which updateLayout pads, so it must be set again before each layout.
	 */
	public void setRange(double minValue, double maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

	 
}
