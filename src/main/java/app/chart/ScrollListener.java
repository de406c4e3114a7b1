/*
 * Implemented by whoever wants ReadingListView's top-row time; both methods get the same
 * milliseconds.
 */
package app.chart;

/** Told by the list which day and time are at its top while it scrolls. */
public interface ScrollListener {
    void setSelectedDay(long date);

    void setPointFillX(double x);
}
