// Stand-in for the chart library's drag callback (AChartEngine is served by no registry here).
package org.achartengine;

/** What the chart tells its owner while the user drags or taps it. */
public interface DragListener {
    /** Released: the end of the tapped day, or the right edge of the window after a drag. */
    void onDaySelected(double maxValue);

    /** A long press asks for the day view of the day that many days before the right edge. */
    void onDayViewRequested(int dayOffset);

    /** While dragging: the right edge of the window. */
    void onDragPreview(double previewValue);
}
