/*
 * Feeds a list view with rows of five view types: reading rows (types 0 and 3), title rows (1), a
 * summary block of averages and range counts (2) and a fixed no-readings row (4). When the item
 * vector is empty, a single "No Data" text row is shown instead. getView either inflates a row and
 * caches its child views in a ViewHolder stored as the view's tag, or reuses a recycled row, and
 * then binds the current item: the reading pill, units, range colouring, meal icon and, through
 * bindRow, the expandable details section. The summary row is filled by bindWeekSummary from the
 * map given to setSummaryData. Touches on pills and detail rows pass through handleSwipe, which
 * turns a short release into a tap sent to the click listener and forwards other gestures to the
 * ReadingListView given at construction. Taps become onEditRequest calls on the listener set by
 * setActionListener.
 */
package app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.ReadingAdapterHost;
import com.soltetix.contour.editview.DeleteTableViewRow;
import com.soltetix.contour.editview.EditViewHelper;
import com.soltetix.contour.it.R;

import model.CarbEntry;
import model.CarbItem;
import model.ExerciseRecord;
import model.FeatureGate;
import model.GlucoseReading;
import model.InsulinDose;
import model.LocationRecord;
import model.NoteRecord;
import model.PhotoRecord;
import model.PillLayoutCache;
import model.PlaneRecord;
import model.UserProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * The adapter keeps a reference to the caller's vector rather than a copy, so getCount, getItem
 * and getView always read the vector's current contents. Positions index that vector directly; the
 * one exception is the empty case, where getCount reports one row for the placeholder.
 */
public class ReadingListAdapter extends BaseAdapter implements ReadingAdapterHost {
    /**
     * Static, so one value is shared by every adapter instance. It is set to true just before the
     * add-more edit request is sent, so the listener already sees it during that call; nothing in
     * this class sets it back to false.
     */
    static public boolean addMoreRequested = false;
    /**
     * Static and replaced in every constructor call, so all instances inflate with the service
     * from the context of the most recently built adapter.
     */
    private static LayoutInflater inflater = null;
    /**
     * Null until setActionListener is called. The row click handler calls it without a null check,
     * so it must be set before the first tap reaches a row.
     */
    private ItemActionListener actionListener;
    /**
     * The item being bound by the latest getView call. bindRow reads its record from here rather
     * than from a parameter, so bindRow is only meaningful while getView is running for that item.
     */
    ListItem currentItem = null;
    private Context context;
    /**
     * Indexed by list position; getItemViewType and the click handler both look items up by
     * position.
     */
    private Vector<ListItem> items;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    private EditViewHelper editHelper;
    /**
     * Keys read by bindWeekSummary: "lowhighrangeweek" holds three integer strings (low, in range,
     * high counts) at indexes 0 to 2; "currentweek", "previousweek", "currentmonth" and "90days"
     * each hold an average at index 0 and a reading count at index 1. Replaced as a whole by
     * setSummaryData.
     */
    private HashMap<String, ArrayList<String>> summaryData = new HashMap<>();
    /**
     * touchStartX is set on ACTION_DOWN and touchX on every move and release. Both are instance
     * fields, so one gesture at a time is tracked across all rows of this adapter.
     */
    private float touchStartX;
    private float touchX;
    /**
     * Receives the motion events that handleSwipe decides are swipes rather than taps.
     */
    private ReadingListView swipeHandler;
    /**
     * showDeleteButton is the only place that consults this flag; the code paths that hide the
     * delete layout do so whatever its value.
     */
    private boolean deleteEnabled = true; // set to true to enable reading delete capability
    private boolean expanded = false;
    private boolean manualSyncPending = false;
    /**
     * Singleton looked up once at construction. It supplies settings such as "bgunits" and
     * "TimeFormat", range states and meal codes, and receives the action listener.
     */
    private AppContext appContext = AppContext.getInstance();
    /**
     * Fetched once when the adapter is created; bindRow asks it whether the location details row
     * may be shown.
     */
    private UserProfile userProfile = appContext.getUserProfile();

