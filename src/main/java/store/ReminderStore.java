/*
 * Persists reminders in a private preferences file, one JSON string per key, using the object's
 * own reminder_id field as the key. Reads parse a string back into an object. Writes replace the
 * whole object through apply, which updates the in-memory preferences at once and writes to disk
 * later. put reads, changes and saves a single field, and deleteExhaustedSmartReminders scans
 * every entry and removes matches by id.
 */
package store;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The armed reminders, kept in the app's preferences as one JSON object per reminder id. */
public class ReminderStore {
    private static ReminderStore instance;
    private final SharedPreferences prefs;

    private ReminderStore(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("reminders", Context.MODE_PRIVATE);
    }

    /** The store that the app or the reminder service opened last, or null. */
    public static synchronized ReminderStore getInstance() {
        return instance;
    }

    public static synchronized ReminderStore getInstance(Context context) {
        // A new store is built when none exists or when the context's preferences object is not
        // the same instance as the one held; otherwise the existing store is reused.
        if (instance == null || instance.prefs != context.getApplicationContext().getSharedPreferences("reminders", Context.MODE_PRIVATE))
            instance = new ReminderStore(context);
        return instance;
    }

    public void save(JSONObject reminder) {
        prefs.edit().putString(reminder.optString("reminder_id"), reminder.toString()).apply();
    }

    /** The stored reminder, or null. */
    public JSONObject get(String id) {
        try {
            String json = prefs.getString(id, null);
            // A missing key and text that is not valid JSON both give null.
            return json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    public List<JSONObject> getAll() {
        List<JSONObject> all = new ArrayList<>();
        // Every key in the file is treated as a reminder id, and a value that does not parse adds
        // null to the list.
        for (String id : prefs.getAll().keySet())
            all.add(get(id));
        return all;
    }

    public void remove(String id) {
        prefs.edit().remove(id).apply();
    }

    /** Sets one field of a stored reminder; an id that is not stored is left alone. */
    public void put(String id, String key, Object value) {
        JSONObject reminder = get(id);
        if (reminder != null) {
            try {
                // JSONObject.put returns the same object, so the changed reminder is saved under
                // its own reminder_id field. A JSONException, which Android raises for example on
                // a non-finite number, is rethrown as an unchecked exception.
                save(reminder.put(key, value));
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** Drops the IMB (smart) reminders that do not repeat and have been notified. */
    public void deleteExhaustedSmartReminders() {
        // getAll builds a new list, so removing entries during the loop does not disturb the
        // iteration.
        for (JSONObject reminder : getAll()) {
            // The opt getters give false for a missing flag, so a reminder that lacks the smart or
            // notified flag is kept. A missing recursive flag counts as non-repeating.
            if (reminder.optBoolean("reminder_imb") && reminder.optBoolean("notified") && !reminder.optBoolean("reminder_is_recursive"))
                remove(reminder.optString("reminder_id"));
        }
    }
}
