/*
 * Called by ReadingListView.onDeletePressed. The record passed is the object from before the
 * reload, so its index is stale.
 */
package app.chart;

import model.PlaneRecord;

/** Told after a record was deleted from the list and the store. */
public interface DeleteListener {
    void onRecordDeleted(PlaneRecord record);
}