    /**
     * Stores the context, the item vector and the swipe target, obtains the inflater and builds
     * the two shared listeners that every pill and detail row receives.
     */
    public ReadingListAdapter(Context ctx, Vector<ListItem> items, ReadingListView readingListView) {
        context = ctx;
        swipeHandler = readingListView;
        this.items = items;
        // The inflater comes from the context's system service; every getView call that creates a
        // row uses it.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appContext.setActionListener(actionListener);
        // One click listener serves every tappable row part. It finds the row position, then maps
        // the tapped view's id to a fixed integer code, which it sends with the row's event id to
        // onEditRequest.
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is looked up from the tapped view's parent, so the tapped part must
                // sit directly inside a view that positionOf can place. A negative result makes
                // the tap do nothing.
                int position = actionListener.positionOf((View) v.getParent());
                if (position >= 0) {
                    // No upper-bound check here, so positionOf must return an index inside items
                    // for the lookup to succeed.
                    ListItem item = items.get(position);
                    switch (v.getId()) {
                        case R.id.l_d_location:
                            actionListener.onEditRequest(item.getEventId(), 13);
                            break;
                        case R.id.pill:
                            actionListener.onEditRequest(item.getEventId(), 1);
                            break;
                        case R.id.l_d_note:
                            actionListener.onEditRequest(item.getEventId(), 4);
                            break;
                        case R.id.l_d_carb0:
                            actionListener.onEditRequest(item.getEventId(), 6);
                            break;
                        case R.id.l_d_exercise:
                            actionListener.onEditRequest(item.getEventId(), 5);
                            break;
                        case R.id.l_d_photo:
                            actionListener.onEditRequest(item.getEventId(), 9);
                            break;
                        case R.id.l_d_insulin:
                            actionListener.onEditRequest(item.getEventId(), 7);
                            break;
                        // The static flag is raised before the edit request, so whoever handles
                        // code 8 can read it during that call.
                        case R.id.l_d_add_more:
                            addMoreRequested = true;
                            actionListener.onEditRequest(item.getEventId(), 8);
                            break;
                    }
                }
            }
        };
        // Returning true from onTouch consumes the event, so the framework never runs the views'
        // own click detection. Taps therefore reach clickListener only through handleSwipe, which
        // calls onClick by hand for short releases.
        touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                    case R.id.pill:
                    case R.id.l_d_note:
                    case R.id.l_d_photo:
                    // The plane row is routed to handleSwipe, but clickListener has no case for
                    // its id, so a tap treated as a click on it ends without any edit request.
                    case R.id.l_d_plane:
                    case R.id.l_d_exercise:
                    case R.id.l_d_add_more:
                    case R.id.l_d_location:
                    case R.id.l_d_insulin:
                    case R.id.l_d_carb0:
                        handleSwipe(v, event);
                        return true;
                }
                // Any other view id is consumed as well, without swipe handling.
                return true;
            }


        };
    }

    /**
     * Splits one touch sequence into a tap or a swipe by horizontal travel in pixels from the down
     * point. Example with the feature gate off: down at x=50 and up at x=120 gives 70, under 100,
     * so the tap goes to clickListener; up at x=180 gives 130, so the release goes to
     * swipeHandler. Moves to the right of more than 100 are forwarded while the finger is still
     * down.
     */
    private void handleSwipe(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // getX is relative to the touched view, so start and end positions are comparable
                // only because one view receives the whole sequence.
                touchStartX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                touchX = event.getX();
                float distance =
                        touchX - touchStartX;

                // a short release is treated as a tap, anything else goes to the swipe handler
                if (!FeatureGate.getInstance().isEnabled() && Math.abs(distance) < 100) {
                    // With the feature gate enabled this branch is never taken, so every release
                    // is forwarded as a swipe, however short.
                    clickListener.onClick(v);
                    break;
                }
                // Reached for any release of 100 pixels or more in either direction, including
                // leftward ones, which the move branch below never forwards.
                swipeHandler.onSwipe(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchX = event.getX();
                float moveDistance =
                        touchX - touchStartX;
                // Only rightward travel counts here: a move at -150 is not forwarded. Once past
                // 100, every further move event is forwarded, so the handler may receive many
                // events during one drag.
                if (moveDistance > 100) {
                    swipeHandler.onSwipe(event);
                }
                break;
        }
    }

    /**
     * Fills the summary block: range bars and their percentages, then four columns of average and
     * reading count from summaryData. Called by getView for type 2 rows on every bind. With a null
     * or empty map it writes zeros and dashes instead.
     */
    private void bindWeekSummary(LinearLayout summaryLayout) {

        // The else branch at the end writes placeholder text only; the bar weights and unit labels
        // keep whatever they already show.
        if ((summaryData != null) && (summaryData.size() > 0)) {            // set units
            // "bgunits" 1 selects the mmol and litre unit strings, 0 the mg and dl strings. Any
            // other value leaves the labels as getView set them when the row was inflated.
            if (appContext.getIntSetting("bgunits") == 1) {
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitTop))
                        .setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitBottom))
                        .setText(context.getString(R.string.comm_lunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitTop14))
                        .setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitBottom14))
                        .setText(context.getString(R.string.comm_lunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitTop30))
                        .setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitBottom30))
                        .setText(context.getString(R.string.comm_lunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitTop90))
                        .setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitBottom90))
                        .setText(context.getString(R.string.comm_lunit));
            } else if (appContext.getIntSetting("bgunits") == 0) {

                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitTop))
                        .setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitBottom))
                        .setText(context.getString(R.string.comm_dlunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitTop14))
                        .setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitBottom14))
                        .setText(context.getString(R.string.comm_dlunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitTop30))
                        .setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitBottom30))
                        .setText(context.getString(R.string.comm_dlunit));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitTop90))
                        .setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) summaryLayout.findViewById(R.id.avg_value_unitBottom90))
                        .setText(context.getString(R.string.comm_dlunit));
            }

            // All three counts come from the same list at indexes 0, 1 and 2, and each defaults to
            // "0" when the key is missing. The strings must parse as integers, and a present list
            // needs at least three entries.
            String lowStr = "0";
            if (summaryData.containsKey("lowhighrangeweek")) {
                lowStr = summaryData.get("lowhighrangeweek").get(0);
            }
            String inrangeStr = "0";
            if (summaryData.containsKey("lowhighrangeweek")) {
                inrangeStr = summaryData.get("lowhighrangeweek").get(1);
            }
            String highStr = "0";
            if (summaryData.containsKey("lowhighrangeweek")) {
                highStr = summaryData.get("lowhighrangeweek").get(2);
            }
            // Integer.parseInt throws NumberFormatException on a non-integer string such as
            // "12.5", so the counts must be whole numbers.
            int low = Integer.parseInt(lowStr);
            int inrange = Integer.parseInt(inrangeStr);
            int high = Integer.parseInt(highStr);
            float lowPercentage = 0, inRangePercentage = 0, highPercentage = 0;
            int total = 0;

            // Worked example: low 2, in range 6 and high 2 give a total of 10, shares of 14, 42
            // and 14, and layout weights of 24, 52 and 24. With a total of zero every share stays
            // 0, and the three bars get equal weights of 10.
            total = low + inrange + high;
            if (total != 0) {
                // each bar gets up to 70 weight units on top of a base of 10
                lowPercentage = low / (float) total * 70;
                inRangePercentage = inrange / (float) total * 70;
                highPercentage = high / (float) total * 70;
            }

            LinearLayout lowLinear = summaryLayout.findViewById(R.id.low);
            LinearLayout.LayoutParams layoutplow = (LinearLayout.LayoutParams) lowLinear.getLayoutParams();
            // The weight is changed on the existing params object, so requestLayout is needed for
            // the new weight to take effect.
            layoutplow.weight = lowPercentage + 10;
            lowLinear.requestLayout();
            LinearLayout inrangeLinear = summaryLayout.findViewById(R.id.inrange);
            LinearLayout.LayoutParams layoutpinrange = (LinearLayout.LayoutParams) inrangeLinear.getLayoutParams();
            layoutpinrange.weight = inRangePercentage + 10;
            inrangeLinear.requestLayout();
            LinearLayout highLinear = summaryLayout.findViewById(R.id.high);
            LinearLayout.LayoutParams layoutphigh = (LinearLayout.LayoutParams) highLinear.getLayoutParams();
            layoutphigh.weight = highPercentage + 10;
            highLinear.requestLayout();
            ((TextView) summaryLayout.findViewById(R.id.lowPercentage)).setText(lowStr);
            ((TextView) summaryLayout.findViewById(R.id.inrangePercentage)).setText(inrangeStr);
            ((TextView) summaryLayout.findViewById(R.id.highPercentage)).setText(highStr);
            ((TextView) summaryLayout.findViewById(R.id.lowPercentage)).setContentDescription(lowStr + context.getString(R.string.comm_belowtarget));
            ((TextView) summaryLayout.findViewById(R.id.inrangePercentage)).setContentDescription(inrangeStr + context.getString(R.string.comm_withintarget));
            ((TextView) summaryLayout.findViewById(R.id.highPercentage)).setContentDescription(highStr + context.getString(R.string.comm_abovetarget));


            // These four containers hold the average and unit of each column. Below, each gets a
            // spoken description: the unit text alone when the average is zero, or the formatted
            // average followed by the unit text otherwise.
            LinearLayout unitLayout;
            LinearLayout unit14Layout;
            LinearLayout unit30Layout;
            LinearLayout unit90Layout;
            unitLayout = summaryLayout.findViewById(R.id.unitLayout);
            unit14Layout = summaryLayout.findViewById(R.id.unit14Layout);
            unit30Layout = summaryLayout.findViewById(R.id.unit30Layout);
            unit90Layout = summaryLayout.findViewById(R.id.unit90Layout);
            // Debug trace of the three raw range strings, at the level-5 value the rest of this
            // class uses.
            AppContext.getInstance().getUserProfile().logMessage(5, "ANDROID", 23, "EventListAdapter.createMyWeekSummary() lowStr : " + lowStr + " inrangeStr : " + inrangeStr + " highStr : " + highStr);

            // column 1 - current week
            String numReadingsString = "";
            // avg starts at "0" so a missing current-week entry parses to zero and shows a dash.
            // The same variable is reused for the later columns.
            String avg = "0";
            if(summaryData.containsKey("currentweek")) {
                avg = summaryData.get("currentweek").get(0);
            }
            // The test is for exactly zero: "0" or "0.0" shows a dash, while any non-zero value is
            // formatted for the current units.
            float weekAverage = Float.parseFloat(avg);
            if (weekAverage == 0) {
                ((TextView) summaryLayout.findViewById(R.id.avg_value)).setText("-");
                 if (appContext.getIntSetting("bgunits") == 0) {
                    String voice_str_val = context.getString(R.string.COMM_mgvoicetxt);
                    unitLayout.setContentDescription(voice_str_val);
                } else if (appContext.getIntSetting("bgunits") == 1) {
                    String voice_str_val = context.getString(R.string.COMM_mmolvoicetxt);
                    unitLayout.setContentDescription(voice_str_val);
                }
            } else {

                // formatReading receives the "bgunits" setting, so the same stored value is
                // formatted according to the unit choice.
                String averageText = DateUtils2.formatReading(weekAverage, appContext.getIntSetting("bgunits"));
                ((TextView) summaryLayout.findViewById(R.id.avg_value)).setText(averageText);
                if (appContext.getIntSetting("bgunits") == 0) {
                    String voice_str_val = averageText + context.getString(R.string.COMM_mgvoicetxt);
                    unitLayout.setContentDescription(voice_str_val);
                } else if (appContext.getIntSetting("bgunits") == 1) {
                    String voice_str_val = averageText + context.getString(R.string.COMM_mmolvoicetxt);
                    unitLayout.setContentDescription(voice_str_val);
                }
            }
            // The reading count is shown as stored; it falls back to "0" when the key is missing.
            if (summaryData.containsKey("currentweek")) {
                numReadingsString = summaryData.get("currentweek").get(1);
            } else {
                numReadingsString = "0";
            }
            ((TextView) summaryLayout.findViewById(R.id.num_reading)).setText(numReadingsString);

            // column 2 - previous week

            float previousWeekAverage = 0;
            // The average is parsed only when the key is present; otherwise the column shows a
            // dash.
            if(summaryData.containsKey("previousweek")) {
                avg = summaryData.get("previousweek").get(0);
                previousWeekAverage = Float.parseFloat(avg);
            }else{
                previousWeekAverage = 0;
            }
            // Same handling as the first column, writing to the 14-day views and unit14Layout.
            if (previousWeekAverage == 0) {
                ((TextView) summaryLayout.findViewById(R.id.avg_value_14)).setText("-");
                if (appContext.getIntSetting("bgunits") == 0) {
                    String voice_str_val = context.getString(R.string.COMM_mgvoicetxt);
                    unit14Layout.setContentDescription(voice_str_val);
                } else if (appContext.getIntSetting("bgunits") == 1) {
                    String voice_str_val = context.getString(R.string.COMM_mmolvoicetxt);
                    unit14Layout.setContentDescription(voice_str_val);
                }
            } else {
                String averageText = DateUtils2.formatReading(previousWeekAverage, appContext.getIntSetting("bgunits"));
                ((TextView) summaryLayout.findViewById(R.id.avg_value_14)).setText(averageText);

                if (appContext.getIntSetting("bgunits") == 0) {
                    String voice_str_val = averageText + context.getString(R.string.COMM_mgvoicetxt);
                    unit14Layout.setContentDescription(voice_str_val);
                } else if (appContext.getIntSetting("bgunits") == 1) {
                    String voice_str_val = averageText + context.getString(R.string.COMM_mmolvoicetxt);
                    unit14Layout.setContentDescription(voice_str_val);
                }
            }
            // A missing key shows a count of "0".
            if (summaryData.containsKey("previousweek")) {
                numReadingsString = summaryData.get("previousweek").get(1);
            }else
                numReadingsString = "0";
            ((TextView) summaryLayout.findViewById(R.id.num_reading_14)).setText(numReadingsString);


            // column 3 - last 30 days
            float monthAverage = 0;
            // The "currentmonth" entry fills the 30-day column views.
            if(summaryData.containsKey("currentmonth")) {
                avg = summaryData.get("currentmonth").get(0);
                monthAverage = Float.parseFloat(avg);
            }else {
                monthAverage = 0;

            }
            // A zero month average shows a dash and a spoken unit with no number.
            if (monthAverage == 0) {
                ((TextView) summaryLayout.findViewById(R.id.avg_value_30)).setText("-");
                if (appContext.getIntSetting("bgunits") == 0) {
                    String voice_str_val = context.getString(R.string.COMM_mgvoicetxt);
                    unit30Layout.setContentDescription(voice_str_val);
                } else if (appContext.getIntSetting("bgunits") == 1) {
                    String voice_str_val = context.getString(R.string.COMM_mmolvoicetxt);
                    unit30Layout.setContentDescription(voice_str_val);
                }
            } else {
                String averageText = DateUtils2.formatReading(monthAverage, appContext.getIntSetting("bgunits"));
                ((TextView) summaryLayout.findViewById(R.id.avg_value_30)).setText(averageText);
                if (appContext.getIntSetting("bgunits") == 0) {
                    String voice_str_val = averageText + context.getString(R.string.COMM_mgvoicetxt);
                    unit30Layout.setContentDescription(voice_str_val);
                } else if (appContext.getIntSetting("bgunits") == 1) {
                    String voice_str_val = averageText + context.getString(R.string.COMM_mmolvoicetxt);
                    unit30Layout.setContentDescription(voice_str_val);
                }
            }
            // Count for the 30-day column, defaulting to "0".
            if (summaryData.containsKey("currentmonth")) {
                numReadingsString = summaryData.get("currentmonth").get(1);
            }else
                numReadingsString ="0";
            ((TextView) summaryLayout.findViewById(R.id.num_reading_30)).setText(numReadingsString);


             // column 4 - last 90 days
            float ninetyDayAverage = 0;
            // The "90days" entry fills the fourth column.
            if(summaryData.containsKey("90days")){
                avg = summaryData.get("90days").get(0);
                ninetyDayAverage = Float.parseFloat(avg);
            }else{
                ninetyDayAverage = 0;
            }

            // Same dash-or-value rule as the other columns, writing to unit90Layout.
            if (ninetyDayAverage == 0) {
                ((TextView) summaryLayout.findViewById(R.id.avg_value_90)).setText("-");
                if (appContext.getIntSetting("bgunits") == 0) {
                    String voice_str_val = context.getString(R.string.COMM_mgvoicetxt);
                    unit90Layout.setContentDescription(voice_str_val);
                } else if (appContext.getIntSetting("bgunits") == 1) {
                    String voice_str_val = context.getString(R.string.COMM_mmolvoicetxt);
                    unit90Layout.setContentDescription(voice_str_val);
                }
            } else {
                String averageText = DateUtils2.formatReading(ninetyDayAverage, appContext.getIntSetting("bgunits"));
                ((TextView) summaryLayout.findViewById(R.id.avg_value_90)).setText(averageText);
                if (appContext.getIntSetting("bgunits") == 0) {
                    String voice_str_val = averageText + context.getString(R.string.COMM_mgvoicetxt);
                    unit90Layout.setContentDescription(voice_str_val);
                } else if (appContext.getIntSetting("bgunits") == 1) {
                    String voice_str_val = averageText + context.getString(R.string.COMM_mmolvoicetxt);
                    unit90Layout.setContentDescription(voice_str_val);
                }
            }
            // Count for the 90-day column, defaulting to "0".
            if (summaryData.containsKey("90days")) {
                numReadingsString = summaryData.get("90days").get(1);
            } else {
                numReadingsString ="0";
            }
            ((TextView) summaryLayout.findViewById(R.id.num_reading_90)).setText(numReadingsString);

        } else {
            ((TextView) summaryLayout.findViewById(R.id.lowPercentage)).setText("0");
            ((TextView) summaryLayout.findViewById(R.id.inrangePercentage)).setText("0");
            ((TextView) summaryLayout.findViewById(R.id.highPercentage)).setText("0");
            ((TextView) summaryLayout.findViewById(R.id.avg_value)).setText("-");
            ((TextView) summaryLayout.findViewById(R.id.num_reading)).setText("0");

            ((TextView) summaryLayout.findViewById(R.id.avg_value_14)).setText("-");
            ((TextView) summaryLayout.findViewById(R.id.num_reading_14)).setText("0");

            ((TextView) summaryLayout.findViewById(R.id.avg_value_30)).setText("-");
            ((TextView) summaryLayout.findViewById(R.id.num_reading_30)).setText("0");

            ((TextView) summaryLayout.findViewById(R.id.avg_value_90)).setText("-");
            ((TextView) summaryLayout.findViewById(R.id.num_reading_90)).setText("0");
        }

        // One listener is shared by the arrow, the stats area and the subtitle. It sends event id
        // -1 with code 12, and unlike the row listener it does nothing when no action listener is
        // set.
        View.OnClickListener cl = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null)
                    actionListener.onEditRequest(-1, 12);
            }
        };
        // The arrow may be missing from the layout, hence the null checks. Its visibility comes
        // from the static ReadingListView.showDownArrow, read again on each bind.
        ImageView downArrow = summaryLayout.findViewById(R.id.downArrow);
        if (downArrow != null)
            downArrow.setVisibility(ReadingListView.showDownArrow ? View.VISIBLE : View.INVISIBLE);
        if (downArrow != null)
            downArrow.setOnClickListener(cl);
        // No null checks here, so the summary layout must contain both the stats and subtitle
        // views.
        summaryLayout.findViewById(R.id.stats).setOnClickListener(cl);
        summaryLayout.findViewById(R.id.subtitle).setOnClickListener(cl);
    }

    /**
     * Fills the expanded details section of a reading row from currentItem's record, and shows or
     * hides the matching small icon in the collapsed icon row for each kind of event. Every
     * section hides or shows its own views on each call, so a recycled row never keeps content
     * from its previous item. getView passes the current record as planeEvent.
     */
    private void bindRow(ViewHolder holder, PlaneRecord planeEvent) {
        // photo
        PhotoRecord photo = (PhotoRecord) currentItem.getRecord().getEvent(16, 0);
        // Each detail row gets the shared click and touch listeners, so a tap goes through
        // handleSwipe before reaching clickListener.
        RelativeLayout photoView = holder.detailsLayout.findViewById(R.id.l_d_photo);
        photoView.setOnClickListener(clickListener);
        photoView.setOnTouchListener(touchListener);
        // The camera icon is shown first and hidden again below if the file cannot be turned into
        // a bitmap.
        if (photo != null) {
            setViewVisible(holder.cameraIcon, true);
            // The stored file name is appended to the app's photo directory path to get the full
            // path.
            String fileName = AppContext.getInstance().getPhotoPath() + photo.getFileName();
            Bitmap bitmap = null;
            try {
                // BitmapFactory.decodeFile returns null when the file cannot be decoded; that case
                // and a thrown exception both end in the hidden-photo branch below.
                bitmap = BitmapFactory.decodeFile(fileName);
            } catch (Exception e) {
                AppLogger.debug("", "photo not available : " + photo.getFileName());
                AppContext.getInstance().getUserProfile().logMessage(2, "ANDROID", 412, "Error decoding photo");
                if (AppLogger.logsOn)
                    e.printStackTrace();
            }
            if (bitmap != null) {
                EditViewHelper helper = EditViewHelper.getInstance(context);
                ImageView imageView = (ImageView) holder.detailsLayout.findViewById(R.id.d_photo);
                // The preview is 80% of the screen width with a height of 40% of that width, so it
                // is always shown at 5:2 whatever the source shape. Example: a width of 1080 gives
                // 864 by 345.
                int scaledWidth = (int) (helper.getScreenWidth() * 0.8);
                int scaledHeight = (int) (scaledWidth * 0.4);
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
                // Corners are rounded with a radius of 45 after scaling, so the radius applies to
                // the scaled size.
                bitmap = DateUtils2.roundCorners(bitmap, 45);
                imageView.setImageBitmap(bitmap);
                // The row is shown only once a bitmap has been set.
                photoView.setVisibility(View.VISIBLE);
            } else {
                // A failed decode hides both the photo row and the camera icon.
                photoView.setVisibility(View.GONE);
                setViewVisible(holder.cameraIcon, false);
            }
        } else {
            photoView.setVisibility(View.GONE);
            setViewVisible(holder.cameraIcon, false);
        }

        // insulin
        int numValues = currentItem.getRecord().getEventCount(7);
        // Insulin doses are kept as event type 7; a count of zero hides the row and its icon.
        RelativeLayout insulinView = holder.detailsLayout.findViewById(R.id.l_d_insulin);
        insulinView.setOnClickListener(clickListener);
        insulinView.setOnTouchListener(touchListener);
        // With no doses the three slots below are left as they are, hidden behind the collapsed
        // parent row.
        if (numValues == 0) {
            insulinView.setVisibility(View.GONE);
            setViewVisible(holder.insulinIcon, false);
        } else {
            setViewVisible(holder.insulinIcon, true);
            // All three slots are hidden first so a recycled row shows only the doses of this
            // record. getIdentifier returns 0 for a name with no matching id, which is skipped.
            for (int k = 0; k < 3; k++) {
                int viewId = context.getResources().getIdentifier("d_insulin" + k, "id", context.getPackageName());
                if (viewId != 0) {
                    RelativeLayout layout = holder.detailsLayout.findViewById(viewId);
                    layout.setVisibility(View.GONE);
                }
            }

            // hidden doses are skipped and extend the number of slots scanned
            int limit = 3;
            // Worked example: dose 0 hidden and doses 1 and 2 shown. k=0 is hidden, so limit rises
            // to 4; k=1 and k=2 fill the slots with suffixes 1 and 2; k=3 finds no event and
            // stops. Slot ids come from k, the event index, so slot 0 stays hidden in this case.
            for (int k=0; k < limit; k++) {
                InsulinDose value = (InsulinDose) currentItem.getRecord().getEvent(7, k);
                if (value != null) {
                    if(value.isHidden()){
                        limit++ ;
                        continue;
                    }
                    int layout_id = context.getResources().getIdentifier("d_insulin" + k, "id", context.getPackageName());
                    int labelId = context.getResources().getIdentifier("d_insulin_label" + k, "id", context.getPackageName());
                    int valueId = context.getResources().getIdentifier("d_insulin_value" + k, "id", context.getPackageName());
                    int unitId = context.getResources().getIdentifier("d_insulin_unit" + k, "id", context.getPackageName());
                    TextView label = holder.detailsLayout.findViewById(labelId);
                    // Two stored English names are replaced by localized strings; any other name
                    // is shown as stored.
                    String str = value.getName();
                    if (value.getName().equals("Fast-acting Insulin"))
                        str = context.getResources().getString(R.string.comm_editviewfastactingtxt);
                    else if(value.getName().equals("Long-acting Insulin"))
                        str = context.getResources().getString(R.string.comm_editviewlongactingtxt);
                    label.setText(str);
                    // Long names are cut to two lines, with an ellipsis at the end.
                    label.setMaxLines(2);
                    label.setEllipsize(TextUtils.TruncateAt.END);
                    TextView val = holder.detailsLayout.findViewById(valueId);
                    // The value is shown through plain string concatenation, without decimal
                    // formatting.
                    val.setText("" + value.getValue());
                    TextView unit = holder.detailsLayout.findViewById(unitId);
                    unit.setText(value.getUnit());
                    RelativeLayout layout = holder.detailsLayout.findViewById(layout_id);
                    layout.setVisibility(View.VISIBLE);
                }
            }
            // The container is shown after its slots have been set.
            insulinView.setVisibility(View.VISIBLE);
        }

        // carbs
        numValues = currentItem.getRecord().getEventCount(6);
        // The carbs icon follows the number of carb items; the fallback branch below turns it on
        // again when there is an amount but no items.
        if (numValues == 0) {
            setViewVisible(holder.carbsIcon, false);
        } else {
            setViewVisible(holder.carbsIcon, true);
        }
        // All three carb slots are hidden first. Everything below writes only to slot 0, so slots
        // 1 and 2 stay hidden.
        for (int k = 0; k < 3 ; k++) {
            int viewId = context.getResources().getIdentifier("l_d_carb" + k, "id", context.getPackageName());
            if (viewId != 0) {
                RelativeLayout layout = holder.detailsLayout.findViewById(viewId);
                layout.setVisibility(View.GONE);
            }
        }

        // The ids for slot 0 are looked up once and used by both the fallback branch and the item
        // loop.
        int labelId = context.getResources().getIdentifier("d_carb_label0", "id", context.getPackageName());
        int layout_id = context.getResources().getIdentifier("l_d_carb0", "id", context.getPackageName());
        int valueId = context.getResources().getIdentifier("d_carb_value0", "id", context.getPackageName());
        int unitId = context.getResources().getIdentifier("d_carb_unit0", "id", context.getPackageName());

        // The record's total carb amount; both branches show this total rather than any per-item
        // value.
        float value = currentItem.getRecord().getCarbAmount();
        // Used when the record has a carb amount but no carb items. The meal code comes from the
        // meal entry, or from AppContext.getMealCode for the record's timestamp when that code is
        // 0. Codes 1 to 4 pick one of four meal strings; any other code leaves the label empty.
        if(numValues== 0 && value > 0){

            RelativeLayout layout = holder.detailsLayout.findViewById(layout_id);
            CarbEntry mealEntry;
            int mealCode = 0;
            mealEntry = (CarbEntry) currentItem.getRecord().getEvent(3, 0);
            if (mealEntry != null)
                mealCode = mealEntry.getMealCode();
            if (mealCode == 0)
                mealCode = AppContext.getInstance().getMealCode(currentItem.getRecord().getTimestamp());
            String mealName = "";
            switch (mealCode) {
                case 1:
                    mealName =  context.getResources().getString(R.string.comm_breakfastreminder);
                    break;
                case 2:
                    mealName =  context.getResources().getString(R.string.comm_lunchbtn);
                    break;
                case 3:
                    mealName =  context.getResources().getString(R.string.comm_dinnerbtn);
                    break;
                case 4:
                    mealName =  context.getResources().getString(R.string.comm_snackbtn);
                    break;
            }
            TextView label = holder.detailsLayout.findViewById(labelId);
            label.setText(mealName);

            TextView val = holder.detailsLayout.findViewById(valueId);
            // Shown with formatDecimal at 2, the same call the item loop uses.
            val.setText(DateUtils2.formatDecimal(value, 2));

            TextView unit = holder.detailsLayout.findViewById(unitId);
            // The unit text comes from the "carbUnitString" setting, not from the record.
            unit.setText(appContext.getStringSetting("carbUnitString"));

            layout.setVisibility(View.VISIBLE);
            setViewVisible(holder.carbsIcon, true);
        }



         // The names gather across loop passes, and each pass rewrites slot 0 with the longer
         // list. Example: items "Rice" and "Beans" with meal code 3 end with the label "<dinner
         // text> : Rice, Beans".
         String label = "";
        for (int k = 0; k < numValues; k++) {

            CarbItem carbItem = (CarbItem) currentItem.getRecord().getEvent(6, k);
            RelativeLayout layout = holder.detailsLayout.findViewById(layout_id);
            // Listeners are attached on each pass; attaching them again to the same slot view
            // replaces the earlier ones.
            if (layout != null) {
                    layout.setOnClickListener(clickListener);
                    layout.setOnTouchListener(touchListener);


                // A null item hides slot 0, but a later non-null item in the same loop makes it
                // visible again.
                if (carbItem == null) {
                    layout.setVisibility(View.GONE);
                } else {


                    // The last item gets no trailing separator.
                    if (k == numValues - 1) {
                        label += carbItem.getName();
                    }else{
                        label += carbItem.getName() + ", ";
                    }

                    CarbEntry mealEntry;
                    int mealCode = 0;
                    // Unlike the fallback branch, there is no timestamp lookup here: with no meal
                    // entry, or a code outside 1 to 4, the label is just the item names.
                    mealEntry = (CarbEntry) currentItem.getRecord().getEvent(3, 0);
                    if (mealEntry != null)
                        mealCode = mealEntry.getMealCode();
                    String mealName = "";
                    switch (mealCode) {
                        case 1:
                            mealName =  context.getResources().getString(R.string.comm_breakfastreminder) + " : ";
                            break;
                        case 2:
                            mealName =  context.getResources().getString(R.string.comm_lunchbtn) + " : ";
                            break;
                        case 3:
                            mealName =  context.getResources().getString(R.string.comm_dinnerbtn) + " : ";
                            break;
                        case 4:
                            mealName =  context.getResources().getString(R.string.comm_snackbtn) + " : ";
                            break;
                    }

                    TextView labelView = holder.detailsLayout.findViewById(labelId);
                    labelView.setText(mealName + label);

                    // The same record total is written on every pass, so the value does not depend
                    // on k.
                    float carbsVal = currentItem.getRecord().getCarbAmount();
                    TextView val = holder.detailsLayout.findViewById(valueId);
                    val.setText(DateUtils2.formatDecimal(carbsVal, 2));

                    TextView unit = holder.detailsLayout.findViewById(unitId);
                    unit.setText(appContext.getStringSetting("carbUnitString"));

                    layout.setVisibility(View.VISIBLE);
                }
            }
        }

        // exercise
        ExerciseRecord exercise = (ExerciseRecord) currentItem.getRecord().getEvent(5, 0);
        // Exercise uses only the first event of type 5; no event hides the row and its icon.
        RelativeLayout exerciseView = holder.detailsLayout.findViewById(R.id.l_d_exercise);
        exerciseView.setOnClickListener(clickListener);
        exerciseView.setOnTouchListener(touchListener);
        if (exercise == null) {
            exerciseView.setVisibility(View.GONE);
            setViewVisible(holder.exerciseIcon, false);
        } else {
            setViewVisible(holder.exerciseIcon, true);
            // Kind 0 shows the stored name alone. Other kinds show the string resource from
            // getNameResId, then a space and the stored name.
            if (exercise.getKind() == 0) {
                TextView exerciseName = holder.detailsLayout.findViewById(R.id.d_exercise_label);
                exerciseName.setText(exercise.getName());
            } else {
                TextView exerciseName = holder.detailsLayout.findViewById(R.id.d_exercise_label);
                String exerciseText = context.getResources().getString(exercise.getNameResId());
                exerciseText += " " + exercise.getName();
                exerciseName.setText(exerciseText);
            }
            int exerciseValue = exercise.getValue();
            // A value of 0 shows an empty value and hides the unit; for example 30 shows "30" with
            // the unit visible.
            if (exerciseValue == 0) {
                TextView val = holder.detailsLayout.findViewById(R.id.d_exercise_value);
                val.setText("");
                TextView unit = holder.detailsLayout.findViewById(R.id.d_exercise_unit);
                unit.setVisibility(View.GONE);
            } else {
                TextView val = holder.detailsLayout.findViewById(R.id.d_exercise_value);
                val.setText("" + exerciseValue);
                TextView unit = holder.detailsLayout.findViewById(R.id.d_exercise_unit);
                unit.setVisibility(View.VISIBLE);
            }
            // The unit text is set in both cases; when the value is 0 it stays hidden.
            TextView unit = holder.detailsLayout.findViewById(R.id.d_exercise_unit);
            unit.setText(exercise.getUnit());
            exerciseView.setVisibility(View.VISIBLE);
        }

        // notes
        NoteRecord note = (NoteRecord) currentItem.getRecord().getEvent(4, 0);
        // Notes use the first event of type 4; a null note or empty text hides the row. getText
        // must not return null here.
        RelativeLayout noteView = holder.detailsLayout.findViewById(R.id.l_d_note);
        noteView.setOnClickListener(clickListener);
        noteView.setOnTouchListener(touchListener);
        if (note == null || note.getText().length() == 0) {
            noteView.setVisibility(View.GONE);
            setViewVisible(holder.noteIcon, false);
        } else {
            setViewVisible(holder.noteIcon, true);
            TextView noteLabel = holder.detailsLayout.findViewById(R.id.d_note_label);
            noteLabel.setText(note.getText());
            noteView.setVisibility(View.VISIBLE);
        }

        // location event.
        RelativeLayout locationView = holder.detailsLayout.findViewById(R.id.l_d_location);
        // The location row and icon appear only when the profile's isUserMajor check passes;
        // otherwise both are hidden and no click listener is attached.
        if (userProfile.isUserMajor()) {
            LocationRecord location = (LocationRecord) currentItem.getRecord().getEvent(8, 0);
            locationView.setOnClickListener(clickListener);
            locationView.setOnTouchListener(touchListener);
            // Both the collapsed icon and the details icon are drawn at 80% opacity.
            holder.locationIcon.setAlpha(0.8f);
            holder.detailsLayout.findViewById(R.id.d_ic_location).setAlpha(0.8f);
            // A missing or invalid location hides the row and the icon.
            if (location == null || !location.isValid()) {
                locationView.setVisibility(View.GONE);
                setViewVisible(holder.locationIcon, false);
            } else {
                // An empty address shows the approximate-location header string instead of blank
                // text.
                if (location.getAddress().isEmpty()) {
                    setViewVisible(holder.locationIcon, true);
                    TextView locationLabel = holder.detailsLayout.findViewById(R.id.d_location_label);
                    locationLabel.setText(context.getResources().getString(R.string.comm_approximatelocationhdr));
                } else {
                    setViewVisible(holder.locationIcon, true);
                    TextView locationLabel = holder.detailsLayout.findViewById(R.id.d_location_label);
                    locationLabel.setText(location.getAddress());
                }
                locationView.setVisibility(View.VISIBLE);
            }
        } else {
            setViewVisible(holder.locationIcon, false);
            locationView.setVisibility(View.GONE);
            
        }
        // The add-more row always gets both listeners; the partner check below may hide it.
        LinearLayout add_more_layout = holder.detailsLayout.findViewById(R.id.l_d_add_more);
        add_more_layout.setOnClickListener(clickListener);
        add_more_layout.setOnTouchListener(touchListener);
        // The touch listener goes on the location row whichever branch ran above, so touches there
        // reach handleSwipe even when its click listener was not set.
        locationView.setOnTouchListener(touchListener);

        // travel Layout
        RelativeLayout plane_layout = holder.detailsLayout.findViewById(R.id.l_d_plane);
        // planeEvent is the same record that the other sections read; isTravel decides whether the
        // plane icon and row show.
        if (planeEvent != null && planeEvent.isTravel()) {
            setViewVisible(holder.planeIcon, true);
            plane_layout.setVisibility(View.VISIBLE);
        } else {
            setViewVisible(holder.planeIcon, false);
            plane_layout.setVisibility(View.GONE);
        }

        LinearLayout partnerNote = holder.detailsLayout.findViewById(R.id.l_partner_note);
        GlucoseReading reading = (GlucoseReading) currentItem.getRecord().getEvent(1, 0);
        // A first glucose event whose source is "HK" shows the partner note in place of the
        // add-more row. getSource must not return null.
        if (reading != null && reading.getSource().equals("HK")) {
            partnerNote.setVisibility(View.VISIBLE);
            add_more_layout.setVisibility(View.GONE);
        } else {
            add_more_layout.setVisibility(View.VISIBLE);
            partnerNote.setVisibility(View.GONE);
        }
    }

    /**
     * Uses GONE rather than INVISIBLE, so hidden icons give up their space in the icon row.
     */
    private void setViewVisible(View view, boolean visible) {
          view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * This method can only show the delete layout; callers hide it themselves where needed.
     */
    private void showDeleteButton(ViewHolder holder) {
        if (deleteEnabled)
            holder.deleteBtnLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Registers a layout listener on the row's first line that writes the pill's bounds and the
     * row layout for this position into the shared PillLayoutCache. The listener stays attached
     * and runs on every later layout pass until it is removed here on the row's next bind.
     * itemLayout is not read.
     */
    public void attachPillLogger(final RelativeLayout layoutLine1, LinearLayout itemLayout, final int position, ViewHolder holder) {
        ViewTreeObserver vto = layoutLine1.getViewTreeObserver();
        // Runs after every layout pass, because the pill's hit rect is empty until the view has
        // been laid out.
        // A recycled row keeps only the listener for its current position.
        if (holder.pillLogger != null)
            vto.removeOnGlobalLayoutListener(holder.pillLogger);
        vto.addOnGlobalLayoutListener(holder.pillLogger = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The first child of line1 is taken to be the pill. getHitRect gives its bounds in
                // the parent's coordinates.
                View layoutPillView = layoutLine1.getChildAt(0);
                Rect rect = new Rect();
                layoutPillView.getHitRect(rect);

                //update Pivots in PillLayoutCache
                PillLayoutCache pillLayoutCache = PillLayoutCache.getInstance();
                // This call runs even when position no longer indexes items; getItemViewType then
                // reports type 0.
                pillLayoutCache.addTypeRect(rect, getItemViewType(position), position);

                // The listener keeps firing after registration, when position may be past the end
                // of items, so it is checked before get.
                if(position < items.size()){

                    ListItem item = items.get(position);
                    pillLayoutCache.addItemRect(rect, item.getType(), position);

                    pillLayoutCache.putRect(position, item.getType(), rect);

                    // The pill's grandparent is cast to LinearLayout, so the row layout must keep
                    // that nesting or the cast throws ClassCastException.
                    LinearLayout parent =(LinearLayout) layoutPillView.getParent().getParent();

                    // The row layout is stored by event id and position, and again by position
                    // alone, next to the rectangle stored above.
                    pillLayoutCache.putEventLayout(item.getEventId(),position, parent);

                    pillLayoutCache.putLayout(position, parent);

                    // Debug and profile log lines record the same rectangle.
                    AppLogger.debug("APPROACH3"," tempValues.getType() " + item.getType() + " pillPivotRect.left : " + rect.left + " pillPivotRect.right : " + rect.right +
                            " pillPivotRect.top : " + rect.top + " pillPivotRect.bottom : " + rect.bottom);

                    AppContext.getInstance().getUserProfile().logMessage(5, "ANDROID", 23, "tempValues.getType() " + item.getType() + " pillPivotRect.left : "
                            + rect.left + " pillPivotRect.right : " + rect.right + " pillPivotRect.top : " + rect.top + " pillPivotRect.bottom : " + rect.bottom);
                }
            }
        });

    }


    @Override
    public int getCount() {
        if (items.size() <= 0) {
            return 1;
        }
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids move whenever items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < items.size())
            return items.get(position).getType();
        else
            return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Cleared first so that a position outside items leaves it null, the state the "No Data"
        // branch expects.
        currentItem = null;

        if (position < items.size()) {
            currentItem = items.get(position);
            // A recycled view is reused only for the same view type, so the holder from its tag
            // has the fields for currentItem's type. Fields for other types stay null. The
            // empty-list placeholder has no holder, so a row in its place is inflated anew.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();

                // Both position fields are recorded only when the holder is created; a reused
                // holder keeps the values from its first row.
                holder.boundPosition = position;
                // Types 0 and 3 share one holder shape, with the small and the big reading layout
                // respectively.
                if (currentItem.getType() == 0 || currentItem.getType() == 3) {
                    // AppContext is told the item type before the reading layout is inflated.
                    appContext.setItemType(currentItem.getType());
                    if (currentItem.getType() == 0) {
                        convertView = inflater.inflate(R.layout.reading_list_item, null);
                    } else if (currentItem.getType() == 3) {
                        convertView = inflater.inflate(R.layout.big_reading_list_item, null);
                    }

                    holder.timeView = (TextView) convertView.findViewById(R.id.time);
                    holder.meridiemView = (TextView) convertView.findViewById(R.id.meridiem);
                    holder.pillView = convertView.findViewById(R.id.pill);
                    holder.readingView = (TextView) convertView.findViewById(R.id.reading);
                    holder.lowHighView = (TextView) convertView.findViewById(R.id.low_high_text);

                    holder.mealIcon = (ImageView) convertView.findViewById(R.id.ic_meal);
                    holder.iconList = (LinearLayout) convertView.findViewById(R.id.icon_list);
                    holder.detailsLayout = (LinearLayout) convertView.findViewById(R.id.details);
                    holder.planeIcon = (ImageView) convertView.findViewById(R.id.ic_plane);
                    holder.cameraIcon = (ImageView) convertView.findViewById(R.id.ic_camera);
                    holder.carbsIcon = (ImageView) convertView.findViewById(R.id.ic_carbs);
                    holder.insulinIcon = (ImageView) convertView.findViewById(R.id.ic_insulin);
                    holder.exerciseIcon = (ImageView) convertView.findViewById(R.id.ic_exercise);
                    holder.noteIcon = (ImageView) convertView.findViewById(R.id.ic_note);
                    holder.locationIcon = (ImageView) convertView.findViewById(R.id.ic_location);

                    holder.dividerView = convertView.findViewById(R.id.divider);
                    // unitLayout is the container, and the two part views hold the unit's upper
                    // and lower text, set on each bind.
                    holder.unitLayout = convertView.findViewById(R.id.unit);
                    holder.unitPart1View = convertView.findViewById(R.id.unit_part1);
                    holder.unitPart2View = convertView.findViewById(R.id.unit_part2);

                    holder.line1Layout = (RelativeLayout) convertView.findViewById(R.id.line1);
                    holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item);
                    holder.leftItemLayout = (RelativeLayout) convertView.findViewById(R.id.leftItem);
                    holder.rowPosition = position;
                    // The delete layout and row view are later passed to DeleteTableViewRow.bind
                    // together with the pill and line layouts.
                    holder.deleteBtnLayout = (LinearLayout) convertView.findViewById(R.id.deleteBtnLayout);
                    holder.deleteBtnRow = (DeleteTableViewRow) convertView.findViewById(R.id.deleteBtnTxtView);
                    holder.partnerIcon = convertView.findViewById(R.id.ic_partner);
                }
                else if (currentItem.getType() == 1) {
                    // A title row keeps only titleView in its holder; the other fields stay null.
                    convertView = inflater.inflate(R.layout.list_item_separator, null);
                    holder.titleView = (TextView) convertView.findViewById(R.id.listTitle);
                } else if (currentItem.getType() == 2) {
                    // The summary row's fixed texts are set once, here at inflation: four labels
                    // built from one format string with 7, 14, 30 and 90, and a description
                    // holding the 7-day text in parentheses.
                    convertView = inflater.inflate(R.layout.my_week, null);
                    holder.weekLayout = (LinearLayout) convertView.findViewById(R.id.myweek_layout);
                    String string = context.getResources().getString(R.string.comm_pastdaybtn);
                    string = "(" + String.format(string, 7) + ")";
                    String past14Str = context.getResources().getString(R.string.comm_pastdaybtn);
                    past14Str = String.format(past14Str, 14);
                    String past30Str = context.getResources().getString(R.string.comm_pastdaybtn);
                    past30Str = String.format(past30Str, 30);
                    String past90Str = context.getResources().getString(R.string.comm_pastdaybtn);
                    past90Str = String.format(past90Str, 90);
                    TextView description = (OnyxTextView) convertView.findViewById(R.id.description);
                    TextView past7 = (OnyxTextView) convertView.findViewById(R.id.past7days);
                    TextView past14 = (OnyxTextView) convertView.findViewById(R.id.past14Days);
                    TextView past30 = (OnyxTextView) convertView.findViewById(R.id.past30Days);
                    TextView past90 = (OnyxTextView) convertView.findViewById(R.id.past90Days);
                    description.setText(string);

                    String past7Str = context.getResources().getString(R.string.comm_pastdaybtn);
                    past7Str = String.format(past7Str, 7);
                    past7.setText(past7Str);
                    past14.setText(past14Str);
                    past30.setText(past30Str);
                    past90.setText(past90Str);
                    // Unit labels are set at inflation as well; bindWeekSummary sets them again
                    // only when summary data is present.
                    if (appContext.getIntSetting("bgunits") == 0) {
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop))
                                .setText(context.getString(R.string.comm_mg));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom))
                                .setText(context.getString(R.string.comm_dlunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop14))
                                .setText(context.getString(R.string.comm_mg));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom14))
                                .setText(context.getString(R.string.comm_dlunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop30))
                                .setText(context.getString(R.string.comm_mg));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom30))
                                .setText(context.getString(R.string.comm_dlunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop90))
                                .setText(context.getString(R.string.comm_mg));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom90))
                                .setText(context.getString(R.string.comm_dlunit));
                    } else if (appContext.getIntSetting("bgunits") == 1) {
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop))
                                .setText(context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom))
                                .setText(context.getString(R.string.comm_lunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop14))
                                .setText(context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom14))
                                .setText(context.getString(R.string.comm_lunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop30))
                                .setText(context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom30))
                                .setText(context.getString(R.string.comm_lunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitTop90))
                                .setText(context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) convertView.findViewById(R.id.avg_value_unitBottom90))
                                .setText(context.getString(R.string.comm_lunit));
                    }

                } else if (currentItem.getType() == 4) {
                    // The no-readings row gets an empty holder, so a later reuse of this view
                    // finds every field null and binds nothing.
                    convertView = inflater.inflate(R.layout.list_item_noreadings, null);
                }
                // Storing the holder as the tag is what lets a recycled view skip inflation on its
                // next use.
                convertView.setTag(holder);
            } else {
                // The reused holder was built for the same view type, since the list recycles
                // views by type.
                holder = (ViewHolder) convertView.getTag();
            }
        }
        // A new TextView is built on each call and has no tag, so the branch above inflates anew
        // when this view comes back as convertView.
        if (items.size() <= 0) {
            TextView tv = new TextView(context);
            tv.setText("No Data");
            convertView = tv;
        } else {
            // Binds reading rows; the title and summary types are handled in the branches further
            // down.
            if ((currentItem.getType() == 0) || (currentItem.getType() == 3)) {
                if (holder != null) {
                    if (holder.timeView != null) {
                        holder.timeView.setText(currentItem.getTime());
                        // The spoken time takes characters 0 and 1 as the hour and everything from
                        // index 3 as minutes, so getTime must start in "hh:mm" form. Example:
                        // "07:45" becomes "07", the hour word, "45" and the minute word.
                        holder.timeView.setContentDescription(currentItem.getTime().substring(0,2)+context.getResources().getString(R.string.comm_hour)+currentItem.getTime().substring(3) + context.getResources().getString(R.string.comm_minbtn));
                    }
                    if (holder.meridiemView != null) {
                        holder.meridiemView.setText(currentItem.getMeridiem());
                    }
                    // A "TimeFormat" above zero hides the meridiem with INVISIBLE, which keeps its
                    // space in the layout.
                    if (appContext.getIntSetting("TimeFormat") > 0)
                        holder.meridiemView.setVisibility(View.INVISIBLE);
                    else
                        holder.meridiemView.setVisibility(View.VISIBLE);
                }
                float actualReading = currentItem.getReading();
                // The same formatted string is used for the pill text and as the start of the
                // spoken description.
                String reading = DateUtils2.formatReading(actualReading, appContext.getIntSetting("bgunits"));
                String voice_str = "";
                if(holder != null) {
                    // Unit 0 writes the mg and dl texts, unit 1 the mmol and l texts; voice_str
                    // stays empty for any other unit value.
                    if (appContext.getIntSetting("bgunits") == 0) {
                        holder.unitPart1View.setText(context.getString(R.string.comm_mg));
                        holder.unitPart2View.setText(context.getString(R.string.comm_dlunit));
                        voice_str = reading + context.getResources().getString(R.string.COMM_mgvoicetxt);
                    } else if (appContext.getIntSetting("bgunits") == 1) {
                        String language = AppContext.getInstance().getLocale().getLanguage();
                        // Russian and Ukrainian are the two languages checked, by comparing
                        // language codes.
                        boolean isRussian = language.equals(new Locale("ru").getLanguage()) || language.equals(new Locale("uk").getLanguage());
                        if (currentItem.getType() == 0 && isRussian) {
                            // densityDpi / 160 is integer division before the multiplication.
                            // Examples: 480 gives 3, then 7.5, stored as 7 pixels; 420 gives 2,
                            // then 5; 240 gives 1, then 2.
                            int px = (int) (2.5 * (context.getResources().getDisplayMetrics().densityDpi / 160));
                            holder.unitLayout.setPadding(0, 0, px, 0);
                        }
                        holder.unitPart1View.setText(context.getString(R.string.comm_mmolunit));
                        holder.unitPart2View.setText(context.getString(R.string.comm_lunit));
                        voice_str = reading + context.getResources().getString(R.string.COMM_mmolvoicetxt);
                    }
                }

                if ((currentItem.getType() == 0) || (currentItem.getType() == 3)) {

                    // Record type 1 binds the delete row and attaches the pill logger; whether the
                    // delete layout shows is decided in the range switch below.
                    if(currentItem.getRecord().getType() == 1) {
                        AppLogger.verbose("DeleteRowModel", "reading : " + reading);

                        AppContext.getInstance().getUserProfile().logMessage(5, "ANDROID", 23, "EventListAdapter.getView() readingText : " + reading );
                        if (holder != null) {
                            // The reading is cast to int, which truncates: 5.8 is passed as 5.
                            holder.deleteBtnRow.bind(position, (int) actualReading, currentItem.getType(), currentItem.getRecord().getType(), actionListener,
                                    holder.line1Layout, holder.leftItemLayout, holder.pillView, holder.deleteBtnLayout, holder.deleteBtnRow);
                            attachPillLogger(holder.line1Layout, holder.itemLayout, position, holder);
                        }
                    }
                    // Record type 22 shows the delete layout here, but the range switch below runs
                    // afterwards and hides it again for range states 0 to 4, because that switch
                    // hides it for every record type other than 1.
                    if(currentItem.getRecord().getType() == 22) {
                        if (holder != null) {
                            holder.deleteBtnRow.bind(position, (int) actualReading, currentItem.getType(), currentItem.getRecord().getType(), actionListener,
                                    holder.line1Layout, holder.leftItemLayout, holder.pillView, holder.deleteBtnLayout, holder.deleteBtnRow);

                            attachPillLogger(holder.line1Layout, holder.itemLayout, position, holder);
                            AppLogger.verbose("LOOSE_NOTES", "type : " + currentItem.getType() + " reading type : " + currentItem.getRecord().getType() + " position : " + position + " time : " + holder.timeView.getText().toString() + holder.meridiemView.getText().toString());

                            AppContext.getInstance().getUserProfile().logMessage(5, "ANDROID", 23, "EventListAdapter.getView() type : " + currentItem.getType() +
                                    " reading type : " + currentItem.getRecord().getType() + " position : " + position + " time : " + holder.timeView.getText().toString() + holder.meridiemView.getText().toString());
                            showDeleteButton(holder);
                        }
                    }
                }

                // States 2, 1 and 0 set the reading text and a spoken prefix from the above,
                // within and below target strings. Record type 1 uses the manual background and
                // shows the delete layout, while other types use the plain background and hide it.
                // Any other state changes nothing.
                switch (appContext.getRangeState(currentItem.getRecord())) {
                    case 2:
                        if (holder != null) {
                            holder.readingView.setText(reading);
                            holder.pillView.setContentDescription(context.getString(R.string.comm_abovetarget)+voice_str);
                            if(currentItem.getRecord().getType() == 1){
                                showDeleteButton(holder);
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_high_manual);
                            } else{
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_high);
                                holder.deleteBtnLayout.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case 1:
                        if (holder != null) {
                            holder.readingView.setText(reading);
                            holder.pillView.setContentDescription(context.getString(R.string.comm_withintarget)+voice_str);
                            if(currentItem.getRecord().getType() == 1){
                                showDeleteButton(holder);
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_inrange_manual);
                            } else{
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_inrange);
                                holder.deleteBtnLayout.setVisibility(View.GONE);
                            }
                        }
                        break;
                    case 0:
                        if (holder != null) {
                            holder.readingView.setText(reading);
                            holder.pillView.setContentDescription(context.getString(R.string.comm_belowtarget)+voice_str);
                            if(currentItem.getRecord().getType() == 1){
                                showDeleteButton(holder);
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_low_manual);
                            } else{
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_low);
                                holder.deleteBtnLayout.setVisibility(View.GONE);
                            }
                        }
                        break;
                    // States 4 and 3 set only the background, because the block below hides
                    // readingView for them and shows the high or low text instead.
                    case 4:
                        if (holder != null) {
                            if(currentItem.getRecord().getType() == 1){
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_high_manual);
                                showDeleteButton(holder);
                            }else{
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_high);
                                holder.deleteBtnLayout.setVisibility(View.GONE);
                            }

                        }
                        break;
                    case 3:
                        if (holder != null) {
                            if(currentItem.getRecord().getType() == 1){
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_low_manual);
                                showDeleteButton(holder);
                            }else{
                                holder.pillView.setBackgroundResource(R.drawable.bg_pill_low);
                                holder.deleteBtnLayout.setVisibility(View.GONE);
                            }
                        }
                        break;
            }

                if (holder != null) {
                    // The partner icon is changed only when a glucose event exists; otherwise it
                    // keeps the visibility it had in its previous use.
                    GlucoseReading partReading = (GlucoseReading) currentItem.getRecord().getEvent(1, 0);
                    if (partReading != null) {
                        if (partReading.getSource().equals("HK")) {
                            holder.partnerIcon.setVisibility(View.VISIBLE);
                        } else {
                            holder.partnerIcon.setVisibility(View.INVISIBLE);

                        }
                    }
                }

                // The range state is fetched again here and used to choose between the number and
                // the high or low text.
                int rangeState = appContext.getRangeState(currentItem.getRecord());
                if (holder != null) {
                    // Reading, meal icon and unit are removed from layout and lowHighView shows
                    // the high text for 4 or the low text for 3. lowHighView is null-checked,
                    // since a layout may lack it.
                    if ((rangeState == 4) || (rangeState == 3)) {
                        holder.readingView.setVisibility(View.GONE);
                        holder.mealIcon.setVisibility(View.GONE);
                        holder.unitLayout.setVisibility(View.GONE);
                        if (holder.lowHighView != null) {
                            holder.lowHighView.setVisibility(View.VISIBLE);
                            if(rangeState == 4)
                                holder.lowHighView.setText(context.getString(R.string.comm_hibtn));
                            else
                                holder.lowHighView.setText(context.getString(R.string.comm_lobtn));
                        }
                    } else {
                        holder.readingView.setVisibility(View.VISIBLE);
                        holder.unitLayout.setVisibility(View.VISIBLE);
                        if (holder.lowHighView != null)
                            holder.lowHighView.setVisibility(View.GONE);
                        // Meal timings 1, 2 and 3 each show their own icon, with a big variant for
                        // type 3 rows. A missing entry or any other timing leaves the icon
                        // invisible but still holding its space.
                        CarbEntry mealEntry = (CarbEntry) currentItem.getRecord().getEvent(3, 0);
                        editHelper = EditViewHelper.getInstance(context);
                        if (holder.mealIcon != null) {
                            if (mealEntry == null) {
                                holder.mealIcon.setVisibility(View.INVISIBLE);
                            } else {
                                if (mealEntry.getMealTiming() == 1) {
                                    holder.mealIcon.setVisibility(View.VISIBLE);
                                    if (currentItem.getType() == 0)
                                        holder.mealIcon.setImageResource(R.drawable.pre_apple_white);
                                    else
                                        holder.mealIcon.setImageResource(R.drawable.pre_apple_white_big);
                                } else if (mealEntry.getMealTiming() == 2) {
                                    holder.mealIcon.setVisibility(View.VISIBLE);
                                    if (currentItem.getType() == 0)
                                        holder.mealIcon.setImageResource(R.drawable.post_apple_white);
                                    else
                                        holder.mealIcon.setImageResource(R.drawable.post_apple_white_big);
                                } else if (mealEntry.getMealTiming() == 3) {
                                    holder.mealIcon.setVisibility(View.VISIBLE);
                                    if (currentItem.getType() == 0)
                                        holder.mealIcon.setImageResource(R.drawable.fastingicon);
                                    else
                                        holder.mealIcon.setImageResource(R.drawable.fastingicon_big);
                                } else
                                    holder.mealIcon.setVisibility(View.INVISIBLE);
                            }
                            holder.mealIcon.refreshDrawableState();
                        }
                    }
                }

                if (holder != null) {
                    // Expanded rows show the details section with the details background;
                    // collapsed rows show the icon row with the normal background.
                    if (currentItem.isExpanded()) {
                        holder.iconList.setVisibility(View.GONE);
                        holder.detailsLayout.setVisibility(View.VISIBLE);
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.list_details_bg));
                    } else {
                        holder.iconList.setVisibility(View.VISIBLE);
                        holder.detailsLayout.setVisibility(View.GONE);
                        convertView.setBackgroundColor(context.getResources().getColor(R.color.list_item_bg));
                    }
                }
                // The pill shows only when the item allows it and the record type is 0 or 1.
                if (currentItem.isPillVisible() && ((currentItem.getRecord().getType()== 0) || (currentItem.getRecord().getType()== 1))) {
                    if (holder != null) {
                        holder.pillView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (holder != null) {
                        holder.pillView.setVisibility(View.GONE);
                    }
                }
                // From here holder is used without a null check. That holds because holder is
                // always set when position indexes items, which is the case whenever this branch
                // runs.
                bindRow(holder, currentItem.getRecord());
                // The pill gets its listeners again on each bind, so taps on a recycled pill reach
                // the click listener through handleSwipe.
                holder.pillView.setOnClickListener(clickListener);
                holder.pillView.setOnTouchListener(touchListener);

                // INVISIBLE keeps the divider's space, so row heights stay the same whether or not
                // a divider is drawn.
                if (currentItem.hasDivider()) {
                    holder.dividerView.setVisibility(View.VISIBLE);
                } else {
                    holder.dividerView.setVisibility(View.INVISIBLE);
                }
            } else if (currentItem.getType() == 1) {
                // A title row only gets its text set.
                if (holder != null && holder.titleView != null) {
                    holder.titleView.setText(currentItem.getTitle());
                }
            } else if (currentItem.getType() == 2 && holder != null) {
                // The summary is bound again on every getView call for this row, so new data from
                // setSummaryData shows on the next bind.
                if (holder.weekLayout != null) {
                    bindWeekSummary(holder.weekLayout);
                }
            }
            // Runs only once the row has a measured height, so the first bind of a new view skips
            // it. The inner layout's top margin is the item's offset minus the table's y, floored
            // at 0. Example: an offset of 300 with y 120 gives 180; an offset of 100 gives -20,
            // which becomes 0.
            if(currentItem.getType() == 2 && convertView.getHeight() > 0){
                View table = convertView.findViewById(R.id.table);
                if(table != null){
                    int y = (int) table.getY();
                    View myweekLayout = convertView.findViewById(R.id.myweekInnerlayout);
                    if(myweekLayout != null){
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) myweekLayout.getLayoutParams();
                        if(params != null){
                            params.topMargin = currentItem.getTopOffset() - y;
                            if(params.topMargin <= 0)
                                params.topMargin = 0;
                            myweekLayout.setLayoutParams(params);
                        }
                    }
                }
            }
        }
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Five types, numbered 0 to 4, matching the values getItemViewType returns.
        return 5;
    }

    @Override
    public ListItem getItem(int position) {
        // Out-of-range positions, including the placeholder row shown for an empty list, give
        // null.
        if ((position < 0) || (position >= items.size()))
            return null;
        return items.get(position);
    }

    /**
     * The listener is stored for this adapter's handlers and also handed to AppContext.
     */
    public void setActionListener(ItemActionListener listener) {
        actionListener = listener;
        appContext.setActionListener(listener);
    }

    /**
     * The map is kept by reference and read on the next bindWeekSummary call; passing null makes
     * that method show placeholders.
     */
    public void setSummaryData(HashMap<String, ArrayList<String>> data) {
        summaryData = data;
    }

    /** The "My week" summary figures (AppContext.getDisplaySettings). */
    public void setDisplaySettings(HashMap<String, ArrayList<String>> settings) {
        // Delegates, so this and setSummaryData share one field.
        setSummaryData(settings);
    }

    /** Whether readings entered by hand still wait to be synced. */
    public void setManualSyncStatus(boolean pending) {
        // Stored only; no other code in this class reads it.
        manualSyncPending = pending;
    }

    protected void setExpanded(boolean expanded) {
        // Stored only; getView takes each row's expanded state from its item instead.
        this.expanded = expanded;
    }

    /**
     * Caches one row's child views. Reading rows fill most fields, title rows only titleView,
     * summary rows only weekLayout and no-readings rows none, so which fields are null depends on
     * the row type.
     */
    public static class ViewHolder {
        /**
         * The layout listener that attachPillLogger last added for this row, kept so it can be
         * removed before a new one is added.
         */
        public ViewTreeObserver.OnGlobalLayoutListener pillLogger;
        public LinearLayout deleteBtnLayout;
        public DeleteTableViewRow deleteBtnRow;
        public  ImageView partnerIcon;
        public TextView timeView;
        public TextView meridiemView;
        public View pillView;
        public TextView readingView, lowHighView;
        public ImageView mealIcon;
        public LinearLayout iconList, detailsLayout;
        public ImageView planeIcon, cameraIcon, carbsIcon, insulinIcon, noteIcon, exerciseIcon, locationIcon;
        public TextView titleView;
        public LinearLayout weekLayout;
        public LinearLayout unitLayout;
        public TextView unitPart1View, unitPart2View;
        public View dividerView;

        public RelativeLayout line1Layout;
        public LinearLayout itemLayout;
        public RelativeLayout leftItemLayout;
        /**
         * Both position fields are written only when the holder is created, in getView.
         */
        public int rowPosition;
        public int boundPosition;
    }

}
