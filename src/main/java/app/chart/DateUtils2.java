/*
 * Stateless static helpers for the chart and list screens. They format glucose values and
 * decimals, do day arithmetic with the default-time-zone Calendar, size views from the screen
 * height, and round, capture and blur bitmaps. Glucose values come in as mg/dL, and the unit code
 * is the bgunits setting: 1 is mmol/L and any other value shows as mg/dL. Reading and date
 * formatting read AppContext's settings and locale, so they follow the user's current choices.
 */
package app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** Formatting, date and bitmap helpers of the screens. */
public class DateUtils2 {

    /** A mg/dL value in the unit given: mg/dL as a whole number, mmol/L with one decimal. */
    public static String formatReading(float mgdl, int bgunits) {
        if (bgunits == 1)
            return String.format(Locale.US, "%.1f", mgdl / 18.0f);
        // Math.round rounds halves up: 99.5 gives "100".
        return String.valueOf(Math.round(mgdl));
    }

    /** The value with at most the given decimals and no trailing zeros: 12.50 gives "12.5". */
    public static String formatDecimal(float value, int decimals) {
        // DecimalFormat uses the default locale, so the decimal mark may be a comma. With grouping
        // off, 1234.5 stays "1234.5" rather than "1,234.5".
        DecimalFormat format = new DecimalFormat();
        format.setGroupingUsed(false);
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }

    /** Calendar days from start's date to end's date: the 10th to the 13th gives 3. */
    public static int getDaysBetween(long start, long end) {
        // Rounded, so a day that is an hour short or long across a clock change still counts.
        return (int) Math.round((startOfDay(end).getTimeInMillis() - startOfDay(start).getTimeInMillis()) / (24 * 60 * 60 * 1000.0));
    }

    /** Local midnight at the start of the time's day. */
    public static Calendar startOfDay(long time) {
        // Uses the default time zone; the date fields are kept and only the time of day is zeroed.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    /** That percentage of the screen height in pixels, less the status bar when asked. */
    public static int getHeightForPercent(Context context, int percent, boolean withoutStatusBar) {
        // heightPixels is the display height in the current orientation.
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (withoutStatusBar) {
            // Looks up the platform's own dimension by name; when it is not found, id is 0 and the
            // full height is used.
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id > 0)
                height -= context.getResources().getDimensionPixelSize(id);
        }
        // Integer arithmetic, multiplying first: 1920 px at 33 percent gives 633 (633.6
        // truncated).
        return height * percent / 100;
    }

    /** A reading can be added by hand once the glucose unit is set (0 mg/dL or 1 mmol/L). */
    public static boolean canAddReading(Context context) {
        // bgunits defaults to 0 in getIntSetting, so this is true until some value other than 0 or
        // 1 is stored.
        int units = AppContext.getInstance().getIntSetting("bgunits");
        return units == 0 || units == 1;
    }

    /** Makes the activity the one that the app's dialogs and reminders show on. */
    public static void prepareActivity(MainActivity activity) {
        AppContext.getInstance().setCurrentActivity(activity);
    }

    /**
     * Draws the bitmap through a clamped shader into a rounded rectangle of the same size on a new
     * ARGB_8888 bitmap. The corners outside the radius stay transparent, and the input bitmap is
     * left as it was.
     */
    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap out = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return out;
    }

    /** What the view shows, or null before it has a size. */
    public static Bitmap captureView(View view) {
        // A view that is not laid out yet has zero size, and Bitmap.createBitmap throws for a zero
        // width or height.
        if (view.getWidth() <= 0 || view.getHeight() <= 0)
            return null;
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Renders the view's current state, children included, onto the new bitmap.
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** A blurred copy: scaled down by the radius and back up with filtering; null for null. */
    public static Bitmap blurBitmap(Context context, Bitmap bitmap, float radius) {
        if (bitmap == null)
            return null;
        // The radius acts as a shrink factor: a 400x300 bitmap with radius 8 is shrunk to 50x37
        // and then stretched back. Math.max keeps each side at least 1 pixel.
        int w = Math.max(1, (int) (bitmap.getWidth() / radius));
        int h = Math.max(1, (int) (bitmap.getHeight() / radius));
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // Filtering on both scalings is what smooths the stretched pixels into a blur.
        return Bitmap.createScaledBitmap(small, bitmap.getWidth(), bitmap.getHeight(), true);
    }

    public static String getString(int id, Context context) {
        return context.getString(id);
    }

    /** A "yyyy-MM-dd" date in the user's medium date format; other text as it is. */
    public static String formatText(String text, Context context) {
        try {
            // Strict parsing makes an impossible month or day fail instead of rolling over, so
            // such text is returned unchanged.
            SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            in.setLenient(false);
            // The output follows AppContext.getLocale, which is the device default locale.
            return DateFormat.getDateInstance(DateFormat.MEDIUM, AppContext.getInstance().getLocale()).format(in.parse(text));
        } catch (ParseException e) {
            return text;
        }
    }
}
