/*
 * Gathers user-side helpers that reach the app through singletons: logging through AppLogger with
 * a numeric level, the age setting read from AppContext, actions on the current activity, and
 * reminder bookkeeping through ReminderStore. Each activity or store action does nothing when its
 * target is missing.
 */
package model;

import android.app.Activity;

import com.soltetix.contour.AppContext;
import com.soltetix.contour.MainActivity;

import app.chart.AppLogger;
import manager.ReminderManager;
import store.ReminderStore;

/**
 * The user's side of the app: its log, the age setting (isUserMajor, setting "UserMajor", 1 by
 * default), and the reminder bookkeeping.
 */
public class UserProfile {

    /** Logs through AppLogger: level 1 and 2 error, 3 warn, 4 info, 5 debug, others verbose. */
    public void logMessage(int level, String tag, int code, String message) {
        // The code is prefixed to the message, so code 12 with "boot" logs as "12: boot".
        String text = code + ": " + message;
        switch (level) {
            case 1:
            case 2:
                AppLogger.error(tag, text);
                break;
            case 3:
                AppLogger.warn(tag, text);
                break;
            case 4:
                AppLogger.info(tag, text);
                break;
            case 5:
                AppLogger.debug(tag, text);
                break;
            default:
                AppLogger.verbose(tag, text);
        }
    }

    public boolean isUserMajor() {
        // Any non-zero stored value counts as major.
        return AppContext.getInstance().getIntSetting("UserMajor") != 0;
    }

    /** Closes the meal planner and shows the readings screen again. */
    public void exitWhiskView() {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        // Only MainActivity can close the planner; any other activity, or none, is ignored.
        if (activity instanceof MainActivity)
            ((MainActivity) activity).closeMealPlanner();
    }

    /** Opens the app's menu. */
    public void openSlidingMenu() {
        Activity activity = AppContext.getInstance().getCurrentActivity();
        // No current activity means no menu is opened.
        if (activity != null)
            activity.openOptionsMenu();
    }

    /** Records when the reminder's prompt was shown, for the timers of critical low and high. */
    public void writeNotifyCriticalLowHighTimer(String id) {
        ReminderStore store = ReminderStore.getInstance();
        // The no-argument getInstance returns null until a store has been opened with a context,
        // and the write is skipped then. put also ignores an id that is not stored.
        if (store != null)
            store.put(ReminderManager.storedId(id), "notify_time", System.currentTimeMillis());
    }

    public void deleteSmartReminderIfExhausted() {
        ReminderStore store = ReminderStore.getInstance();
        // Same guard as above: with no store opened yet, nothing is deleted.
        if (store != null)
            store.deleteExhaustedSmartReminders();
    }
}
