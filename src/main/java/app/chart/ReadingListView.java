/*
 * Wires a ListView's clicks, scrolls and row actions to its host screen and to AppContext. Each
 * scroll works out the day at the top from the first visible rows, shows or hides the summary
 * row's down arrow, drives the StickyHeader and reports the day to the scroll listener. Row
 * deletion removes the host's row first, then deletes the record in AppContext, which reloads and
 * notifies, and only then tells the delete listener. The static flags and StickyHeader.listTop are
 * shared, so they hold the values from the last list that scrolled or was laid out.
 */
package app.chart;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.it.R;

import model.PlaneRecord;

/**
 * The readings list. It keeps the sticky day title (StickyHeader) in step with its scroll, tells
 * its scroll listener which day is at the top, and hands presses, swipes and the delete button of
 * its rows on.
 */
public class ReadingListView extends ListView {
    /** Set when the rows were rebuilt. */
    public static boolean needsReload = false;
    /** Whether the summary row shows the arrow down to the newest reading. */
    public static boolean showDownArrow = false;

    /**
     * Gets item presses, swipe state and row deletions.
     */
    private final MyReadingPortView host;
    private final StickyHeader header;
    /**
     * Optional; while null, no one is told which day is at the top.
     */
    private ScrollListener eventListListener;
    private DeleteListener deleteListener;
    /**
     * While set, taps do not expand or collapse rows.
     */
    private boolean listSwiped;

    public ReadingListView(Context context, MyReadingPortView host) {
        super(context);
        this.host = host;
        // Built here rather than passed in, and it is given the host as well.
        header = new StickyHeader(context, host);
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Presses go to the host, which decides what they do; handleViewPress is the
                // expand and collapse this class offers.
                ReadingListView.this.host.onViewPressed(view, position);
            }
        });
        setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int total) {
                // Called on every scroll step, so updateTitle runs often.
                updateTitle(first, visibleCount, total);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Publishes the list's top within its parent to the static StickyHeader.listTop after
        // every layout.
        StickyHeader.listTop = getY();
    }

    public void setEventListListener(ScrollListener listener) {
        eventListListener = listener;
    }

    public void setDeleteListener(DeleteListener listener) {
        deleteListener = listener;
    }

    public void setListSwiped(boolean swiped) {
        listSwiped = swiped;
    }

    private ListItem itemAt(int position) {
        // Null without an adapter; otherwise it assumes the adapter's items are ListItem objects.
        return getAdapter() == null ? null : (ListItem) getAdapter().getItem(position);
    }

    /**
     * The title follows the day of the first visible row; a day title row coming up under it
     * pushes it out.
     */
    private void updateTitle(int first, int visibleCount, int total) {
        // The newest reading's row is the one above the summary row, which ends the list.
        showDownArrow = first < total - 2;
        // showDownArrow stays true while the first visible row is above the newest reading, which
        // is row total-2. The summary row is the last item, so its child index is total-1-first:
        // with 10 rows and first 6 it is child 3 and the arrow shows. When the summary row is off
        // screen, getChildAt gives null and the arrow is left as it was.
        View week = getChildAt(total - 1 - first);
        View arrow = week == null ? null : week.findViewById(R.id.downArrow);
        if (arrow != null)
            arrow.setVisibility(showDownArrow ? VISIBLE : INVISIBLE);
        // Walks up from the first visible row to the nearest row with a time: a record's timestamp
        // or a title row's date. Rows with neither (date -1) are passed over.
        long time = -1;
        for (int i = first; i >= 0 && time < 0; i--) {
            ListItem item = itemAt(i);
            if (item != null)
                time = item.getRecord() != null ? item.getRecord().getTimestamp() : item.getDate();
        }
        // When no row at or above the top has a time, as in an empty list, the header and listener
        // are left unchanged.
        if (time < 0)
            return;
        String title = AppContext.getInstance().getDateTitle(time);
        ListItem next = itemAt(first + 1);
        // Child 1 is the row just below the first visible one.
        View nextView = getChildAt(1);
        // A day title row (type 1) whose top has come up within its own height of the list's top
        // is handed to the header with its top, so it can push the header. A 40 px title at top 25
        // qualifies; at top 40 it does not, and the header is hidden and given the new text
        // instead.
        if (next != null && next.getType() == 1 && nextView != null && nextView.getTop() < nextView.getHeight()) {
            header.updateHeader(nextView, first + 1, false, title);
            header.onScroll(nextView.getTop());
        } else {
            header.hideHeader();
            header.setTitle(title);
        }
        // Both calls get the same millisecond time; setPointFillX receives it as a double.
        if (eventListListener != null) {
            eventListListener.setSelectedDay(time);
            eventListListener.setPointFillX(time);
        }
    }

    /** Expands or collapses the details of a reading row. */
    public void handleViewPress(View v, int listRow) {
        ListItem item = itemAt(listRow);
        // Only rows with a record toggle, and never while the list is swiped.
        if (item == null || item.getRecord() == null || listSwiped)
            return;
        // The expanded flag lives on the ListItem, so notifyDataSetChanged makes the adapter bind
        // the row again in its new state.
        item.setExpanded(!item.isExpanded());
        ((ReadingListAdapter) getAdapter()).notifyDataSetChanged();
    }

    /** A swipe on a row, handed on by the adapter: the list counts as swiped while it moves. */
    public void onSwipe(MotionEvent event) {
        // Down, up and cancel all report false, so the swiped state lasts only while the finger
        // moves.
        host.onSwipeChanged(event.getActionMasked() == MotionEvent.ACTION_MOVE);
    }

    public void startSwipeAnimation(View sub, View sub2, View containerView, View listView, TranslateAnimation anim) {
        // The same animation object runs on both views, so they move in step.
        sub.startAnimation(anim);
        if (sub2 != null)
            sub2.startAnimation(anim);
    }

    /**
     * The delete button of the row at this position: removes the row and its chart point, deletes
     * the record from the store and tells the delete listener.
     */
    public void onDeletePressed(int position) {
        ListItem item = itemAt(position);
        // Rows without a record, such as titles and the summary, cannot be deleted.
        if (item == null || item.getRecord() == null)
            return;
        // Taken before the row is removed, because removal can change what sits at this position.
        PlaneRecord record = item.getRecord();
        // The host's row goes first. deleteRecord then reloads the records and calls the data
        // listener's onRecordsChanged.
        host.deleteListItem(position);
        // getIndex is the record's position in AppContext's time-ordered list, and it is valid
        // only until that reload.
        AppContext.getInstance().deleteRecord(record.getIndex());
        if (deleteListener != null)
            deleteListener.onRecordDeleted(record);
    }

    /** The list that holds this row view, or null. */
    public static ReadingListView of(View row) {
        // Climbs the parent chain. A view that is not inside a ReadingListView ends at a null
        // parent, and casting null gives null.
        ViewParent p = row.getParent();
        while (p != null && !(p instanceof ReadingListView))
            p = p.getParent();
        return (ReadingListView) p;
    }
}
