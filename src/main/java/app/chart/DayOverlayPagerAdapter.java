/*
 * Supplies the pages of a day pager from a shared list of chart points. Each page is inflated,
 * filled from the AppContext record whose index its point carries, added to the container and
 * returned as its own key. getItemPosition always answers POSITION_NONE, so notifyDataSetChanged
 * makes the pager drop and rebuild every page. Edits to the records or to the points Vector
 * therefore show up after a notify.
 */
package app.chart;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.it.R;

import java.util.Calendar;
import java.util.Vector;

import model.CarbEntry;
import model.ExerciseRecord;
import model.InsulinDose;
import model.LocationRecord;
import model.LogbookEntry;
import model.NoteRecord;
import model.PhotoRecord;
import model.PlaneRecord;

/**
 * The day pager: one page per point of the given Vector (read live, so changes to it change the
 * pages), showing that record's time, reading and entries.
 */
public class DayOverlayPagerAdapter extends PagerAdapter {
    private final Context context;
    private final Vector<ChartPoint> points;
    private final AppContext data;

    public DayOverlayPagerAdapter(Context context, Vector<ChartPoint> points, AppContext data) {
        this.context = context;
        this.points = points;
        this.data = data;
    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key, so identity is the whole test.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page = LayoutInflater.from(context).inflate(R.layout.day_overlay_page, container, false);
        // The point's plane id is the record's index in AppContext's time-ordered list.
        PlaneRecord record = data.getPlaneRecord(points.get(position).getPlaneId());
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(record.getTimestamp());
        ((TextView) page.findViewById(R.id.page_time)).setText(data.getDateTitle(record.getTimestamp())
                + String.format(" %d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
        // getLabel is null for points without a reading; the reading line is then empty, with no
        // unit either.
        String label = points.get(position).getLabel();
        ((TextView) page.findViewById(R.id.page_reading)).setText(label == null ? "" : label + " "
                + context.getString(data.getIntSetting("bgunits") == 1 ? R.string.unit_mmol : R.string.unit_mg));
        StringBuilder entries = new StringBuilder();
        // Entries are shown in the record's order, one per line. Types not listed here, such as
        // glucose readings and carb items, add nothing, and neither do hidden insulin doses.
        for (LogbookEntry entry : record.getEntries()) {
            String line = null;
            if (entry instanceof NoteRecord)
                line = ((NoteRecord) entry).getText();
            else if (entry instanceof InsulinDose && !((InsulinDose) entry).isHidden())
                line = ((InsulinDose) entry).getName() + " " + ((InsulinDose) entry).getLabel() + " " + ((InsulinDose) entry).getUnit();
            else if (entry instanceof CarbEntry)
                line = DateUtils2.formatDecimal(((CarbEntry) entry).getAmount(), 2) + " " + data.getStringSetting("carbUnitString");
            else if (entry instanceof ExerciseRecord)
                line = ((ExerciseRecord) entry).getName() + " " + ((ExerciseRecord) entry).getValue() + " " + ((ExerciseRecord) entry).getUnit();
            else if (entry instanceof LocationRecord)
                line = ((LocationRecord) entry).getAddress();
            else if (entry instanceof PhotoRecord)
                line = ((PhotoRecord) entry).getFileName();
            // Null or blank lines are skipped and each kept line is trimmed, so the final trim
            // only drops the last newline.
            if (line != null && !line.trim().isEmpty())
                entries.append(line.trim()).append('\n');
        }
        ((TextView) page.findViewById(R.id.page_entries)).setText(entries.toString().trim());
        // The pager leaves adding the page to the adapter, so it must be added here before it is
        // returned.
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
