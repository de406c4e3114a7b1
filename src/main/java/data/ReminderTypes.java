/*
 * Maps a reminder type, together with a weekday for the daily types, to a string resource id.
 */
package data;

import com.soltetix.contour.it.R;

import java.util.Calendar;

/**
 * The messages of the smart (IMB) reminders by reminder type. Types 7 and 8 take a start and an
 * end time, 20 and 21 one value; 1 and 2 are the immediate ones; any other daily type says it is
 * time to test, in a weekend or a weekday wording, and any other one names a found pattern.
 */
public class ReminderTypes {

    public static int getMessageId(int type, int weekDay) {
        switch (type) {
            case 1:
                return R.string.reminder_test_now;
            case 2:
                return R.string.reminder_test_after_meal;
            case 7:
                return R.string.reminder_test_between;
            case 8:
                return R.string.reminder_meal_between;
            case 20:
                return R.string.reminder_pattern_high;
            case 21:
                return R.string.reminder_pattern_low;
        }
        // Weekday 0 is no Calendar day constant (those run from 1 to 7), so it marks a pattern
        // reminder rather than a daily one.
        if (weekDay == 0)
            return R.string.reminder_pattern;
        // Example: type 3 with Calendar.SATURDAY (7) gives the weekend text, and with
        // Calendar.MONDAY (2) the weekday text.
        if (weekDay == Calendar.SATURDAY || weekDay == Calendar.SUNDAY)
            return R.string.reminder_daily_weekend;
        return R.string.reminder_daily_weekday;
    }
}
