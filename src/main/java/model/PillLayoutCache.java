/*
 * A single process-wide instance of maps from integer keys to the rects and row layouts handed in
 * last. A repeated key replaces the earlier value, and nothing is ever removed here, so the views
 * put in stay referenced until they are overwritten. Only the position-keyed rects can be read
 * back, through getRect.
 */
package model;

import android.graphics.Rect;
import android.widget.LinearLayout;

import java.util.HashMap;

/** Where each reading row's pill and row layout were last laid out, by list position. */
public class PillLayoutCache {
    private static final PillLayoutCache instance = new PillLayoutCache();
    private final HashMap<Integer, Rect> rects = new HashMap<>();
    private final HashMap<Integer, Rect> typeRects = new HashMap<>();
    private final HashMap<Integer, Rect> itemRects = new HashMap<>();
    private final HashMap<Integer, LinearLayout> layouts = new HashMap<>();
    private final HashMap<Integer, LinearLayout> eventLayouts = new HashMap<>();

    public static PillLayoutCache getInstance() {
        return instance;
    }

    /** The pill rect of the row type that was bound last. */
    public void addTypeRect(Rect rect, int viewType, int position) {
        // Keyed by view type alone, so a later row of the same type replaces the earlier rect. The
        // position argument is not stored.
        typeRects.put(viewType, rect);
    }

    /** The pill rect of the item type at that position. */
    public void addItemRect(Rect rect, int itemType, int position) {
        itemRects.put(itemType, rect);
    }

    public void putRect(int position, int itemType, Rect rect) {
        rects.put(position, rect);
    }

    public void putEventLayout(int eventId, int position, LinearLayout layout) {
        // Keyed by event id only, so two rows of one event share a slot.
        eventLayouts.put(eventId, layout);
    }

    public void putLayout(int position, LinearLayout layout) {
        layouts.put(position, layout);
    }

    public Rect getRect(int position) {
        // Null for a position that has never been put.
        return rects.get(position);
    }
}
