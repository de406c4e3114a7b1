/*
 * Parses partner timestamps strictly into Dates whose milliseconds equal the wall-clock time read
 * as UTC. SHealthDataType then turns such a Date into a real instant with the zone offset.
 */
package common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Dates of the partner data. */
public class DateUtils {

    /**
     * A "yyyy-MM-dd HH:mm:ss" wall-clock time as a Date on the UTC scale: the local time in
     * milliseconds that Samsung Health's local time ranges use. Null when the text is no such time.
     */
    public static Date parse(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // Parsing in UTC keeps the device zone, and its daylight-saving gaps, out of the result.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of rolling
        // them over.
        format.setLenient(false);
        try {
            return format.parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
