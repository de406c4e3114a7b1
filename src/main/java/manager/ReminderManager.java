/*
 * Keeps one manager per application context. It stores reminders as JSON objects in ReminderStore
 * and arms each one with an exact AlarmManager wake-up alarm whose PendingIntent carries the
 * stored fields as extras. Scheduling saves and arms, snoozing arms without saving, and
 * rescheduling re-arms from the store after times may have passed. The notified callbacks remove a
 * finished reminder or mark it. Arming the same request code again replaces the pending alarm
 * instead of adding a second one.
 */
package manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.soltetix.contour.reminders.OnAlarmReceiver;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import store.ReminderStore;

/**
 * Arms reminder alarms to OnAlarmReceiver and keeps the reminders in ReminderStore. A reminder
 * holds the extras that OnAlarmReceiver reads: reminder_id, reminder_message, reminder_time,
 * reminder_interval, reminder_is_recursive, reminder_source (set from an edit view), reminder_imb,
 * diabetes_type, and for IMB types 7 and 8 reminder_tod_start_time and reminder_tod_end_time.
 * IMB reminders are the report reminders, those set from an edit view the event reminders.
 */
public class ReminderManager {
    private static ReminderManager instance;
    private final Context context;
    private final ReminderStore store;

    private ReminderManager(Context context) {
        // Holding the application context keeps no activity alive; getInstance compares against
        // it.
        this.context = context.getApplicationContext();
        store = ReminderStore.getInstance(context);
    }

    public static synchronized ReminderManager getInstance(Context context) {
        // Rebuilt whenever the caller's application context differs from the held one.
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new ReminderManager(context);
        return instance;
    }

    /** from plus the interval in milliseconds. */
    public static Calendar nextAlarmTime(Calendar from, long interval) {
        // Cloned so the caller's Calendar stays unchanged. Example: an interval of 86400000 adds
        // exactly 24 hours, which lands on another wall-clock hour across a daylight-saving
        // change.
        Calendar next = (Calendar) from.clone();
        next.setTimeInMillis(from.getTimeInMillis() + interval);
        return next;
    }

    /** Arms the reminder at that time, repeating every interval ms (0: once), and keeps it. */
    public void scheduleRepeatingReminder(String id, Calendar time, long interval, String message) {
        // An existing reminder keeps its other fields, such as reminder_source or diabetes_type.
        // Only time, interval, recursion and message are overwritten.
        JSONObject reminder = store.get(id);
        try {
            // reminder_imb comes from the id prefix and is set only when the entry is new.
            if (reminder == null)
                reminder = new JSONObject().put("reminder_id", id).put("reminder_imb", id.startsWith("IMB"));
            // Example: interval 0 stores a one-time reminder, and 3600000 one that repeats hourly.
            reminder.put("reminder_time", time.getTimeInMillis())
                    .put("reminder_interval", interval)
                    .put("reminder_is_recursive", interval > 0)
                    .put("reminder_message", message);
        } catch (JSONException e) {
            // JSONObject.put declares the checked JSONException, so it is rethrown unchecked.
            throw new IllegalArgumentException(e);
        }
        // Saved before arming, so the store already holds what the alarm carries.
        store.save(reminder);
        // The id's hash is also the request code that reschedule uses, so re-arming replaces this
        // alarm.
        arm(reminder, reminder.optLong("reminder_time"), id.hashCode());
    }

