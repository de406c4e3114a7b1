// Stand-in for the chart library's chart view (AChartEngine is served by no registry here): plots
// each series' points within the renderer's x and y ranges, in the shape, colour and fill that the
// point series gives, joined by its (dotted) line over day grid lines; pans by days and by drag,
// and reports taps, drags and long presses to its DragListener.
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Calendar;

import render.ChartRenderer;
import render.LineStyle;
import render.PointSeries;
import series.DataSet;
import series.ReadingsDataSeries;
import shapes.PointShape;

public class GraphicalView extends View {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private final DataSet dataSet;
    private final ChartRenderer renderer;
    private DragListener listener;
    private float downX;
    private long downTime;
    private boolean dragged;

    /**
     * Takes the data set and renderer directly and is built only through ChartFactory, whereas
     * AChartEngine's view is constructed from an AbstractChart.
     */
    GraphicalView(Context context, DataSet dataSet, ChartRenderer renderer) {
        super(context);
        this.dataSet = dataSet;
        this.renderer = renderer;
    }

    public void setOnDragListener(DragListener listener) {
        this.listener = listener;
    }

    public void repaint() {
        postInvalidate();
    }

    /** Moves the window back (positive) or forward (negative) by whole days. */
    public void panByDays(int days) {
        renderer.setXAxisMin(renderer.getXAxisMin() - days * DAY);
        renderer.setXAxisMax(renderer.getXAxisMax() - days * DAY);
        repaint();
    }

    /** Where the point plotted at that time is, relative to this view, or null if there is none. */
    public Point toScreenPoint(long time) {
        for (ReadingsDataSeries series : dataSet.getSeries()) {
            for (int i = 0; i < series.getItemCount(); i++) {
                if (series.getX(i) == time)
                    return new Point((int) toX(series.getX(i)), (int) toY(series.getY(i)));
            }
        }
        return null;
    }

    private float toX(double x) {
        int[] m = renderer.getMargins();
        double span = renderer.getXAxisMax() - renderer.getXAxisMin();
        return (float) (m[1] + (x - renderer.getXAxisMin()) / span * (getWidth() - m[1] - m[3]));
    }

    private float toY(double y) {
        int[] m = renderer.getMargins();
        double span = renderer.getYAxisMax() - renderer.getYAxisMin();
        return (float) (getHeight() - m[2] - (y - renderer.getYAxisMin()) / span * (getHeight() - m[0] - m[2]));
    }

    private double xAt(float px) {
        int[] m = renderer.getMargins();
        return renderer.getXAxisMin() + (px - m[1]) / (getWidth() - m[1] - m[3]) * (renderer.getXAxisMax() - renderer.getXAxisMin());
    }

    /** Local midnight at the start of the day of that time. */
    private static Calendar startOfDay(double time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((long) time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(renderer.getBackgroundColor());
        if (renderer.getXAxisMax() <= renderer.getXAxisMin() || renderer.getYAxisMax() <= renderer.getYAxisMin())
            return;
        Paint paint = new Paint();
        paint.setAntiAlias(renderer.isAntialiasing());
        if (renderer.isShowGrid()) {
            paint.setColor(renderer.getGridColor());
            Calendar cal = startOfDay(renderer.getXAxisMin());
            for (; cal.getTimeInMillis() <= renderer.getXAxisMax(); cal.add(Calendar.DAY_OF_MONTH, 1))
                canvas.drawLine(toX(cal.getTimeInMillis()), 0, toX(cal.getTimeInMillis()), getHeight(), paint);
        }
        for (int s = 0; s < dataSet.getSeries().size() && s < renderer.getPointSeries().size(); s++) {
            ReadingsDataSeries series = dataSet.getSeries().get(s);
            PointSeries style = renderer.getPointSeries().get(s);
            Path line = new Path();
            for (int i = 0; i < series.getItemCount(); i++) {
                if (i == 0)
                    line.moveTo(toX(series.getX(i)), toY(series.getY(i)));
                else
                    line.lineTo(toX(series.getX(i)), toY(series.getY(i)));
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(style.getColor());
            paint.setStrokeWidth(style.getLineWidth());
            paint.setPathEffect(style.getLineStyle() == LineStyle.DOTTED ? new DashPathEffect(new float[]{style.getLineWidth(), 3 * style.getLineWidth()}, 0) : null);
            canvas.drawPath(line, paint);
            paint.setPathEffect(null);
            for (int i = 0; i < series.getItemCount(); i++) {
                double x = series.getX(i);
                if (x < renderer.getXAxisMin() || x > renderer.getXAxisMax())
                    continue;
                float px = toX(x), py = toY(series.getY(i)), r = style.getPointSize();
                paint.setColor(style.colorAt(x, series.getY(i)));
                paint.setStyle(style.filledAt(x) ? Paint.Style.FILL : Paint.Style.STROKE);
                if (style.shapeAt(x) == PointShape.DIAMOND) {
                    Path d = new Path();
                    d.moveTo(px, py - r);
                    d.lineTo(px - r, py);
                    d.lineTo(px, py + r);
                    d.lineTo(px + r, py);
                    d.close();
                    canvas.drawPath(d, paint);
                } else {
                    canvas.drawCircle(px, py, r, paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downTime = event.getEventTime();
                dragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                if (!renderer.isPanXEnabled() || (!dragged && Math.abs(dx) < ViewConfiguration.get(getContext()).getScaledTouchSlop()))
                    return true;
                dragged = true;
                double shift = xAt(0) - xAt(dx);
                renderer.setXAxisMin(renderer.getXAxisMin() + shift);
                renderer.setXAxisMax(renderer.getXAxisMax() + shift);
                downX = event.getX();
                repaint();
                if (listener != null)
                    listener.onDragPreview(renderer.getXAxisMax());
                return true;
            case MotionEvent.ACTION_UP:
                if (listener == null || !renderer.isClickEnabled() && !dragged)
                    return true;
                if (dragged)
                    listener.onDaySelected(renderer.getXAxisMax());
                else if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout())
                    listener.onDayViewRequested((int) ((renderer.getXAxisMax() - xAt(event.getX())) / DAY));
                else {
                    // A tap hands on the end of the tapped day, as the window's right edge.
                    Calendar day = startOfDay(xAt(event.getX()));
                    day.add(Calendar.DAY_OF_MONTH, 1);
                    listener.onDaySelected(day.getTimeInMillis());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
