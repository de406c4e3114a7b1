/*
 * Callbacks by which rows, the list and the sticky header reach the readings screen that owns
 * them.
 */
package app.chart;

import android.graphics.Point;
import android.view.View;
import android.view.animation.TranslateAnimation;

/** What the reading rows, the list and the sticky header ask of the readings screen. */
public interface ItemActionListener {
    void onViewPressed(View v, int listRow);

    boolean animateSwipe(View sub, View sub2, View containerView, View listView, TranslateAnimation anim);

    /** The list position of the row that holds this view, or -1. */
    int positionOf(View swiped);

    View findChildView(int id);

    /** An action on a record: 1 reading, 4 note, 5 exercise, 6 carbs, 7 insulin, 8 add more,
     * 9 photo, 11 new reading, 12 scroll to the newest, 13 location. */
    void onEditRequest(int position, int type);

    /**
     * ReadingListView.onSwipe passes true while a touch moves and false for any other action, and
     * ignores the result.
     */
    boolean onSwipeChanged(boolean listSwiped);

    void addOverlay(View view);

    View getRowView(int pos);

    Point getPointForEvent(int id);

    void setDeleteListener(DeleteListener listener);
}