    /** Arms the reminder's alarm once more, minutes from now, leaving the stored one as it is. */
    public void snoozeReminder(String id, String message, int minutes) {
        JSONObject reminder = store.get(id);
        try {
            if (reminder == null)
                reminder = new JSONObject().put("reminder_id", id);
            // No save follows these changes, so the snooze time is never written as reminder_time.
            reminder.put("reminder_message", message).put("reminder_is_recursive", false);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        // The request code of the id plus ";snooze" differs from the regular one, so a snooze does
        // not replace the reminder's own alarm. minutes * 60000L is computed in long: 10 minutes
        // is 600000 ms from now.
        arm(reminder, System.currentTimeMillis() + minutes * 60000L, (id + ";snooze").hashCode());
    }

    private void arm(JSONObject reminder, long time, int requestCode) {
        // The opt getters give defaults for missing fields: numbers become 0, booleans false, and
        // the two time-of-day extras null.
        Intent intent = new Intent(context, OnAlarmReceiver.class)
                .putExtra("reminder_id", reminder.optString("reminder_id"))
                .putExtra("reminder_message", reminder.optString("reminder_message"))
                .putExtra("reminder_time", time)
                .putExtra("reminder_interval", reminder.optLong("reminder_interval"))
                .putExtra("reminder_is_recursive", reminder.optBoolean("reminder_is_recursive"))
                .putExtra("reminder_source", reminder.optBoolean("reminder_source"))
                .putExtra("reminder_imb", reminder.optBoolean("reminder_imb"))
                .putExtra("diabetes_type", reminder.optInt("diabetes_type"))
                .putExtra("reminder_tod_start_time", reminder.optString("reminder_tod_start_time", null))
                .putExtra("reminder_tod_end_time", reminder.optString("reminder_tod_end_time", null));
        // FLAG_UPDATE_CURRENT puts the new extras into an existing PendingIntent with the same
        // request code, so the receiver sees the latest values.
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP reads time as wall-clock epoch milliseconds and wakes the device; the alarm
        // also fires while the device is idle.
        alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, pending);
    }

    /**
     * Re-arms the stored reminders of one kind; a past repeating one at its next time. A one-time
     * reminder that was already shown is dropped instead.
     */
    private void reschedule(boolean imb, boolean fromEditView) {
        long now = System.currentTimeMillis();
        for (JSONObject reminder : store.getAll()) {
            // IMB reminders are filtered by the flag alone, and the others also by
            // reminder_source. The three public methods therefore touch sets that never overlap.
            if (reminder.optBoolean("reminder_imb") != imb || (!imb && reminder.optBoolean("reminder_source") != fromEditView))
                continue;
            long time = reminder.optLong("reminder_time");
            long interval = reminder.optLong("reminder_interval");
            // A one-time reminder counts as shown when notify_time is at or after its time, or
            // when notified is set. Missing fields read as 0 and false, so an entry lacking both
            // times gives 0 >= 0 and is removed.
            if (interval <= 0 && (reminder.optLong("notify_time") >= time || reminder.optBoolean("notified"))) {
                store.remove(reminder.optString("reminder_id"));
                continue;
            }
            // Steps forward whole intervals until the time is no longer in the past. Example: time
            // 1000, interval 600 and now 2500 give 1600, 2200, then 2800.
            while (interval > 0 && time < now)
                time += interval;
            // Writing the advanced time back lets the next run start from it.
            store.put(reminder.optString("reminder_id"), "reminder_time", time);
            // Same request code as scheduleRepeatingReminder, so the earlier alarm for this id is
            // replaced.
            arm(reminder, time, reminder.optString("reminder_id").hashCode());
        }
    }

    public void rescheduleReminders() {
        reschedule(false, false);
    }

    public void rescheduleEventReminders() {
        reschedule(false, true);
    }

    public void rescheduleReportReminders() {
        reschedule(true, false);
    }

    /** A notification went out: a reminder that does not repeat is done. */
    public void onReminderNotified(String id) {
        // IMB ids arrive with their app-state suffix; stripping it finds the stored entry.
        id = storedId(id);
        JSONObject reminder = store.get(id);
        // Repeating reminders stay stored so that reschedule can move them forward.
        if (reminder != null && !reminder.optBoolean("reminder_is_recursive"))
            store.remove(id);
    }

    /** The stored id of a reminder id as ReminderService hands it on: IMB ids without their app-state suffix. */
    public static String storedId(String id) {
        // Example: "IMB7;0" becomes "IMB7". With several semicolons, only the part after the last
        // one is cut.
        return id.startsWith("IMB") ? id.substring(0, id.lastIndexOf(';')) : id;
    }

    /**
     * An IMB notification went out (its id carries the ";0" or ";1" app-state suffix): the
     * reminder is marked notified, so that deleteSmartReminderIfExhausted can drop it.
     */
    public void onImbReminderNotified(String id) {
        // Only marked, never removed here. reschedule later removes a marked one-time reminder but
        // keeps a repeating one.
        store.put(storedId(id), "notified", true);
    }
}
